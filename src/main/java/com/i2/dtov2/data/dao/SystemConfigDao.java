package com.i2.dtov2.data.dao;

/**
 * Reads and writes named config values, with a separate read method from SQLite.
 */
public interface SystemConfigDao {


    String getValue(String name);

    String getValueFromSQLite(String name);

    Integer insertOrUpdate(String name,String value,String description);

}
