/*
 * Creates year-named revert record tables and inserts and queries revert records.
 */
package com.i2.dtov2.data.dao;

import com.i2.dto.model.RevertRecord;
import com.i2.dto.param.RevertRecordParam;
import com.i2.dtov2.data.sql.dao.RevertRecordSqlDao;

import java.util.List;

public interface RevertRecordDao {

    /**
     * Declared to return the concrete RevertRecordSqlDao, not the interface type.
     */
    static RevertRecordSqlDao getInstance() {
        return RevertRecordSqlDao.getInstance();
    }

    boolean checkTableExists(String year);

    void createTable(String year);

    /**
     * Unlike checkTableExists and createTable, the query and insert methods take no year argument.
     */
    Integer getCountByParam(RevertRecordParam param);

    List<RevertRecord> getList(RevertRecordParam param);

    Integer insert(RevertRecord revertRecord);

    Integer batchInsert(List<RevertRecord> revertRecordList);
}
