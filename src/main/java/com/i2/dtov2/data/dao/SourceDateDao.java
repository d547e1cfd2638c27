/*
 * Creates the source date table and lists its rows. getInstance supplies SourceDateSqlDao.
 */
package com.i2.dtov2.data.dao;

import com.i2.dto.model.SourceDate;
import com.i2.dtov2.data.sql.dao.SourceDateSqlDao;

import java.util.List;

public interface SourceDateDao {

    static SourceDateDao getInstance() {
        return SourceDateSqlDao.getInstance();
    }

    void createTable();

    List<SourceDate> getSourceDate();
}
