/*
 * Stores comparison results in a SQLite table named compare, one row per inserted result, with an
 * autoincrement id and a ruleId grouping column. The constructor creates the table and its index
 * under a class-wide lock. Every other method borrows a connection from SqliteManager under the
 * collection name, runs one or two prepared statements, and releases the connection in its finally
 * block. Errors are logged and never rethrown. Callers see them only as false, -1, a short or
 * empty list, or silently for setDetailUuid.
 */
package com.i2.dto.dao.sqlite;

import com.i2.dto.dao.CompareDao;
import com.i2.dto.model.CompareResult;
import com.i2.util.I2ExceptionUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SqliteCompareDao implements CompareDao {
	private static final Logger logger = LogManager.getLogger(SqliteCompareDao.class.getName());

	/**
	 * Serves as the table name and as the key that SqliteUtils and SqliteManager use to find the
	 * database and its connection.
	 */
	protected String collectionName = "compare";
	/**
	 * Static, so all instances share it; two constructors running together cannot both see the
	 * table missing and both try to create it.
	 */
	private static final ReentrantLock LOCK = new ReentrantLock();

	/**
	 * ruleId has a non-unique index, so a rule may keep several rows, one per inserted result.
	 */
	private static final String TABLE_TEMPLATE = "CREATE TABLE compare ( id integer PRIMARY KEY autoincrement, diffCount integer default 0, missCount integer default 0, skipCount integer default 0, totalCount integer default 0, tranCount integer default 0, failCount integer default 0, tranBytes integer default 0, startTime integer default 0, finishTime integer default 0, stopReason integer default 0, ruleId varchar (128), detailUuid varchar (128), jsonstr text, dirMapStr text, exDirStr text );"
			+ "CREATE INDEX idx_compare_ruleId ON compare (ruleId)";

	public SqliteCompareDao() {
		LOCK.lock();
		try {
			// Check-then-create is atomic only because the whole block runs under LOCK; the lock
			// guards nothing after construction.
			if (!SqliteUtils.getInstance().doesTableExist(this.collectionName)) {
				String sql = TABLE_TEMPLATE;
				Connection conn = null;
				Statement stmt = null;
				try {
					conn = SqliteManager.getInstance().getDBConnection(this.collectionName);
					stmt = conn.createStatement();
					stmt.execute(sql);
				} catch (Exception e) {
					// A failed create is only logged, so the object is still built and later calls
					// fail and log on their own.
					logger.error("SqliteCompareDao failed to create table " + this.collectionName);
					logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteCompareDao.class.getName()));
				} finally {
					SqliteManager.getInstance().closeStmtAndResultSet(stmt, null);
					// Pairs with getDBConnection above and runs on success or failure, so the
					// connection for this collection is always handed back.
					SqliteManager.getInstance().releaseDBConnection(this.collectionName);
				}
			}
		} finally {
			LOCK.unlock();
		}
	}

	@Override
	public boolean insert(CompareResult result) {
		Connection conn = null;
		PreparedStatement updateStmt = null;
		PreparedStatement pstmt = null;
		try {
			conn = SqliteManager.getInstance().getDBConnection(collectionName);
			// Blanks detailUuid on every existing row of this rule before the new row goes in, so
			// only the newest row keeps a detail id; for example rows 5 (A) and 6 (B) of rule r1
			// become "" and "" when a row with C is inserted as id 7.
			String sql = "update compare set detailUuid=? where ruleId=?";
			updateStmt = conn.prepareStatement(sql);
			updateStmt.setString(1, "");
			updateStmt.setString(2, result.getRuleId());
			// The update and the insert are separate statements with no transaction around them,
			// so if the insert fails the older rows stay blanked.
			updateStmt.executeUpdate();

			sql = "INSERT INTO compare (diffCount,missCount,skipCount,totalCount,tranCount,failCount,tranBytes,startTime,finishTime,stopReason,ruleId,detailUuid,jsonstr,dirMapStr,exDirStr) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, result.getDiffCount());
			pstmt.setLong(2, result.getMissCount());
			pstmt.setLong(3, result.getSkipCount());
			pstmt.setLong(4, result.getTotalCount());
			pstmt.setLong(5, result.getTranCount());
			pstmt.setLong(6, result.getFailCount());
			pstmt.setLong(7, result.getTranBytes());
			pstmt.setLong(8, result.getStartTime());
			pstmt.setLong(9, result.getFinishTime());
			// Written with setLong but read back with getInt in getListInternal, so values outside
			// int range do not round-trip.
			pstmt.setLong(10, result.getStopReason());
			pstmt.setString(11, result.getRuleId());
			pstmt.setString(12, result.getDetailUuid());
			pstmt.setString(13, result.getJsonStr());
			pstmt.setString(14, result.getDirMapStr());
			pstmt.setString(15, result.getExDirStr());
			// True only when exactly one row was inserted; any other count falls through to the
			// final return false.
			if ((pstmt.executeUpdate() == 1))
				return true;
		} catch (Exception ee) {
			logger.error("SqliteCompareDao.insert failed, result=" + result);
			logger.error(I2ExceptionUtils.filterExceptionMsg(ee, SqliteCompareDao.class.getName()));
		} finally {
			SqliteManager.getInstance().closeStmtAndResultSet(updateStmt, null);
			SqliteManager.getInstance().closeStmtAndResultSet(pstmt, null);
			SqliteManager.getInstance().releaseDBConnection(collectionName);
		}
		return false;
	}

	@Override
	public boolean deleteById(String id) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = SqliteManager.getInstance().getDBConnection(collectionName);

			String sql = "delete from compare where id=?";
			pstmt = conn.prepareStatement(sql);
			// A null or non-numeric id throws NumberFormatException here; it is caught below and
			// the method returns false.
			pstmt.setLong(1, Long.parseLong(id));
			// Reports success only when exactly one row matched the id, so an unknown id returns
			// false.
			if ((pstmt.executeUpdate() == 1))
				return true;
		} catch (Exception e) {
			logger.error("SqliteCompareDao.deleteById failed, id=" + id);
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteCompareDao.class.getName()));
		} finally {
			SqliteManager.getInstance().closeStmtAndResultSet(pstmt, null);
			SqliteManager.getInstance().releaseDBConnection(collectionName);
		}
		return false;
	}

	@Override
	public boolean deleteBefore(String ruleId, long startTime) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = SqliteManager.getInstance().getDBConnection(collectionName);

			// Strict less-than: with startTime 100, a row started at 99 is deleted and one started
			// at 100 is kept.
			String sql = "delete from compare where ruleId=? and startTime<?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, ruleId);
			pstmt.setLong(2, startTime);
			pstmt.execute();
			// Returns true whenever the statement runs, even if it deleted zero rows.
			return true;
		} catch (Exception e) {
			logger.error("SqliteCompareDao.deleteBefore failed, ruleId=" + ruleId);
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteCompareDao.class.getName()));
		} finally {
			SqliteManager.getInstance().closeStmtAndResultSet(pstmt, null);
			SqliteManager.getInstance().releaseDBConnection(collectionName);
		}
		return false;
	}

	@Override
	public List<CompareResult> getList(String ruleId, String detailUuid) {
		// A non-empty second argument is parsed as a number and matched against the id column, not
		// detailUuid, and ruleId is then ignored.
		return getListInternal(ruleId, detailUuid);
	}

	@Override
	public long getCount(String ruleId) {
		// -1 is left only on failure; count(*) always yields one row, so a rule with no rows gives
		// 0.
		long ret = -1;
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = SqliteManager.getInstance().getDBConnection(collectionName);
			String sql = "select count(*) c from compare where ruleId=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, ruleId);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				// Read as int and widened to long.
				ret = rs.getInt("c");
			}
		} catch (Exception e) {
			logger.error("SqliteCompareDao.getCount failed");
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteCompareDao.class.getName()));
		} finally {
			SqliteManager.getInstance().closeStmtAndResultSet(pstmt, rs);
			SqliteManager.getInstance().releaseDBConnection(collectionName);
		}
		return ret;
	}

	@Override
	public void setDetailUuid(String ruleId, String cmpId, String detailUuid) {
		Connection conn = null;
		PreparedStatement updateStmt = null;
		String sql = "";
		try {
			conn = SqliteManager.getInstance().getDBConnection(collectionName);
			// A null or empty cmpId updates every row of the rule; otherwise only the row whose id
			// equals the parsed cmpId, and ruleId is not used.
			if ((null == cmpId) || cmpId.isEmpty()) {
				sql = "update compare set detailUuid=? where ruleId=?";
				updateStmt = conn.prepareStatement(sql);
				updateStmt.setString(1, detailUuid);
				updateStmt.setString(2, ruleId);
			} else {
				sql = "update compare set detailUuid=? where id=?";
				updateStmt = conn.prepareStatement(sql);
				updateStmt.setString(1, detailUuid);
				updateStmt.setLong(2, Long.parseLong(cmpId));
			}
			updateStmt.executeUpdate();
		} catch (Exception ee) {
			logger.error("SqliteCompareDao.setDetailUuid failed, ruleId=" + ruleId);
			logger.error(I2ExceptionUtils.filterExceptionMsg(ee, SqliteCompareDao.class.getName()));
		} finally {
			SqliteManager.getInstance().closeStmtAndResultSet(updateStmt, null);
			SqliteManager.getInstance().releaseDBConnection(collectionName);
		}
	}

	/**
	 * Rows come back in whatever order SQLite returns, as there is no ORDER BY. If an error occurs
	 * mid-read, the rows already added are still returned.
	 */
	private List<CompareResult> getListInternal(String ruleId, String id) {
		List<CompareResult> list = new LinkedList<CompareResult>();
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = SqliteManager.getInstance().getDBConnection(collectionName);
			String sql = "";
			if ((null != id) && !id.isEmpty()) {
				sql = "select * from compare where id=?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setLong(1, Long.parseLong(id));
			} else {
				sql = "select * from compare where ruleId=?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, ruleId);
			}
			rs = pstmt.executeQuery();
			while (rs.next()) {
				CompareResult result = new CompareResult();
				result.setRuleId(rs.getString("ruleId"));
				result.setDetailUuid(rs.getString("detailUuid"));
				result.setDiffCount(rs.getLong("diffCount"));
				result.setMissCount(rs.getLong("missCount"));
				result.setSkipCount(rs.getLong("skipCount"));
				result.setTranCount(rs.getLong("tranCount"));
				result.setFailCount(rs.getLong("failCount"));
				result.setTranBytes(rs.getLong("tranBytes"));
				result.setTotalCount(rs.getLong("totalCount"));
				result.setStartTime(rs.getLong("startTime"));
				result.setFinishTime(rs.getLong("finishTime"));
				result.setStopReason(rs.getInt("stopReason"));
				result.setJsonStr(rs.getString("jsonstr"));
				result.setDirMapStr(rs.getString("dirMapStr"));
				result.setExDirStr(rs.getString("exDirStr"));
				// The numeric primary key is exposed as a decimal string, which deleteById and
				// setDetailUuid parse back with Long.parseLong.
				result.setId(String.valueOf(rs.getLong("id")));
				list.add(result);
			}
		} catch (Exception e) {
			logger.error("SqliteCompareDao.deleteBefore failed, ruleId=" + ruleId);
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteCompareDao.class.getName()));
		} finally {
			SqliteManager.getInstance().closeStmtAndResultSet(pstmt, rs);
			SqliteManager.getInstance().releaseDBConnection(collectionName);
		}
		return list;
	}
}
