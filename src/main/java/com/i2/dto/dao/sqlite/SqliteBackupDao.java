/*
 * Stores backup records and storage-target settings in a SQLite database that SqliteManager
 * reaches under the name held in dbFile. When SqliteUtils reports that name missing, the
 * constructor creates the storage_message table, the backup_record table and an index, under a
 * class-wide lock. Each data method borrows a connection, runs one statement and hands the
 * connection back in finally. getStorageId turns a settings map into a storage_message id,
 * addBackupRecord stores that id beside a file string, and getStorageMessage turns the id back
 * into a map with the same keys. Each data method tries up to three times with a pause between
 * tries, and returns an empty or zero result instead of throwing.
 */
package com.i2.dto.dao.sqlite;

import com.i2.dto.dao.BackupDao;
import com.i2.dto.model.BackupMessage;
import com.i2.dto.security.AESTools;
import com.i2.util.I2ExceptionUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * file ==> sqlite
 *
 */
public class SqliteBackupDao implements BackupDao {

	private static final Logger logger = LogManager.getLogger(SqliteBackupDao.class.getName());

	protected String collectionName = "backup_record";
	protected String dbFile = "backup_db";

	/**
	 * Static, so the constructors of all instances of this class in the JVM run the existence
	 * check and table creation one at a time; the data methods do not take this lock.
	 */
	private static final ReentrantLock LOCK = new ReentrantLock();

	/**
	 * Attempts per call: the loops test tryCount-- > 0, so 3 gives attempts while the counter
	 * drops to 2, 1 and 0, and then stops.
	 */
	private static final int TRY_COUNT = 3;

	/**
	 * Pause in milliseconds after each failed attempt, including the last one, so three failures
	 * cost about 9 seconds before the method returns.
	 */
	private static final int TRY_SLEEP = 3000;

	private static final String TABLE_TEMPLATE = "CREATE TABLE backup_record ( id integer PRIMARY KEY autoincrement, storage_id integer default 0, file_str varchar(1024) );";

	private static final String STORAGE_MESSAGE = "CREATE TABLE storage_message ( id integer PRIMARY KEY autoincrement, url varchar(128), access_key varchar(64), secret_key varchar(128), part_size integer default 0, storage_type varchar(64) default 0, remote_path varchar(256) );";

	/**
	 * Covers the url and access_key pair that getStorageId looks up; the index is not unique, so
	 * it speeds the lookup without preventing repeated pairs.
	 */
	private static final String STORAGE_INDEX = "CREATE INDEX storage_idx ON storage_message (url,access_key);";

	public SqliteBackupDao() {
		LOCK.lock();
		try {
			// The existence check uses dbFile as its name, and so does the connection; when the
			// check reports the name as existing, nothing is created.
			if (!SqliteUtils.getInstance().doesTableExist(dbFile)) {
				String createSql = TABLE_TEMPLATE;
				Connection conn = null;
				Statement stmt = null;
				try {
					conn = SqliteManager.getInstance().getDBConnection(dbFile);
					stmt = conn.createStatement();
					// storage_message must exist before STORAGE_INDEX runs on it; if any statement
					// throws, the later ones are skipped and the failure is only logged, so the
					// constructor still returns normally.
					stmt.execute(STORAGE_MESSAGE);
					stmt.execute(createSql);
					stmt.execute(STORAGE_INDEX);
				} catch (Exception e) {
					logger.error("sqlitebackupdao failed to create table " + dbFile);
					logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteBackupDao.class.getName()));
				} finally {
					// Connections are handed back to SqliteManager by name rather than closed
					// here.
					SqliteManager.getInstance().closeStmtAndResultSet(stmt, null);
					SqliteManager.getInstance().releaseDBConnection(dbFile);
				}
			}
		} finally {
			LOCK.unlock();
		}

	}

	/**
	 * 记录备份文件
	 * 
	 * @param fileStr
	 *            文件字符串
	 * @param storageId
	 *            存储设备id
	 */
	public int addBackupRecord(String fileStr, int storageId) {
		int tryCount = TRY_COUNT;
		int count = 0;
		// Success returns at once; count is only set by executeUpdate, so a result of 1 means the
		// row was inserted and 0 means every attempt failed.
		while (tryCount-- > 0) {

			Connection conn = null;
			PreparedStatement psmt = null;
			try {
				conn = SqliteManager.getInstance().getDBConnection(dbFile);
				String sql = "insert into backup_record(storage_id, file_str) values (?,?)";
				psmt = conn.prepareStatement(sql);
				psmt.setInt(1, storageId);
				psmt.setString(2, fileStr);
				count = psmt.executeUpdate();
				return count;
			} catch (Exception ex) {
				logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqliteBackupDao.class.getName()));
			} finally {
				SqliteManager.getInstance().closeStmtAndResultSet(psmt, null);
				SqliteManager.getInstance().releaseDBConnection(dbFile);
			}

			// Reached only after a caught failure, since success returns inside the try; a failed
			// sleep is logged and the loop continues.
			try {
				TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
				logger.info("Try again after 3 seconds." + "tryCount=" + tryCount);
			} catch (Exception e) {
				logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteBackupDao.class.getName()));
			}

		}
		return count;

	}


	/**
	 * 获取id大于maxId的备份记录，最多1000条
	 *
	 * @param maxId
	 *            最大ID
	 */
	public List<BackupMessage> getBackupMessage(long maxId) {
		int tryCount = TRY_COUNT;
		List<BackupMessage> list = new ArrayList<BackupMessage>();
		while (tryCount-- > 0) {

			Connection conn = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				conn = SqliteManager.getInstance().getDBConnection(dbFile);
				// Pages forward by id: a caller passing 0 gets ids from 1 upward, at most 1000
				// rows, then passes the largest id it received to get the next page; an empty list
				// means nothing newer or that all attempts failed.
				String sql = "select * from backup_record where id > ? order by id asc limit 1000";
				pstmt = conn.prepareStatement(sql);
				pstmt.setLong(1, maxId);
				rs = pstmt.executeQuery();
				while (rs.next()) {
					BackupMessage message = new BackupMessage();
					message.setFileStr(rs.getString("file_str"));
					message.setStorageId(rs.getInt("storage_id"));
					message.setId(rs.getLong("id"));
					list.add(message);
				}
				return list;
			} catch (Exception ex) {
				logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqliteBackupDao.class.getName()));
			} finally {
				SqliteManager.getInstance().closeStmtAndResultSet(pstmt, rs);
				SqliteManager.getInstance().releaseDBConnection(dbFile);
			}

			try {
				TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
				logger.info("Try again after 3 seconds." + "tryCount=" + tryCount);
			} catch (Exception e) {
				logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteBackupDao.class.getName()));
			}

		}
		return list;
	}

	/**
	 * 获取存储设备的信息
	 * 
	 * @param storageId
	 *            存储设备id
	 */
	public Map<String, String> getStorageMessage(int storageId) {
		Map<String, String> map = new HashMap<String, String>();
		int tryCount = TRY_COUNT;
		while (tryCount-- > 0) {

			Connection conn = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				conn = SqliteManager.getInstance().getDBConnection(dbFile);
				String sql = "select * from storage_message where id = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setInt(1, storageId);
				rs = pstmt.executeQuery();
				// Keys match those getStorageId reads, so the map can be passed back there. The
				// secret is decrypted because getStorageId stores it encrypted. part_size comes
				// back as text, e.g. 8 becomes "8". An unknown id or three failures give an empty
				// map.
				if (rs.next()) {
					map.put("endpoint", rs.getString("url"));
					map.put("accesskey", rs.getString("access_key"));
					map.put("secretkey", new String(AESTools.decryptAES256(rs.getString("secret_key"))));
					map.put("partsize", String.valueOf(rs.getInt("part_size")));
					map.put("destType", rs.getString("storage_type"));
					map.put("remotePath", rs.getString("remote_path"));
				}
				return map;
			} catch (Exception ex) {
				logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqliteBackupDao.class.getName()));
			} finally {
				SqliteManager.getInstance().closeStmtAndResultSet(pstmt, rs);
				SqliteManager.getInstance().releaseDBConnection(dbFile);
			}

			try {
				TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
				logger.info("Try again after 3 seconds." + "tryCount=" + tryCount);
			} catch (Exception e) {
				logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteBackupDao.class.getName()));
			}

		}
		return map;

	}

	/**
	 * 获取存储设备信息id，不存在则新建
	 * 
	 * @param map
	 *            存储设备信息
	 */
	public int getStorageId(Map<String, String> map) {
		int storageId = 0;
		int tryCount = TRY_COUNT;
		while (tryCount-- > 0) {

			Connection conn = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				conn = SqliteManager.getInstance().getDBConnection(dbFile);
				// Matches on endpoint and access key only, so an existing id is returned even when
				// the secret, part size or path in the map differ; if several rows match, the
				// first row read is used.
				String sql = "select id from storage_message where url = ? and access_key = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, map.get("endpoint"));
				pstmt.setString(2, map.get("accesskey"));
				rs = pstmt.executeQuery();
				if (rs.next()) {
					storageId = rs.getInt(1);
					return storageId;
				} else {
					// Closes the lookup statement and result set before the variables are reused,
					// because finally only closes the last pair.
					SqliteManager.getInstance().closeStmtAndResultSet(pstmt, rs);
					sql = "insert into storage_message (url,access_key,secret_key,part_size,storage_type,remote_path) values (?,?,?,?,?,?)";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, map.get("endpoint"));
					pstmt.setString(2, map.get("accesskey"));
					String secretkey = map.get("secretkey");
					// Stored encrypted; getStorageMessage decrypts it on read.
					pstmt.setString(3, AESTools.encryptAES256(secretkey));
					// A missing or non-numeric partsize throws here; the error is caught and
					// retried, so every attempt fails the same way and 0 is returned.
					pstmt.setInt(4, Integer.parseInt(map.get("partsize")));
					pstmt.setString(5, map.get("destType"));
					pstmt.setString(6, map.get("remotePath"));
					pstmt.executeUpdate();
					// The new id is read from the generated keys; if none comes back, storageId
					// stays 0.
					rs = pstmt.getGeneratedKeys();
					if (rs.next()) {
						storageId = rs.getInt(1);
					}

				}
				return storageId;
			} catch (Exception ex) {
				logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqliteBackupDao.class.getName()));
			} finally {
				SqliteManager.getInstance().closeStmtAndResultSet(pstmt, rs);
				SqliteManager.getInstance().releaseDBConnection(dbFile);
			}

			try {
				TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
				logger.info("Try again after 3 seconds." + "tryCount=" + tryCount);
			} catch (Exception e) {
				logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteBackupDao.class.getName()));
			}

		}
		return storageId;

	}

	/**
	 * 删除备份信息
	 * 
	 * @param id
	 *            备份记录id
	 */
	public int deleteBackupMessage(long id) {
		int count = 0;
		int tryCount = TRY_COUNT;
		while (tryCount-- > 0) {

			Connection conn = null;
			PreparedStatement pstmt = null;
			try {
				conn = SqliteManager.getInstance().getDBConnection(dbFile);
				String sql = "delete from backup_record where id = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setLong(1, id);
				// Rows removed: 1 when the id existed, 0 when it did not or after three failed
				// attempts.
				count = pstmt.executeUpdate();
				return count;
			} catch (Exception ex) {
				logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqliteBackupDao.class.getName()));
			} finally {
				SqliteManager.getInstance().closeStmtAndResultSet(pstmt, null);
				SqliteManager.getInstance().releaseDBConnection(dbFile);
			}

			try {
				TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
				logger.info("Try again after 3 seconds." + "tryCount=" + tryCount);
			} catch (Exception e) {
				logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteBackupDao.class.getName()));
			}

		}
		return count;

	}



}
