/*
 * Stores and queries file archive records in one table on either SQLite or MySQL. Each statement
 * is written twice, and MyBatis runs the one whose databaseId matches the configured database. The
 * SQLite statements always use the table archive_record and ignore the table name argument, while
 * the MySQL ones splice that argument in through ${name} as raw text; #{...} values are bound as
 * parameters. A caller checks for the table, creates it and adds its two indexes before inserting
 * or querying. selectCountByParam and getListByParam share one filter set, so a total and a page
 * of rows can be fetched for the same criteria.
 */
package com.i2.dtov2.data.sql.mapper;

import com.i2.dto.model.ArchiveRecord;
import com.i2.dto.param.RecordParam;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * Marks the interface for MyBatis mapper scanning, so an implementation backed by the annotated
 * SQL can be injected.
 */
@Mapper
public interface ArchiveRecordMapper {

	/**
	 * Returns a row count, so a result above zero means the table exists. On SQLite both arguments
	 * are unused. On MySQL a row must match both the schema and the table name, so passing the
	 * wrong schema gives 0 even when the table exists elsewhere.
	 */
	@Select.List(
			{
				// sqlite_master lists tables, indexes, views and triggers alike, so any object
				// named archive_record is counted.
				@org.apache.ibatis.annotations.Select(databaseId = "sqlite", value = """
						SELECT count(*) FROM sqlite_master WHERE name='archive_record'
						"""),
				@org.apache.ibatis.annotations.Select(databaseId = "mysql", value = """
						SELECT COUNT(TABLE_NAME) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = #{databaseName} AND TABLE_NAME = #{tableName}
						"""),
			}
	)
	Integer checkTableExists(@Param("databaseName") String databaseName, @Param("tableName") String tableName);

	/**
	 * IF NOT EXISTS lets repeated calls succeed and leaves an existing table unchanged, so this
	 * can run before every index call. mapping_id and dest_mapping_id default to 0, and the insert
	 * statements never set them.
	 */
	@Update.List(
			{
		// SQLite stores the three file time columns as integers that default to 0, while the MySQL
		// variant declares them CHAR(13) with no default.
		@org.apache.ibatis.annotations.Update(databaseId = "sqlite", value = """
                        CREATE TABLE IF NOT EXISTS archive_record (
							id integer PRIMARY KEY autoincrement,
							src_path TEXT,
							dest_path TEXT,
							file_name varchar(64), after_name varchar(64),
							file_create_time integer default 0,
							file_modify_time integer default 0,
							file_delete_time integer default 0,
							src_sto_uuid VARCHAR (64),
							dest_sto_uuid VARCHAR (64),
							mapping_id integer default 0,
							dest_mapping_id integer default 0)
						"""),
		@org.apache.ibatis.annotations.Update(databaseId = "mysql", value = """
						CREATE TABLE IF NOT EXISTS ${name} (
							id integer PRIMARY KEY AUTO_INCREMENT,
							src_path TEXT,
							dest_path TEXT,
							file_name varchar(64), after_name varchar(64),
							file_create_time CHAR(13),
							file_modify_time CHAR(13),
							file_delete_time CHAR(13),
							src_sto_uuid VARCHAR (64),
							dest_sto_uuid VARCHAR (64),
							mapping_id integer default 0,
							dest_mapping_id integer default 0)
						"""),
			}
	)
	void createTable(@Param("name") String tableName);

	/**
	 * There is no IF NOT EXISTS, so a second call on the same table fails because the index
	 * already exists. Call it once, after createTable. On MySQL src_path is TEXT, which can only
	 * be indexed on a prefix, hence the length of 64; only the first 64 characters go into the
	 * index.
	 */
	@Update.List(
			{
					@org.apache.ibatis.annotations.Update(databaseId = "sqlite", value = """
						CREATE INDEX idx_src_path ON archive_record (src_path)
						"""),
					@org.apache.ibatis.annotations.Update(databaseId = "mysql", value = """
						CREATE INDEX idx_src_path ON ${name} (src_path(64))
						"""),
			}
	)
	void createIndexSrcPath(@Param("name") String tableName);

	/**
	 * The same once-only rule as createIndexSrcPath applies. file_name is varchar(64), so the
	 * MySQL prefix of 64 covers the whole value.
	 */
	@Update.List(
			{
					@org.apache.ibatis.annotations.Update(databaseId = "sqlite", value = """
						CREATE INDEX idx_file_name ON archive_record (file_name)
						"""),
					@org.apache.ibatis.annotations.Update(databaseId = "mysql", value = """
						CREATE INDEX idx_file_name ON ${name} (file_name(64))
						"""),
			}
	)
	void createIndexFileName(@Param("name") String tableName);

	/**
	 * Writes one record and returns the affected row count, which is 1 on success. mapping_id and
	 * dest_mapping_id are not listed, so the new row gets their default of 0 whatever the record
	 * holds. With useGeneratedKeys, MyBatis reads the new auto-increment key and sets it on
	 * record.id, so the caller's object carries its id after the call.
	 */
	@Insert.List(
			{
					@org.apache.ibatis.annotations.Insert(databaseId = "sqlite", value = """
		                    INSERT INTO archive_record(src_path, dest_path, file_name,
		                    after_name, file_create_time, file_modify_time, file_delete_time, src_sto_uuid, dest_sto_uuid)
		                    VALUES (#{record.srcPath}, #{record.destPath}, #{record.fileName}, #{record.afterName}, #{record.fileCreateTime},
		                    #{record.fileModifyTime}, #{record.fileDeleteTime}, #{record.srcStoUuid}, #{record.destStoUuid})
		                    """),
					@org.apache.ibatis.annotations.Insert(databaseId = "mysql", value = """
		                    INSERT INTO ${name} (src_path, dest_path, file_name,
		                    after_name, file_create_time, file_modify_time, file_delete_time, src_sto_uuid, dest_sto_uuid)
		                    VALUES (#{record.srcPath}, #{record.destPath}, #{record.fileName}, #{record.afterName}, #{record.fileCreateTime},
		                    #{record.fileModifyTime}, #{record.fileDeleteTime}, #{record.srcStoUuid}, #{record.destStoUuid})
		                    """),
			}
	)
	@Options(useGeneratedKeys = true, keyProperty = "record.id", keyColumn = "record.id")
	int insertRecord(@Param("name") String tableName, @Param("record") ArchiveRecord record);

	/**
	 * Sends all records as one multi-row INSERT. The foreach emits one bracketed tuple per
	 * element, joined by commas, so three records give VALUES (...),(...),(...). The list must
	 * hold at least one record, since an empty list leaves nothing after VALUES. Unlike
	 * insertRecord, no generated keys are read back, so the records' ids stay as they were. The
	 * result is the number of rows inserted.
	 */
	@Insert.List(
			{
					// The script wrapper makes MyBatis parse the text as dynamic XML so the
					// foreach tag is expanded; without it the tags would reach the database as
					// written.
					@org.apache.ibatis.annotations.Insert(databaseId = "sqlite", value = """
                            <script>
                            INSERT INTO archive_record (src_path, dest_path, file_name,
                            after_name, file_create_time, file_modify_time, file_delete_time, src_sto_uuid, dest_sto_uuid)
                            VALUES <foreach collection="records" index="index" item="record" separator=",">
                                (#{record.srcPath}, #{record.destPath}, #{record.fileName}, #{record.afterName}, #{record.fileCreateTime},
                                #{record.fileModifyTime}, #{record.fileDeleteTime}, #{record.srcStoUuid}, #{record.destStoUuid})
                            </foreach></script>
                            """),
					@org.apache.ibatis.annotations.Insert(databaseId = "mysql", value = """
                            <script>
                            INSERT INTO ${name} (src_path, dest_path, file_name,
                            after_name, file_create_time, file_modify_time, file_delete_time, src_sto_uuid, dest_sto_uuid)
                            VALUES <foreach collection="records" index="index" item="record" separator=",">
                                (#{record.srcPath}, #{record.destPath}, #{record.fileName}, #{record.afterName}, #{record.fileCreateTime},
                                #{record.fileModifyTime}, #{record.fileDeleteTime}, #{record.srcStoUuid}, #{record.destStoUuid})
                            </foreach></script>
                            """),
			}
	)
	int batchInsertRecord(@Param("name") String tableName, @Param("records") List<ArchiveRecord> records);

	/**
	 * Every filter is optional. A zero or negative number, a null or empty string, or a null or
	 * empty idList adds no condition. All bounds are exclusive, so minId 5 and maxId 10 keep ids 6
	 * to 9. The create and modify ranges apply only when both of their bounds are above zero.
	 * fileName and srcPath match as substrings. On SQLite a backslash escapes % or _ in them,
	 * because the Java text '\\' becomes a single backslash in the SQL. When type is 0, the same
	 * ORDER BY as getListByParam is appended.
	 */
	@Select.List(
			{
					// Returns how many rows match, for paging alongside getListByParam with the
					// same params. WHERE 1=1 lets every optional clause start with AND, whichever
					// clauses are present. Unlike the create and modify bounds, the delete bounds
					// each apply on their own: deleteBeginTime 100 alone keeps rows with
					// file_delete_time above 100. idList filters mapping_id, not id. The operators
					// are written as &gt; and &lt; because the script is parsed as XML. The ORDER
					// BY added for type 0 does not change the count.
					@org.apache.ibatis.annotations.Select(databaseId = "sqlite", value = """
                            <script>
                            SELECT COUNT(1) FROM archive_record WHERE 1=1
                            <if test="params.minId gt 0">
                                AND id &gt; #{params.minId}
                            </if>
                            <if test="params.maxId gt 0">
                                AND id &lt; #{params.maxId}
                            </if>
                            <if test="params.fileName != null and params.fileName != ''">
                                AND file_name LIKE '%' || #{params.fileName} || '%' ESCAPE '\\'
                            </if>
                               <if test="params.srcPath != null and params.srcPath != ''">
                                   AND src_path LIKE '%' || #{params.srcPath} || '%' ESCAPE '\\'
                               </if>
                            <if test="params.createBeginTime gt 0 and params.createEndTime gt 0">
                                AND file_create_time &gt; #{params.createBeginTime} and file_create_time &lt; #{params.createEndTime}
                            </if>
                            <if test="params.modifyBeginTime gt 0 and params.modifyEndTime gt 0">
                                AND file_modify_time &gt; #{params.modifyBeginTime} and file_modify_time &lt; #{params.modifyEndTime}
                            </if>
                            <if test="params.deleteBeginTime gt 0">
                                AND file_delete_time &gt; #{params.deleteBeginTime}
                            </if>
                            <if test="params.deleteEndTime gt 0">
                                AND file_delete_time &lt; #{params.deleteEndTime}
                            </if>
                            <if test="params.mappingId gt 0">
                                AND mapping_id = #{params.mappingId}
                            </if>
                            <if test="params.destMappingId gt 0">
                                AND dest_mapping_id = #{params.destMappingId}
                            </if>
                            <if test="params.idList != null and params.idList.size() > 0">
                                AND mapping_id IN 
                                <foreach collection="params.idList" index="index" item="id" open="(" separator="," close=")">
                                    #{id} 
                                </foreach>
                            </if>
                            <if test="type eq 0">
                                ORDER BY id DESC
                            </if></script>
                            """),
					@org.apache.ibatis.annotations.Select(databaseId = "mysql", value = """
                            <script>
                            SELECT COUNT(1) FROM ${name} WHERE 1=1
                            <if test="params.minId gt 0">
                                AND id &gt; #{params.minId}
                            </if>
                            <if test="params.maxId gt 0">
                                AND id &lt; #{params.maxId}
                            </if>
                            <if test="params.fileName != null and params.fileName != ''">
                                AND file_name LIKE CONCAT('%', #{params.fileName}, '%')
                            </if>
                               <if test="params.srcPath != null and params.srcPath != ''">
                                   AND src_path LIKE CONCAT('%', #{params.srcPath}, '%')
                               </if>
                            <if test="params.createBeginTime gt 0 and params.createEndTime gt 0">
                                AND file_create_time &gt; #{params.createBeginTime} and file_create_time &lt; #{params.createEndTime}
                            </if>
                            <if test="params.modifyBeginTime gt 0 and params.modifyEndTime gt 0">
                                AND file_modify_time &gt; #{params.modifyBeginTime} and file_modify_time &lt; #{params.modifyEndTime}
                            </if>
                            <if test="params.deleteBeginTime gt 0">
                                AND file_delete_time &gt; #{params.deleteBeginTime}
                            </if>
                            <if test="params.deleteEndTime gt 0">
                                AND file_delete_time &lt; #{params.deleteEndTime}
                            </if>
                            <if test="params.mappingId gt 0">
                                AND mapping_id = #{params.mappingId}
                            </if>
                            <if test="params.destMappingId gt 0">
                                AND dest_mapping_id = #{params.destMappingId}
                            </if>
                            <if test="params.idList != null and params.idList.size() > 0">
                                AND mapping_id IN 
                                <foreach collection="params.idList" index="index" item="id" open="(" separator="," close=")">
                                    #{id} 
                                </foreach>
                            </if>
                            <if test="type eq 0">
                                ORDER BY id DESC
                            </if></script>
                            """),
			}
	)
	int selectCountByParam(@Param("name") String tableName, @Param("params") RecordParam params, @Param("type") int recordType);

	/**
	 * Applies the same filters as selectCountByParam and returns whole rows. Only when type is 0
	 * are the results sorted newest id first and paged with LIMIT offset, count: pageStart 20 and
	 * rows 10 return the 21st to 30th matching rows. Any other type adds neither ORDER BY nor
	 * LIMIT, so every matching row comes back in no set order.
	 */
	@Select.List(
			{
					// The || operator is SQLite's string concatenation, so '%' || value || '%'
					// wraps the filter in wildcards. With the ESCAPE clause, a caller looking for
					// a literal a_b passes a\_b; otherwise _ matches any single character. The
					// MySQL variant uses CONCAT and gives no ESCAPE clause.
					@org.apache.ibatis.annotations.Select(databaseId = "sqlite", value = """
                            <script>
                            SELECT * FROM archive_record WHERE 1=1
                            <if test="params.minId gt 0">
                                AND id &gt; #{params.minId}
                            </if>
                            <if test="params.maxId gt 0">
                                AND id &lt; #{params.maxId}
                            </if>
                            <if test="params.fileName != null and params.fileName != ''">
                                AND file_name like '%' || #{params.fileName} || '%' ESCAPE '\\'
                            </if>
                               <if test="params.srcPath != null and params.srcPath != ''">
                                   AND src_path LIKE '%' || #{params.srcPath} || '%' ESCAPE '\\'
                               </if>
                            <if test="params.createBeginTime gt 0 and params.createEndTime gt 0">
                                AND file_create_time &gt; #{params.createBeginTime} and file_create_time &lt; #{params.createEndTime}
                            </if>
                            <if test="params.modifyBeginTime gt 0 and params.modifyEndTime gt 0">
                                AND file_modify_time &gt; #{params.modifyBeginTime} and file_modify_time &lt; #{params.modifyEndTime}
                            </if>
                            <if test="params.deleteBeginTime gt 0">
                                AND file_delete_time &gt; #{params.deleteBeginTime}
                            </if>
                            <if test="params.deleteEndTime gt 0">
                                AND file_delete_time &lt; #{params.deleteEndTime}
                            </if>
                            <if test="params.mappingId gt 0">
                                AND mapping_id = #{params.mappingId}
                            </if>
                            <if test="params.destMappingId gt 0">
                                AND dest_mapping_id = #{params.destMappingId}
                            </if>
                            <if test="params.idList != null and params.idList.size() > 0">
                                AND mapping_id IN 
                                <foreach collection="params.idList" index="index" item="id" open="(" separator="," close=")">
                                    #{id} 
                                </foreach>
                            </if>
                            <if test="type eq 0">
                                ORDER BY id DESC LIMIT #{params.pageStart}, #{params.rows}
                            </if></script>
                            """),
					@org.apache.ibatis.annotations.Select(databaseId = "mysql", value = """
                            <script>
                            SELECT * FROM ${name} WHERE 1=1
                            <if test="params.minId gt 0">
                                AND id &gt; #{params.minId}
                            </if>
                            <if test="params.maxId gt 0">
                                AND id &lt; #{params.maxId}
                            </if>
                            <if test="params.fileName != null and params.fileName != ''">
                                AND file_name LIKE CONCAT('%', #{params.fileName}, '%')
                            </if>
                               <if test="params.srcPath != null and params.srcPath != ''">
                                   AND src_path LIKE CONCAT('%', #{params.srcPath}, '%')
                               </if>
                            <if test="params.createBeginTime gt 0 and params.createEndTime gt 0">
                                AND file_create_time &gt; #{params.createBeginTime} and file_create_time &lt; #{params.createEndTime}
                            </if>
                            <if test="params.modifyBeginTime gt 0 and params.modifyEndTime gt 0">
                                AND file_modify_time &gt; #{params.modifyBeginTime} and file_modify_time &lt; #{params.modifyEndTime}
                            </if>
                            <if test="params.deleteBeginTime gt 0">
                                AND file_delete_time &gt; #{params.deleteBeginTime}
                            </if>
                            <if test="params.deleteEndTime gt 0">
                                AND file_delete_time &lt; #{params.deleteEndTime}
                            </if>
                            <if test="params.mappingId gt 0">
                                AND mapping_id = #{params.mappingId}
                            </if>
                            <if test="params.destMappingId gt 0">
                                AND dest_mapping_id = #{params.destMappingId}
                            </if>
                            <if test="params.idList != null and params.idList.size() > 0">
                                AND mapping_id IN 
                                <foreach collection="params.idList" index="index" item="id" open="(" separator="," close=")">
                                    #{id} 
                                </foreach>
                            </if>
                            <if test="type eq 0">
                                ORDER BY id DESC LIMIT #{params.pageStart}, #{params.rows}
                            </if></script>
                            """),
			}
	)
	List<ArchiveRecord> getListByParam(@Param("name") String tableName, @Param("params") RecordParam params, @Param("type") int recordType);

	/**
	 * Returns the number of rows removed. Because id is the primary key, this is 1 when the id
	 * exists and 0 when it does not.
	 */
	@Delete.List(
			{
					@org.apache.ibatis.annotations.Delete(databaseId = "sqlite", value = """
						DELETE FROM archive_record WHERE id = #{id}
						"""),
					@org.apache.ibatis.annotations.Delete(databaseId = "mysql", value = """
						DELETE FROM ${name} WHERE id = #{id}
						"""),
			}
	)
	int deleteById(@Param("name") String tableName, @Param("id") long id);

	/**
	 * Fetches the rows whose id appears in ids. The foreach sits inside literal parentheses, so
	 * the list must not be empty or the SQL becomes IN (). Ids with no row are simply absent, a
	 * repeated id yields its row once, and there is no ORDER BY, so the result order need not
	 * follow the order of ids.
	 */
	@Select.List(
			{
					@org.apache.ibatis.annotations.Select(databaseId = "sqlite", value = """
                            <script>
                            SELECT * FROM archive_record WHERE id IN (
                                <foreach collection="ids" index="index" item="id" separator=",">
                                    #{id}
                                </foreach>
                            )
                            </script>"""),
					@org.apache.ibatis.annotations.Select(databaseId = "mysql", value = """
                            <script>
                            SELECT * FROM ${name} WHERE id IN (
                                <foreach collection="ids" index="index" item="id" separator=",">
                                    #{id}
                                </foreach>
                            )
                            </script>"""),
			}
	)
	List<ArchiveRecord> getListByIds(@Param("name") String tableName, @Param("ids") List<Long> ids);

}
