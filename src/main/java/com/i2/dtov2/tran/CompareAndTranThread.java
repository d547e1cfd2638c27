/*
 * Runs the compare-and-copy stage of one rule. run() first sends saved or retry files to a thread
 * pool, then polls the rule's source queue until the scan is complete and the queue is empty,
 * waits for every task, writes the collected failures to retry files and marks the stage complete.
 * Each task, compareAndTran or retry, borrows a source and a target operator from the pool and
 * returns both on every exit; compare decides whether tran copies, and archive follows the copy of
 * an archive file. All tasks share the rule's RuleStatus counters and the retryFiles set. The
 * retry file suffix in RuleStatus must be set before readRetryFiles and moves on in
 * writeRetryFiles.
 */
package com.i2.dtov2.tran;

import com.i2.dto.model.ArchiveRecord;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.common.LocalFileChecksumCache;
import com.i2.dtov2.common.Utils;
import com.i2.dtov2.data.meta.MetaUtils;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.RetryFile;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.ScanResult;
import com.i2.dtov2.mode.SyncPathMapper;
import com.i2.dtov2.mode.WriteParams;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.mode.rule.SyncRule;
import com.i2.dtov2.queue.MemoryQueueManager;
import com.i2.dtov2.queue.QueueManager;
import com.i2.dtov2.storage.operator.StorageOperator;
import com.i2.dtov2.storage.operator.StorageOperatorPool;
import com.i2.dtov2.tran.bandwidth.BandwidthLimitedInputStream;
import com.i2.util.FileUtil;
import com.i2.util.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Consumer of the source queue that the scan thread fills. Each queued source file is compared
 * with its target by the rule's compare type and, when missing or different, copied through the
 * operators (source open, bandwidth limit, target write with the rule's WriteParams). Counters go
 * into the RuleStatus, diff/miss and failed files to the RuleDbInsertThread, failed files to the
 * retry meta files. A copied archive file (a sync rule's archiveFlag 1) is archived: its source
 * removed (archiveType 2 keeps it), counted and recorded in archive_record_&lt;year&gt; and ClickHouse.
 * On a stop the files taken but not finished go to the tran meta cache.
 * startFlag 2 first takes the files saved by the last stop, startFlag 3 only retries the files in
 * the retry meta files.
 */
public class CompareAndTranThread implements Runnable {
    private static final Logger logger = LogManager.getLogger(CompareAndTranThread.class);

    /**
     * Its RuleStatus carries the state and counters shared by all tasks.
     */
    private final BaseRule rule;
    /**
     * Stamped on every ScanResult and RetryFile of this run, retried ones included.
     */
    private final Long execId;
    private final int startFlag;
    /**
     * Takes the compare results, failed files and archive records.
     */
    private final RuleDbInsertThread dbInserter;
    /**
     * The same singleton the scan fills; queues are kept per rule id.
     */
    private final QueueManager queueManager = MemoryQueueManager.getInstance();
    /**
     * Failed files of this run, written to the retry meta files at the end.
     */
    private final Set<RetryFile> retryFiles = ConcurrentHashMap.newKeySet();

    public CompareAndTranThread(BaseRule rule, Long execId, int startFlag, RuleDbInsertThread dbInserter) {
        this.rule = rule;
        this.execId = execId;
        this.startFlag = startFlag;
        this.dbInserter = dbInserter;
    }

    @Override
    public void run() {
        RuleStatus status = rule.getStatus();
        // Set false first; the finally sets it true on every exit, normal or not.
        rule.setTranComplete(false);
        // At least one thread, even when the rule's number is 0 or less.
        int threadNum = Math.max(1, rule.getTranThreadNum());
        // All three sizes come from the same number: 4 threads give 4, 4 and 40.
        ThreadPoolExecutor tranPool = Utils.initPool(threadNum, threadNum, threadNum * 10, "tran-pool-" + rule.getRuleId());
        logger.info("{}Compare and transfer thread start, startFlag = {}", rule.getLogPrefix(), startFlag);
        try {
            // A stop requested before this start is kept; otherwise the rule shows as comparing.
            if (status.getStatus() != DtoConstant.RULE_STATUS_STOP) {
                status.setStatus(DtoConstant.RULE_STATUS_COMPARING);
            }
            // Must come before readRetryFiles, which reads suffixes from 1 up to this value less
            // one: with retry files 1 and 2 on disk this gives 3, and both are read.
            status.setRetryFileSuffix(nextRetryFileSuffix());
            try {
                if (startFlag == DtoConstant.START_FLAG_RETRY) {
                    // 只重传上次失败的文件
                    for (RetryFile retryFile : readRetryFiles()) {
                        // Retry tasks are queued before the source queue is polled; the source
                        // queue is still drained below.
                        tranPool.execute(() -> retry(retryFile));
                    }
                } else if (startFlag == DtoConstant.START_FLAG_CONTINUE) {
                    // 先传输上次停止时未传输的文件
                    for (I2DtoFileStatus fileStatus : MetaUtils.readNeedTranFile(rule.getRuleId())) {
                        tranPool.execute(() -> compareAndTran(fileStatus));
                    }
                }
            } catch (IOException e) {
                logger.error("{}failed to load transfer metadata", rule.getLogPrefix());
                logger.error(e.getLocalizedMessage(), e);
            }
            // The scan marks itself complete on every exit, so this ends once the queue is drained.
            while (!rule.isScanComplete() || !queueManager.srcQueueIsEmpty(rule.getRuleId())) {
                // On a stop the rest of the queue stays untouched, and tasks already in the pool
                // see STOP and save their files to the tran meta cache.
                if (status.getStatus() == DtoConstant.RULE_STATUS_STOP) {
                    break;
                }
                I2DtoFileStatus fileStatus = queueManager.pollSrc(rule.getRuleId());
                if (fileStatus == null) {
                    // The scan is still running but has queued nothing, so the loop waits briefly
                    // instead of spinning.
                    TimeUnit.MILLISECONDS.sleep(100);
                    continue;
                }
                tranPool.execute(() -> compareAndTran(fileStatus));
            }
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
            status.setStopReason(DtoConstant.STOP_REASON_STOP_BECAUSE_OF_EXCEPTION);
        } finally {
            // shutdown lets queued tasks finish, and the loop waits a second at a time until all
            // have ended, so writeRetryFiles sees every failure.
            tranPool.shutdown();
            try {
                while (!tranPool.awaitTermination(1, TimeUnit.SECONDS)) {
                    logger.debug("{}waiting for {} transfers", rule.getLogPrefix(), tranPool.getActiveCount());
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait early; the retry files are then written with the
                // failures collected so far.
                logger.error(e.getLocalizedMessage(), e);
            }
            // Written before tranComplete is set, so anyone reading that flag finds the retry
            // files in place.
            writeRetryFiles();
            rule.setTranComplete(true);
            logger.info("{}Compare and transfer thread complete", rule.getLogPrefix());
        }
    }

    /**
     * Compares one source file with its target and copies it when it is missing or different.
     */
    private void compareAndTran(I2DtoFileStatus fileStatus) {
        RuleStatus status = rule.getStatus();
        // A task that starts after a stop saves its file for startFlag 2 and returns before any
        // operator is borrowed.
        if (status.getStatus() == DtoConstant.RULE_STATUS_STOP) {
            MetaUtils.addTranFileToCache(rule.getRuleId(), fileStatus);
            return;
        }
        SyncPathMapper pathMapper = fileStatus.getPathMapper();
        String targetPath = getTargetPath(fileStatus);
        // Borrowed per file; the finally gives both back on every path below.
        StorageOperator srcOperator = StorageOperatorPool.getInstance().getStorageOperator(rule.getSrcStorage());
        StorageOperator targetOperator = StorageOperatorPool.getInstance().getStorageOperator(rule.getTargetStorage());
        // Hands the status's request counters to both operators, so their requests are counted for
        // this rule.
        srcOperator.setQuestCount(status.getQuestCount(), status.getQuestFailCount());
        targetOperator.setQuestCount(status.getQuestCount(), status.getQuestFailCount());
        ScanResult scanResult = newScanResult(fileStatus, targetPath);
        // Stays false until compare returns; failed() gets its negation, so a file that failed
        // before or during comparison is compared again on retry, while one that failed in the
        // copy is not.
        boolean compared = false;
        try {
            // A directory from the scan is created only when missing; it is not counted and no
            // result is recorded.
            if (fileStatus.isDirectory()) {
                // 空目录：目标端不存在时创建
                if (targetOperator.getFileStatus(pathMapper.getTargetBucket(), targetPath, false) == null) {
                    targetOperator.createEmptyDir(rule.getTargetStorage(), pathMapper.getSrcBucket(), pathMapper.getTargetBucket(), targetPath);
                }
                return;
            }
            // null when the target is missing.
            I2DtoFileStatus targetStatus = targetOperator.getFileStatus(pathMapper.getTargetBucket(), targetPath, false);
            int result = compare(fileStatus, targetStatus, srcOperator, targetOperator, targetPath, scanResult);
            compared = true;
            // An equal file counts as skipped with its source length; no result row is written.
            if (result == DtoConstant.COMPARE_RESULT_SAME) {
                status.getSkipFileCount().incrementAndGet();
                status.getSkipBytes().addAndGet(fileStatus.getLength());
                return;
            }
            if (result == DtoConstant.COMPARE_RESULT_NOT_EXISTS) {
                status.getMissFileCount().incrementAndGet();
            } else {
                status.getDiffFileCount().incrementAndGet();
            }
            // The type is set only after a comparison; failed() uses a null type to tell that none
            // was made.
            scanResult.setType(result);
            tran(fileStatus, targetPath, srcOperator, targetOperator);
            // Archiving follows only a successful copy.
            if (fileStatus.isArchive()) {
                archive(fileStatus, targetPath, srcOperator, scanResult);
            }
            // Copy time in seconds.
            scanResult.setTranTime(System.currentTimeMillis() / 1000);
            dbInserter.insertResult(scanResult);
        } catch (Exception e) {
            failed(fileStatus, targetPath, scanResult, !compared, e);
        } finally {
            // Runs after the early returns too, so the operators always go back.
            StorageOperatorPool.getInstance().putStorageOperator(srcOperator, targetOperator);
        }
    }

    /**
     * Transfers one file of the retry meta files again, compared first when the failure came
     * before its comparison.
     */
    private void retry(RetryFile retryFile) {
        RuleStatus status = rule.getStatus();
        // A retry that starts after a stop is kept unchanged for the next run, and its count is
        // not raised.
        if (status.getStatus() == DtoConstant.RULE_STATUS_STOP) {
            retryFiles.add(retryFile);
            return;
        }
        I2DtoFileStatus fileStatus = retryFile.getSrcFileStatus();
        String targetPath = retryFile.getTargetPath();
        // The failed run's ScanResult is reused, moved to this run's execId and cleared of its
        // failed flag.
        ScanResult scanResult = retryFile.getScanResult();
        scanResult.setExecId(execId);
        scanResult.setFailed(0);
        // Counted before the attempt, so every attempt counts, whether it fails or not.
        retryFile.setRetryCount(retryFile.getRetryCount() + 1);
        status.getRetryCount().incrementAndGet();
        StorageOperator srcOperator = StorageOperatorPool.getInstance().getStorageOperator(rule.getSrcStorage());
        StorageOperator targetOperator = StorageOperatorPool.getInstance().getStorageOperator(rule.getTargetStorage());
        srcOperator.setQuestCount(status.getQuestCount(), status.getQuestFailCount());
        targetOperator.setQuestCount(status.getQuestCount(), status.getQuestFailCount());
        try {
            if (retryFile.isNeedCompare()) {
                I2DtoFileStatus targetStatus = targetOperator.getFileStatus(fileStatus.getPathMapper().getTargetBucket(), targetPath, false);
                int result = compare(fileStatus, targetStatus, srcOperator, targetOperator, targetPath, scanResult);
                // Cleared right after a comparison, so if the copy then fails, the next retry
                // copies without comparing.
                retryFile.setNeedCompare(false);
                // Nothing to copy: the retry counts as a success and a skip, and no result row is
                // written.
                if (result == DtoConstant.COMPARE_RESULT_SAME) {
                    retryFile.setRetrySuccess(true);
                    status.getSkipFileCount().incrementAndGet();
                    status.getSkipBytes().addAndGet(fileStatus.getLength());
                    return;
                }
                scanResult.setType(result);
            }
            tran(fileStatus, targetPath, srcOperator, targetOperator);
            if (fileStatus.isArchive()) {
                archive(fileStatus, targetPath, srcOperator, scanResult);
            }
            retryFile.setRetrySuccess(true);
            scanResult.setTranTime(System.currentTimeMillis() / 1000);
            dbInserter.insertResult(scanResult);
        } catch (Exception e) {
            // A failure during a stop is kept for a later run without being counted as failed.
            if (status.getStatus() == DtoConstant.RULE_STATUS_STOP) {
                retryFiles.add(retryFile);
                return;
            }
            logger.error("{}Failed to retry {}", rule.getLogPrefix(), fileStatus.getPath(), e);
            status.getFailCount().incrementAndGet();
            dbInserter.insertFailFile(scanResult);
            // The same RetryFile goes back with its raised count and needCompare as left above.
            retryFiles.add(retryFile);
        } finally {
            StorageOperatorPool.getInstance().putStorageOperator(srcOperator, targetOperator);
        }
    }

    /**
     * A file that failed: on a stop it goes to the tran meta cache, otherwise it is counted,
     * recorded as failed and kept for a retry.
     */
    private void failed(I2DtoFileStatus fileStatus, String targetPath, ScanResult scanResult, boolean needCompare, Exception e) {
        RuleStatus status = rule.getStatus();
        // During a stop a failure may come from the stop itself, so the file is saved for
        // startFlag 2 instead of being counted.
        if (status.getStatus() == DtoConstant.RULE_STATUS_STOP) {
            MetaUtils.addTranFileToCache(rule.getRuleId(), fileStatus);
            return;
        }
        logger.error("{}Failed to transfer {} to {}", rule.getLogPrefix(), fileStatus.getPath(), targetPath, e);
        status.getFailCount().incrementAndGet();
        // A null type means the failure came before a comparison result.
        if (scanResult.getType() == null) {
            scanResult.setType(DtoConstant.COMPARE_RESULT_FAILED);
        }
        dbInserter.insertFailFile(scanResult);
        RetryFile retryFile = new RetryFile(fileStatus, targetPath, scanResult, execId);
        // Whether the next retry compares before copying.
        retryFile.setNeedCompare(needCompare);
        retryFiles.add(retryFile);
    }

    /**
     * Copies the source file to targetPath: source open, bandwidth limit, target write. The
     * target operator encrypts or decrypts by the WriteParams and applies the ACL string.
     */
    private void tran(I2DtoFileStatus fileStatus, String targetPath, StorageOperator srcOperator,
                      StorageOperator targetOperator) throws Exception {
        RuleStatus status = rule.getStatus();
        SyncPathMapper pathMapper = fileStatus.getPathMapper();
        // The file in progress, recorded in the status.
        status.setTranFile(fileStatus.getPath());
        StorageOperator.OpenRes openRes = srcOperator.open(pathMapper.getSrcBucket(), fileStatus.getPath());
        // The size reported by open wins when positive; a size of 0 or less falls back to the
        // scanned length.
        long length = openRes.getFileSize() > 0 ? openRes.getFileSize() : fileStatus.getLength();
        // The checkpoint directory is the checkpoint path plus the rule id; the source MD5 goes
        // along for the write.
        WriteParams writeParams = com.i2.util.Utils.createWriteParams(rule, com.i2.util.Utils.getCheckpointPath() + rule.getRuleId(),
                getAclString(srcOperator, fileStatus), fileStatus.getMd5());
        // A copy of the source metadata, so the changes below never touch OpenRes; null becomes an
        // empty map.
        Map<String, String> metaData = openRes.getMetaData() == null ? new HashMap<>() : new HashMap<>(openRes.getMetaData());
        boolean encrypt = writeParams.getEncryptMode() == Cipher.ENCRYPT_MODE;
        // When not encrypting, the size and MD5 entries of an encrypted source are removed, so a
        // decrypted or plain copy carries no stale values.
        if (encrypt) {
            // 加密后的目标文件记录原文件大小
            metaData.put(DtoConstant.USER_DEFINED_ATTRIBUTE_SIZE, String.valueOf(length));
        } else {
            metaData.remove(DtoConstant.USER_DEFINED_ATTRIBUTE_SIZE);
            metaData.remove(DtoConstant.USER_DEFINED_ATTRIBUTE_MD5);
        }
        // The try closes the wrapper whether the write ends or fails.
        try (BandwidthLimitedInputStream in = new BandwidthLimitedInputStream(openRes.getInputStream(), rule.getRuleId(), encrypt, status)) {
            // Set before write so the target operator has the source status during it.
            targetOperator.setSrcFileStatus(fileStatus);
            targetOperator.write(in, pathMapper.getTargetBucket(), targetPath, length, metaData, status, writeParams);
            // Read after the write, once the wrapper has passed the whole source; this needs a
            // target that supports user metadata.
            if (encrypt && targetOperator.supportUserMetaData(pathMapper.getTargetBucket())) {
                // 加密后的目标文件记录原文件MD5，供比较使用
                targetOperator.setUserMetaData(pathMapper.getTargetBucket(), targetPath, DtoConstant.USER_DEFINED_ATTRIBUTE_MD5, in.getMd5());
            }
        }
        // Counted only after a completed write, with bytes taken from the source length.
        status.getTranFileCount().incrementAndGet();
        status.getTranBytes().addAndGet(length);
        if (logger.isDebugEnabled()) {
            logger.debug("{}transferred {} to {}", rule.getLogPrefix(), fileStatus.getPath(), targetPath);
        }
    }

    /**
     * Archives a copied file as the v1 archive does: the source is removed (not for archiveType 2),
     * the file counted and recorded with the fields RevertFileThread reads back (a local source
     * has no storage uuid, its path no bucket), and with archive_db_type=1 also in ClickHouse.
     */
    private void archive(I2DtoFileStatus fileStatus, String targetPath, StorageOperator srcOperator,
                         ScanResult scanResult) throws Exception {
        RuleStatus status = rule.getStatus();
        SyncPathMapper pathMapper = fileStatus.getPathMapper();
        // Counted before the delete, while archiveSuccessCount is raised only at the end, so a
        // failure in between leaves the two counts apart.
        status.getArchiveFileCount().incrementAndGet();
        Long deleteTime = null;
        // The cast relies on the rule being a SyncRule, the only kind with archiveType.
        if (((SyncRule) rule).getArchiveType() != DtoConstant.ARCHIVE_TYPE_SYNC_ARCHIVE_FILE_AND_NOT_DELETE) {
            srcOperator.deleteFile(pathMapper.getSrcBucket(), fileStatus.getPath());
            // Stays null when the source is kept; the record then stores 0.
            deleteTime = System.currentTimeMillis();
        }
        ArchiveRecord record = new ArchiveRecord();
        record.setFileName(fileStatus.getName());
        // The last segment of the target path, so any name suffix or case change shows here:
        // "dir/x.log" gives "x.log".
        record.setAfterName(targetPath.substring(targetPath.lastIndexOf(DtoConstant.UNIFIED_SEPARATOR) + 1));
        record.setSrcPath(scanResult.getSrcDir());
        record.setDestPath(scanResult.getDestDir());
        record.setSrcStoUuid(DtoConstant.LOCAL_BUCKET.equals(pathMapper.getSrcBucket()) ? null : rule.getSrcStorage().getStoUuid());
        record.setDestStoUuid(rule.getTargetStorage().getStoUuid());
        record.setFileCreateTime(fileStatus.getCreateTime());
        record.setFileModifyTime(fileStatus.getModifyTime());
        record.setFileDeleteTime(deleteTime == null ? 0 : deleteTime);
        dbInserter.insertArchiveRecord(record);
        // A null instance skips this second record; the row above is still written.
        ArchiveDbInserter archiveDbInserter = ArchiveDbInserter.getInstance(rule);
        if (archiveDbInserter != null) {
            archiveDbInserter.insert(fileStatus, targetPath, System.currentTimeMillis(), deleteTime);
        }
        status.getArchiveSuccessCount().incrementAndGet();
    }

    /**
     * The source's ACL string when the rule synchronizes file ACLs (local) or object ACLs.
     */
    private String getAclString(StorageOperator srcOperator, I2DtoFileStatus fileStatus) {
        String srcBucket = fileStatus.getPathMapper().getSrcBucket();
        // The file ACL wins when both options are on.
        if (rule.getSynchronizeFileAcl() == DtoConstant.SYNCHRONIZE_FILE_ACL_ENABLE) {
            return srcOperator.getFileAclString(srcBucket, fileStatus.getPath());
        }
        if (rule.getSynchronizeAcl() == DtoConstant.SYNCHRONIZE_ACL_ENABLE) {
            return srcOperator.getObjectAclString(srcBucket, fileStatus.getPath());
        }
        return null;
    }

    /**
     * Compares a source file with its target status (null when missing) by the rule's compare
     * type: 1 MD5, 2 size only, 4 existence only, any other size and modify time (the target not
     * older than the source). Returns a COMPARE_RESULT value; the checksums go into scanResult.
     */
    private int compare(I2DtoFileStatus src, I2DtoFileStatus target, StorageOperator srcOperator,
                        StorageOperator targetOperator, String targetPath, ScanResult scanResult) {
        // A missing target leaves the dest fields of scanResult unset.
        if (target == null) {
            return DtoConstant.COMPARE_RESULT_NOT_EXISTS;
        }
        scanResult.setDestSize(target.getLength());
        scanResult.setDestModifyTime(target.getModifyTime());
        switch (rule.getCompareType()) {
            // Any existing target counts as the same.
            case DtoConstant.COMPARE_TYPE_NONE:
                return DtoConstant.COMPARE_RESULT_SAME;
            case DtoConstant.COMPARE_TYPE_SIZE_ONLY:
                return sameSize(src.getLength(), target.getLength()) ? DtoConstant.COMPARE_RESULT_SAME : DtoConstant.COMPARE_RESULT_DIFF;
            case DtoConstant.COMPARE_TYPE_MD5:
                // Sizes are checked first, so files of different sizes skip the checksum work.
                if (!sameSize(src.getLength(), target.getLength())) {
                    return DtoConstant.COMPARE_RESULT_DIFF;
                }
                // The source side is encrypted when the rule decrypts, and the target side when it
                // encrypts.
                String srcChecksum = getChecksum(srcOperator, src.getPathMapper().getSrcBucket(), src, rule.getSrcStorage(),
                        rule.getTargetStorage(), getEncryptMode() == Cipher.DECRYPT_MODE);
                String targetChecksum = getChecksum(targetOperator, src.getPathMapper().getTargetBucket(), target, rule.getTargetStorage(),
                        rule.getSrcStorage(), getEncryptMode() == Cipher.ENCRYPT_MODE);
                scanResult.setSrcChecksum(srcChecksum);
                scanResult.setDestChecksum(targetChecksum);
                // A blank source checksum never matches, so the file is copied.
                return StringUtils.isNotBlank(srcChecksum) && srcChecksum.equalsIgnoreCase(targetChecksum)
                        ? DtoConstant.COMPARE_RESULT_SAME : DtoConstant.COMPARE_RESULT_DIFF;
            default:
                // For example, with equal sizes, a source modified at 200 and a target at 150, the
                // target is older and the result is DIFF.
                return sameSize(src.getLength(), target.getLength()) && target.getModifyTime() >= src.getModifyTime()
                        ? DtoConstant.COMPARE_RESULT_SAME : DtoConstant.COMPARE_RESULT_DIFF;
        }
    }

    /**
     * Whether a target of targetLength holds the source of srcLength as written: equal, or for an
     * encrypting rule the 16-byte IV plus the padded blocks, for a decrypting one the plain text
     * of the source's blocks.
     */
    private boolean sameSize(long srcLength, long targetLength) {
        int encryptMode = getEncryptMode();
        if (encryptMode == Cipher.ENCRYPT_MODE) {
            // For example, 100 bytes give 16 + (6 + 1) * 16 = 128, and 32 bytes, a whole number of
            // blocks, still get a full padding block: 16 + 3 * 16 = 64.
            return targetLength == 16 + (srcLength / 16 + 1) * 16;
        }
        if (encryptMode == Cipher.DECRYPT_MODE) {
            // For example, a 128-byte source has 112 bytes of blocks after the IV, so a plain
            // target of 96 to 111 bytes matches.
            long cipherLength = srcLength - 16;
            return targetLength >= cipherLength - 16 && targetLength < cipherLength;
        }
        return srcLength == targetLength;
    }

    private int getEncryptMode() {
        // Builds a full WriteParams only to read its mode, once per call.
        return com.i2.util.Utils.createWriteParams(rule, "", "", "").getEncryptMode();
    }

    /**
     * Checksum of one side. An encrypted side gives the plain MD5 kept in its dto-md5 user
     * metadata; a local file its MD5, computed like the other side's object ETag when that side
     * is an object storage (cached by modify time); an object its ETag.
     */
    private String getChecksum(StorageOperator operator, String bucket, I2DtoFileStatus fileStatus,
                               StorageConfig storage, StorageConfig otherStorage, boolean encrypted) {
        boolean local = DtoConstant.STORAGE_TYPE_LOCAL.equals(storage.getStorageType());
        if (encrypted) {
            // A local encrypted file may already carry its plain MD5 in its status; otherwise the
            // dto-md5 metadata is read, which gives null when missing.
            if (local && StringUtils.isNotBlank(fileStatus.getMd5())) {
                return fileStatus.getMd5();
            }
            return operator.getUserMetaData(bucket, fileStatus.getPath(), DtoConstant.USER_DEFINED_ATTRIBUTE_MD5);
        }
        if (!local) {
            // The status's MD5 field, taken from the listing or stat.
            return fileStatus.getMd5();
        }
        // A plain MD5 is used when the other side is local too, or when the rule encrypts and the
        // other side is compared by its stored plain MD5.
        boolean plain = DtoConstant.STORAGE_TYPE_LOCAL.equals(otherStorage.getStorageType()) || rule.isEncrypt();
        // A blank partsize gives 5; a value that is not a number throws.
        int partSize = StringUtils.isBlank(otherStorage.getPartsize()) ? 5 : Integer.parseInt(otherStorage.getPartsize().trim());
        // The part size is part of the key, so one file compared against stores with different
        // part sizes keeps one entry per size, such as "/data/a.bin#8".
        String cacheKey = plain ? fileStatus.getPath() : fileStatus.getPath() + "#" + partSize;
        // An entry counts only for the same modify time, so a changed file is hashed again.
        String checksum = LocalFileChecksumCache.getInstance().getChecksum(cacheKey, fileStatus.getModifyTime());
        if (checksum == null) {
            checksum = plain ? FileUtil.getFileMD5(fileStatus.getPath()) : Utils.etagHash(new File(fileStatus.getPath()), partSize);
            // A blank result is not cached and is computed again next time.
            if (StringUtils.isNotBlank(checksum)) {
                LocalFileChecksumCache.getInstance().addCache(cacheKey, fileStatus.getModifyTime(), checksum);
            }
        }
        return checksum;
    }

    /**
     * The target path of a source file: its path below the mapping's source path, put below the
     * target path, with the file name cased by the rule's target name option; an archive file's
     * name gets "." and the time (yyyyMMddHHmmss) with archiveName 1, as in the v1 archive.
     */
    private String getTargetPath(I2DtoFileStatus fileStatus) {
        SyncPathMapper pathMapper = fileStatus.getPathMapper();
        String path = fileStatus.getPath();
        // For example, source path "/data" and file "/data/sub/a.txt" give "/sub/a.txt", then
        // "sub/a.txt"; a path outside the source path is kept whole.
        String relative = path.startsWith(pathMapper.getSrcPath()) ? path.substring(pathMapper.getSrcPath().length()) : path;
        if (relative.startsWith(DtoConstant.UNIFIED_SEPARATOR)) {
            relative = relative.substring(1);
        }
        // A mapping that names one file leaves nothing relative, so its name is used.
        if (relative.isEmpty() && !fileStatus.isDirectory()) {
            relative = fileStatus.getName();
        }
        // 0 when there is no separator, so the whole relative path is the name.
        int nameIndex = relative.lastIndexOf(DtoConstant.UNIFIED_SEPARATOR) + 1;
        String name = relative.substring(nameIndex);
        if (rule.getTargetNameOption() == DtoConstant.TARGET_NAME_TO_UPPER_CASE) {
            name = name.toUpperCase();
        } else if (rule.getTargetNameOption() == DtoConstant.TARGET_NAME_TO_LOWER_CASE) {
            name = name.toLowerCase();
        }
        if (fileStatus.isArchive() && ((SyncRule) rule).getArchiveName() == DtoConstant.ARCHIVE_NAME_ADD_SUFFIX) {
            // The time is added after the casing, so the casing never touches it.
            name = name + "." + TimeUtil.getCurrentDate();
        }
        relative = relative.substring(0, nameIndex) + name;
        String base = pathMapper.getTargetPath();
        // An empty target path gives the relative path without a leading separator.
        if (base.isEmpty()) {
            return relative;
        }
        String targetPath = base + DtoConstant.UNIFIED_SEPARATOR + relative;
        // Repeated until no double separator is left: base "/t/" with "sub" gives "/t//sub", which
        // becomes "/t/sub", and a run of three also ends as one.
        while (targetPath.contains(DtoConstant.DOUBLE_SLASH)) {
            targetPath = targetPath.replace(DtoConstant.DOUBLE_SLASH, DtoConstant.UNIFIED_SEPARATOR);
        }
        return targetPath;
    }

    private ScanResult newScanResult(I2DtoFileStatus fileStatus, String targetPath) {
        SyncPathMapper pathMapper = fileStatus.getPathMapper();
        // Only the source side is filled here; compare fills the target fields and type.
        ScanResult scanResult = new ScanResult();
        scanResult.setFileName(fileStatus.getName());
        scanResult.setSrcDir(getDir(pathMapper.getSrcBucket(), fileStatus.getPath()));
        scanResult.setDestDir(getDir(pathMapper.getTargetBucket(), targetPath));
        scanResult.setExecId(execId);
        scanResult.setSrcSize(fileStatus.getLength());
        scanResult.setSrcModifyTime(fileStatus.getModifyTime());
        return scanResult;
    }

    /**
     * The directory of path ending with "/", as "bucket:/dir" for an object storage.
     */
    private static String getDir(String bucket, String path) {
        // For example, "/data/sub/a.txt" gives "/data/sub/", and a path with no separator gives
        // "".
        String dir = path.substring(0, path.lastIndexOf(DtoConstant.UNIFIED_SEPARATOR) + 1);
        return DtoConstant.LOCAL_BUCKET.equals(bucket) ? dir : bucket + DtoConstant.FILE_PATH_SPLICE + dir;
    }

    /**
     * The first retry file suffix not in use, so a run keeps the failures of earlier runs.
     */
    private int nextRetryFileSuffix() {
        int suffix = 1;
        // Probes 1, 2 and on, stopping at the first missing file, so with 1 and 3 on disk it
        // returns 2.
        while (new File(MetaUtils.getRetryFilePath(rule.getRuleId()) + String.format(MetaUtils.FILE_TYPE_RETRY, suffix)).exists()) {
            suffix++;
        }
        return suffix;
    }

    /**
     * Reads and removes every retry file of the rule; the suffixes start again at 1.
     */
    private List<RetryFile> readRetryFiles() throws IOException {
        List<RetryFile> files = new ArrayList<>();
        int suffixEnd = rule.getStatus().getRetryFileSuffix();
        for (int suffix = 1; suffix < suffixEnd; suffix++) {
            // Each file is removed after it has been read.
            files.addAll(MetaUtils.readRetryFile(rule.getRuleId(), suffix));
            MetaUtils.cleanupRetryFile(rule.getRuleId(), suffix);
        }
        // Failures of this retry run are then written from suffix 1.
        rule.getStatus().setRetryFileSuffix(1);
        logger.info("{}{} files to retry", rule.getLogPrefix(), files.size());
        return files;
    }

    /**
     * Writes the failed files, at most MAX_RETRY_FILE to a file, from the status's retry suffix.
     */
    private void writeRetryFiles() {
        // With no failures, no file is written and the suffix stays.
        if (retryFiles.isEmpty()) {
            return;
        }
        // A snapshot of the set; the pool has ended, so the set no longer changes.
        List<RetryFile> files = new ArrayList<>(retryFiles);
        RuleStatus status = rule.getStatus();
        try {
            // For example, 2500 files with a limit of 1000 go to three files: the current suffix
            // and the next two.
            for (int from = 0; from < files.size(); from += DtoConstant.MAX_RETRY_FILE) {
                List<RetryFile> part = files.subList(from, Math.min(files.size(), from + DtoConstant.MAX_RETRY_FILE));
                MetaUtils.writeRetryFile(rule.getRuleId(), status.getRetryFileSuffix(), part);
                // Advanced per file written, so an error midway leaves the suffix at the file that
                // failed.
                status.setRetryFileSuffix(status.getRetryFileSuffix() + 1);
            }
        } catch (IOException e) {
            logger.error("{}failed to write retry files", rule.getLogPrefix());
            logger.error(e.getLocalizedMessage(), e);
        }
    }
}
