/*
 * Declares storage of archive records, grouped by a collection or rule id. It covers single and
 * batch inserts, lookups by id, id string or query parameters, counts, and deletes by id or time.
 */
package com.i2.dto.dao;

import com.i2.dto.model.ArchiveRecord;
import com.i2.dto.param.RecordParam;

import java.util.List;
import java.util.Map;

public interface ArchiveDao {
    boolean insert(String collection, ArchiveRecord record);

    List<ArchiveRecord> getList(RecordParam param);

    int insertBatch(String collection, List<ArchiveRecord> recordList);

    List<ArchiveRecord> getTransferList(String ruleId, long startTime, long endTime, int size);

    long getCountByParam(RecordParam param);

    boolean deleteByTime(String ruleId, long endTime);

    ArchiveRecord getById(String collection, long id);

    long getCountByTime(String ruleId, long startTime, long endTime);

    boolean setRecordId(String tableName, ArchiveRecord record);

    void deleteById(String collection, long id);

    List<ArchiveRecord> getListByIds(String ids);

    /**
     * Returns nothing, so any results reach the caller only through the recordMap argument.
     */
    void getListMap(Map<String,ArchiveRecord> recordMap, RecordParam param);
}
