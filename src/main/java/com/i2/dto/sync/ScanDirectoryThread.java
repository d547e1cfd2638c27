/*
 * Walks each local source directory named by the values of the rule's directory map, using a
 * DtoFtpVisitor. Each walk is recursive or one level deep, as syncTask.isRecursive decides for
 * that path. run creates one DataOperator from the source storage config and passes it to every
 * visitor, then logs the DAO counts whether or not the walk failed. The caller must set toRun to
 * true before run. executeRealTask clears it only after every map entry has been handled.
 */
package com.i2.dto.sync;

import com.i2.dto.dao.FileScanDao;
import com.i2.util.DtoSqliteLogger;
import com.i2.util.I2ExceptionUtils;

import java.io.File;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScanDirectoryThread implements Runnable {
	private FileScanDao scanFileDao = null;
	private static final Logger logger = LogManager.getLogger(ScanDirectoryThread.class.getName());

	private volatile boolean toRun = false;
	private final SyncTask syncTask;
	protected boolean scanRecursive = true;
	protected DataOperator operate;
	/**
	 * Set only while a walk is in progress, so setToRun reaches a visitor only during a walk.
	 */
	protected DtoFtpVisitor visitor = null;

	public ScanDirectoryThread(SyncTask task) {
		this.syncTask = task;
	}

	public boolean isToRun() {
		return toRun;
	}

	public void setToRun(boolean toRun) {
		this.toRun = toRun;
		if (visitor != null) {
			visitor.setToRun(toRun);
		}
	}

	@Override
	public void run() {
		try {

			logger.info(syncTask.getRule().getLogPrefix() + "scanThead to run" + syncTask.getStatus());
			logger.info(syncTask.getRule().getLogPrefix() + "sync maping:" + syncTask.getRule().getDirMap());
			DtoSqliteLogger.log(syncTask.getRule().getRuleId(), 2,
					"scanThead to run:" + syncTask.getRule());

			operate = DataTransferFactory
					.getDataOperator(syncTask.getRule().getSrcStorConfig().getConfigMap());

			operate.setSyncTask(syncTask);
			executeRealTask();
			TimeUnit.MILLISECONDS.sleep(1);
		} catch (Exception ex) {
			logger.error(syncTask.getRule().getLogPrefix()
					+ I2ExceptionUtils.filterExceptionMsg(ex, ScanDirectoryThread.class.getName()));
			syncTask.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);
		}
		logger.info(syncTask.getRule().getLogPrefix() + "scanThead stopped");
		logger.info(syncTask.getRule().getLogPrefix() + "filemapping count=" + syncTask.getFileMappingDao().getCount());
		logger.info(syncTask.getRule().getLogPrefix() + "tran count=" + syncTask.getTransFileDao().getCount());
		logger.info(syncTask.getRule().getLogPrefix() + "retry count=" + syncTask.getRetryDao().getCount());
		logger.info(syncTask.getRule().getLogPrefix() + "Status=" + syncTask.getStatus());
		DtoSqliteLogger.log(syncTask.getRule().getRuleId(), 2,
				"scanThead stopped:" + syncTask.getStatus());
	}

	/**
	 * 遍历目录映射中的各个目录并扫描。
	 */
	protected void executeRealTask() throws Exception {
		// If toRun was never set to true, nothing is scanned and toRun stays false.
		if (toRun) {
			for (Map.Entry<String, String> entry : syncTask.getRule().getDirMap().entrySet()) {
				if (!toRun)
					break;
				final String srcToSync = entry.getValue();
				File file = new File(srcToSync);
				// A source that is a single file is rejected with an error. A path that is neither
				// a file nor a directory, such as a missing one, is skipped without any log.
				if (file.isFile()) {
					logger.error(syncTask.getRule().getLogPrefix() + "File is not supported as source dir: " + file.getPath());
					continue;
				} else if (file.isDirectory()) {
					this.scanRecursive = syncTask.isRecursive(srcToSync);
					Path startingDir = Paths.get(file.getPath());
					visitor = new DtoFtpVisitor(syncTask, operate);
					if (this.scanRecursive) {
						logger.info(syncTask.getRule().getLogPrefix() + "************scan " + startingDir + " recursively............");
						Files.walkFileTree(startingDir, visitor);
					} else {
						logger.info(syncTask.getRule().getLogPrefix() + "************scan " + startingDir + " NO recursive............");
						// A maxDepth of 1 visits only the direct entries of the starting
						// directory. Neither walk passes FOLLOW_LINKS, so symbolic links are not
						// followed.
						Files.walkFileTree(startingDir, EnumSet.noneOf(FileVisitOption.class), 1, visitor);
					}
					visitor.checkStatus();
					visitor = null;
				}
			}

			// Not reached when a walk throws, so after an exception toRun keeps its earlier value.
			this.toRun = false;
		}
	}

	public FileScanDao getScanFileDao() {
		return scanFileDao;
	}

	public void setScanFileDao(FileScanDao scanFileDao) {
		this.scanFileDao = scanFileDao;
	}
}
