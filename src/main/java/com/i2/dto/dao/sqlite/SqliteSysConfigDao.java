/*
 * Keeps name/value configuration pairs in a SQLite table with its own database file, plus a
 * running traffic counter stored as one AES-encrypted JSON value under the name info2key1. The
 * constructor creates the table when its file is missing or empty. getConfigs reads the pairs,
 * while updateTranBytes, syncTraffic and zeroBytes read and rewrite the counter. Each method
 * borrows the table's connection from SqliteManager and releases it in finally. Database errors
 * are logged and turned into an empty map or false rather than thrown.
 */
package com.i2.dto.dao.sqlite;

import com.alibaba.fastjson.JSONObject;
import com.i2.dto.dao.SysConfigDao;
import com.i2.dto.security.AESTools;
import com.i2.dto.security.RSATools;
import com.i2.util.I2ExceptionUtils;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SqliteSysConfigDao implements SysConfigDao {
    private static final Logger logger = LogManager.getLogger(SqliteSysConfigDao.class.getName());

    private static final String COLLECTION_NAME = "sysconfig";
    private static final ReentrantLock LOCK = new ReentrantLock();

    private static final String TABLE_TEMPLATE = "CREATE TABLE " + COLLECTION_NAME + " ( id integer PRIMARY KEY autoincrement, " + "config_name text, config_value text );";

    public SqliteSysConfigDao() {
        // The static lock serializes the check-then-create step across all instances in this
        // process.
        LOCK.lock();
        try {
            // Existence is judged from the database file alone: a present, non-empty file counts
            // as having the table, and no CREATE is run.
            if (!SqliteUtils.getInstance().doesTableExist(COLLECTION_NAME)) {
                String createSql = TABLE_TEMPLATE;
                Connection conn = null;
                Statement stmt = null;
                try {
                    conn = SqliteManager.getInstance().getDBConnection(COLLECTION_NAME);
                    stmt = conn.createStatement();
                    stmt.execute(createSql);
                } catch (Exception e) {
                    // A failed CREATE is only logged, and construction still completes.
                    logger.error("SqliteSysConfigDao failed to create table " + COLLECTION_NAME);
                    logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteSysConfigDao.class.getName()));
                } finally {
                    SqliteManager.getInstance().closeStmtAndResultSet(stmt, null);
                    SqliteManager.getInstance().releaseDBConnection(COLLECTION_NAME);
                }
            }
        } finally {
            LOCK.unlock();
        }
    }

    public String getCollectionName() {
        return COLLECTION_NAME;
    }

    @Override
    public Map<String, String> getConfigs(String configName) {
        Map<String, String> map = new HashMap<>();
        PreparedStatement pstmt = null;
        Connection conn = null;
        ResultSet rs = null;

        try {
            conn = SqliteManager.getInstance().getDBConnection(COLLECTION_NAME);
            String sql = "";
            // A null or empty name selects every row; otherwise only rows with that exact name are
            // read. Duplicate names collapse in the HashMap to whichever row is read last.
            if (null != configName && !configName.isEmpty()) {
                sql = "SELECT config_name, config_value FROM " + COLLECTION_NAME + " WHERE config_name=?";
                pstmt = conn.prepareStatement(sql);
                pstmt.setString(1, configName);
            } else {
                sql = "SELECT config_name, config_value FROM " + COLLECTION_NAME;
                pstmt = conn.prepareStatement(sql);
            }
            rs = pstmt.executeQuery();
            while (rs.next()) {
                map.put(rs.getString("config_name"), rs.getString("config_value"));
            }
        } catch (Exception e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteSysConfigDao.class.getName()));
        } finally {
            SqliteManager.getInstance().closeStmtAndResultSet(pstmt, rs);
            SqliteManager.getInstance().releaseDBConnection(COLLECTION_NAME);
        }
        return map;
    }

    /**
     * Adds toAdd to the stored counter. Example: with a stored total of 100 and toAdd 20, it
     * writes encrypted {"total": "120"} with an UPDATE. With no row, total stays 0, the zero check
     * adds toAdd, and an INSERT creates the row.
     */
    @Override
    public synchronized boolean updateTranBytes(long toAdd) {
        // Zero is a no-op that reports success without touching the database.
        if (toAdd == 0) {
            return true;
        }
        try {
            Connection conn = SqliteManager.getInstance().getDBConnection(COLLECTION_NAME);
            String sql = "SELECT config_name, config_value FROM " + COLLECTION_NAME + " WHERE config_name=?";
            try (
                    PreparedStatement pstmt = conn.prepareStatement(sql)) {
                // info2key1 is the fixed config_name of the counter row, and zeroBytes uses the
                // same name.
                pstmt.setString(1, "info2key1");
                ResultSet rs = pstmt.executeQuery();
                long total = 0L;
                String trafficStr = "";
                boolean insert = true;
                while (rs.next()) {
                    insert = false;
                    String v = rs.getString("config_value");
                    if (!StringUtils.isEmpty(v)) {
                        trafficStr = new String(AESTools.decryptAES256(rs.getString("config_value")), StandardCharsets.UTF_8);
                        JSONObject jObject = JSONObject.parseObject(trafficStr);
                        if (null != jObject) {
                            total = Long.parseLong(jObject.getString("total"));
                        }
                    }
                    // Only positive amounts are added to a stored total, so a negative toAdd takes
                    // effect only when the total comes out as 0.
                    if (toAdd > 0) {
                        total += toAdd;
                    }
                }
                // A total of 0 here means there was no row, an empty value or a stored 0, so toAdd
                // is applied once, even when it is negative.
                if (0L == total) {
                    total += toAdd;
                }

                // The lookup statement is closed before the write statement is prepared on the
                // same connection.
                pstmt.close();

                trafficStr = "{\"total\": \"" + total + "\"}";
                trafficStr = AESTools.encryptAES256(trafficStr);
                String sql1;

                if (insert) {
                    sql1 = "INSERT INTO " + COLLECTION_NAME + "(config_value, config_name) VALUES (?, ?)";
                } else {
                    sql1 = "UPDATE " + COLLECTION_NAME + " SET config_value = ? WHERE config_name=?";
                }

                try (PreparedStatement preparedStatement = conn.prepareStatement(sql1)) {
                    preparedStatement.setString(1, trafficStr);
                    preparedStatement.setString(2, "info2key1");
                    // Success means exactly one row changed; INSERT or UPDATE is chosen by whether
                    // the lookup found any row at all.
                    return preparedStatement.executeUpdate() == 1;
                }
            }
        } catch (Exception e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteSysConfigDao.class.getName()));
        } finally {
            SqliteManager.getInstance().releaseDBConnection(COLLECTION_NAME);
        }
        return false;
    }


    /**
     * Compares the local counter (AES-encrypted JSON) with a remote counter (RSA-encrypted JSON)
     * and raises the local total to the remote total when the remote one is larger; the local
     * total is never lowered. Example: local 100 and remote 150 lead to updateTranBytes(50), so
     * the stored total becomes 150. A remote value that fails to decrypt or parse counts as 0,
     * which leaves the local total unchanged.
     */
    @Override
    public boolean syncTraffic(String localTrafficStr, String remoteTrafficStr) {
        boolean updateLocalFlag = false;
        // This decrypt runs outside any try, so anything it throws reaches the caller; only the
        // steps below it are guarded.
        String localStr = new String(AESTools.decryptAES256(localTrafficStr), StandardCharsets.UTF_8);
        long localTotal = 0L;
        try {
            JSONObject jObject = JSONObject.parseObject(localStr);
            localTotal = Long.parseLong(jObject.getString("total"));
        } catch (Exception ex) {
            logger.error("total is null");
        }

        long remoteTotal = 0L;
        try {
            String remoteStr = new String(RSATools.rsaDecrypt(remoteTrafficStr), StandardCharsets.UTF_8);
            JSONObject jObject = JSONObject.parseObject(remoteStr);
            remoteTotal = Long.parseLong(jObject.getString("total"));
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            logger.error("total is null");
        }

        if (remoteTotal > localTotal || updateLocalFlag) {
            long delta = remoteTotal - localTotal;
            if (delta <= 0L) {
                delta = 1L;
            }
            updateTranBytes(delta);
        }
        // The result is true whether or not an update was made and whether or not its write
        // succeeded.
        return true;
    }

    /**
     * Overwrites the counter with an encrypted total of 0. It only updates, so if no info2key1 row
     * exists nothing is written and false is returned.
     */
    @Override
    public synchronized boolean zeroBytes() {
        PreparedStatement pstmt = null;
        try {
            int total = 0;
            Connection conn = SqliteManager.getInstance().getDBConnection(COLLECTION_NAME);
            String trafficStr = "{\"total\": \"" + total + "\"}";
            trafficStr = AESTools.encryptAES256(trafficStr);
            String upSql = "UPDATE " + COLLECTION_NAME + " SET config_value = ? WHERE config_name=?";
            pstmt = conn.prepareStatement(upSql);
            pstmt.setString(1, trafficStr);
            pstmt.setString(2, "info2key1");
            return pstmt.executeUpdate() == 1;
        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqliteSysConfigDao.class.getName()));
        } finally {
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception ignore) {
                }
            }
            SqliteManager.getInstance().releaseDBConnection(COLLECTION_NAME);
        }
        return false;
    }
}
