package com.i2.dtov2.data.dao;

import com.i2.dto.model.ArchiveRecord;
import com.i2.dto.param.RecordParam;
import com.i2.dtov2.data.sql.dao.ArchiveRecordSqlDao;

import java.util.List;

/**
 * Every method takes the table name, so the caller decides which table is read or written.
 */
public interface ArchiveRecordDao {

    /**
     * Always hands back the ArchiveRecordSqlDao instance.
     */
    static ArchiveRecordDao getInstance() {
        return ArchiveRecordSqlDao.getInstance();
    }

    boolean checkTableExists(String tableName);

    void createTable(String tableName);

    void addRecord(String tableName, ArchiveRecord record);

    void batchAddRecord(String tableName, List<ArchiveRecord> recordList);

    int selectCountByParam(String tableName, RecordParam param, int resultLimit);

    List<ArchiveRecord> listByParam(String tableName, RecordParam param, int resultLimit);

    List<ArchiveRecord> listById(String tableName, List<Long> idList);
}
