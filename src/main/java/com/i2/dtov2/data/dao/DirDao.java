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

    Long insert(String dirPath, String ruleId);

    Long getIdByDirPath(String dirPath, String ruleId);

    /**
     * Argument order here is (id, ruleId): ruleId comes last, as in insert and getIdByDirPath.
     */
    String getDirPathById(Long id, String ruleId);
}
