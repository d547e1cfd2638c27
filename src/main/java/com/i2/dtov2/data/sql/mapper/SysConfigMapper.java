/*
 * MyBatis mapper over the sysconfig key-value table: getValue reads the config_value stored for a
 * config_name, insert adds a name-value pair and update changes the value of an existing name.
 */
package com.i2.dtov2.data.sql.mapper;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface SysConfigMapper {

    /**
     * Returns null when the name is absent; if several rows share the name, MyBatis throws because
     * it expects at most one.
     */
    @Select("SELECT config_value from sysconfig WHERE config_name = #{key}")
    String getValue(@Param("key") String key);

    /**
     * Adds a row without checking whether the name exists, so calling it for an existing name
     * yields two rows unless the table itself forbids that.
     */
    @Insert("INSERT INTO sysconfig(config_name, config_value) VALUES (#{key}, #{value})")
    int insert(@Param("key")String key, @Param("value") String value);

    /**
     * Returns the number of rows changed, which is 0 when the name has no row, and in that case
     * the value is not stored.
     */
    @Update("UPDATE sysconfig SET config_value = #{value} WHERE config_name = #{key}")
    int update(@Param("key") String key, @Param("value") String value);
}
