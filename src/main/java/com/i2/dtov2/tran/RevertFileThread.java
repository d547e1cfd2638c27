/*
 * Reverts archived files of one archive year: loads their archive records by id, has the
 * destination storage operator bring each file back, and writes one revert record per file with
 * result 0 for success or 1 for failure plus a reason. The current system year's revert table is
 * created first if absent. Revert records are buffered in a set and batch inserted each time it
 * reaches 1000, and the remainder is inserted after the loop. Storage operators are borrowed from
 * the pool per record and returned in a finally block.
 */
package com.i2.dtov2.tran;

import com.i2.dto.model.ArchiveRecord;
import com.i2.dto.model.RevertRecord;
import com.i2.dtov2.data.dao.ArchiveRecordDao;
import com.i2.dtov2.data.dao.RevertRecordDao;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.data.sql.dao.ArchiveRecordSqlDao;
import com.i2.dtov2.data.sql.dao.RevertRecordSqlDao;
import com.i2.dtov2.data.sql.dao.StorageMessageSqlDao;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.storage.operator.StorageOperator;
import com.i2.dtov2.storage.operator.StorageOperatorPool;
import com.i2.util.TimeUtil;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RevertFileThread implements Runnable {

    private static final Logger logger = LogManager.getLogger(RevertFileThread.class);

    /**
     * Selects which year's archive records are read; revert records go to the current system
     * year's table.
     */
    private String year;
    private List<Long> ids;
    private Set<RevertRecord> insertCache = ConcurrentHashMap.newKeySet();

    private static final int CACHE_INSERT_SIZE = 1000;

    public RevertFileThread(String year, List<Long> ids) {
        this.year = year;
        this.ids = ids;
    }

    @Override
    public void run() {
        // One timestamp shared by every revert record of this run.
        long currentTime = Instant.now().toEpochMilli();
        // 查询revert表是否存在
        RevertRecordDao revertRecordDao = RevertRecordSqlDao.getInstance();
        if(!revertRecordDao.checkTableExists(TimeUtil.getSysYear())){
            MybatisUtil.initRevertDB(TimeUtil.getSysYear());
        }
        ArchiveRecordDao archiveRecordDao = ArchiveRecordSqlDao.getInstance();
        List<ArchiveRecord> archiveRecords = archiveRecordDao.listById(year, ids);
        archiveRecords.forEach(archiveRecord -> {
            int result = 0;
            String reason = "";
            StorageOperator srcStorageOperator = null;
            StorageOperator destStorageOperator = null;
            try {
                String srcAbsolutePath = archiveRecord.getSrcPath();
                String destAbsolutePath = archiveRecord.getDestPath();

                String srcStoUuid = archiveRecord.getSrcStoUuid();
                String destStoUuid = archiveRecord.getDestStoUuid();

                // Stored paths have the form bucket:/path; with a source storage uuid,
                // "data:/a/b/" splits to bucket "data" and path "a/b/", and "data" alone gives
                // path "". Without a uuid the bucket stays null and the whole string is the path.
                String srcBucket = null, srcPath;
                if (StringUtils.isNotBlank(srcStoUuid)) {
                    String[] srcBucketAndPath = srcAbsolutePath.split(":/");
                    srcBucket = srcBucketAndPath[0];
                    srcPath = srcBucketAndPath.length == 2 ? srcBucketAndPath[1] : "";
                } else {
                    srcPath = srcAbsolutePath;
                }
                String[] destBucketAndPath = destAbsolutePath.split(":/");
                String destBucket = destBucketAndPath[0];
                String destPath = destBucketAndPath.length == 2 ? destBucketAndPath[1] : "";

                StorageConfig srcStorageConfig = StorageMessageSqlDao.getInstance().getStorageByUuid(srcStoUuid);
                // With no source storage config, revertFile receives a null source operator.
                if (srcStorageConfig == null) {
                    srcStorageOperator = null;
                } else {
                    srcStorageOperator = StorageOperatorPool.getInstance().getStorageOperator(srcStorageConfig);
                }
                StorageConfig destStorageConfig = StorageMessageSqlDao.getInstance().getStorageByUuid(destStoUuid);
                destStorageOperator = StorageOperatorPool.getInstance().getStorageOperator(destStorageConfig);
                // File names are appended with no separator: path "a/b/" and name "x.txt" give
                // "a/b/x.txt".
                result = destStorageOperator
                        .revertFile(srcBucket, srcPath + archiveRecord.getFileName(), destBucket, destPath + archiveRecord.getAfterName(), srcStorageOperator);
                // Any nonzero result is stored as 1; the reason tells apart a missing archived
                // object from other failures.
                if (result != 0) {
                    if (!destStorageOperator.doesObjectExist(destBucket, destPath + archiveRecord.getAfterName())) {
                        reason = "file is not exist";
                        result = 1;
                    } else {
                        result = 1;
                        reason = "unknown error";
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // Any exception during the revert counts as a failure with reason "unknown error".
                result = 1;
                reason = "unknown error";
            } finally {
                // Borrowed operators are returned here whether the revert succeeded, failed or
                // threw.
                if (srcStorageOperator != null) {
                    StorageOperatorPool.getInstance().putStorageOperator(srcStorageOperator);
                }
                if (destStorageOperator != null) {
                    StorageOperatorPool.getInstance().putStorageOperator(destStorageOperator);
                }
            }
            try {
                RevertRecord revertRecord = new RevertRecord(archiveRecord.getFileName(), archiveRecord.getAfterName(),
                        archiveRecord.getSrcPath(),archiveRecord.getDestPath(), currentTime, result, reason, archiveRecord.getId().longValue());
                insertCache.add(revertRecord);
                // Reaching 1000 buffered records triggers a batch insert.
                if(insertCache.size() >= CACHE_INSERT_SIZE){
                    insertCache();
                }
            } catch (Exception e) {
                logger.error("insert revert record error");
                logger.error(e.getMessage(), e);
            }
        });
        insertAllCache();
    }

    /**
     * Synchronized and rechecked, so only one caller flushes a full set; the set is replaced only
     * after batchInsert returns, so a failed insert keeps the records for the next attempt.
     */
    private synchronized void insertCache() {
        if(insertCache.size() >= CACHE_INSERT_SIZE){
            RevertRecordDao revertRecordDao = RevertRecordSqlDao.getInstance();
            Set<RevertRecord> needInsert = insertCache;
            List<RevertRecord> list = new ArrayList<>(needInsert.size());
            Collections.addAll(list, needInsert.toArray(new RevertRecord[0]));
            revertRecordDao.batchInsert(list);
            insertCache = ConcurrentHashMap.newKeySet();
        }
    }

    /**
     * Inserts whatever is still buffered after the loop, which may be an empty list.
     */
    private void insertAllCache(){
        List<RevertRecord> list = new ArrayList<>(insertCache.size());
        Collections.addAll(list, insertCache.toArray(new RevertRecord[0]));
        RevertRecordDao revertRecordDao = RevertRecordSqlDao.getInstance();
        revertRecordDao.batchInsert(list);
    }
}
