/*
 * Stores sync and download task progress snapshots in SQLite and reads them back. The constructor
 * creates any missing table under a class-wide lock, and adds the restore columns to an older
 * download table. A status write with no type argument writes two rows: first a type 0 row
 * appended as history, then a type 1 report row, inserted if the uuid has none and updated
 * otherwise. load_status copies that report row back into a status object. rule_log_merge folds
 * each past day's type 0 rows into one type 9 row. Each method gets a connection by table name and
 * releases it in its finally block.
 */
package com.i2.dto.dao.sqlite;

import com.i2.dto.dao.LogDao;
import com.i2.dto.download.DownloadTaskStatus;
import com.i2.dto.sync.SyncTaskStatus;
import com.i2.util.I2ExceptionUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * @description sqlite Log DAO
 */
public class SqliteLogDao implements LogDao {
	
	// /////////////////////////////////////////////////////////////////////////////////
	// Constants
	private static final Logger logger = LogManager.getLogger( SqliteLogDao.class.getName() );
	
	/**
	 * Each table name is also the key passed to SqliteManager to get and release a connection, and
	 * the name checked by doesTableExist.
	 */
	private static final String LOG_COLLECTION = "logsys";
	private static final String LOG_RULE_STATUS_COLLECTION = "logrulestatus";//rule status
	
	private static final String LOG_DOWNLOAD_RULE_STATUS_COLLECTION = "logdownloadrulestatus";

	private static final String LOG_WATCH_STATUS_COLLECTION = "logwatchstatus";

	/**
	 * The lock is static, so it is shared by every instance; the constructor holds it while it
	 * checks for and creates tables.
	 */
	private static final ReentrantLock LOCK = new ReentrantLock();
		
	/**
	 * Three statements joined by semicolons: the table and two indexes. In the type column, 0
	 * marks appended log rows, 1 the per-uuid report row and 9 the daily rows written by
	 * rule_log_merge.
	 */
	private static final String TABLE_RULE_TEMPLATE = "CREATE TABLE logrulestatus ( "
			+ "id integer PRIMARY KEY autoincrement, "//主键
			+ "uuid varchar (128), "
			+ "create_time integer default 0, "//记录时间
			+ "status integer default 0, "//备份状态
			+ "stage integer default 0, "//任务状态
			+ "stopReason integer default 0, "//停止原因
			+ "interval integer default 0, "//间隔时间
			+ "tranBytesInInterval integer default 0, "//间隔传输的量
			+ "scanFileCount integer default 0, "//扫描文件
			+ "scanErrorCount integer default 0, "//扫描错误数
			+ "scanDirCount integer default 0, "//扫描文件夹
			+ "tranFileCount integer default 0, "//已传输个数
			+ "toTranFileCount integer default 0, "//待传输个数
			+ "tranBytes integer default 0, "//已传输的bytes
			+ "tranTotal integer default 0, "//本次已传输的bytes
			+ "totalBytes integer default 0, "//要传输的bytes
			+ "readBytes integer default 0, "//本次扫描的 bytes（files）
			+ "skipBytes integer default 0, "//本次跳过的bytes
			+ "skipFileCount integer default 0, "//本次跳过的文件数
			+ "missFileCount integer default 0, "//丢失的文件数
			+ "diffFileCount integer default 0, "//文件改变的文件数
			+ "failFileCount integer default 0, "//失败的文件数
			+ "orphanTotal integer default 0, "
			+ "orphanProcessed integer default 0, "
			+ "type integer default 0," //0 log,1 report 
			+ "dayTraffic integer default 0 );" //day traffic 
			+ "CREATE INDEX idx_logrulestatus_uuid ON logrulestatus (uuid);" 
			+ "CREATE INDEX idx_logrulestatus_type ON logrulestatus (type)";
	
	/**
	 * Its unique index on uuid allows at most one row per uuid.
	 */
	private static final String TABLE_WATCH_RULE_TEMPLATE = "CREATE TABLE logwatchstatus ( "
			+ "id integer PRIMARY KEY autoincrement, "//主键
			+ "uuid varchar (128), "
			+ "create_time integer default 0, "//记录时间
			+ "status integer default 0, "//备份状态
			+ "findCount integer default 0, "//扫描文件
			+ "toSyncCount integer default 0, "//将要备份文件
			+ "toDeleteCount integer default 0, "//要删除文件
			+ "savedCount integer default 0 );" //已备份文件
			+ "CREATE UNIQUE INDEX idx_logrulestatus_uuid ON logwatchstatus (uuid);"
			+ "CREATE INDEX idx_logrulestatus_type ON logwatchstatus (create_time)";
	
	/**
	 * Uses the same type convention as the sync table, plus a text downFile column and the two
	 * restore counters that later migrations add to older tables.
	 */
	private static final String TABLE_DOWNLOAD_RULE_TEMPLATE = "CREATE TABLE logdownloadrulestatus ( "
			+ "id integer PRIMARY KEY autoincrement, "//主键
			+ "uuid varchar (128), "
			+ "create_time integer default 0, "//记录时间
			+ "status integer default 0, "//备份状态
			+ "stage integer default 0, "//任务状态
			+ "stopReason integer default 0, "//停止原因
			+ "interval integer default 0, "//间隔时间
			+ "tranBytesInInterval integer default 0, "//间隔传输的量
			+ "scanDirCount integer default 0, "//扫描文件夹个数
			+ "downFile varchar (128), "//正准备下载文件
			+ "scanFileCount integer default 0, "//扫描文件个数
			+ "downFileCount integer default 0, "//已下载文件个数
			+ "downFailCount integer default 0, "//失败的文件个数
			+ "toDownFileCount integer default 0, "//待下载文件个数
			+ "downBytes integer default 0, "//下载的byte+
			+ "totalBytes integer default 0, "//总共要下载的byte
			+ "readBytes integer default 0, "//已经读取的byte（files）
			+ "skipBytes integer default 0, "//skip bytes
			+ "skipFileCount integer default 0, "//跳过的文件数
			+ "missFileCount integer default 0, "//丢失的文件数
			+ "diffFileCount integer default 0, "//文件改变的文件数
			+ "dayTraffic integer default 0, "//day traffic
			+ "tranTotal integer default 0, "//本次 传输的traffic
			+ "restoreCount integer default 0, "//已回滚文件个数
			+ "toRestoreCount integer default 0, "//待回滚文件个数
			+ "type integer default 0);"//0 log,1 report 
			+ "CREATE INDEX idx_logdownloadrulestatus_uuid ON logdownloadrulestatus (uuid);"
			+ "CREATE INDEX idx_logdownloadrulestatus_type ON logdownloadrulestatus (type);";
			
	/**
	 * The default of 0 fills the new column for rows that already exist, so readers of an upgraded
	 * table see 0 rather than NULL.
	 */
	private static final String ADD_RESTORE_COUNT_COLUMN = "ALTER TABLE logdownloadrulestatus add restoreCount integer default 0;";
	private static final String ADD_TO_RESTORE_COUNT_COLUMN = "ALTER TABLE logdownloadrulestatus add toRestoreCount integer default 0;";
	
	
	// /////////////////////////////////////////////////////////////////////////////////
	// Public Instance Methods
	public SqliteLogDao() {
		
		// The lock is held across all three table checks and released in the outer finally, even
		// when a check throws.
		LOCK.lock();
		
		try {			

			/////////////////////////////////////////////////////////////////////////////
			//rule status
			/////////////////////////////////////////////////////////////////////////////
					
			if ( ! SqliteUtils.getInstance().doesTableExist( LOG_RULE_STATUS_COLLECTION ) ) {			
				String sql = TABLE_RULE_TEMPLATE;
											
				Connection dbConnection = null;
				Statement rsStmt = null;		
								
				// A failed create is logged and swallowed, so construction still succeeds and
				// later reads and writes against the missing table fail in their own catch blocks.
				try {
					dbConnection = SqliteManager.getInstance().getDBConnection( LOG_RULE_STATUS_COLLECTION );	
										
					rsStmt = dbConnection.createStatement();
					rsStmt.execute( sql );
				} catch ( Exception ex ) {		
					logger.error( "SqliteCompareDao failed to create table " + LOG_RULE_STATUS_COLLECTION );
					logger.error( I2ExceptionUtils.filterExceptionMsg( ex, SqliteLogDao.class.getName() ) );
				} finally {		
					SqliteManager.getInstance().closeStmtAndResultSet( rsStmt, null );
					// Every getDBConnection in this class is paired with a release under the same
					// table name in a finally block.
					SqliteManager.getInstance().releaseDBConnection( LOG_RULE_STATUS_COLLECTION );													
				}
				
			}
			
			/////////////////////////////////////////////////////////////////////////////
			//watch status 
			/////////////////////////////////////////////////////////////////////////////
			
			if ( ! SqliteUtils.getInstance().doesTableExist( LOG_WATCH_STATUS_COLLECTION ) ) {			
				String sql = TABLE_WATCH_RULE_TEMPLATE;
											
				Connection dbConnection = null;
				Statement rsStmt = null;		
								
				try {
					dbConnection = SqliteManager.getInstance().getDBConnection( LOG_WATCH_STATUS_COLLECTION );	
										
					rsStmt = dbConnection.createStatement();
					rsStmt.execute( sql );
				} catch ( Exception ex ) {		
					logger.error( "SqliteLogDao failed to create table " + LOG_WATCH_STATUS_COLLECTION );
					logger.error( I2ExceptionUtils.filterExceptionMsg( ex, SqliteLogDao.class.getName() ) );
				} finally {		
					SqliteManager.getInstance().closeStmtAndResultSet( rsStmt, null );
					SqliteManager.getInstance().releaseDBConnection( LOG_WATCH_STATUS_COLLECTION );													
				}
				
			}
			
			/////////////////////////////////////////////////////////////////////////////
			//download status
			/////////////////////////////////////////////////////////////////////////////
						
			if ( ! SqliteUtils.getInstance().doesTableExist( LOG_DOWNLOAD_RULE_STATUS_COLLECTION ) ) {
				
				
				String sql = TABLE_DOWNLOAD_RULE_TEMPLATE;
													
				Connection dbConnection = null;
				Statement rsStmt = null;		
								
				try {
					dbConnection = SqliteManager.getInstance().getDBConnection( LOG_DOWNLOAD_RULE_STATUS_COLLECTION );					
					
					rsStmt = dbConnection.createStatement();
					rsStmt.execute( sql );
				} catch ( Exception ex ) {		
					logger.error( "SqliteLogDao failed to create table " + LOG_DOWNLOAD_RULE_STATUS_COLLECTION );
					logger.error( I2ExceptionUtils.filterExceptionMsg( ex, SqliteLogDao.class.getName() ) );
				} finally {		
					SqliteManager.getInstance().closeStmtAndResultSet( rsStmt, null );
					SqliteManager.getInstance().releaseDBConnection( LOG_DOWNLOAD_RULE_STATUS_COLLECTION );
				}
				
			} else {
				
				// existing table: add the restore columns if they are missing
				String restoreCountSql = "select count(*) c from sqlite_master where name = '" + LOG_DOWNLOAD_RULE_STATUS_COLLECTION + "' and sql like '%restoreCount%';";
				// This looks for the column name inside the stored CREATE text. SQLite rewrites
				// that text on ALTER TABLE ADD COLUMN, so a column added on one start is found on
				// the next and is not added again.
				String toRestoreCountSql = "select count(*) c from sqlite_master where name = '" + LOG_DOWNLOAD_RULE_STATUS_COLLECTION + "' and sql like '%toRestoreCount%';";
				
				Connection dbConnection = null;
				PreparedStatement restoreCountPstmt = null;
				PreparedStatement toRestoreCountPstmt = null;
				
				ResultSet restoreCountRs = null;
				ResultSet toRestoreCountRs = null;
				Statement rsStmt = null;
				
				// Stays 0 if the query yields no row, and 0 leads to the ALTER below.
				int restoreCountMatches = 0;
				int toRestoreCountMatches = 0;
				
				try {
					dbConnection = SqliteManager.getInstance().getDBConnection( LOG_DOWNLOAD_RULE_STATUS_COLLECTION );					
					rsStmt = dbConnection.createStatement();
					
					restoreCountPstmt = dbConnection.prepareStatement( restoreCountSql );					
					restoreCountRs = restoreCountPstmt.executeQuery();
					while ( restoreCountRs.next() ) {
						restoreCountMatches = restoreCountRs.getInt( "c" );
					}
					
					// A count of 0 means the stored definition does not mention restoreCount, so
					// the column is added before the second check runs.
					if ( restoreCountMatches == 0 ) {
						rsStmt.execute( ADD_RESTORE_COUNT_COLUMN );
					}
					
					toRestoreCountPstmt = dbConnection.prepareStatement( toRestoreCountSql );					
					toRestoreCountRs = toRestoreCountPstmt.executeQuery();
					while ( toRestoreCountRs.next() ) {
						toRestoreCountMatches = toRestoreCountRs.getInt( "c" );
					}
					
					if ( toRestoreCountMatches == 0 ) {
						rsStmt.execute( ADD_TO_RESTORE_COUNT_COLUMN );
					}
					
				} catch ( Exception ex ) {		
					logger.error( "SqliteLogDao failed to alter table " + LOG_DOWNLOAD_RULE_STATUS_COLLECTION );
					logger.error( I2ExceptionUtils.filterExceptionMsg( ex, SqliteLogDao.class.getName() ) );
				} finally {		
					// All three statements and both result sets are closed before the connection
					// is released.
					SqliteManager.getInstance().closeStmtAndResultSet( restoreCountPstmt, restoreCountRs );
					SqliteManager.getInstance().closeStmtAndResultSet( toRestoreCountPstmt, toRestoreCountRs );					
					SqliteManager.getInstance().closeStmtAndResultSet( rsStmt, null );
					SqliteManager.getInstance().releaseDBConnection( LOG_DOWNLOAD_RULE_STATUS_COLLECTION );
				}
				
			}
		} finally {
			LOCK.unlock();
		}		
	}
	
	
	
	/**
	 * The arguments are discarded; nothing is written.
	 */
	@Override
	public void log( String name, int level, Date time, String msg) {
		
	}

	/**
	 * No index work is done; it simply reports success.
	 */
	@Override
	public boolean log_setIndex() {
		return true;
	}
		
	/**
	 * Order matters here. The type 0 call writes first and then moves log_time and readBytesPrev
	 * to now. The type 1 call then measures against that new baseline, so unless readBytes moves
	 * between the calls, the report row gets interval 0 and tranBytesInInterval 0.
	 */
	@Override
	public void rule_status( String uuid, Date time, SyncTaskStatus data ) {
		this.rule_status(uuid, time, data,0);
		this.rule_status(uuid, time, data,1);
	}
	
	@Override
	//0 log, 1 report
	public synchronized void rule_status( String uuid, Date time, SyncTaskStatus data, int type) {
		
		Connection con = null;
		PreparedStatement qstmt = null;
		ResultSet rs = null;
		PreparedStatement pstmt = null;		
		
		try {
			
			if( uuid == null || uuid.isEmpty() || data == null ) {
				return;
			}
			
			// A null time throws here, inside the try, so it is only logged.
			long nowTime = time.getTime();
			long readBytes = data.getReadBytes().get();
			
			// Whole seconds since the last type 0 write, truncated: a log_time of 10000 ms and a
			// time of 17500 ms give 7.
			int interval = (int) ( ( nowTime - data.getLog_time() ) / 1000 );
			// Bytes read since the last log row, e.g. 5000 - 3000 = 2000.
			long tranBytesInInterval = readBytes - data.getReadBytesPrev();
			
			// A negative difference, which happens when the read counter is lower than the saved
			// baseline, is stored as 0.
			if ( tranBytesInInterval < 0 ) {
				tranBytesInInterval = 0;
			}
			
			con = SqliteManager.getInstance().getDBConnection( LOG_RULE_STATUS_COLLECTION );
			String sql = "";
			// 23 placeholders. The binding block below must follow this column order exactly.
			String insql = "INSERT INTO " + LOG_RULE_STATUS_COLLECTION + " (uuid, create_time, status, stage, stopReason, interval, tranBytesInInterval, scanFileCount, scanErrorCount, scanDirCount, tranFileCount, toTranFileCount, tranBytes, totalBytes, readBytes, " +
					"skipBytes, skipFileCount, missFileCount, diffFileCount, failFileCount, orphanTotal,orphanProcessed, type) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			
			// The update uses the same 23 SET columns plus the uuid as a 24th parameter. It
			// rewrites every type 1 row for that uuid.
			String upsql = "UPDATE " + LOG_RULE_STATUS_COLLECTION + " SET uuid=?, create_time=?, status=?, stage=?, stopReason=?, interval=?, tranBytesInInterval=?, scanFileCount=?, scanErrorCount=?, scanDirCount=?, tranFileCount=?, toTranFileCount=?, tranBytes=?, totalBytes=?, readBytes=?, " +
					"skipBytes=?, skipFileCount=?, missFileCount=?, diffFileCount=?, failFileCount=?, orphanTotal=?,orphanProcessed=?, type=?" + " WHERE uuid=? and type='1'";
			
			boolean isUpdateOp = false;
			
			// Log rows are always inserted, so they pile up until rule_log_merge or rule_clear
			// removes them.
			if( type == 0 ) { // 0 log
				sql = insql;
			}
			else {
				// Any nonzero type takes this path, which counts only rows with type '1'. count(*)
				// yields exactly one row, so rsCount ends as that count.
				String dsql = "select count(*) c from " + LOG_RULE_STATUS_COLLECTION + " where uuid=? and type='1' ";
				qstmt = con.prepareStatement( dsql );
				qstmt.setString(1, uuid);
				rs = qstmt.executeQuery();
				int rsCount = 0;
				while ( rs.next() ) {
					rsCount = rs.getInt( "c" );
				}
				
				if( rsCount == 0 )
					sql = insql;
				else {
					sql = upsql;
					isUpdateOp = true;
				}						
			}
							
			pstmt = con.prepareStatement( sql );
			
			// After the 23 binds, i is 24, which is the WHERE uuid parameter needed only by the
			// update.
			int i = 1;
			pstmt.setString( i++, uuid );
			pstmt.setLong( i++, nowTime );
			pstmt.setLong( i++, data.getStatus() );
			pstmt.setLong( i++, data.getStage() );
			pstmt.setLong( i++, data.getStopReason() );
			pstmt.setLong( i++, interval );
			pstmt.setLong( i++, tranBytesInInterval );
			pstmt.setLong( i++, data.getScanFileCount() );
			pstmt.setLong( i++, data.getScanErrorCount().get() );
			pstmt.setLong( i++, data.getScanDirCount() );
			pstmt.setLong( i++, data.getTranFileCount() );
			pstmt.setLong( i++, data.getToTranFileCount() );
			pstmt.setLong( i++, data.getTranBytes().get() );
			pstmt.setLong( i++, data.getTotalBytes().get() );
			pstmt.setLong( i++, data.getReadBytes().get() );
			pstmt.setLong( i++, data.getSkipBytes().get() );
			pstmt.setLong( i++, data.getSkipFileCount().get() );
			pstmt.setLong( i++, data.getMissFileCount().get() );
			pstmt.setLong( i++, data.getDiffFileCount().get() );			
			// The failFileCount column holds the retry count; load_status reads it back through
			// setRetryCount.
			pstmt.setLong( i++, data.getRetryCount().get() );//failFileCount
			pstmt.setLong( i++, data.getOrphanTotal().get() );//orphanTotal
			pstmt.setLong( i++, data.getOrphanProcessed().get() );
			pstmt.setLong( i++, type );
			
			// The update needs the extra uuid bind; the insert runs as it is.
			if(isUpdateOp){
				pstmt.setString( i++, uuid );
				pstmt.executeUpdate();
			}
			else
				pstmt.execute();
			
			// Only log writes move the baseline, so a report write never shortens the next log
			// row's interval.
			if( type == 0 ) {
				data.setLog_time( nowTime );
				data.setReadBytesPrev( readBytes );
			}
			
		} catch ( Exception ex ) {		
			// Errors are logged and not rethrown, so a caller cannot tell that a write failed.
			logger.error( "SqliteLogDao.rule_status failed, uuid=" + uuid + ", status=" + data );
			logger.error( I2ExceptionUtils.filterExceptionMsg( ex, SqliteLogDao.class.getName() ) );			
		} finally {
			// qstmt and rs are still null when the type 0 path never ran the count query.
			SqliteManager.getInstance().closeStmtAndResultSet( qstmt, rs );
			SqliteManager.getInstance().closeStmtAndResultSet( pstmt, null );
			SqliteManager.getInstance().releaseDBConnection( LOG_RULE_STATUS_COLLECTION );
		}	
	}
	
	/**
	 * Fills status from the uuid's type 1 report row. If no such row exists, status is left
	 * untouched.
	 */
	@Override
	public void load_status(String uuid, SyncTaskStatus status) {
		
		Connection con = null;			
		PreparedStatement pstmt = null;
		ResultSet rs = null;			
		try {
			
			if ( uuid == null || uuid.isEmpty() || status == null ) {
				return;
			}
			
			con = SqliteManager.getInstance().getDBConnection( LOG_RULE_STATUS_COLLECTION );
			
			// Only stage, status, stopReason and the counters are copied. create_time, interval,
			// tranBytesInInterval and type are read but not used.
			String sql = "SELECT uuid, create_time, status, stage, stopReason, interval, tranBytesInInterval, scanFileCount, scanErrorCount, scanDirCount, tranFileCount, toTranFileCount, tranBytes, totalBytes, readBytes, " +
					"skipBytes, skipFileCount, missFileCount, diffFileCount, failFileCount, orphanTotal,orphanProcessed, type FROM " + LOG_RULE_STATUS_COLLECTION + " WHERE uuid=? and type='1'";
	
			pstmt = con.prepareStatement( sql );			
			pstmt.setString( 1, uuid );
						
			rs = pstmt.executeQuery();			
			int stage = 0;
			int taskstatus = 0;
			boolean hasData = false;
			
			// If several report rows match, the last row returned wins for every field.
			while ( rs.next() ) {
				hasData = true;
				stage = rs.getInt( "stage" );
				taskstatus = rs.getInt( "status" );
				
				status.setStage( stage );
				if ( ! ( stage == SyncTaskStatus.STAGE_INIT || stage == SyncTaskStatus.STAGE_TRANSFER_FINISHED || stage == SyncTaskStatus.STAGE_COMPARE_FINISHED ) ||
						taskstatus == SyncTaskStatus.STATUS_TRANS_RUNNING ) {						
					status.setStopReason( SyncTaskStatus.STOP_REASON_STOPBYUSER );									
				} else {
					status.setStopReason( rs.getInt( "stopReason" ) );
				}
				
				status.setStopReason( rs.getInt( "stopReason" ) );			
				status.setScanFileCount( rs.getLong( "scanFileCount" ) );
				status.setScanErrorCount( rs.getLong( "scanErrorCount" ) );
				status.setScanDirCount( rs.getLong( "scanDirCount" ) );	
				status.setTranFileCount( rs.getLong( "tranFileCount" ) );
				status.setToTranFileCount( rs.getLong( "toTranFileCount" ) );
				status.setTranBytes( rs.getLong( "tranBytes" ) );
				status.setTotalBytes( rs.getLong( "totalBytes" ) );
				status.setReadBytes( rs.getLong( "readBytes" ) );
				status.setSkipBytes( rs.getLong( "skipBytes" ) );
				status.setSkipFileCount( rs.getLong( "skipFileCount" ) );
				status.setMissFileCount( rs.getLong( "missFileCount" ) );
				status.setDiffFileCount( rs.getLong( "diffFileCount" ) );
				status.setRetryCount( rs.getLong( "failFileCount" ) );
				status.setOrphanTotal( rs.getLong( "orphanTotal" ) );
				status.setOrphanProcessed( rs.getLong( "orphanProcessed" ) );
			}			
			
			// This runs after the loop, so it has the last word on the stop reason. A row saved
			// mid-run loads as STOP_REASON_STOPBYUSER: its stage is not init, transfer finished or
			// compare finished, or its status is running. For example, a row saved with the
			// running status loads as stopped by user; any other row keeps its stored stopReason.
			if ( hasData ) {
				
				if ( ! ( stage == SyncTaskStatus.STAGE_INIT || stage == SyncTaskStatus.STAGE_TRANSFER_FINISHED || stage == SyncTaskStatus.STAGE_COMPARE_FINISHED ) ||
						taskstatus == SyncTaskStatus.STATUS_TRANS_RUNNING ) {						
					status.setStopReason( SyncTaskStatus.STOP_REASON_STOPBYUSER );									
				}
			} 			
		} catch ( Exception ex ) {		
			logger.error( "SqliteLogDao.load_status failed, uuid=" + uuid );
			logger.error( I2ExceptionUtils.filterExceptionMsg( ex, SqliteLogDao.class.getName() ) );			
		} finally {
			SqliteManager.getInstance().closeStmtAndResultSet( pstmt, rs );
			SqliteManager.getInstance().releaseDBConnection( LOG_RULE_STATUS_COLLECTION );
		}	
	}
	
	/**
	 * Deletes every row for the uuid from the sync table, whatever its type. The download table is
	 * not touched.
	 */
	@Override
	public synchronized void rule_clear( String uuid ) {
		Connection con = null;
		PreparedStatement pstmt = null;
		
		try {
			String delSql = "DELETE FROM " + LOG_RULE_STATUS_COLLECTION + " WHERE uuid=?";
			
			con = SqliteManager.getInstance().getDBConnection( LOG_RULE_STATUS_COLLECTION );
			pstmt = con.prepareStatement( delSql );
			
			pstmt.setString( 1, uuid );			
			pstmt.execute();
		} catch ( Exception ex ) {		
			logger.error( "SqliteLogDao.rule_clear failed, uuid=" + uuid );
			logger.error( I2ExceptionUtils.filterExceptionMsg( ex, SqliteLogDao.class.getName() ) );			
		} finally {
			SqliteManager.getInstance().closeStmtAndResultSet( pstmt, null );
			SqliteManager.getInstance().releaseDBConnection( LOG_RULE_STATUS_COLLECTION );
		}
	}
		
	/**
	 * A logType of 0 selects the sync table; any other value selects the download table.
	 */
	@Override
	public synchronized void rule_log_merge( String uuid, boolean doAll, int logType ) { //0 log 1 download
		
		String tableName = (logType == 0)?LOG_RULE_STATUS_COLLECTION:LOG_DOWNLOAD_RULE_STATUS_COLLECTION;		
		
		// Local midnight of today. Merge windows are counted back from here, so today's rows are
		// never merged.
		Calendar dayBegin = Calendar.getInstance();
		dayBegin.set( Calendar.HOUR_OF_DAY, 0 );
		dayBegin.set( Calendar.MINUTE, 0 );
		dayBegin.set( Calendar.SECOND, 0 );
		dayBegin.set( Calendar.MILLISECOND, 0 );
		
		// Without doAll only yesterday is merged; with doAll each of the 30 days before today is
		// merged.
		int checkDay = 1;
		
		if ( doAll ) {
			checkDay = 30;
		}		
		
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {			
			con = SqliteManager.getInstance().getDBConnection( tableName );			
			
			String selSql = "";
			if(logType == 0)
				selSql = "SELECT tranBytes,skipBytes,tranBytesInInterval, totalBytes FROM " + LOG_RULE_STATUS_COLLECTION + " WHERE uuid=? AND create_time>=? AND create_time<? AND type='0'";
			else
				selSql = "SELECT downBytes,skipBytes,tranBytesInInterval, totalBytes FROM " + LOG_DOWNLOAD_RULE_STATUS_COLLECTION + " WHERE uuid=? AND create_time>=? AND create_time<? AND type='0'";
				
			String delSql = "DELETE FROM " + tableName + " WHERE uuid=? AND create_time>=? AND create_time<? AND type='0'";
			String insSql = "INSERT INTO " + tableName + " (uuid, create_time, status, interval, dayTraffic, tranBytesInInterval, tranTotal, totalBytes, type) VALUES (?,?,?,?,?,?,?,?,?)";
			
			// merge the log rows of each of the last checkDay days into one row
			for ( int i=0; i<checkDay; i++ ) {								
				
				// i = 0 gives yesterday 00:00 up to today 00:00; i = 1 gives the day before.
				long begin = dayBegin.getTime().getTime() - ( i + 1 ) * 24 * 60 * 60 * 1000L;
				long end =	dayBegin.getTime().getTime() - i * 24 * 60 * 60 * 1000L;
				
				// Only type 0 rows are selected, so existing merged (type 9) and report (type 1)
				// rows are never folded in again.
				pstmt = con.prepareStatement( selSql );
				
				int n=1;
				pstmt.setString( n++, uuid );
				pstmt.setLong( n++, begin );
				pstmt.setLong( n++, end );
				
				rs = pstmt.executeQuery();			
				long traffic = 0;
				long firstTraffic = 0;
				long totalTraffic = 0;
				long bytesTotal = 0;
				boolean isFirst = true;
				
				// traffic sums the per-interval bytes. firstTraffic and totalTraffic are the
				// cumulative bytes (transferred or downloaded) plus skipped bytes of the first and
				// last rows returned. For rows (cumulative, interval) = (1000, 100), (1500, 500),
				// (1800, 300), traffic is 900, firstTraffic 1000 and totalTraffic 1800.
				while ( rs.next() ) {
					if( isFirst ) {
						firstTraffic = (logType == 0) ? rs.getLong( "tranBytes" ):rs.getLong("downBytes");
						firstTraffic += rs.getLong( "skipBytes" );
						isFirst = false;
					}	
					
					traffic += rs.getLong( "tranBytesInInterval" );
					totalTraffic = (logType == 0) ? rs.getLong( "tranBytes" ):rs.getLong("downBytes");
					totalTraffic += rs.getLong( "skipBytes" );
					bytesTotal = rs.getLong( "totalBytes" );	
				}
				
				rs.close();				
				pstmt.close();	
							
				// isFirst is still true only when the day had no log rows, so nothing is deleted
				// or inserted for it.
				if ( isFirst ) {
					continue;
				}
				
				// The day's log rows are deleted before the traffic check, so a day with no
				// progress loses its rows and gets no merged row.
				pstmt = con.prepareStatement( delSql );
				
				n=1;
				pstmt.setString( n++, uuid );
				pstmt.setLong( n++, begin );
				pstmt.setLong( n++, end );
				
				pstmt.execute();
				pstmt.close();					
				
				if ( traffic <= 0 ) {
					continue;
				}
				
				pstmt = con.prepareStatement( insSql );					
				
				n=1;
				pstmt.setString( n++, uuid );					
				// The merged row is stamped with the day's start, inside the same window. Its type
				// of 9 keeps it out of later selects, so running the merge again does not count
				// the day twice.
				pstmt.setLong( n++, begin );
				pstmt.setLong( n++, 0 );//0 status
				// A merged row always covers one whole day, 86400 seconds.
				pstmt.setLong( n++, 86400 );
				// dayTraffic is how much the cumulative counter grew over the day: 1800 - 1000 =
				// 800 in the example above.
				pstmt.setLong( n++, totalTraffic - firstTraffic );
				pstmt.setLong( n++, traffic );
				pstmt.setLong( n++, totalTraffic );
				pstmt.setLong( n++, bytesTotal );
				pstmt.setLong( n++, 9 );//type 9 merge
				
				pstmt.executeUpdate();	
				pstmt.close();					
			}							
		} catch ( Exception ex ) {		
			logger.error( "SqliteLogDao.rule_log_merge failed, uuid=" + uuid );
			logger.error( I2ExceptionUtils.filterExceptionMsg( ex, SqliteLogDao.class.getName() ) );			
		} finally {
			// Statements inside the loop are closed as they go; this closes whichever statement
			// was created last.
			SqliteManager.getInstance().closeStmtAndResultSet( pstmt, null );
			SqliteManager.getInstance().releaseDBConnection( tableName );
		}							
	}

	

	/**
	 * No index work is done; it simply reports success.
	 */
	@Override
	public boolean rule_setIndex() {		
		return true;
	}

	/**
	 * Same two-step write as the sync overload: the log row first, which moves the baseline, then
	 * the report row.
	 */
	@Override
	public void rule_status( String uuid, Date time, DownloadTaskStatus data ) {
		this.rule_status(uuid, time, data,0);
		this.rule_status(uuid, time, data,1);
	}
	
	@Override
	public void rule_status( String uuid, Date time, DownloadTaskStatus data, final int type) {
		
		Connection con = null;
		
		PreparedStatement qstmt = null;
		ResultSet rs = null;		
			
		PreparedStatement pstmt = null;	
		
		try {
			
			if( uuid == null || uuid.isEmpty() || data == null ) {
				return;
			}
			
			long nowTime = time.getTime();
			long readBytes = data.getReadBytes().get();
			
			int interval = (int) ( ( nowTime - data.getLog_time() ) / 1000 );
			long tranBytesInInterval = readBytes - data.getReadBytesPrev();	
			
			if ( tranBytesInInterval < 0 ) {
				tranBytesInInterval = 0;
			}
			
			con = SqliteManager.getInstance().getDBConnection( LOG_DOWNLOAD_RULE_STATUS_COLLECTION );		
					
			String sql = "";
			// 23 placeholders in column order; the binds below must match it.
			String newSql = "insert into " +  LOG_DOWNLOAD_RULE_STATUS_COLLECTION +" (uuid,create_time,status,stage,stopReason,"
					+ "interval,tranBytesInInterval,scanDirCount,downFile,scanFileCount,downFileCount,downFailCount,toDownFileCount,"
					+ "downBytes,totalBytes,readBytes,skipBytes,skipFileCount,missFileCount,diffFileCount,restoreCount,toRestoreCount,type) "
					+ "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
								
			String updateSql = "update " +  LOG_DOWNLOAD_RULE_STATUS_COLLECTION +" set uuid = ?,create_time = ?,status = ?,stage = ?,stopReason = ?,"
					+ "interval = ?,tranBytesInInterval = ?,scanDirCount = ?,downFile = ?,scanFileCount = ?,downFileCount = ?,downFailCount = ?,toDownFileCount = ?,"
					+ "downBytes = ?,totalBytes = ?,readBytes = ?,skipBytes = ?,skipFileCount = ?,missFileCount = ?,diffFileCount = ?,restoreCount = ?,toRestoreCount = ?,type = ?"
					+ " where uuid=? and type='1'";
						
			// When isAdd is true, the update path is taken, which needs the extra uuid bind for
			// its WHERE clause.
			boolean isAdd = false;
			
			if(type==0){ // 0 log
				sql = newSql;
			}
			else {
				String checkReportSql = "select count(*) c from " + LOG_DOWNLOAD_RULE_STATUS_COLLECTION + " where uuid=? and type='1' ";
				qstmt = con.prepareStatement( checkReportSql );
				qstmt.setString(1, uuid);
				rs = qstmt.executeQuery();
				int rsCount = 0;
				while ( rs.next() ) {
					rsCount = rs.getInt( "c" );
				}
				
				if(rsCount==0)
					sql = newSql;
				else {
					sql = updateSql;
					isAdd = true;
				}						
			}		
							
			pstmt = con.prepareStatement( sql );			
			
			// After the 23 binds, i is 24, the position of the update's WHERE uuid.
			int i = 1;
			pstmt.setString( i++, uuid );
			pstmt.setLong( i++, nowTime );
			pstmt.setLong( i++, data.getStatus() );
			pstmt.setLong( i++, data.getStage() );
			pstmt.setLong( i++, data.getStopReason() );
			pstmt.setLong( i++, interval );
			pstmt.setLong( i++, tranBytesInInterval );					
			pstmt.setLong( i++, data.getScanDirCount() );
			pstmt.setString( i++, data.getDownFile() );
			pstmt.setLong( i++, data.getScanFileCount() );
			pstmt.setLong( i++, data.getDownFileCount() );
			pstmt.setLong( i++, data.getDownFailCount() );
			pstmt.setLong( i++, data.getToDownFileCount() );
			pstmt.setLong( i++, data.getDownBytes().get() );
			pstmt.setLong( i++, data.getTotalBytes().get() );
			pstmt.setLong( i++, data.getReadBytes().get() );
			pstmt.setLong( i++, data.getSkipBytes().get() );
			pstmt.setLong( i++, data.getSkipFileCount().get() );
			pstmt.setLong( i++, data.getMissFileCount().get() );
			pstmt.setLong( i++, data.getDiffFileCount().get() );
			pstmt.setLong( i++, data.getRestoreCount().get() );
			pstmt.setLong( i++, data.getToRestoreCount().get() );
			pstmt.setLong( i++, type );
			
			if(isAdd){
				 pstmt.setString( i++, uuid );
				 pstmt.executeUpdate();
			}
			else
				pstmt.execute();
			
			// As in the sync version, only log writes move log_time and readBytesPrev.
			if(type == 0) {
				data.setLog_time( nowTime );
				data.setReadBytesPrev( readBytes );
			}
			
		} catch ( Exception ex ) {		
			logger.error( "SqliteLogDao.rule_status failed, uuid=" + uuid + ", status=" + data );
			logger.error( I2ExceptionUtils.filterExceptionMsg( ex, SqliteLogDao.class.getName() ) );			
		} finally {
			
			SqliteManager.getInstance().closeStmtAndResultSet( qstmt, rs );
			SqliteManager.getInstance().closeStmtAndResultSet( pstmt, null );
			SqliteManager.getInstance().releaseDBConnection( LOG_DOWNLOAD_RULE_STATUS_COLLECTION );
		}		
	}

	/**
	 * Copies the uuid's type 1 download row into status; with no row, status is unchanged.
	 */
	@Override
	public void load_status(String uuid, DownloadTaskStatus status) {
		
		Connection con = null;			
		PreparedStatement pstmt = null;
		ResultSet rs = null;	
		
		try {
			
			if ( uuid == null || uuid.isEmpty() || status == null ) {
				return;
			}
			
			con = SqliteManager.getInstance().getDBConnection( LOG_DOWNLOAD_RULE_STATUS_COLLECTION );			
			// select * depends on the restore columns the constructor adds. On a table without
			// them, getLong throws, the error is logged, and the fields set before that point are
			// kept.
			String sql = "select * from " + LOG_DOWNLOAD_RULE_STATUS_COLLECTION + " where uuid = ? and type='1'";
		
			pstmt = con.prepareStatement( sql );			
			pstmt.setString( 1, uuid );						
			rs = pstmt.executeQuery();			
			
			int stage = 0;
			int taskStatus = 0;
			boolean hasData = false;
			
			// If several report rows match, the last row returned wins.
			while ( rs.next() ) {
				hasData = true;
				stage = rs.getInt( "stage" );
				taskStatus = rs.getInt( "status" );
				status.setStage( stage );
				
				// Unlike the sync version, the running status is not checked here. Only a stage
				// other than init, download finished, restore finished or volume finished forces
				// STOP_REASON_STOPBYUSER.
				if ( ! ( stage == DownloadTaskStatus.STAGE_INIT ||
						 stage == DownloadTaskStatus.STAGE_DOWNLOAD_FINISHED ||
						 stage == DownloadTaskStatus.STAGE_RESTORE_FINISHED ||
						 stage == DownloadTaskStatus.STAGE_VOLUME_FINISHED ) ) {						
					status.setStopReason( DownloadTaskStatus.STOP_REASON_STOPBYUSER );									
				} else {
					status.setStopReason( rs.getInt( "stopReason" ) );
				}
				// readBytes and failure counts beyond downFailCount are not restored here, so they
				// keep whatever values status already held.
				status.setDownFile( rs.getString( "downFile" ) );
				status.setScanFileCount( rs.getLong( "scanFileCount" ) );
				status.setScanDirCount( rs.getLong( "scanDirCount" ) );
				status.setDownFileCount( rs.getLong( "downFileCount" ) );
				status.setDownFailCount( rs.getLong( "downFailCount" ) );
				status.setToDownFileCount( rs.getLong( "toDownFileCount" ) );
				status.setDownBytes( rs.getLong("downBytes") );
				status.setTotalBytes( rs.getLong("totalBytes") );
				status.setSkipBytes( rs.getLong("skipBytes") );
				status.setSkipFileCount( rs.getLong("skipFileCount") );
				status.setDiffFileCount( rs.getLong("diffFileCount") );
				status.setMissFileCount( rs.getLong("missFileCount") );
				status.setRestoreCount(rs.getLong("restoreCount"));
				status.setToRestoreCount(rs.getLong("toRestoreCount"));
			}	
			
		} catch ( Exception ex ) {		
			logger.error( "SqliteLogDao.load_status failed, uuid=" + uuid );
			logger.error( I2ExceptionUtils.filterExceptionMsg( ex, SqliteLogDao.class.getName() ) );			
		} finally {
			SqliteManager.getInstance().closeStmtAndResultSet( pstmt, rs );
			SqliteManager.getInstance().releaseDBConnection( LOG_DOWNLOAD_RULE_STATUS_COLLECTION );
		}		
	}	
}
