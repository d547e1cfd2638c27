package com.i2.dtov2.data.dao;

import com.i2.dtov2.data.sql.dao.DirSqlDao;

/**
 * Each call takes a ruleId that selects the rule's table.
 */
public interface DirDao {

    static DirDao getInstance() {
        return DirSqlDao.getInstance();
    }

    void createTable(String ruleId);

    Long insert(String ruleId, String dirPath);

    Long getIdByDirPath(String ruleId, String dirPath);

    /**
     * Argument order here is (id, ruleId), reversed from the other methods.
     */
    String getDirPathById(Long id, String ruleId);
}
