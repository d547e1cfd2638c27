/*
 * Maps one ClickHouseArchiveExecResult onto a new row of the dto_archive_exec_result table.
 */
package com.i2.dtov2.data.clickhouse.mapper;

import com.i2.dtov2.mode.clickhouse.ClickHouseArchiveExecResult;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ClickHouseArchiveResultMapper {

    /**
     * The 9 columns and 9 #{result.x} values pair up by position, so both lists must change
     * together.
     */
    @Insert({"INSERT INTO dto_archive_exec_result (id, source_host_name, source_endpoint, sync_host_uuid," +
            " sync_host_name, archive_file_count, archive_success_count, exec_time, exec_result) VALUES" +
            " (#{result.id}, #{result.sourceHostName}, #{result.sourceEndpoint}, #{result.syncHostUuid}," +
            " #{result.syncHostName}, #{result.archiveFileCount}, #{result.archiveSuccessCount}," +
            " #{result.execTime}, #{result.execResult})"})
    void insert(@Param("result") ClickHouseArchiveExecResult result);

}
