/*
 * MyBatis mapper for the revert_record table, where each row logs one file revert: file name,
 * source and destination, new name, time, result code, reason and pid. MyBatis runs the statement
 * whose databaseId matches the configured database, so SQLite and MySQL each get their own dialect
 * of the same query. checkTableExists and createTable let the table be built on demand.
 * getCountByParam and getList share one filter set, so a page and its total agree. insert and
 * batchInsert write rows.
 */
package com.i2.dtov2.data.sql.mapper;

import com.i2.dto.model.RevertRecord;
import com.i2.dto.param.RevertRecordParam;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface RevertRecordMapper {

    /**
     * Returns a count rather than a boolean: 0 when the table is absent and 1 when it exists.
     */
    @Select.List({
            // TABLE_SCHEMA must equal databaseName exactly, so naming another schema reports 0
            // even if that schema lacks the table; the SQLite form below looks only in
            // sqlite_master and never reads databaseName.
            @Select(databaseId = "mysql", value = "SELECT COUNT(TABLE_NAME) FROM INFORMATION_SCHEMA.TABLES " +
                    "WHERE TABLE_SCHEMA = #{databaseName} AND TABLE_NAME = 'revert_record'"),
            @Select(databaseId = "sqlite", value = "SELECT count(*) FROM sqlite_master WHERE name='revert_record'")
    })
    Integer checkTableExists(@Param("databaseName") String databaseName);

    /**
     * IF NOT EXISTS makes a repeat call a no-op. The dialects differ in revert_time: SQLite stores
     * it as an integer defaulting to 0, while MySQL uses CHAR(13) with no default.
     */
    @Update.List({
            // id autoincrements, so the inserts leave it out; src_path_id, dest_path_id and result
            // fall back to 0 when an insert omits them.
            @Update(databaseId = "sqlite", value = "CREATE TABLE IF NOT EXISTS revert_record ( " +
                    "\tid integer PRIMARY KEY autoincrement, file_name TEXT, src_path TEXT, " +
                    "\tdest_path TEXT, after_name TEXT, revert_time integer default 0, " +
                    "\tsrc_path_id integer default 0, dest_path_id integer default 0, " +
                    "\tresult integer default 0, reason varchar(64), pid integer)"),
            @Update(databaseId = "mysql", value = "CREATE TABLE IF NOT EXISTS revert_record ( " +
                    "\tid integer PRIMARY KEY AUTO_INCREMENT, file_name TEXT, src_path TEXT, " +
                    "\tdest_path TEXT, after_name TEXT, revert_time CHAR(13), " +
                    "\tsrc_path_id integer default 0, dest_path_id integer default 0, " +
                    "\tresult integer default 0, reason varchar(64), pid integer)")
    })
    void createTable();

    /**
     * src_path(64) builds a prefix index over the first 64 characters of the TEXT column, a length
     * MySQL requires for TEXT keys. With no IF NOT EXISTS, a second call fails because the index
     * name already exists.
     */
    @Update("CREATE INDEX src_path ON revert_record (src_path(64))")
    void createIndexsrcPathId();

    /**
     * Counts rows under the same filters as getList but without paging, giving the total for a
     * paged view. WHERE 1 = 1 lets every optional clause start with AND, whichever ones are
     * present. Text filters apply only when non-null and non-empty, and srcPathId and the two time
     * bounds only when greater than 0, so 0 switches them off. idList applies only when non-empty.
     * The time bounds are strict: begin 100 and end 200 match 101 to 199 but not 100 or 200.
     */
    @Select.List({
            // SQLite builds the pattern with ||, so fileName "log" becomes '%log%' and matches
            // anywhere in the name. ESCAPE '\' (doubled inside the Java string) lets a \% or \_
            // that the caller has placed in the value match a literal percent or underscore.
            // Inside the script, comparisons must be written as &gt; and &lt; because the
            // statement is parsed as XML.
            @Select(databaseId = "sqlite", value = "<script>\tSELECT COUNT(1) FROM revert_record WHERE 1 = 1" +
                    "\t<if test=\"param.fileName != null and param.fileName != ''\">" +
                    "\t    AND file_name LIKE '%' || #{param.fileName} || '%' ESCAPE '\\'" +
                    "\t</if>" +
                    "   <if test=\"param.srcPath != null and param.srcPath != ''\">" +
                    "       AND src_path LIKE '%' || #{param.srcPath} || '%' ESCAPE '\\'" +
                    "   </if>" +
                    "\t<if test=\"param.srcPathId gt 0\">" +
                    "\t    AND src_path_id = #{param.srcPathId}" +
                    "\t</if>" +
                    "\t<if test=\"param.revertBeginTime gt 0\">" +
                    "\t    AND revert_time &gt; #{param.revertBeginTime}" +
                    "\t</if>" +
                    "\t<if test=\"param.revertEndTime gt 0\">" +
                    "\t    AND revert_time &lt; #{param.revertEndTime}" +
                    "\t</if>" +
                    "\t<if test=\"param.idList != null and param.idList.size() > 0\">" +
                    "\t    AND src_path_id IN " +
                    "\t\t<foreach collection=\"param.idList\" index=\"index\" item=\"id\" open=\"(\" separator=\",\" close=\")\">" +
                    "            #{id}" +
                    "       </foreach>" +
                    "\t</if>" +
                    "</script>"),
            @Select(databaseId = "mysql", value = "<script>\tSELECT COUNT(1) FROM revert_record WHERE 1 = 1" +
                    "\t<if test=\"param.fileName != null and param.fileName != ''\">" +
                    "\t    AND file_name LIKE CONCAT('%', #{param.fileName}, '%')" +
                    "\t</if>" +
                    "   <if test=\"param.srcPath != null and param.srcPath != ''\">" +
                    "       AND src_path LIKE CONCAT('%', #{param.srcPath}, '%')" +
                    "   </if>" +
                    "\t<if test=\"param.srcPathId gt 0\">" +
                    "\t    AND src_path_id = #{param.srcPathId}" +
                    "\t</if>" +
                    "\t<if test=\"param.revertBeginTime gt 0\">" +
                    "\t    AND revert_time &gt; #{param.revertBeginTime}" +
                    "\t</if>" +
                    "\t<if test=\"param.revertEndTime gt 0\">" +
                    "\t    AND revert_time &lt; #{param.revertEndTime}" +
                    "\t</if>" +
                    "\t<if test=\"param.idList != null and param.idList.size() > 0\">" +
                    "\t    AND src_path_id IN " +
                    "\t\t<foreach collection=\"param.idList\" index=\"index\" item=\"id\" open=\"(\" separator=\",\" close=\")\">" +
                    "            #{id}" +
                    "       </foreach>" +
                    "\t</if>" +
                    "</script>")
    })
    Integer getCountByParam(@Param("param") RevertRecordParam param);

    /**
     * Applies the same filters as getCountByParam, then orders newest id first and pages. LIMIT
     * pageStart, rows skips pageStart rows and returns at most rows; pageStart 20 and rows 10 give
     * the 21st to 30th newest matches. srcPathId and idList both constrain src_path_id, so when
     * both are set a row must satisfy each. A change to any WHERE clause has to be made in all
     * four statements to keep counts and pages consistent.
     */
    @Select.List({
            // No result map is declared, so columns reach RevertRecord only through MyBatis
            // auto-mapping.
            @Select(databaseId = "sqlite", value = "<script>\tSELECT * from revert_record WHERE 1 = 1" +
                    "\t<if test=\"param.fileName != null and param.fileName != ''\">" +
                    "\t    AND file_name LIKE '%' || #{param.fileName} || '%' ESCAPE '\\'" +
                    "\t</if>" +
                    "   <if test=\"param.srcPath != null and param.srcPath != ''\">" +
                    "       AND src_path LIKE '%' || #{param.srcPath} || '%' ESCAPE '\\'" +
                    "   </if>" +
                    "\t<if test=\"param.srcPathId gt 0\">" +
                    "\t    AND src_path_id = #{param.srcPathId}" +
                    "\t</if>" +
                    "\t<if test=\"param.revertBeginTime gt 0\">" +
                    "\t    AND revert_time &gt; #{param.revertBeginTime}" +
                    "\t</if>" +
                    "\t<if test=\"param.revertEndTime gt 0\">" +
                    "\t    AND revert_time &lt; #{param.revertEndTime}" +
                    "\t</if>" +
                    "\t<if test=\"param.idList != null and param.idList.size() > 0\">" +
                    "\t    AND src_path_id IN " +
                    "\t\t<foreach collection=\"param.idList\" index=\"index\" item=\"id\" open=\"(\" separator=\",\" close=\")\">" +
                    "            #{id}" +
                    "       </foreach>" +
                    "\t</if>" +
                    "   ORDER BY id DESC LIMIT #{param.pageStart}, #{param.rows}" +
                    "</script>"),
            @Select(databaseId = "mysql", value = "<script>\tSELECT * from revert_record WHERE 1 = 1" +
                    "\t<if test=\"param.fileName != null and param.fileName != ''\">" +
                    "\t    AND file_name LIKE CONCAT('%', #{param.fileName}, '%')" +
                    "\t</if>" +
                    "   <if test=\"param.srcPath != null and param.srcPath != ''\">" +
                    "       AND src_path LIKE CONCAT('%', #{param.srcPath}, '%')" +
                    "   </if>" +
                    "\t<if test=\"param.srcPathId gt 0\">" +
                    "\t    AND src_path_id = #{param.srcPathId}" +
                    "\t</if>" +
                    "\t<if test=\"param.revertBeginTime gt 0\">" +
                    "\t    AND revert_time &gt; #{param.revertBeginTime}" +
                    "\t</if>" +
                    "\t<if test=\"param.revertEndTime gt 0\">" +
                    "\t    AND revert_time &lt; #{param.revertEndTime}" +
                    "\t</if>" +
                    "\t<if test=\"param.idList != null and param.idList.size() > 0\">" +
                    "\t    AND src_path_id IN " +
                    "\t\t<foreach collection=\"param.idList\" index=\"index\" item=\"id\" open=\"(\" separator=\",\" close=\")\">" +
                    "            #{id}" +
                    "       </foreach>" +
                    "\t</if>" +
                    "   ORDER BY id DESC LIMIT #{param.pageStart}, #{param.rows}" +
                    "</script>")
    })
    List<RevertRecord> getList(@Param("param") RevertRecordParam param);

    /**
     * Stores paths by id in src_path_id and dest_path_id, leaving src_path and dest_path NULL.
     * Returns the affected row count, 1 on success; the generated id is not copied back to the
     * record.
     */
    @Insert("INSERT INTO revert_record (file_name, src_path_id, dest_path_id, after_name, revert_time, result, reason, pid)" +
            "VALUES (#{record.fileName}, #{record.srcPathId}, #{record.destPathId}, #{record.afterName}," +
            "#{record.revertTime}, #{record.result}, #{record.reason}, #{record.pid})")
    Integer insert(@Param("record") RevertRecord record);

    /**
     * Writes every record in one multi-row INSERT and stores paths as text in src_path and
     * dest_path, so the id columns take their default 0. The list must be non-empty, because an
     * empty one leaves VALUES with no row tuple. Returns the number of rows inserted.
     */
    @Insert("<script>INSERT INTO revert_record (file_name, src_path, dest_path, after_name, revert_time, result, reason, pid) VALUES " +
            "<foreach collection=\"records\" index=\"index\" item=\"record\" separator=\",\">" +
            "(#{record.fileName}, #{record.srcPath}, #{record.destPath}, #{record.afterName}, #{record.revertTime}, " +
            "#{record.result}, #{record.reason}, #{record.pid})" +
            "</foreach></script>")
    Integer batchInsert(@Param("records") List<RevertRecord> records);
}
