/*
 * Stores and queries archive records in a SQLite table, one instance per collection name formed
 * from "archive_record" plus an optional year suffix. The constructor creates the table and its
 * two indexes when they are missing, holding a class-wide lock. Each data method borrows a
 * connection from SqliteManager by collection name and hands it back in a finally block. List,
 * count and map queries share createPsmt, which adds filters to the SQL and then binds the values
 * in the same order. Failures are logged and turned into empty, zero or false results; single
 * inserts and deletes retry before giving up.
 */
package com.i2.dto.dao.sqlite;

import com.i2.dto.dao.ArchiveDao;
import com.i2.dto.model.ArchiveRecord;
import com.i2.dto.param.RecordParam;
import com.i2.util.I2ExceptionUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * SqliteArchiveRecordDao archive_record_[year]
 */
public class SqliteArchiveRecordDao implements ArchiveDao {
    private static final Logger logger = LogManager.getLogger(SqliteArchiveRecordDao.class.getName());
    /**
     * Used as the key for getting and releasing connections and for the table-exists check; the
     * constructor may append the year to it, so it is fixed once construction ends.
     */
    protected String collectionName = "archive_record";

    /**
     * Static, so it is shared by every instance: the check for the table and its creation run as
     * one step across threads, and two constructors cannot both see no table and both try to
     * create it.
     */
    private static final ReentrantLock LOCK = new ReentrantLock();

    /**
     * Number of attempts in insert and deleteById, counting the first one.
     */
    private static final int TRY_COUNT = 3;
    /**
     * Pause in milliseconds between attempts, which is 3 seconds.
     */
    private static final int TRY_SLEEP = 3 * 1000;

    /**
     * Three statements joined by semicolons and run in a single execute call: the table, then an
     * index on mapping_id and one on dest_mapping_id.
     */
    private static final String TABLE_TEMPLATE = "CREATE TABLE archive_record ( id integer PRIMARY KEY autoincrement, mapping_id integer default 0, dest_mapping_id integer default 0, file_name varchar(64), after_name varchar(64), file_create_time long default 0, file_modify_time long default 0, file_delete_time long default 0);" +
            "CREATE INDEX idx_mapping_id ON archive_record (mapping_id);" +
            "CREATE INDEX idx_dest_mapping_id ON archive_record (dest_mapping_id)";

    private SqliteArchiveRecordDao() { }

    /**
     * A blank or null year leaves the name as "archive_record"; otherwise it becomes
     * "archive_record_" plus the year. If creation fails the error is only logged, so the object
     * is still built and later calls fail on their own.
     */
    public SqliteArchiveRecordDao(String year) {
        LOCK.lock();
        try {
            if (StringUtils.isNotBlank(year)) {
                collectionName = collectionName + "_" + year;
            }
            if (!SqliteUtils.getInstance().doesTableExist(collectionName)) {
                String createSql = TABLE_TEMPLATE;

                Connection conn = null;
                Statement stmt = null;
                try {
                    conn = SqliteManager.getInstance().getDBConnection(collectionName);
                    stmt = conn.createStatement();
                    stmt.execute(createSql);
                } catch (Exception e) {
                    logger.error("SqliteCompareDao failed to create table " + collectionName);
                    logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteArchiveRecordDao.class.getName()));
                } finally {
                    // Runs on success and failure alike, so the connection borrowed for creation
                    // is always returned before the lock is released.
                    SqliteManager.getInstance().closeStmtAndResultSet(stmt, null);
                    SqliteManager.getInstance().releaseDBConnection(collectionName);
                }
            }
        } finally {
            LOCK.unlock();
        }
    }

    @Override
    public long getCountByParam(RecordParam param) {
        Connection conn = null;
        PreparedStatement psmt = null;
        ResultSet rs = null;
        long count = 0;
        try {
            conn = SqliteManager.getInstance().getDBConnection(collectionName);
            String sql = "select count(1) c from archive_record where 1 = 1";
            psmt = createPsmt(param, 1, conn, sql);
            rs = psmt.executeQuery();
            // count(1) gives exactly one row, so the loop runs once.
            while (rs.next()) {
                count = rs.getLong("c");
            }
        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqliteArchiveRecordDao.class.getName()));
        } finally {
            SqliteManager.getInstance().closeStmtAndResultSet(psmt, rs);
            SqliteManager.getInstance().releaseDBConnection(collectionName);
        }
        return count;
    }

    /**
     * Builds the WHERE clause and the parameters in two passes that must stay in step: each
     * condition adds its placeholder in the first pass and binds it at the same position in the
     * second. Adding a filter to one pass only shifts every later index. Type 0 adds paging and
     * type 1 does not. Zero or blank fields add no filter.
     */
    private PreparedStatement createPsmt(RecordParam param, int type, Connection conn, String sql) throws SQLException {
        // Every comparison here is strict, so a row equal to a bound value is excluded.
        if (param.getMinId() > 0) {
            sql += " and id < ?";
        }
        if (param.getMaxId() > 0) {
            sql += " and id > ?";
        }
        if (StringUtils.isNotBlank(param.getFileName())) {
            // The Java literal is one backslash, which the SQL declares as the LIKE escape
            // character so that the escaped % and _ added below match literally.
            sql += " and file_name like ? escape '\\'";
        }
        // The create-time range and the modify-time range apply only when both of their bounds are
        // positive; a single bound is ignored. The delete-time bounds below are independent and
        // each can be set alone.
        if (param.getCreateBeginTime() > 0 && param.getCreateEndTime() > 0) {
            sql += " and file_create_time > ? and file_create_time < ?";
        }
        if (param.getModifyBeginTime() > 0 && param.getModifyEndTime() > 0) {
            sql += " and file_modify_time > ? and file_modify_time < ?";
        }
        if (param.getDeleteBeginTime() > 0) {
            sql += " and file_delete_time > ?";
        }
        if (param.getDeleteEndTime() > 0) {
            sql += " and file_delete_time < ?";
        }
        if (param.getMappingId() > 0) {
            sql += " and mapping_id = ?";
        }
        if (param.getDestMappingId() > 0) {
            sql += " and dest_mapping_id = ?";
        }

        // SQLite reads "limit a,b" as offset a, count b, so pageStart is a row offset, not a page
        // number.
        if (0 == type) {
            sql += " order by id desc limit ?,?";
        }

        PreparedStatement psmt = conn.prepareStatement(sql);
        int index = 1;
        if (param.getMinId() > 0) {
            psmt.setLong(index++, param.getMinId());
        }
        if (param.getMaxId() > 0) {
            psmt.setLong(index++, param.getMaxId());
        }

        if (StringUtils.isNotBlank(param.getFileName())) {
            String temp = param.getFileName();
            // Wildcards in the name are escaped so they match themselves. For example "a_b%"
            // becomes "a\_b\%", and with the % added on both sides it matches any file_name that
            // contains that text.
            if (temp.indexOf("%") >= 0 || temp.indexOf("_") >= 0) {
                if (temp.indexOf("%") >= 0) {
                    temp = temp.replaceAll("%", "\\\\%");
                }
                if (param.getFileName().indexOf("_") >= 0) {
                    temp = temp.replaceAll("_", "\\\\_");
                }
            }
            // Surrounding % makes this a substring match instead of an exact match.
            psmt.setString(index++, "%" + temp + "%");
        }
        if (param.getCreateBeginTime() > 0 && param.getCreateEndTime() > 0) {
            psmt.setLong(index++, param.getCreateBeginTime());
            psmt.setLong(index++, param.getCreateEndTime());
        }

        if (param.getModifyBeginTime() > 0 && param.getModifyEndTime() > 0) {
            psmt.setLong(index++, param.getModifyBeginTime());
            psmt.setLong(index++, param.getModifyEndTime());
        }
        if (param.getDeleteBeginTime() > 0) {
            psmt.setLong(index++, param.getDeleteBeginTime());
        }
        if (param.getDeleteEndTime() > 0) {
            psmt.setLong(index++, param.getDeleteEndTime());
        }
        if (param.getMappingId() > 0) {
            psmt.setInt(index++, param.getMappingId());
        }
        if (param.getDestMappingId() > 0) {
            psmt.setInt(index++, param.getDestMappingId());
        }

        if (0 == type) {
            // With pageStart 20 and rows 10 this returns the 21st to 30th rows in descending id
            // order, so the newest records come first.
            psmt.setInt(index++, param.getPageStart());
            psmt.setInt(index++, param.getRows());
        }
        return psmt;
    }

    @Override
    public List<ArchiveRecord> getList(RecordParam param) {
        Connection conn = null;
        PreparedStatement psmt = null;
        ResultSet rs = null;
        List<ArchiveRecord> list = new ArrayList<>();
        try {
            conn = SqliteManager.getInstance().getDBConnection(collectionName);
            try (Statement statement = conn.createStatement()) {
                // Turns on case-sensitive LIKE for this connection before the file_name filter
                // runs, so "Abc" does not match "abc".
                statement.execute("PRAGMA case_sensitive_like = 1");
            }
            String sql = "select * from archive_record where 1 = 1";
            psmt = createPsmt(param, 0, conn, sql);

            rs = psmt.executeQuery();

            while (rs.next()) {
                ArchiveRecord record = new ArchiveRecord();
                record.setId(rs.getLong("id"));
                record.setMappingId(rs.getInt("mapping_id"));
                record.setFileName(rs.getString("file_name"));
                record.setFileCreateTime(rs.getLong("file_create_time"));
                record.setFileModifyTime(rs.getLong("file_modify_time"));
                record.setFileDeleteTime(rs.getLong("file_delete_time"));
                record.setAfterName(rs.getString("after_name"));
                record.setDestMappingId(rs.getInt("dest_mapping_id"));
                list.add(record);
            }
        } catch (Exception e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteArchiveRecordDao.class.getName()));
        } finally {
            SqliteManager.getInstance().closeStmtAndResultSet(psmt, rs);
            SqliteManager.getInstance().releaseDBConnection(collectionName);
        }
        return list;
    }

    @Override
    public int insertBatch(String syncHostId, List<ArchiveRecord> list) {
        if (null == list || 0 == list.size()) {
            return 0;
        }
        Connection conn = null;
        PreparedStatement psmt = null;
        try {
            conn = SqliteManager.getInstance().getDBConnection(collectionName);
            String sql = "insert into archive_record (mapping_id,file_name,file_create_time,file_modify_time,file_delete_time,after_name,dest_mapping_id)values (?,?,?,?,?,?,?)";
            conn.setAutoCommit(false);
            psmt = conn.prepareStatement(sql);
            for (ArchiveRecord record : list) {
                psmt.setInt(1, record.getMappingId());
                psmt.setString(2, record.getFileName());
                psmt.setLong(3, record.getFileCreateTime());
                psmt.setLong(4, record.getFileModifyTime());
                psmt.setLong(5, record.getFileDeleteTime());
                psmt.setString(6, record.getAfterName());
                psmt.setInt(7, record.getDestMappingId());
                psmt.addBatch();
            }
            int[] count = psmt.executeBatch();
            conn.commit();
            // Autocommit is restored so the connection, once released, does not leave later
            // callers inside an open transaction.
            conn.setAutoCommit(true);
            return count.length;
        } catch (SQLException e) {
            try {
                if (conn != null) {
                    conn.rollback();
                    conn.setAutoCommit(true);
                }
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteArchiveRecordDao.class.getName()));
                return 0;
            } catch (SQLException ex) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteArchiveRecordDao.class.getName()));
                return 0;
            }
        } finally {
            SqliteManager.getInstance().closeStmtAndResultSet(psmt, null);
            SqliteManager.getInstance().releaseDBConnection(collectionName);
        }
    }

    @Override
    public boolean insert(String syncHostId, ArchiveRecord record) {
        int tryCount = TRY_COUNT;
        while (tryCount-- > 0) {
            if (null == record) {
                return false;
            }
            Connection conn = null;
            PreparedStatement psmt = null;
            ResultSet rs = null;
            try {
                conn = SqliteManager.getInstance().getDBConnection(collectionName);
                String sql = "insert into archive_record (mapping_id,file_name,file_create_time,file_modify_time,file_delete_time,after_name,dest_mapping_id)values (?,?,?,?,?,?,?)";
                psmt = conn.prepareStatement(sql);
                psmt.setInt(1, record.getMappingId());
                psmt.setString(2, record.getFileName());
                psmt.setLong(3, record.getFileCreateTime());
                psmt.setLong(4, record.getFileModifyTime());
                psmt.setLong(5, record.getFileDeleteTime());
                psmt.setString(6, record.getAfterName());
                psmt.setInt(7, record.getDestMappingId());

                int count = psmt.executeUpdate();
                if (count > 0) {
                    rs = psmt.getGeneratedKeys();
                    if (rs.next()) {
                        record.setId(rs.getLong(1));
                    }
                }
                // The finally block still runs on this return, so the connection is released
                // before the method exits.
                return count > 0;
            } catch (Exception ex) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqliteArchiveRecordDao.class.getName()));
            } finally {
                SqliteManager.getInstance().closeStmtAndResultSet(psmt, rs);
                SqliteManager.getInstance().releaseDBConnection(collectionName);
            }
            try {
                TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
                logger.info("Try again after 3 seconds." + "tryCount=" + tryCount);
            } catch (Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteArchiveRecordDao.class.getName()));
            }
        }
        return false;
    }

    @Override
    public List<ArchiveRecord> getTransferList(String syncHostId, long maxId, long time, int rows) {
        return null;
    }

    @Override
    public boolean deleteByTime(String syncHostId, long time) {
        return false;
    }

    @Override
    public ArchiveRecord getById(String syncHostId, long id) {
        return null;
    }

    @Override
    public long getCountByTime(String syncHostId, long beginTime, long endTime) {
        Connection conn = null;
        PreparedStatement psmt = null;
        ResultSet rs = null;
        long count = 0;
        try {
            conn = SqliteManager.getInstance().getDBConnection(collectionName);
            String sql = "select count(1) c from archive_record where file_delete_time > ? and file_delete_time < ?";
            psmt = conn.prepareStatement(sql);
            psmt.setLong(1, beginTime);
            psmt.setLong(2, endTime);
            rs = psmt.executeQuery();
            while (rs.next()) {
                count = rs.getLong("c");
            }
        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqliteArchiveRecordDao.class.getName()));
        } finally {
            SqliteManager.getInstance().closeStmtAndResultSet(psmt, rs);
            SqliteManager.getInstance().releaseDBConnection(collectionName);
        }
        return count;
    }

    @Override
    public boolean setRecordId(String syncHostId, ArchiveRecord record) {
        return false;
    }

    @Override
    public void deleteById(String syncHostId, long id) {
        int tryCount = TRY_COUNT;
        while (tryCount-- > 0) {
            Connection conn = null;
            PreparedStatement pstmt = null;
            try {
                conn = SqliteManager.getInstance().getDBConnection(collectionName);
                String sql = "delete from archive_record where id = ?";
                pstmt = conn.prepareStatement(sql);
                pstmt.setLong(1, id);
                pstmt.executeUpdate();
                return;
            } catch (Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteArchiveRecordDao.class.getName()));
            } finally {
                SqliteManager.getInstance().closeStmtAndResultSet(pstmt, null);
                SqliteManager.getInstance().releaseDBConnection(collectionName);
            }
            try {
                TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
                logger.info("Try again after 3 seconds." + "tryCount=" + tryCount);
            } catch (Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteArchiveRecordDao.class.getName()));
            }
        }
    }

    @Override
    public List<ArchiveRecord> getListByIds(String ids) {
        PreparedStatement psmt = null;
        ResultSet rs = null;
        List<ArchiveRecord> list = new ArrayList<>();
        try {
            Connection conn = SqliteManager.getInstance().getDBConnection(collectionName);
            try (Statement statement = conn.createStatement()) {
                statement.execute("PRAGMA case_sensitive_like = 1");
            }
            String[] idArr = ids.split(",");
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("select * from archive_record where id in (");
            for (int i = 0; i < idArr.length; i++) {
                sqlBuilder.append("?,");
            }
            // Drops the trailing comma left by the loop before closing the parenthesis.
            String sql = sqlBuilder.substring(0, sqlBuilder.length() - 1) + ")";

            psmt = conn.prepareStatement(sql);
            for (int i = 0; i < idArr.length; i++) {
                psmt.setString(i + 1, idArr[i]);
            }
            rs = psmt.executeQuery();

            while (rs.next()) {
                ArchiveRecord record = new ArchiveRecord();
                record.setId(rs.getLong("id"));
                record.setMappingId(rs.getInt("mapping_id"));
                record.setFileName(rs.getString("file_name"));
                record.setFileCreateTime(rs.getLong("file_create_time"));
                record.setFileModifyTime(rs.getLong("file_modify_time"));
                record.setFileDeleteTime(rs.getLong("file_delete_time"));
                record.setAfterName(rs.getString("after_name"));
                record.setDestMappingId(rs.getInt("dest_mapping_id"));
                list.add(record);
            }
        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqliteArchiveRecordDao.class.getName()));
        } finally {
            SqliteManager.getInstance().closeStmtAndResultSet(psmt, rs);
            SqliteManager.getInstance().releaseDBConnection(collectionName);
        }
        return list;
    }

    @Override
    public void getListMap(Map<String, ArchiveRecord> map, RecordParam param) {
        Connection conn = null;
        PreparedStatement psmt = null;
        ResultSet rs = null;

        try {
            conn = SqliteManager.getInstance().getDBConnection(collectionName);
            try (Statement statement = conn.createStatement()) {
                statement.execute("PRAGMA case_sensitive_like = 1");
            }
            String sql = "select * from archive_record where 1 = 1";
            psmt = createPsmt(param, 0, conn, sql);

            rs = psmt.executeQuery();

            while (rs.next()) {
                ArchiveRecord record = new ArchiveRecord();
                record.setId(rs.getLong("id"));
                record.setMappingId(rs.getInt("mapping_id"));
                record.setFileName(rs.getString("file_name"));
                record.setFileCreateTime(rs.getLong("file_create_time"));
                record.setFileModifyTime(rs.getLong("file_modify_time"));
                record.setFileDeleteTime(rs.getLong("file_delete_time"));
                record.setAfterName(rs.getString("after_name"));
                record.setDestMappingId(rs.getInt("dest_mapping_id"));
                map.put(record.getAfterName(), record);
            }
        } catch (Exception e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteArchiveRecordDao.class.getName()));
        } finally {
            SqliteManager.getInstance().closeStmtAndResultSet(psmt, rs);
            SqliteManager.getInstance().releaseDBConnection(collectionName);
        }
    }
}
