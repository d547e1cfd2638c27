/*
 * Keeps one row per year with a begin and end date in an SQLite table and makes sure the current
 * year is always present. The constructor creates the table if it is missing. getSourceDate reads
 * all rows, newest year first. If the system year is absent, it builds that year's row, inserts it
 * through addCurrentYear on the same still-open connection, and appends it. Both the read and the
 * insert retry on exceptions, up to three attempts with a three-second pause after each failure.
 */
package com.i2.dto.dao.sqlite;

import com.i2.dto.dao.SourceDateDao;
import com.i2.dto.model.SourceDate;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.TimeUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SqliteSourceDateDao implements SourceDateDao {

    private static final Logger logger = LogManager.getLogger(SqliteSourceDateDao.class.getName());

    private static final ReentrantLock LOCK = new ReentrantLock();

    private static final String YEAR = "year";

    private static final String BEGIN_DATE = "begin_date";
    private static final String END_DATE = "end_date";

    protected String collectionName = "source_date";

    private static final long ONE_DAY = (long) 24 * 60 * 60 * 1000;

    private static final int TRY_COUNT = 3;

    private static final int TRY_SLEEP = 3 * 1000;

    private static final String TABLE_TEMPLATE = "CREATE TABLE " + "source_date" + " ( " +
            "year varchar(16)" +
            ", begin_date long" +
            ", end_date long" +
            " " +
            ");";

    /**
     * Creates the table the first time, as the other sqlite DAOs do.
     */
    public SqliteSourceDateDao() {
        // Unlike the revert-record DAO, this check-and-create takes no lock. The connection is
        // released in finally even when creation fails.
        if (!SqliteUtils.getInstance().doesTableExist(collectionName)) {
            try (Statement stmt = SqliteManager.getInstance().getDBConnection(collectionName).createStatement()) {
                stmt.execute(TABLE_TEMPLATE);
            } catch (Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteSourceDateDao.class.getName()));
            } finally {
                SqliteManager.getInstance().releaseDBConnection(collectionName);
            }
        }
    }

    @Override
    public List<SourceDate> getSourceDate() {
        String year = TimeUtil.getSysYear();
        boolean newYearFlag = false;

        // Counts down from TRY_COUNT. The loop body runs 3 times at most. A successful read
        // returns at once; after the third failure the method returns an empty list.
        for (int tryCount = TRY_COUNT; tryCount-- > 0; ) {
            List<SourceDate> list = new ArrayList<>();
            Connection conn = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try {
                conn = SqliteManager.getInstance().getDBConnection(collectionName);
                String sql = "select * from source_date order by year desc";
                pstmt = conn.prepareStatement(sql);
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    SourceDate sourceDate = new SourceDate();
                    sourceDate.setYear(rs.getString(YEAR));
                    sourceDate.setBeginDate(rs.getLong(BEGIN_DATE));
                    sourceDate.setEndDate(rs.getLong(END_DATE));
                    list.add(sourceDate);
                    if (year.equals(sourceDate.getYear())) {
                        newYearFlag = true;
                    }
                }
                //判断当前年份是否存在
                if (list.size() == 0 || !newYearFlag) {
                    SourceDate currentYear = new SourceDate();
                    currentYear.setYear(year);
                    currentYear.setBeginDate(TimeUtil.getPastYear(0));
                    currentYear.setEndDate(TimeUtil.getPastYear(-1));
                    // Must run before the finally block below releases the connection, since
                    // addCurrentYear reuses it. Insert errors are handled inside, so the year is
                    // appended to the returned list even if the insert never succeeded.
                    addCurrentYear(conn, currentYear);
                    list.add(currentYear);
                }
                return list;
            } catch (Exception ex) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqliteSourceDateDao.class.getName()));
            } finally {
                SqliteManager.getInstance().closeStmtAndResultSet(pstmt, rs);
                SqliteManager.getInstance().releaseDBConnection(collectionName);
            }

            try {
                // Also runs after the last failed attempt, so a full failure takes about nine
                // seconds before the empty list is returned.
                TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
                logger.info("Try again after 3 seconds.tryCount=" + tryCount);
            } catch (Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteArchiveRecordDao.class.getName()));
            }
        }


        return new ArrayList<>();
    }

    /**
     * 添加当前年份
     *
     * @param year
     */
    private void addCurrentYear(Connection conn, SourceDate year) {
        // Retries only the insert, not the read, with the same three attempts and three-second
        // pauses. After the last failure it returns quietly, so the caller never learns whether
        // the row was stored.
        for (int tryCount = TRY_COUNT; tryCount-- > 0; ) {
            PreparedStatement pstmt = null;
            try {
                String sql = "insert into source_date (year,begin_date,end_date) values (?,?,?)";
                pstmt = conn.prepareStatement(sql);
                pstmt.setString(1, year.getYear());
                pstmt.setLong(2, year.getBeginDate());
                pstmt.setLong(3, year.getEndDate());
                pstmt.executeUpdate();
                return;
            } catch (Exception ex) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqliteSourceDateDao.class.getName()));
            } finally {
                SqliteManager.getInstance().closeStmtAndResultSet(pstmt, null);
            }

            try {
                TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
                logger.info("Try again after 3 seconds.tryCount=" + tryCount);
            } catch (Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteArchiveRecordDao.class.getName()));
            }
        }
    }

    @Override
    public void updateOrSaveSource(String year, long beginDate, long endDate) {
    }

    @Override
    public SourceDate getByYear(String year) {
        return null;
    }

}
