/*
 * Checks that TranslatePath.main, given "1", a host, a Windows prefix and a new prefix, moves that
 * host's directory rows under the prefix to the new prefix and truncates their files' mtimes. A
 * host name built from System.nanoTime keeps every run on fresh rows, and E:\other shows that rows
 * outside the prefix stay where they are.
 */
package com.i2.dto.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.i2.dto.dao.DtoDaoProvider;
import com.i2.dto.dao.FileMappingDao;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TranslatePathTest {

    @Test
    void rewritesWindowsPrefixesOfOneHostAndTruncatesMtimes() {
        new File("data").mkdirs();
        String host = "tp" + System.nanoTime();
        FileMappingDao dao = DtoDaoProvider.getInstnace().getFileMappingDao(host);
        Set<DtoFile> files = new HashSet<>();
        files.add(new DtoFile("a.txt", 10, 1234567L));
        dao.saveOrUpdate(new DtoDir("D:\\share\\docs", files), false);
        dao.saveOrUpdate(new DtoDir("E:\\other"), false);

        // D:\share\docs should become /mnt/share/docs: the prefix is swapped and the rest of the
        // path follows with forward slashes.
        TranslatePath.main(new String[] {"1", host, "D:\\share", "/mnt/share"});

        assertNull(dao.getDtoDirByPath("D:\\share\\docs"));
        DtoDir moved = dao.getDtoDirByPath("/mnt/share/docs");
        assertNotNull(moved);
        // 1234567 becomes 1234000, so the last three digits are dropped rather than rounded, since
        // rounding would give 1235000.
        assertEquals(1234000L, moved.getFileList().iterator().next().getMtime());
        assertNotNull(dao.getDtoDirByPath("E:\\other"));
    }
}
