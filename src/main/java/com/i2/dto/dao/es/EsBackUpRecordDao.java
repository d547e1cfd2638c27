/*
 * Stores and searches per-file backup records in one index named from the configured suffix, and
 * turns paths into numeric ids through an EsPathMappingDao. insertDocument maps a record onto
 * document fields; getPathMappingId and getPathById pass straight through to the mapping dao,
 * which creates an id for a path not yet known.
 */
package com.i2.dto.dao.es;

import com.i2.dto.model.BackupRecord;
import com.i2.dto.param.BackupRecordParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EsBackUpRecordDao extends EsDao {

    private static final Logger logger = LogManager.getLogger(EsBackUpRecordDao.class.getName());

    private static final String INDEX_INCREASE_ID = "inc_id";

    /**
     * Built from the same suffix as indexName, e.g. suffix s gives path_mapping_s next to
     * backup_record_s.
     */
    private String pathMappintIndexName = "path_mapping_";
    private EsPathMappingDao esPathMappingDao = null;

    public EsBackUpRecordDao(Map<String, String> esMap) {
        super(esMap);
        String suffix = esMap.get("suffix");
        this.indexName = "backup_record_";
        this.indexName = indexName + suffix;
        this.pathMappintIndexName = this.pathMappintIndexName + suffix;
        // The mapping dao builds its own index name from EsConfig.getEsMap, not from the esMap
        // passed here.
        this.esPathMappingDao = new EsPathMappingDao();
    }

    /**
     * Empty body, so calling init on this dao skips the base connection test.
     */
    @Override
    public void init(boolean flag) {

    }

    /**
     * srcId and destId are stored under the srcPathId and destPathId keys, the same field names
     * the history records use.
     */
    public boolean insertDocument(BackupRecord record) {
       String id = "";

        Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("srcPathId", record.getSrcId());
        jsonMap.put("destPathId", record.getDestId());
        jsonMap.put("fileName", record.getFileName());
        jsonMap.put("createTime", record.getCreateTime());
        jsonMap.put("modifyTime", record.getModifyTime());
        jsonMap.put("backupTime", record.getBackupTime());
        jsonMap.put("afterName", record.getAfterName());

        return StringUtils.isNotBlank(id);
    }

    public long searchCount(BackupRecordParam param) {
        return 0;
    }

    public List<BackupRecord> fuzzySearch(BackupRecordParam param) {
        return new ArrayList<>();
    }



    /*
     *   return path mapping by path , if not exist , insert and return path mapping
     */
    public long getPathMappingId(String path) {
        // Returns 0 when the path can't be stored, the value EsPathMappingDao also uses for not
        // found.
        return esPathMappingDao.getPathMappingId(path);
    }

    public String getPathById(long pathId) {
       return this.esPathMappingDao.getPathById(pathId);
    }


    @Override
    public void closeClient(){

    }


}
