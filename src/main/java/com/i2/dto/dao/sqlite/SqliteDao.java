/*
 * Keeps directory records (DtoDir) in a SQLite table named myfile, one database per collection
 * name. A unique index sits on dirpath, and each file list is stored as a blob that holds either
 * plain UTF-8 JSON (z=0) or zipped JSON (z=1). Each database method borrows the collection's
 * connection from the SqliteManager singleton and releases it in a finally block, and many of them
 * retry a failed statement up to three times with a three-second pause. Writes go straight to the
 * table through saveOrUpdate, saveOrMerge and updatePath, or through a queue: saveToCache adds to
 * it, and saveCacheToDB drains it in batched inserts until exit sets exitLoop. setCollectionName
 * must be called first, because every instance method that touches the database uses the stored
 * name, and that call also creates the table when it is missing.
 */
package com.i2.dto.dao.sqlite;

import com.i2.dto.dao.Dao;
import com.i2.dto.model.DtoDir;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SqliteDao implements Dao {

    private static final Logger logger = LogManager.getLogger(SqliteDao.class.getName());

    /**
     * The first statement creates the table with an autoincrement id, dirpath, the list blob, the
     * z flag and dstpath. The z flag defaults to 0, which getFileJsonStr reads as unzipped. The
     * second statement adds a unique index on dirpath, so a second insert of a stored path is
     * rejected by the database.
     */
    private static final String TABLE_TEMPLATE = "CREATE TABLE myfile ( id integer PRIMARY KEY autoincrement, " +
            "dirpath varchar (4000), list blob, z int default 0, dstpath varchar (4000))" +
            ";CREATE UNIQUE INDEX idx_myfile_dirpath ON myfile (dirpath)";
    /**
     * Selects both the database file and the pooled connection used by every query, so it must be
     * set through setCollectionName before any read or write.
     */
    private String collectionName = "";
    public static int MAX_RET = 50000;

    /**
     * When true, JSON lists at least getDocZipSize() characters long are compressed with
     * Utils.zipObject and stored with z=1; when false, every row is written as plain UTF-8 with
     * z=0.
     */
    protected boolean allowZip = true;
    // in case of failure to access db, try again after 3 seconds
    private static final int TRY_COUNT = 3;
    /**
     * The pause also follows the last failed attempt, so a call that fails all three times returns
     * only after about 9 seconds of sleep.
     */
    private static final int TRY_SLEEP = 3000;
    // dirs waiting to be batch-inserted by saveCacheToDB
    private final ConcurrentLinkedQueue<DtoDir> cacheData = new ConcurrentLinkedQueue<>();
    /**
     * Set by exit and cleared by init. It is volatile so the saveCacheToDB loop, when it runs on
     * another thread, sees the change on its next pass.
     */
    protected volatile boolean exitLoop = false;

    public void setCollectionName(String collectionName) {
        // The name is stored even if table creation below fails; the later write paths still
        // create the table through their "no such table" handling.
        this.collectionName = collectionName;
        // create the table if it doesn't exist yet
        if (!SqliteUtils.getInstance().doesTableExist(collectionName)) {
            String createSql = TABLE_TEMPLATE;
            Connection conn = null;
            Statement stmt = null;
            try {
                // The connection is taken for the new name, so the CREATE runs in that
                // collection's own database.
                conn = SqliteManager.getInstance().getDBConnection(collectionName);
                stmt = conn.createStatement();
                stmt.execute(createSql);
            } catch (Exception e) {
                logger.error("SqliteDao.setCollectionName failed to create table " + collectionName);
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteDao.class.getName()));
            } finally {
                SqliteManager.getInstance().closeStmtAndResultSet(stmt, null);
                // Released in finally, so a failed CREATE does not leave the collection's
                // connection held.
                SqliteManager.getInstance().releaseDBConnection(collectionName);
            }
            // This only checks the field name; the unique index itself comes from the second
            // statement of TABLE_TEMPLATE.
            setIndex("dirpath");
        }
    }

    public String getCollectionName() {
        return collectionName;
    }

    @Override
    public boolean renameTo(String to) {
        try {
            // rename file
            File dbFile = new File(SqliteUtils.getInstance().getSqliteDBFile(collectionName));
            File toFile = new File(SqliteUtils.getInstance().getSqliteDBFile(to));
            // An existing target database is removed first so the rename does not collide with it.
            // A failed removal is only logged, and renameDb is still tried.
            if (toFile.exists()) {
                if (!SqliteManager.getInstance().removeDB(to)) {
                    logger.error("Failed to delete file:" + to);
                }
            }
            // Returns renameDb's result; any exception is logged and turned into false.
            return SqliteManager.getInstance().renameDb(collectionName, dbFile, toFile);
        } catch (Exception e) {
            logger.error("SqliteDao.renameTo failed, from=" + collectionName + ", to=" + to);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteDao.class.getName()));
        }
        return false;
    }

    /**
     * Check the index field for sqlite. Only dirpath is allowed.
     *
     * @param fieldName name of the indexed field
     * @return true; throws for any field other than dirpath
     */
    protected boolean setIndex(String fieldName) {
        if (!fieldName.equals("dirpath")) {
            throw new RuntimeException("Index for " + fieldName + " is NOT allowed");
        }
        return true;
    }

    /**
     * Insert or update a DtoDir into database
     *
     * @param dir    dir that has unique dir path
     * @param update if true, update when a stored dir exists, insert otherwise.
     * @return true if exactly one row was written, false otherwise
     */
    @Override
    public boolean saveOrUpdate(DtoDir dir, boolean update) {
        // With update=false the lookup is skipped and an insert is always attempted, which the
        // unique index rejects when the path is already stored.
        return saveOrUpdateInternal(dir.getDirPath(), dir, update);
    }

    /**
     * Get a DtoDir by its dir path
     *
     * @param dirPath dir path
     * @return a DtoDir or null
     */
    @Override
    public DtoDir getDtoDirByPath(String dirPath) {
        // Each pass opens, queries and releases; a failure falls through to a 3-second sleep and
        // the next pass. The post-decrement tests 3, 2 and 1 and stops at 0, so there are at most
        // three passes, and the logged tryCount is the number of passes still left.
        int tryCount = TRY_COUNT;
        while (tryCount-- > 0) {
            DtoDir dir = null;
            Connection conn = null;
            PreparedStatement pstmt = null;
            ResultSet resultSet = null;
            try {
                conn = SqliteManager.getInstance().getDBConnection(collectionName);
                String sql = "select dirpath,list,z,dstpath from myfile where dirpath=?";
                pstmt = conn.prepareStatement(sql);
                pstmt.setString(1, dirPath);
                resultSet = pstmt.executeQuery();
                int count = 0;
                while (resultSet.next()) {
                    // Only the first row becomes a DtoDir. The unique index on dirpath keeps the
                    // count at one, and any extra rows are only logged.
                    if (count == 0) {
                        dir = new DtoDir();
                        dir.setDirPath(resultSet.getString("dirpath"));
                        dir.setDestPath(resultSet.getString("dstpath"));
                        String listStr = getFileJsonStr(resultSet);
                        dir.parseFileJsonString(listStr);
                    }
                    count++;
                }
                if (count > 1) {
                    logger.error("SqliteDao.getDtoDirByPath WARN, dirPath=" + dirPath + ", count=" + count);
                }
                // A missing path returns null at once without retrying, so null means either that
                // no row exists or that three attempts failed.
                return dir;
            } catch (Exception ee) {
                logger.error("SqliteDao.getDtoDirByPath failed, dirPath=" + dirPath);
                logger.error(I2ExceptionUtils.filterExceptionMsg(ee, SqliteDao.class.getName()));
            } finally {
                SqliteManager.getInstance().closeStmtAndResultSet(pstmt, resultSet);
                SqliteManager.getInstance().releaseDBConnection(collectionName);
            }

            try {
                TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
                logger.info("Try again after 3 seconds.tryCount=" + tryCount);
            } catch (Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteDao.class.getName()));
            }
        }
        return null;
    }

    /**
     * Get sub dirs from a certain dir
     *
     * @param path           dir path to start with
     * @param returnFileList if true, FileList and FileFolderList, otherwise not
     * @param resursive      if true, search all sub dirs recursively
     * @param offset         offset
     * @return always null for sqlite
     */
    @Override
    public List<DtoDir> getSubdirsOfDir(String path, boolean returnFileList, boolean resursive, int offset) {
        return null;
    }

    /**
     * Get list of DtoDir
     *
     * @param number number to get
     * @return a list of DtoDir, empty if failed
     */
    @Override
    public List<DtoDir> getDtoDirList(int number) {
        return getDtoDirList(0, number);
    }

    /**
     * Get list of DtoDir
     *
     * @param offset offset
     * @param number number to get
     * @return a list of DtoDir, empty if failed
     */
    @Override
    public List<DtoDir> getDtoDirList(int offset, int number) {
        int tryCount = TRY_COUNT;
        while (tryCount-- > 0) {
            List<DtoDir> retList = new LinkedList<DtoDir>();
            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                conn = SqliteManager.getInstance().getDBConnection(collectionName);
                // Without ORDER BY, SQL gives no guaranteed row order, so paging with growing
                // offsets depends on SQLite returning the scan in the same order each time.
                String sql = "select dirpath,list,z,dstpath from myfile limit ? offset ?";
                stmt = conn.prepareStatement(sql);
                // number fills LIMIT and offset fills OFFSET; for example, offset 100 and number
                // 50 return rows 101 to 150 of the scan.
                stmt.setInt(1, number);
                stmt.setInt(2, offset);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    DtoDir dir = new DtoDir();
                    dir.setDirPath(rs.getString("dirpath"));
                    dir.setDestPath(rs.getString("dstpath"));
                    String listStr = getFileJsonStr(rs);
                    dir.parseFileJsonString(listStr);
                    retList.add(dir);
                }
                // An empty list here means the table has no rows in that range. The immutable
                // empty list after the loop means every attempt failed.
                return retList;
            } catch (Exception e) {
                logger.error("SqliteDao.getDtoDirList failed");
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteDao.class.getName()));
            } finally {
                SqliteManager.getInstance().closeStmtAndResultSet(stmt, rs);
                SqliteManager.getInstance().releaseDBConnection(collectionName);
            }

            try {
                // The same 3-second pause as the other retry loops, written in seconds: 3000 /
                // 1000 = 3.
                TimeUnit.SECONDS.sleep(TRY_SLEEP / 1000L);
                logger.info("Try again after 3 seconds.tryCount= {}", tryCount);
            } catch (Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteDao.class.getName()));
            }
        }
        return Collections.emptyList();
    }

    /**
     * Get dir paths
     *
     * @param number max number of dir paths to return
     * @return a list of dir path, empty if failed
     */
    @Override
    public List<String> getDirPathList(int number) {
        int tryCount = TRY_COUNT;
        while (tryCount-- > 0) {
            List<String> retList = new LinkedList<String>();
            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                conn = SqliteManager.getInstance().getDBConnection(collectionName);
                // Only the path column is read, so no blob is decoded or unzipped.
                String sql = "select dirpath from myfile limit ?";
                stmt = conn.prepareStatement(sql);
                stmt.setInt(1, number);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    retList.add(rs.getString("dirpath"));
                }
                return retList;
            } catch (Exception e) {
                logger.error("SqliteDao.getDirPathList failed");
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteDao.class.getName()));
            } finally {
                SqliteManager.getInstance().closeStmtAndResultSet(stmt, rs);
                SqliteManager.getInstance().releaseDBConnection(collectionName);
            }

            try {
                TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
                logger.info("Try again after 3 seconds.tryCount=" + tryCount);
            } catch (Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteDao.class.getName()));
            }
        }
        return Collections.emptyList();
    }

    /**
     * Get row count
     *
     * @return row count or -1
     */
    @Override
    public long getCount() {
        // This method has no retry loop: a single failed attempt leaves ret at -1, which callers
        // can tell apart from an empty table's 0.
        long ret = -1;
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = SqliteManager.getInstance().getDBConnection(collectionName);
            String sql = "select count(*) c from myfile";
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                // The count is read as an int and widened to long on assignment.
                ret = rs.getInt("c");
            }
        } catch (Exception e) {
            logger.error("SqliteDao.getCount failed :" + collectionName);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteDao.class.getName()));
        } finally {
            SqliteManager.getInstance().closeStmtAndResultSet(stmt, rs);
            SqliteManager.getInstance().releaseDBConnection(collectionName);
        }
        return ret;
    }

    /**
     * Delete a DtoDir by its directory path
     *
     * @param dirPath dir path to delete
     * @return true if successfully deleted, false otherwise
     */
    @Override
    public boolean deleteByPath(String dirPath) {
        int tryCount = TRY_COUNT;
        while (tryCount-- > 0) {
            Connection conn = null;
            PreparedStatement pstmt = null;
            try {
                conn = SqliteManager.getInstance().getDBConnection(collectionName);
                String sql = "delete from myfile where dirpath=?";
                pstmt = conn.prepareStatement(sql);
                pstmt.setString(1, dirPath);
                // Deleting a path that is not stored affects zero rows and returns false at once,
                // without retrying; only an exception leads to another attempt.
                return pstmt.executeUpdate() == 1;
            } catch (Exception e) {
                logger.error("SqliteDao.deleteByPath failed, dirPath=" + dirPath);
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteDao.class.getName()));
            } finally {
                SqliteManager.getInstance().closeStmtAndResultSet(pstmt, null);
                SqliteManager.getInstance().releaseDBConnection(collectionName);
            }

            try {
                TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
                logger.info("Try again after 3 seconds.tryCount=" + tryCount);
            } catch (Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteDao.class.getName()));
            }
        }
        return false;
    }

    public boolean deleteCollection() {
        // Removes this collection's whole database through SqliteManager, not just its rows.
        return SqliteManager.getInstance().removeDB(collectionName);
    }

    /**
     * Delete all sqlite files under DB dir whose name starts with the prefix
     *
     * @return true, false if an exception occurred
     */
    public static boolean deleteCollectionByNameStartWith(String prefix) {
        try {
            File dbDir = new File(SqliteUtils.getInstance().getSqliteDBDir());
            // Entries are file names in the database directory. Each name starting with prefix is
            // passed to removeDB as a collection name, and its result is ignored, so true only
            // means no exception was thrown.
            String[] files = dbDir.list();
            // File.list returns null when the directory is missing or cannot be read; nothing is
            // removed and true is still returned.
            if (files != null) {
                for (String tableName : files) {
                    if (tableName.startsWith(prefix)) {
                        SqliteManager.getInstance().removeDB(tableName);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteDao.class.getName()));
        }
        return false;
    }

    @Override
    public boolean updatePath(String oldPath, DtoDir dtoDir) {
        // The row is renamed in place, so it keeps its position for a caller paging through the table.
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = SqliteManager.getInstance().getDBConnection(collectionName);
            pstmt = conn.prepareStatement("UPDATE myfile SET dirpath=? WHERE dirpath=?");
            pstmt.setString(1, dtoDir.getDirPath());
            pstmt.setString(2, oldPath);
            // Zero affected rows means oldPath is not stored, and the method returns false without
            // writing anything. A new path that is already stored violates the unique index and
            // ends in the catch, which also returns false.
            if (pstmt.executeUpdate() != 1) {
                return false;
            }
        } catch (Exception e) {
            logger.error("SqliteDao.updatePath failed, oldPath=" + oldPath);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteDao.class.getName()));
            return false;
        } finally {
            SqliteManager.getInstance().closeStmtAndResultSet(pstmt, null);
            // The connection is released before saveOrUpdateInternal, which takes it again for
            // itself.
            SqliteManager.getInstance().releaseDBConnection(collectionName);
        }
        // After the rename, the row exists under the new path, so the update branch rewrites its
        // list, z and dstpath in place instead of inserting a second row.
        return saveOrUpdateInternal(dtoDir.getDirPath(), dtoDir, true);
    }

    // common method for getting file json string
    private String getFileJsonStr(ResultSet resultSet) throws Exception {
        // z selects the decoding. 0 or a negative value means the blob is UTF-8 JSON, 1 means
        // Utils.zipObject wrote it and it is unzipped, and any other positive value leaves the
        // empty string.
        String listStr = "";
        int z = resultSet.getInt("z");
        byte[] data = resultSet.getBytes("list");
        if (z > 0) {
            if (z == 1) {
                listStr = Utils.unzipObject(data);
            }
        } else {
            listStr = new String(data, StandardCharsets.UTF_8);
        }
        return listStr;
    }

    /**
     * Save or update a DtoDir into database
     *
     * @param dirPath dir path
     * @param dir     dir
     * @param update  if true, update if exists, insert otherwise; if false, always insert
     * @return true if exactly one row was written, false otherwise
     */
    private boolean saveOrUpdateInternal(String dirPath, DtoDir dir, boolean update) {
        // Same three-pass retry as getDtoDirByPath, with a 3-second sleep after each failed pass.
        int tryCount = TRY_COUNT;
        while (tryCount-- > 0) {
            Connection conn = null;
            PreparedStatement pstmt = null;
            DtoDir storedDir = null;
            try {
                if (update) {
                    // The lookup runs its own connection and retry loop before this method takes
                    // the connection. If all of its attempts fail it returns null, and the code
                    // below then inserts.
                    storedDir = getDtoDirByPath(dir.getDirPath());
                }
                conn = SqliteManager.getInstance().getDBConnection(collectionName);
                int zipped = 0;
                byte[] data = null;
                String listStr = dir.getFileJsonString();
                // The threshold is compared against the character length, not the byte count. For
                // example, if getDocZipSize() returned 1024, a 1500-character list would be zipped
                // with z=1 and a 300-character list would be stored as bytes with z=0.
                if (allowZip && listStr.length() >= SqliteManager.getInstance().getDocZipSize()) {
                    data = Utils.zipObject(listStr);
                    zipped = 1;
                } else {
                    data = listStr.getBytes(StandardCharsets.UTF_8);
                }
                // storedDir is null either because update was false or because no row exists for
                // the path; both cases insert.
                if (storedDir == null) {
                    String insertSql = "INSERT INTO myfile (dirpath,list,z,dstpath) VALUES (?, ?, ?, ?)";
                    pstmt = conn.prepareStatement(insertSql);
                    pstmt.setString(1, dir.getDirPath());
                    pstmt.setBytes(2, data);
                    pstmt.setInt(3, zipped);
                    pstmt.setString(4, dir.getDestPath());
                } else {
                    String updateSql = "UPDATE myfile SET list=?, z=?, dstpath=? WHERE dirpath=?";
                    pstmt = conn.prepareStatement(updateSql);
                    pstmt.setBytes(1, data);
                    pstmt.setInt(2, zipped);
                    pstmt.setString(3, dir.getDestPath());
                    pstmt.setString(4, dir.getDirPath());
                }
                // Success means exactly one affected row, and the unique index on dirpath means an
                // update can match at most one.
                return pstmt.executeUpdate() == 1;
            } catch (Exception ee) {
                logger.error("SqliteDao.saveOrUpdateInternal failed, dirPath=" + dir.getDirPath());
                logger.error(I2ExceptionUtils.filterExceptionMsg(ee, SqliteDao.class.getName()));
                // When the database exists but the table does not, the table is created on the
                // same connection. The write itself is retried on the next pass, after the usual
                // sleep.
                if (ee.getMessage() != null && ee.getMessage().contains("no such table: myfile")) {
                    Statement stmt = null;
                    try {
                        if (conn == null) {
                            // Throwing here sends the missing-connection case into the catch
                            // below, where it is only logged.
                            throw new NullPointerException();
                        }
                        String createSql = TABLE_TEMPLATE;
                        stmt = conn.createStatement();
                        stmt.execute(createSql);
                    } catch (Exception e) {
                        logger.error("SqliteDao.setCollectionName failed to create table " + collectionName);
                        logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteDao.class.getName()));
                    } finally {
                        SqliteManager.getInstance().closeStmtAndResultSet(stmt, null);
                    }
                }
            } finally {
                SqliteManager.getInstance().closeStmtAndResultSet(pstmt, null);
                SqliteManager.getInstance().releaseDBConnection(collectionName);
            }
            try {
                TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
                logger.info("Try again after 3 seconds.tryCount=" + tryCount);
            } catch (Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteDao.class.getName()));
            }
        }
        return false;
    }

    @Override
    public List<DtoDir> getDtoDirsByPath(String dirPath, int index, int rows) {
        int tryCount = TRY_COUNT;
        List<DtoDir> dirs = new ArrayList<>();
        while (tryCount-- > 0) {
            DtoDir dir = null;
            Connection conn = null;
            PreparedStatement pstmt = null;
            ResultSet resultSet = null;
            try {
                conn = SqliteManager.getInstance().getDBConnection(collectionName);
                // The pattern dirPath + "%" matches every path that starts with dirPath, and a %
                // or _ inside dirPath also acts as an SQL LIKE wildcard. SQLite's "limit a,b"
                // skips a rows and returns b, so index 20 and rows 10 return matches 21 to 30.
                String sql = "select dirpath,list,z,dstpath from myfile where dirpath like ? limit ?,?";
                pstmt = conn.prepareStatement(sql);
                pstmt.setString(1, dirPath + "%");
                pstmt.setInt(2, index);
                pstmt.setInt(3, rows);
                resultSet = pstmt.executeQuery();
                while (resultSet.next()) {
                    dir = new DtoDir();
                    dir.setDirPath(resultSet.getString("dirpath"));
                    dir.setDestPath(resultSet.getString("dstpath"));
                    String listStr = getFileJsonStr(resultSet);
                    dir.parseFileJsonString(listStr);
                    dirs.add(dir);
                }
                return dirs;
            } catch (Exception ee) {
                logger.error("SqliteDao.getDtoDirByPath failed, dirPath=" + dirPath);
                logger.error(I2ExceptionUtils.filterExceptionMsg(ee, SqliteDao.class.getName()));
            } finally {
                SqliteManager.getInstance().closeStmtAndResultSet(pstmt, resultSet);
                SqliteManager.getInstance().releaseDBConnection(collectionName);
            }

            try {
                TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
                logger.info("Try again after 3 seconds.tryCount=" + tryCount);
            } catch (Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteDao.class.getName()));
            }
        }
        // After three failed attempts this returns null rather than an empty list, so callers must
        // check for null.
        return null;
    }

    @Override
    public long getDirCountByPath(String dirPath) {
        int tryCount = TRY_COUNT;
        long count = 0;
        while (tryCount-- > 0) {
            Connection conn = null;
            PreparedStatement pstmt = null;
            ResultSet resultSet = null;
            try {
                conn = SqliteManager.getInstance().getDBConnection(collectionName);
                // Uses the same prefix pattern as getDtoDirsByPath, so its result is the total
                // number of rows that paging through that method can reach.
                String sql = "select count(1) c from myfile where dirpath like ?";
                pstmt = conn.prepareStatement(sql);
                pstmt.setString(1, dirPath + "%");
                resultSet = pstmt.executeQuery();
                while (resultSet.next()) {
                    count = resultSet.getLong("c");
                }
                return count;
            } catch (Exception ee) {
                logger.error("SqliteDao.getDtoDirByPath failed, dirPath=" + dirPath);
                logger.error(I2ExceptionUtils.filterExceptionMsg(ee, SqliteDao.class.getName()));
            } finally {
                SqliteManager.getInstance().closeStmtAndResultSet(pstmt, resultSet);
                SqliteManager.getInstance().releaseDBConnection(collectionName);
            }

            try {
                TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
                logger.info("Try again after 3 seconds.tryCount=" + tryCount);
            } catch (Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteDao.class.getName()));
            }
        }
        // After three failures count is still 0, the same value returned for a prefix with no
        // matches.
        return count;
    }

    @Override
    public boolean saveOrMerge(DtoDir dir, boolean merge) {
        // merge=true folds the stored file list into dir before writing; merge=false always
        // inserts.
        return saveOrMergeInternal(dir.getDirPath(), dir, merge);
    }

    // merge logic
    private boolean saveOrMergeInternal(String dirPath, DtoDir dir, boolean merge) {
        int tryCount = TRY_COUNT;
        while (tryCount-- > 0) {
            Connection conn = null;
            PreparedStatement pstmt = null;
            DtoDir storedDir = null;
            try {
                if (merge) {
                    storedDir = getDtoDirByPath(dir.getDirPath());
                    if (storedDir != null) {
                        if (!storedDir.getFileList().isEmpty()) {
                            // The stored entries are appended to dir's own file list, so the
                            // caller's DtoDir is modified and the merged list is what gets
                            // written.
                            dir.getFileList().addAll(storedDir.getFileList());
                        }
                    }
                }
                conn = SqliteManager.getInstance().getDBConnection(collectionName);
                int zipped = 0;
                byte[] data = null;
                String listStr = dir.getFileJsonString();
                if (allowZip && listStr.length() >= SqliteManager.getInstance().getDocZipSize()) {
                    data = Utils.zipObject(listStr);
                    zipped = 1;
                } else {
                    data = listStr.getBytes(StandardCharsets.UTF_8);
                }
                // Only a stored row found during the merge step leads to UPDATE. With merge=false,
                // or with no stored row, the dir is inserted.
                if (storedDir == null) {
                    String insertSql = "INSERT INTO myfile (dirpath,list,z,dstpath) VALUES (?, ?, ?, ?)";
                    pstmt = conn.prepareStatement(insertSql);
                    pstmt.setString(1, dir.getDirPath());
                    pstmt.setBytes(2, data);
                    pstmt.setInt(3, zipped);
                    pstmt.setString(4, dir.getDestPath());
                } else {
                    String updateSql = "UPDATE myfile SET list=?, z=?, dstpath=? WHERE dirpath=?";
                    pstmt = conn.prepareStatement(updateSql);
                    pstmt.setBytes(1, data);
                    pstmt.setInt(2, zipped);
                    pstmt.setString(3, dir.getDestPath());
                    pstmt.setString(4, dir.getDirPath());
                }
                return pstmt.executeUpdate() == 1;
            } catch (Exception ee) {
                logger.error("SqliteDao.saveOrUpdateInternal failed, dirPath=" + dir.getDirPath());
                logger.error(I2ExceptionUtils.filterExceptionMsg(ee, SqliteDao.class.getName()));
                // Same table recovery as saveOrUpdateInternal: the table is created on the open
                // connection, and the write is tried again on the next pass.
                if (ee.getMessage() != null && ee.getMessage().contains("no such table: myfile")) {
                    Statement stmt = null;
                    try {
                        if (conn == null) {
                            throw new NullPointerException();
                        }
                        String createSql = TABLE_TEMPLATE;
                        stmt = conn.createStatement();
                        stmt.execute(createSql);
                    } catch (Exception e) {
                        logger.error("SqliteDao.setCollectionName failed to create table " + collectionName);
                        logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteDao.class.getName()));
                    } finally {
                        SqliteManager.getInstance().closeStmtAndResultSet(stmt, null);
                    }
                }
            } finally {
                SqliteManager.getInstance().closeStmtAndResultSet(pstmt, null);
                SqliteManager.getInstance().releaseDBConnection(collectionName);
            }
            try {
                TimeUnit.MILLISECONDS.sleep(TRY_SLEEP);
                logger.info("Try again after 3 seconds.tryCount=" + tryCount);
            } catch (Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteDao.class.getName()));
            }
        }
        return false;
    }

    /**
     * Consumer for saveToCache. It holds one connection until exitLoop is set and inserts up to
     * 2000 queued dirs per batch. A failed batch, such as a duplicate dirpath hitting the unique
     * index, is logged and the loop goes on. Any other exception ends the loop; the queue is then
     * cleared, dropping dirs not yet written. Always returns false.
     */
    @Override
    public boolean saveCacheToDB() {
        Connection conn = null;
        try {
            conn = SqliteManager.getInstance().getDBConnection(collectionName);
            while (!exitLoop) {
                DtoDir dir = null;
                // A fresh statement is prepared on each pass and closed by try-with-resources once
                // its batch has run.
                String insertSql = "INSERT INTO myfile (dirpath,list,z,dstpath) VALUES (?, ?, ?, ?)";
                try (PreparedStatement pstmt = conn.prepareStatement(insertSql)) {
                    int cnt = 0;
                    // For example, with 4500 dirs queued the passes insert 2000, 2000 and then
                    // 500; only the last pass empties the queue, which leaves dir null and leads
                    // to the 2-second sleep.
                    for (; cnt < 2000; ++cnt) {
                        dir = cacheData.poll();
                        if (dir == null) {
                            break;
                        }
                        int zipped = 0;
                        byte[] data = null;
                        String listStr = dir.getFileJsonString();
                        // Rows are encoded the same way as in saveOrUpdateInternal, so
                        // getFileJsonStr reads them back unchanged.
                        if (allowZip && listStr.length() >= SqliteManager.getInstance().getDocZipSize()) {
                            data = Utils.zipObject(listStr);
                            zipped = 1;
                        } else {
                            data = listStr.getBytes(StandardCharsets.UTF_8);
                        }
                        pstmt.setString(1, dir.getDirPath());
                        pstmt.setBytes(2, data);
                        pstmt.setInt(3, zipped);
                        pstmt.setString(4, dir.getDestPath());
                        pstmt.addBatch();
                    }
                    if (cnt > 0) {
                        try {
                            // A failed batch is only logged; the dirs already polled for it are
                            // not put back in the queue.
                            pstmt.executeBatch();
                        } catch (SQLException e) {
                            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteDao.class.getName()));
                        }
                        pstmt.clearBatch();
                    }
                }
                // dir is null only when poll found the queue empty, so after a full batch of 2000
                // the loop starts the next pass at once without sleeping.
                if (dir == null) {
                    TimeUnit.SECONDS.sleep(2);
                }
            }
        } catch (Exception ee) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ee, SqliteDao.class.getName()));
            // A missing table is created here, but the loop has already ended, so no more batches
            // run in this call.
            if (ee.getMessage() != null && ee.getMessage().contains("no such table: myfile")) {
                Statement stmt = null;
                try {
                    if (conn == null) {
                        throw new NullPointerException();
                    }
                    String createSql = TABLE_TEMPLATE;
                    stmt = conn.createStatement();
                    stmt.execute(createSql);
                } catch (Exception e) {
                    logger.error("SqliteDao.setCollectionName failed to create table " + collectionName);
                    logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteDao.class.getName()));
                } finally {
                    SqliteManager.getInstance().closeStmtAndResultSet(stmt, null);
                }
            }
        } finally {
            SqliteManager.getInstance().releaseDBConnection(collectionName);
        }
        // This also runs after a normal stop through exitLoop, so dirs added to the queue after
        // the last batch are discarded.
        cacheData.clear();
        return false;
    }

    @Override
    public boolean saveToCache(DtoDir dir, boolean merge) {
        // Only enqueues the dir; nothing reaches the database until saveCacheToDB polls it, and a
        // duplicate dirpath is only rejected when its batch runs.
        cacheData.add(dir);
        return true;
    }

    @Override
    public void exit(boolean im) {
        // With im false, this waits in 1-second steps until the consumer has polled every queued
        // dir; the consumer still finishes its current batch before it sees exitLoop. With im
        // true, the loop stops after its current pass, and the clear in saveCacheToDB drops
        // whatever is left.
        if (!im) {
            while (!cacheData.isEmpty()) {
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    logger.error(I2ExceptionUtils.filterExceptionMsg(e, SqliteDao.class.getName()));
                }
            }
        }
        exitLoop = true;
    }

    @Override
    public void init() {
        // Must run before saveCacheToDB is started again after exit; otherwise the loop body never
        // runs and the queue is simply cleared.
        exitLoop = false;
    }
}
