/*
 * Singleton helper that maps a table name to its own SQLite database file under the install
 * directory and checks whether that file holds data.
 */
package com.i2.dto.dao.sqlite;

import com.i2.util.I2ExceptionUtils;
import com.i2.util.Utils;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SqliteUtils {

    private static final Logger logger = LogManager.getLogger(SqliteUtils.class.getName());
    private static final SqliteUtils instance = new SqliteUtils();

    private SqliteUtils() {

    }

    public static SqliteUtils getInstance() {
        return instance;
    }

    public String getSqliteDBDir() {
        // No separator is added between the install path and "data", so the install path must
        // supply the trailing one; mkdir creates only the final db level.
        String dataPath = Utils.getInstallPath() + "data" + File.separator + "db";
        File theFile = new File(dataPath);
        if (!theFile.exists()) {
            theFile.mkdir();
        }
        return dataPath;
    }

    public String getSqliteDBFile(String tableName) {
        String dataPath = getSqliteDBDir();
        return dataPath + File.separator + tableName;
    }

    /**
     * Returns its argument unchanged, so callers get no quoting or escaping from it.
     */
    public static String escape(String keyWord) {
        return keyWord;
    }

    //check table exists, false when not exists or found 0kb file
    public boolean doesTableExist(String tableName) {
        if (tableName == null || tableName.isEmpty()) {
            return false;
        }
        try {
            File tableFile = new File(getInstance().getSqliteDBFile(tableName));
            // Because a zero-length file counts as absent, callers such as SqliteSysConfigDao
            // still go on to create the table.
            return tableFile.exists() && tableFile.length() > 0;
        } catch (Exception e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteUtils.class.getName()));
            return false;
        }
    }

}
