/*
 * Keeps string values keyed by an integer type in a small table, through statements that have
 * sqlite and mysql forms chosen by databaseId. createTable must run first. Callers then write with
 * insert, read with selectValueByType or selectTypeList, and remove rows by type or all at once.
 */
package com.i2.dtov2.data.sql.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface MetaMapper {

    @Update("CREATE TABLE IF NOT EXISTS ${tableName} ("
            + "id INT PRIMARY KEY AUTO_INCREMENT, "
            + "type INT NOT NULL, "
            + "value LONGTEXT)")
    void createTable(@Param("tableName") String tableName);

    @Select(databaseId = "sqlite", value = "SELECT type FROM t_meta")
    @Select(databaseId = "mysql", value = "SELECT type FROM ${tableName}")
    List<Integer> selectTypeList(@Param("tableName") String tableName);

    /**
     * Adds a row without looking for an existing one of the same type. Writing a type twice
     * therefore leaves two rows unless deleteValueByType runs first.
     */
    @Insert(databaseId = "sqlite", value = "INSERT INTO t_meta(type, value) VALUES(#{type}, #{value})")
    @Insert(databaseId = "mysql", value = "INSERT INTO ${tableName}(type, value) VALUES(#{type}, #{value})")
    void insert(@Param("type") int type, @Param("value") String value, @Param("tableName") String tableName);

    /**
     * Returns a single String: null when no row has the type, and a MyBatis too-many-results error
     * when more than one does.
     */
    @Select(databaseId = "sqlite", value = "SELECT value FROM t_meta WHERE type = #{type}")
    @Select(databaseId = "mysql", value = "SELECT value FROM ${tableName} WHERE type = #{type}")
    String selectValueByType(@Param("type") int type, @Param("tableName") String tableName);

    @Delete(databaseId = "sqlite", value = "DELETE FROM t_meta WHERE type = #{type}")
    @Delete(databaseId = "mysql", value = "DELETE FROM ${tableName} WHERE type = #{type}")
    void deleteValueByType(@Param("type") int type, @Param("tableName") String tableName);

    @Delete(databaseId = "sqlite", value = "DELETE FROM t_meta")
    @Delete(databaseId = "mysql", value = "DELETE FROM ${tableName}")
    void deleteAllMeta(@Param("tableName") String tableName);

}
