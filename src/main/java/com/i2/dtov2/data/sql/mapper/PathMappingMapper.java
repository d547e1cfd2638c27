/*
 * Stores path mappings, each a path paired with a storage UUID, in a fixed path_mapping table, and
 * looks them up by id or by path. checkTableExists and createTable come first. Statements without
 * a databaseId then serve both sqlite and mysql. addPathMapping asks for the new id to be set on
 * the mapping. The result map declared on getById turns the id column into mappingId, and
 * getAllPathMapping reuses that map.
 */
package com.i2.dtov2.data.sql.mapper;

import com.i2.dto.model.PathMapping;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface PathMappingMapper {

    /**
     * Both forms return 1 when path_mapping exists and 0 when it does not. The mysql form takes
     * the schema name because INFORMATION_SCHEMA lists tables of every database on the server.
     */
    @Select(databaseId = "sqlite", value = "SELECT count(*) FROM sqlite_master WHERE name='path_mapping'")
    @Select(databaseId = "mysql", value = "SELECT COUNT(TABLE_NAME) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = #{databaseName} AND TABLE_NAME = 'path_mapping'")
    Integer checkTableExists(@Param("databaseName") String databaseName);

    @Update(databaseId = "sqlite", value = "CREATE TABLE IF NOT EXISTS path_mapping ( " +
            "\tid integer PRIMARY KEY autoincrement, " +
            "\tpath varchar(64), after_name varchar(64), " +
            "\tsto_uuid varchar(64))")
    @Update(databaseId = "mysql", value = "CREATE TABLE IF NOT EXISTS path_mapping ( " +
            "\tid integer PRIMARY KEY AUTO_INCREMENT, " +
            "\tpath varchar(64), after_name varchar(64), " +
            "\tsto_uuid varchar(64))")
    void createTable();

    /**
     * after_name is not written, so it stays NULL. useGeneratedKeys asks MyBatis to put the new id
     * into the mappingId property.
     */
    @Insert(value = "INSERT INTO path_mapping(path, sto_uuid)" +
            "VALUES (#{mapping.path}, #{mapping.stoUuid})")
    @Options(useGeneratedKeys = true, keyProperty = "mappingId", keyColumn = "id")
    Integer addPathMapping(@Param("mapping") PathMapping pathMapping);

    /**
     * Declares pathMappingResult, which maps column id to mappingId and sto_uuid to stoUuid;
     * after_name has no entry. Returns null when no row has that id.
     */
    @Results(id = "pathMappingResult", value = {
            @Result(property = "mappingId", column = "id"),
            @Result(property = "path", column = "path"),
            @Result(property = "stoUuid", column = "sto_uuid")})
    @Select(value = "SELECT * FROM path_mapping WHERE id = #{mappingId}")
    PathMapping getById(@Param(value = "mappingId") int mappingId);

    @ResultMap(value = "pathMappingResult")
    @Select(value = "SELECT * FROM path_mapping")
    List<PathMapping> getAllPathMapping();

    /**
     * Matches on both path and storage UUID. Returns null when nothing matches and a
     * too-many-results error if several rows do.
     */
    @Select(value = "SELECT id FROM path_mapping WHERE path = #{pathMapping.path} AND sto_uuid = #{pathMapping.stoUuid}")
    Integer getIdByPathMapping(@Param("pathMapping") PathMapping pathMapping);

    /**
     * Returns a single id, so a path stored under several storage UUIDs makes MyBatis fail with
     * too many results. getIdListByPath runs the same query and returns all the ids.
     */
    @Select(value = "SELECT id FROM path_mapping WHERE path = #{path}")
    Integer getIdByPath(@Param("path") String path);

    @Select(value = "SELECT id FROM path_mapping WHERE path = #{path}")
    List<Integer> getIdListByPath(@Param("path") String path);

}
