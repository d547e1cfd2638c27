/*
 * Writes each file of a directory into an application database when the sync rule enables it. It
 * runs the rule's update SQL once per file, in one batch and one transaction. It returns false on
 * a setup error, an exception or a failed batch entry.
 */
package com.i2.dto.dao;

import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dto.model.SyncRule;
import com.i2.util.I2ExceptionUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppDBOperator {
	private final static Logger logger = LogManager.getLogger(AppDBOperator.class.getName());
	
	private AppDBOperator() {
	}
	
	public static boolean updateMapping(SyncRule rule, DtoDir dtoDir) {
		boolean ret = true;

		// When updates are off or the directory has no files, nothing is done and true is
		// returned.
		if (rule.isAppDBUpEnable() && dtoDir.getFileList() != null && !dtoDir.getFileList().isEmpty()) {
			if (rule.getAppDBType().isEmpty() || rule.getAppDBUpSql().isEmpty()) {
				return false;
			}
			
			DataSource ds = AppDBDataSourceFactory.getDataSourceByType(rule.getAppDBType());
			if (ds == null) {
				return false;
			}
			
			try (Connection conn = ds.getConnection()) {
				conn.setAutoCommit(false);
				
				// The rule's SQL must take two parameters: first the file's destination path, then
				// its full source path.
				try (PreparedStatement ps = conn.prepareStatement(rule.getAppDBUpSql())) {
					Set<DtoFile> fileset = dtoDir.getFileList();
					String[] srcPaths = new String[fileset.size()];
					
					int j = 0;
					for (DtoFile file : fileset) {
						ps.setString(1, file.getDstPath());
						ps.setString(2, file.getFullPath(dtoDir.getDirPath()));
						ps.addBatch();
						// Source paths are kept in batch order so that the result codes below can
						// be matched to files for logging.
						srcPaths[j++] = file.getFullPath(dtoDir.getDirPath());
					}
					
					int[] result = ps.executeBatch();
					// Statement.SUCCESS_NO_INFO -2: success(but number of rows unknown)
					// Statement.EXECUTE_FAILED -3: error indicating failure
					for (j = 0; j < result.length; j++) {
						if (result[j] == -3) {
							ret = false;
							break;
						} else if (result[j] == 0) {
							logger.info("***No record is updated for {}", srcPaths[j]);
						}
					}
					// Commits even after a failed entry, so the rows that succeeded are kept while
					// false is returned.
					conn.commit();
				}
			} catch (Exception e) {
				logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBOperator.class.getName()));
				return false;
			}
		}
		return ret;
	}
}
