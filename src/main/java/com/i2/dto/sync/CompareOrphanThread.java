/*
 * Deletes, in the target storage, the files a sync task recorded as orphans. run opens one
 * DataOperator per transfer thread and starts that many pool workers. Each worker repeatedly
 * claims a directory path through the synchronized getOrphanDir, deletes that directory's files,
 * then removes its orphan record. deletingDirs marks claimed paths so that a new batch from the
 * orphan DAO skips them. run polls each second until every worker has flagged done, then shuts
 * everything down, settles the stop reason and logs status.
 */
package com.i2.dto.sync;

import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.util.DtoSqliteLogger;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.I2Executors;
import com.i2.util.SyncConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CompareOrphanThread implements Runnable {
	private final static Logger logger = LogManager
			.getLogger(CompareOrphanThread.class.getName());
	
	/**
	 * Used as a set of claimed paths, with key and value the same.
	 */
	private final Map<String, String> deletingDirs = Collections
			.synchronizedMap(new HashMap<String, String>());
	/**
	 * Starts false, so setToRun(true) must be called before run or the workers exit at once.
	 * Clearing it stops the workers at their next check.
	 */
	private volatile boolean toRun = false;
	private SyncTask syncTask = null;
	private ExecutorService pool = null;
	private DataOperator[] deletors = null;

	public CompareOrphanThread(SyncTask task) {
		syncTask = task;
	}
	
	public boolean isToRun() {
		return toRun;
	}

	/**
	 * Shuts down the current deletors whatever the new value is.
	 */
	public void setToRun(boolean toRun) {
		if ( deletors != null ) {
			for ( DataOperator deletor : deletors) {
				deletor.shutdown();
			}
		}
		this.toRun = toRun;
	}

	@Override
	public void run() {

		deletingDirs.clear();
		
		pool = I2Executors.newFixedThreadPool(syncTask.getRule()
				.getTranThreadNum());

		syncTask.getStatus().addStatus(SyncTaskStatus.STATUS_ORPHAN_RUNNING);

		logger.info(syncTask.getRule().getLogPrefix()
				+ "CoompareOrphanThread to run, thread number="
				+ syncTask.getRule().getTranThreadNum());

		// Entries stay null when there is no target config, and the check below catches this. A
		// thread count of 0 also aborts there.
		deletors = new DataOperator[syncTask.getRule().getTranThreadNum()];

		if (syncTask.getRule().getTargetStorConfig() != null) {
			for (int i = 0; i < syncTask.getRule().getTranThreadNum(); i++) {
				deletors[i] = DataTransferFactory.getDataOperator(syncTask
						.getRule().getTargetStorConfig().getConfigMap());
			}
		}

		if (deletors.length == 0 || deletors[0] == null) {
			logger.error(syncTask.getRule().getLogPrefix()
					+ "Can't find DataTransfer for dest storage:"
					+ SyncConfig.getInstance().getConfigByKey("destType"));
			deletors = null;
			syncTask.getStatus().removeStatus(SyncTaskStatus.STATUS_ORPHAN_RUNNING);
			pool.shutdown();
			pool = null;
			return;
		}

		for (int i = 0; i < syncTask.getRule().getTranThreadNum(); i++) {
			deletors[i].setSyncTask(syncTask);
		}
	

		try {

			int nThread = syncTask.getRule().getTranThreadNum();

			int threadIdx = 0;

			Boolean[] threadStatusArray = new Boolean[nThread];

			for (threadIdx = 0; threadIdx < nThread; threadIdx++) {
				threadStatusArray[threadIdx] = false;
			}

			for (threadIdx = 0; threadIdx < nThread; threadIdx++) {

				// Gives each worker its own deletor, so operators are not shared.
				final int currentIndex = threadIdx;

				pool.execute(new Runnable() {
					@Override
					public void run() {

						while (toRun) {

							try {

								// Null means no unclaimed orphan path remains or toRun was
								// cleared, so the worker ends.
								String theDirPath = getOrphanDir();

								if (theDirPath != null) {
									
									DtoDir theDir = syncTask.getOrphanDao().getDtoDirByPath(theDirPath);
									
									if ( theDir == null ) {//同一个任务的多线程合并有可能跑到这里来
										deletingDirs.remove( theDirPath );
									} else {
										// The record is removed only after every file is deleted.
										// If a delete throws, the path stays in deletingDirs, so
										// it is not claimed again in this run.
										for ( DtoFile dtoFile : theDir.getFileList() ) {
											deletors[currentIndex].delete( deletors[currentIndex].getDestFilePath(theDir.getDirPath(), dtoFile.getFilename() ) );
										}
										//文件已全部删除，移除该目录的孤立记录
										syncTask.getOrphanDao().deleteByPath(theDirPath);
										deletingDirs.remove( theDirPath );
									}

								} else {
									break;
								}
							} catch (Exception e) {
								logger.error(syncTask.getRule().getLogPrefix()
										+ I2ExceptionUtils.filterExceptionMsg( e, CompareOrphanThread.class.getName()));
							}
						}
						// Set however the loop ends, by a null path or by toRun being cleared. The
						// monitor loop below waits for every flag.
						threadStatusArray[currentIndex] = true;

					}

				});

			}

			// if all the threads have stopped, then close the pool
			boolean finished = true;

			while (true) {
				finished = true;
				for (int i = 0; i < nThread; i++) {
					if (threadStatusArray[i].equals(false)) {
						finished = false;
					}
				}
				if (finished) {
					if ( deletors != null ) {
						for ( DataOperator deletor : deletors) {
							deletor.shutdown();
						}
					}
					pool.shutdown();
					break;
				} else {
					TimeUnit.SECONDS.sleep(1);
				}

			}

		} catch (Exception e) {
			logger.error(syncTask.getRule().getLogPrefix() + I2ExceptionUtils.filterExceptionMsg( e, CompareOrphanThread.class.getName()));
			syncTask.getStatus(). setStopReason( SyncTaskStatus.STOP_REASON_EXCEPTION );
		}

		// Unless the user stopped the task, any recorded failure marks the stop as an exception.
		if (syncTask.getStatus(). getStopReason() != SyncTaskStatus.STOP_REASON_STOPBYUSER) {
			if (syncTask.getFailDao().getCount() > 0) { // 如果任务没有被用户停止，则判断一下有无文件失败
				syncTask.getStatus(). setStopReason( SyncTaskStatus.STOP_REASON_EXCEPTION );
			}
		}

		syncTask.getStatus().removeStatus(SyncTaskStatus.STATUS_ORPHAN_RUNNING);

		pool.shutdown();
		pool = null;
		DtoSqliteLogger.log(syncTask.getRule().getRuleId(), 2, "CompareOrphanThread stopped:" + syncTask.getStatus());
		DtoSqliteLogger.rule_status(syncTask.getRule().getRuleId(), syncTask.getStatus());
	}
	
	private BlockingQueue<String> dirQueue = null;
	/**
	 * Synchronized so that only one worker refills the batch. Buffered paths are handed out before
	 * the DAO is queried again.
	 */
	private synchronized String getOrphanDir() throws InterruptedException {
		if (!toRun) {
			return null;
		} else {
			String orphanDirStr = null;
			
			if ( dirQueue != null && !dirQueue.isEmpty() ) {
				orphanDirStr = dirQueue.poll();
				deletingDirs.put(orphanDirStr, orphanDirStr);
				return orphanDirStr;
			} else {
				List<String> theList = null;
				// Runs once. The do-while only gives break a way to skip the filter when the DAO
				// returns nothing.
				do {
					// Fetches at most 1000 paths per query. If all of them are already claimed, no
					// path is returned and the worker ends.
					theList = syncTask.getOrphanDao().getDirPathList( 1000 );
					if ( null != theList && !theList.isEmpty() ) {
						for (Iterator<String> i = theList.iterator(); i.hasNext(); ) {
							String tmp = i.next();
							if ( deletingDirs.get( tmp ) != null ) {//多线程数据筛选，每次过滤一下已正在处理的orphan记录
								i.remove();
							}
						}
					} else {
						break;
					}
					
				} while ( false );
				
				if ( theList != null && !theList.isEmpty() ) {
					// For example, if the DAO returns [a,b,c] and a is already claimed, the queue
					// becomes [b,c] and b is returned and claimed.
					dirQueue = new ArrayBlockingQueue<String>(theList.size(), true, theList);
					
					orphanDirStr = dirQueue.poll();
					deletingDirs.put(orphanDirStr, orphanDirStr);
					return orphanDirStr;
				} else {//已经全部处理完
					return null;
				}
			}
		}
	}
}
