/*
 * Lists one target-side directory and, for each file in it, schedules a comparison task that
 * checks whether the matching source file still exists. Files missing on the source are recorded
 * as orphan files through the rule's database insert worker and, depending on the rule's orphan
 * setting, may also be deleted from the target. Subdirectories are pushed onto the shared scan
 * queue so the caller can start further instances for them. Two counters are shared with the
 * caller: runningThreadCount is lowered once when this listing task ends, and
 * orphanCompareThreadCount is raised before each comparison task is submitted and lowered when
 * that task ends, so the caller can wait for both kinds of work.
 */
package com.i2.dtov2.scan;

import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.OrphanFile;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.dtov2.mode.rule.SyncRule;
import com.i2.dtov2.storage.operator.StorageOperator;
import com.i2.dtov2.storage.operator.StorageOperatorPool;
import com.i2.dtov2.tran.RuleDbInsertThread;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 死文件扫描工人
 */
public class ScanOrphanFileThread implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(ScanSubThread.class);
    private final Queue<I2DtoFileStatus> needScanQueue;
    private final I2DtoFileStatus needScanPath;
    private final BaseRule rule;
    private final AtomicInteger runningThreadCount;
    /**
     * Held as a Runnable but cast to RuleDbInsertThread when an orphan file is inserted, so the
     * caller must pass that type.
     */
    private final Runnable ruleDbInsertThread;
    private final Long execId;
    //对比文件工人的线程池子
    private volatile ThreadPoolExecutor orphanComparePool;
    private final AtomicInteger orphanCompareThreadCount;

    /**
     * @param needScanQueue        需要扫描的目录队列
     * @param needScanPath         需要扫描的目录path
     * @param rule                 同步规则
     * @param runningThreadCount   运行中的线程数量
     * @param ruleDbInsertThread   写数据库的工人
     * @param execId               执行id
     * @param orphanComparePool    对比文件工人的线程池子
     * @param orphanCompareThreadCount 对比文件工人的数量
     */
    public ScanOrphanFileThread(Queue<I2DtoFileStatus> needScanQueue, I2DtoFileStatus needScanPath, BaseRule rule,
                                AtomicInteger runningThreadCount, Runnable ruleDbInsertThread, Long execId, ThreadPoolExecutor orphanComparePool,
                                AtomicInteger orphanCompareThreadCount) {
        this.needScanQueue = needScanQueue;
        this.needScanPath = needScanPath;
        this.rule = rule;
        this.runningThreadCount = runningThreadCount;
        this.ruleDbInsertThread = ruleDbInsertThread;
        this.execId = execId;
        this.orphanComparePool = orphanComparePool;
        this.orphanCompareThreadCount = orphanCompareThreadCount;
    }

    @Override
    public void run() {
        try {
            if (rule.getStatus().getStatus() == DtoConstant.RULE_STATUS_STOP) {
                return;
            }
            // The status is set to ORPHAN only after the stop check, so a stopped rule stays
            // stopped.
            rule.getStatus().setStatus(DtoConstant.RULE_STATUS_ORPHAN);
            StorageOperator tarStorageOperator = StorageOperatorPool.getInstance().getStorageOperator(rule.getTargetStorage());
            StorageOperator srcStorageOperator = StorageOperatorPool.getInstance().getStorageOperator(rule.getSrcStorage());
            // The inner try returns both operators to the pool even when listing or submitting
            // throws.
            try {
            // Requests made by either operator are counted into the rule's shared request and
            // failure counters.
            tarStorageOperator.setQuestCount(rule.getStatus().getQuestCount(), rule.getStatus().getQuestFailCount());
            srcStorageOperator.setQuestCount(rule.getStatus().getQuestCount(), rule.getStatus().getQuestFailCount());
            String tarBucket = needScanPath.getPathMapper().getTargetBucket();
            Iterator<I2DtoFileStatus> iterator = tarStorageOperator.listFiles(tarBucket, needScanPath.getPath(), false);
            while (iterator.hasNext()) {
                //任务终止退出
                if (rule.getStatus().getStatus() == DtoConstant.RULE_STATUS_STOP) {
                    break;
                }
                I2DtoFileStatus fileStatus = iterator.next();
                //将任务信息传递下去
                fileStatus.setPathMapper(needScanPath.getPathMapper());
                // The mapper is attached before the directory check, so queued subdirectories
                // carry it to the next scan task.
                if (fileStatus.isDirectory()) {
                    //跳过当前目录自身，子目录加入待扫描队列
                    if (!needScanPath.getPath().equals(fileStatus.getPath())) {
                        needScanQueue.add(fileStatus);
                    }
                    continue;
                }
                Runnable compareRunnable = () -> {
                    try {
                        //由目标端路径推算源端路径
                        String srcPath;
                        // Swaps the target prefix for the source prefix; for example target path
                        // "out/", source path "in/" and file "out/a/b.txt" give "in/a/b.txt",
                        // while a file outside the target prefix gets the source prefix prepended
                        // to its full path.
                        if (fileStatus.getPath().startsWith(fileStatus.getPathMapper().getTargetPath())) {
                            srcPath = fileStatus.getPathMapper().getSrcPath() + fileStatus.getPath().replaceFirst(fileStatus.getPathMapper().getTargetPath(), "");
                        } else {
                            srcPath = fileStatus.getPathMapper().getSrcPath() + fileStatus.getPath();
                        }
                        // For compressed targets ".dr.zip" is removed from the derived path, so
                        // "in/a.txt.dr.zip" is looked up on the source as "in/a.txt".
                        if (rule instanceof SyncRule && ((SyncRule) rule).getTargetCompress() > 0) {
                            srcPath = srcPath.replace(".dr.zip", "");
                        }
                        String srcBucket = needScanPath.getPathMapper().getSrcBucket();
                        // The orphan record's directory is the scanned target directory in
                        // "bucket:/path" form, for example "tb:/out/a/".
                        String targetPath = tarBucket + ":/" + needScanPath.getPath();
                        //去源端检查是否存在这个文件，如果源端不存在，视为死文件更新到数据库，死文件的目录格式为下bucket:/path
                        I2DtoFileStatus i2DtoFileStatus = srcStorageOperator.getFileStatus(srcBucket, srcPath, false);
                        // A null status from the source is treated as the file not existing there.
                        if (i2DtoFileStatus == null) {
                            OrphanFile orphanFile = new OrphanFile();
                            String fileName = fileStatus.getName();
                            orphanFile.setDir(targetPath);
                            orphanFile.setFileName(fileName);
                            orphanFile.setExecId(execId);
                            // Confirm mode only marks the record with 1 and leaves the file in
                            // place; direct mode deletes the file from the target and marks it 0;
                            // any other setting records the file without setting the flag.
                            if (((SyncRule) rule).getOrphan() == DtoConstant.RULE_ORPHAN_DELETE_CONFIRM) {
                                orphanFile.setDeleted(1);
                            } else if (((SyncRule) rule).getOrphan() == DtoConstant.RULE_ORPHAN_DELETE_DIRECT) {
                                //删除目标端的死文件
                                tarStorageOperator.deleteFile(tarBucket, needScanPath.getPath() + fileName);
                                orphanFile.setDeleted(0);
                            }
                            ((RuleDbInsertThread) ruleDbInsertThread).insertOrphanFile(orphanFile);
                        }
                    } catch (Exception e) {
                        // Errors in one comparison are only logged, so other files keep being
                        // compared and the rule's stop reason is not set.
                        logger.error(e.getMessage(), e);
                    } finally {
                        orphanCompareThreadCount.decrementAndGet();
                    }
                };
                // Raised before execute so the caller never sees zero while a comparison is still
                // queued.
                orphanCompareThreadCount.incrementAndGet();
                orphanComparePool.execute(compareRunnable);
            }
            } finally {
                StorageOperatorPool.getInstance().putStorageOperator(tarStorageOperator);
                StorageOperatorPool.getInstance().putStorageOperator(srcStorageOperator);
            }
        } catch (Exception e) {
            rule.getStatus().setStopReason(DtoConstant.STOP_REASON_STOP_BECAUSE_OF_EXCEPTION);
            logger.error(e.getMessage(), e);
        } finally {
            // Lowered exactly once per task, including the early return for a stopped rule.
            runningThreadCount.decrementAndGet();
        }
    }
}
