/*
 * Runs a restore pass for a rule: polls file entries from the in-memory source queue, asks source
 * storage to restore each, then checks every 10 seconds until every started restore has completed.
 * An exec result row is inserted first with stop reason 1 and updated at the end with stop reason
 * 0 and the rule's counters; rows more than 10 ids older are pruned at insert time. The rule's
 * status counters move files from the to-restore count to the restored count as they finish. The
 * rule must be a DownloadRule, since run casts it to read restore type and valid days.
 */
package com.i2.dtov2.tran;

import com.i2.dtov2.data.dao.ExecResultDao;
import com.i2.dtov2.data.dao.ScanResultDao;
import com.i2.dtov2.mode.ExecResult;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.dtov2.mode.rule.DownloadRule;
import com.i2.dtov2.queue.MemoryQueueManager;
import com.i2.dtov2.queue.QueueManager;
import com.i2.dtov2.storage.operator.StorageOperator;
import com.i2.dtov2.storage.operator.StorageOperatorPool;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreThread implements Runnable{

    private static final Logger logger = LoggerFactory.getLogger(RestoreThread.class);

    private final BaseRule rule;
    /**
     * Files whose restore was started but not yet confirmed; filled by the polling loop and
     * drained by the waiting loop.
     */
    private final Set<I2DtoFileStatus> restoringFiles = ConcurrentHashMap.newKeySet();

    public RestoreThread(BaseRule rule, Long execId) {
        this.rule = rule;
    }

    @Override
    public void run() {
        logger.info("{}restore thread start", rule.getLogPrefix());
        QueueManager queueManager = MemoryQueueManager.getInstance();
        StorageOperator srcOperator = StorageOperatorPool.getInstance().getStorageOperator(rule.getSrcStorage());
        DownloadRule downloadRule = (DownloadRule) rule;
        ExecResult execResult = insertExecResult();
        rule.getStatus().setStatus(8);
        // Ends only once scanning is marked complete and the queue is empty; an empty poll loops
        // again at once with no pause.
        while(!rule.isScanComplete() || !queueManager.srcQueueIsEmpty(rule.getRuleId())) {
            I2DtoFileStatus i2DtoFileStatus = queueManager.pollSrc(rule.getRuleId());
            if(i2DtoFileStatus == null) {
                continue;
            }
            String path = i2DtoFileStatus.getPath();
            String srcBucket = i2DtoFileStatus.getPathMapper().getSrcBucket();
            try {
                int result = srcOperator.restoreObject(srcBucket, path, downloadRule.getRestoreType(), downloadRule.getValidDays());
                // 1: restore started, 0: already restored
                if(result == 1) {
                    // Only restores started now add to the to-restore count and total bytes; files
                    // already restored raise the restored count but add no bytes.
                    restoringFiles.add(i2DtoFileStatus);
                    logger.info("{}restoring {}:{}", rule.getLogPrefix(), srcBucket, path);
                    rule.getStatus().getToRestoreCount().incrementAndGet();
                    rule.getStatus().getTotalBytes().addAndGet(i2DtoFileStatus.getLength());
                    continue;
                }
                // Any result other than 0 or 1 leaves every counter unchanged.
                if(result == 0) {
                    rule.getStatus().getRestoreCount().incrementAndGet();
                }
            } catch (IOException e) {
                // A failed file is logged and dropped: no retry and no counter change.
                logger.error("Failed to restore {}", path);
                logger.error(e.getLocalizedMessage(), e);
            }
        }
        // wait for all restore task complete
        while (!restoringFiles.isEmpty()) {
            // The key-set iterator of a ConcurrentHashMap supports remove, so finished files are
            // dropped while scanning the set.
            Iterator<I2DtoFileStatus> iterator = restoringFiles.iterator();
            while (iterator.hasNext()) {
                I2DtoFileStatus fileStatus = iterator.next();
                String path = fileStatus.getPath();
                String srcBucket = fileStatus.getPathMapper().getSrcBucket();
                if(srcOperator.checkRestoreCompleted(srcBucket, path)) {
                    rule.getStatus().getRestoreCount().incrementAndGet();
                    rule.getStatus().getToRestoreCount().decrementAndGet();
                    iterator.remove();
                }
            }
            try {
                // Checks run every 10 seconds; a file whose restore never completes keeps the
                // thread in this loop.
                TimeUnit.SECONDS.sleep(10);
            } catch (InterruptedException e) {
                // Interruption becomes a RuntimeException, which leaves before the operator is
                // returned and the exec result updated.
                throw new RuntimeException(e);
            }
        }
        // The operator goes back to the pool only on this normal path.
        StorageOperatorPool.getInstance().putStorageOperator(srcOperator);
        logger.info("{}restore thread complete", rule.getLogPrefix());
        updateExecResult(execResult);
    }

    private ExecResult insertExecResult() {
        ExecResult execResult = new ExecResult();
        execResult.setRuleId(rule.getRuleId());
        execResult.setStopReason(1);
        ExecResultDao.getInstance().insert(execResult, rule.getRuleId());
        //clean old result
        ExecResultDao.getInstance().deleteBeforeId(rule.getRuleId(), execResult.getId() - 10);
        ScanResultDao.getInstance().deleteBeforeExecId(rule.getRuleId(), execResult.getId() - 10);
        return execResult;
    }

    private void updateExecResult(ExecResult execResult) {
        execResult.setTotalCount(rule.getStatus().getScanFileCount().get());
        // Miss count takes the to-restore counter and skip count the restored counter.
        execResult.setMissCount(rule.getStatus().getToRestoreCount().get());
        execResult.setSkipCount(rule.getStatus().getRestoreCount().get());
        execResult.setTotalBytes(rule.getStatus().getTotalBytes().get());
        execResult.setStopReason(0);
        ExecResultDao.getInstance().updateById(execResult, rule.getRuleId());
    }

}
