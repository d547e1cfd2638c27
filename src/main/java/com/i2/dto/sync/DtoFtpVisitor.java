/*
 * Walks a directory tree and builds, for each directory not excluded by the sync rule, two sets
 * keyed by its normalized absolute path: files scanned and files that could not be read. Directory
 * entries are created in preVisitDirectory, and visitFile or visitFileFailed add to the parent's
 * sets. When the rule needs comparison, postVisitDirectory saves both sets through the task's DAOs
 * and drops the entries. Clearing toRun, through setToRun or a failed save, makes the next
 * preVisitDirectory terminate the walk.
 */
package com.i2.dto.sync;

import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dto.model.FtpFile;
import com.i2.util.I2ExceptionUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class DtoFtpVisitor implements FileVisitor<Path>{
	static Logger logger = LogManager.getLogger(DtoVisitor.class.getName());
	/**
	 * This flag is checked only when entering a directory, so files already being visited in the
	 * current directory are still processed after it is cleared.
	 */
	private boolean toRun = true;
	private SyncTask syncTask = null;
	/**
	 * Entries live from preVisitDirectory until postVisitDirectory removes them, which happens
	 * only when no mapping is found or comparison is needed. Otherwise they stay, and checkStatus
	 * reports the leftover sizes.
	 */
	private Map<String, DtoDir> dtoDirMap = null;
	private Map<String, DtoDir> failedDtoDirMap = null;
	
	DtoFtpVisitor(SyncTask syncTask, DataOperator dataOperator) {
		this.syncTask = syncTask;
		dtoDirMap = new HashMap<String, DtoDir>();
		failedDtoDirMap = new HashMap<String, DtoDir>();
	}
	
	public void setToRun(boolean toRun) {
		this.toRun = toRun;
	}
	
	public void checkStatus(){
		logger.info("dtoDirMap size={}, failedDtoDirMap size={}", dtoDirMap.size(), failedDtoDirMap.size());
	}
	
	@Override
	public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
		if (!toRun) return FileVisitResult.TERMINATE;

		String dirPath = getPathString(dir);
		// Exclusion is tested against the path with a trailing separator, e.g. "/data/tmp" is
		// tested as "/data/tmp/".
		String tempPath = dirPath + File.separator;
		if (syncTask.getRule().matchExclude(syncTask.getRule().getTargetExMap(), tempPath)) {
			return FileVisitResult.SKIP_SUBTREE;
		}
		Set<DtoFile> fileset = new HashSet<DtoFile>(); 
		DtoDir dtoDir = new DtoDir(dirPath, fileset);
		dtoDirMap.put(dirPath, dtoDir);

		// A fresh set and DtoDir are created so the scanned and failed lists never share the same
		// collection.
		fileset = new HashSet<DtoFile>(); 
		dtoDir = new DtoDir(dirPath, fileset);
		failedDtoDirMap.put(dirPath, dtoDir);
		
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult postVisitDirectory(Path dir, IOException exc) {

		String pathStr = getPathString(dir);
		DtoDir tempDir;

		// With no source mapping for this directory, both of its entries are discarded and nothing
		// is saved.
		Map.Entry<String, String> configEntry = syncTask.getRule().findSrcDirMap(getPathString(dir));
		// try to find mapping item for this directory
		if (configEntry == null) {
			logger.error(syncTask.getRule().getLogPrefix() + "No mapping item found for dir:" + dir);
			tempDir = dtoDirMap.remove(pathStr);
			tempDir.getFileList().clear();
			tempDir = failedDtoDirMap.remove(pathStr);
			tempDir.getFileList().clear();
			return FileVisitResult.SKIP_SUBTREE;
		}

		DtoDir scanDtoDir = dtoDirMap.get(pathStr);
		DtoDir failedDir = failedDtoDirMap.get(pathStr);

		if (syncTask.getRule().isNeedCompare()) {	// Scheme is wait for compare

			// The destination path is blanked before saving. A failed save sets the exception stop
			// reason, and the walk halts at the next directory.
			scanDtoDir.setDestPath("");
			if (!syncTask.getObjFileDao().saveOrUpdate(scanDtoDir, false)) {
				logger.info(syncTask.getRule().getLogPrefix() + "Failed to save scaned file list 2. Stop scan!");
				toRun = false;
				syncTask.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);
			}

			// The failed list is written only when at least one file failed in this directory.
			if (failedDir.getFileList() == null || failedDir.getFileList().isEmpty()) {
				// do nothing
			} else {		// has failed files here
				failedDir.setDestPath("");		// save failed files to DB failed list
				if (!syncTask.getFailFileDao().saveOrUpdate(failedDir, false)) {
					logger.info(syncTask.getRule().getLogPrefix() + "Failed to save scaned failed list. Stop scan!");
					toRun = false;
					syncTask.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);
				}
			}

			tempDir = dtoDirMap.remove(pathStr);
			tempDir.getFileList().clear();
			tempDir = failedDtoDirMap.remove(pathStr);
			tempDir.getFileList().clear();
		}

		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {

		if (file == null) return FileVisitResult.CONTINUE;
		if (attrs.isDirectory()) return FileVisitResult.CONTINUE;

		Path fileName = file.getFileName();
		if (fileName == null) return FileVisitResult.CONTINUE;

		if (!syncTask.getRule().filterByFilename(fileName.toString())) { 
			return FileVisitResult.CONTINUE;
		}

		Path parent = file.getParent();
		if (parent == null) return FileVisitResult.CONTINUE;

		// The parent's entry is expected to exist because preVisitDirectory ran for it with the
		// same path normalization.
		DtoDir dtoDir = dtoDirMap.get(getPathString(parent));
		syncTask.getStatus().setScanFile(file.toString());
		
		// The stored FTP record is matched by directory, name and modification time. When no
		// record is found, the file's finish value is 0.
		FtpFile ftpFile = syncTask.getFtpFileMesDao().getEntity(dtoDir.getDirPath(), fileName.toString(), attrs.lastModifiedTime().toMillis());
		
		DtoFile dtoFile = new DtoFile(fileName.toString(), attrs.size(), 
				attrs.lastModifiedTime().toMillis(), attrs.creationTime().toMillis());
		dtoFile.setFinish((null==ftpFile)?0:ftpFile.getFinish());
		
		// If the set already holds an equal DtoFile, its size is not added to the directory byte
		// count and the duplicate is only logged.
		if(dtoDir.getFileList().add(dtoFile)){
			dtoDir.addBytes(attrs.size());
		}else{
			logger.info("File already exist:"+fileName+", dir="+dtoDir.getDirPath());
		}
		return FileVisitResult.CONTINUE;
	}
	
	@Override
	public FileVisitResult visitFileFailed(Path file, IOException exc) {

		if (file != null) {
			logger.error(syncTask.getRule().getLogPrefix() + I2ExceptionUtils.filterExceptionMsg(exc, ScanDirectoryThread.class.getName()));
			
			DtoDir failedDir = null;
			Path parent = file.getParent();

			if(parent != null) {
				failedDir = failedDtoDirMap.get(getPathString(parent));
			}
			
			if (failedDir != null) {
				Path fileName = file.getFileName();
				if(fileName != null) {
					// Only the file name is recorded for a failed file; no size or timestamps are
					// available.
					DtoFile dtoFile = new DtoFile(fileName.toString());
					failedDir.getFileList().add(dtoFile);
				}
			} else {
				logger.info("NullObject");
			}
		}
		
		return FileVisitResult.CONTINUE;
	}
	
	/**
	 * Paths are made absolute and stripped of one trailing separator, so "/data/in/" and
	 * "/data/in" map to the same key.
	 */
	private String getPathString(Path path) {
		
		String str = path.toAbsolutePath().toString();
		if (str.endsWith("\\") || str.endsWith("/")) {
			str = str.substring(0, str.length() - 1);
		}
		
		return str;
	}
	
}//End of class
