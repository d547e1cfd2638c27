/*
 * Drives the agent's v1 storage JSON-RPC methods end to end against one agent and one s3rver
 * bucket, both started once in start. s3Params builds the storage description most calls share,
 * and s3Call overlays one key and adds the token before calling. serve writes upgrade zips into a
 * directory that a python http.server, started on first use, keeps serving for both upgrade tests.
 * The tests share the bucket, the install dir and the records they create, so the Order
 * annotations keep their run sequence fixed.
 */
package com.i2.dto.jsonrpc;

import static com.i2.dto.jsonrpc.AgentHarness.S3_KEY;
import static com.i2.dto.jsonrpc.AgentHarness.call;
import static com.i2.dto.jsonrpc.AgentHarness.callAt;
import static com.i2.dto.jsonrpc.AgentHarness.error;
import static com.i2.dto.jsonrpc.AgentHarness.install;
import static com.i2.dto.jsonrpc.AgentHarness.ok;
import static com.i2.dto.jsonrpc.AgentHarness.waitFor;
import static com.i2.dto.jsonrpc.AgentHarness.withToken;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amazonaws.services.s3.AmazonS3;
import com.i2.dto.dao.ArchiveDao;
import com.i2.dto.dao.DaoFactory;
import com.i2.dto.dao.DtoDaoProvider;
import com.i2.dto.dao.PathMappingDao;
import com.i2.dto.model.ArchiveRecord;
import com.i2.dto.model.PathMapping;
import com.i2.dto.model.RevertRecord;
import com.i2.dto.param.RevertRecordParam;
import com.i2.util.TimeUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The v1 storage calls through the agent: browse, delete, revert, storage upsert and upgrade, on
 * s3rver and on loopback file servers started here.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class V1StorageCallsTest {
    /**
     * Created once in start. The paths sent to the agent address it as "bkt:" or "bkt:/...", so
     * those literals must change with it.
     */
    private static final String BUCKET = "bkt";
    /**
     * Base URL of the s3rver started in start. It is sent to the agent as endpoint and also used
     * to build the test's own client.
     */
    private static String s3Endpoint;
    /**
     * Test-side client that seeds objects and checks the bucket directly, without going through
     * the agent.
     */
    private static AmazonS3 s3;
    /**
     * Directory and port of the loopback http.server. Both stay unset until the first serve call
     * starts it; later calls only add zips to the same directory.
     */
    private static Path served;
    private static int servedPort;

    /**
     * The agent is started before the s3rver, and the bucket is created here once so that every
     * ordered test can seed objects into it.
     */
    @BeforeAll
    static void start() throws Exception {
        AgentHarness.startAgent("");
        s3Endpoint = "http://" + AgentHarness.startS3rver();
        s3 = AgentHarness.s3Client(s3Endpoint);
        s3.createBucket(BUCKET);
    }

    /**
     * The s3rver storage in the keys BrowseStorage and DataTransferFactory read.
     */
    static JSONObject s3Params() {
        // Each call builds a new object, so callers can add or overwrite keys such as destType,
        // prefix or uuid without touching other tests' parameters.
        JSONObject p = new JSONObject();
        p.put("destType", "s3");
        p.put("endpoint", s3Endpoint);
        p.put("accesskey", S3_KEY);
        p.put("secretkey", S3_KEY);
        // Path-style addressing puts the bucket in the URL path rather than in the host name,
        // which a loopback endpoint needs.
        p.put("style", "Path");
        p.put("sto_uuid", "sto-s3");
        return p;
    }

    /**
     * Returns the raw response rather than asserting on it, so the same helper serves both the
     * success checks and the error-code checks.
     */
    static JSONObject s3Call(String method, String key, Object value) throws Exception {
        JSONObject p = s3Params();
        p.put(key, value);
        return call(method, withToken(p));
    }

    @Test
    @Order(1)
    void browsesBucketsAndOneBucketPageAndProbesUserMeta() throws Exception {
        s3.putObject(BUCKET, "a.txt", "alpha");
        s3.putObject(BUCKET, "dir1/b.txt", "beta");

        // Prefix "/" lists the buckets, and the first data array must hold an entry whose text
        // contains "bkt:".
        JSONObject buckets = s3Call("dto.read_obj_and_dir_v1", "prefix", "/");
        assertEquals(0, buckets.getIntValue("error"));
        assertTrue(buckets.getJSONArray("data").getJSONArray(0).toJSONString().contains("\"bkt:\""));

        // Inside a bucket, data[0] holds directories (read by name) and data[1] holds files (read
        // by fn and sz). The size 5 is the length of "alpha".
        JSONObject root = s3Call("dto.read_obj_and_dir_v1", "prefix", "bkt:/");
        JSONArray data = root.getJSONArray("data");
        assertEquals("dir1", data.getJSONArray(0).getJSONObject(0).getString("name"));
        assertEquals("a.txt", data.getJSONArray(1).getJSONObject(0).getString("fn"));
        assertEquals("5", data.getJSONArray(1).getJSONObject(0).getString("sz"));

        // readObjectStorDir answers with a dir_list rather than the two-array data form, and the
        // bare bucket name "bkt:" must page from the bucket's root.
        JSONObject page = s3Call("dto.readObjectStorDir", "prefix", "bkt:/dir1/");
        assertEquals(0, page.getIntValue("error"));
        assertEquals("b.txt", page.getJSONArray("dir_list").getJSONObject(0).getString("name"));
        // the bucket's name as the bucket list gives it pages from the bucket's root
        JSONObject bucketPage = s3Call("dto.readObjectStorDir", "prefix", "bkt:");
        assertEquals(0, bucketPage.getIntValue("error"));
        assertTrue(bucketPage.getJSONArray("dir_list").toJSONString().contains("\"a.txt\""), bucketPage.toString());

        // The user-meta probe must succeed and must leave no probe object behind in the probed
        // directory.
        assertEquals(0, s3Call("dto.testUserMetaSupport_v1", "path", "bkt:/dir1/").getIntValue("error"));
        assertFalse(s3.doesObjectExist(BUCKET, "dir1/i2dtotest.txt"));
    }

    @Test
    @Order(2)
    void readsALocalDirectory() throws Exception {
        // Creates browse-local/sub with f.txt beside sub, then lists browse-local. sub lands in
        // data[0], and f.txt, 5 characters for "local", lands in data[1], the same split as the S3
        // listing.
        Path dir = Files.createDirectories(install().resolve("browse-local/sub"));
        Files.writeString(dir.resolveSibling("f.txt"), "local");
        JSONObject params = new JSONObject();
        params.put("path", dir.getParent().toString());
        JSONArray data = call("dto.readDir_v1", withToken(params)).getJSONArray("data");
        assertEquals("sub", data.getJSONArray(0).getJSONObject(0).getString("name"));
        assertEquals("f.txt", data.getJSONArray(1).getJSONObject(0).getString("fn"));
        assertEquals("5", data.getJSONArray(1).getJSONObject(0).getString("sz"));
    }

    @Test
    @Order(3)
    void deletesADirectoryAndReportsTheTask() throws Exception {
        // Two objects under del/, one of them nested, and one outside it. Deleting subdirectory
        // del of bkt:/ must count exactly 2 and spare keep.txt.
        s3.putObject(BUCKET, "del/x1.txt", "1");
        s3.putObject(BUCKET, "del/deep/x2.txt", "2");
        s3.putObject(BUCKET, "keep.txt", "3");
        JSONObject params = s3Params();
        params.put("taskId", "del-1");
        params.put("dirPath", "bkt:/");
        params.put("subDirList", new JSONArray(List.of("del")));
        // The delete is queued under the given taskId and reports back later, so the test polls
        // its status instead of reading it once.
        JSONObject queued = ok("dto.deleteObject", params);
        assertEquals("del-1", queued.getString("taskId"));

        // Polls for up to 30 000 ms until status reads "256", the value this test waits for, and
        // only then checks delObjCount and the bucket.
        JSONObject status = waitFor(() -> call("dto.getObjectDeleteTaskStatus",
                withToken(new JSONObject().fluentPut("taskId", "del-1"))), s -> "256".equals(s.getString("status")), 30_000);
        assertEquals("256", status.getString("status"));
        assertEquals("2", status.getString("delObjCount"));
        assertEquals(0, s3.listObjects(BUCKET, "del/").getObjectSummaries().size());
        assertTrue(s3.doesObjectExist(BUCKET, "keep.txt"));
    }

    @Test
    @Order(4)
    void revertsAnArchivedFile() throws Exception {
        // Registers storage sto-revert against the s3rver. The archive's destination mapping names
        // it by uuid, so the revert reads from this bucket.
        JSONObject storage = s3Params();
        storage.put("uuid", "sto-revert");
        storage.put("partsize", "5");
        ok("dto.syncStorage_v1", storage);
        s3.putObject(BUCKET, "archive/a.txt.arc", "archived");

        // the records an archive rule leaves (TranThread.archiveProcess)
        Path srcDir = install().resolve("revert-src");
        // The record links the source directory, the bkt:/archive destination on sto-revert and
        // the before and after names. This lets a revert map a.txt.arc back to a.txt in
        // revert-src.
        DaoFactory factory = DtoDaoProvider.getInstnace();
        PathMappingDao mappings = factory.getPathMappingDao();
        PathMapping dest = new PathMapping();
        dest.setPath("bkt:/archive");
        dest.setStoUuid("sto-revert");
        ArchiveRecord record = new ArchiveRecord();
        record.setMappingId(mappings.getPathMappingId(srcDir.toString()));
        record.setDestMappingId(mappings.getDestPathMappingId(dest));
        record.setFileName("a.txt");
        record.setAfterName("a.txt.arc");
        record.setFileDeleteTime(System.currentTimeMillis());
        // The record goes into the current year's table, and revertFile_v1 is given that same year
        // plus the id that record.getId() reads after the insert.
        ArchiveDao archive = factory.getArchiveDao(TimeUtil.getSysYear());
        assertTrue(archive.insert("", record));

        JSONObject params = new JSONObject();
        params.put("year", TimeUtil.getSysYear());
        params.put("ids", String.valueOf(record.getId()));
        ok("dto.revertFile_v1", params);

        File restored = srcDir.resolve("a.txt").toFile();
        RevertRecordParam query = new RevertRecordParam();
        query.setFileName("a.txt");
        // Waits up to 30 000 ms for a revert record whose pid is the archive record's id. Result 0
        // and the restored content "archived" show that the object was copied back.
        RevertRecord done = waitFor(() -> factory.getRevertRecordDao(TimeUtil.getSysYear()).getList(query).stream()
                .filter(r -> r.getPid() == record.getId()).findFirst().orElse(null), r -> r != null, 30_000);
        assertEquals(0, done.getResult());
        assertEquals("archived", Files.readString(restored.toPath()));
    }

    @Test
    @Order(5)
    void syncStorageInsertsThenUpdatesByUuid() throws Exception {
        // The second syncStorage_v1 with the same uuid must update the row in place: the id stays
        // and secretkey and partsize take the new values, so uuid rather than id decides insert or
        // update.
        JSONObject storage = new JSONObject();
        storage.put("uuid", "sto-upsert");
        storage.put("destType", "s3");
        storage.put("endpoint", "http://10.0.0.5:9000");
        storage.put("accesskey", "ak");
        storage.put("secretkey", "sk-1");
        storage.put("partsize", "10");
        ok("dto.syncStorage_v1", storage);
        Map<String, String> first = DtoDaoProvider.getInstnace().getStorageDao().getStorageByUuid("sto-upsert");
        assertEquals("sk-1", first.get("secretkey"));

        storage.put("secretkey", "sk-2");
        storage.put("partsize", "20");
        ok("dto.syncStorage_v1", storage);
        Map<String, String> second = DtoDaoProvider.getInstnace().getStorageDao().getStorageByUuid("sto-upsert");
        assertEquals(first.get("id"), second.get("id"));
        assertEquals("sk-2", second.get("secretkey"));
        assertEquals("20", second.get("partsize"));
    }

    @Test
    @Order(6)
    void storageErrorPaths() throws Exception {
        // An unknown destType is refused with -3000 by both listing methods. A bucket that does
        // not exist also gives -3000 on listing but -3600 from the user-meta probe.
        JSONObject unknown = s3Params();
        unknown.put("destType", "nosuch");
        unknown.put("prefix", "bkt:/");
        assertEquals(-3000, error("dto.readObjectStorDir", unknown));
        assertEquals(-3000, error("dto.read_obj_and_dir_v1", unknown));
        assertEquals(-3000, s3Call("dto.readObjectStorDir", "prefix", "missing:/").getIntValue("error"));
        assertEquals(-3600, s3Call("dto.testUserMetaSupport_v1", "path", "missing:/").getIntValue("error"));

        // Local errors: a missing directory gives -3500, and an unknown delete task id gives -3011
        // even though the parameters still carry a path. An empty parameter object sent to
        // readDir_v1 gives -3104.
        JSONObject params = new JSONObject();
        params.put("path", install().resolve("no-such-dir").toString());
        assertEquals(-3500, error("dto.readDir_v1", params));
        params.put("taskId", "no-such-task");
        assertEquals(-3011, error("dto.getObjectDeleteTaskStatus", params));
        assertEquals(-3104, call("dto.readDir_v1", new JSONObject()).getIntValue("error"));
    }

    /**
     * The agent in a child JVM on its own install dir: a good upgrade ends its process.
     */
    @Test
    @Order(7)
    void upgradeReplacesFilesRunsTheStartScriptAndExits() throws Exception {
        // A separate install dir and port keep the shared agent alive. The child's pid is what the
        // call passes as pid.
        Path child = install().resolve("upgrade-agent");
        int port = AgentHarness.freePort();
        Process childAgent = AgentHarness.startChildAgent(child, port, "host-1", null);
        // Seeds an old jar and a start script that writes started.txt. The script is made
        // executable so it can be run, and started.txt is the proof that it ran.
        AgentHarness.files(child, "lib/foo-1.0.jar", "old", "start-synchost.sh",
                "#!/bin/sh\necho started > started.txt\n");
        child.resolve("start-synchost.sh").toFile().setExecutable(true);

        Map<String, String> files = new LinkedHashMap<>();
        files.put("lib/foo-2.0.jar", "new");
        // The zip holds only lib/foo-2.0.jar and file.txt, and its name carries the 2.0 that
        // conf/version is later expected to hold.
        String url = serve("i2dto-2.0.zip", files, false);
        JSONObject params = new JSONObject();
        params.put("pid", String.valueOf(childAgent.pid()));
        params.put("url", url);
        assertEquals(0, callAt(port, "dto.upGrade", params).getIntValue("error"));

        // The child must exit by itself within 60 s with code 0. started.txt is polled for up to
        // 10 000 ms because it may appear only after the exit.
        assertTrue(childAgent.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, childAgent.exitValue());
        assertEquals("2.0", Files.readString(child.resolve("conf/version")));
        assertEquals("new", Files.readString(child.resolve("lib/foo-2.0.jar")));
        assertFalse(Files.exists(child.resolve("lib/foo-1.0.jar")));
        assertFalse(Files.exists(child.resolve("download")));
        assertTrue(waitFor(() -> Files.exists(child.resolve("started.txt")), started -> started, 10_000));
    }

    /**
     * A bad checksum in upgrade/file.txt: nothing is installed and the JSON-RPC server comes back.
     */
    @Test
    @Order(8)
    void upgradeWithABadChecksumRestartsTheServer() throws Exception {
        // Clears the shared install's download directory so that file.txt appearing below can only
        // come from this upgrade.
        FileUtils.deleteDirectory(install().resolve("download").toFile());
        Map<String, String> files = new LinkedHashMap<>();
        files.put("lib/bar-2.1.jar", "new");
        JSONObject params = new JSONObject();
        params.put("pid", "1");
        params.put("url", serve("i2dto-2.1.zip", files, true));
        ok("dto.upGrade", params);

        // file.txt appearing shows the zip was fetched and unpacked. The status calls can throw
        // until the server is listening again.
        Path listing = install().resolve("download/upgrade/file.txt");
        assertTrue(waitFor(() -> Files.exists(listing), exists -> exists, 30_000));
        // Retries synchost_getstatus every 200 ms for up to 30 000 ms, treating an exception as
        // the server still being down. The loop ends at the first response.
        long deadline = System.currentTimeMillis() + 30_000;
        JSONObject status = null;
        while (status == null && System.currentTimeMillis() < deadline) {
            try {
                status = call("dto.synchost_getstatus", withToken(new JSONObject()));
            } catch (Exception e) {
                Thread.sleep(200);
            }
        }
        assertEquals(0, status.getIntValue("error"));
        // Nothing from the spoiled zip is installed: there is no conf/version and no new jar.
        assertFalse(Files.exists(install().resolve("conf/version")));
        assertFalse(Files.exists(install().resolve("lib/bar-2.1.jar")));
    }

    /**
     * Writes name (zip with upgrade/file.txt and files under upgrade/) into the directory a
     * loopback python http.server serves, and returns its URL. file.txt has one line
     * "name size mtime sha512 /dir/" per file and the sha512 of those lines joined as its last
     * line; spoil lists a checksum of other content.
     */
    static String serve(String name, Map<String, String> files, boolean spoil) throws Exception {
        // Only the first call starts the server. Later calls reuse the directory and port kept in
        // the static fields.
        if (served == null) {
            served = Files.createDirectories(install().resolve("upgrade-served"));
            servedPort = AgentHarness.freePort();
            AgentHarness.startProcess(install().toFile(), install().resolve("upgrade-served.log"), "python3", "-m",
                    "http.server", String.valueOf(servedPort), "--bind", "127.0.0.1", "--directory", served.toString());
            AgentHarness.waitForPort(servedPort);
        }
        // listing gets each line followed by a newline, and joined gets the same lines with no
        // separators. The sha512 of joined becomes the last line of file.txt.
        StringBuilder listing = new StringBuilder();
        StringBuilder joined = new StringBuilder();
        for (Map.Entry<String, String> file : files.entrySet()) {
            String path = file.getKey();
            // dir is the entry's folder wrapped in slashes: "lib/foo-2.0.jar" gives "/lib/", and a
            // top-level name gives "/".
            String dir = "/" + (path.contains("/") ? path.substring(0, path.lastIndexOf('/') + 1) : "");
            // With spoil, the hash is taken of the value plus "-other", while the size stays the
            // real value's length, so only the checksum disagrees with the zipped content.
            String content = spoil ? file.getValue() + "-other" : file.getValue();
            // For lib/foo-2.0.jar with "new" the line is "foo-2.0.jar 3 <fixed mtime> <sha512 of
            // new> /lib/". The size is a character count, equal to the byte count for these ASCII
            // contents.
            String line = path.substring(path.lastIndexOf('/') + 1) + " " + file.getValue().length() + " 20250101000000 "
                    + DigestUtils.sha512Hex(content) + " " + dir;
            listing.append(line).append('\n');
            joined.append(line);
        }
        listing.append(DigestUtils.sha512Hex(joined.toString())).append('\n');
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(served.resolve(name)))) {
            // A copy, so file.txt is added without changing the caller's map. Because it is a
            // HashMap, the order of entries in the zip is not fixed.
            Map<String, String> entries = new HashMap<>(files);
            entries.put("file.txt", listing.toString());
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                // Every entry, file.txt included, sits under upgrade/, for example
                // upgrade/lib/foo-2.0.jar.
                zip.putNextEntry(new ZipEntry("upgrade/" + entry.getKey()));
                zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return "http://127.0.0.1:" + servedPort + "/" + name;
    }
}
