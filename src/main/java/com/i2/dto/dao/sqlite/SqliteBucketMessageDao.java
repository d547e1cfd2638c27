/*
 * Keeps rows of bucket name, pid and uuid in a SQLite table that SqliteManager reaches under the
 * name in collectionName, which serves as both the table name and the connection key. When
 * SqliteUtils reports the table missing, the constructor creates it under a class-wide lock.
 * insert adds rows, and the two queries read pid values back by name alone or by name together
 * with uuid. Each method borrows a connection, runs one statement and hands it back in finally.
 * Each method tries up to three times with a 3-second pause, returning false, an empty list or 0
 * rather than throwing.
 */
package com.i2.dto.dao.sqlite;

import com.i2.dto.dao.BucketMessageDao;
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

public class SqliteBucketMessageDao implements BucketMessageDao {

	private static final Logger logger = LogManager.getLogger(SqliteBucketMessageDao.class.getName());
	/**
	 * Static and held only by this class's constructors, so it serialises table creation here and
	 * nothing else.
	 */
	private static final ReentrantLock LOCK = new ReentrantLock();
	protected String collectionName = "bucket_message";

	private static final int TRY_COUNT = 3;
	private static final int TRY_SLEEP = 3000;

	/**
	 * No unique constraint, so the same name, pid and uuid can be inserted more than once.
	 */
	private static final String TABLE_TEMPLATE = "CREATE TABLE bucket_message ( id integer PRIMARY KEY autoincrement, pid integer, name varchar(64), uuid varchar(64));";

	public SqliteBucketMessageDao() {
		// create table
		LOCK.lock();
		try {
			// When the check reports the table as existing, nothing runs; a failure while creating
			// it is logged and the constructor still returns normally.
			if (!SqliteUtils.getInstance().doesTableExist(collectionName)) {
				String createSql = TABLE_TEMPLATE;
				Connection conn = null;
				Statement stmt = null;
				try {
					conn = SqliteManager.getInstance().getDBConnection(collectionName);
					stmt = conn.createStatement();
					stmt.execute(createSql);
				} catch (Exception e) {
					logger.error("SqlitePathMappingDao failed to create table " + collectionName);
					logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteBucketMessageDao.class.getName()));
				} finally {
					SqliteManager.getInstance().closeStmtAndResultSet(stmt, null);
					SqliteManager.getInstance().releaseDBConnection(collectionName);
				}
			}
		} finally {
			LOCK.unlock();
		}
	}

	/**
	 * 添加桶和父ID
	 * 
	 * @param bucket
	 *            桶名
	 * @param pid
	 *            父ID
	 * @param uuid
	 *            桶的唯一标识
	 */
	public boolean insert(String bucket, int pid, String uuid) {
		int tryCount = TRY_COUNT;
		// Three attempts as the counter drops to 2, 1 and 0; success returns at once, so the sleep
		// below only follows a failure.
		while (tryCount-- > 0) {
			Connection conn = null;
			PreparedStatement psmt = null;
			try {
				conn = SqliteManager.getInstance().getDBConnection(collectionName);
				String sql = "insert into bucket_message (pid,name,uuid) values (?,?,?)";
				psmt = conn.prepareStatement(sql);
				psmt.setInt(1, pid);
				psmt.setString(2, bucket);
				psmt.setString(3, uuid);
				int count = psmt.executeUpdate();
				// True when the row was added; false comes only after every attempt failed.
				return count > 0;
			} catch (Exception ex) {
				logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqliteBucketMessageDao.class.getName()));
			} finally {
				SqliteManager.getInstance().closeStmtAndResultSet(psmt, null);
				SqliteManager.getInstance().releaseDBConnection(collectionName);
			}

			try {
				TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
				logger.info("Try again after 3 seconds." + "tryCount=" + tryCount);
			} catch (Exception e) {
				logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteBucketMessageDao.class.getName()));
			}
		}
		return false;
	}


	/**
	 * 根据BucketName获取pidList
	 * 
	 * @param bucket
	 *            Bucket名
	 */
	public List<Integer> getPidByBucket(String bucket) {
		List<Integer> pidList = new ArrayList<Integer>();
		int tryCount = TRY_COUNT;
		while (tryCount-- > 0) {
			Connection conn = null;
			PreparedStatement psmt = null;
			ResultSet rs = null;
			try {
				conn = SqliteManager.getInstance().getDBConnection(collectionName);
				String sql = "select * from bucket_message where name = ?";
				psmt = conn.prepareStatement(sql);
				psmt.setString(1, bucket);
				rs = psmt.executeQuery();
				// Collects the pid of every row with this name, since one name can appear under
				// several parents; the query sets no order. An empty list means no match or that
				// all attempts failed.
				while (rs.next()) {
					pidList.add(rs.getInt("pid"));
				}
				return pidList;
			} catch (Exception ex) {
				logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqliteBucketMessageDao.class.getName()));
			} finally {
				SqliteManager.getInstance().closeStmtAndResultSet(psmt, null);
				SqliteManager.getInstance().releaseDBConnection(collectionName);
			}

			try {
				TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
				logger.info("Try again after 3 seconds." + "tryCount=" + tryCount);
			} catch (Exception e) {
				logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteBucketMessageDao.class.getName()));
			}
		}
		return pidList;
	}

	/**
	 * 根据Bucket和Uuid获取pid
	 * 
	 * @param bucket
	 *            Bucket名
	 * @param uuid
	 *            桶的唯一标识
	 */
	public Integer getpidByBucketAndUuid(String bucket, String uuid) {
		int pid = 0;
		int tryCount = TRY_COUNT;
		while (tryCount-- > 0) {
			Connection conn = null;
			PreparedStatement psmt = null;
			ResultSet rs = null;
			try {
				conn = SqliteManager.getInstance().getDBConnection(collectionName);
				String sql = "select * from bucket_message where name = ? and uuid = ?";
				psmt = conn.prepareStatement(sql);
				psmt.setString(1, bucket);
				psmt.setString(2, uuid);
				rs = psmt.executeQuery();
				// If several rows share this name and uuid, the pid of the last row read is kept;
				// no match or three failures leave 0, so the result is never null.
				while (rs.next()) {
					pid = rs.getInt("pid");
				}
				return pid;
			} catch (Exception ex) {
				logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqliteBucketMessageDao.class.getName()));
			} finally {
				SqliteManager.getInstance().closeStmtAndResultSet(psmt, null);
				SqliteManager.getInstance().releaseDBConnection(collectionName);
			}

			try {
				TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
				logger.info("Try again after 3 seconds." + "tryCount=" + tryCount);
			} catch (Exception e) {
				logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteBucketMessageDao.class.getName()));
			}
		}
		return pid;
	}

}
