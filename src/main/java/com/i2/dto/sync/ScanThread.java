/*
 * Scans the local source paths given by the keys of the rule's directory map and records their
 * file lists through DtoVisitor. Directories are walked with Files.walkFileTree. Single files are
 * grouped by parent directory and saved after all entries, with the entry's value as the
 * destination path. run can reset a per-rule upload cache queue first. It takes its operator from
 * the target config when compare is needed and from the global SyncConfig otherwise, and it sets
 * the scan-running status bit before the scan and clears it afterwards. The static scanFile
 * classifies one file against its earlier record as new, updated, the same, or retry.
 */
package com.i2.dto.sync;

import com.i2.dto.Constants;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.util.DtoSqliteLogger;
import com.i2.util.FileUtil;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SyncConfig;

import java.io.File;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 源目录扫描线程。
 *
 */
public class ScanThread implements Runnable {
	private static final Logger logger = LogManager.getLogger(ScanThread.class.getName());

	/**
	 * Must be set to true before run; otherwise executeRealTask scans nothing.
	 */
	protected volatile boolean toRun = false;
	protected SyncTask syncTask = null;
	protected DataOperator dataOperator = null;
	protected boolean scanRecursive = true;
	protected DtoVisitor visitor = null;

	public ScanThread(SyncTask task) {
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
            /*开启上传数据缓存*/
            if (syncTask.getUploadCacheData() == 1) {
            	ConcurrentLinkedQueue<DtoDir> clq = new ConcurrentLinkedQueue<DtoDir>();
            	ConcurrentLinkedQueue<DtoDir> m = CacheDataManager.GetInstance().transDataMap.get(syncTask.getRule().getRuleId());
            	if (m != null) {
            		m.clear();
            		m = null;
            	}
            	CacheDataManager.GetInstance().transDataMap.put(syncTask.getRule().getRuleId(), clq);
            	CacheDataManager.GetInstance().queueSizeMap.put(syncTask.getRule().getRuleId(), new AtomicLong(0));
            }

			logger.info(syncTask.getRule().getLogPrefix() + "scanThead to run" + syncTask.getStatus());
			logger.info(syncTask.getRule().getLogPrefix() + "sync maping:" + syncTask.getRule().getDirMap());
			DtoSqliteLogger.log(syncTask.getRule().getRuleId(), 2, "scanThead to run:" + syncTask.getRule());

			syncTask.getStatus().addStatus(SyncTaskStatus.STATUS_SCAN_RUNNING);
			syncTask.getStatus().setStage(SyncTaskStatus.STAGE_DIRSCAN_RUNNING);
			if (syncTask.getRule().isNeedCompare()) {
				// 获得目标数据源操作方法
				dataOperator = DataTransferFactory.getDataOperator(syncTask.getRule().getTargetStorConfig()
						.getConfigMap());

			} else {
				dataOperator = DataTransferFactory.getDataOperator(SyncConfig.getConfigMap());
			}
			dataOperator.setSyncTask(syncTask);
			executeRealTask();
			TimeUnit.MILLISECONDS.sleep(1);
		} catch (Exception e) {
			logger.error(syncTask.getRule().getLogPrefix() + I2ExceptionUtils.filterExceptionMsg(e, ScanThread.class.getName()));
			syncTask.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);
		}
		// Outside the try, so the scan bit is removed even after an exception.
		syncTask.getStatus().removeStatus(SyncTaskStatus.STATUS_SCAN_RUNNING);
		logger.info(syncTask.getRule().getLogPrefix() + "scanThead stopped");
		logger.info(syncTask.getRule().getLogPrefix() + "filemapping count=" + syncTask.getFileMappingDao().getCount());
		logger.info(syncTask.getRule().getLogPrefix() + "tran count=" + syncTask.getTransFileDao().getCount());
		logger.info(syncTask.getRule().getLogPrefix() + "retry count=" + syncTask.getRetryDao().getCount());
		logger.info(syncTask.getRule().getLogPrefix() + "Status=" + syncTask.getStatus());
		DtoSqliteLogger.log(syncTask.getRule().getRuleId(), 2, "scanThead stopped:" + syncTask.getStatus());

		// The stage is marked finished only when no compare is needed and the stop reason is
		// neither exception nor user stop.
		if (!syncTask.getRule().isNeedCompare() && (syncTask.getStatus().getStopReason() != SyncTaskStatus.STOP_REASON_EXCEPTION)
				&& (syncTask.getStatus().getStopReason() != SyncTaskStatus.STOP_REASON_STOPBYUSER)) {
			syncTask.getStatus().setStage(SyncTaskStatus.STAGE_DIRSCAN_FINISHED);
		}
		syncTask.getStatus().setScanFile("");
	}

	/**
	 * 扫描目录映射中的各个源：单个文件按父目录汇总后保存，目录交由访问器遍历。
	 */
	protected void executeRealTask() throws Exception {
		if (toRun) {
			// Maps parent path to DtoDir for single-file entries across all map entries. Two files
			// in /data from different entries end up in one DtoDir, and its destPath comes from
			// the first of those entries.
			Map<String, DtoDir> map = new HashMap<>();
			for (Map.Entry<String, String> entry : syncTask.getRule().getDirMap().entrySet()) {
				if (!toRun) {
					break;
				}
				//源路径
				String srcToSync = entry.getKey();
                File file = new File(srcToSync);
				if (file.isFile()) {
					// filterByFiles returning true skips the file, while filterByFilename below
					// must return true for the file to be kept.
					if (syncTask.getRule().filterByFiles(file.getAbsolutePath())) {
						continue;
					}
					String parentPath = file.getParent();
					String fileName = null;
					// Example: "/a.txt" has parent "/", so substring(1) gives "a.txt". Any other
					// parent takes the text after the last separator.
					if ("/".equals(parentPath)) {
						fileName = srcToSync.substring(parentPath.length());
					} else {
						fileName = srcToSync.substring(srcToSync.lastIndexOf(File.separator) + 1);
					}
					if (syncTask.getRule().filterByFilename(fileName)) {
						Path path = Paths.get(srcToSync);
						// 读取文件属性
						BasicFileAttributeView  bv = Files.getFileAttributeView(path, BasicFileAttributeView.class);
						// Size, modified, creation and access times come from the filesystem,
						// unlike the FTP scan, which records times as 0.
						BasicFileAttributes attrs = bv.readAttributes();
						DtoFile dtoFile;
						dtoFile = new DtoFile(fileName, attrs.size(), attrs.lastModifiedTime().toMillis(), attrs.creationTime().toMillis());
						dtoFile.setAtime(attrs.lastAccessTime().toMillis());
						if (map.containsKey(parentPath)) {
							map.get(parentPath).getFileList().add(dtoFile);
							map.get(parentPath).addBytes(dtoFile.getFilesize());
						}else {
							DtoDir dtoDir = new DtoDir(parentPath, new TreeSet<>());
							dtoDir.setDestPath(entry.getValue());
							dtoDir.getFileList().add(dtoFile);
							dtoDir.addBytes(dtoFile.getFilesize());
							map.put(parentPath, dtoDir);
						}
						syncTask.getStatus().scanFileCountInc();
					}
				} else if (file.isDirectory()) {
					this.scanRecursive = syncTask.isRecursive(srcToSync);
					Path startingDir = Paths.get(file.getPath());
					visitor = new DtoVisitor(syncTask, dataOperator);
					if (this.scanRecursive) {
						logger.info(syncTask.getRule().getLogPrefix() + "************scan " + startingDir + " recursively............");
						Files.walkFileTree(startingDir, visitor);
					} else {
						logger.info(syncTask.getRule().getLogPrefix() + "************scan " + startingDir + " NO recursive............");
						Files.walkFileTree(startingDir, EnumSet.noneOf(FileVisitOption.class), 1, visitor);
					}
					visitor.checkStatus();
					// Cleared after each walk, so the single-file loop below creates its own
					// visitor.
					visitor = null;
				}
			}
			//添加单文件列表
			for (Map.Entry<String, DtoDir> entry : map.entrySet()) {
				DtoDir dir = entry.getValue();
				if (null == visitor) {
					visitor = new DtoVisitor(syncTask, dataOperator);
				}
				// The group is registered under its parent path, which is the key passed to
				// saveFileList, and the page is advanced once because each group is saved in a
				// single call.
				visitor.getDtoDirMap().put(entry.getKey(), dir);
				dir.addPage();
				visitor.saveFileList(entry.getKey(), false);
			}
		}
	}
	
	/**
	 * 判断是否需要同步：判断filesize、mtime、checksum。
	 * 
	 * @param newFile
	 * @param oldFile
	 * @param filepath 本地文件路径（绝对路径）
	 * @param theTask
	 * @param firstScan
	 * @return
	 */
	public static int scanFile(DtoFile newFile, String filepath, DtoFile oldFile, SyncTask theTask, boolean firstScan) {
		int ret = 0;
		try {
			boolean toSync = false; // 须从源端复制到目标端
			if (firstScan) {
				theTask.getStatus().totalBytesAdd(newFile.getFilesize());
			}
			// A record with a null or empty filename also counts as new.
			if (oldFile == null || oldFile.getFilename() == null || oldFile.getFilename().isEmpty()) { // newFile
				toSync = true; // 之前没有复制成功或未复制，需要重试
				ret = Constants.ERROR_FILE_NEW;
			} else {
				// Attributes are also used when the earlier record has no checksum, because there
				// would be nothing to compare an MD5 with.
				if (theTask.getRule().isAttrCompare() || oldFile.getChecksum() == null || oldFile.getChecksum().isEmpty()) {
					// 按属性比较或没有Checksum时用文件属性判断是否同步
					if (!newFile.attrEquals(oldFile)) {
						toSync = true;
					}
				} else {
					// The file is read to compute its MD5 only on this branch. A read failure
					// becomes ERROR_FILE_RETRY in the catch below.
					newFile.setChecksum(FileUtil.getFileMD5(filepath));
					if (!newFile.strictEquals(oldFile)) {
						toSync = true;
					}
				}

				if (toSync) {
					ret = Constants.ERROR_FILE_UPDATE;
				} else {
					ret = Constants.ERROR_FILE_SAME;
				}
			}
		} catch (Exception e) {
			ret = Constants.ERROR_FILE_RETRY;
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, ScanThread.class.getName()));
		}
		return ret;
	}
}
