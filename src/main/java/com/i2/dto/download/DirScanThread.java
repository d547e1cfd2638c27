/*
 * Builds and saves the download list for one DownloadTask. It first sorts the rule's directory map
 * into recursive and one-level scan entries, splitting directories into top-level subdirectories
 * or routing around excluded subdirectories. It then queues both sets and runs a fixed pool of
 * workers, each with its own DataOperator. The workers poll the shared queue, fetch single files
 * or list directories, filter the files, and save each DtoDir through the task's download DAO
 * while adding to the scan counts. The calling thread waits on per-worker done flags and then
 * records the final stage and status.
 */
package com.i2.dto.download;

import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dto.sync.DataOperator;
import com.i2.dto.sync.DataTransferFactory;
import com.i2.dto.sync.StorageScanThread;
import com.i2.util.DtoSqliteLogger;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.I2Executors;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DirScanThread implements Runnable {
	private static final Logger logger = LogManager.getLogger(DirScanThread.class.getName());

	/**
	 * Directories keyed by the text before the last "/" of an entry key; filled by
	 * addSingleDtoFile and saved once in run before any worker starts.
	 */
	private final Map<String, DtoDir> storMap = new HashMap<String, DtoDir>();
	private DownloadTask task;
	/**
	 * Stop flag shared by all workers; it starts false, so setToRun(true) must be called before
	 * run or every worker exits without scanning. A failed save or error clears it so the other
	 * workers stop too.
	 */
	private volatile boolean toRun = false;
	/**
	 * Page counter per directory path, recreated on each run and guarded by synchronizing on the
	 * map itself; each batch saved for a path gets the next number (1, 2, 3...) through
	 * setDirPathForSkipExistence.
	 */
	private Map<String,Integer> objMap=null;
	
	public DirScanThread(DownloadTask task) {
		super();
		this.task = task;
	}
	

	public DownloadTask getTask() {
		return task;
	}

	public void setTask(DownloadTask task) {
		this.task = task;
	}


	public void setToRun(boolean toRun) {
		this.toRun = toRun;
	}


	/**
	 * Groups a file under its parent directory: key "a/b/c.txt" gives "a/b", so the first file
	 * creates a DtoDir with the entry value as destination and later files for "a/b" join the same
	 * set.
	 */
	public void addSingleDtoFile(Entry<String, String>  entry, DtoFile tFile) {
		
	
		String path = entry.getKey();
		path = path.substring(0, path.lastIndexOf("/"));
		if (storMap.containsKey(path)) {
			storMap.get(path).getFileList().add(tFile);
		} else {

			DtoDir dtoDir = new DtoDir(path);
			dtoDir.setDestPath(entry.getValue());
			Set<DtoFile> fileList = new TreeSet<DtoFile>();
			fileList.add(tFile);
			dtoDir.setFileList(fileList);
			storMap.put(path, dtoDir);
		}
	}
	

	@Override
	public void run() {

		try {
            objMap=new HashMap<String, Integer>();
			
          						
			logger.info(task.getRule().getRuleName() +": Download DirScanThead to run"+task.getStatus());
			logger.info(task.getRule().getRuleName() +", download mapping:"+task.getRule().getDirMap());
			task.getStatus().addStatus(DownloadTaskStatus.STATUS_DIRSCAN_RUNNING);
			task.getStatus().setStage(DownloadTaskStatus.STAGE_DIRSCAN_RUNNING);
			logger.info(task.getStatus());
			
		    DataOperator pathOperator = DataTransferFactory.getDataOperator(task.getRule().getSrcStorConfig().getConfigMap());
	        pathOperator.setDownloadTask(task);

			
			Queue<Entry<String,String>> scanQueue = new LinkedBlockingQueue<Entry<String,String>>();
			  
		    Map<String,String> recursiveMap=new TreeMap<String,String>();
		    Map<String,String> noRecursiveMap=new TreeMap<String,String>();
		    	
			
			if (task.getRule().getExList().isEmpty()) {
			 
				// With at least as many mapping entries as worker threads, each entry is queued
				// whole for a recursive scan with no splitting.
				if (task.getRule().getDirMap().size() >= task.getRule().getObjScanThreadNum()) {			 
						for(Entry<String,String> dirEntry: task.getRule().getDirMap().entrySet()){
							recursiveMap.put(dirEntry.getKey(), pathOperator.getDestFilePath(dirEntry, dirEntry.getKey(), null));
						}	
				}else {			  
					
					// Fewer entries than threads: list each directory one level deep so each
					// top-level subdirectory becomes its own recursive queue item, spreading the
					// work across workers.
					for(Entry<String,String> dirEntry: task.getRule().getDirMap().entrySet()){
					    
						try{
				
							// Keys without a trailing "/" are treated as single files and fetched
							// directly.
							if(!dirEntry.getKey().endsWith("/")){
								   noRecursiveMap.put(dirEntry.getKey(),pathOperator.getDestFilePath(dirEntry, dirEntry.getKey(), null));
								   continue;
							 }
				
							List<DtoDir> list = null;
							Set<String> subDirList = new TreeSet<String>();
							
							String parentPath=dirEntry.getKey();
						
							
							long scanStartTime=Instant.now().toEpochMilli();
							
							pathOperator.dirScanStart(parentPath, false, false);
			
							
							while(pathOperator.dirHasMore()) {
								
								// Checked before each page, so the fallback starts only after
								// 120000 ms with fewer than five subdirectories collected.
								if((Instant.now().toEpochMilli()-scanStartTime)>=120000&&(subDirList.size()<5)) {
									
									// Slow listing with few sub-directories found: scan the whole directory recursively instead
									recursiveMap.put(parentPath, pathOperator.getDestFilePath(dirEntry, parentPath, null));
									subDirList.clear();
									break;
									
								}
								
								list = pathOperator.dirGet();
								// Collection stops at the first DtoDir in a page with no
								// subdirectory list.
								for (DtoDir theDir : list) {
			
									if(theDir.getSubDirList()!=null&&!theDir.getSubDirList().isEmpty()){
										subDirList.addAll(theDir.getSubDirList());
									}else {
										break;
									}
								}
							}
			            
							// Key "data/" with subdirectory "x" queues "data/x/" for a recursive
							// scan.
							for (String tmpSubDir : subDirList) {
								String tmpDirPath = dirEntry.getKey() + tmpSubDir + "/";
								recursiveMap.put(tmpDirPath, pathOperator.getDestFilePath(dirEntry, tmpDirPath, null));
							}
									
							// If the parent was not queued recursively by the fallback, it is
							// queued one level deep so files directly inside it are still listed.
							if(recursiveMap.get(parentPath)==null) {
								
								noRecursiveMap.put(dirEntry.getKey(),pathOperator.getDestFilePath(dirEntry, dirEntry.getKey(), null));
								
							}
								
						}catch(Exception e){
							
							// A failure on one entry is logged and the remaining entries still get
							// processed.
							logger.error(I2ExceptionUtils.filterExceptionMsg(e, DirScanThread.class.getName()));
							
						}
						
					}
					 
				}

			} else {
				
			  for(Entry<String,String> dirEntry: task.getRule().getDirMap().entrySet()){
				    if(!dirEntry.getKey().endsWith("/")){
				    	 // A file entry is dropped when it starts with any exclude path.
				    	 if (!oneFileExcludeCheck(dirEntry.getKey(), task.getRule().getExList())) {
							   noRecursiveMap.put(dirEntry.getKey(), pathOperator.getDestFilePath(dirEntry, dirEntry.getKey(), null));					   
				    	 }
				    	   continue;		    	
				    }
				   List<String> exList = new ArrayList<String>();
					for (String exItem : task.getRule().getExList()) {
						// Only excluded directories (ending in "/") under this entry affect how it
						// is split.
						if (exItem.endsWith("/") && exItem.startsWith(dirEntry.getKey())) {
							exList.add(exItem);
						}
					}
				 
					if(exList.isEmpty()){
						recursiveMap.put(dirEntry.getKey(),pathOperator.getDestFilePath(dirEntry, dirEntry.getKey(), null));
						continue;
					}
					
					// Each key is listed one level deep, and its value set holds child paths,
					// without a trailing "/", that must not be queued.
					Map<String, Set<String>> subDirMap = StorageScanThread.buildDirTree(dirEntry.getKey(), exList, "/");
					for (Entry<String, Set<String>> oneSubEntry : subDirMap.entrySet()) {
						try{
							
							List<DtoDir> list = null;
							Set<String> subDirList = new TreeSet<String>();
							
							String parentPath = oneSubEntry.getKey();
							pathOperator.dirScanStart(parentPath, false, false);
							
							while(pathOperator.dirHasMore()) {
								
								list = pathOperator.dirGet();
								for (DtoDir theDir : list) {
									if(theDir.getSubDirList()!=null&&!theDir.getSubDirList().isEmpty()){
									    subDirList.addAll(theDir.getSubDirList());									  
									}else {
										break;
									}
								}
								
							}
							
							// The key gets a "/" here before child paths are built from it.
							parentPath += "/";
							noRecursiveMap.put(parentPath, pathOperator.getDestFilePath(dirEntry, parentPath, null));
							
							for (String subDirName : subDirList) {
								String tmpDirPath = parentPath + subDirName + "/";
								boolean toAdd = true;
								for (String tmpSubPath : oneSubEntry.getValue()) {
									// Child "data/a/skip/" matches the set value "data/a/skip"
									// once "/" is appended, so it is not queued.
									if (tmpDirPath.equals(tmpSubPath + "/")) {
										toAdd = false;
										break;
									}
								}
								if (toAdd) {
									recursiveMap.put(tmpDirPath, pathOperator.getDestFilePath(dirEntry, tmpDirPath, null));
								}
							}
						
							}catch(Exception e){
						  logger.error(I2ExceptionUtils.filterExceptionMsg(e, DirScanThread.class.getName()));
							}
						
					}				  
	     		      		  
				}
								
			}

			  // Files added through addSingleDtoFile are saved before the workers start; a failed
			  // save sets the exception stop reason and clears toRun, so the workers exit at once.
			  if (storMap.size() > 0) {
					for (DtoDir dtoDir : storMap.values()) {
						if (!task.getDownloadDao().saveOrMerge(dtoDir, true)) {
							
							logger.error("Failed to save file list");
							task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
							toRun = false;
							break;
						}
						task.getStatus().scanFileCountAdd(dtoDir.getFileList().size());
						task.getStatus().totalBytesAdd(dtoDir.getBytes());
					}
				}
             
			  
		    logger.info(">>>recursive scan: {}", recursiveMap);
			logger.info(">>>noRecursive scan: {}", noRecursiveMap);
                    	      
			// Recursive entries are queued ahead of the one-level ones, each group in TreeMap key
			// order.
			scanQueue.addAll(new ArrayList<Entry<String, String>>(recursiveMap.entrySet()));
			scanQueue.addAll(new ArrayList<Entry<String, String>>(noRecursiveMap.entrySet()));
			
			
			
			int nThread = task.getRule().getObjScanThreadNum();
			ExecutorService threadPool = I2Executors.newFixedThreadPool(nThread);

			int threadIdx = 0;
			// One done flag per worker, false until that worker returns; the waiting loop below
			// reads them.
			final Boolean threadStatusArray[] = new Boolean[nThread];
			final DataOperator operators[] = new DataOperator[nThread];
			for (threadIdx = 0; threadIdx < nThread; threadIdx++) {
				threadStatusArray[threadIdx] = Boolean.FALSE;

				// Each worker gets its own operator, so one worker's dirScanStart, dirHasMore and
				// dirGet sequence never mixes with another's.
				operators[threadIdx] = DataTransferFactory.getDataOperator(task.getRule().getSrcStorConfig().getConfigMap());
				operators[threadIdx].setDownloadTask(task);

			}
		
			for (threadIdx = 0; threadIdx < nThread; threadIdx++) {
				final int currentIndex = threadIdx;
				final DataOperator theOperator = operators[currentIndex];
				threadPool.execute(new Runnable() {
					@Override
					public void run() {
						try {
							
							while (toRun) {
								
								// Non-blocking poll; nothing is queued after the workers start, so
								// an empty queue means this worker is finished.
								Entry<String,String> entry = scanQueue.poll();
								if (entry == null) {
									
									threadStatusArray[currentIndex] = Boolean.TRUE;
									return;
								}
																
								if (!entry.getKey().endsWith("/")) {								
								    DtoFile dtoFile = null;
									if (task.getRule().isRestoreRule()) {							
										dtoFile = theOperator.getRestoreObject(entry.getKey());										
									}else {									
										dtoFile = theOperator.fileGet(entry.getKey());									
									}								
									// A file that is not found or fails the rule filter is skipped
									// without saving.
									if (dtoFile != null && task.getRule().filter(dtoFile.getFilename())) {

										DtoDir dtoDir = new DtoDir();
										// The source path keeps the trailing "/": "a/b/c.txt"
										// gives "a/b/".
										String srcPath = entry.getKey().substring(0, entry.getKey().lastIndexOf("/") + 1);
										dtoDir.setDirPath(srcPath);
										Set<DtoFile> fileset = new TreeSet<DtoFile>();
										fileset.add(dtoFile);
										dtoFile.setDstPath(entry.getValue() + dtoFile.getFilename());
										dtoDir.setDestPath(entry.getValue());
										dtoDir.setFileList(fileset);
										
										
										int page=0;
							             
						                synchronized (objMap) {
						                if(objMap.containsKey(dtoDir.getDirPath())) {
							    
						                	page=objMap.get(dtoDir.getDirPath())+1;
						                	
						                }else {
						                	page=1; 
						                } 
						                
						                
										objMap.put(dtoDir.getDirPath(),page);
						                }
						                dtoDir.setDirPathForSkipExistence(page);
										
										if (task.getDownloadDao().saveOrMerge(dtoDir, true)) {
											
											logger.info(dtoDir);
											task.getStatus().scanFileCountAdd(1);
											task.getStatus().totalBytesAdd(dtoFile.getFilesize());

										} else {
											logger.error("Failed to save file list");
											task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
											toRun = false;
											return;
										}
									}

								} else {
									int scanStartRet = 0;
							        // Entries found in noRecursiveMap are listed one level deep
							        // and all others recursively.
							        boolean needRecursive=(noRecursiveMap.get(entry.getKey())==null);
							        scanStartRet = theOperator.dirScanStart(entry.getKey(), needRecursive, false);
									// A non-zero start result stops all workers without setting a
									// stop reason.
									if (scanStartRet != 0) {
									
										toRun = false;
										return;
									}
									List<DtoDir> list = null;
									while (toRun && theOperator.dirHasMore()) {
									
										list = theOperator.dirGet();
										for (DtoDir downDir : list) {
											
											int page=0;
											
						                    synchronized (objMap) {
						                    if(objMap.containsKey(downDir.getDirPath())) {
						                    	page=objMap.get(downDir.getDirPath())+1;
						                    }else {
						                    	page=1;
						                    }
						                    
											objMap.put(downDir.getDirPath(), page);
						                    }
											
											// Exclude matching runs after the page number is
											// taken; a directory whose file list is null is then
											// skipped.
											task.getRule().matchExclude(downDir);
											if(downDir.getFileList() == null)
												continue;
											
											int newSize = downDir.getFileList().size();
											long newByte = downDir.getBytes();
											
											for (Iterator<DtoFile> iter = downDir.getFileList().iterator(); iter
													.hasNext();) {
												DtoFile file = iter.next();
												String fullPath = downDir.getDirPath() + file.getFilename();
												// A file is kept only if it passes the filter and
												// either the rule is not a restore rule, or its
												// restore has not ended and its storage class is
												// "COLD"; removed files are taken off the count and
												// byte totals.
												if (!(task.getRule().filter(file.getFilename()) 
														&& (!task.getRule().isRestoreRule() 
																|| !pathOperator.restoreEndOrNo(fullPath) && "COLD".equals(file.getStorageClass())))) {
													iter.remove();
													newSize--;
													newByte -= file.getFilesize();
												}
											}

											// Counts are added after filtering, but the directory
											// is saved only when at least one file is left.
											task.getStatus().scanFileCountAdd(newSize);
											task.getStatus().totalBytesAdd(newByte);
											downDir.setDestPath(theOperator.getDestFilePath(entry, downDir.getDirPath(), ""));
											downDir.setDirPathForSkipExistence(page);
											if (newSize > 0 && !task.getDownloadDao().saveOrMerge(downDir, true)) {
												logger.error("Failed to save file list");
												task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
												toRun = false;
												break;
											}
										}
									}
								}
							}

						} catch (Exception e) {
							
							logger.error(I2ExceptionUtils.filterExceptionMsg(e, DirScanThread.class.getName()));
							task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
							toRun = false;
						} finally {
							
							// Runs on every exit path, so the waiting loop ends even after an
							// exception.
							threadStatusArray[currentIndex] = Boolean.TRUE;
						}
					}
				});
			}

			// Checks the flags once per second until all of them are true, then shuts the pool
			// down.
			while (true) {
				
				boolean finished = true;
				for (int i=0;i<nThread;i++) {
					if (threadStatusArray[i].equals(Boolean.FALSE)) {
						finished = false;
						break;
					}					
				}				
				if (finished) {
					threadPool.shutdown();
					break;
				}			
				TimeUnit.SECONDS.sleep(1);
			}

			// The finished stage is set only when the scan was not stopped by an exception or by
			// the user.
			if (task.getStatus().getStopReason()!=DownloadTaskStatus.STOP_REASON_EXCEPTION
					&& task.getStatus().getStopReason()!=DownloadTaskStatus.STOP_REASON_STOPBYUSER) {
				task.getStatus().setStage(DownloadTaskStatus.STAGE_DIRSCAN_FINISHED);
			}
		} catch (Exception e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, DirScanThread.class.getName()));
			task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
		}
		// Runs after the outer catch too, so the running flag is always cleared before the status
		// is saved.
		task.getStatus().removeStatus(DownloadTaskStatus.STATUS_DIRSCAN_RUNNING);
		logger.info(task.getRule().getRuleName() +": Download DirScanThead Stopped:"+task.getStatus());
		if (task.getStatus().getStopReason()!=DownloadTaskStatus.STOP_REASON_EXCEPTION
				&& task.getStatus().getStopReason()!=DownloadTaskStatus.STOP_REASON_STOPBYUSER) {
		}

		DtoSqliteLogger.save_status(task.getRule().getRuleId(),task.getStatus());
		
	}
	
	/**
	 * Prefix match: "logs/a.txt" is excluded by the entry "logs/".
	 */
	private boolean oneFileExcludeCheck(String filePath, List<String> exList){
		for(String exPath : exList){
			if(filePath.startsWith(exPath)){
				return true;
			}
		}	    
		return false;	
	}	

}
