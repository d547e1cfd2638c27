/*
 * Installs an unpacked upgrade over the installation and starts the application again. main finds
 * the upgrade folder from the working directory, takes the version from a zip beside it and calls
 * upGrade, which moves each file into the matching installation folder and replaces an older copy
 * found by getKeyName once it is no longer locked. The version file is written last. PATH is
 * static and shared: upGrade reads source files from it, so callers other than main must set it,
 * ending in a separator, first.
 */
package com.i2.up;

import com.i2.dto.dao.AppDBDataSourceFactory;
import com.i2.util.I2ExceptionUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpGradeMain {

    static Logger logger = LogManager.getLogger(UpGradeMain.class.getName());
    /**
     * Source folder of the upgrade files, ending in a separator; every relative path in upGrade is
     * appended to it.
     */
    static String PATH = "";

    public static void main(String[] args) throws InterruptedException {
        String fileFullName = null;

        File runDir = new File(".");
        String binStr = "bin" + File.separator + ".";
        PATH = runDir.getAbsolutePath();
        // Trims the working directory to the upgrade folder: '/a/download/upgrade/bin/.' and
        // '/a/download/upgrade/.' both become '/a/download/upgrade/', the second by dropping the
        // final dot.
        int pos = PATH.lastIndexOf(binStr);
        if (pos > 0) {
            PATH = PATH.substring(0, pos);
        } else {
            PATH = PATH.substring(0, PATH.length() - 1);
        }

        File file = new File(PATH);
        File[] fileList = file.getParentFile().listFiles();
        if (fileList != null) {
            for (File tempFile : fileList) {
                // Only the first zip found is used; its path is kept for the version while the
                // file itself is deleted.
                if (tempFile.isFile() && tempFile.getName().endsWith(".zip")) {
                    fileFullName = tempFile.getAbsolutePath();
                    tempFile.delete();
                    break;
                }
            }
        }

        TimeUnit.SECONDS.sleep(3);
        // The installation root is two levels above PATH, '/a/' in the example, with a trailing
        // separator so that names can be appended.
        String dtoPath = file.getParentFile().getParentFile().getPath() + File.separator;

        /**
         * upgrade to the version taken from the zip file name
         */
        try {
            if (fileFullName != null) {
                // The version is the text between the last '-' of the full path and '.zip', so
                // '/a/download/pkg-2.1.zip' gives '2.1'.
                String version = fileFullName.substring(fileFullName.lastIndexOf("-") + 1, fileFullName.lastIndexOf(".zip"));
                upGrade(version, dtoPath);
            }
        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, AppDBDataSourceFactory.class.getName()));
        }

        // Starts i2dto.exe when it is installed, otherwise start-synchost.bat, both through 'cmd
        // /c start' from the installation root.
        File exe = new File(dtoPath + "i2dto.exe");
        if (!exe.exists()) {
            try {

                File dir = new File(dtoPath);
                final String[] cmd = {
                        "cmd",
                        "/c",
                        "start start-synchost.bat"};
                Runtime.getRuntime().exec(cmd, null, dir);
            } catch (IOException e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
            }

        } else {
            try {
                final String[] cmd = {
                        "cmd",
                        "/c",
                        "start i2dto.exe"};
                Runtime.getRuntime().exec(cmd, null, exe.getParentFile());
            } catch (Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
            }
        }

    }


    /**
     * copy to target DIR
     * old files still in use are waited for until they can be deleted
     *
     * @param version version
     * @param dtoPath the whole path
     */
    public static void upGrade(String version, String dtoPath) {
        // Folders relative to both roots, starting with the roots themselves; size() is re-read on
        // every pass because subfolders are appended during the loop, which makes the walk
        // breadth-first.
        List<String> list = new ArrayList<>();
        list.add("");

        for (int i = 0; list.size() > i; i++) {
            Map<String, File> dtoMap = new HashMap<>();
            //traverse the target dir to get the key-value of FILENAME-FILE
            //the key is the file name without its version suffix
            getDtoMap(dtoPath + list.get(i), dtoMap);

            File file = new File(PATH + list.get(i));
            File[] files = file.listFiles();
            if (files == null) {
                continue;
            }

            for (File tempFile : files) {
                if (tempFile.isFile()) {
                    // The upgrade script itself is not copied into the installation.
                    if ("upGrade.bat".equals(tempFile.getName())) {
                        continue;
                    }
                    String keyName = getKeyName(tempFile.getName());
                    File delFile = null;
                    // An installed file with the same key is replaced: wait until it can be
                    // opened, delete it, then move the new file in under its own name, so
                    // 'lib-1.0.jar' disappears and 'lib-1.1.jar' takes its place.
                    if (dtoMap.containsKey(keyName)) {
                        delFile = dtoMap.get(keyName);
                        while (fileIsUsed(delFile)) {
                            try {
                                TimeUnit.SECONDS.sleep(1);
                            } catch (Exception e) {
                                logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
                            }
                        }
                        if (delFile.exists()) {
                            delFile.delete();
                        }

                        if (!(tempFile.getName()).equals(delFile.getName())) {
                            delFile = new File(dtoPath + list.get(i) + tempFile.getName());
                        }

                        tempFile.renameTo(delFile);
                    } else if (!"i2dto.exe".equals(tempFile.getName())) {
                        delFile = new File(dtoPath + list.get(i) + tempFile.getName());
                        tempFile.renameTo(delFile);
                    }
                } else {
                    // Subfolders other than uplib are queued for later passes; uplib and its
                    // contents stay behind.
                    if (!"uplib".equals(tempFile.getName())) {
                        list.add(list.get(i) + tempFile.getName() + File.separator);
                    }
                }
            }
        }
        changeVersion(version, dtoPath);
    }

    /**
     * Collects the installed files of one folder by key, creating the folder when absent so that
     * files moved in later have somewhere to go.
     */
    private static void getDtoMap(String dtoPath, Map<String, File> map) {
        File file = new File(dtoPath);
        if (!file.exists()) {
            file.mkdirs();
            return;
        }

        File[] files = file.listFiles();

        if (files != null) {
            for (File tempFile : files) {
                if (tempFile.isFile()) {
                    map.put(getKeyName(tempFile.getName()), tempFile);
                }
            }
        }
    }

    /**
     * Names containing 'dto.jar' are their own key; other names lose everything from their last
     * '-', so 'commons-io-2.11.jar' maps to 'commons-io', and a name without '-' maps to itself.
     */
    private static String getKeyName(String fileName) {
        if (fileName.contains("dto.jar")) {
            return fileName;
        } else {
            return fileName.contains("-") ? fileName.substring(0, fileName.lastIndexOf("-")) : fileName;
        }
    }


    /**
     * update the version to the version file
     *
     * @param version version
     * @param dtoPath dtoPath
     */
    public static void changeVersion(String version, String dtoPath) {
        // The file is deleted, recreated and overwritten with the version string; any failure is
        // logged, not thrown.
        File versionFile = new File(dtoPath + "conf" + File.separator + "version");

        try {
            if (versionFile.exists()) {
                versionFile.delete();
            }

            versionFile.createNewFile();

            try (BufferedWriter bw = Files.newBufferedWriter(versionFile.toPath(), StandardCharsets.UTF_8)) {
                bw.write(version);
            }

        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, AppDBDataSourceFactory.class.getName()));
        }
    }

    /**
     * 判断文件的是否被使用
     *
     * @param file 将要判断的file
     * @return 使用或没使用的boolean
     */
    public static boolean fileIsUsed(File file) {
        boolean usedOrNot = false;

        try {
            // Opening for read and write is the probe: any exception, for instance a lock held by
            // another process, counts as in use, and the caller keeps waiting until an open
            // succeeds.
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            raf.close();
        } catch (Exception e) {
            usedOrNot = true;
        }

        return usedOrNot;
    }

}
