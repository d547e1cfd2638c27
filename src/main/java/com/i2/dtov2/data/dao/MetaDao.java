/*
 * Keeps string values per rule keyed by an int type, each readable by its type. getInstance
 * supplies MetaSqlDao.
 */
package com.i2.dtov2.data.dao;

import com.i2.dtov2.data.sql.dao.MetaSqlDao;

import java.util.List;

public interface MetaDao {

    static MetaDao getInstance() {
        return MetaSqlDao.getInstance();
    }

    List<Integer> checkValueExist(String ruleId);

    void createTable(String ruleId);

    /**
     * ruleId comes first here, but last in the other DAOs' insert methods.
     */
    void insert(String ruleId, int type, String value);

    String selectValueByType(String ruleId, int type);

    void deleteAllMeta(String ruleId);

}
