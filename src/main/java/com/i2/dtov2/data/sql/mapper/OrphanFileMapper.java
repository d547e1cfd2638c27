/*
 * Records files found during a run, each row tied to an execution row through exec_id, and reads
 * back those belonging to the newest execution. Rows go in one at a time through insert, or
 * together in one multi-row statement through batchInsert. The last-exec queries take MAX(id) from
 * the execution results table, so they see the run most recently inserted there. Each statement
 * has sqlite and mysql forms chosen by databaseId, and the mysql form substitutes its ${...} table
 * names as text.
 */
package com.i2.dtov2.data.sql.mapper;

import com.i2.dtov2.mode.OrphanFile;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface OrphanFileMapper {

    /**
     * deleted has neither NOT NULL nor a default, so rows added through insert or batchInsert
     * start with NULL there.
     */
    @Update("CREATE TABLE IF NOT EXISTS ${tableName} ("
            + "id INT PRIMARY KEY AUTO_INCREMENT, "
            + "file_name CHAR(255) NOT NULL, "
            + "exec_id INT NOT NULL, "
            + "dir TEXT NOT NULL, "
            + "deleted INT)")
    void createTable(@Param("tableName") String tableName);

    /**
     * Indexes exec_id, the column that all three last-exec queries filter on. Without IF NOT
     * EXISTS, a second call fails.
     */
    @Update("CREATE INDEX `idx_orphan_exec_id` ON ${tableName} (`exec_id`)")
    void createExecIdIndex(@Param("tableName") String tableName);

    @Insert(databaseId = "sqlite", value = "INSERT INTO t_orphan_file " +
            "(file_name, exec_id, dir) " +
            "VALUES (#{param1.fileName}, #{param1.execId}, #{param1.dir})")
    @Insert(databaseId = "mysql", value = "INSERT INTO ${tableName} " +
            "(file_name, exec_id, dir) " +
            "VALUES (#{param1.fileName}, #{param1.execId}, #{param1.dir})")
    @Options(useGeneratedKeys = true, keyProperty = "param1.id", keyColumn = "id")
    Integer insert(OrphanFile orphanFile, @Param("tableName") String tableName);

    /**
     * Sets deleted to 0 on the row with that id and returns the number of rows changed.
     */
    @Update(databaseId = "sqlite", value = "UPDATE t_orphan_file SET deleted = 0 where id = #{id}")
    @Update(databaseId = "mysql", value = "UPDATE ${tableName} SET deleted = 0 where id = #{id}")
    Integer deleteById(@Param("id") Long id, @Param("tableName") String tableName);

    /**
     * BETWEEN includes both ends: start 5 and end 8 mark ids 5, 6, 7 and 8, returning 4 when all
     * of them exist. A start greater than end matches nothing.
     */
    @Update(databaseId = "sqlite", value = "UPDATE t_orphan_file SET deleted = 0 where id BETWEEN #{start} AND #{end}")
    @Update(databaseId = "mysql", value = "UPDATE ${tableName} SET deleted = 0 where id BETWEEN #{start} AND #{end}")
    Integer batchDelete(@Param("start") Long start, @Param("end") Long end, @Param("tableName") String tableName);

    /**
     * Returns every row in the table, whatever its exec_id.
     */
    @Select(databaseId = "sqlite", value = "SELECT * FROM t_orphan_file")
    @Select(databaseId = "mysql", value = "SELECT * FROM ${tableName}")
    List<OrphanFile> getListByRuleId(@Param("tableName") String tableName);

    /**
     * The script builds one INSERT with a value tuple per list item, so three files give VALUES
     * (...),(...),(...). An empty list leaves nothing after VALUES, so at least one file must be
     * passed.
     */
    @Insert(databaseId = "sqlite", value = "<script>" +
            "INSERT INTO t_orphan_file (file_name, exec_id, dir) VALUES " +
            "<foreach collection=\"orphanFiles\" index=\"index\" item=\"orphanFile\" separator=\",\">" +
            "(#{orphanFile.fileName}, #{orphanFile.execId}, #{orphanFile.dir})" +
            "</foreach>" +
            "</script>")
    @Insert(databaseId = "mysql", value = "<script>" +
            "INSERT INTO ${tableName} (file_name, exec_id, dir) VALUES " +
            "<foreach collection=\"orphanFiles\" index=\"index\" item=\"orphanFile\" separator=\",\">" +
            "(#{orphanFile.fileName}, #{orphanFile.execId}, #{orphanFile.dir})" +
            "</foreach>" +
            "</script>")
    Integer batchInsert(@Param("orphanFiles") List<OrphanFile> orphanFiles, @Param("tableName") String tableName);

    /**
     * Counts the orphan rows of the newest execution, meaning the highest id in the results table.
     * With no results the subquery is NULL, nothing matches, and the count is 0.
     */
    @Select(databaseId = "sqlite", value = "SELECT COUNT(1) FROM t_orphan_file where exec_id = " +
            "(SELECT MAX(id) FROM t_exec_result)")
    @Select(databaseId = "mysql", value = "SELECT COUNT(1) FROM ${orphanTableName} where exec_id = " +
            "(SELECT MAX(id) FROM ${resultTableName})")
    Integer countByLastExecId(@Param("orphanTableName") String orphanTableName, @Param("resultTableName") String resultTableName);

    @Select(databaseId = "sqlite", value = "SELECT * FROM t_orphan_file where exec_id = " +
            "(SELECT MAX(id) FROM t_exec_result)")
    @Select(databaseId = "mysql", value = "SELECT * FROM ${orphanTableName} where exec_id = " +
            "(SELECT MAX(id) FROM ${resultTableName})")
    List<OrphanFile> getListByLastExecId(@Param("orphanTableName") String orphanTableName, @Param("resultTableName") String resultTableName);

    /**
     * LIMIT offset, limit skips offset matching rows and returns up to limit more. Offset 20 with
     * limit 10 gives matches 21 to 30.
     */
    @Select(databaseId = "sqlite", value = "SELECT * FROM t_orphan_file where exec_id = " +
            "(SELECT MAX(id) FROM t_exec_result) LIMIT #{offset}, #{limit}")
    @Select(databaseId = "mysql", value = "SELECT * FROM ${orphanTableName} where exec_id = " +
            "(SELECT MAX(id) FROM ${resultTableName}) LIMIT #{offset}, #{limit}")
    List<OrphanFile> pageSelectByLastExecId(@Param("offset") Integer offset, @Param("limit") Integer limit,
                                            @Param("orphanTableName") String orphanTableName, @Param("resultTableName") String resultTableName);

    /**
     * Empties the table for all executions and returns the number of rows removed.
     */
    @Delete(databaseId = "sqlite", value = "DELETE FROM t_orphan_file")
    @Delete(databaseId = "mysql", value = "DELETE FROM ${orphanTableName}")
    Integer clearDb(@Param("orphanTableName") String orphanTableName);
}
