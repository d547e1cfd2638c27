/*
 * Walks a source tree through the NIO file-walk callbacks and turns each directory into paged file
 * lists that are written to the task's stores or queued for a cache consumer. preVisitDirectory
 * opens two lists per directory path, one for scanned files and one for files that could not be
 * read, and visitFile and visitFileFailed fill them under the parent's absolute path. saveFileList
 * flushes a page whenever the scan list reaches maxkey entries, and once more from
 * postVisitDirectory, which also drops both lists. Clearing toRun, by setToRun or after a failed
 * save, ends the walk at the next directory pre-visit or file visit.
 */
package com.i2.dto.sync;

import com.i2.dto.Constants;
import com.i2.dto.dao.AppDBDataSourceFactory;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SystemConfig;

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
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class DtoVisitor implements FileVisitor<Path> {
	static Logger logger = LogManager.getLogger(DtoVisitor.class.getName());
	/**
	 * Checked at each directory pre-visit and file visit; false makes the walk return TERMINATE.
	 */
	private boolean toRun=true;
	private SyncTask syncTask=null;
	/**
	 * Scan lists keyed by the string from getPathString; an entry lives from its directory's
	 * pre-visit until the final flush.
	 */
	private Map<String,DtoDir> dtoDirMap=null;
	/**
	 * Unreadable files, keyed the same way; mid-directory flushes do not clear this list, so it
	 * grows until the directory ends.
	 */
	private Map<String,DtoDir> failedDtoDirMap=null;
	private DataOperator dataOperator=null;
	/**
	 * Page size: a directory's scan list is flushed each time it holds this many files.
	 */
	private int maxkey=1000;
	/**
	 * Count of queued pages above which each cache-mode flush sleeps two seconds; scan_queue_size
	 * is read only when cache upload is on.
	 */
	private int queueSize = 100000;
	
	DtoVisitor(SyncTask syncTask,DataOperator operator){
		this.syncTask=syncTask;
		dataOperator=operator;
		dtoDirMap=new HashMap<String,DtoDir>();
		failedDtoDirMap=new HashMap<String,DtoDir>();
		// A blank or missing s3.max_keys keeps 1000; a non-numeric value makes parseInt throw out
		// of the constructor.
		if (StringUtils.isNotBlank(SystemConfig.getInstance().getConfigByKey("s3.max_keys"))) {
			maxkey = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("s3.max_keys"));
		}
		if (syncTask.getUploadCacheData() == 1) {
			String qsize = SystemConfig.getInstance().getConfigByKey("scan_queue_size");
			if ((qsize != null) && !qsize.isEmpty()) {
				queueSize = Integer.parseInt(qsize);

				logger.info(syncTask.getRule().getLogPrefix() + "scan queueSize: " + queueSize);
			}
		}
	}
	
	public void setToRun(boolean run){
		toRun=run;
	}
	
	public void checkStatus(){
		logger.info("dtoDirMap size={}, failedDtoDirMap size={}", dtoDirMap.size(), failedDtoDirMap.size());
	}
	
	@Override
	public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
		if (!toRun)
			return FileVisitResult.TERMINATE;
		String dirPath=getPathString(dir);
		// Exclude matching runs on the path with a trailing separator, e.g. /data/tmp is tested as
		// /data/tmp/.
		String tempPath = dirPath + File.separator;
		if (syncTask.getRule().matchExclude(syncTask.getRule().getExcludeListByPath(tempPath), tempPath)) {
			// A skipped subtree gets no map entries, so its files find no parent entry in
			// visitFile and are dropped.
			return FileVisitResult.SKIP_SUBTREE;
		}
		Set<DtoFile> fileset=new HashSet<DtoFile>();
		DtoDir	dtoDir=new DtoDir(dirPath, fileset);
		
		dtoDirMap.put(dirPath, dtoDir);
		
		//for each path, we create two empty DtoDir for normal files and failed files.
		Set<DtoFile> fileset2=new HashSet<DtoFile>();
		dtoDir=new DtoDir(dirPath, fileset2);
		
		failedDtoDirMap.put(dirPath, dtoDir);
		
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
		// The walk's exception is ignored; this is the directory's final flush.
		return saveFileList(getPathString(dir), true);
	}
	
	/**
	 * isDir false means a mid-directory flush from visitFile, which keeps the entry and clears
	 * only the scan list; true means the directory is done, so failed or retry files are saved too
	 * and both entries are removed. Returns SKIP_SUBTREE only for a directory without a mapping at
	 * its end, otherwise CONTINUE.
	 */
	public FileVisitResult saveFileList(String pathStr, boolean isDir) {	
		Map.Entry<String, String> configEntry=syncTask.getRule().findDirMap(pathStr);
		DtoDir scanDtoDir = dtoDirMap.get(pathStr);
		// Nothing to do when the directory was excluded or already dropped for lacking a mapping.
		if (null == scanDtoDir)
			return FileVisitResult.CONTINUE;
		DtoDir failedDir = failedDtoDirMap.get(pathStr);
		if (null == failedDir) {
			//In most cases, this should not happen
			failedDir = new DtoDir(pathStr, new HashSet<DtoFile>());
			failedDtoDirMap.put(pathStr, failedDir);
		}
		
		// The mapping check runs only on the first page, so a directory without a mapping entry is
		// dropped before any of its pages is saved. A flush during the walk raises the page before
		// it calls (page 1); the end of a directory raises it below, so there it is still 0.
		boolean firstPage = scanDtoDir.getPage() == (isDir ? 0 : 1);
		if (firstPage) {
			if (configEntry == null) {
				logger.error(syncTask.getRule().getLogPrefix() + "No mapping item found for dir:" + pathStr);
				DtoDir tempDir=dtoDirMap.remove(pathStr);
				tempDir.getFileList().clear();
				tempDir=failedDtoDirMap.remove(pathStr);
				tempDir.getFileList().clear();
				return isDir ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
			}
		}
		
		if (syncTask.getUploadCacheData() == 0) {
			//transfer file list directly
			if (firstPage) {
				// Counted on the first page only, so a directory flushed three times counts once.
				syncTask.getStatus().scanDirCountInc();
			}

			if (syncTask.getRule().isNeedCompare()) {
				// Backslashes become forward slashes so the stored destination uses one separator
				// style.
				scanDtoDir.setDestPath(dataOperator.getDestFilePath(configEntry, scanDtoDir.getDirPath(), null).replace("\\", "/"));
				
				if (scanDtoDir.getFileList().size() > 0) {
					// A mid-directory flush has already raised the page in visitFile; only the
					// final flush raises it here, and only when files remain, so an empty last
					// page takes no number.
					if (isDir)
						scanDtoDir.addPage();
				
					// The directory path is set from the page number for the saves below and set
					// back from getActualPathAndSetPage after them.
					scanDtoDir.setDirPathForSkipExistence(scanDtoDir.getPage());
					if (syncTask.getRule().skipExistenceOrTargetNotExist()) {
						if (!syncTask.getTransFileDao().saveOrUpdate(scanDtoDir, false)) {
							logger.info(syncTask.getRule().getLogPrefix() + "Failed to save scaned file list 1. Stop scan!");
							// A failed save does not stop this call; toRun false ends the walk at
							// the next callback.
							toRun = false;
							syncTask.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);
						}
						
						scanDtoDir.setDirPath(scanDtoDir.getActualPathAndSetPage());
						
						if (!syncTask.getRule().isTargetExistFlag()) {
							if (syncTask.getRule().isCompareRule()) {	//comparison rule
								if (!syncTask.getNewFileDao().saveOrUpdate(scanDtoDir, false)) {
									logger.info(syncTask.getRule().getLogPrefix() + "Failed to save scaned file list 1. Stop scan!");
									toRun = false;
									syncTask.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);
								}
							}
						}
					} else {
						if (!syncTask.getSuccFileDao().saveOrUpdate(scanDtoDir, false)) {
							logger.info(syncTask.getRule().getLogPrefix() + "Failed to save scaned file list. Stop scan!");
							toRun = false;
							syncTask.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);
						}
						
						scanDtoDir.setDirPath(scanDtoDir.getActualPathAndSetPage());
					}
				}
				
				syncTask.getStatus().totalBytesAdd(scanDtoDir.getBytes());
				// Bytes are reported per page, so resetting keeps the next page from adding them
				// again.
				scanDtoDir.addBytes(-scanDtoDir.getBytes());	//reset bytes to 0
					
				// Failed files are saved once, at the directory's end, with the failures gathered
				// over all its pages.
				if (isDir && failedDir.getFileList() != null && !failedDir.getFileList().isEmpty()) {
					failedDir.setDestPath(dataOperator.getDestFilePath(configEntry, failedDir.getDirPath(), null).replace("\\", "/"));
					if (!syncTask.getFailFileDao().saveOrUpdate(failedDir, false)) {
						logger.info(syncTask.getRule().getLogPrefix() + "Failed to save scaned failed list. Stop scan!");
						toRun = false;
						syncTask.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);
					}
				}
				
				if (isDir) {
					DtoDir tempDir=dtoDirMap.remove(pathStr);
					tempDir.getFileList().clear();
					tempDir=failedDtoDirMap.remove(pathStr);
					tempDir.getFileList().clear();
				} else
					dtoDirMap.get(pathStr).getFileList().clear();
				
				return FileVisitResult.CONTINUE;	
			}
 
				// Without comparison, each scanned file is checked against the directory's stored
				// mapping record, and only new or changed files go into the transfer list.
				DtoDir oldDtoDir = syncTask.getFileMappingDao().getDtoDirByPath(pathStr);
				Map<String, DtoFile> fileMap = null;
				Set<DtoFile> tranList = new HashSet<>();
				// This is the failed list itself, so retries from every page build up there with
				// read failures until the directory ends.
				Set<DtoFile> retryList = failedDir.getFileList();
				Set<DtoFile> tempList = scanDtoDir.getFileList();
				String newDestPath = dataOperator.getDestFilePath(configEntry, pathStr, "");
				
				if (oldDtoDir == null)
					fileMap = new HashMap<>();
				else
					fileMap = oldDtoDir.getFileMap();
	
				// With no stored record, or a stored destination equal to the current one, files
				// are compared one by one; otherwise the stored list is sent again whole.
				if (oldDtoDir == null || oldDtoDir.getDestPath().equals(newDestPath)) {
					for (DtoFile dtoFile : tempList) {
						DtoFile oldDtoFile = fileMap.get(dtoFile.getFilename());
							
						int r = ScanThread.scanFile(dtoFile, dtoFile.getFullPath(scanDtoDir.getDirPath()), 
							oldDtoFile, syncTask, true);
						
						if (r == Constants.ERROR_FILE_NEW) {
							tranList.add(dtoFile);
							syncTask.getStatus().missFileCountInc();
						} else if (r == Constants.ERROR_FILE_UPDATE) {
							tranList.add(dtoFile);
							syncTask.getStatus().diffFileCountInc();
						} else if (r == Constants.ERROR_FILE_SAME) {
							syncTask.getStatus().skipFileCountInc();
							syncTask.getStatus().skipBytesAdd(dtoFile.getFilesize());
						} else if (r == Constants.ERROR_FILE_RETRY) {
							//retry
							syncTask.getStatus().retryCountInc();
							retryList.add(dtoFile);
						}
					}
					
					fileMap.clear();
				} else if (oldDtoDir != null && firstPage) {	//source path changed! queued once, not per page
					if (oldDtoDir.getFileList() != null && oldDtoDir.getFileList().size() > 0) {
						tranList = oldDtoDir.getFileList();
						for (DtoFile file : oldDtoDir.getFileList()) {
							syncTask.getStatus().totalBytesAdd(file.getFilesize());
						}
					}
				}
				
				oldDtoDir = null;
					
				// A mid-directory page is written only when it has transfers; at the directory's
				// end a page holding only retries is written too.
				if (tranList.size() > 0 || (isDir && !retryList.isEmpty())) {
					DtoDir newDtoDir = new DtoDir(pathStr, tranList);
					newDtoDir.setDestPath(dataOperator.getDestFilePath(configEntry, pathStr, ""));
					
					if (isDir)
						scanDtoDir.addPage();
				
					newDtoDir.setDirPathForSkipExistence(scanDtoDir.getPage());
						
					if (!tranList.isEmpty()) {
						if (!syncTask.getTransFileDao().saveOrUpdate(newDtoDir, false)) {
							logger.info(syncTask.getRule().getLogPrefix() + "Failed to save transfer list. Stop scan!");
							toRun = false;
							syncTask.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);
						}
					}
					
					// Retries, like failures, are saved only at the directory's end.
					if (isDir && !retryList.isEmpty()) {
						failedDir.setFileList(retryList);
						if (!syncTask.getRetryDao().saveOrUpdate(failedDir, false)) {
							logger.info(syncTask.getRule().getLogPrefix() + "Failed to save retry list. Stop sacan!");
							toRun = false;
							syncTask.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);
						}
					}
					
					scanDtoDir.setDirPath(scanDtoDir.getActualPathAndSetPage());
				}
				
				if (isDir) {
					DtoDir tempDir=dtoDirMap.remove(pathStr);
					tempDir.getFileList().clear();
					tempDir=failedDtoDirMap.remove(pathStr);
					tempDir.getFileList().clear();
				} else
					dtoDirMap.get(pathStr).getFileList().clear();
		} else {
			//transfer file list with cache data enabled
			if (syncTask.getRule().isNeedCompare()) {
				scanDtoDir.setDestPath(dataOperator.getDestFilePath(configEntry, scanDtoDir.getDirPath(), null).replace("\\", "/"));
						
				if (scanDtoDir.getFileList().size() > 0) {
					if (isDir)
						scanDtoDir.addPage();
						
					scanDtoDir.setDirPathForSkipExistence(scanDtoDir.getPage());
					DtoDir qDtoDir = new DtoDir();
					Set<DtoFile> fileList = new TreeSet<DtoFile>();
					qDtoDir.setDirPath(scanDtoDir.getDirPath());
					qDtoDir.setDestPath(scanDtoDir.getDestPath());
					for (DtoFile file : scanDtoDir.getFileList()) {
						fileList.add(file);
					}
					qDtoDir.setFileList(fileList);
					
					ConcurrentLinkedQueue<DtoDir> queue = 
							CacheDataManager.GetInstance().transDataMap.get(syncTask.getRule().getRuleId());
					queue.add(qDtoDir);
					
					syncTask.getStatus().totalBytesAdd(scanDtoDir.getBytes());
					long size = CacheDataManager.GetInstance().queueSizeMap.get(syncTask.getRule().getRuleId()).incrementAndGet();
					// Back-pressure: with the default 100000, the 100001st queued page and each
					// later one pause two seconds.
					if (size > queueSize) {
						try {
							TimeUnit.SECONDS.sleep(2);
						} catch (InterruptedException e) {
							logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
						}
					}
				}

				// Runs even when the page was empty.
				scanDtoDir.setDirPath(scanDtoDir.getActualPathAndSetPage());

				if (isDir) {
					DtoDir tempDir=dtoDirMap.remove(pathStr);
					tempDir.getFileList().clear();
					tempDir=failedDtoDirMap.remove(pathStr);
					tempDir.getFileList().clear();
				} else
					dtoDirMap.get(pathStr).getFileList().clear();
			}
		}	
		
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
		if (!toRun)
			return FileVisitResult.TERMINATE;
		
		if(file!=null){
			if(attrs.isDirectory()){
					return FileVisitResult.CONTINUE;
			}
			
			//ignore symbolic links
			if (attrs.isSymbolicLink()) {
				return FileVisitResult.CONTINUE;
			}
			
			Path fileName=file.getFileName();
			Path parent=file.getParent();
			if(fileName!=null && parent!=null){
				//check path and filename here 
				if (!syncTask.getRule().filterByFilename(fileName.toString())) {
					return FileVisitResult.CONTINUE;
				}
				if (syncTask.getRule().filterByFiles(file.toAbsolutePath().toString())) {
					return FileVisitResult.CONTINUE;
				}
				
				DtoDir dtoDir=dtoDirMap.get(getPathString(parent));
				// No entry means the parent was excluded or dropped for lacking a mapping.
				if (dtoDir == null)
					return FileVisitResult.CONTINUE;
				syncTask.getStatus().setScanFile(file.toString());
				DtoFile dtoFile=new DtoFile(fileName.toString(), attrs.size(), attrs.lastModifiedTime().toMillis(), 
						attrs.creationTime().toMillis());
				dtoFile.setAtime(attrs.lastAccessTime().toMillis()); //Add access time
				// A duplicate, as DtoFile's equals decides, is not added and adds no bytes or
				// count.
				if(dtoDir.getFileList().add(dtoFile)){
					dtoDir.addBytes(attrs.size());
					syncTask.getStatus().scanFileCountInc();
					// The page number goes up and the list is flushed when the list reaches
					// exactly maxkey entries, e.g. on the 1000th file with the default.
					if (maxkey == dtoDir.getFileList().size()) {
						dtoDir.addPage();
						// The flush clears the list but keeps the entry, so with 1000 the 1001st
						// file starts page 2.
						saveFileList(getPathString(parent), false);
					}
				}
				else{
					logger.info("File already exist:"+fileName+", dir="+dtoDir.getDirPath());
				}
			}
		}
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFileFailed(Path file, IOException exc) {
		logger.error(syncTask.getRule().getLogPrefix() + I2ExceptionUtils.filterExceptionMsg(exc, ScanThread.class.getName()));
		if(file!=null){
			Path parent=file.getParent();
			Path fileName=file.getFileName();
			if(parent!=null && fileName!=null){
				// Only the file name is kept, in the parent's failed list, which is saved when the
				// directory ends.
				DtoDir failedDir=failedDtoDirMap.get(getPathString(parent));
				if(failedDir!=null){
					DtoFile dtoFile=new DtoFile(fileName.toString());
					failedDir.getFileList().add(dtoFile);
				}
				else{
					logger.info("NullObject");
				}
			}
		}
		return FileVisitResult.CONTINUE;
	}
	
	/**
	 * Every map key comes from here, so pre-visit, file visits and flushes agree on one form; one
	 * trailing separator is removed except from a one-character root, e.g. /data/in/ becomes
	 * /data/in and / stays /.
	 */
	private String getPathString(Path path){
		String str= path.toAbsolutePath().toString();
		// if the path ends in / or \, we remove the trailing separator
		if ((str.endsWith("\\") || str.endsWith("/")) && str.length() > 1) {
			str = str.substring(0, str.length() - 1);
		}
		return str;
	}

	public Map<String, DtoDir> getDtoDirMap() {
		return dtoDirMap;
	}

	/**
	 * Replaces the map that every callback reads and writes.
	 */
	public void setDtoDirMap(Map<String, DtoDir> dtoDirMap) {
		this.dtoDirMap = dtoDirMap;
	}
}
