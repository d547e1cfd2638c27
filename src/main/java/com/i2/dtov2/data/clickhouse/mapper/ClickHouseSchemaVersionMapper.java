/*
 * Manages a ClickHouse schema_version table: checking that it exists, creating it, logging each
 * script run and reading the highest version.
 */
package com.i2.dtov2.data.clickhouse.mapper;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface ClickHouseSchemaVersionMapper {

    /**
     * ClickHouse answers EXISTS with 1 or 0, and MyBatis maps that to the boolean.
     */
    @Select("EXISTS table schema_version")
    boolean checkTableExists();

    /**
     * Lacks IF NOT EXISTS, so it should run only after checkTableExists returns false.
     */
    @Update("CREATE TABLE schema_version(" +
            "    version String," +
            "    script String," +
            "    execution_time DATETIME," +
            "    success int1" +
            ") ENGINE MergeTree()" +
            " PRIMARY KEY version" +
            " ORDER BY version")
    void createSchemaVersionTable();

    /**
     * executionTime is bound as a long into the DATETIME column.
     */
    @Insert({"INSERT INTO schema_version (version, script, execution_time, success)" +
            " VALUES (#{version}, #{script}, #{executionTime}, #{success})"})
    void insertSchemaExecRecord(@Param("version") String version, @Param("script") String script,
                                @Param("executionTime") long executionTime, @Param("success") boolean success);

    /**
     * Versions compare as strings, so "9" sorts above "10" and would be returned as the latest.
     * With no rows, the result is null.
     */
    @Select("SELECT `version` from schema_version order by version desc limit 0,1")
    String selectLatestSchemaVersion();

}
