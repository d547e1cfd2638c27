/*
 * Stores and queries records of revert operations in an SQLite table, one DAO instance per
 * optional year suffix. The constructor picks the collection name and creates the table under a
 * class-wide lock if it is absent. After that, the count, list and insert methods each take a
 * connection for that collection, run one statement and release the connection in a finally block.
 * Count and list share createPsmt, which adds the same optional filters to a base query. Failures
 * are logged and turned into a zero count or an empty or partial list rather than thrown.
 */
package com.i2.dto.dao.sqlite;

import com.i2.dto.dao.RevertRecordDao;
import com.i2.dto.model.RevertRecord;
import com.i2.dto.param.RevertRecordParam;
import com.i2.util.I2ExceptionUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SqliteRevertRecordDao implements RevertRecordDao {

    private static final Logger logger = LogManager.getLogger(SqliteRevertRecordDao.class.getName());

    /**
     * Key passed to SqliteManager and SqliteUtils to pick the connection and check for the table.
     * The year constructor may add a suffix to it.
     */
    protected String collectionName = "revert_record";

    /**
     * Static, so it covers every instance in the JVM. It makes the check-then-create in the
     * constructor atomic, so two DAOs built at once cannot both try to create the table.
     */
    private static final ReentrantLock LOCK = new ReentrantLock();

    private static final int TRY_COUNT = 3;

    private static final int TRY_SLEEP = 3 * 1000;

    /**
     * The table name is fixed here and in every query. Only the connection key changes with the
     * year. The string holds two statements: the table and an index on pid.
     */
    private static final String TABLE_TEMPLATE = "CREATE TABLE " + "revert_record" + " ( " +
            "id integer PRIMARY KEY autoincrement" +
            ", file_name varchar(64)" +
            ", src_path_id integer default 0" +
            ", dest_path_id integer default 0" +
            ", after_name varchar(64)" +
            ", revert_time varchar(64)" +
            ", result integer default 0" +
            ", reason varchar(64)" +
            ", pid integer" +
            ");" + "CREATE INDEX idx_mapping_id ON revert_record (pid);";

    private SqliteRevertRecordDao() {
    }

    /**
     * A blank or null year keeps the plain key; otherwise the key becomes "revert_record_" plus
     * the year. A failure to create the table is only logged, so the object is still built and
     * later calls fail and log in their turn.
     */
    public SqliteRevertRecordDao(String year) {
        LOCK.lock();
        try {
            if (StringUtils.isNotBlank(year)) {
                collectionName = collectionName + "_" + year;
            }
            if (!SqliteUtils.getInstance().doesTableExist(collectionName)) {
                String tableTemplate = SqliteRevertRecordDao.TABLE_TEMPLATE;
                Connection conn = null;
                Statement stmt = null;
                try {
                    conn = SqliteManager.getInstance().getDBConnection(collectionName);
                    stmt = conn.createStatement();
                    stmt.execute(tableTemplate);
                } catch (Exception e) {
                    logger.error("SqliteCompareDao failed to create table " + collectionName);
                    logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteRevertRecordDao.class.getName()));
                } finally {
                    // Runs even when creation fails, so the statement is closed and the connection
                    // handed back whatever happens.
                    SqliteManager.getInstance().closeStmtAndResultSet(stmt, null);
                    SqliteManager.getInstance().releaseDBConnection(collectionName);
                }
            }
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Filters and bind values are added in the same fixed order (name, source path, begin, end,
     * then paging), so the placeholder index lines up. A filter whose number is zero or less, or
     * whose name is blank, is left out entirely.
     */
    private PreparedStatement createPsmt(RevertRecordParam param, Connection conn, String sql, boolean selectType) throws SQLException {
        if (StringUtils.isNotBlank(param.getFileName())) {
            sql += " and file_name like ? escape '\\'";
        }
        if (param.getSrcPathId() > 0) {
            sql += " and src_path_id = ?";
        }
        if (param.getRevertBeginTime() > 0) {
            sql += " and revert_time > ?";
        }
        if (param.getRevertEndTime() > 0) {
            sql += " and revert_time <?";
        }
        if (selectType) {
            sql += " order by id desc";
            // SQLite reads "limit a,b" as offset a and row count b. For example pageStart 20 and
            // rows 10 return the 21st to 30th rows by descending id.
            sql += " limit ?,?";
        }
        PreparedStatement psmt = conn.prepareStatement(sql);
        int index = 1;
        if (StringUtils.isNotBlank(param.getFileName())) {
            String temp = param.getFileName();
            // The value is matched as a plain substring, so LIKE wildcards are escaped with the
            // backslash named in the ESCAPE clause. For example "a_b%" becomes "a\_b\%" and is
            // bound as "%a\_b\%%".
            if (temp.indexOf("%") >= 0 || temp.indexOf("_") >= 0) {
                if (temp.indexOf("%") >= 0) {
                    temp = temp.replaceAll("%", "\\\\%");
                }
                if (param.getFileName().indexOf("_") >= 0) {
                    temp = temp.replaceAll("_", "\\\\_");
                }
            }
            psmt.setString(index++, "%" + temp + "%");
        }
        if (param.getSrcPathId() > 0) {
            psmt.setInt(index++, param.getSrcPathId());
        }
        if (param.getRevertBeginTime() > 0) {
            psmt.setLong(index++, param.getRevertBeginTime());
        }
        if (param.getRevertEndTime() > 0) {
            psmt.setLong(index++, param.getRevertEndTime());
        }
        if (selectType) {
            psmt.setInt(index++, param.getPageStart());
            psmt.setInt(index++, param.getRows());
        }
        return psmt;
    }

    @Override
    public long getCountByParam(RevertRecordParam param) {
        Connection conn = null;
        PreparedStatement psmt = null;
        ResultSet rs = null;
        long count = 0L;
        try {
            conn = SqliteManager.getInstance().getDBConnection(collectionName);

            try (Statement statement = conn.createStatement()) {
                // Makes LIKE on file_name case-sensitive for this connection. It must run before
                // the query.
                statement.execute("PRAGMA case_sensitive_like = 1");
            }
            String sql = "select count(1) c from revert_record where 1 = 1";
            psmt = createPsmt(param, conn, sql, false);
            rs = psmt.executeQuery();
            // count(1) without grouping yields one row, so the loop reads the single total.
            while (rs.next()) {
                count = rs.getLong("c");
            }
            return count;
        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqliteRevertRecordDao.class.getName()));
            return count;
        } finally {
            SqliteManager.getInstance().closeStmtAndResultSet(psmt, rs);
            SqliteManager.getInstance().releaseDBConnection(collectionName);
        }
    }

    @Override
    public List<RevertRecord> getList(RevertRecordParam param) {
        Connection conn = null;
        PreparedStatement psmt = null;
        ResultSet rs = null;
        List<RevertRecord> list = new ArrayList<>();
        try {
            conn = SqliteManager.getInstance().getDBConnection(collectionName);
            try (Statement statement = conn.createStatement()) {
                statement.execute("PRAGMA case_sensitive_like = 1");
            }
            String sql = "select * from revert_record where 1 = 1";
            psmt = createPsmt(param, conn, sql, true);
            rs = psmt.executeQuery();
            // Rows arrive newest first, because createPsmt adds an id descending order when
            // paging.
            while (rs.next()) {
                RevertRecord record = new RevertRecord();

                record.setId(rs.getLong("id"));
                record.setSrcPathId(rs.getInt("src_path_id"));
                record.setFileName(rs.getString("file_name"));
                record.setRevertTime(rs.getLong("revert_time"));
                record.setResult(rs.getInt("result"));
                record.setReason(rs.getString("reason"));
                record.setAfterName(rs.getString("after_name"));
                record.setDestPathId(rs.getInt("dest_path_id"));
                record.setPid(rs.getLong("pid"));
                list.add(record);
            }
        } catch (Exception e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteRevertRecordDao.class.getName()));
            return list;
        } finally {
            SqliteManager.getInstance().closeStmtAndResultSet(psmt, rs);
            SqliteManager.getInstance().releaseDBConnection(collectionName);
        }
        return list;
    }

    @Override
    public int insert(RevertRecord record) {
        int count = 0;
        Connection conn = null;
        PreparedStatement psmt = null;
        ResultSet rs = null;
        try {
            conn = SqliteManager.getInstance().getDBConnection(collectionName);
            String sql = "insert into revert_record (file_name,src_path_id,dest_path_id,after_name,revert_time,result,reason,pid)" +
                    "values (?,?,?,?,?,?,?,?)";
            psmt = conn.prepareStatement(sql);
            psmt.setString(1, record.getFileName());
            psmt.setLong(2, record.getSrcPathId());
            psmt.setLong(3, record.getDestPathId());
            psmt.setString(4, record.getAfterName());
            psmt.setLong(5, record.getRevertTime());
            psmt.setInt(6, record.getResult());
            psmt.setString(7, record.getReason());
            psmt.setLong(8, record.getPid());
            count = psmt.executeUpdate();
            // On success the key SQLite assigned is written back into the caller's record, so its
            // id is set after the call. The return value is the number of inserted rows, 0 on
            // failure.
            if (count > 0) {
                rs = psmt.getGeneratedKeys();
                if (rs.next()) {
                    record.setId(rs.getLong(1));
                }
            }
            return count;
        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqliteRevertRecordDao.class.getName()));
            return count;
        } finally {
            SqliteManager.getInstance().closeStmtAndResultSet(psmt, rs);
            SqliteManager.getInstance().releaseDBConnection(collectionName);
        }

    }
}
