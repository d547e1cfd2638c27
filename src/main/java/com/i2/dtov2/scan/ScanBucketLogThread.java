/*
 * Scans one storage location for log objects and turns each log line into file status records for
 * the rule's source queue. run lists the location from the given marker and pushes each
 * subdirectory other than the location itself onto the shared scan queue. Each log file goes to a
 * download pool, and every finished download schedules a task on a second pool that parses the
 * local copy line by line and queues the records that pass the exclude and date filters. run then
 * polls two counters until both reach zero, shuts both pools, returns the storage operator and
 * decrements the shared running-thread counter.
 */
package com.i2.dtov2.scan;

import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.dtov2.queue.QueueManager;
import com.i2.dtov2.storage.iterator.I2DtoIterator;
import com.i2.dtov2.storage.operator.StorageOperator;
import com.i2.dtov2.storage.operator.StorageOperatorPool;
import com.i2.dtov2.tran.bandwidth.BandwidthLimitedInputStream;
import com.i2.util.FileUtil;
import com.i2.util.SystemConfig;
import com.i2.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 文件详细描述: 扫描bucket日志文件线程
 **/
public class ScanBucketLogThread implements Runnable {
    private static final Logger logger = LogManager.getLogger(ScanBucketLogThread.class);
    private final BaseRule rule;
    private final String marker;
    /**
     * Created per instance by initPool at the start of run and shut down when run ends; volatile
     * so the null checks in initPool see a published pool.
     */
    private volatile ThreadPoolExecutor downloadPool;
    private volatile ThreadPoolExecutor analysisPool;

    /**
     * Shared queue of directories still to scan; this thread only adds to it.
     */
    private final Queue<I2DtoFileStatus> needScanQueue;

    private final I2DtoFileStatus needScanPath;

    private final QueueManager queueManager;

    private final AtomicInteger runningThreadCount;
    private final Map<String, List<String>> exMap;

    private final Set<String> suffixFilter;

    private final int filterType;
    /**
     * Shared high-water mark of modify times; download tasks raise it to the newest log file they
     * see.
     */
    private final AtomicLong scanFinishTime;

    public ScanBucketLogThread(Queue<I2DtoFileStatus> needScanQueue, I2DtoFileStatus needScanPath,
                               BaseRule rule, QueueManager queueManager,
                               AtomicInteger runningThreadCount,
                               Map<String, List<String>> exMap, Set<String> suffixFilter, int filterType, AtomicLong scanFinishTime,
                               String marker) {
        this.rule = rule;
        this.needScanQueue = needScanQueue;
        this.needScanPath = needScanPath;
        this.queueManager = queueManager;
        this.runningThreadCount = runningThreadCount;
        this.exMap = exMap;
        this.suffixFilter = suffixFilter;
        this.filterType = filterType;
        this.scanFinishTime = scanFinishTime;
        this.marker = marker;
    }

    @Override
    public void run() {
        StorageOperator srcStorageOperator = null;
        try {
            initPool();
            // These counters track tasks queued or running on each pool. Each is incremented
            // before submission and decremented in the task's finally, so the wait loop below
            // knows when all work is done.
            AtomicInteger downloadThreadCount = new AtomicInteger(0);
            AtomicInteger analysisThreadCount = new AtomicInteger(0);
            srcStorageOperator = StorageOperatorPool.getInstance().getStorageOperator(rule.getSrcStorage());

            // Non-recursive listing (false) that resumes after the given marker.
            I2DtoIterator i2DtoIterator = srcStorageOperator.listFiles(needScanPath.getName(), needScanPath.getPath(), false, marker);
            while (i2DtoIterator.hasNext()) {
                I2DtoFileStatus fileStatus = i2DtoIterator.next();
                if (fileStatus.isDirectory()) {
                    // The listing can return the scanned location itself as a directory; skipping
                    // it keeps the same path from being queued again.
                    if (!needScanPath.getPath().equals(fileStatus.getPath())) {
                        rule.getStatus().getAllDirCount().incrementAndGet();
                        // Copies the parent's name and path mapper onto the child, so a later scan
                        // of it lists the same storage with the same mapping.
                        fileStatus.setName(needScanPath.getName());
                        fileStatus.setPathMapper(needScanPath.getPathMapper());
                        needScanQueue.add(fileStatus);
                    }
                    continue;
                }
                execDownloadLogRunnable(srcStorageOperator, fileStatus, downloadThreadCount, analysisThreadCount);
            }
            // A download task increments analysisThreadCount before its own count drops, so the
            // two counters are never both zero while a chain is in flight; e.g. download 1, then
            // analysis 1, then download 0, and the loop still sees 1.
            while (downloadThreadCount.get() > 0 || analysisThreadCount.get() > 0) {
                TimeUnit.MILLISECONDS.sleep(500);
            }
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
            // Only the reason is recorded; the rule's status is not changed here.
            rule.getStatus().setStopReason(DtoConstant.STOP_REASON_STOP_BECAUSE_OF_EXCEPTION);
        } finally {
            // shutdown lets tasks already queued finish; this also runs after an exception, when
            // tasks may still be executing.
            if (downloadPool != null) {
                downloadPool.shutdown();
            }
            if (analysisPool != null) {
                analysisPool.shutdown();
            }
            if (srcStorageOperator != null) {
                StorageOperatorPool.getInstance().putStorageOperator(srcStorageOperator);
            }
            // Released in finally, so the caller's count drops once per run even on failure.
            runningThreadCount.decrementAndGet();
        }
    }

    /**
     * Wraps the download of one log file in a task on downloadPool. Its counter is raised before
     * execute, so run's wait loop cannot end between submission and start.
     */
    private void execDownloadLogRunnable(StorageOperator srcStorageOperator,
                                 I2DtoFileStatus fileStatus, AtomicInteger downloadThreadCount, AtomicInteger analysisThreadCount) {
        Runnable downloadRunnable = () -> {
            // A rule stopped by the user skips the work but still decrements the counter, or run
            // would wait forever; a rule stopped for another reason still downloads.
            if (rule.getStatus().getStatus() == DtoConstant.RULE_STATUS_STOP && rule.getStatus().getStopReason() == DtoConstant.STOP_REASON_STOP_BY_USER) {
                downloadThreadCount.decrementAndGet();
                return;
            }
            InputStream inputStream = null;
            File file = null;
            try {
                // Raises the shared maximum modify time; e.g. a current value of 100 and a file at
                // 150 sets it to 150.
                if (fileStatus.getModifyTime() > scanFinishTime.get()) {
                    scanFinishTime.set(fileStatus.getModifyTime());
                }
                StorageOperator.OpenRes openRes = srcStorageOperator.open(needScanPath.getName(),
                        fileStatus.getPath());

                // 流量控制
                inputStream = new BandwidthLimitedInputStream(openRes.getInputStream(), rule.getRuleId(), false, new RuleStatus());
                // 写入本地
                FileUtil.writeToLocal(inputStream, Utils.getTempPath() + fileStatus.getName(),
                        fileStatus.getLength(), new RuleStatus());
                // 分析
                execAnalysisLogRunnable(srcStorageOperator, fileStatus, analysisThreadCount);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // The analysis for this file is not scheduled; only the stop reason is recorded.
                rule.getStatus().setStopReason(DtoConstant.STOP_REASON_STOP_BECAUSE_OF_EXCEPTION);
                return;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        logger.error(e.getMessage(), e);
                    }
                }
                if (file != null && file.exists()) {
                    file.delete();
                }
                // In finally, so both success and failure release the count.
                downloadThreadCount.decrementAndGet();
            }
        };
        downloadThreadCount.incrementAndGet();
        downloadPool.execute(downloadRunnable);
    }

    /**
     * Wraps the parsing of one downloaded log file in a task on analysisPool; the counter handling
     * mirrors the download task, including the early exit on a user stop.
     */
    private void execAnalysisLogRunnable(StorageOperator srcStorageOperator, I2DtoFileStatus fileStatus, AtomicInteger analysisThreadCount) {
        Runnable analysisRunnable = () -> {
            if (rule.getStatus().getStatus() == DtoConstant.RULE_STATUS_STOP && rule.getStatus().getStopReason() == DtoConstant.STOP_REASON_STOP_BY_USER) {
                analysisThreadCount.decrementAndGet();
                return;
            }
            File file = null;
            try {
                // Same path the download task wrote to.
                file = new File(Utils.getTempPath() + fileStatus.getName());
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(Files.newInputStream(file.toPath())))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        logger.info(line);
                        I2DtoFileStatus i2DtoFileStatus = srcStorageOperator
                                .getFileStatusFromLog(line, needScanPath.getPathMapper());
                        // A record is queued only if it is not excluded by the exclude list for
                        // its source bucket, the suffix filter and filter type, and is not
                        // rejected by the rule's date filter.
                        if (i2DtoFileStatus != null &&
                                !ScanUtils.checkExclude(i2DtoFileStatus, exMap.get(needScanPath.getPathMapper().getSrcBucket()), suffixFilter, filterType)
                                && !ScanUtils.filterByDate(i2DtoFileStatus.getModifyTime(), rule.getDateFilterStr(), rule.getDateFilterType())) {
                            // addSrc can block when the rule's queue is full, holding this pool
                            // thread until a consumer polls.
                            queueManager.addSrc(rule.getRuleId(), i2DtoFileStatus);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                rule.getStatus().setStopReason(DtoConstant.STOP_REASON_STOP_BECAUSE_OF_EXCEPTION);
                return;
            } finally {
                if (file != null && file.exists()) {
                    // The local copy is deleted whether parsing succeeded or failed.
                    file.delete();
                }
                analysisThreadCount.decrementAndGet();
            }
        };
        analysisThreadCount.incrementAndGet();
        analysisPool.execute(analysisRunnable);
    }


    private synchronized void initPool() {
        if (downloadPool == null) {
            synchronized (this) {
                if (downloadPool == null) {
                    // Download threads default to the rule's transfer thread count. A non-empty
                    // download_log_Thread_num setting overrides it, and a value that is not an
                    // integer makes run log the error and set the stop reason.
                    int downLogThreadNum = rule.getTranThreadNum();
                    if (!SystemConfig.getInstance().getConfigByKey("download_log_Thread_num").isEmpty()) {
                        downLogThreadNum = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("download_log_Thread_num"));
                    }
                    logger.info("DownloadThreadNum:{}", downLogThreadNum);
                    // Core and maximum thread counts are equal, and the third argument is 100
                    // times that count; e.g. 8 threads pass 800.
                    downloadPool = com.i2.dtov2.common.Utils.initPool(downLogThreadNum,
                            downLogThreadNum,
                            downLogThreadNum * 100,
                            "download-pool-" + rule.getRuleId());
                }
            }
        }
        if (analysisPool == null) {
            synchronized (this) {
                if (analysisPool == null) {
                    // Analysis threads default to 30 unless analysis_log_Thread_num is set; the
                    // default passes 3000 as the third argument.
                    int analysisThreadNum = 30;
                    if (!SystemConfig.getInstance().getConfigByKey("analysis_log_Thread_num").isEmpty()) {
                        analysisThreadNum = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("analysis_log_Thread_num"));
                    }
                    logger.info("AnalysisThreadNum:{}", analysisThreadNum);
                    analysisPool = com.i2.dtov2.common.Utils.initPool(analysisThreadNum,
                            analysisThreadNum,
                            analysisThreadNum * 100,
                            "analysis-pool-" + rule.getRuleId());
                }
            }
        }
    }
}
