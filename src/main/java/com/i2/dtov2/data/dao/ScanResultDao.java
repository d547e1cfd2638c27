/*
 * Stores scan results per rule and reads them by execution id, type or failure state, whole or
 * paged. getInstance supplies ScanResultSqlDao.
 */
package com.i2.dtov2.data.dao;

import com.i2.dtov2.data.sql.dao.ScanResultSqlDao;
import com.i2.dtov2.mode.ScanResult;

import java.util.List;

public interface ScanResultDao {

    static ScanResultDao getInstance() {
        return ScanResultSqlDao.getInstance();
    }

    /**
     * Takes a table name directly, not a ruleId like the other methods.
     */
    void createTable(String newTableName);

    Integer insert(ScanResult scanResult,String ruleId);

    /**
     * Overload that inserts a whole list.
     */
    Integer insert(List<ScanResult> scanResultList,String ruleId);

    Integer updateById(ScanResult scanResult, String ruleId);

    void updateFailFile(List<ScanResult> list, String ruleId);

    Integer deleteById(Long id,String ruleId);

    List<ScanResult> selectByExecId(Long execId,String ruleId);

    List<ScanResult> pageSelectByType(String type, Integer page, Integer pageSize,String ruleId, Integer lastExecId);

    /**
     * Paged by a Long row offset and an Integer limit, not a page number.
     */
    List<ScanResult> pageSelectSrcPath(String ruleId, Integer execId, Long offset, Integer limit);

    /**
     * Counts rows for one execution. Elsewhere the execution id is a Long, an Integer or an int
     * depending on the method.
     */
    Long countByExecId(String ruleId, Integer execId);

    Integer countByType(String ruleId, String type,Integer execId);

    Integer countFailFile(String ruleId, Integer execId);

    List<ScanResult> pageSelectFailFile(Integer page, Integer pageSize, String ruleId, Integer execId);

    void deleteBeforeExecId(String ruleId, Long execId);

    /**
     * The int parameters are primitives, so passing a null Integer throws NullPointerException on
     * unboxing.
     */
    List<ScanResult> pageSelectListingByType(String type, int page, int pageSize, String ruleId, int execId);

    List<ScanResult> pageSelectFailListing(int page, int pageSize, String ruleId, int execId);
}
