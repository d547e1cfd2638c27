/*
 * Stores and reads object-storage connection records in a SQLite table that has its own database
 * file. Each record holds an endpoint, an access key, an AES-encrypted secret key, a part size, a
 * type, a remote path, a uuid and signing options. Constructing an instance brings that file's
 * schema up to date through Flyway before any query runs. Each data method borrows a connection
 * from SqliteManager under the table name and hands it back in a finally block, pairing
 * getDBConnection with releaseDBConnection on every path. Failures are logged and reported only
 * through a default return value, never an exception; reads and inserts retry up to three times,
 * sleeping between attempts.
 */
package com.i2.dto.dao.sqlite;

import com.i2.dto.dao.StorageDao;
import com.i2.dto.security.AESTools;
import com.i2.util.I2ExceptionUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.flywaydb.core.Flyway;
import org.sqlite.SQLiteDataSource;

public class SqliteStorageDao implements StorageDao {
    /**
     * logger.
     */
    private static final Logger logger = LogManager.getLogger(SqliteStorageDao.class.getName());
    /**
     * lock.
     */
    private static final ReentrantLock LOCK = new ReentrantLock();
    /**
     * 表名.
     */
    private static final String COLLECTION_NAME = "storage_message";
    /**
     * 尝试次数.
     */
    private static final int TRY_COUNT = 3;
    /**
     * 尝试之前休眠时间.
     */
    private static final int TRY_SLEEP = 3000;

    /**
     * 构造.
     */
    public SqliteStorageDao() {
        // The lock is static, so constructions of any number of instances run the baseline and
        // migrate steps one at a time against the shared file.
        LOCK.lock();
        try {
            SQLiteDataSource sqLiteDataSource = new SQLiteDataSource();
            // The database path is the install data directory plus the table name, so this table
            // lives in a file of its own named after it.
            sqLiteDataSource.setUrl("jdbc:sqlite:" + SqliteUtils.getInstance().getSqliteDBFile(COLLECTION_NAME));
            sqLiteDataSource.setDatabaseName(COLLECTION_NAME);
            Flyway flyway = Flyway.configure().locations("classpath:/db/storageMessage").dataSource(sqLiteDataSource).load();
            // baseline records the existing schema as the starting version in Flyway's history
            // table; migrate then applies the scripts under classpath db/storageMessage in order.
            flyway.baseline();
            flyway.migrate();
        } finally {
            LOCK.unlock();
        }
    }

    @Override
    public Map<String, String> getStorageMessage(final int storageId) {
        // The map is created before the loop, so an unknown id and three failed attempts both
        // yield an empty map rather than null.
        final Map<String, String> map = new HashMap<>();
        int tryCount = TRY_COUNT;
        // Post-decrement runs the body three times with TRY_COUNT 3; inside the loop tryCount is
        // 2, 1 and then 0, which is the value the retry log line prints.
        while (tryCount-- > 0) {
            Connection conn = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try {
                conn = SqliteManager.getInstance().getDBConnection(COLLECTION_NAME);
                String sql = "select * from " + COLLECTION_NAME + " where id = ?";
                pstmt = conn.prepareStatement(sql);
                pstmt.setInt(1, storageId);
                rs = pstmt.executeQuery();
                // Only the first matching row is read, and the stored secret is decrypted back to
                // plaintext under the same key names that insertStorage reads from its input map.
                if (rs.next()) {
                    map.put("endpoint", rs.getString("url"));
                    map.put("accesskey", rs.getString("access_key"));
                    final String encryptedSecretKey = rs.getString("secret_key");
                    map.put("secretkey", new String(AESTools.decryptAES256(encryptedSecretKey)));
                    map.put("partsize", String.valueOf(rs.getInt("part_size")));
                    map.put("destType", rs.getString("storage_type"));
                    map.put("remotePath", rs.getString("remote_path"));
                    map.put("uuid", rs.getString("uuid"));
                }
                // Returning inside try still runs the finally block, so the statement, the result
                // set and the borrowed connection are released before the caller gets the map.
                return map;
            } catch (final Exception ex) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqliteStorageDao.class.getName()));
            } finally {
                SqliteManager.getInstance().closeStmtAndResultSet(pstmt, rs);
                SqliteManager.getInstance().releaseDBConnection(COLLECTION_NAME);
            }
            try {
                // The sleep follows every failed attempt, including the third, so a call that
                // never succeeds takes about nine seconds to return.
                TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
                logger.info("Try again after 3 seconds.tryCount=" + tryCount);
            } catch (final Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteStorageDao.class.getName()));
            }
        }
        return map;
    }

    @Override
    public Map<String, String> getStorageByUuid(final String uuid) {
        // Unlike getStorageMessage, the map starts as null and is built only when a row matches,
        // so an unknown uuid and three failed attempts both return null. This variant also adds
        // the row id.
        Map<String, String> map = null;
        int tryCount = TRY_COUNT;
        while (tryCount-- > 0) {
            Connection conn = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try {
                conn = SqliteManager.getInstance().getDBConnection(COLLECTION_NAME);
                String sql = "select * from " + COLLECTION_NAME + " where uuid = ?";
                pstmt = conn.prepareStatement(sql);
                pstmt.setString(1, uuid);
                rs = pstmt.executeQuery();
                if (rs.next()) {
                    map = new HashMap<>();
                    map.put("endpoint", rs.getString("url"));
                    map.put("accesskey", rs.getString("access_key"));
                    final String encryptedSecretKey = rs.getString("secret_key");
                    map.put("secretkey", new String(AESTools.decryptAES256(encryptedSecretKey)));
                    map.put("partsize", String.valueOf(rs.getInt("part_size")));
                    map.put("destType", rs.getString("storage_type"));
                    map.put("remotePath", rs.getString("remote_path"));
                    map.put("uuid", rs.getString("uuid"));
                    map.put("id", rs.getString("id"));
                }
                return map;
            } catch (final Exception ex) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqliteStorageDao.class.getName()));
            } finally {
                SqliteManager.getInstance().closeStmtAndResultSet(pstmt, rs);
                SqliteManager.getInstance().releaseDBConnection(COLLECTION_NAME);
            }
            try {
                TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
                logger.info("Try again after 3 seconds.tryCount=" + tryCount);
            } catch (final Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteStorageDao.class.getName()));
            }
        }
        return map;
    }

    @Override
    public int insertStorage(final Map<String, String> map) {
        // storageId stays 0 when all three attempts fail or no generated key comes back, so 0 is
        // the failure value callers must check.
        int storageId = 0;
        int tryCount = TRY_COUNT;
        while (tryCount-- > 0) {
            Connection conn = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try {
                conn = SqliteManager.getInstance().getDBConnection(COLLECTION_NAME);
                String sql = "insert into " + COLLECTION_NAME + " (url,access_key,secret_key,part_size,storage_type,remote_path,uuid, " +
                        "signer, region, style) values (?,?,?,?,?,?,?,?,?,?)";
                pstmt = conn.prepareStatement(sql);
                pstmt.setString(1, map.get("endpoint"));
                pstmt.setString(2, map.get("accesskey"));
                final String secretkey = map.get("secretkey");
                // The secret key is stored encrypted; getStorageMessage and getStorageByUuid
                // reverse this with decryptAES256.
                pstmt.setString(3, AESTools.encryptAES256(secretkey));
                // partsize must be present and parse as an int. Otherwise Integer.parseInt throws,
                // the attempt is logged and retried, and after three attempts 0 is returned.
                pstmt.setInt(4, Integer.parseInt(map.get("partsize")));
                pstmt.setString(5, map.get("destType"));
                pstmt.setString(6, map.get("remotePath"));
                pstmt.setString(7, map.get("uuid"));
                pstmt.setString(8, map.get("signer"));
                pstmt.setString(9, map.get("region"));
                pstmt.setString(10, map.get("style"));
                pstmt.executeUpdate();
                // The first column of getGeneratedKeys holds the key the driver reports for the
                // row just inserted.
                rs = pstmt.getGeneratedKeys();
                if (rs.next()) {
                    storageId = rs.getInt(1);
                }
                return storageId;
            } catch (final Exception ex) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqliteStorageDao.class.getName()));
            } finally {
                SqliteManager.getInstance().closeStmtAndResultSet(pstmt, rs);
                SqliteManager.getInstance().releaseDBConnection(COLLECTION_NAME);
            }
            try {
                TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
                logger.info("Try again after 3 seconds.tryCount=" + tryCount);
            } catch (final Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteStorageDao.class.getName()));
            }
        }
        return storageId;
    }

    /**
     * Finds or creates a record for an endpoint and access-key pair. Every row matching both is
     * scanned, and the first one whose decrypted secret equals the given secret supplies the id;
     * if none matches, a new row is inserted from the same map. Example: two rows share the url
     * and the access key but only the second decrypts to the given secret, so the loop stops on
     * the second row and returns its id.
     */
    @Override
    public int getStorageId(final Map<String, String> map) {
        int storageId = 0;
        int tryCount = TRY_COUNT;
        while (tryCount-- > 0) {
            Connection conn = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try {
                conn = SqliteManager.getInstance().getDBConnection(COLLECTION_NAME);
                String sql = "select id, secret_key from " + COLLECTION_NAME + " where url = ? and access_key = ?";
                pstmt = conn.prepareStatement(sql);
                pstmt.setString(1, map.get("endpoint"));
                pstmt.setString(2, map.get("accesskey"));
                rs = pstmt.executeQuery();
                // The secret key is stored encrypted with a random iv, so it is compared decrypted.
                while (storageId == 0 && rs.next()) {
                    // map.get("secretkey") must be non-null because equals is called on it; a null
                    // value throws, and that is logged and retried like any other failure.
                    if (map.get("secretkey").equals(new String(AESTools.decryptAES256(rs.getString(2))))) {
                        storageId = rs.getInt(1);
                    }
                }
                if (storageId == 0) {
                    // The lookup statement and its result set are closed before the variables are
                    // reused, because finally closes only what pstmt and rs hold at the end.
                    SqliteManager.getInstance().closeStmtAndResultSet(pstmt, rs);
                    sql = "insert into " + COLLECTION_NAME + " (url, access_key, secret_key, part_size, storage_type, " +
                            "remote_path, uuid, signer, region, style) values (?,?,?,?,?,?,?,?,?,?)";
                    // The insert reuses the connection borrowed for the lookup, so both steps sit
                    // inside one getDBConnection/releaseDBConnection pairing.
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setString(1, map.get("endpoint"));
                    pstmt.setString(2, map.get("accesskey"));
                    pstmt.setString(3, AESTools.encryptAES256(map.get("secretkey")));
                    pstmt.setInt(4, Integer.parseInt(map.get("partsize")));
                    pstmt.setString(5, map.get("destType"));
                    pstmt.setString(6, map.get("remotePath"));
                    pstmt.setString(7, map.get("uuid"));
                    pstmt.setString(8, map.get("signer"));
                    pstmt.setString(9, map.get("region"));
                    pstmt.setString(10, map.get("style"));
                    pstmt.executeUpdate();
                    rs = pstmt.getGeneratedKeys();
                    if (rs.next()) {
                        storageId = rs.getInt(1);
                    }
                }
                return storageId;
            } catch (final Exception ex) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqliteStorageDao.class.getName()));
            } finally {
                SqliteManager.getInstance().closeStmtAndResultSet(pstmt, rs);
                SqliteManager.getInstance().releaseDBConnection(COLLECTION_NAME);
            }
            try {
                TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
                logger.info("Try again after 3 seconds.tryCount=" + tryCount);
            } catch (final Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteStorageDao.class.getName()));
            }
        }
        return storageId;
    }

    /**
     * Overwrites every column of the row whose id is map "id" in a single attempt with no retry.
     * Example: id "5" with a changed endpoint rewrites row 5 and returns 1; a missing row or a
     * failure returns 0.
     */
    @Override
    public int updateStorage(final Map<String, String> map) {
        int count = 0;
        PreparedStatement pstmt = null;
        try {
            final Connection conn = SqliteManager.getInstance().getDBConnection(COLLECTION_NAME);
            String sql = "update " + COLLECTION_NAME + " set url = ?,access_key = ?,secret_key = ?," +
                    "part_size = ?,storage_type = ?,remote_path = ?,uuid = ?, signer = ?, region = ?, style = ? where id = ?";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, map.get("endpoint"));
            pstmt.setString(2, map.get("accesskey"));
            final String secretkey = map.get("secretkey");
            // The secret is re-encrypted on every update, so callers pass it in plaintext, in the
            // same form getStorageMessage returns it.
            pstmt.setString(3, AESTools.encryptAES256(secretkey));
            pstmt.setInt(4, Integer.parseInt(map.get("partsize")));
            pstmt.setString(5, map.get("destType"));
            pstmt.setString(6, map.get("remotePath"));
            pstmt.setString(7, map.get("uuid"));
            pstmt.setString(8, map.get("signer"));
            pstmt.setString(9, map.get("region"));
            pstmt.setString(10, map.get("style"));
            // id must parse as an int; like partsize, a missing or non-numeric value throws before
            // executeUpdate and leaves count at 0.
            pstmt.setInt(11, Integer.parseInt(map.get("id")));
            count = pstmt.executeUpdate();
        } catch (final Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqliteStorageDao.class.getName()));
        } finally {
            // No result set was opened, so only the statement is passed for closing.
            SqliteManager.getInstance().closeStmtAndResultSet(pstmt, null);
            SqliteManager.getInstance().releaseDBConnection(COLLECTION_NAME);
        }
        return count;
    }
}
