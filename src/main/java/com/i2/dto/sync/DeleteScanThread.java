/*
 * Feeds object paths for deletion into a shared blocking queue. For each given directory it queues
 * the full path of every listed file, then for each subdirectory starts a recursive scan through
 * an operator built from the storage config and queues each file from every page that scan
 * returns, counting every path in the status object. Scans and page reads are retried up to ten
 * times, and the thread pauses while the queue holds more than 50000 paths. STATUS_SCAN_RUNNING is
 * set for the whole run and removed at the end, even when an exception stops the scan.
 */
package com.i2.dto.sync;

import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dto.model.StorageConfig;
import com.i2.util.I2ExceptionUtils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * @FileName : DeleteScanThread.java
 * @Description: 扫描远端桶文件 删除时使用
 */
class DeleteScanThread implements Runnable {
    private static final Logger logger =
        LogManager.getLogger(DeleteScanThread.class.getName());

    private final StorageConfig storConfig;
    private final StorageDeleteStatus status;
    private final List<DtoDir> dtoList;
    /**
     * Receives each full object path; put blocks while a bounded queue is full, which holds the
     * scan back.
     */
    private final BlockingQueue<String> queue;

    public DeleteScanThread(StorageConfig storConfig, StorageDeleteStatus status,
                            List<DtoDir> dtoList,
                            BlockingQueue<String> queue) {

        this.status = status;
        this.storConfig = storConfig;
        this.dtoList = dtoList;
        this.queue = queue;
    }

    @Override
    public void run() {
        status.addStatus(StorageDeleteStatus.STATUS_SCAN_RUNNING);

        try {
            // One operator serves the whole run, and its scan state is restarted for each
            // subdirectory in turn.
            DataOperator operator =
                DataTransferFactory.getDataOperator(this.storConfig.getConfigMap());

            for (DtoDir theDir : dtoList) {
                Set<DtoFile> fileset = theDir.getFileList();

                if (fileset != null && !fileset.isEmpty()) {
                    for (DtoFile theFile : fileset) {
                        // This operator gets no sync task, so getDestFilePath applies no case
                        // change and just joins directory and file name with one slash.
                        String fullPath =
                            operator.getDestFilePath(theDir.getDirPath(), theFile.getFilename());

                        queue.put(fullPath);

                        status.scanObjCountAdd();
                    }
                }

                Set<String> subDirList = theDir.getSubDirList();

                if (subDirList != null && !subDirList.isEmpty()) {
                    for (String subDir : subDirList) {
                        String subDirFullPath =
                            operator.getDestFilePath(theDir.getDirPath(), subDir);

                        // keep on trying for 10 times if encounter network exception
                        int myTry = 10;
                        // Starting at -1 means ten failed attempts leave a nonzero value and the
                        // subdirectory is skipped below. A nonzero return without an exception is
                        // retried at once, with no pause.
                        int opRet = -1;
                        while (myTry-- > 0) {
                            try {
                                // The one-argument form scans recursively, so every deeper level
                                // under the subdirectory comes back through dirGet.
                                opRet = operator.dirScanStart(subDirFullPath);
                                if (opRet == 0) {
                                    break;
                                }
                            } catch (Exception e) {
                                logger.info(
                                    I2ExceptionUtils.filterExceptionMsg(
                                        e, StorageDeleteTask.class.getName()));
                                TimeUnit.MILLISECONDS.sleep(500);
                            }
                        }

                        if (0 != opRet) {
                            continue;
                        }

                        while (operator.dirHasMore()) {
                            List<DtoDir> tempList = null;
                            // keep on trying for 10 times if encounter network exception
                            myTry = 10;
                            // If all ten dirGet attempts throw, tempList stays null and this round
                            // queues nothing before dirHasMore is asked again.
                            while (myTry-- > 0) {
                                try {
                                    tempList = operator.dirGet();
                                    break;
                                } catch (Exception e) {
                                    logger.info(
                                        I2ExceptionUtils.filterExceptionMsg(
                                            e, StorageDeleteTask.class.getName()));
                                    TimeUnit.MILLISECONDS.sleep(500);
                                }
                            }

                            if (tempList != null) {
                                for (DtoDir tempDir : tempList) {
                                    Set<DtoFile> tempFileList = tempDir.getFileList();
                                    for (DtoFile tempFile : tempFileList) {
                                        String fullPath =
                                            operator.getDestFilePath(
                                                tempDir.getDirPath(), tempFile.getFilename());
                                        queue.put(fullPath);
                                        status.scanObjCountAdd();
                                    }
                                }
                            }

                            // wait up to ten rounds of 500ms while the queue has too many objects
                            myTry = 10;
                            // The size is checked on each round, so the pause lasts at most 5 s;
                            // after that the next page is read even if the queue is still over
                            // 50000.
                            while (myTry-- > 0) {
                                if (queue.size() > 50000) {
                                    TimeUnit.MILLISECONDS.sleep(500);
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // An InterruptedException from put or sleep also lands here and ends the whole scan.
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, StorageDeleteTask.class.getName()));
        }

        // Runs after the catch, so the flag is cleared whether the scan finished or failed.
        status.removeStatus(StorageDeleteStatus.STATUS_SCAN_RUNNING);
    }
}
