/*
 * Buffers per-file archive records for one rule and writes them to ClickHouse in batches of about
 * 1000, each batch on its own short-lived thread, then stores one execution summary when the
 * rule's archive run ends. Instances are kept per rule id in a static map, and getInstance returns
 * null when the archive database is disabled, so callers must check for null. insert builds a
 * record through toArchiveRecord and adds it to the set held in an AtomicReference; a full set is
 * swapped for a fresh one and flushed. archiveFinish flushes what remains, drops the rule's
 * instance so the next run builds a new one, and inserts the result row.
 */
package com.i2.dtov2.tran;

import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.data.clickhouse.ClickHouseMybatisUtils;
import com.i2.dtov2.data.clickhouse.dao.ClickHouseArchiveExecResultDao;
import com.i2.dtov2.data.clickhouse.dao.ClickHouseArchiveRecordSqlDao;
import com.i2.dtov2.etcd.Monitor;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.clickhouse.ClickHouseArchiveExecResult;
import com.i2.dtov2.mode.clickhouse.ClickHouseArchiveRecord;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.util.SyncConfig;

import java.time.LocalDate;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class ArchiveDbInserter {

    /**
     * One inserter per rule id; an entry lives until archiveFinish removes it.
     */
    private static final ConcurrentHashMap<String, ArchiveDbInserter> INSTANCE_CACHE = new ConcurrentHashMap<>();
    /**
     * The set held here is replaced, not cleared, on each full flush, so the old set can be handed
     * whole to a writer thread.
     */
    private final AtomicReference<Set<ClickHouseArchiveRecord>> cache = new AtomicReference<>(ConcurrentHashMap.newKeySet());
    /**
     * Sync host identity is read from config once per instance and copied into every record and
     * the result row.
     */
    private final String syncHostId = SyncConfig.getInstance().getConfigByKey("synchost_uuid");
    private final String syncHostName = SyncConfig.getInstance().getConfigByKey("name");
    private final String syncHostIp = SyncConfig.getInstance().getConfigByKey("address");


    private final String targetAccessKey;
    private final String hostName;
    private final String endpoint;
    private final String targetEndpoint;

    public ArchiveDbInserter(BaseRule rule) {
        StorageConfig srcStorage = rule.getSrcStorage();
        // For a local filesystem source the record names this sync host (monitor host name and
        // configured address) as the source; any other storage type uses the storage's own name
        // and endpoint.
        if("localfs".equals(srcStorage.getStorageType())) {
            hostName = Monitor.getInstance().getHostName();
            endpoint = syncHostIp;
        } else {
            hostName = srcStorage.getName();
            endpoint = srcStorage.getEndpoint();
        }
        targetEndpoint = rule.getTargetStorage().getEndpoint();
        targetAccessKey = rule.getTargetStorage().getAccesskey();
        cache.set(ConcurrentHashMap.newKeySet());
    }

    public static ArchiveDbInserter getInstance(BaseRule rule) {
        // Null here means archive recording is off; callers skip recording rather than get an
        // instance.
        if (!ClickHouseMybatisUtils.archiveDbEnable()) return null;
        // computeIfAbsent gives concurrent first calls for the same rule one shared instance;
        // later calls ignore the rule passed in, so its settings are fixed until archiveFinish
        // removes the entry.
        return INSTANCE_CACHE.computeIfAbsent(rule.getRuleId(), (v) -> new ArchiveDbInserter(rule));
    }

    private static void doInsert(Set<ClickHouseArchiveRecord> records) {
        // Each flush starts a new thread and returns at once, so insert errors surface only on
        // that thread and batches have no fixed order.
        Runnable runnable = () -> ClickHouseArchiveRecordSqlDao.batchInsert(records);
        Thread thread = new Thread(runnable);
        thread.setName("clickhouse-db-insert");
        thread.start();
    }

    public void insert(I2DtoFileStatus fileStatus, String targetPath, Long archiveTime, Long deleteTime) {
        ClickHouseArchiveRecord archiveRecord = toArchiveRecord(fileStatus, targetPath, archiveTime, deleteTime);
        Set<ClickHouseArchiveRecord> records = cache.get();
        // The second check under the lock ensures only one thread swaps out and flushes a full
        // set. The add takes the same lock, so it never goes into a set already handed off.
        if(records.size() >= 1000) {
            synchronized (this) {
                if((records = cache.get()).size() >= 1000) {
                    records = ConcurrentHashMap.newKeySet();
                    // getAndSet publishes the fresh set before flushing; for example the call that
                    // finds 1000 records flushes those 1000 and then adds its own record to the
                    // empty set.
                    Set<ClickHouseArchiveRecord> oldSet = cache.getAndSet(records);
                    doInsert(oldSet);
                }
            }
        }
        synchronized (this) {
            // The set is read again under the lock instead of reusing the local, since a swap may
            // have happened since it was read.
            cache.get().add(archiveRecord);
        }
    }

    /**
     * Meant to be called once at the end of a rule's run; after the instance is removed, the next
     * getInstance for this rule creates a new one with an empty buffer.
     */
    public void archiveFinish(BaseRule rule) {
        //final insert archiveRecord
        doInsert(cache.get());
        //drop the cached instance of this rule
        INSTANCE_CACHE.remove(rule.getRuleId());
        //insert execResult
        ClickHouseArchiveExecResult result = new ClickHouseArchiveExecResult();
        result.setId(UUID.randomUUID().toString());
        result.setSourceHostName(hostName);
        result.setSourceEndpoint(endpoint);
        result.setSyncHostUuid(syncHostId);
        result.setSyncHostName(syncHostName);
        // Counts are read from the rule's live status at the moment of finishing.
        result.setArchiveFileCount(rule.getStatus().getArchiveFileCount().get());
        result.setArchiveSuccessCount(rule.getStatus().getArchiveSuccessCount().get());
        // Start time in milliseconds is shifted by the configured timezone offset, then turned
        // into seconds; with offset 0, 1,700,000,000,500 ms gives 1,700,000,000.
        result.setExecTime((rule.getStatus().getStartTime()+ClickHouseMybatisUtils.getTimezoneOffset()) / 1000L);
        int status = rule.getStatus().getStatus();
        // The run counts as successful only if the rule ended in the finish or idle status; any
        // other status is stored as false.
        result.setExecResult(status == DtoConstant.RULE_STATUS_FINISH || status == DtoConstant.RULE_STATUS_IDLE);
        ClickHouseArchiveExecResultDao.insert(result);
    }

    public ClickHouseArchiveRecord toArchiveRecord(I2DtoFileStatus fileStatus, String targetPath, Long archiveTime, Long deleteTime) {
        ClickHouseArchiveRecord record = new ClickHouseArchiveRecord();
        record.setId(UUID.randomUUID().toString());
        // The year comes from today's local date when the record is built, not from archiveTime.
        record.setArchiveYear(LocalDate.now().getYear());

        record.setSourceHostName(hostName);
        record.setSourceEndpoint(endpoint);
        record.setSourcePath(fileStatus.getPath());

        record.setTargetPath(targetPath);
        record.setTargetBucket(fileStatus.getPathMapper().getTargetBucket());
        record.setTargetEndpoint(targetEndpoint);
        record.setTargetAccessKey(targetAccessKey);

        record.setSyncHostUuid(syncHostId);
        record.setSyncHostName(syncHostName);
        record.setSyncHostIp(syncHostIp);

        // Null times stay null; otherwise offset then division to seconds, e.g. offset 3,600,000
        // ms and time 1,000 ms give 3,601.
        record.setArchiveTime(archiveTime == null ? null : (archiveTime + ClickHouseMybatisUtils.getTimezoneOffset())/ 1000L);
        record.setCreateTime((fileStatus.getCreateTime() + ClickHouseMybatisUtils.getTimezoneOffset()) / 1000L);
        record.setModifyTime((fileStatus.getModifyTime() + ClickHouseMybatisUtils.getTimezoneOffset()) / 1000L);
        record.setDeleteTime(deleteTime == null ? null : (deleteTime + ClickHouseMybatisUtils.getTimezoneOffset()) / 1000L);
        return record;
    }

}
