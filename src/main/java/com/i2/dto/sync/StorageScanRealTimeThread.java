/*
 * Scans a sync rule's source storage with a pool of worker threads and feeds each listed
 * directory, as a DtoDir, into the rule's queue in CacheDataManager. run() resets the rule's cache
 * queues and starts the workers. It then calls prepareScan on its own thread, which fills
 * scanDataQueue with ScanData entries and puts single configured files straight into the cache.
 * Workers poll scanDataQueue, list each directory through their own DataOperator, filter files by
 * name, number the pages, and hand the results to addDataToCache, which also counts files and
 * bytes. setToRun(true) must be called before run(), because workers loop only while toRun is
 * true.
 */
package com.i2.dto.sync;

import com.i2.dto.dao.AppDBDataSourceFactory;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dto.model.StorageConfig;
import com.i2.util.I2ExceptionUtils;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StorageScanRealTimeThread implements Runnable {
	private static final Logger logger = LogManager.getLogger(StorageScanRealTimeThread.class.getName());
	private final SyncTask task;	
	private StorageConfig storConfig;	
	/**
	 * Workers keep polling only while this is true. Any fatal scan error sets it to false, which
	 * stops every worker, not just the failing one.
	 */
	private volatile boolean toRun = false;
	private DataOperator[] operators = null;
	/**
	 * Holds 0 while running, 1 after a normal finish (end of run or setExitCodeNormal), and 2
	 * after an error; isRunning() tests for 0.
	 */
	private volatile int exitCode = 0;	
	/**
	 * Groups single-file rule entries by parent directory path. It is filled by addSingleDtoFile
	 * during prepareScan and flushed into the cache at the end of prepareScan.
	 */
	private final Map<String, DtoDir> dirMap = new java.util.HashMap<>();	
	/**
	 * Holds the last page number given to each directory path. Workers share it under
	 * synchronized(objMap), and run() creates a fresh map each time.
	 */
	private java.util.Map<String, Integer> objMap = null;
	
	/**
	 * Replaced by the compare_page_size setting in run(); a value that is not an int there fails
	 * the whole run with exitCode 2.
	 */
	private int bigDirPageSize = 500;
	/**
	 * Once the rule's queue counter passes this threshold, addDataToCache sleeps 2 seconds after
	 * each add. A bad scan_queue_size setting is ignored and this value is kept.
	 */
	private int queueSize = 100000;
	/**
	 * While true, a worker that finds scanDataQueue empty sleeps and retries instead of finishing.
	 * prepareScan clears it when done, even after an error, so workers can always end.
	 */
	private volatile boolean bWaitPrepareScan = true;
	private final boolean bScanConcurrency = false;		
	/**
	 * Holds directories waiting to be listed, each with a source, a destination and a recursive
	 * flag. prepareScan and scanDir produce them, and workers consume them with poll(), which
	 * returns null when the queue is empty.
	 */
	Queue<ScanData> scanDataQueue = new LinkedBlockingQueue<>();		
	
	public StorageScanRealTimeThread(StorageConfig storConfig, SyncTask task) {	
		this.storConfig = storConfig;		
		this.task = task;		
	}
	
	public StorageConfig getStorConfig() {
		return storConfig;
	}
	
	public void setStorConfig(StorageConfig storConfig) {
		this.storConfig = storConfig;
	}
	
	public void setToRun(boolean toRun) {		
		this.toRun = toRun;
	}	
	
	public boolean isRunning() {
		return exitCode == 0;
	}
	
	public int getExitCode() {
		return exitCode;
	}
	
	public void setExitCodeNormal() {
		exitCode = 1;
	}	

	/**
	 * Files a single source file under its parent directory, creating the DtoDir on first use.
	 * Later files for the same parent keep the destPath from the first entry. The key must contain
	 * '/', since substring(0, -1) throws.
	 */
	public void addSingleDtoFile(java.util.Map.Entry<String, String> entry, DtoFile tFile) {
		String path = entry.getKey();			
		// Example: the key "/r/a/f.txt" gives the parent "/r/a".
		path = path.substring(0, path.lastIndexOf("/"));			
		if (dirMap.containsKey(path)) {		
			dirMap.get(path).getFileList().add(tFile);
			dirMap.get(path).addBytes(tFile.getFilesize());
		} else {			
			DtoDir dtoDir = new DtoDir(path);			
			dtoDir.setDestPath(entry.getValue());		
			// A TreeSet orders the files, so DtoFile must be comparable, or add() throws
			// ClassCastException.
			java.util.Set<DtoFile> fileList = new java.util.TreeSet<>();
			fileList.add(tFile);
			dtoDir.setFileList(fileList);
			dirMap.put(path, dtoDir);
			dtoDir.addBytes(tFile.getFilesize());
		}
	}

	/**
	 * Splits one root into work items. The root itself is queued as non-recursive, so only its own
	 * files are listed; each immediate subdirectory is queued as recursive. Errors are only
	 * logged, leaving whatever was already queued.
	 */
	private void scanDir(DataOperator srcOperator, DataOperator targetOperator, String key, String value) {
		try {					
			List<DtoDir> list = null;			
			srcOperator.dirScanStart(key, false, false);
			scanDataQueue.add(new ScanData(key, targetOperator.getDestFilePath(key, value, key, null), false));
			
			while (srcOperator.dirHasMore()) {    
				list = srcOperator.dirGetOnly();
				for (DtoDir theDir : list) {
					if (theDir.getSubDirList() == null || theDir.getSubDirList().isEmpty()) {
						// A DtoDir without subdirectories ends the scan of the rest of this page's
						// list.
						break;
					}
					for (String tmpSubDir : theDir.getSubDirList()) {
						if (tmpSubDir.isEmpty())
							continue;
						String tmpDirPath = key + "/" + tmpSubDir;
						String dstPath = value + "/" + tmpSubDir;
						
						// Example: key "/r" with the subdirectory "a" queues "/r/a" as recursive,
						// with its destination worked out from the "/r" to value mapping.
						scanDataQueue.add(new ScanData(tmpDirPath, targetOperator.getDestFilePath(key, value, tmpDirPath, null), true));
					}									
				}
			}
		} catch (Exception e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, StorageScanRealTimeThread.class.getName()));
		}
	}

	/**
	 * Runs on the run() thread while workers are already polling, so entries are consumed as soon
	 * as they are added. Any exception stops the whole scan with exitCode 2.
	 */
	private void prepareScan(DataOperator srcOperator) {		
		bWaitPrepareScan = true;		
		try {			
			if (task.getRule().getExMap().isEmpty()) {		
				DataOperator targetOperator  = DataTransferFactory.getDataOperator(task.getRule().getTargetStorConfig().getConfigMap());
				targetOperator.setSyncTask(this.task);
				
				// With at least as many rule directories as transfer threads, each root is queued
				// whole as a recursive entry.
				if (task.getRule().getDirMap().size() >= task.getRule().getTranThreadNum()) {					
					for (java.util.Map.Entry<String, String> dirEntry : task.getRule().getDirMap().entrySet()) {
						if (task.getRule().getConfigDirMap().containsKey(dirEntry.getKey())) {	
							DtoFile dtoFile = srcOperator.fileGet(dirEntry.getKey());		
							if (null != dtoFile) {								
								addSingleDtoFile(dirEntry, dtoFile);
								continue;
							} 
						}
						scanDataQueue.add(new ScanData(dirEntry.getKey(), targetOperator.getDestFilePath(dirEntry, dirEntry.getKey(), null), true));
					} 
				} else {					
					// With fewer roots than transfer threads, each root is split through scanDir
					// into its subdirectories. This gives the workers more, smaller entries.
					// Configured single files are first checked against filterByFilename.
					srcOperator = DataTransferFactory.getDataOperator(task.getRule().getSrcStorConfig().getConfigMap());
					srcOperator.setSyncTask(this.task);					
					
					for (java.util.Map.Entry<String, String> dirEntry : task.getRule().getDirMap().entrySet()) {
						if (task.getRule().getConfigDirMap().containsKey(dirEntry.getKey())) {
							String fileName = dirEntry.getKey().substring(dirEntry.getKey().lastIndexOf("/") + 1);
							if (false == task.getRule().filterByFilename(fileName))
								continue;
							DtoFile dtoFile = srcOperator.fileGet(dirEntry.getKey());		
							if (null != dtoFile) {								
								addSingleDtoFile(dirEntry, dtoFile);
								continue;
							} 
						}
						scanDir(srcOperator, targetOperator, dirEntry.getKey(), dirEntry.getValue());						
					} 	
				}
			} else {	
				DataOperator targetOperator  = DataTransferFactory.getDataOperator(task.getRule().getTargetStorConfig().getConfigMap());
				targetOperator.setSyncTask(this.task);
									
				for (java.util.Map.Entry<String, String> dirEntry : task.getRule().getDirMap().entrySet()) {
					List<String> exList = null;
					// A root with no exclusion list is queued whole as recursive, as in the branch
					// without exclusions.
					if (null == task.getRule().getExMap().get(dirEntry.getKey())) {
						scanDataQueue.add(new ScanData(dirEntry.getKey(), targetOperator.getDestFilePath(dirEntry, dirEntry.getKey(), null), true));
						continue;
					}
					else if (task.getRule().getConfigDirMap().containsKey(dirEntry.getKey())) {
						// Every entry that gets here has an exclusion list, so a configured entry
						// is skipped at this point.
						if (null != task.getRule().getExMap().get(dirEntry.getKey()))
							continue;
						DtoFile dtoFile = srcOperator.fileGet(dirEntry.getKey());		
						if (null != dtoFile) {								
							addSingleDtoFile(dirEntry, dtoFile);
							continue;
						} 
					}
															
					exList = task.getRule().getExMap().get(dirEntry.getKey());
					
					// The root is queued as non-recursive so its own files are scanned. Its
					// subdirectories are then queued selectively below, so the excluded subtrees
					// are never listed.
					scanDataQueue.add(new ScanData(dirEntry.getKey(), targetOperator.getDestFilePath(dirEntry, dirEntry.getKey(), null), false));
					
					// Example: root "/r/" with exclusion "/r/a/b/" gives {"/r": {"/r/a"}, "/r/a":
					// {"/r/a/b"}}. "/r" is listed, and each child except "/r/a" is queued as
					// recursive; "/r/a" is queued as non-recursive, and its children except
					// "/r/a/b" are queued, so "/r/a/b" is skipped. buildDirTree drops the trailing
					// '/', which is why the root check below also compares parentPath + "/".
					java.util.Map<String, java.util.Set<String>> subDirMap = buildDirTree(dirEntry.getKey(), exList, "/");
					for (java.util.Map.Entry<String, java.util.Set<String>> oneSubEntry : subDirMap.entrySet()) {
						try {					
							List<DtoDir> list = null;
							java.util.Set<String> subDirList = new java.util.TreeSet<>();
							String parentPath = oneSubEntry.getKey();
							srcOperator.dirScanStart(parentPath, false, false);
							while (srcOperator.dirHasMore()) {    
								list = srcOperator.dirGet();
								for (DtoDir theDir : list) {
									if (theDir.getSubDirList() == null || theDir.getSubDirList().isEmpty()) {
										break;
									}
									subDirList.addAll(theDir.getSubDirList());								
								}
							}
							
							// The root is already queued above.
							if (!parentPath.equals(dirEntry.getKey()) && !(parentPath + "/").equals(dirEntry.getKey())) {
								scanDataQueue.add(new ScanData(parentPath, targetOperator.getDestFilePath(dirEntry, parentPath, null), false));
							}
							
							// A child that appears in the parent's set lies on the path to an
							// exclusion. It is either handled as its own parent key or is the
							// excluded directory, so it is not queued as recursive.
							for (String subDirName : subDirList) {
								if (subDirName.isEmpty())
									continue;
								String tmpDirPath = parentPath + "/" + subDirName;
								boolean toAdd = true;
								for (String tmpSubPath : oneSubEntry.getValue()) {
									if (tmpDirPath.equals(tmpSubPath)) {
										toAdd = false;
										break;
									}
								}
								if (toAdd)	{
									scanDataQueue.add(new ScanData(tmpDirPath, targetOperator.getDestFilePath(dirEntry, tmpDirPath, null), true));
								}
							}										
						} catch (Exception e) {
							logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
						}
					}
				}
			}
			
			// Flushes the grouped single files: each DtoDir gets a page from addPage(), which is
			// also used for its skip-existence path.
			if (dirMap.size() > 0)
			{			 
				for (java.util.Map.Entry<String, DtoDir> entry : dirMap.entrySet()) {
					DtoDir dtoDir = entry.getValue();
					dtoDir.addPage();
					
					if (task.getRule().skipExistenceOrTargetNotExist())
					{
						dtoDir.setDirPathForSkipExistence(dtoDir.getPage());
						addDataToCache(dtoDir, false);
					}
					else
					{
						dtoDir.setDirPathForSkipExistence(dtoDir.getPage()); 
						addDataToCache(dtoDir, true); 
					}
				}
			}			
				
		} catch (Exception e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, StorageScanRealTimeThread.class.getName()));			
			toRun = false;
			exitCode = 2;
		} 
		// Cleared after the try block so that workers drain the queue and finish even when
		// preparation failed.
		bWaitPrepareScan = false;
	}

	@Override
	public void run() {
		try {

			ConcurrentLinkedQueue<DtoDir> clq = new ConcurrentLinkedQueue<>();
			// The rule's previous transfer queue is cleared before it is replaced, so any holder
			// of the old queue sees it empty. The counter in queueSizeMap restarts at 0.
			ConcurrentLinkedQueue<DtoDir> m = CacheDataManager.GetInstance().transDataMap.get(task.getRule().getRuleId());
			if (m != null) {
				m.clear();
				m = null;
			}
			CacheDataManager.GetInstance().transDataMap.put(task.getRule().getRuleId(), clq);
			CacheDataManager.GetInstance().queueSizeMap.put(task.getRule().getRuleId(),
					new AtomicLong(0));

			// The same reset is done for a second queue stored under the rule id plus "scan".
			ConcurrentLinkedQueue<DtoDir> scanclq = new ConcurrentLinkedQueue<>();
			ConcurrentLinkedQueue<DtoDir> scanm = CacheDataManager.GetInstance().transDataMap.get(task.getRule().getRuleId() + "scan");
			if (scanm != null) {
				scanm.clear();
				scanm = null;
			}
			CacheDataManager.GetInstance().transDataMap.put(task.getRule().getRuleId() + "scan", scanclq);
			
			String comparePageSize = com.i2.util.SystemConfig.getInstance().getConfigByKey("compare_page_size");
			if (comparePageSize != null && !comparePageSize.isEmpty()) {
				bigDirPageSize = Integer.parseInt(comparePageSize);
				logger.info(task.getRule().getLogPrefix() + "compare pagesize: " + bigDirPageSize);
			}
			
			String qsize = com.i2.util.SystemConfig.getInstance().getConfigByKey("scan_queue_size");
			if (qsize != null && !qsize.isEmpty()) {
				try {
					queueSize = Integer.parseInt(qsize);
				} catch (Exception e) {
					
				}
				logger.info(task.getRule().getLogPrefix() + "scan queueSize: " + queueSize);
			}

			// scan_thread_num overrides the rule's object-scan thread count, which is read back
			// just below as nThread.
			String scanThreadNum = com.i2.util.SystemConfig.getInstance().getConfigByKey("scan_thread_num");
			if (scanThreadNum != null && !scanThreadNum.isEmpty()) {
				int threadNum = Integer.parseInt(scanThreadNum);
				logger.info(task.getRule().getLogPrefix() + "scan thread num: " + threadNum);
				task.getRule().setObjScanThreadNum(threadNum);
			}

			exitCode = 0;
			objMap = new java.util.HashMap<>();
			logger.info(task.getRule().getLogPrefix() + "StorageScanThread to run for storage: " + getStorConfig());		

			DataOperator srcOperator = DataTransferFactory.getDataOperator(task.getRule().getSrcStorConfig().getConfigMap());
			srcOperator.setSyncTask(this.task);

			int nThread = task.getRule().getObjScanThreadNum();
			logger.info(task.getRule().getLogPrefix() + "Object Scan Thread Num:" + nThread);
			
			long startTime = Instant.now().toEpochMilli();

			// Workers are submitted before prepareScan runs, so scanning overlaps with filling
			// scanDataQueue.
			ExecutorService threadPool = com.i2.util.I2Executors.newFixedThreadPool(nThread);
			int threadIdx = 0;				
			
			// A slot stays FALSE until its worker exits by any path; the wait loop below polls
			// these slots.
			Boolean[] threadStatusArray = new Boolean[nThread];

			// Each worker gets its own operator, built from storConfig, because a listing is
			// driven by dirScanStart followed by repeated dirHasMore/dirGet calls on that same
			// operator.
			operators  = new DataOperator[nThread];										
			for (threadIdx = 0; threadIdx < nThread; threadIdx++) {
				threadStatusArray[threadIdx] = Boolean.FALSE;
				final DataOperator operator = DataTransferFactory.getDataOperator(storConfig.getConfigMap());					
				operator.setSyncTask(this.task);						

				operators[threadIdx] = operator;
			}

			
			for (threadIdx = 0; threadIdx < nThread; threadIdx++)
			{  
				final int currentIndex = threadIdx;
				final DataOperator operator = operators[currentIndex];
				threadPool.execute(new Runnable() {
					@Override
					public void run() {
						try {				
							while (toRun){	
								
								ScanData entry = scanDataQueue.poll();
								if (null == entry) {	
									// An empty queue means finished only after prepareScan has
									// stopped adding entries; until then the worker waits 1 second
									// and polls again.
									if (bWaitPrepareScan) {
										TimeUnit.SECONDS.sleep(1);
										continue;
									} else {
										threadStatusArray[currentIndex] = Boolean.TRUE;
										break;
									}
								}										
								
				                String scanDir = entry.getSrc();

								logger.info(task.getRule().getLogPrefix() + ">>>recusive : " + entry.isRec() + " src scan:" + scanDir);
								int scanStartRet = 0;	
								boolean needRecursive = entry.isRec();
								int tryCount = 10;
								// Retries the start of the listing up to 10 times, 2 seconds
								// apart. If every attempt throws, scanStartRet stays -1; a nonzero
								// return from the operator also stops the whole scan.
								while (tryCount-- > 0) 
								{
									try {										
										// Size-only and strict comparison call the three-argument
										// dirScanStart with false.
										if (task.getRule().isSizeOnlyCompare() || task.getRule().isStrictCompare())
											scanStartRet = operator.dirScanStart(scanDir, needRecursive, false);
										else
											scanStartRet = operator.dirScanStart(scanDir, needRecursive);
									} catch (Exception e) {
										scanStartRet = -1;
										logger.error(com.i2.util.I2ExceptionUtils.filterExceptionMsg(e, StorageScanRealTimeThread.class.getName()));
										TimeUnit.SECONDS.sleep(2);
										continue;
									}
									break;
								}									
								
								if (scanStartRet != 0) {
									exitCode = 2;
									toRun = false;
									break;
								}
								
								// Collects the directory paths seen in recursive listings so that
								// intermediate directories can be counted afterwards.
								java.util.HashSet<String> hset = new java.util.HashSet<>();
								
								List<DtoDir> list = null;    
								while (toRun && operator.dirHasMore()) {  
									list = null;		
									tryCount = 10;
									while (tryCount-- > 0) 
									{
										try {
											list = operator.dirGet();
										} catch (Exception e) {
											logger.error(com.i2.util.I2ExceptionUtils.filterExceptionMsg(e, StorageScanRealTimeThread.class.getName()));
											TimeUnit.SECONDS.sleep(2);
											continue;
										}
										break;
									}							    
									// Success on the first try leaves tryCount at 9. Ten failures
									// end the loop with tryCount at -1, the only case that reaches
									// this branch.
									if (tryCount < 0) {
										exitCode = 2;
										toRun = false;
										break;
									}
									if (needRecursive && list != null && list.size() > 0) {  
										for (DtoDir theDir : list) {
											hset.add(theDir.getDirPath()); 
										}
									}
									// An empty listing still produces an empty DtoDir for scanDir, so
									// the directory is counted and queued.
									if (list == null || list.size() == 0) {
										DtoDir theDir = new DtoDir(scanDir);
										theDir.setFileList(new java.util.TreeSet<DtoFile>());											
										String destPath = operator.getDestFilePath(entry.getSrc(), entry.getDst(), theDir.getDirPath(), null);
										theDir.setDestPath(destPath);
										
										task.getStatus().emptyDirCountInc();
										addDataToCache(theDir, !task.getRule().skipExistenceOrTargetNotExist());
									}
									if (list != null) {
										for (DtoDir theDir : list) {											
											String destPath = operator.getDestFilePath(entry.getSrc(), entry.getDst(), theDir.getDirPath(), null);
											theDir.setDestPath(destPath);
											
											String objPath = theDir.getDirPath();												
											// A path ending in '/' is a directory entry; it is
											// trimmed, and in a recursive scan it is counted and
											// queued as empty when it holds no files.
											if (objPath.endsWith("/")) {													
												objPath = objPath.substring(0, objPath.length() - 1);
												theDir.setDirPath(objPath);
											
												if (needRecursive && (theDir.getFileList() == null || theDir.getFileList().size() == 0)) {
													task.getStatus().emptyDirCountInc();
													addDataToCache(theDir, !task.getRule().skipExistenceOrTargetNotExist());
												}
											}
											
											if (theDir.getFileList() != null) {												
												 
												 long fileNum = theDir.getFileList().size();
												 
												 if (fileNum > 0) {												 
													java.util.Iterator<DtoFile> iter = theDir.getFileList().iterator();
													while(iter.hasNext()){	
														// Removes files rejected by the rule's filename
														// filter, so only matching files are counted and
														// queued.
														if (false == task.getRule().filterByFilename(iter.next().getFilename()))
															iter.remove();
													}
												 }														
												fileNum = theDir.getFileList().size();									
												
												if (fileNum > 0)	{
													int page = 0;
													// The same directory can come back in several dirGet
													// pages or from different workers, so numbering is
													// done under a lock. Example: two pages for "/r/a"
													// get page 1, then page 2.
													synchronized (objMap) {
														if (objMap.containsKey(theDir.getDirPath())) {
															page = objMap.get(theDir.getDirPath()) + 1;
														} else {
															page = 1;
														}
														objMap.put(theDir.getDirPath(), page);
													}
													theDir.setDirPathForSkipExistence(page);
													addDataToCache(theDir, true);
												}
											}
										}
									}	
									if (toRun == false) 
									{
										break;
									}
								}
								
								
								// Counts every ancestor directory below scanDir. Example: scanDir
								// "/r" and the path "/r/a/b/" leave "a/b/", which adds "a/b" and
								// then "a". The plus one below counts scanDir itself.
								java.util.HashSet<String> dset = new java.util.HashSet<>();
								for (String spath : hset) {
									String prefix;
									if(scanDir.endsWith("/")){
								         prefix=scanDir;
								    }else{
								          prefix=scanDir+"/";
								    }
									String dirpath = spath.substring(prefix.length());
									int i = dirpath.lastIndexOf("/");
									while (i >= 0) {
										
										dirpath = dirpath.substring(0, i);
									    dset.add(dirpath);
									    i = dirpath.lastIndexOf("/");
									}
								}
								task.getStatus().allDirCountAdd(dset.size());
								task.getStatus().allDirCountInc();
								if (toRun == false) 
								{
									break;
								}
							}
						} catch (Exception e) {	
							exitCode = 2;	
							logger.error(com.i2.util.I2ExceptionUtils.filterExceptionMsg(e, StorageScanRealTimeThread.class.getName()));
							threadStatusArray[currentIndex] = Boolean.TRUE;
						}
						threadStatusArray[currentIndex] = Boolean.TRUE;		 					
					}
				});
			}		
			
			
			// The calling thread builds the queue here; workers that started on an empty queue are
			// waiting on bWaitPrepareScan.
			prepareScan(srcOperator);
				
			boolean finished = true;
			while (true) {
				finished = true;					
				for (int i = 0; i < nThread; i++) {
					// Polls once a second until every worker has marked its slot TRUE.
					if (threadStatusArray[i].equals(Boolean.FALSE)) {
						finished = false;
						break;
					}
				}	
				if (finished) {
					threadPool.shutdown();

					long endTime = Instant.now().toEpochMilli();
					logger.info(task.getRule().getLogPrefix() + "****Object storage src scan finished****, file number=" + task.getStatus().getScanFileCount() + ", consume:" +(endTime - startTime) + "ms");
					logger.info(task.getRule().getLogPrefix() + "Source object storage : empty directory number=" + task.getStatus().getEmptyDirCount());
					logger.info(task.getRule().getLogPrefix() + "Source object storage : all directory number=" + task.getStatus().getAllDirCount());
					// The status moves to the transfer phase whatever exitCode the workers left.
					task.getStatus().setStatus(SyncTaskStatus.STATUS_TRANS_RUNNING);
					logger.info(task.getRule().getLogPrefix() + "****src save cache finished****");
					break;
				}
				TimeUnit.SECONDS.sleep(1);
			}			

		
		} catch (Exception e) {	
			logger.error(task.getRule().getLogPrefix() +com.i2.util.I2ExceptionUtils.filterExceptionMsg(e, StorageScanRealTimeThread.class.getName()));	
			exitCode = 2;
		}		

		// Only a run that ended without errors becomes 1; an error code of 2 is kept.
		if (exitCode == 0)
			exitCode = 1;
		logger.info(task.getRule().getLogPrefix() +"****Object storage scan thread stopped, exitCode=" + exitCode +", for " + task.getRule().getRuleName());	
	}

	// Maps each parent path to the child paths that lead towards the excluded directories.
	public static java.util.Map<String, java.util.Set<String>> buildDirTree(String path, List<String> exList, String pathSeparator)   {
        // Returns a map from each parent path to its child paths that lie on the way to an
        // excluded directory. A TreeMap keeps the parents in sorted order.
        if(path.endsWith("/")){
            path=path.substring(0,path.length() - 1);
        }
        
        java.util.Map<String, java.util.Set<String>> subDirMap = new java.util.TreeMap<>();
        String[] exDirs = exList.toArray(new String[0]);

        for(String oneExDir : exDirs){
            // Only exclusions ending in '/' or '\' count as directories; other entries are
            // ignored.
            if(!oneExDir.endsWith("/") && !oneExDir.endsWith("\\")){
                
                continue;
            }
            StringBuilder parentPath = new StringBuilder(path);
            // The exclusion must start with the root plus one separator character, because the
            // remainder is cut at that fixed offset.
            String rest = oneExDir.substring(parentPath.length() + 1);
            while (rest.length() > 0) {
                java.util.Set<String> subdirs = subDirMap.get(parentPath.toString());
                if (subdirs == null) {
                	subdirs = new java.util.TreeSet<>();
                    subDirMap.put(parentPath.toString(), subdirs);
                }
                
                
                // Takes the next path component; when no separator follows, the rest of the string
                // is the last name.
                int nextSepIndex = rest.indexOf(pathSeparator);
                String dirName = rest;
                if(nextSepIndex > 0){
                    dirName = rest.substring(0, nextSepIndex);
                }
                parentPath.append(pathSeparator).append(dirName);            
                subdirs.add(parentPath.toString());
                // The remainder is recomputed from the full exclusion path. Once the built path
                // reaches the last component, the remainder is empty and the walk stops.
                rest = oneExDir.substring(parentPath.length() + 1);                
            }
        }
        
        return subDirMap;
    }
    
	/**
	 * The rule's queue must already have been installed by run(); the bscan argument does not
	 * change what is done here.
	 */
	private void addDataToCache(DtoDir theDir, boolean bscan)
	{
	
		ConcurrentLinkedQueue<DtoDir> queue = CacheDataManager.GetInstance().transDataMap.get(task.getRule().getRuleId());
		queue.add(theDir);
		
		// A null file list counts as zero files; the directory's bytes are added to the total as
		// well.
		task.getStatus().scanFileCountAdd(theDir.getFileList() == null ? 0 : theDir.getFileList().size());
		task.getStatus().totalBytesAdd(theDir.getBytes());
		long size = CacheDataManager.GetInstance().queueSizeMap.get(task.getRule().getRuleId()).incrementAndGet();
		// This method only increments the counter. Once it passes queueSize, every further add
		// sleeps 2 seconds, which slows the scan down.
		if (size > queueSize) {
			try {
				TimeUnit.SECONDS.sleep(2);
			} catch (InterruptedException e) {
				logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
			}
		}					
	}

}
