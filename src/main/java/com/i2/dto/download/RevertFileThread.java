/*
 * Reverts archived files in bulk on a background thread: for each archive record listed by `ids`
 * in the `year` archive table, it builds the destination object path and the source path from
 * cached path mappings. It then picks the storage operators for the destination bucket and asks
 * each operator that holds the object to revert it. One revert record is written per archive
 * record, with 0 for success or 1 and a reason for failure. Bytes added through
 * `revertFileBytesAdd` are reported to the system config once, after the whole loop.
 */
package com.i2.dto.download;

import com.i2.dto.dao.ArchiveDao;
import com.i2.dto.dao.BucketMessageDao;
import com.i2.dto.dao.DaoFactory;
import com.i2.dto.dao.DtoDaoProvider;
import com.i2.dto.dao.PathMappingDao;
import com.i2.dto.dao.RevertRecordDao;
import com.i2.dto.dao.StorageDao;
import com.i2.dto.dao.SysConfigDao;
import com.i2.dto.model.ArchiveRecord;
import com.i2.dto.model.PathMapping;
import com.i2.dto.model.RevertRecord;
import com.i2.dto.sync.DataOperator;
import com.i2.dto.sync.DataTransferFactory;
import com.i2.dto.sync.SyncMainOptions;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SyncConfig;
import com.i2.util.SystemConfig;
import com.i2.util.TimeUtil;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RevertFileThread implements Runnable {
    private static final Logger logger = LogManager.getLogger(RevertFileThread.class.getName());
    private String year;
    private String ids;

    /**
     * Atomic so that additions from several threads are all kept; `run` reads it once at the end
     * to report the transferred bytes.
     */
    AtomicLong revertFileBytes = new AtomicLong(0);

    public void revertFileBytesAdd(long l) {
        this.revertFileBytes.addAndGet(l);
    }

    public void revertFileBytesAdd(int i) {
        this.revertFileBytes.addAndGet(i);
    }


    public AtomicLong getRevertFileBytes() {
        return revertFileBytes;
    }

    public RevertFileThread(String year, String ids) {
        this.year = year;
        this.ids = ids;
    }

    /**
     * These DAOs are fetched when the instance is built; the year-specific DAOs are fetched inside
     * `run`.
     */
    DaoFactory factory = DtoDaoProvider.getInstnace();
    BucketMessageDao bucketDao = factory.getBucketMessageDao();
    StorageDao storageDao = factory.getStorageDao();
    SysConfigDao sysConfigDao = factory.getSysConfigDao();

    @Override
    public void run() {

        // One timestamp is taken per run, so every revert record written by this run carries the
        // same time.
        long currentTime = Instant.now().toEpochMilli();
        ArchiveDao archiveDao = factory.getArchiveDao(year);
        // Revert records go to the table for the current system year, while archive records are
        // read from the table for `year`.
        RevertRecordDao revertDao = factory.getRevertRecordDao(TimeUtil.getSysYear());
        PathMappingDao pathMappingDao = factory.getPathMappingDao();
        List<ArchiveRecord> list = archiveDao.getListByIds(ids);
        // Caches path mappings by mapping id and operator lists by bucket name, so repeated ids
        // and buckets in the batch are looked up only once.
        Map<Integer, PathMapping> map = new HashMap<>();
        Map<String, List<DataOperator>> bucketMap = new HashMap<>();

        String webserver = SystemConfig.getInstance().getConfigByKey("web_server");
        if (null == webserver || webserver.isEmpty()) {
            SyncConfig.getInstance().getConfigByKey("cc_address");
        }
        for (ArchiveRecord record : list) {
            int result = 0;//默认成功
            String reason = "";
            int destMappingId = record.getDestMappingId();
            int srcMappingId = record.getMappingId();
            String destPath = "";
            String srcPath = "";
            //取出目的路径
            try {
                if (map.containsKey(destMappingId)) {
                    destPath = map.get(destMappingId).getPath();
                } else {
                    PathMapping mapping = pathMappingDao.getEntityByMappingId(destMappingId);
                    if (null != mapping) {
                        destPath = mapping.getPath();
                        map.put(destMappingId, mapping);
                    }
                }
                if (map.containsKey(srcMappingId)) {
                    srcPath = map.get(srcMappingId).getPath();
                } else {
                    PathMapping mapping = pathMappingDao.getEntityByMappingId(srcMappingId);
                    if (null != mapping) {
                        srcPath = mapping.getPath();
                        map.put(srcMappingId, mapping);
                    }
                }
                // When the first ':' is the last character, "/" is used as the separator;
                // otherwise the character right after the first ':' is reused. For example,
                // "bk:/data" gives "bk:/data/" plus the after-name, and "bk:" gives "bk:/" plus
                // the after-name.
                if (StringUtils.isNotBlank(destPath)) {
                    String splitSymbol = destPath.indexOf(":") == destPath.length() - 1 ? "/" : String.valueOf(destPath.charAt(destPath.indexOf(":") + 1));
                    destPath += splitSymbol + record.getAfterName();
                }
                //取出源路径
                srcPath += File.separator + record.getFileName();

                List<DataOperator> operatorList = null;
                // The bucket key is the text before the first ':', e.g. "bk" for "bk:/data/a.txt".
                String bucket = destPath.split(":")[0];
                if (bucketMap.containsKey(bucket)) {
                    operatorList = bucketMap.get(bucket);
                } else {
                    operatorList = getStorageMap(bucket, map.get(destMappingId).getStoUuid());
                    bucketMap.put(bucket, operatorList);
                }
                // Every operator that reports the object is asked to revert it, so with several
                // matches the result of the last one is kept. If no operator has the object, the
                // record fails with "file is not exist".
                boolean notExist = true;
                if (0 != operatorList.size()) {
                    for (DataOperator operator : operatorList) {
                        if (!operator.doesObjectExist(destPath)) {
                            continue;
                        }
                        notExist = false;
                        result = operator.revertFile(srcPath, destPath);
                    }
                    if (notExist) {
                        reason = "file is not exist";
                        result = 1;
                    }
                } else {
                    logger.error("can not load storage message");
                    result = 1;
                    reason = "can not load storage message";
                }
            } catch (Exception ex) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(ex, RevertFileThread.class.getName()));
                result = 1;
                reason = "unknown error";
            }
            // The insert has its own try, so a failed insert is only logged and does not stop the
            // remaining records.
            try {
                RevertRecord revertRecord = new RevertRecord(record.getFileName(), record.getAfterName(),
                        record.getMappingId(), record.getDestMappingId(),
                        currentTime, result, reason, record.getId());
                revertDao.insert(revertRecord);
            } catch (Exception ex) {
                logger.error("insert revert record error");
                logger.error(I2ExceptionUtils.filterExceptionMsg(ex, RevertFileThread.class.getName()));
            }
        }
        sysConfigDao.updateTranBytes(revertFileBytes.get());
        logger.info("add license bytes " + revertFileBytes);

    }

    /**
     * Builds the operators for a bucket. With a blank uuid, it makes one operator for each storage
     * id tied to the bucket that has a storage message, and returns an empty list when the bucket
     * has none. With a uuid, it tries the uuid lookup at most twice: after a miss it reloads all
     * storage and waits 20 seconds. An empty result makes `run` fail the record with "can not load
     * storage message".
     */
    private List<DataOperator> getStorageMap(String bucket, String uuid) {

        int count = 2;
        List<DataOperator> list = new ArrayList<>();
        if (StringUtils.isBlank(uuid)) {
            List<Integer> pidList = bucketDao.getPidByBucket(bucket);
            if (0 == pidList.size()) {
                return list;
            }

            for (Integer pid : pidList) {
                Map<String, String> map = storageDao.getStorageMessage(pid);
                if (null != map) {
                    DataOperator operator = DataTransferFactory.getDataOperator(map);
                    list.add(operator);
                }
            }
        } else {
            // With `count` = 2, the first pass leaves `--count` at 1 and loops again, and the
            // second leaves it at 0 and stops, so there are at most two lookups and up to 40
            // seconds of waiting.
            do {
                Map<String, String> map = storageDao.getStorageByUuid(uuid);
                if (null != map) {
                    DataOperator operator = DataTransferFactory.getDataOperator(map);
                    list.add(operator);
                    return list;
                } else {
                    logger.error("the object storage is not load,please wait 20 second");
                    try {
                        SyncMainOptions.getInstance().loadAllStorage();
                        TimeUnit.SECONDS.sleep(20);
                    } catch (Exception ex) {
                        logger.error(I2ExceptionUtils.filterExceptionMsg(ex, RevertFileThread.class.getName()));
                    }
                }
            } while (--count > 0);
            return list;
        }
        return list;
    }


    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getIds() {
        return ids;
    }

    public void setIds(String ids) {
        this.ids = ids;
    }
}
