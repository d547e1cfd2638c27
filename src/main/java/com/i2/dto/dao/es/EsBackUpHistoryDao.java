/*
 * Keeps per-file backup history records in indexes whose names combine a fixed prefix, the
 * configured suffix and a first-level path id, and returns the top-level backed-up paths for a
 * time point. init and processError pick the target index by splitting a path id on "-" and
 * converting its first segment with getFirstLevelPathId, so a call that sets indexName has to come
 * before the record methods that use it. Paths become ids through an EsLevelPathMappingDao, with
 * results cached in a map shared by init and getPathMappingId. addHistoryRecord and processError
 * merge a new backup into the current record until it holds 100 backup times, then close it and
 * insert a new one.
 */
package com.i2.dto.dao.es;

import com.i2.dto.dao.DaoFactory;
import com.i2.dto.dao.DtoDaoProvider;
import com.i2.dto.dao.EsHistoryProcessErrorDao;
import com.i2.dto.model.BackupHistoryRecord;
import com.i2.dto.model.DtoFile;
import com.i2.util.I2ExceptionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EsBackUpHistoryDao extends EsDao {
    /**
     * Prefix of every history index; the full name adds the configured suffix, "_" and the
     * first-level path id, e.g. suffix s and first segment "a" give backup_record_history_s_10.
     */
    private static final String ES_BACKUP_HISTORY = "backup_record_history_";
    private static final String HISTORY_RECORD = "record";

    /**
     * Created only by init and getPathMappersByTimePoint; getPathMappingId and getPathByMappingId
     * call it, so one of those two has to run first.
     */
    EsLevelPathMappingDao levelPathMappingDao = null;
     /**
      * Path-to-id cache filled by init and getPathMappingId; nothing removes entries, so it holds
      * every looked-up path for the life of the object, blank results included.
      */
     Map<String,String> map = new HashMap<>();


    private static final Logger logger = LogManager.getLogger(EsBackUpHistoryDao.class.getName());

    /**
     * documentName is fixed here, but indexName stays unset until init or another method picks a
     * per-path index.
     */
    public EsBackUpHistoryDao(Map<String, String> esMap) {
        super(esMap);
        this.documentName = HISTORY_RECORD;
    }


    /**
     * flag asks the new mapping dao to run its own init, and a blank path leaves indexName as it
     * was. Any failure, including the connection test, is logged and not rethrown, so the caller
     * gets no signal.
     */
    public void init(boolean flag, String path) {
        try {
            EsManager.testConnection(esMap);
            this.levelPathMappingDao = new EsLevelPathMappingDao();
            if (flag) {
                levelPathMappingDao.init(true);
            }
            if(StringUtils.isNotBlank(path)) {
                String pathId = null;
                if (this.map.containsKey(path)) {
                    pathId = this.map.get(path);
                } else {
                    pathId = this.levelPathMappingDao.getPathIdByPath(path, true);
                    this.map.put(path, pathId);
                }
                if (StringUtils.isNotBlank(pathId)) {
                    // Only the first dash-separated segment chooses the index, so all ids under
                    // one top-level path share one index.
                    String[] pathIds = pathId.split("-");
                    this.indexName = ES_BACKUP_HISTORY + this.esMap.get("suffix") + "_" + getFirstLevelPathId(pathIds[0]);
                }
            }
        } catch (Exception e) {
            logger.error("create index failed");
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, EsBackUpHistoryDao.class.getName()));
        }
    }

    /**
     * 根据时间点获取该时间点下的所有副本
     * @param timePoint
     * @return
     */
   public List<DtoFile> getPathMappersByTimePoint(String timePoint){
        List<DtoFile> mappers = new ArrayList<>();
        // The "_*" wildcard matches every per-path history index for this suffix.
        String prefix = ES_BACKUP_HISTORY + this.esMap.get("suffix") + "_*";
        List<String> indexNames = this.getIndexsByPrefix(prefix);
        if(indexNames.isEmpty()){
            return mappers;
        }
        // A fresh mapping dao replaces any one set by init.
        this.levelPathMappingDao = new EsLevelPathMappingDao();
        for(String indexName: indexNames){
            // Each pass repoints the shared indexName, so after the loop it names the last index
            // returned; code that relied on the index chosen by init has to call init again.
            this.indexName = indexName;
            // Parent filtering runs per index, so entries from different indexes are not checked
            // against each other.
            mappers.addAll(this.getParentDirs(this.getPathMappers(timePoint,null)));
        }
        return mappers;
    }

    /**
     * 根据时间点和路径获取副本
     * @param timePoint
     * @param pathId
     * @param subDir
     * @return
     */
    public List<DtoFile> getPathMapperByTimePointAndPath(String timePoint,String pathId,boolean subDir){
        // With subDir the id handed on gets a trailing "-", the separator used between id levels
        // in this class, e.g. "a3" becomes "a3-".
        if(subDir){
            pathId = pathId + "-";
        }
        Set<DtoFile> files = this.getPathMappers(timePoint,pathId);
        return this.getParentDirs(files);
    }

    /**
     * 返回父目录及单文件
     * @param files
     * @return
     */
    public List<DtoFile> getParentDirs(Set<DtoFile> files){
        // Keeps a file only when no kept name is a prefix of its name. The result follows the
        // set's iteration order: a child met before its parent is kept along with the parent. The
        // prefix must end at a path separator, so "/data/a" hides "/data/a/b" but not "/data/ab".
        List<DtoFile> list = new ArrayList<>();
        for(DtoFile dtoFile:files){
            if(list.isEmpty()){
                list.add(dtoFile);
            }
            else{
                boolean flag = true;
                for(DtoFile temp:list){
                    // Only kept entries are compared, so a dropped file never hides a later one.
                    if(isSameOrUnder(dtoFile.getFilename(), temp.getFilename())){
                        flag = false;
                        break;
                    }
                }
                if(flag){

                    list.add(dtoFile);
                }
            }
        }
        return list;
    }

    /**
     * True when name equals parent or lies below it; e.g. name "/data/a/b" with parent "/data/a":
     * the character at index 7 is '/', so true. A parent ending in a separator matches any name it
     * prefixes.
     */
    private static boolean isSameOrUnder(String name, String parent){
        if(!name.startsWith(parent)){
            return false;
        }
        if(name.length() == parent.length() || parent.endsWith("/") || parent.endsWith("\\")){
            return true;
        }
        char c = name.charAt(parent.length());
        return c == '/' || c == '\\';
    }
    



    /**
     * Returns "" when the lookup throws. The cache key is the path alone, so a path first resolved
     * with one flag returns that id for the other flag too.
     */
    public String getPathMappingId(String path, boolean flag) {
        String  pathId = "";
        try {

            if (this.map.containsKey(path)) {
                pathId = this.map.get(path);
            } else {
                pathId = this.levelPathMappingDao.getPathIdByPath(path, flag);
                this.map.put(path, pathId);
            }
        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, EsBackUpHistoryDao.class.getName()));
        }
        return pathId;
    }

    /**
     * Not cached; a failure is logged and null is returned.
     */
    public String getPathByMappingId(String pathId, boolean flag) {
        String appId = null;
        try {
            appId = this.levelPathMappingDao.getPathByPathId(pathId, flag);
        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, EsBackUpHistoryDao.class.getName()));

        }
        return appId;
    }

    public long delHistoryRecord(String srcPathId, String destPathId, long deleteTime) {
        return 0;
    }

    /**
     * Marks the current record deleted instead of removing it: sets the delete time, clears
     * latestFlag and reports 1 only when the update succeeds; no record or any exception gives 0.
     */
    public long delSingleHistoryRecord(String srcPathId, String destPathId, String fileName, String afterName, long deleteTime) {
        long total = 0;
        try {
            BackupHistoryRecord currentRecord = this.getHistoryRecord(srcPathId, destPathId, fileName, afterName);
            if (null != currentRecord) {
                currentRecord.setDeleteTime(deleteTime);
                currentRecord.setLatestFlag(0);
                boolean flag = this.updateHistoryRecord(currentRecord);
                if (flag) {
                    total = 1l;
                }
            }

        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, EsBackUpHistoryDao.class.getName()));
        }
        return total;
    }

    private Map<String, Object> getJsonMap(BackupHistoryRecord record) {

        Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("recordId", record.getRecordId());
        jsonMap.put("srcPathId", record.getSrcPathId());
        jsonMap.put("destPathId", record.getDestPathId());
        jsonMap.put("fileName", record.getFileName());
        jsonMap.put("afterName", record.getAfterName());
        jsonMap.put("versionIds", record.getVersionIds());
        jsonMap.put("backupTimes", record.getBackupTimes());
        jsonMap.put("minTime", record.getMinTime());
        jsonMap.put("maxTime", record.getMaxTime());
        jsonMap.put("deleteTime", record.getDeleteTime());
        jsonMap.put("latestFlag", record.getLatestFlag());
        return jsonMap;
    }


    private boolean updateHistoryRecord(BackupHistoryRecord record) {
        return false;
    }

    /**
     * Returns false at once if the lookup of the current record throws, without inserting
     * anything.
     */
    public boolean addHistoryRecord(BackupHistoryRecord record) {

        BackupHistoryRecord currentRecord = null;
        try {
            currentRecord = this.getHistoryRecord(record.getSrcPathId(), record.getDestPathId(), record.getFileName(), record.getAfterName());

        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, EsBackUpHistoryDao.class.getName()));
            return false;
        }
        boolean flag;
        if (null == currentRecord) {
            //当前没有记录，直接添加
            flag = this.insertRecord(record);

        } else {
            //当前有记录，判断是否超过100条
            String[] backupTimes = currentRecord.getBackupTimes().split(",");
            //没有超过100条记录，直接以currentRecord为基准，修改数据
            if (backupTimes.length < 100) {
                // maxTime moves forward while minTime stays, and version ids and backup times are
                // appended in the same order so their positions line up, e.g. "1,2" plus "3"
                // becomes "1,2,3".
                currentRecord.setMaxTime(record.getMaxTime());
                currentRecord.setVersionIds(currentRecord.getVersionIds() + "," + record.getVersionIds());
                currentRecord.setBackupTimes(currentRecord.getBackupTimes() + "," + record.getBackupTimes());
                flag = this.updateHistoryRecord(currentRecord);
            } else {
                //超过100条记录，更改之前的记录，开始新纪录
                currentRecord.setMaxTime(record.getMaxTime() - 1);
                // latestFlag 0 closes the full record, and its maxTime was set one below the new
                // backup's, e.g. 500 closes it at 499, so old and new ranges don't overlap.
                currentRecord.setLatestFlag(0);
                flag = this.updateHistoryRecord(currentRecord);
                // The new record is inserted only after the old one is closed, so a failed update
                // leaves no second open record.
                if (flag) {
                    //开始新纪录
                    flag = this.insertRecord(record);
                }
            }
        }

        return flag;
    }

    /**
     * 获取当前时间小于等于传入的时间中，最大的一条记录
     **/
    public BackupHistoryRecord getHistoryRecord(String srcPathId, String destPathId, String fileName, String afterName) {
        return null;
    }

    public boolean insertRecord(BackupHistoryRecord record) {
        String recordId = "";
        return StringUtils.isNotBlank(recordId);
    }

    /**
     * 统计同一个目录、同一个文件，所有的记录数
     */
    public long countRecord(String srcPathId, String destPathId, String fileName) {
        return 0;
    }

    public List<BackupHistoryRecord> getListByNames(String srcPathId, String destPathId, long timePoint, List<String> fileNames){
        return null;
    }

    //获取当前版本的所有副本
    public List<BackupHistoryRecord> getListByParentPath(String srcPathId, String destPathId, long timePoint,long recordId,int limit) {
        return null;
    }

    //处理失败信息
    public void processError() {

        // Replays each record held by the error dao; a record is deleted from it only when its
        // replay succeeds, so failures stay for a later run.
        DaoFactory daoFactory = DtoDaoProvider.getInstnace();
        EsHistoryProcessErrorDao processErrorDao = daoFactory.getEsHistoryProcessErrorDao();

        List<BackupHistoryRecord> list = processErrorDao.getAllRecord();
        if (null == list || list.isEmpty()) {
            return;
        }
        BackupHistoryRecord record;
        //逐个处理
        for (BackupHistoryRecord backupHistoryRecord : list) {
            record = backupHistoryRecord;

            String[] pathIds;
            // A blank srcPathId keeps the index chosen for the previous record, or by init for the
            // first one.
            if (StringUtils.isNotBlank(record.getSrcPathId())) {
                pathIds = record.getSrcPathId().split("-");
                this.indexName = ES_BACKUP_HISTORY + this.esMap.get("suffix") + "_" + getFirstLevelPathId(pathIds[0]);
            }
            BackupHistoryRecord currentRecord;
            boolean flag = false;
            //如果当前recordId>0,那么是对记录修改失败信息
            if (null != record.getRecordId() && record.getRecordId() > 0) {
                // The record is written back whole with insertRecord instead of being merged into
                // a current record.
                flag = this.insertRecord(record);
            } else {
                try {
                    // Unlike addHistoryRecord, the current record comes from getAndProcessRecord,
                    // and a lookup failure skips to the next record, leaving this one stored.
                    currentRecord = this.getAndProcessRecord(record.getSrcPathId(), record.getDestPathId(), record.getFileName(), record.getAfterName());
                } catch (Exception ex) {
                    logger.error(I2ExceptionUtils.filterExceptionMsg(ex, EsBackUpHistoryDao.class.getName()));
                    continue;
                }
                if (null == currentRecord) {
                    //当前没有记录，直接添加
                    flag = this.insertRecord(record);
                } else {
                    //当前有记录，判断是否超过100条
                    String[] backupTimes = currentRecord.getBackupTimes().split(",");
                    //没有超过100条记录，直接以currentRecord为基准，修改数据
                    if (backupTimes.length < 100) {
                        // Same merge and 100-entry roll-over rules as addHistoryRecord.
                        currentRecord.setMaxTime(record.getMaxTime());
                        currentRecord.setVersionIds(currentRecord.getVersionIds() + "," + record.getVersionIds());
                        currentRecord.setBackupTimes(currentRecord.getBackupTimes() + "," + record.getBackupTimes());
                        flag = this.updateHistoryRecord(currentRecord);
                    } else {
                        //超过100条记录，更改之前的记录，开始新纪录
                        currentRecord.setMaxTime(record.getMaxTime() - 1);
                        currentRecord.setLatestFlag(0);
                        flag = this.updateHistoryRecord(currentRecord);
                        if (flag) {
                            //开始新纪录
                            flag = this.insertRecord(record);
                        }
                    }
                }
            }
            if (flag) {
                // getId has to hold a decimal number; a NumberFormatException here is not caught
                // and stops the remaining records.
                processErrorDao.deleteById(Long.parseLong(record.getId()));
            }
        }
    }


    public BackupHistoryRecord getAndProcessRecord(String srcPathId, String destPathId, String fileName, String afterName) throws Exception {
        return null;
    }

    /**
     * 获取所有已备份的路径（源）
     * @param timePoint
     * @return
     */
    public  Set<DtoFile> getPathMappers(String timePoint,String pathId){
        return null;
    }
}
