/*
 * Runs the restore phase of a download task: sends a restore request for each file in the
 * directories the download DAO holds, then waits until the object storage reports each restore
 * done. A pool of tranThreadNum workers takes directory paths from getToDownloadDir. That method
 * refills a shared queue from the DAO in batches of up to 1000 and keeps waiting while the lowest
 * status bit is set. Every path handed out is tracked in restoreDirs; after all workers finish,
 * run re-checks those directories on a fixed interval. Finished files are removed and records with
 * none left are deleted.
 */
package com.i2.dto.download;

import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dto.sync.DataOperator;
import com.i2.dto.sync.DataTransferFactory;
import com.i2.util.DtoSqliteLogger;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.I2Executors;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *Send restore requests for the directories recorded in the download database and wait for them to finish
 */
public class RestoreThread implements Runnable {

    private static final Logger logger = LogManager.getLogger(RestoreThread.class.getName());

    /**
     * Set true by run and cleared by setToRun(false); checked by workers, restoreDir,
     * getToDownloadDir and the wait loop.
     */
    private volatile boolean toRun = false;
    private DownloadTask task = null;
    private ExecutorService pool;
    /**
     * Object storage operator created in run; setToRun shuts it down when present, and run closes
     * it on exit.
     */
    DataOperator transfer = null;
    /**
     * Current batch of directory paths; only polled and refilled inside the synchronized
     * getToDownloadDir.
     */
    private BlockingQueue<String> dirQueue = null;

    /**
     * Paths handed out and not yet fully restored: used to skip repeat paths when refilling and as
     * the work list of the wait loop, and written by several workers.
     */
    private final Map<String, String> restoreDirs = Collections.synchronizedMap(new HashMap<String, String>());;

    public RestoreThread(DownloadTask task) {
        this.task = task;
    }

    public void setToRun(boolean toRun) {
        // An existing operator is shut down before the flag changes, whatever value is passed.
        if(null!=transfer){
            transfer.shutdown();
        }
        this.toRun = toRun;
    }

    /**
     * Sends one restore request per file of the directory and stops early when toRun clears; only
     * files for which restoreObject returns 0 are counted as pending restores.
     */
    private void restoreDir(DtoDir tranDir, DataOperator transfer, int restoreType, int days) {
        if (!toRun) {
            return;
        }

        // A directory with no files has its record deleted; its path stays in restoreDirs until
        // the wait loop finds no record for it.
        if ((null == tranDir.getFileList() || tranDir.getFileList().isEmpty())) {
            //there is no file to restore, remove the record
            task.getDownloadDao().deleteByPath(tranDir.getDirPath());
            return;
        }

        String srcPath = null;
        for (DtoFile theFile : tranDir.getFileList()) {
            if (!toRun) {
                break;
            }
            // The object key is built from the directory path, which the worker has already
            // stripped of any page marker.
            srcPath = theFile.getFullPathForObjectStorage(tranDir.getDirPath());
            int r = transfer.restoreObject(srcPath, restoreType, days);
            if (0 == r) {
                task.getStatus().toRestoreCountAdd(1L);
            }
        }
    }

    @Override
    public void run() {
        // Set here unconditionally, so a stop requested before run starts is overwritten.
        toRun = true;
        pool = I2Executors.newFixedThreadPool(task.getRule().getTranThreadNum());
        task.getStatus().addStatus(DownloadTaskStatus.STATUS_RESTORE_RUNNING);
        task.getStatus().setStage(DownloadTaskStatus.STAGE_RESTORE_RUNNING);
        logger.info(task.getRule().getRuleName() + ": restoreThread to run, thread number=" + task.getRule().getTranThreadNum());

        transfer = DataTransferFactory.getDataOperator(task.getRule().getSrcStorConfig().getConfigMap());
        transfer.setDownloadTask(task);

        try {
            int nThread = task.getRule().getTranThreadNum();
            int i = 0;
            Boolean[] threadStatusArray = new Boolean[nThread];
            for (i = 0; i < nThread; i++) {
                threadStatusArray[i] = Boolean.FALSE;
            }
            for (i = 0; i < nThread; i++) {
                final int currentIndex = i;
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (true) {
                                String theDirPath = getToDownloadDir();
                                if (theDirPath == null || !toRun) {
                                    break;
                                }

                                //Record the path that is currently being processed
                                restoreDirs.put(theDirPath, theDirPath);
                                // The path is already tracked from getToDownloadDir; a path with
                                // no record is dropped from tracking and skipped.
                                DtoDir theDir = task.getDownloadDao().getDtoDirByPath(theDirPath);
                                if (theDir == null) {
                                    restoreDirs.remove(theDirPath);
                                    continue;
                                }

                                //There is a paging logo, you need to set a paging path
                                String dirPath = theDir.getDirPath();
                                // Paths holding '#&#' are paged records; the DtoDir's path is
                                // reset through getActualPathAndSetPage so object keys use the
                                // real directory, while the DAO key stays the stored path.
                                if (dirPath.contains("#&#")) {
                                    theDir.setDirPath(theDir.getActualPathAndSetPage());
                                }
                                restoreDir(theDir, transfer, task.getRule().getRestoreType(), task.getRule().getValidDays());
                            }
                        } catch (Exception ex) {
                            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, RestoreThread.class.getName()));
                            task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
                        }
                        // Set after normal exit or an exception, so the main loop always gets past
                        // this worker.
                        threadStatusArray[currentIndex] = Boolean.TRUE;
                    }
                });
            }

            // Main thread checks every second until all worker slots are TRUE, then waits for
            // restores to complete.
            boolean finished = true;
            while (true) {
                finished = true;
                for (i = 0; i < nThread; i++) {
                    if (threadStatusArray[i].equals(Boolean.FALSE)) {
                        finished = false;
                        break;
                    }
                }

                if (finished) {
                    //After each thread of resumption executes, it may still have to wait long enough for the file to finish restoring
                    int sleeptravel = 0;
                    // Restore type 0 waits 60 seconds first and then checks every 60,000 ms; any
                    // other type first waits 3*60*60*1000 = 10,800,000 ms (three hours) and then
                    // checks every 600,000 ms (ten minutes).
                    if(0==task.getRule().getRestoreType()){
                        TimeUnit.SECONDS.sleep(60);
                        sleeptravel = 60000;
                    }else{
                        TimeUnit.MILLISECONDS.sleep(3 *60*60*1000);
                        sleeptravel = 10*60*1000;// Each ten minutes check the recovery (some files may be restored for a long time
                    }


                    // Ends when every tracked directory is fully restored or its record is
                    // gone, or when the task is stopped.
                    while(restoreDirs.size() != 0 && toRun){
                        // Each pass reloads every tracked directory by its stored path and asks
                        // the operator which of its files are restored.
                        Iterator<Map.Entry<String, String>> it = restoreDirs.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, String> entry = it.next();
                            String srcPath = entry.getKey();
                            DtoDir theDir = task.getDownloadDao().getDtoDirByPath(srcPath);
                            if (theDir == null) {
                                // The record no longer exists, stop waiting for it
                                it.remove();
                                continue;
                            }
                            //There is a paging logo, you need to set a paging path
                            String dirPath = theDir.getDirPath();
                            if (dirPath.contains("#&#")) {
                                theDir.setDirPath(theDir.getActualPathAndSetPage());
                            }

                            String key = null;
                            Set<DtoFile> files = new TreeSet<DtoFile>();
                            //Collect the files whose restore has finished
                            for (DtoFile dtoFile : theDir.getFileList()) {
                                key = dtoFile.getFullPathForObjectStorage(theDir.getDirPath());
                                // Each finished file moves one count from to-restore to restored
                                // and is removed from the saved record.
                                if (transfer.restoreEndOrNo(key)) {
                                    task.getStatus().restoreCountAdd(1L);
                                    task.getStatus().toRestoreCountAdd(-1L);
                                    files.add(dtoFile);
                                }
                            }

                            theDir.getFileList().removeAll(files);
                            //This is to prevent deletion of a paging result
                            theDir.setDirPathForSkipExistence(theDir.getPage());

                            // Verify that the table data is cleared
                            if (theDir.getFileList().size() > 0) {
                                //This will leave the remaining files there, to be checked again later
                                task.getDownloadDao().saveOrUpdate(theDir, true);
                            } else {
                                // Deletes by the stored path, including any page marker, not the
                                // rebased path used for object keys.
                                task.getDownloadDao().deleteByPath(srcPath);
                                it.remove();
                            }
                        }

                        // Skips the sleep once nothing is left to check.
                        if(restoreDirs.size()==0){
                            break;
                        }
                        TimeUnit.MILLISECONDS.sleep(sleeptravel);
                    }

                    if (task.getStatus().getStopReason() != DownloadTaskStatus.STOP_REASON_EXCEPTION && task.getStatus().getStopReason() != DownloadTaskStatus.STOP_REASON_STOPBYUSER) {
                        task.getStatus().setStage(DownloadTaskStatus.STAGE_RESTORE_FINISHED);
                    } // Do not update if stopped

                    break;
                }

                TimeUnit.SECONDS.sleep(1);
            }
        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, RestoreThread.class.getName()));
            task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
        }

        // Reached after normal end or an exception caught here: closes the operator, clears the
        // running flag, shuts the pool down and saves the status.
        transfer.closeClient();
        task.getStatus().removeStatus(DownloadTaskStatus.STATUS_RESTORE_RUNNING);
        pool.shutdown();
        logger.info(task.getRule().getRuleName() + ": restoreThread stopped, status=" + task.getStatus());
        DtoSqliteLogger.save_status(task.getRule().getRuleId(), task.getStatus());
    }

    /**
     * Synchronized so only one worker refills the queue at a time; each call hands out one path,
     * or null when stopped or when no new path is left after the scan bit cleared.
     */
    private synchronized String getToDownloadDir() throws InterruptedException {
        if (!toRun) {
            return null;
        }

        String downDirStr = null;

        if (dirQueue == null || dirQueue.isEmpty()) {
            List<String> theList = null;
            int runStatus = 0;
            do {
                boolean needSleep = false;
                // Fetches up to 1000 paths and drops those already tracked; a non-empty remainder
                // ends the wait at once.
                theList = task.getDownloadDao().getDirPathList(1000);
                if (null == theList || theList.isEmpty()) {
                    needSleep = true;
                } else {
                    Iterator<String> i = theList.iterator();
                    while (i.hasNext()) {
                        String tmp = i.next();
                        if (restoreDirs.get(tmp) != null) {
                            i.remove();
                        }
                    }
                    if (!theList.isEmpty()) {
                        break;
                    } else {
                        needSleep = true;
                    }
                }

                // While toRun holds and the lowest status bit is set, the loop keeps polling with
                // a 1-second pause after each empty fetch; once the bit clears, the last fetch
                // decides and an empty one returns null.
                runStatus = task.getStatus().getStatus();
                // Keep waiting while the scan is still running
                if (needSleep && toRun && (runStatus & 1) == 1) {
                    TimeUnit.SECONDS.sleep(1);
                }
            } while (toRun && (runStatus & 1) == 1);

            if (theList == null || theList.isEmpty()) {
                return null;
            }

            // A fair queue sized to the batch and prefilled with it; it is only polled in this
            // method, so the poll below never finds it empty.
            dirQueue = new ArrayBlockingQueue<String>(theList.size(), true, theList);
        }

        downDirStr = dirQueue.poll();
        // Tracked at hand-out time, so the next refill skips this path even before the worker
        // loads it.
        restoreDirs.put(downDirStr, downDirStr);
        return downDirStr;
    }
}
