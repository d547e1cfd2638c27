package com.i2.dtov2.data.dao;

import com.i2.dto.model.ArchiveRecord;
import com.i2.dto.param.RecordParam;
import com.i2.dtov2.data.sql.dao.ArchiveRecordSqlDao;

import java.util.List;

/**
 * Every method takes the year, so the caller decides which year's table is read or written.
 */
public interface ArchiveRecordDao {

    /**
     * Always hands back the ArchiveRecordSqlDao instance.
     */
    static ArchiveRecordDao getInstance() {
        return ArchiveRecordSqlDao.getInstance();
    }

    boolean checkTableExists(String year);

    void createTable(String year);

    void addRecord(String year, ArchiveRecord record);

    void batchAddRecord(String year, List<ArchiveRecord> recordList);

    int selectCountByParam(String year, RecordParam param, int recordType);

    List<ArchiveRecord> listByParam(String year, RecordParam param, int recordType);

    List<ArchiveRecord> listById(String year, List<Long> idList);
}
