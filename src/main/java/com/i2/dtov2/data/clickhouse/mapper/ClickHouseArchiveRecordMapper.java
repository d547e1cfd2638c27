/*
 * Maps one ClickHouseArchiveRecord onto a new row of the dto_archive_record table.
 */
package com.i2.dtov2.data.clickhouse.mapper;

import com.i2.dtov2.mode.clickhouse.ClickHouseArchiveRecord;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ClickHouseArchiveRecordMapper {

    @Insert({"INSERT INTO dto_archive_record(id, archive_year, source_host_name, source_endpoint, source_path," +
            " target_bucket, target_path, target_endpoint, target_access_key, sync_host_uuid, sync_host_name," +
            " sync_host_ip, archive_time, create_time, modify_time, delete_time) VALUES    " +
            "(#{record.id}, #{record.archiveYear}, #{record.sourceHostName}, #{record.sourceEndpoint},   #{record.sourcePath}," +
            " #{record.targetBucket}, #{record.targetPath}, #{record.targetEndpoint}, #{record.targetAccessKey}," +
            " #{record.syncHostUuid}, #{record.syncHostName}, #{record.syncHostIp}, #{record.archiveTime}," +
            " #{record.createTime},   #{record.modifyTime}, #{record.deleteTime})"})
    void insert(@Param("record") ClickHouseArchiveRecord record);



}
