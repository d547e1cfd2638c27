/*
 * Lists one directory of the source bucket and dispatches its entries. Directories other than the
 * directory itself go to the shared scan queue, and each file that passes the exclude and date
 * filters becomes a pool task that calls loadFileListing to feed the rule's source queue.
 * runningThreadCount is raised for every task submitted and lowered when it ends. It is lowered
 * once more when run itself finishes. Progress is tracked as the last handled path, and if the
 * rule is stopped, the directory and that path are stored in the meta cache.
 */
package com.i2.dtov2.scan;

import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.data.meta.MetaUtils;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.dtov2.queue.QueueManager;
import com.i2.dtov2.storage.iterator.I2DtoIterator;
import com.i2.dtov2.storage.operator.StorageOperator;
import com.i2.dtov2.storage.operator.StorageOperatorPool;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件详细描述: 用于扫描一个目录下面的所有对象，若是目录类型对象则入需要扫描的队列
 **/
public class ScanListingSubThread implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(ScanListingSubThread.class);
    private final Queue<I2DtoFileStatus> needScanQueue;

    private final I2DtoFileStatus needScanPath;

    private final BaseRule rule;

    private final QueueManager queueManager;

    private final AtomicInteger runningThreadCount;
    private final Map<String, List<String>> exMap;

    private final Set<String> suffixFilter;

    private final int filterType;

    private final ThreadPoolExecutor scanListingPool;

    private final StorageOperator operator;
    /**
     * Path of the last entry handled; it starts empty, so listing begins at the start of the
     * directory, and it is the value cached on stop.
     */
    private String marker = "";

    public ScanListingSubThread(Queue<I2DtoFileStatus> needScanQueue, I2DtoFileStatus needScanPath,
                                BaseRule rule, QueueManager queueManager,
                                AtomicInteger runningThreadCount,
                                Map<String, List<String>> exMap, Set<String> suffixFilter,
                                int filterType, ThreadPoolExecutor scanListingPool, StorageOperator operator) {
        this.needScanQueue = needScanQueue;
        this.needScanPath = needScanPath;
        this.rule = rule;
        this.queueManager = queueManager;
        this.runningThreadCount = runningThreadCount;
        this.exMap = exMap;
        this.suffixFilter = suffixFilter;
        this.filterType = filterType;
        this.scanListingPool = scanListingPool;
        this.operator = operator;
    }


    @Override
    public void run() {
        try {
            // Checking before listing avoids any storage call for a rule that is already stopped.
            if (rule.getStatus().getStatus() == DtoConstant.RULE_STATUS_STOP) {
                return;
            }
            String bucket = needScanPath.getPathMapper().getSrcBucket();
            I2DtoIterator iterator = operator.listFiles(bucket, needScanPath.getPath(), false, marker);
            while (iterator.hasNext()) {
                // Re-checked for each entry so a stop cuts a long listing short; the marker then
                // still points at the last handled entry.
                if (rule.getStatus().getStatus() == DtoConstant.RULE_STATUS_STOP) {
                    break;
                }
                I2DtoFileStatus fileStatus = iterator.next();
                // Null entries are skipped without moving the marker.
                if (fileStatus == null) {
                    continue;
                }
                // Set before filtering so the exclude check and later tasks see the directory's
                // mapper.
                fileStatus.setPathMapper(needScanPath.getPathMapper());
                boolean checkExclude = ScanUtils.checkExclude(fileStatus, exMap.get(needScanPath.getPathMapper().getSrcBucket()), suffixFilter, filterType);
                // Filtered entries are skipped with continue, so the marker does not move past
                // them.
                if (checkExclude || ScanUtils.filterByDate(fileStatus.getModifyTime(),
                        rule.getDateFilterStr(),
                        rule.getDateFilterType())) {
                    continue;
                }
                if (fileStatus.isDirectory()) {
                    // Skips the directory's own entry, which the listing can return, so it is not
                    // queued again.
                    if (!needScanPath.getPath().equals(fileStatus.getPath())) {
                        rule.getStatus().getAllDirCount().incrementAndGet();
                        needScanQueue.add(fileStatus);
                    }
                } else {
                    Runnable runnable = () -> {
                        StorageOperator srcStorageOperator = null;
                        // Cleared on failure so an operator whose load threw is not put back in
                        // the pool.
                        boolean recoverOperator = true;
                        try {
                            srcStorageOperator = StorageOperatorPool
                                    .getInstance().getStorageOperator(rule.getSrcStorage());
                            // Writes the rule's source storage onto the shared mapper before
                            // loading.
                            needScanPath.getPathMapper().setSrcStorage(rule.getSrcStorage());
                            operator.loadFileListing(bucket, fileStatus.getPath(),
                                    needScanPath.getPathMapper(),
                                    queueManager, rule.getRuleId(), rule.getStatus(), srcStorageOperator);
                        } catch (Exception e) {
                            recoverOperator = false;
                            logger.error(e.getMessage(), e);
                        } finally {
                            // Releases the count taken at submission, whether the load succeeded
                            // or not.
                            runningThreadCount.decrementAndGet();
                            if (srcStorageOperator != null && recoverOperator) {
                                StorageOperatorPool
                                        .getInstance().putStorageOperator(srcStorageOperator);
                            }
                        }
                    };
                    // Raised before execute so the count never drops to zero between submission
                    // and start.
                    runningThreadCount.incrementAndGet();
                    scanListingPool.execute(runnable);
                }
                // Updated after both directory and file entries are dispatched.
                marker = fileStatus.getPath();
            }
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
            // Only the reason is recorded; the status is not changed here.
            rule.getStatus().setStopReason(DtoConstant.STOP_REASON_STOP_BECAUSE_OF_EXCEPTION);
        } finally {
            if (rule.getStatus().getStatus() == DtoConstant.RULE_STATUS_STOP) {
                // Only for a stopped rule, the directory and the last handled path are saved to
                // the meta cache.
                MetaUtils.addScanningFileToCache(rule.getRuleId(), needScanPath, marker);
            }
            // This thread's own count, released once on every exit path, including the early
            // return.
            runningThreadCount.decrementAndGet();
        }
    }

}
