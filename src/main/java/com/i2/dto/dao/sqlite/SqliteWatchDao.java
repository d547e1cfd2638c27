/*
 * Stores one row per changed path in a per-host SQLite table and hands rows back oldest first.
 * setSynchostId must run before any other call, since it picks the database name every method
 * passes to SqliteManager and creates the table when it is absent. Each method borrows the
 * connection for that name, runs one statement, then closes the statement and releases the
 * connection in finally. Failures never escape: they are logged and become false, an empty list or
 * -1.
 */
package com.i2.dto.dao.sqlite;

import com.i2.dto.dao.WatchDao;
import com.i2.dto.model.WatchFile;
import com.i2.util.I2ExceptionUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The changed paths of dynamic rules, one database per sync host (watch&lt;synchostId&gt;) with the
 * table watchfile: filepath (unique), action (1 also syncs the sub paths) and watchtime (epoch ms).
 * A file watcher outside the agent writes the rows; ScanThreadForChanged reads and deletes them.
 */
public class SqliteWatchDao implements WatchDao {
    private static final Logger logger = LogManager.getLogger(SqliteWatchDao.class.getName());

    /**
     * There is no IF NOT EXISTS, so running this on an existing table would fail; setSynchostId
     * runs it only after doesTableExist says the table is missing. filepath as the primary key is
     * what lets saveOrUpdate replace rows rather than add them.
     */
    private static final String TABLE_TEMPLATE = "CREATE TABLE watchfile (" +
            " filepath varchar (4000) PRIMARY KEY," +
            " action int default 0," +
            " watchtime long default 0" +
            ");";

    private String collectionName = "";

    @Override
    public void setSynchostId(String synchostId) {
        // One database per sync host: synchostId "3" gives "watch3"; none gives "watch".
        collectionName = "watch" + (synchostId == null ? "" : synchostId);
        if (!SqliteUtils.getInstance().doesTableExist(collectionName)) {
            Statement stmt = null;
            try {
                stmt = SqliteManager.getInstance().getDBConnection(collectionName).createStatement();
                stmt.execute(TABLE_TEMPLATE);
            } catch (Exception e) {
                logger.error("SqliteWatchDao failed to create table {}", collectionName);
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteWatchDao.class.getName()));
            } finally {
                // The statement is closed before the connection goes back, and both happen even
                // when the create fails.
                SqliteManager.getInstance().closeStmtAndResultSet(stmt, null);
                SqliteManager.getInstance().releaseDBConnection(collectionName);
            }
        }
    }

    @Override
    public boolean saveOrUpdate(WatchFile watchFile) {
        PreparedStatement pstmt = null;
        try {
            // filepath is the primary key, so a second change to the same path replaces its action
            // and watchtime instead of adding a row; the table keeps one row per path.
            String sql = "insert or replace into watchfile (filepath,action,watchtime) values (?,?,?)";
            pstmt = SqliteManager.getInstance().getDBConnection(collectionName).prepareStatement(sql);
            pstmt.setString(1, watchFile.getFilePath());
            pstmt.setInt(2, watchFile.getAction());
            pstmt.setLong(3, watchFile.getWatchTime());
            // True only when exactly one changed row is reported.
            return pstmt.executeUpdate() == 1;
        } catch (Exception e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteWatchDao.class.getName()));
        } finally {
            SqliteManager.getInstance().closeStmtAndResultSet(pstmt, null);
            SqliteManager.getInstance().releaseDBConnection(collectionName);
        }
        return false;
    }

    @Override
    public boolean deleteByPath(String watchPath) {
        PreparedStatement pstmt = null;
        try {
            String sql = "delete from watchfile where filepath=?";
            pstmt = SqliteManager.getInstance().getDBConnection(collectionName).prepareStatement(sql);
            pstmt.setString(1, watchPath);
            // A path with no row deletes nothing and gives false, which is not logged as an error.
            return pstmt.executeUpdate() > 0;
        } catch (Exception e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteWatchDao.class.getName()));
        } finally {
            SqliteManager.getInstance().closeStmtAndResultSet(pstmt, null);
            SqliteManager.getInstance().releaseDBConnection(collectionName);
        }
        return false;
    }

    @Override
    public List<WatchFile> getWatchList(int breakCount) {
        // With Long.MAX_VALUE as the bound the watchtime filter matches every row with a smaller
        // time, so this reads the whole table up to breakCount rows.
        return getWatchListBeforeTime(Long.MAX_VALUE, breakCount);
    }

    @Override
    public long getCount() {
        return getCountBeforeTime(Long.MAX_VALUE);
    }

    /**
     * The oldest entries first; an empty list when the read fails.
     */
    @Override
    public List<WatchFile> getWatchListBeforeTime(long endTime, int size) {
        List<WatchFile> list = new ArrayList<>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // The bound is strict: with endTime 1000, rows at 900 and 1000 give only the 900 row.
            // Ordering comes before the limit, so size 2 over rows at 300, 100 and 200 returns 100
            // then 200.
            String sql = "select filepath,action,watchtime from watchfile where watchtime<? order by watchtime limit ?";
            pstmt = SqliteManager.getInstance().getDBConnection(collectionName).prepareStatement(sql);
            pstmt.setLong(1, endTime);
            pstmt.setInt(2, size);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                WatchFile watchFile = new WatchFile(rs.getString("filepath"), rs.getInt("action"));
                watchFile.setWatchTime(rs.getLong("watchtime"));
                list.add(watchFile);
            }
        } catch (Exception e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteWatchDao.class.getName()));
        } finally {
            SqliteManager.getInstance().closeStmtAndResultSet(pstmt, rs);
            SqliteManager.getInstance().releaseDBConnection(collectionName);
        }
        return list;
    }

    /**
     * -1 when the count fails.
     */
    @Override
    public long getCountBeforeTime(long endTime) {
        // -1 stays only when the query fails; count(*) always yields one row, so an empty table
        // gives 0, not -1.
        long ret = -1;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            String sql = "select count(*) c from watchfile where watchtime<?";
            pstmt = SqliteManager.getInstance().getDBConnection(collectionName).prepareStatement(sql);
            pstmt.setLong(1, endTime);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                ret = rs.getLong("c");
            }
        } catch (Exception e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteWatchDao.class.getName()));
        } finally {
            SqliteManager.getInstance().closeStmtAndResultSet(pstmt, rs);
            SqliteManager.getInstance().releaseDBConnection(collectionName);
        }
        return ret;
    }
}
