/*
 * Collects the string constants for database setup. These include the configuration keys used to
 * look up the sync and archive database settings, the database type names, a driver class with a
 * URL prefix, a ClickHouse JDBC URL template, classpath script folders and table names.
 */
package com.i2.dtov2.common;

public interface DatabaseConstant {
    String DATABASE = "syncdb_type";
    String DATABASE_TYPE_SQLITE = "sqlite";
    String DATABASE_TYPE_MYSQL = "mysql";

    String MYSQL_DRIVE = "org.mariadb.jdbc.Driver";
    String MYSQL_URL_PREFIX = "jdbc:mysql://";

    String CLICK_HOUSE_JDBC_TEMPLATE = "jdbc:clickhouse://%s:%s/%s";

    String SQL_LOCATIONS_RULE = "classpath:/db/rule/";

    String SQL_LOCATIONS_SYSTEM = "classpath:/db/system/";

    String TABLE_NAME_STORAGE_MESSAGE = "storage_message";

    String TABLE_NAME_BUCKET_MESSAGE = "bucket_message";

    String TABLE_NAME_PATH_MAPPING = "path_mapping";

    String TABLE_NAME_REVERT_RECORD = "revert_record";

    String TABLE_NAME_ARCHIVE_RECORD = "archive_record";

    // 源目录扫描日期记录
    String TABLE_NAME_SOURCE_DATE = "source_date";

    /**
     * Each of these entries is the name of a setting to look up, not the setting's value.
     */
    String SYNC_DB_USERNAME = "syncdb_username";

    String SYNC_DB_PASSWORD = "syncdb_password";

    String SYNC_DB_HOST = "syncdb_host";

    String SYNC_DB_PORT = "syncdb_port";

    String SYNC_DB_NAME = "syncdb_name";

    String ARCHIVE_DB_NAME = "archive_db_name";

    String ARCHIVE_DB_USER = "archive_db_user";

    String ARCHIVE_DB_PASSWORD = "archive_db_password";

    String ARCHIVE_DB_HOST = "archive_db_host";

    String ARCHIVE_DB_PORT = "archive_db_port";

    String ARCHIVE_DB_TYPE = "archive_db_type";


}
