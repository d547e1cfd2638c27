/*
 * MyBatis mapper for storage_message, where each row holds one object-storage target: endpoint
 * URL, access and secret keys, part size, type, remote path, signer, region, style and SSL flag.
 * Rows are found by autoincremented id, by uuid, or by endpoint plus key pair. The columns url,
 * uuid and signer have different names from the StorageConfig properties, so both read methods map
 * them explicitly and the write methods bind those properties back to the same columns.
 * getStorageId reads a single id, so MyBatis throws if more than one row matches.
 */
package com.i2.dtov2.data.sql.mapper;

import com.i2.dtov2.mode.rule.StorageConfig;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface StorageMessageMapper {

    /**
     * 创建对象存储信息表
     */
    @Update("CREATE TABLE IF NOT EXISTS storage_message (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid INTEGER, " +
            "url VARCHAR(255), access_key VARCHAR(255),secret_key VARCHAR(200), part_size INTEGER, " +
            "storage_type VARCHAR(20), remote_path VARCHAR(255),signer TEXT, region TEXT, style TEXT, ssl_verify CHAR(6))")
    void createTable();

    /**
     * 获取存储配置, 数据已标注
     *
     * @param StorageId StorageId
     * @return 存储列信息列表
     */
    @Results(id = "id", value = {
            @Result(column = "url", property = "endpoint"),
            @Result(column = "uuid", property = "stoUuid"),
            @Result(column = "signer", property = "singer"),
    })
    @Select("SELECT * FROM storage_message WHERE id = #{storageId}")
    StorageConfig getStorageMessage(@Param("storageId") int StorageId);

    /**
     * 获取存储ID
     * @param storageConfig accesskey secretkey  endpoint
     * @return ID
     */
    @Select("SELECT id FROM storage_message WHERE url = #{storageConfig.endpoint} and access_key = #{storageConfig.accesskey}" +
            " and secret_key = #{storageConfig.secretkey}")
    Integer getStorageId(@Param("storageConfig") StorageConfig storageConfig);

    /**
     * Repeats the three renames rather than reusing the map named id on getStorageMessage; any
     * column not listed is filled only through MyBatis auto-mapping.
     */
    @Results({
            @Result(column = "url", property = "endpoint"),
            @Result(column = "uuid", property = "stoUuid"),
            @Result(column = "signer", property = "singer"),
    })
    @Select("SELECT * FROM storage_message WHERE uuid = #{uuid}")
    StorageConfig getStorageByUuid(@Param("uuid") String uuid);

    /**
     * Omits id, which the table assigns, and returns the affected count. The new id is not copied
     * back, but it can be fetched through getStorageId or getStorageByUuid.
     */
    @Insert("INSERT INTO storage_message (url, access_key, secret_key, part_size, storage_type, remote_path, " +
            "uuid, signer, region, style, ssl_verify)" +
            "VALUES (#{storageConfig.endpoint}, #{storageConfig.accesskey}, #{storageConfig.secretkey}," +
            "#{storageConfig.partsize}, #{storageConfig.storageType}, #{storageConfig.remotePath}," +
            "#{storageConfig.stoUuid}, #{storageConfig.singer}, #{storageConfig.region}, #{storageConfig.style}, #{storageConfig.sslVerify})")
    Integer insertStorage(@Param("storageConfig") StorageConfig storageConfig);

    /**
     * Finds rows by uuid and rewrites every column except id, uuid and remote_path. Returns 0 when
     * no row has that uuid, and counts each row when several share it.
     */
    @Update("UPDATE storage_message SET url = #{storageConfig.endpoint}, access_key = #{storageConfig.accesskey}," +
            "secret_key = #{storageConfig.secretkey}, part_size = #{storageConfig.partsize}," +
            "storage_type = #{storageConfig.storageType}, signer = #{storageConfig.singer}," +
            "region = #{storageConfig.region}, style = #{storageConfig.style}, ssl_verify = #{storageConfig.sslVerify} " +
            "WHERE uuid = #{storageConfig.stoUuid}")
    Integer updateStorage(@Param("storageConfig") StorageConfig storageConfig);
}
