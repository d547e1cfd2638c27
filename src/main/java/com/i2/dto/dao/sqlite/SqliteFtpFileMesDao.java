/*
 * Records FTP file transfer state in two SQLite tables reached through SqliteManager under
 * FTP_FILE_DB. ftp_file_path maps each directory path to an integer id. ftp_file_message holds
 * per-file progress, keyed by that id, the file name and the modification time. The constructor
 * creates the tables under a class-wide lock when the existence check fails. getEntity turns the
 * path into an id with getPathId, which inserts unseen paths, then reads the matching row and
 * fills its path back in through getPath. Each method releases the connection in finally and logs
 * SQL errors instead of throwing, so failures show up as null, 0, an empty string or no change.
 */
package com.i2.dto.dao.sqlite;

import com.i2.dto.dao.FtpFileMesDao;
import com.i2.dto.model.FtpFile;
import com.i2.util.I2ExceptionUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SqliteFtpFileMesDao implements FtpFileMesDao {
    private static final Logger logger = LogManager.getLogger(SqliteFtpFileMesDao.class.getName());

    /**
     * Key under which SqliteManager hands out the connection; both tables live behind it, and the
     * constructor also passes it to the existence check.
     */
    private static final String FTP_FILE_DB = "ftp_file_db";
    private static final String FTP_FILE_MESSAGE = "ftp_file_message";
    private static final String FTP_FILE_PATH = "ftp_file_path";
    /**
     * Static, shared by all instances, so only one constructor at a time runs the
     * exists-then-create sequence.
     */
    private static final ReentrantLock LOCK = new ReentrantLock();
    private static final String STR_PATH = "CREATE TABLE ftp_file_path (" +
            " id integer PRIMARY KEY autoincrement," +
            " path varchar (256)" +
            ");";
    /**
     * The message table refers to ftp_file_path through path_id, and modify_time is indexed
     * because lookups and updates filter on it.
     */
    private static final String STR_MESSAGE = "CREATE TABLE ftp_file_message (" +
            " id integer PRIMARY KEY autoincrement," +
            " file_name varchar (128)," +
            " path_id integer default 0," +
            " finish long default 0," +
            " file_size long default 0," +
            " modify_time long default 0," +
            " mark_str varchar (128)," +
            " restart_offect long default 0" +
            ");" +
            "CREATE INDEX idx_ftp_file_message_modify_time ON ftp_file_message (modify_time);";

    public SqliteFtpFileMesDao() {
        LOCK.lock();
        try{
            // The name checked is FTP_FILE_DB; when SqliteUtils reports it missing, the path table
            // script and then the message script are executed.
            if(!SqliteUtils.getInstance().doesTableExist(FTP_FILE_DB)){
                String createSql = STR_PATH;
                Connection conn = null;
                Statement stmt = null;
                try{
                    conn = SqliteManager.getInstance().getDBConnection(FTP_FILE_DB);
                    stmt = conn.createStatement();
                    stmt.execute(createSql);
                    stmt.execute(STR_MESSAGE);
                }catch (Exception e){
                    logger.error("SqliteFtpFileMesDao failed to create table {}", FTP_FILE_DB);
                    logger.error(I2ExceptionUtils.filterExceptionMsg(e,SqliteFtpFileMesDao.class.getName()));
                }finally {
                    SqliteManager.getInstance().closeStmtAndResultSet(stmt,null);
                    SqliteManager.getInstance().releaseDBConnection(FTP_FILE_DB);
                }
            }
        }finally {
            LOCK.unlock();
        }
    }

    @Override
    public void insertFtpFile(FtpFile ftpFile) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = SqliteManager.getInstance().getDBConnection(FTP_FILE_DB);

            // SQLite matches table names without regard to case, so FTP_FILE_MESSAGE reaches
            // ftp_file_message; path_id is expected to come from getPathId.
            String sql = "insert into FTP_FILE_MESSAGE (file_name,path_id,finish,file_size,modify_time,mark_str,restart_offect) " +
                    "values (?,?,?,?,?,?,?)";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, ftpFile.getFileName());
            pstmt.setInt(2, ftpFile.getPathId());
            pstmt.setLong(3, ftpFile.getFinish());
            pstmt.setLong(4, ftpFile.getFileSize());
            pstmt.setLong(5, ftpFile.getModifyTime());
            pstmt.setString(6, ftpFile.getMarkStr());
            pstmt.setLong(7, ftpFile.getRestartOffect());

            pstmt.executeUpdate();
        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex,SqliteFtpFileMesDao.class.getName()));
        } finally {
            SqliteManager.getInstance().closeStmtAndResultSet(pstmt,rs);
            SqliteManager.getInstance().releaseDBConnection(FTP_FILE_DB);
        }
    }

    @Override
    public void updateFtpFile(FtpFile ftpFile) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = SqliteManager.getInstance().getDBConnection(FTP_FILE_DB);

            // The row is identified by modify time, path id and file name together, the same
            // triple getEntity reads by; if none match, nothing changes and no error is raised.
            String sql = "update FTP_FILE_MESSAGE set finish = ?,file_size = ?,mark_str = ?,restart_offect = ? where modify_time = ? and path_id = ? and file_name = ?";
            pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1, ftpFile.getFinish());
            pstmt.setLong(2, ftpFile.getFileSize());
            pstmt.setString(3, ftpFile.getMarkStr());
            pstmt.setLong(4, ftpFile.getRestartOffect());
            pstmt.setLong(5, ftpFile.getModifyTime());
            pstmt.setInt(6, ftpFile.getPathId());
            pstmt.setString(7, ftpFile.getFileName());

            pstmt.executeUpdate();
        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex,SqliteFtpFileMesDao.class.getName()));
        } finally {
            SqliteManager.getInstance().closeStmtAndResultSet(pstmt,null);
            SqliteManager.getInstance().releaseDBConnection(FTP_FILE_DB);
        }
    }

    @Override
    public FtpFile getEntity(String path, String fileName,long modifyTime) {
        // getPathId inserts the path when it is unknown, so even a lookup that finds no file
        // leaves a new ftp_file_path row behind.
        int pathId = getPathId(path);
        // 0 is what getPathId returns when both its select and its insert failed, since
        // AUTOINCREMENT ids start at 1.
        if(pathId <= 0)
            return null;

        FtpFile ftpFile = null;
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = SqliteManager.getInstance().getDBConnection(FTP_FILE_DB);

            String querySql = "SELECT * from " + FTP_FILE_MESSAGE + " where modify_time = ? and path_id = ? and file_name = ?";
            pstmt = conn.prepareStatement(querySql);
            pstmt.setLong(1,modifyTime);
            pstmt.setInt(2,pathId);
            pstmt.setString(3,fileName);

            rs = pstmt.executeQuery();
            // If several rows share the triple, each iteration replaces ftpFile, so the last row
            // returned wins; with no match ftpFile stays null.
            while( rs.next() ){
                ftpFile = new FtpFile();
                ftpFile.setId(rs.getInt("id"));
                ftpFile.setFileName(rs.getString("file_name"));
                ftpFile.setPathId(rs.getInt("path_id"));
                ftpFile.setFinish(rs.getInt("finish"));
                ftpFile.setModifyTime(rs.getLong("modify_time"));
                // The path text is fetched again through getPath, which takes and releases
                // FTP_FILE_DB on its own.
                ftpFile.setPath(getPath(ftpFile.getPathId()));
                ftpFile.setFileSize(rs.getLong("file_size"));
                ftpFile.setMarkStr(rs.getString("mark_str"));
                ftpFile.setRestartOffect(rs.getLong("restart_offect"));
            }
        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex,SqliteFtpFileMesDao.class.getName()));
        } finally {
            SqliteManager.getInstance().closeStmtAndResultSet(pstmt,rs);
            SqliteManager.getInstance().releaseDBConnection(FTP_FILE_DB);
        }
        return ftpFile;
    }

    @Override
    public int getPathId(String path) {
        // Stays 0 when neither the select nor the insert yields an id, which callers treat as not
        // found.
        int pathId = 0;
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = SqliteManager.getInstance().getDBConnection(FTP_FILE_DB);

            String sql = "select id from "+FTP_FILE_PATH + " where path = ?";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, path);
            rs = pstmt.executeQuery();
            if ( rs.next() ) {
                pathId = rs.getInt("id");
            } else {
                // First sight of a path: insert it and read the AUTOINCREMENT id from the
                // generated keys, so the same path later hits the select branch.
                ResultSet result = null;
                sql = "insert into " + FTP_FILE_PATH + " (path) values (?)";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, path);
                    stmt.executeUpdate();
                    result = stmt.getGeneratedKeys();
                    if (result.next()) {
                        pathId =  result.getInt(1);
                    }
                } catch (Exception ex) {
                    logger.error(I2ExceptionUtils.filterExceptionMsg(ex,SqliteFtpFileMesDao.class.getName()));
                } finally {
                    // try-with-resources closes stmt but not the key set, so result is closed here
                    // by hand.
                    if (result != null) {
                        result.close();
                    }
                }
            }

        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex,SqliteFtpFileMesDao.class.getName()));
        } finally {
            SqliteManager.getInstance().closeStmtAndResultSet(pstmt,rs);
            SqliteManager.getInstance().releaseDBConnection(FTP_FILE_DB);
        }

        return pathId;
    }

    @Override
    public void insertPath(String path) {
        // Unlike getPathId, no existence check is made, so calling this for a known path adds
        // another row with the same text.
        try{
            Connection conn = SqliteManager.getInstance().getDBConnection(FTP_FILE_DB);
            String sql = "insert into " + FTP_FILE_PATH + " (path) values (?)";
            try (PreparedStatement psmt = conn.prepareStatement(sql)) {
                psmt.setString(1, path);
                psmt.executeUpdate();
            } catch (Exception ex) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(ex,SqliteFtpFileMesDao.class.getName()));
            }
        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex,SqliteFtpFileMesDao.class.getName()));
        } finally {
            // The statement is closed by try-with-resources, so only the connection needs
            // releasing here.
            SqliteManager.getInstance().releaseDBConnection(FTP_FILE_DB);
        }
    }

    public String getPath(int pathId){
        // An unknown id or a failed query yields the empty string, not null.
        String path = "";
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = SqliteManager.getInstance().getDBConnection(FTP_FILE_DB);

            String sql = "select path from "+FTP_FILE_PATH + " where id = ?";
            pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1, pathId);
            rs = pstmt.executeQuery();
            if ( rs.next() ) {
                path = rs.getString("path");
            }

        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex,SqliteFtpFileMesDao.class.getName()));
        } finally {
            SqliteManager.getInstance().closeStmtAndResultSet(pstmt,rs);
            SqliteManager.getInstance().releaseDBConnection(FTP_FILE_DB);
        }

        return path;
    }
}
