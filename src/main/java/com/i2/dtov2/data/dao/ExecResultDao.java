/*
 * Stores execution results per rule, with ruleId choosing whose results are read or written.
 * getInstance supplies ExecResultSqlDao.
 */
package com.i2.dtov2.data.dao;

import com.i2.dtov2.data.sql.dao.ExecResultSqlDao;
import com.i2.dtov2.mode.ExecResult;

import java.util.List;

public interface ExecResultDao {

    static ExecResultDao getInstance() {
        return ExecResultSqlDao.getInstance();
    }

    boolean checkTableExists(String ruleId);

    void createTable(String ruleId);

    /**
     * ruleId is the last argument here, in updateById and in updateStopReason, but the first
     * argument in the other methods.
     */
    void insert(ExecResult execResult, String ruleId);

    void updateById(ExecResult execResult, String ruleId);

    /**
     * The id is a Long here but a String in getListById.
     */
    void updateStopReason(Long id, int stopReason, String ruleId);

    void deleteBefore(String ruleId, Long startTime);

    /**
     * The id is passed as a String.
     */
    List<ExecResult> getListById(String ruleId, String id);

    List<ExecResult> getListByRuleId(String ruleId);

    Integer getCountByRuleId(String ruleId);

    ExecResult getLastResultByRuleId(String ruleId);

    ExecResult getPenultimateResultByRuleId(String ruleId);

    Integer getTotalCount(String ruleId);

    void deleteBeforeId(String ruleId, Long id);

    Long getLastBucketLogScanTime(String ruleId);
}
