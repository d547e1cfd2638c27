/*
 * Stores orphan files per rule and reads those tied to the last execution, whole or paged.
 * getInstance supplies OrphanFileSqlDao.
 */
package com.i2.dtov2.data.dao;

import com.i2.dtov2.data.sql.dao.OrphanFileSqlDao;
import com.i2.dtov2.mode.OrphanFile;

import java.util.List;

public interface OrphanFileDao {

    static OrphanFileDao getInstance() {
        return OrphanFileSqlDao.getInstance();
    }

    void createTable(String ruleId);

    Integer insert(OrphanFile orphanFile, String ruleId);

    Integer batchInsert(List<OrphanFile> orphanFileList, String ruleId);

    Integer countByLastExecId(String ruleId);

    List<OrphanFile> getListByLastExecId(String ruleId);

    /**
     * Takes a row offset and a row count, as ScanResultDao.pageSelectSrcPath does, not a page
     * number and page size.
     */
    List<OrphanFile> pageSelectByLastExecId(String ruleId, Integer offset, Integer limit);

    List<OrphanFile> listByRuleId(String ruleId);

    Integer deleteByRuleId(String ruleId);

}
