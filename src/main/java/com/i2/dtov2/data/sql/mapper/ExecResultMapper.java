/*
 * Persists one row per execution run, holding counts, byte totals, start and finish times, a stop
 * reason and serialized settings, and reads those rows back through MyBatis. Each statement has a
 * sqlite form and a mysql form, and MyBatis picks one by the configured databaseId. The mysql form
 * takes its table through ${tableName} text substitution, while the sqlite form names
 * t_exec_result directly. createTable and createStartTimeIndex carry no databaseId and must run
 * before rows are written. insert writes the new id back into the passed result, and updateById
 * and updateStopReason later use that id to find the row.
 */
package com.i2.dtov2.data.sql.mapper;

import com.i2.dtov2.mode.ExecResult;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface ExecResultMapper {

    /**
     * Runs for every databaseId. ${tableName} is pasted into the SQL text rather than bound, so
     * the name has to be a bare identifier. IF NOT EXISTS makes a repeat call do nothing.
     */
    @Update("CREATE TABLE IF NOT EXISTS ${tableName} ("
            + "id INT PRIMARY KEY AUTO_INCREMENT, "
            + "diff_count INT, miss_count INT, skip_count INT, "
            + "total_count INT, tran_count INT, fail_count INT, "
            + "tran_bytes BIGINT, skip_bytes BIGINT, total_bytes BIGINT, "
            + "start_time INT, finish_time INT, stop_reason INT, "
            + "rule_id CHAR(36), detail_id CHAR(36), json_str VARCHAR(255), "
            + "dir_map LONGTEXT, ex_dir LONGTEXT, "
            + "log_scan_time LONG, last_start_time LONG)")
    void createTable(@Param("tableName") String tableName);

    /**
     * Has no IF NOT EXISTS, so a second call on the same table fails once the index is there. The
     * indexed column is the start_time that deleteBefore compares against.
     */
    @Update("CREATE INDEX `idx_exec_start_time` ON ${tableName} (`start_time`)")
    void createStartTimeIndex(@Param("tableName") String tableName);

    /**
     * The sqlite form counts entries named t_exec_result in sqlite_master, so it yields 1 or 0.
     * The mysql form returns COUNT(id) over the named table. Neither statement uses ruleId.
     */
    @Select(databaseId = "sqlite", value = "SELECT count(*) FROM sqlite_master WHERE name='t_exec_result'")
    @Select(databaseId = "mysql", value = "SELECT COUNT(id) FROM ${tableName}")
    Integer checkTableExists(@Param("ruleId") String ruleId, @Param("tableName") String tableName);

    /**
     * Both forms write the same nineteen columns from the result's fields, filling detail_id from
     * detailUuid and log_scan_time from bucketLogScanTime. With useGeneratedKeys, MyBatis puts the
     * new auto-increment key into result.id. The returned Integer is the affected-row count.
     */
    @Insert(databaseId = "sqlite", value = "INSERT INTO t_exec_result ("
            + "diff_count,miss_count,skip_count,total_count,tran_count,fail_count,total_bytes,tran_bytes,skip_bytes,"
            + "start_time,finish_time,stop_reason,rule_id,detail_id,json_str,dir_map,ex_dir,log_scan_time,last_start_time)"
            + "VALUES(#{result.diffCount}, #{result.missCount}, #{result.skipCount}, #{result.totalCount},"
            + "#{result.tranCount}, #{result.failCount}, #{result.totalBytes}, #{result.tranBytes},"
            + "#{result.skipBytes}, #{result.startTime}, #{result.finishTime}, #{result.stopReason},"
            + "#{result.ruleId}, #{result.detailUuid}, #{result.jsonStr}, #{result.dirMap}, #{result.exDir}, #{result.bucketLogScanTime}, #{result.lastStartTime})")
    @Insert(databaseId = "mysql", value = "INSERT INTO ${tableName} ("
            + "diff_count,miss_count,skip_count,total_count,tran_count,fail_count,total_bytes,tran_bytes,skip_bytes,"
            + "start_time,finish_time,stop_reason,rule_id,detail_id,json_str,dir_map,ex_dir,log_scan_time,last_start_time)"
            + "VALUES(#{result.diffCount}, #{result.missCount}, #{result.skipCount}, #{result.totalCount},"
            + "#{result.tranCount}, #{result.failCount}, #{result.totalBytes}, #{result.tranBytes},"
            + "#{result.skipBytes}, #{result.startTime}, #{result.finishTime}, #{result.stopReason},"
            + "#{result.ruleId}, #{result.detailUuid}, #{result.jsonStr}, #{result.dirMap}, #{result.exDir}, #{result.bucketLogScanTime}, #{result.lastStartTime})")
    @Options(useGeneratedKeys = true, keyProperty = "result.id", keyColumn = "result.id")
    Integer insert(@Param("result") ExecResult result, @Param("tableName") String tableName);

    /**
     * Overwrites every column of the row whose id equals result.id, so the result must carry an id
     * set by insert or read back by a select. A null field writes NULL. Returns the number of rows
     * changed, which is 0 when no row has that id.
     */
    @Update(databaseId = "sqlite", value = "UPDATE t_exec_result SET " +
            "`diff_count` = #{result.diffCount}, `miss_count` = #{result.missCount}," +
            "skip_count = #{result.skipCount}, total_count = #{result.totalCount}, tran_count = #{result.tranCount}," +
            "fail_count = #{result.failCount}, total_bytes = #{result.totalBytes}, tran_bytes = #{result.tranBytes}," +
            "skip_bytes = #{result.skipBytes}, start_time = #{result.startTime}, finish_time = #{result.finishTime}," +
            "stop_reason = #{result.stopReason}, rule_id = #{result.ruleId}, detail_id = #{result.detailUuid}," +
            "json_str = #{result.jsonStr}, dir_map = #{result.dirMap}, ex_dir = #{result.exDir}, log_scan_time = #{result.bucketLogScanTime}, last_start_time = #{result.lastStartTime}" +
            " WHERE id = #{result.id}")
    @Update(databaseId = "mysql", value = "UPDATE ${tableName} SET " +
            "`diff_count` = #{result.diffCount}, `miss_count` = #{result.missCount}," +
            "skip_count = #{result.skipCount}, total_count = #{result.totalCount}, tran_count = #{result.tranCount}," +
            "fail_count = #{result.failCount}, total_bytes = #{result.totalBytes}, tran_bytes = #{result.tranBytes}," +
            "skip_bytes = #{result.skipBytes}, start_time = #{result.startTime}, finish_time = #{result.finishTime}," +
            "stop_reason = #{result.stopReason}, rule_id = #{result.ruleId}, detail_id = #{result.detailUuid}," +
            "json_str = #{result.jsonStr}, dir_map = #{result.dirMap}, ex_dir = #{result.exDir}, log_scan_time = #{result.bucketLogScanTime}, last_start_time = #{result.lastStartTime}" +
            " WHERE id = #{result.id}")
    Integer updateById(@Param("result") ExecResult result, @Param("tableName") String tableName);

    /**
     * Changes only stop_reason on the row with that id. All other columns keep their values.
     */
    @Update(databaseId = "sqlite", value = "UPDATE t_exec_result SET stop_reason = #{stopReason} WHERE id = #{id} ")
    @Update(databaseId = "mysql", value = "UPDATE ${tableName} SET stop_reason = #{stopReason} WHERE id = #{id} ")
    void updateStopReason(@Param("id") Long id, @Param("stopReason") int stopReason, @Param("tableName") String tableName);

    /**
     * Removes the rule's rows whose start_time is strictly below the bound. With startTime 1000, a
     * row at 999 is deleted and a row at 1000 stays. Returns the number of deleted rows.
     */
    @Delete(databaseId = "sqlite", value = "DELETE FROM t_exec_result WHERE rule_id = #{uuid} AND start_time < #{startTime}")
    @Delete(databaseId = "mysql", value = "DELETE FROM ${tableName} WHERE rule_id = #{uuid} AND start_time < #{startTime}")
    Integer deleteBefore(@Param("uuid") String uuid, @Param("startTime") Long startTime, @Param("tableName") String tableName);

    /**
     * id arrives as a String and is compared against the INT primary key, so the list holds at
     * most one row.
     */
    @Select(databaseId = "sqlite", value = "SELECT * FROM t_exec_result WHERE id = #{id}")
    @Select(databaseId = "mysql", value = "SELECT * FROM ${tableName} WHERE id = #{id}")
    List<ExecResult> getListById(@Param("id") String id, @Param("tableName") String tableName);

    @Select(databaseId = "sqlite", value = "SELECT * FROM t_exec_result WHERE rule_id = #{ruleId}")
    @Select(databaseId = "mysql", value = "SELECT * FROM ${tableName} WHERE rule_id = #{ruleId}")
    List<ExecResult> getListByRuleId(@Param("ruleId") String ruleId, @Param("tableName") String tableName);

    /**
     * COUNT(1) always yields a number, so a rule with no rows gives 0 rather than null.
     */
    @Select(databaseId = "sqlite", value = "SELECT COUNT(1) FROM t_exec_result WHERE rule_id = #{ruleId}")
    @Select(databaseId = "mysql", value = "SELECT COUNT(1) FROM ${tableName} WHERE rule_id = #{ruleId}")
    Integer getCountByRuleId(@Param("ruleId") String ruleId, @Param("tableName") String tableName);

    /**
     * Orders by id descending and keeps one row. With ids 1, 2 and 3 it returns row 3, and an
     * empty table gives null.
     */
    @Select(databaseId = "sqlite", value = "SELECT * FROM t_exec_result ORDER BY id DESC LIMIT 1")
    @Select(databaseId = "mysql", value = "SELECT * FROM ${tableName} ORDER BY id DESC LIMIT 1")
    ExecResult getLastResultByRuleId(@Param("tableName") String tableName);

    /**
     * OFFSET 1 skips the newest row. With ids 1, 2 and 3 it returns row 2, and with fewer than two
     * rows it returns null.
     */
    @Select(databaseId = "sqlite", value = "SELECT * FROM t_exec_result ORDER BY id DESC LIMIT 1 OFFSET 1")
    @Select(databaseId = "mysql", value = "SELECT * FROM ${tableName} ORDER BY id DESC LIMIT 1 OFFSET 1")
    ExecResult getPenultimateResultByRuleId(@Param("tableName") String tableName);

    /**
     * Reads total_count from the second-newest row, not the newest. With ids 1, 2 and 3 it reads
     * row 2's value. It gives null when fewer than two rows exist or the column is NULL.
     */
    @Select(databaseId = "sqlite", value = "SELECT total_count FROM t_exec_result ORDER BY id DESC LIMIT 1 OFFSET 1")
    @Select(databaseId = "mysql", value = "SELECT total_count FROM ${tableName} ORDER BY id DESC LIMIT 1 OFFSET 1")
    Integer getTotalCount(@Param("tableName") String tableName);

    /**
     * The bound is inclusive: id 5 deletes rows 1 through 5 and keeps row 6 onward, whatever their
     * rule_id.
     */
    @Delete(databaseId = "sqlite", value = "DELETE FROM t_exec_result WHERE id <= #{id}")
    @Delete(databaseId = "mysql", value = "DELETE FROM ${tableName} WHERE id <= #{id}")
    void deleteBeforeId(@Param("id") Long id, @Param("tableName") String tableName);

    /**
     * Reads log_scan_time from the row with the highest id, giving null on an empty table. ruleId
     * does not appear in either statement.
     */
    @Select(databaseId = "sqlite", value = "SELECT log_scan_time FROM t_exec_result ORDER BY id DESC LIMIT 1")
    @Select(databaseId = "mysql", value = "SELECT log_scan_time FROM ${tableName} ORDER BY id DESC LIMIT 1")
    Long getLastBucketLogScanTime(@Param("ruleId") String ruleId, @Param("tableName") String tableName);

}
