/*
 * Maps paths, optionally paired with a sto_uuid, to integer ids held in the path_mapping SQLite
 * table. Under a process-wide lock, the constructor either creates the table or adds the sto_uuid
 * column to an existing table that lacks it. Each query method borrows the shared connection from
 * SqliteManager and releases it in finally. On any exception it sleeps three seconds and tries
 * again, up to three attempts. getDestPathMappingId and getPathMappingId insert a row when none
 * matches and return its generated id, while getPathMappingIdForSearch only looks. Failures
 * surface as false, null, an empty list or id 0 rather than as exceptions.
 */
package com.i2.dto.dao.sqlite;

import com.i2.dto.dao.PathMappingDao;
import com.i2.dto.model.PathMapping;
import com.i2.util.I2ExceptionUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SqlitePathMappingDao implements PathMappingDao {

    // logger object
    private static final Logger logger = LogManager.getLogger(SqlitePathMappingDao.class.getName());
    /**
     * Static, so constructions of this DAO from any thread create or alter the table one at a
     * time.
     */
    private static final ReentrantLock LOCK = new ReentrantLock();

    // table name
    protected String collectionName = "path_mapping";

    /**
     * Three attempts in all: the loops test tryCount-- > 0, which passes for 3, 2 and 1.
     */
    private static final int TRY_COUNT = 3;
    /**
     * Milliseconds slept after each failed attempt, including the last one, so a call that keeps
     * failing takes at least nine seconds.
     */
    private static final int TRY_SLEEP = 3 * 1000;
    // create table statement
    private static final String TABLE_TEMPLATE = "CREATE TABLE path_mapping"
            + " ( id integer PRIMARY KEY autoincrement, path varchar(64), sto_uuid varchar(64));";

    /**
     * Creates the table when it is missing; otherwise adds sto_uuid when that column is absent.
     * SQL errors in either branch are only logged, so construction itself does not fail on them.
     */
    public SqlitePathMappingDao() {
        LOCK.lock();
        try {
            Statement stmt = null;
            if (!SqliteUtils.getInstance().doesTableExist(collectionName)) {
                // The statement names path_mapping literally, as does every query below, so
                // collectionName and these strings must be changed together.
                String createSql = TABLE_TEMPLATE;
                try {
                    // The connection is released in finally whether creation succeeds or not, and
                    // the statement is closed first.
                    Connection conn = SqliteManager.getInstance().getDBConnection(collectionName);
                    stmt = conn.createStatement();
                    stmt.execute(createSql);
                } catch (Exception e) {
                    logger.error("SqlitePathMappingDao failed to create table " + collectionName);
                    logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqlitePathMappingDao.class.getName()));
                } finally {
                    SqliteManager.getInstance().closeStmtAndResultSet(stmt, null);
                    SqliteManager.getInstance().releaseDBConnection(collectionName);
                }
            } else {
                try {
                    Connection conn = SqliteManager.getInstance().getDBConnection(collectionName);
                    DatabaseMetaData md = conn.getMetaData();
                    // getTables confirms through the driver's metadata that the table is there
                    // before the column check.
                    ResultSet rs = md.getTables(null, null, collectionName, null);
                    // table exist
                    if (rs.next()) {
                        // An empty result means sto_uuid is absent; after the ALTER, existing rows
                        // hold NULL in the new column.
                        rs = md.getColumns(null, null, collectionName, "sto_uuid");
                        // column is not exist
                        if (!rs.next()) {
                            String sql = " alter table path_mapping"
                                    + " add column sto_uuid"
                                    + " varchar(64); ";
                            stmt = conn.createStatement();
                            stmt.execute(sql);
                        }
                    }
                } catch (Exception ex) {
                    logger.error("SqlitePathMappingDao failed to create table " + collectionName);
                    logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqlitePathMappingDao.class.getName()));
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
     * A null mapping returns false at once, without touching the database. Success means
     * executeUpdate reported at least one row; any exception leads to a sleep and another attempt,
     * and to false after three attempts.
     */
    @Override
    public boolean insert(PathMapping mapping) {
        int tryCount = TRY_COUNT;
        while (tryCount-- > 0) {
            if (null == mapping) {
                return false;
            }
            Connection conn = null;
            PreparedStatement psmt = null;
            try {
                conn = SqliteManager.getInstance().getDBConnection(collectionName);
                String sql = "insert into path_mapping (path, sto_uuid) values (?,?)";
                psmt = conn.prepareStatement(sql);
                psmt.setString(1, mapping.getPath());
                psmt.setString(2, mapping.getStoUuid());
                int count = psmt.executeUpdate();
                return count > 0;
            } catch (Exception ex) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqlitePathMappingDao.class.getName()));
            } finally {
                SqliteManager.getInstance().closeStmtAndResultSet(psmt, null);
                SqliteManager.getInstance().releaseDBConnection(collectionName);
            }
            // Reached only after a failed attempt, because a success returns from inside the try.
            // The logged count is already decremented, so it reads 2, then 1, then 0 after the
            // final failure.
            try {
                TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
                logger.info("Try again after 3 seconds." + "tryCount=" + tryCount);
            } catch (Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqlitePathMappingDao.class.getName()));
            }
        }
        return false;
    }

    /**
     * Returns an empty PathMapping with mappingId unset when no row has that id, and null only
     * when all three attempts throw.
     */
    @Override
    public PathMapping getEntityByMappingId(int mappingId) {
        int tryCount = TRY_COUNT;
        while (tryCount-- > 0) {
            Connection conn = null;
            PreparedStatement psmt = null;
            ResultSet rs = null;
            PathMapping pathMapping = new PathMapping();
            try {
                conn = SqliteManager.getInstance().getDBConnection(collectionName);
                String sql = "select * from path_mapping where id = ?";
                psmt = conn.prepareStatement(sql);
                psmt.setInt(1, mappingId);
                rs = psmt.executeQuery();
                if (rs.next()) {
                    // The id is taken from the argument rather than from the row, since the query
                    // matched on it.
                    pathMapping.setMappingId(mappingId);
                    pathMapping.setPath(rs.getString("path"));
                    pathMapping.setStoUuid(rs.getString("sto_uuid"));
                }
                return pathMapping;
            } catch (Exception ex) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqlitePathMappingDao.class.getName()));
            } finally {
                SqliteManager.getInstance().closeStmtAndResultSet(psmt, rs);
                SqliteManager.getInstance().releaseDBConnection(collectionName);
            }
            try {
                TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
                logger.info("Try again after 3 seconds." + "tryCount=" + tryCount);
            } catch (Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqlitePathMappingDao.class.getName()));
            }
        }
        return null;
    }

    /**
     * Collects every row in whatever order the query returns them; when all attempts fail, the
     * list is returned instead of null.
     */
    @Override
    public List<PathMapping> getAllPathMapping() {
        List<PathMapping> list = new ArrayList<>();
        int tryCount = TRY_COUNT;
        while (tryCount-- > 0) {
            Connection conn = null;
            PreparedStatement psmt = null;
            ResultSet rs = null;
            try {
                conn = SqliteManager.getInstance().getDBConnection(collectionName);
                String sql = "select * from path_mapping";
                psmt = conn.prepareStatement(sql);
                rs = psmt.executeQuery();
                while (rs.next()) {
                    PathMapping mapping = new PathMapping();
                    mapping.setMappingId(rs.getInt("id"));
                    mapping.setPath(rs.getString("path"));
                    mapping.setStoUuid(rs.getString("sto_uuid"));
                    list.add(mapping);
                }
                return list;
            } catch (Exception ex) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqlitePathMappingDao.class.getName()));
            } finally {
                SqliteManager.getInstance().closeStmtAndResultSet(psmt, rs);
                SqliteManager.getInstance().releaseDBConnection(collectionName);
            }
            try {
                TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
                logger.info("Try again after 3 seconds." + "tryCount=" + tryCount);
            } catch (Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqlitePathMappingDao.class.getName()));
            }
        }
        return list;
    }

    /**
     * Finds the id for an exact path and sto_uuid pair and inserts the pair when it is absent. A
     * null mapping throws inside the try, so it is tried three times and ends in 0. In SQL, =
     * never matches NULL, so a null path or stoUuid finds no row and inserts a new one on each
     * call.
     */
    @Override
    public int getDestPathMappingId(PathMapping mapping) {
        int tryCount = TRY_COUNT;
        while (tryCount-- > 0) {
            Connection conn = null;
            PreparedStatement psmt = null;
            ResultSet rs = null;
            int id = 0;
            try {
                conn = SqliteManager.getInstance().getDBConnection(collectionName);
                String sql = "select * from path_mapping where path = ? and sto_uuid = ?";
                psmt = conn.prepareStatement(sql);
                psmt.setString(1, mapping.getPath());
                psmt.setString(2, mapping.getStoUuid());
                rs = psmt.executeQuery();
                // The table has no unique constraint, so several rows can match; the first one the
                // query returns is used.
                if (rs.next()) {
                    id = rs.getInt("id");
                } else {
                    // when not found, insert into DB.
                    PreparedStatement pstmt = null;
                    ResultSet result = null;
                    // Insert failures are caught here, so this attempt returns 0 without a retry.
                    try {
                        String sqlInsert = "insert into path_mapping" +
                                " (path,sto_uuid) values (?,?)";
                        pstmt = conn.prepareStatement(sqlInsert);
                        pstmt.setString(1, mapping.getPath());
                        pstmt.setString(2, mapping.getStoUuid());
                        pstmt.executeUpdate();
                        // The generated key is the new autoincrement id; if no key row comes back,
                        // id stays 0.
                        result = pstmt.getGeneratedKeys();
                        if (result.next()) {
                            id = result.getInt(1);
                        }
                    } catch (Exception ex) {
                        logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqlitePathMappingDao.class.getName()));
                    } finally {
                        SqliteManager.getInstance().closeStmtAndResultSet(pstmt, result);
                    }
                }
                return id;
            } catch (Exception ex) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqlitePathMappingDao.class.getName()));
            } finally {
                SqliteManager.getInstance().closeStmtAndResultSet(psmt, rs);
                SqliteManager.getInstance().releaseDBConnection(collectionName);
            }
            try {
                TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
                logger.info("Try again after 3 seconds." + "tryCount=" + tryCount);
            } catch (Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqlitePathMappingDao.class.getName()));
            }
        }
        return 0;
    }

    /**
     * Works like getDestPathMappingId but is keyed on path alone. A row it inserts leaves sto_uuid
     * NULL, so that row never satisfies the path-plus-sto_uuid lookup above.
     */
    @Override
    public int getPathMappingId(String path) {
        int tryCount = TRY_COUNT;
        while (tryCount-- > 0) {
            Connection conn = null;
            PreparedStatement psmt = null;
            ResultSet rs = null;
            try {
                conn = SqliteManager.getInstance().getDBConnection(collectionName);
                // Matches rows whatever their sto_uuid, so a path stored with a uuid by
                // getDestPathMappingId is found here too.
                String sql = "select * from path_mapping where path = ?";
                psmt = conn.prepareStatement(sql);
                psmt.setString(1, path);
                rs = psmt.executeQuery();
                int id = 0;
                if (rs.next()) {
                    id = rs.getInt("id");
                } else {
                    // when not found, insert into DB.
                    PreparedStatement pstmt = null;
                    ResultSet result = null;
                    try {
                        String sqlInsert = "insert into path_mapping" +
                                " (path) values (?)";
                        pstmt = conn.prepareStatement(sqlInsert);
                        pstmt.setString(1, path);
                        pstmt.executeUpdate();
                        result = pstmt.getGeneratedKeys();
                        if (result.next()) {
                            id = result.getInt(1);
                        }
                    } catch (Exception ex) {
                        logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqlitePathMappingDao.class.getName()));
                    } finally {
                        SqliteManager.getInstance().closeStmtAndResultSet(pstmt, result);
                    }
                }
                // SQLite autoincrement ids start at 1, so 0 here means the insert failed or
                // returned no key.
                return id;
            } catch (Exception ex) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqlitePathMappingDao.class.getName()));
            } finally {
                SqliteManager.getInstance().closeStmtAndResultSet(psmt, rs);
                SqliteManager.getInstance().releaseDBConnection(collectionName);
            }
            try {
                TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
                logger.info("Try again after 3 seconds." + "tryCount=" + tryCount);
            } catch (Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqlitePathMappingDao.class.getName()));
            }
        }
        return 0;
    }

    /**
     * Read-only counterpart of getPathMappingId: it returns 0 both for an unknown path and when
     * every attempt fails, so callers cannot tell the two apart.
     */
    @Override
    public int getPathMappingIdForSearch(String path) {
        int tryCount = TRY_COUNT;
        while (tryCount-- > 0) {
            Connection conn = null;
            PreparedStatement psmt = null;
            ResultSet rs = null;
            try {
                conn = SqliteManager.getInstance().getDBConnection(collectionName);
                String sql = "select * from path_mapping where path = ?";
                psmt = conn.prepareStatement(sql);
                psmt.setString(1, path);
                rs = psmt.executeQuery();
                int id = 0;
                if (rs.next()) {
                    id = rs.getInt("id");
                }
                return id;
            } catch (Exception ex) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SqlitePathMappingDao.class.getName()));
            } finally {
                SqliteManager.getInstance().closeStmtAndResultSet(psmt, rs);
                SqliteManager.getInstance().releaseDBConnection(collectionName);
            }
            try {
                TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
                logger.info("Try again after 3 seconds." + "tryCount=" + tryCount);
            } catch (Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqlitePathMappingDao.class.getName()));
            }
        }
        return 0;
    }
}
