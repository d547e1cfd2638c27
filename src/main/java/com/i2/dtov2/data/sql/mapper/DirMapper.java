/*
 * Stores directory paths under generated ids and converts between id and path in both directions,
 * on SQLite or MySQL. The MySQL statements use the table name argument, while the SQLite ones
 * always use t_dir.
 */
package com.i2.dtov2.data.sql.mapper;

import com.i2.dtov2.mode.DirPo;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface DirMapper {


	/**
	 * Has no databaseId, so this single statement serves either database. IF NOT EXISTS leaves an
	 * existing table unchanged, and dir_path has no unique constraint.
	 */
	@Update(
			"""
					CREATE TABLE IF NOT EXISTS ${tableName} (id INTEGER PRIMARY KEY AUTO_INCREMENT, dir_path TEXT NOT NULL)
					"""
	)
	void createTable(@Param("tableName") String tableName);

	/**
	 * MyBatis writes the generated key back into dir.id, so the caller's DirPo holds its new id
	 * after the call.
	 */
	@Insert.List(
			{
					@org.apache.ibatis.annotations.Insert(databaseId = "sqlite", value = """
						INSERT INTO t_dir(dir_path) VALUES (#{dir.dirPath})
						"""),
					@org.apache.ibatis.annotations.Insert(databaseId = "mysql", value = """
						INSERT INTO ${tableName}(dir_path) VALUES (#{dir.dirPath})
						"""),

			}
	)
	@Options(useGeneratedKeys = true, keyProperty = "dir.id", keyColumn = "dir.id")
	int insert(@Param("dir") DirPo dir, @Param("tableName") String tableName);

	@Delete.List(
			{
					@org.apache.ibatis.annotations.Delete(databaseId = "sqlite", value = """
						DELETE FROM t_dir WHERE id = #{id}
						"""),

					@org.apache.ibatis.annotations.Delete(databaseId = "mysql", value = """
						DELETE FROM ${tableName} WHERE id = #{id}
						"""),
			}
	)
	int deleteById(@Param("id") Long id, @Param("tableName") String tableName);

	/**
	 * Returns null when no row has that id.
	 */
	@Select.List(
			{
					@org.apache.ibatis.annotations.Select(databaseId = "sqlite", value = """
						SELECT dir_path FROM t_dir WHERE id = #{id}
						"""),
					@org.apache.ibatis.annotations.Select(databaseId = "mysql", value = """
						SELECT dir_path FROM ${tableName} WHERE id = #{id}
						"""),
			}
	)
	String selectDirPathById(@Param("id") Long id, @Param("tableName") String tableName);

	/**
	 * Returns null when no row has that path. Because paths are not unique, two rows with the same
	 * path make MyBatis throw instead of returning one id.
	 */
	@Select.List(
			{
					@org.apache.ibatis.annotations.Select(databaseId = "sqlite", value = """
						SELECT id FROM t_dir WHERE dir_path = #{dirPath}
						"""),
					@org.apache.ibatis.annotations.Select(databaseId = "mysql", value = """
						SELECT id FROM ${tableName} WHERE dir_path = #{dirPath}
						"""),
			}
	)
	Long selectIdByDirPath(@Param("dirPath") String dirPath, @Param("tableName") String tableName);


}
