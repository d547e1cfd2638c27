/*
 * Scans an FTP source by handing the entries of the rule's directory map to a fixed pool of worker
 * threads, each with its own DataOperator, and walking each entry's tree with a fresh FtpScanTool.
 * Workers take entries from one shared queue until it is empty or toRun is cleared, and each marks
 * itself finished in a flag array. The calling thread checks those flags once a second, then shuts
 * the pool down and disconnects every operator before it updates the status and logs the DAO
 * counts. exitCode stays 0 unless a worker, a failed save or the coordinating code fails, which
 * sets it to 2.
 */
package com.i2.dto.sync;

import com.i2.util.DtoSqliteLogger;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.I2Executors;

import java.util.ArrayList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * FTP 源扫描线程，按目录映射由多个线程并行扫描。
 */
public class FtpScanThread implements Runnable {
    private static final Logger logger = LogManager.getLogger(FtpScanThread.class.getName());

    protected SyncTask syncTask = null;
    /**
     * Workers use this as their loop condition, so the caller must set it to true before run. If
     * it is still false, every worker skips its loop, the finally block marks it done at once, and
     * nothing is scanned.
     */
    protected volatile boolean toRun = false;
    protected DataOperator dataOperator = null;
    /**
     * Holds whichever tool a worker created most recently, because every worker writes to this
     * same field.
     */
    protected FtpScanTool scanTool = null;
    /**
     * Volatile so that a caller reading it after the scan ends sees a 2 written by any worker
     * thread.
     */
    private volatile int exitCode = 0;

    /**
     * @return the exitCode
     */
    public int getExitCode() {
        return exitCode;
    }

    public FtpScanThread(SyncTask syncTask) {
        this.syncTask = syncTask;
    }

    public boolean isToRun() {
        return toRun;
    }

    /**
     * Only the tool currently held in scanTool is stopped directly. Any other worker notices the
     * request when it next checks toRun, after its current List call returns.
     */
    public void setToRun(boolean toRun) {
        this.toRun = toRun;
        if (null != scanTool) {
            scanTool.setToRun(toRun);
        }
    }

    @Override
    public void run() {
        try {
            logger.info(syncTask.getRule().getLogPrefix() + "scanThead to run" + syncTask.getStatus());
            logger.info(syncTask.getRule().getLogPrefix() + "sync maping:" + syncTask.getRule().getDirMap());
            DtoSqliteLogger.log(syncTask.getRule().getRuleId(), 2,
                    "scanThead to run:" + syncTask.getRule());

            syncTask.getStatus().addStatus(SyncTaskStatus.STATUS_SCAN_RUNNING);
            syncTask.getStatus().setStage(SyncTaskStatus.STAGE_DIRSCAN_RUNNING);
            Queue<Map.Entry<String, String>> scanQueue = new LinkedBlockingQueue<>();
            // The entries are copied into a thread-safe queue. poll() returns null once the queue
            // is empty, and that null is each worker's signal to finish.
            scanQueue.addAll(new ArrayList<>(syncTask.getRule().getDirMap().entrySet()));

            int nThread = syncTask.getRule().getObjScanThreadNum();
            final ExecutorService threadPool = I2Executors.newFixedThreadPool(nThread);
            int threadIdx = 0;
            // One flag per worker, starting at FALSE. The wait loop below treats the scan as
            // finished only when every flag is TRUE.
            final Boolean[] threadStatusArray = new Boolean[nThread];
            // Each worker gets its own operator from the factory, so worker threads never share a
            // connection.
            final DataOperator[] operators = new DataOperator[nThread];
            for (threadIdx = 0; threadIdx < nThread; threadIdx++) {
                threadStatusArray[threadIdx] = Boolean.FALSE;
                operators[threadIdx] = DataTransferFactory.getDataOperator(
                        syncTask.getRule().getSrcStorConfig().getConfigMap());
                operators[threadIdx].setSyncTask(syncTask);
            }
            for (threadIdx = 0; threadIdx < nThread; threadIdx++) {
                // Final copies so that the anonymous Runnable can capture this worker's index and
                // operator.
                final int currentIndex = threadIdx;
                final DataOperator theOperator = operators[currentIndex];
                threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (toRun) {
                                Map.Entry<String, String> entry = scanQueue.poll();
                                if (entry == null) {
                                    threadStatusArray[currentIndex] = Boolean.TRUE;
                                    return;
                                }
                                // A new tool is made for every map entry, so one entry's stopped
                                // state does not carry over to the next.
                                scanTool = new FtpScanTool(syncTask, theOperator);
                                scanTool.List(entry.getKey());
                                // A failed save stops the tool; it stops the whole scan with
                                // exitCode 2, unless a stop request came first.
                                if (toRun && !scanTool.isToRun()) {
                                    exitCode = 2;
                                    toRun = false;
                                }
                            }
                        } catch (Exception ex) {
                            exitCode = 2;
                            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, FtpScanThread.class.getName()));
                        } finally {
                            // Runs on every exit path, including the early return, so the wait
                            // loop cannot hang on a worker that failed.
                            threadStatusArray[currentIndex] = Boolean.TRUE;
                        }
                    }
                });
            }
            // 等待所有扫描线程结束
            boolean finished = true;
            while (true) {
                // Example with three workers and flags [TRUE, FALSE, TRUE]: the scan stops at
                // index 1, finished stays false, and the thread sleeps one second before checking
                // again.
                finished = true;
                for (int i = 0; i < nThread; i++) {
                    if (threadStatusArray[i].equals(Boolean.FALSE)) {
                        finished = false;
                        break;
                    }
                }
                if (finished) {
                    // By this point every worker has returned, so shutting down and disconnecting
                    // here never closes a connection that is still in use.
                    threadPool.shutdown();
                    for (DataOperator operator : operators) {
                        ((FtpOperate) operator).disconnect();
                    }
                    break;
                }
                TimeUnit.SECONDS.sleep(1);
            }
        } catch (Exception ex) {
            // Only this path and a failed save in the tool set the exception stop reason. A worker
            // exception sets only exitCode.
            exitCode = 2;
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, FtpScanThread.class.getName()));
            syncTask.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);
        }

        // These lines sit outside the try, so bit 1 is removed and bit 16 added even after a
        // failure. toRun is cleared after them: CompareThread takes that as the end of the scan,
        // and only then acts on the exit code.
        syncTask.getStatus().removeStatus(SyncTaskStatus.STATUS_SCAN_RUNNING);
        syncTask.getStatus().addStatus(SyncTaskStatus.STATUS_COMPARE_RUNNING);
        toRun = false;
        logger.info(syncTask.getRule().getLogPrefix() + "ftpScanThead stopped");
        logger.info(syncTask.getRule().getLogPrefix() + "filemapping count=" + syncTask.getFileMappingDao().getCount());
        logger.info(syncTask.getRule().getLogPrefix() + "tran count=" + syncTask.getTransFileDao().getCount());
        logger.info(syncTask.getRule().getLogPrefix() + "retry count=" + syncTask.getRetryDao().getCount());
        logger.info(syncTask.getRule().getLogPrefix() + "Status=" + syncTask.getStatus());
        DtoSqliteLogger.log(syncTask.getRule().getRuleId(), 2,
                "ftpScanThead stopped:" + syncTask.getStatus());
    }

}
