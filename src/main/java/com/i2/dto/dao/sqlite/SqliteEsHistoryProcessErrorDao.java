/*
 * Persists BackupHistoryRecord rows in a SQLite table reached through SqliteManager under the key
 * collectionName. The constructor creates the table on first use while holding a class-wide lock,
 * so concurrent constructions do not both try to create it. getAllRecord reads every row, while
 * addHistoryRecord and deleteById retry up to TRY_COUNT times with a TRY_SLEEP pause after each
 * failure. Every method gets a connection, closes its statement and releases the connection in
 * finally, and logs SQL errors instead of throwing them, so callers see only the return value.
 */
package com.i2.dto.dao.sqlite;

import com.i2.dto.dao.EsHistoryProcessErrorDao;
import com.i2.dto.model.BackupHistoryRecord;
import com.i2.util.I2ExceptionUtils;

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

public class SqliteEsHistoryProcessErrorDao implements EsHistoryProcessErrorDao{
	private static final Logger logger = LogManager.getLogger(SqliteEsHistoryProcessErrorDao.class.getName());

	/**
	 * Number of attempts for the write methods; with 3, a write that keeps failing makes three
	 * attempts and sleeps three times.
	 */
	private static final int TRY_COUNT = 3;
	private static final int TRY_SLEEP = 3000; // 3 seconds

	/**
	 * Used both as the connection key for SqliteManager and as the name given to the
	 * table-existence check; the SQL text itself names the table directly.
	 */
	protected String collectionName = "backup_history_record";

	/**
	 * SQLite does not enforce varchar lengths, so these sizes do not truncate values; latestFlag
	 * defaults to 1 and the numeric columns to 0 when an insert leaves them out.
	 */
	private static final String TABLE_TEMPLATE = "CREATE TABLE backup_history_record ( "
			+ "id integer PRIMARY KEY autoincrement, recordId long default 0, srcPathId varchar(64), destPathId varchar(64), fileName varchar(64), afterName varchar(64), "
			+ "versionIds varchar(128), backupTimes varchar(128), minTime long default 0, maxTime long default 0, deleteTime long default 0, latestFlag integer default 1);";

	/**
	 * Static, so it serializes the exists-then-create check across all instances of this class in
	 * the process.
	 */
	private static final ReentrantLock LOCK = new ReentrantLock();

	public SqliteEsHistoryProcessErrorDao() {
		LOCK.lock();
		try {
			if (!SqliteUtils.getInstance().doesTableExist(collectionName)) {
				String createSql = TABLE_TEMPLATE;
				Connection conn = null;
				Statement stmt = null;
				try {
					conn = SqliteManager.getInstance().getDBConnection(collectionName);
					stmt = conn.createStatement();
					stmt.execute(createSql);
				} catch (Exception e) {
					logger.error("SqliteEsHistoryProcessErrorDao failed to create table {}", collectionName);
					logger.error(I2ExceptionUtils.filterExceptionMsg(e,SqliteEsHistoryProcessErrorDao.class.getName()));
				} finally {
					SqliteManager.getInstance().closeStmtAndResultSet(stmt, null);
					SqliteManager.getInstance().releaseDBConnection(collectionName);
				}
			}
		} finally {
			LOCK.unlock();
		}
	}

	@Override
	public List<BackupHistoryRecord> getAllRecord() {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// Returned even on failure, so an error mid-read yields the rows mapped so far, possibly
		// none, rather than null.
		List<BackupHistoryRecord> list = new ArrayList<BackupHistoryRecord>();
		
		try {
			conn = SqliteManager.getInstance().getDBConnection(collectionName);
			String sql = "select * from backup_history_record where 1 = 1";
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();

			BackupHistoryRecord record;
			while( rs.next() ){
				record = new BackupHistoryRecord();
				record.setRecordId(rs.getLong("recordId"));
				record.setSrcPathId(rs.getString("srcPathId"));
				record.setDestPathId(rs.getString("destPathId"));
				record.setFileName(rs.getString("fileName"));
				record.setAfterName(rs.getString("afterName"));
				record.setVersionIds(rs.getString("versionIds"));
				record.setBackupTimes(rs.getString("backupTimes"));
				record.setMinTime(rs.getLong("minTime"));
				record.setMaxTime(rs.getLong("maxTime"));
				record.setDeleteTime(rs.getLong("deleteTime"));
				record.setLatestFlag(rs.getInt("latestFlag"));
				// The integer key is exposed as a String, e.g. row id 42 becomes "42".
				record.setId(String.valueOf(rs.getLong("id")));

				list.add(record);
			}
		} catch (Exception e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteEsHistoryProcessErrorDao.class.getName()));
		} finally {
			SqliteManager.getInstance().closeStmtAndResultSet(pstmt, rs);
			SqliteManager.getInstance().releaseDBConnection(collectionName);
		}
		
		return list;
	}

	@Override
	public int addHistoryRecord(BackupHistoryRecord record) {
		// tryCount is decremented in the loop test, so the log after each failure shows 2, 1, then
		// 0, and the loop ends after the third attempt.
		int tryCount = TRY_COUNT;
		int count = 0;
		while(tryCount-- > 0) {
			Connection conn = null;
			PreparedStatement psmt = null;
			ResultSet rs = null;
			try {
				conn = SqliteManager.getInstance().getDBConnection(collectionName);

				String sql = "insert into backup_history_record(recordId, srcPathId, destPathId,fileName,afterName,versionIds,backupTimes,minTime,maxTime,deleteTime,latestFlag) "
						+ "values (?,?,?,?,?,?,?,?,?,?,?)";
				psmt = conn.prepareStatement(sql);

				psmt.setLong(1, record.getRecordId());
				psmt.setString(2, record.getSrcPathId());
				psmt.setString(3, record.getDestPathId());
				psmt.setString(4, record.getFileName());
				psmt.setString(5, record.getAfterName());
				psmt.setString(6, record.getVersionIds());
				psmt.setString(7, record.getBackupTimes());
				psmt.setLong(8, record.getMinTime());
				psmt.setLong(9, record.getMaxTime());
				psmt.setLong(10, record.getDeleteTime());
				psmt.setInt(11, record.getLatestFlag());

				// executeUpdate returns the inserted row count, normally 1; the finally block
				// still closes the statement and releases the connection before the value is
				// returned.
				count = psmt.executeUpdate();

				return count;
			} catch (Exception ex) {
				logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqliteEsHistoryProcessErrorDao.class.getName()));
			} finally {
				SqliteManager.getInstance().closeStmtAndResultSet(psmt, rs);
				SqliteManager.getInstance().releaseDBConnection(collectionName);
			}
			try {
				TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
				logger.info("Try again after 3 seconds.tryCount="+tryCount);
			} catch (Exception e) {
				logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteEsHistoryProcessErrorDao.class.getName()));
			}
		}
		// Reached only after every attempt failed, so count is still 0 and tells the caller
		// nothing was inserted.
		return count;
	}

	@Override
	public void deleteById(long id) {
		int tryCount = TRY_COUNT;
		while (tryCount-- > 0) {
			Connection conn = null;
			PreparedStatement pstmt = null;
			try {
				conn = SqliteManager.getInstance().getDBConnection(collectionName);
				String sql = "delete from backup_history_record where id = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setLong(1, id);
				pstmt.executeUpdate();
				// No count is returned, so a missing id and a successful delete look the same;
				// after three failures the method also returns silently.
				return;
			} catch (Exception e) {
				logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteEsHistoryProcessErrorDao.class.getName()));
			} finally {
				SqliteManager.getInstance().closeStmtAndResultSet(pstmt, null);
				SqliteManager.getInstance().releaseDBConnection(collectionName);
			}

			try {
				TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
				logger.info("Try again after 3 seconds.tryCount="+tryCount);
			} catch (Exception e) {
				logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteEsHistoryProcessErrorDao.class.getName()));
			}
		}
	}
}
