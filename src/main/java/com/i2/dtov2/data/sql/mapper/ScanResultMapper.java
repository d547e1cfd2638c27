/*
 * MyBatis mapper for per-run file scan results: each row holds one file, its type code, the
 * exec_id of the run that found it, checksums, sizes, modify times, directories and a failed flag
 * that updateFailFile sets to 1. Every data statement has a SQLite form bound to the fixed table
 * t_scan_result and a MySQL form on ${tableName}. MyBatis splices ${tableName} into the SQL text
 * rather than binding it, so on MySQL the caller picks the table, while on SQLite tableName is
 * ignored. createTable and createExecIdIndex prepare a MySQL table. Each count method pairs with a
 * paged select under identical filters so callers can size pages, and deleteBeforeExecId prunes
 * older runs.
 */
package com.i2.dtov2.data.sql.mapper;

import com.i2.dtov2.mode.ScanResult;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * Each paged method uses LIMIT offset, limit, which both SQLite and MySQL accept: offset rows are
 * skipped, then up to limit rows are returned.
 */
@Mapper
public interface ScanResultMapper {

    /**
     * 创建 MySQL 表
     *
     * @param tableName 表名
     */
    @Update("CREATE TABLE IF NOT EXISTS ${tableName} (id INT PRIMARY KEY AUTO_INCREMENT, file_name VARCHAR(255) NOT NULL, " +
            "src_dir_id TEXT NOT NULL, dest_dir_id TEXT, type INT NOT NULL, exec_id INT NOT NULL, failed INT, " +
            "src_checksum CHAR(128), dest_checksum CHAR(128), tran_time INT, src_modify_time CHAR(13), " +
            "dest_modify_time CHAR(13), src_size BIGINT, dest_size BIGINT, src_dir TEXT, dest_dir TEXT)")
    void createTable(@Param("tableName") String tableName);

    /**
     * 创建 MySQL 索引
     * @param tableName
     */
    @Update("CREATE INDEX `idx_scan_exec_id` ON ${tableName} (`exec_id`)")
    void createExecIdIndex(@Param("tableName") String tableName);

    /**
     * 插入一条扫描文件结果，返回   插入数量
     *
     * @param scanResult scanResult
     * @return 插入数量
     */
    @Insert.List({
            // src_dir and dest_dir are not in the column list, so a row written here keeps them
            // NULL and holds only the directory ids. @Options makes MyBatis copy the generated id
            // into scanResult.id; keyProperty needs the scanResult. prefix because the argument is
            // named by @Param.
            @Insert(databaseId = "sqlite", value = "INSERT INTO t_scan_result (file_name, src_dir_id, dest_dir_id, " +
                    "src_checksum, dest_checksum, tran_time, type, exec_id, src_modify_time, dest_modify_time, " +
                    "src_size, dest_size, failed) VALUES (#{scanResult.fileName}, #{scanResult.srcDirId}, #{scanResult.destDirId}, #{scanResult.srcChecksum}, " +
                    "#{scanResult.destChecksum}, #{scanResult.tranTime}, #{scanResult.type}, #{scanResult.execId}, #{scanResult.srcModifyTime}, #{scanResult.destModifyTime}, " +
                    "#{scanResult.srcSize}, #{scanResult.destSize}, #{scanResult.failed})"),
            @Insert(databaseId = "mysql", value = "INSERT INTO ${tableName} (file_name, src_dir_id, dest_dir_id, " +
                    "src_checksum, dest_checksum, tran_time, type, exec_id, src_modify_time, dest_modify_time, " +
                    "src_size, dest_size, failed) VALUES (#{scanResult.fileName}, #{scanResult.srcDirId}, #{scanResult.destDirId}, #{scanResult.srcChecksum}, " +
                    "#{scanResult.destChecksum}, #{scanResult.tranTime}, #{scanResult.type}, #{scanResult.execId}, #{scanResult.srcModifyTime}, #{scanResult.destModifyTime}, " +
                    "#{scanResult.srcSize}, #{scanResult.destSize}, #{scanResult.failed})")
    })
    @Options(useGeneratedKeys = true, keyProperty = "scanResult.id", keyColumn = "id")
    Integer insert(@Param("scanResult") ScanResult scanResult, @Param("tableName") String tableName);

    /**
     * 批量插入扫描文件结果，返回   插入数量
     *
     * @param results scan result 列表
     * @return 插入数量
     */
    @Insert.List({
            // Unlike insert, each row gets a literal 0 for src_dir_id and dest_dir_id, and the
            // directory paths go into src_dir and dest_dir. The whole list becomes one INSERT with
            // one tuple per element, so an empty list must not be passed. Generated ids are not
            // read back, and the result is the inserted row count.
            @Insert(databaseId = "sqlite", value = "<script>INSERT INTO t_scan_result (file_name, src_dir_id, dest_dir_id, " +
                    "src_checksum, dest_checksum, tran_time, type, exec_id, src_modify_time, dest_modify_time, " +
                    "src_size, dest_size, failed, src_dir, dest_dir) VALUES " +
                    "<foreach collection=\"results\" index=\"index\" item=\"result\" separator=\",\">" +
                    "(#{result.fileName}, 0, 0, #{result.srcChecksum}, #{result.destChecksum}, #{result.tranTime}, " +
                    "#{result.type}, #{result.execId}, #{result.srcModifyTime}, #{result.destModifyTime}, " +
                    "#{result.srcSize}, #{result.destSize}, #{result.failed}, #{result.srcDir}, #{result.destDir})" +
                    "</foreach></script>"),
            @Insert(databaseId = "mysql", value = "<script>INSERT INTO ${tableName} (file_name, src_dir_id, dest_dir_id, " +
                    "src_checksum, dest_checksum, tran_time, type, exec_id, src_modify_time, dest_modify_time, " +
                    "src_size, dest_size, failed, src_dir, dest_dir) VALUES " +
                    "<foreach collection=\"results\" index=\"index\" item=\"result\" separator=\",\">" +
                    "(#{result.fileName}, 0, 0, #{result.srcChecksum}, #{result.destChecksum}, #{result.tranTime}, " +
                    "#{result.type}, #{result.execId}, #{result.srcModifyTime}, #{result.destModifyTime}, " +
                    "#{result.srcSize}, #{result.destSize}, #{result.failed}, #{result.srcDir}, #{result.destDir})" +
                    "</foreach></script>")
    })
    Integer batchInsert(@Param("results") List<ScanResult> results, @Param("tableName") String tableName);

    /**
     * 通过 ID 更新扫描结果，返回   更新数量
     *
     * @param scanResult scan result
     * @return 更新数量
     */
    @Update.List({
            // Overwrites every listed column from the object, matched by id, so a field the caller
            // left null is written as NULL. src_dir and dest_dir are left untouched. Returns 0
            // when no row has that id.
            @Update(databaseId = "sqlite", value = "UPDATE t_scan_result SET file_name = #{scanResult.fileName}, src_dir_id = #{scanResult.srcDirId}, " +
                    "dest_dir_id = #{scanResult.destDirId}, src_checksum = #{scanResult.srcChecksum}, dest_checksum = #{scanResult.destChecksum}, " +
                    "tran_time = #{scanResult.tranTime}, type = #{scanResult.type}, exec_id = #{scanResult.execId}, src_size = #{scanResult.srcSize}, " +
                    "dest_size = #{scanResult.destSize}, src_modify_time = #{scanResult.srcModifyTime},dest_modify_time = #{scanResult.destModifyTime}, " +
                    "failed = #{scanResult.failed} WHERE id = #{scanResult.id}"),
            @Update(databaseId = "mysql", value = "UPDATE ${tableName} SET file_name = #{scanResult.fileName}, src_dir_id = #{scanResult.srcDirId}, " +
                    "dest_dir_id = #{scanResult.destDirId}, src_checksum = #{scanResult.srcChecksum}, dest_checksum = #{scanResult.destChecksum}, " +
                    "tran_time = #{scanResult.tranTime}, type = #{scanResult.type}, exec_id = #{scanResult.execId}, src_size = #{scanResult.srcSize}, " +
                    "dest_size = #{scanResult.destSize}, src_modify_time = #{scanResult.srcModifyTime},dest_modify_time = #{scanResult.destModifyTime}, " +
                    "failed = #{scanResult.failed} WHERE id = #{scanResult.id}")
    })
    Integer updateById(@Param("scanResult") ScanResult scanResult, @Param("tableName") String tableName);

    /***
     *  更新失败的文件
     * @param result 扫描文件结果
     * @return Integer
     */
    @Update.List({
            // Flags rows by file name, both directory ids and exec id rather than by primary key,
            // so every matching row is set to 1. Rows from batchInsert hold 0 in both directory id
            // columns, so they match only when the result passed in also carries 0 there.
            @Update(databaseId = "sqlite", value = "UPDATE t_scan_result SET failed = 1 WHERE file_name = #{result.fileName} " +
                    "AND src_dir_id = #{result.srcDirId}AND dest_dir_id = #{result.destDirId} AND exec_id = #{result.execId}"),
            @Update(databaseId = "mysql", value = "UPDATE ${tableName} SET failed = 1 WHERE file_name = #{result.fileName} " +
                    "AND src_dir_id = #{result.srcDirId}AND dest_dir_id = #{result.destDirId} AND exec_id = #{result.execId}")
    })
    Integer updateFailFile(@Param("result") ScanResult result, @Param("tableName") String tableName);


    /**
     * 通过主键 ID 删除扫描记录，返回   删除数量
     *
     * @param id 扫描记录 ID
     * @return 更新数量
     */
    @Delete.List({
            // Returns the deleted count, 0 when no row has the id.
            @Delete(databaseId = "sqlite", value = "DELETE FROM t_scan_result WHERE id = #{id}"),
            @Delete(databaseId = "mysql", value = "DELETE FROM ${tableName} WHERE id = #{id}")
    })
    Integer deleteById(@Param("id") Long id, @Param("tableName") String tableName);

    /**
     * 根据任务 ID 查询扫描结果
     *
     * @param execId 执行 ID
     * @return scan result 列表
     */
    @Select.List({
            // Returns every row of the run, failed or not, with no paging, so the whole result set
            // is loaded at once.
            @Select(databaseId = "sqlite", value = "SELECT * FROM t_scan_result WHERE exec_id = #{execId}"),
            @Select(databaseId = "mysql", value = "SELECT * FROM ${tableName} WHERE exec_id = #{execId}")
    })
    List<ScanResult> selectScanResultByExecId(@Param("execId") Long execId, @Param("tableName") String tableName);

    /**
     * 根据页数, 查询分页大小的所有结果
     *
     * @param type   根据文件扫描的结果状态
     * @param offset 偏移量
     * @param limit  页面大小
     * @param execId 执行ID
     * @return page 列表
     */
    @Select.List({
            // Lists non-failed rows of one type in ascending id order, so consecutive pages
            // neither repeat nor skip rows while the table is unchanged; offset 200 and limit 100
            // give the 201st to 300th. A null execId drops the run filter and pages across all
            // runs in the table. The matching total comes from countByType with the same
            // arguments.
            @Select(databaseId = "sqlite", value = "<script>SELECT * FROM t_scan_result WHERE type = #{type} AND failed = 0" +
                    "<if test=\"execId != null\">  AND exec_id = #{execId}</if>" +
                    "ORDER BY id ASC LIMIT #{offset}, #{limit}</script>"),
            @Select(databaseId = "mysql", value = "<script>SELECT * FROM ${tableName} WHERE type = #{type} AND failed = 0" +
                    "<if test=\"execId != null\">  AND exec_id = #{execId}</if>" +
                    "ORDER BY id ASC LIMIT #{offset}, #{limit}</script>")
    })
    List<ScanResult> pageSelectByType(@Param("type") Integer type, @Param("offset") Integer offset,
                                      @Param("limit") Integer limit, @Param("execId") Integer execId, @Param("tableName") String tableName);

    /**
     * 查询带分页的文件路径
     *
     * @param offset 偏移量
     * @param limit  页面大小
     * @param execId 执行ID
     * @return {"file_name": "name", "src_dir": "/src/dir"} 组成的列表
     */
    @Select.List({
            // Here execId has no null guard: a null binds as NULL, and exec_id = NULL matches no
            // row. Only file_name and src_dir are selected, so no other ScanResult properties are
            // filled. offset is a Long, which allows offsets beyond the Integer range.
            @Select(databaseId = "sqlite", value = "SELECT file_name,src_dir FROM t_scan_result WHERE exec_id = #{execId} AND failed = 0 " +
                    "ORDER BY id ASC LIMIT #{offset}, #{limit}"),
            @Select(databaseId = "mysql", value = "SELECT file_name,src_dir FROM ${tableName} WHERE exec_id = #{execId} AND failed = 0 " +
                    "ORDER BY id ASC LIMIT #{offset}, #{limit}")
    })
    List<ScanResult> pageSelectSrcPath(@Param("offset") Long offset, @Param("limit") Integer limit,
                                       @Param("execId") Integer execId, @Param("tableName") String tableName);

    /**
     * 根据执行ID查询对应的总数量
     *
     * @param execId 执行ID
     * @return execId 对应的数量
     */
    @Select.List({
            // Counts only rows with failed = 0, the same set pageSelectSrcPath pages over, and
            // returns a Long to match that method's offset type.
            @Select(databaseId = "sqlite", value = "SELECT COUNT(id) FROM t_scan_result WHERE exec_id = #{execId} AND failed = 0"),
            @Select(databaseId = "mysql", value = "SELECT COUNT(id) FROM ${tableName} WHERE exec_id = #{execId} AND failed = 0")
    })
    Long countByExecId(@Param("execId") Integer execId, @Param("tableName") String tableName);

    /**
     * 根据执行ID，文件类型， 查询对应的数量
     *
     * @param type   文件类型（新增、删除、修改）
     * @param execId 执行ID
     * @return 对应的数量
     */
    @Select.List({
            // Gives the total for pageSelectByType and pageSelectListingByType; with execId null
            // it counts that type across every run in the table.
            @Select(databaseId = "sqlite", value = "<script>SELECT COUNT(*) FROM t_scan_result WHERE type = #{type} AND failed = 0" +
                    "<if test=\"execId != null\">  AND exec_id = #{execId}</if></script>"),
            @Select(databaseId = "mysql", value = "<script>SELECT COUNT(*) FROM ${tableName} WHERE type = #{type} AND failed = 0" +
                    "<if test=\"execId != null\">  AND exec_id = #{execId}</if></script>")
    })
    Integer countByType(@Param("type") Integer type, @Param("execId") Integer execId, @Param("tableName") String tableName);

    /**
     * 根据执行ID， 查询失败文件的数量
     *
     * @param execId 执行ID
     * @return 对应的数量
     */
    @Select.List({
            // Gives the total for pageSelectFailFile and pageSelectFailListing; a null execId
            // counts failed rows of all runs.
            @Select(databaseId = "sqlite", value = "<script>SELECT COUNT(*) FROM t_scan_result WHERE failed = 1" +
                    "<if test=\"execId != null\">  AND exec_id = #{execId}</if></script>"),
            @Select(databaseId = "mysql", value = "<script>SELECT COUNT(*) FROM ${tableName} WHERE failed = 1" +
                    "<if test=\"execId != null\">  AND exec_id = #{execId}</if></script>")
    })
    Integer countFailFile(@Param("execId") Integer execId, @Param("tableName") String tableName);

    /**
     * 根据失败的标识, 查询返回 列表
     *
     * @param offset 偏移量
     * @param limit  页面大小
     * @param execId 执行ID
     * @return page 列表
     */
    @Select.List({
            // Ordering by src_dir_id keeps failures from the same source directory id together
            // across pages.
            @Select(databaseId = "sqlite", value = "<script>SELECT * FROM t_scan_result WHERE failed = 1 " +
                    "<if test=\"execId != null\">  AND exec_id = #{execId}</if>" +
                    "ORDER BY src_dir_id ASC LIMIT #{offset}, #{limit}</script>"),
            @Select(databaseId = "mysql", value = "<script>SELECT * FROM ${tableName} WHERE failed = 1 " +
                    "<if test=\"execId != null\">  AND exec_id = #{execId}</if>" +
                    "ORDER BY src_dir_id ASC LIMIT #{offset}, #{limit}</script>")
    })
    List<ScanResult> pageSelectFailFile(@Param("offset") Integer offset, @Param("limit") Integer limit,
                                        @Param("execId") Integer execId, @Param("tableName") String tableName);

    /**
     * 删除小于等于某个执行ID的任务结果
     * @param execId 执行 ID
     */
    @Delete.List({
            // The bound is inclusive: execId 5 removes runs 5, 4, 3 and every lower id, so pass
            // the newest run to drop, not the oldest to keep. The deleted count is not returned.
            @Delete(databaseId = "sqlite", value = "DELETE FROM t_scan_result WHERE exec_id <= #{execId}"),
            @Delete(databaseId = "mysql", value = "DELETE FROM ${tableName} WHERE exec_id <= #{execId}")
    })
    void deleteBeforeExecId(@Param("execId") Long execId, @Param("tableName") String tableName);

    /**
     * 根据添加、 修改、删除状态的不同, 查询文件名
     * @param type 文件状态
     * @param execId 执行ID
     * @param offset 偏移量
     * @param limit 页面大小
     * @return 文件名称
     */
    @Select.List({
            // Selects only src_dir and file_name for a listing. It declares no ORDER BY, so row
            // order is left to the database, unlike pageSelectByType.
            @Select(databaseId = "sqlite", value = "<script>SELECT src_dir, file_name FROM t_scan_result WHERE type = #{type} AND failed = 0 " +
                    "<if test=\"execId != null\">  AND exec_id = #{execId}</if> LIMIT #{offset}, #{limit}</script>"),
            @Select(databaseId = "mysql", value = "<script>SELECT src_dir, file_name FROM ${tableName} WHERE type = #{type} AND failed = 0 " +
                    "<if test=\"execId != null\">  AND exec_id = #{execId}</if> LIMIT #{offset}, #{limit}</script>")
    })
    List<ScanResult> pageSelectListingByType(@Param("type") Integer type, @Param("offset") Integer offset,
                                             @Param("limit") Integer limit, @Param("execId") Integer execId, @Param("tableName") String tableName);

    /**
     * 查询在执行中发生错误的文件
     * @param offset 偏移量
     * @param limit 页面大小
     * @param execId 执行ID
     * @return 发生错误的文件
     */
    @Select.List({
            // Returns only src_dir and file_name of failed rows; with execId null, failures of all
            // runs are listed.
            @Select(databaseId = "sqlite", value = "<script>SELECT src_dir, file_name FROM t_scan_result WHERE failed = 1 " +
                    "<if test=\"execId != null\">  AND exec_id = #{execId}</if> LIMIT #{offset}, #{limit}</script>"),
            @Select(databaseId = "mysql", value = "<script>SELECT src_dir, file_name FROM ${tableName} WHERE failed = 1 " +
                    "<if test=\"execId != null\">  AND exec_id = #{execId}</if> LIMIT #{offset}, #{limit}</script>")
    })
    List<ScanResult> pageSelectFailListing(@Param("offset") Integer offset, @Param("limit") Integer limit,
                                           @Param("execId") Integer execId, @Param("tableName") String tableName);

}
