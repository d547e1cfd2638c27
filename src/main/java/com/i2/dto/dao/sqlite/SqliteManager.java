/*
 * Keeps one SQLite JDBC connection per table name in a process-wide singleton and prepares the
 * filesystem around it. When the class loads, it creates the database directory and, except on
 * Windows, sets that directory's POSIX permissions. getDBConnection then opens a connection lazily
 * under a lock, registers it in connectionMap and sets the database file's permissions. The other
 * methods look up the same map by table name and hand release, rename and delete to the registered
 * holder, or fall back to plain file operations when none is registered. Callers pair each
 * getDBConnection with releaseDBConnection and close their statements through
 * closeStmtAndResultSet.
 */
package com.i2.dto.dao.sqlite;

import com.i2.util.I2ExceptionUtils;
import com.i2.util.SystemConfig;
import com.i2.util.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SqliteManager {

    private static final Logger logger = LogManager.getLogger(SqliteManager.class.getName());

    /**
     * Decided once at class load from os.name: for example "Windows 10" upper-cases to a string
     * containing WINDOWS. It switches off every POSIX permission step below, because the POSIX
     * attribute view is not supported on Windows.
     */
    private static final boolean IS_WINDOWS = System.getProperty("os.name").toUpperCase().contains("WINDOWS");
    /**
     * Owner read/write plus group read (mode 640), applied to each database file; left null on
     * Windows, where no code path reads it.
     */
    private static Set<PosixFilePermission> DB_FILE_PERMISSION;

    static {
        // create db dir
        File sqliteDBDir = new File(SqliteUtils.getInstance().getSqliteDBDir());
        // Runs when the class first loads, so the directory exists before any connection opens a
        // file inside it.
        if (!sqliteDBDir.exists()) {
            sqliteDBDir.mkdirs();
        }

        if (!IS_WINDOWS) {
            //sqlite db file permission
            DB_FILE_PERMISSION = new HashSet<>(3);
            DB_FILE_PERMISSION.add(PosixFilePermission.OWNER_READ);
            DB_FILE_PERMISSION.add(PosixFilePermission.OWNER_WRITE);
            DB_FILE_PERMISSION.add(PosixFilePermission.GROUP_READ);
            // sqlite db dir permission
            PosixFileAttributeView fileAttributeView = Files.getFileAttributeView(sqliteDBDir.toPath(),
                    PosixFileAttributeView.class);
            // Directory mode 750: owner read/write/execute, group read/execute, nothing for
            // others; execute is what lets the group enter the directory.
            Set<PosixFilePermission> permissions = new HashSet<>(5);
            permissions.add(PosixFilePermission.OWNER_READ);
            permissions.add(PosixFilePermission.OWNER_EXECUTE);
            permissions.add(PosixFilePermission.OWNER_WRITE);
            permissions.add(PosixFilePermission.GROUP_EXECUTE);
            permissions.add(PosixFilePermission.GROUP_READ);
            try {
                // Permissions are written only when the check reports a difference; an IOException
                // is logged and class loading carries on with the directory as it is.
                if (!Utils.checkPermissionSame(fileAttributeView.readAttributes().permissions(), permissions)) {
                    fileAttributeView.setPermissions(permissions);
                }
            } catch (IOException e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteManager.class.getName()));

            }
        } else {
            DB_FILE_PERMISSION = null;
        }
    }

    /**
     * description:Single instance
     *
     * @return com.i2.dto.dao.sqlite.SqliteManager
     */
    public static SqliteManager getInstance() {
        // The JVM initializes InnerHolder once, on the first call here, so the constructor and
        // init run exactly once without explicit locking.
        return InnerHolder.INSTANCE;
    }

    /**
     * container of sqlite connection
     */
    private final Map<String, SqliteConnectionHolder> connectionMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Connection properties handed to the driver with every new connection; init sets journal_mode
     * to TRUNCATE in them.
     */
    private final Properties dbMode = new Properties();

    /**
     * Default of 256, which the DOCZIP setting can replace in init; callers read it through
     * getDocZipSize.
     */
    private int docZipSize = 256;

    private void init() {
        dbMode.setProperty("journal_mode", "TRUNCATE");

        // An absent or empty setting keeps 256; a non-numeric value makes parseInt throw, which
        // aborts creation of the singleton.
        String docZipStr = SystemConfig.getInstance().getConfigByKey("DOCZIP");
        if (docZipStr != null && !docZipStr.isEmpty()) {
            this.docZipSize = Integer.parseInt(docZipStr);
        }
        logger.info("DOCZIP=" + docZipSize);
    }

    public int getDocZipSize() {
        return docZipSize;
    }

    private SqliteManager() {
        this.init();
    }

    /**
     * Serializes the opening of connections for all tables, so two threads that miss the map at
     * the same moment still open only one connection per table.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * description:get db connection
     *
     * @param tableName collection name
     * @return java.sql.Connection
     */
    public Connection getDBConnection(String tableName) throws SQLException {
        // Fast path without the lock: the map is synchronized, and an open registered holder is
        // returned at once, skipping the permission step.
        SqliteConnectionHolder connHolder = this.connectionMap.get(tableName);
        if (connHolder == null || connHolder.isClosed()) {
            lock.lock();
            try {
                // Read again under the lock because another thread may have registered an open
                // holder while this one waited.
                connHolder = this.connectionMap.get(tableName);
                String sqliteDBFile = SqliteUtils.getInstance().getSqliteDBFile(tableName);
                if (connHolder == null || connHolder.isClosed()) {
                    Connection conn = DriverManager.getConnection("jdbc:sqlite:" + sqliteDBFile, this.dbMode);
                    // hold connection
                    connHolder = new SqliteConnectionHolder(conn);
                    this.connectionMap.put(tableName, connHolder);
                }
                // Runs on every locked pass, even when another thread opened the connection, so
                // the file gets mode 640 after the driver has created it.
                if (!IS_WINDOWS) {
                    //sqlite db file permission
                    PosixFileAttributeView fileAttributeView =
                            Files.getFileAttributeView(new File(sqliteDBFile).toPath(),
                                    PosixFileAttributeView.class);

                    try {
                        Set<PosixFilePermission> oldPermissions = fileAttributeView.readAttributes().permissions();
                        if (!Utils.checkPermissionSame(oldPermissions, DB_FILE_PERMISSION)) {
                            fileAttributeView.setPermissions(DB_FILE_PERMISSION);
                        }
                    } catch (IOException e) {
                        logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteManager.class.getName()));

                    }
                }
            } finally {
                lock.unlock();
            }
        }
        return connHolder.getConn();
    }

    /**
     * release db connection
     *
     * @param tableName collection name
     */
    public void releaseDBConnection(String tableName) {
        // An unknown table name is ignored; the release itself is left to the holder.
        SqliteConnectionHolder connHolder = this.connectionMap.get(tableName);
        if (connHolder != null) {
            connHolder.releaseConn();
        }
    }

    /**
     * rename file
     */
    public boolean renameDb(String tableName, File dbFile, File toFile) {
        SqliteConnectionHolder connHolder = this.connectionMap.get(tableName);
        if (null != connHolder) {
            return connHolder.renameDb(dbFile, toFile);
        }
        // With no holder, the file is renamed directly.
        return dbFile.renameTo(toFile);
    }

    /**
     * remove db file
     *
     * @param tableName table name
     * @return boolean
     */
    public boolean removeDB(String tableName) {
        // A registered holder performs the delete; otherwise the file is deleted directly, and a
        // missing file counts as success.
        SqliteConnectionHolder connHolder = this.connectionMap.get(tableName);
        if (connHolder != null) {
            return connHolder.removeDB(tableName);
        }

        // delete db file
        File dbFile = new File(SqliteUtils.getInstance().getSqliteDBFile(tableName));
        if (dbFile.exists()) {
            return dbFile.delete();
        } else {
            return true;
        }
    }

    /**
     * close stmt and rs
     *
     * @param stmt stmt
     * @param rs rs
     */
    public void closeStmtAndResultSet(Statement stmt, ResultSet rs) {
        // The result set is closed before its statement; nulls are skipped and any exception is
        // swallowed, so this can be called from finally blocks.
        try {
            if (null != rs) {
                rs.close();
            }
            if (null != stmt) {
                stmt.close();
            }
        } catch (Exception ignore) {
        }
    }

    private static class InnerHolder {
        static final SqliteManager INSTANCE = new SqliteManager();
    }
}
