/*
 * Runs a self-upgrade in the background: it stops the JRpcServer, downloads the package named by
 * downloadUrl into the download folder under path, stops running sync and download tasks, unpacks
 * the package and verifies every file against a checksummed manifest. On Windows it then launches
 * upGrade.bat and kills the parent process tree. Elsewhere it installs in-process through
 * UpGradeMain, deletes the download folder, runs start-synchost.sh and exits. A failure before
 * installation calls restartServer, so the service returns on the old version. path must end with
 * a separator because names are appended to it directly.
 */
package com.i2.up;

import com.i2.dto.dao.AppDBDataSourceFactory;
import com.i2.dto.download.DownloadManager;
import com.i2.dto.download.DownloadTask;
import com.i2.dto.jsonrpc.JRpcServer;
import com.i2.dto.sync.SyncTask;
import com.i2.dto.sync.SyncTaskManager;
import com.i2.util.FileUtil;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SimpleHttpClient;
import com.i2.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okio.Path;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpGradeThread extends Thread {

    private static final Logger logger = LogManager.getLogger(UpGradeThread.class.getName());

    private static final String FILELIST = "file.txt";
    private static final String UPGRADE = "upgrade";

    private final String parentPid;
    private final String path;
    private final String downloadUrl;

    public UpGradeThread(String parentPid, String path, String downloadUrl) {
        this.parentPid = parentPid;
        this.path = path;
        this.downloadUrl = downloadUrl;
    }

    /**
     * Parses the manifest: a line with more than four space-separated fields is an entry, with its
     * fifth and first fields joined giving the file's path below the upgrade folder and its fourth
     * field the expected SHA-512 hex. Any other line is taken as the checksum of the manifest
     * itself, and the last such line wins. The trimmed entry lines are concatenated in order and
     * hashed; a mismatch returns null. On an IOException the map read so far is returned.
     */
    private Map<String, String> compareChecksum(String file) {
        Map<String, String> map = new HashMap<>();
        try (BufferedReader in = Files.newBufferedReader(new File(file).toPath(), StandardCharsets.UTF_8)) {
            String line = in.readLine();
            StringBuilder sb = new StringBuilder();
            String real = "";
            while (line != null) {
                String[] list = line.split(" ");
                if (list.length > 4) {
                    String k = list[4] + list[0];
                    map.put(k, list[3]);
                    sb.append(line.trim());
                } else {
                    real = line.trim();
                }
                line = in.readLine();

            }
            in.close();
            String cks = DigestUtils.sha512Hex(sb.toString().getBytes(StandardCharsets.UTF_8));
            if (!cks.equals(real)) {
                return null;
            }
        } catch (IOException e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
        }
        return map;
    }


    private boolean checkData(String upgrade) {
        boolean bret = true;
        Map<String, String> dataList = compareChecksum(upgrade + File.separator + FILELIST);
        // An empty manifest also fails, so a package listing no files is never installed.
        if (dataList == null || dataList.size() == 0) {
            logger.error("checksum error");
            return false;
        }
        for (Map.Entry<String, String> entry : dataList.entrySet()) {
            String file = upgrade + entry.getKey();
            // A hash mismatch rejects the package at once; a file that cannot be read only marks
            // the result false, and checking goes on.
            try {
                String ck = DigestUtils.sha512Hex(new FileInputStream(file));
                if (!entry.getValue().equals(ck)) {
                    return false;
                }
            } catch (Exception e) {
                bret = false;
            }
        }

        return bret;
    }

    @Override
    public void run() {
        try {
            TimeUnit.MILLISECONDS.sleep(500);
        } catch (InterruptedException e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, UpGradeThread.class.getName()));
        }

        JRpcServer mySer = JRpcServer.getInstance();

        try {
            // The server is stopped first; the early returns below go through restartServer to
            // bring it back.
            mySer.Down();
        } catch (InterruptedException e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
        }

        // The last URL segment names the local file, so '.../pkg-2.1.zip' gives 'pkg-2.1.zip'.
        String fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
        String filePath = path + "download" + File.separator;
        File file = new File(filePath);

        // Any existing download folder is removed first so that the unpacked tree holds only this
        // package.
        if (file.exists()) {
            deleteFile(file);
        }

        try {
            String fileFullName = file.getCanonicalPath() + File.separator + fileName;
            Path pt = Path.get(fileFullName);

            if (!SimpleHttpClient.downloadFile(downloadUrl, pt.toFile())) {
                restartServer(mySer);
                return;
            }
            /**
             * stop all sync and download tasks that are not stopped yet
             */
            pauseRule();

            // On Windows installation is handed to upGrade.bat, started in the unpacked upgrade
            // folder, after which taskkill /F /T force-ends the parent process together with its
            // child processes.
            if (Utils.isWindows()) {
                try {
                    FileUtil.uncompressFile(fileFullName, filePath);
                    if (!checkData(filePath + UPGRADE)) {
                        logger.error("failed to upgrade");
                        restartServer(mySer);
                        return;
                    }
                    File dir = new File(filePath + "upgrade");
                    final String[] cmd = {
                            "cmd",
                            "/c",
                            "start upGrade.bat"};
                    Runtime.getRuntime().exec(cmd, null, dir);
                } catch (Exception ex) {
                    restartServer(mySer);
                    logger.error(I2ExceptionUtils.filterExceptionMsg(ex, UpGradeThread.class.getName()));
                    return;
                }


                try {
                    String command = "cmd.exe /c taskkill /PID " + parentPid + " /F /T ";

                    Runtime.getRuntime().exec(command);
                } catch (Exception ex) {
                    logger.error(I2ExceptionUtils.filterExceptionMsg(ex, UpGradeThread.class.getName()));
                }

            } else {
                try {
                    FileUtil.zipDecompress(new File(fileFullName), filePath);
                } catch (IOException ex) {
                    restartServer(mySer);
                    logger.error(I2ExceptionUtils.filterExceptionMsg(ex, UpGradeThread.class.getName()));
                    return;
                } catch (Exception e) {
                    restartServer(mySer);
                    logger.error(I2ExceptionUtils.filterExceptionMsg(e, UpGradeThread.class.getName()));
                    return;
                }
                if (!checkData(filePath + UPGRADE)) {
                    logger.error("failed to upgrade");
                    restartServer(mySer);
                    return;
                }

                // upGrade reads its source files from this static field, so it has to be set
                // before the call.
                UpGradeMain.PATH = filePath + "upgrade" + File.separator;

                try {
                    // take the version from the file name only, the directory may contain '-'
                    String version = fileName.substring(fileName.indexOf("-") + 1, fileName.lastIndexOf(".zip"));
                    // With 'pkg-2.1.zip' the version is '2.1', and 'pkg-2.1-rc.zip' gives '2.1-rc'
                    // since the text starts after the first '-'; files are installed into path
                    // itself.
                    UpGradeMain.upGrade(version, path);
                } catch (Exception ex) {
                    restartServer(mySer);
                    logger.error(I2ExceptionUtils.filterExceptionMsg(ex, UpGradeThread.class.getName()));
                    return;
                }

                /**
                 * clear the download directory
                 */

                try {
                    Runtime r = Runtime.getRuntime();
                    // rm -rf removes the download folder, and waitFor blocks until it has finished
                    // before the start script is launched.
                    Process p = r.exec(new String[]{"rm", "-rf", filePath});
                    p.waitFor();
                } catch (IOException ex) {
                    logger.error(I2ExceptionUtils.filterExceptionMsg(ex, UpGradeThread.class.getName()));
                } catch (InterruptedException e) {
                    logger.error(I2ExceptionUtils.filterExceptionMsg(e, UpGradeThread.class.getName()));
                }
                try {
                    File dir = new File(path);
                    // The new version is started from path before this process exits.
                    final String[] cmd = {"./start-synchost.sh"};
                    Runtime.getRuntime().exec(cmd, null, dir);
                } catch (Exception ex) {
                    logger.error(I2ExceptionUtils.filterExceptionMsg(ex, UpGradeThread.class.getName()));
                }
                System.exit(0);


            }
        } catch (IOException e) {
            // ignored
        }
    }

    /**
     * Stops every sync task and download task that is still running; tasks already stopped are
     * left alone.
     */
    private void pauseRule() {
        Collection<SyncTask> list = SyncTaskManager.getInstance().getTasks();
        for (SyncTask task : list) {
            // stop every task that is not stopped yet
            if (!task.isStopped()) {
                task.stop();
            }
        }
        Collection<DownloadTask> downList = DownloadManager.getInstance().getTasks();
        for (DownloadTask downTask : downList) {
            if (!downTask.isStopped()) {
                downTask.stop();
            }
        }
    }

    /**
     * Starts again the server stopped at the beginning of run; a failure is only logged.
     */
    private void restartServer(JRpcServer mySer) {
        try {
            mySer.start();
        } catch (IOException e) {
            logger.error("start server fail");
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, UpGradeThread.class.getName()));
        }
    }

    /**
     * delete the Temp File
     *
     * @param file the temp file directory
     */
    public void deleteFile(File file) {

        // Deletes depth first because File.delete does not remove a folder that still has entries.
        if (null == file || !file.exists()) {
            return;
        }
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteFile(f);
                } else {
                    f.delete();
                }
            }
        }
        file.delete();

    }


}
