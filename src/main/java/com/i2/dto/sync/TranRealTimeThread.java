/*
 * Runs the transfer stage of one sync task. A fixed pool of workers takes directory batches from
 * the CacheDataManager queue for the rule id, or from the "<ruleId>resume" queue, and passes each
 * batch to transferFileList. transferFileList compares every file with the target, uploads it, and
 * sorts it into transferred, failed, new or different sets. Each worker uses only its own slot in
 * the transfers and downloaders arrays. Failed files go to the "<ruleId>fail" queue and unfinished
 * ones to the resume queue. run blocks until every worker ends, then closes the clients, settles
 * status and byte totals, and flushes the new/diff DAO caches.
 */
package com.i2.dto.sync;

import com.i2.dto.Constants;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dto.model.FileLogRecord;
import com.i2.dto.model.ObjectDescriptor;
import com.i2.util.DtoSqliteLogger;
import com.i2.util.FileUtil;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.I2Executors;
import com.i2.util.SyncConfig;
import com.i2.util.SystemConfig;

import java.io.File;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each instance serves one SyncTask; run must be called after setToRun(true), because the worker
 * loop and the per-file loop both stop as soon as toRun is false.
 */
public class TranRealTimeThread implements Runnable {

	/**
	 * Read by the workers on every batch and every file; set by setToRun and cleared by run's
	 * outer catch, so it must stay volatile for the workers to see a stop.
	 */
	private volatile boolean toRun = false;
	private SyncTask syncTask;
	private ExecutorService pool = null;
	/**
	 * Indexed by worker number: worker i only reads and replaces slot i, so the slots need no
	 * locking between workers.
	 */
	DataOperator[] transfers = null;
	DataOperator[] downloaders = null;
	/**
	 * A result code from upload that counts as failure, but its file is kept out of failList and
	 * so out of the fail queue.
	 */
	private final static int DOWN_PAUSE = 99;
	/**
	 * Turns on creating empty target directories for batches with no files, and only when both
	 * operators are S3Operator.
	 */
	private boolean bSyncAcl = false;
	private static final Logger logger = LogManager.getLogger(TranRealTimeThread.class.getName());

	public TranRealTimeThread(SyncTask task) {

		syncTask = task;
	}

	public boolean isToRun() {
		return toRun;
	}

	/**
	 * Propagates the flag to every operator so in-progress uploads can react. Transfers receive
	 * the flag itself, while downloaders are shut down whatever the value.
	 */
	public void setToRun(boolean toRun) {
		this.toRun = toRun;
		if (transfers != null) {
			for (DataOperator transfer : transfers) {
				transfer.shutdown(toRun);
			}
		}
		if (downloaders != null) {
			for (DataOperator downloader : downloaders) {
				downloader.shutdown();
			}
		}

	}

	public void run() {
		// Any fail queue left from an earlier run is cleared and replaced, so the fail queue and
		// its counter (reset to 0) only reflect this run.
		ConcurrentLinkedQueue<DtoDir> clq = new ConcurrentLinkedQueue<>();
		ConcurrentLinkedQueue<DtoDir> m = CacheDataManager.GetInstance().transDataMap
				.get(syncTask.getRule().getRuleId() + "fail");
		if (m != null) {
			m.clear();
			m = null;
		}
		CacheDataManager.GetInstance().transDataMap.put(syncTask.getRule().getRuleId() + "fail", clq);
		CacheDataManager.GetInstance().queueSizeMap.put(syncTask.getRule().getRuleId() + "fail", new AtomicLong(0));
		FileUtil.makeCompressThreadDir();
		syncTask.getStatus().setStage(SyncTaskStatus.STAGE_TRANSFER_RUNNING);
		// An empty value leaves ACL sync off; only a value that parses to 1 turns it on.
		if (!SystemConfig.getInstance().getConfigByKey("s3.sync_acl").isEmpty()) {
			bSyncAcl = Integer.parseInt(
					SystemConfig.getInstance().getConfigByKey("s3.sync_acl")) == 1
							? true
							: false;
		}
		int nThread = syncTask.getRule().getTranThreadNum();
		this.pool = I2Executors.newFixedThreadPool(nThread);

		syncTask.getStatus().addStatus(SyncTaskStatus.STATUS_TRANS_RUNNING);
		if (!syncTask.getRule().skipExistenceOrTargetNotExist() && syncTask.getRule().isNeedCompare()) {
			syncTask.getStatus().setStage(SyncTaskStatus.STAGE_TRANSFER_RUNNING);
		}

		logger.info(syncTask.getRule().getLogPrefix() + "tranThread to run, thread number=" + nThread);
		DtoSqliteLogger.log(syncTask.getRule().getRuleId(), 2,
				"tranThread to run:" + syncTask.getStatus());
		transfers = new DataOperator[nThread];
		// Snapshot of the byte counter, so the bytes credited at the end are only those added
		// during this run.
		final long startTranBytes = syncTask.getStatus().getTranBytes().get();
		if (syncTask.getRule().getFileRecord() == 1) {
			syncTask.getRule().getMapInstance();
		}
		// In compare mode, sources come from the rule's own source and target configs, and there
		// is no downloader for FTP-download rules. Otherwise every transfer uses the global
		// SyncConfig map and uploads from local paths.
		if (syncTask.getRule().isNeedCompare()) {
			if (syncTask.getRule().getSrcStorConfig() != null && !syncTask.getRule().isFtpDownLoadType()) {
				downloaders = new DataOperator[nThread];
				for (int i = 0; i < nThread; i++) {
					downloaders[i] = DataTransferFactory
							.getDataOperator(syncTask.getRule().getSrcStorConfig().getConfigMap());
					downloaders[i].setSyncTask(syncTask);
				}
			}
			if (syncTask.getRule().getTargetStorConfig() != null) {
				for (int i = 0; i < nThread; i++) {
					transfers[i] = DataTransferFactory.getDataOperator(syncTask.getRule().getTargetStorConfig().getConfigMap());
					transfers[i].setSyncTask(syncTask);
				}
			}

		} else {
			for (int i = 0; i < nThread; i++) {
				transfers[i] = DataTransferFactory.getDataOperator(SyncConfig.getConfigMap());
				transfers[i].setSyncTask(syncTask);
			}
		}
		// The array has just been created with nThread slots, so only a thread count of zero makes
		// it empty; run then returns before any DAO thread or worker starts.
		if (transfers == null || transfers.length == 0) {
			logger.error(syncTask.getRule().getLogPrefix() + "Can't find DataTransfer for dest storage:"
					+ SyncConfig.getInstance().getConfigByKey("destType"));
			return;
		}
		// Each DAO gets a background thread running saveCacheToDB, which persists what
		// transferFileList hands to saveToCache; both are finished later by exit() near the end of
		// run.
		syncTask.getNewFileDao().init();
		new Thread(new Runnable() {
			@Override
			public void run() {
				syncTask.getNewFileDao().saveCacheToDB();

			}
		}).start();

		syncTask.getDifFileDao().init();
		new Thread(new Runnable() {
			@Override
			public void run() {
				syncTask.getDifFileDao().saveCacheToDB();

			}
		}).start();

		long startTime = Instant.now().toEpochMilli();
		try {
			int threadIdx = 0;
			// One flag per worker, set to true when that worker leaves its loop; the main thread
			// below polls it once per second to know when all workers have ended.
			Boolean[] threadStatusArray = new Boolean[nThread];
			for (threadIdx = 0; threadIdx < nThread; threadIdx++) {
				threadStatusArray[threadIdx] = false;
			}
			for (threadIdx = 0; threadIdx < nThread; threadIdx++) {
				final int currentIndex = threadIdx;
				pool.execute(new Runnable() {
					@Override
					public void run() {
						FileUtil.makeCompressThreadDir();
						while (true && toRun) {
							ConcurrentLinkedQueue<DtoDir> queue = null;
							try {
								// A rule with start == 1 reads the main queue and waits 2 s until
								// it has been created; any other start value reads the resume
								// queue filled by an earlier run.
								if (syncTask.getRule().getStart() == 1) {
									queue = CacheDataManager.GetInstance().transDataMap
											.get(syncTask.getRule().getRuleId());
									if (null == queue) {
										TimeUnit.SECONDS.sleep(2);
										continue;
									}
								} else {
									queue = CacheDataManager.GetInstance().transDataMap
											.get(syncTask.getRule().getRuleId() + "resume");
								}

								DtoDir theDir = queue.poll();
								// An empty queue only ends the worker once the task status equals
								// STATUS_TRANS_RUNNING; in any other status the worker sleeps 2 s
								// and polls again, since batches may still arrive.
								if (theDir == null || !toRun) {
									if (syncTask.getStatus().getStatus() != SyncTaskStatus.STATUS_TRANS_RUNNING) {
										TimeUnit.SECONDS.sleep(2);
										continue;
									} else {
										break;
									}
								}
								// The size counter under the plain rule id is decremented even
								// when the batch came from the resume queue.
								CacheDataManager.GetInstance().queueSizeMap.get(syncTask.getRule().getRuleId())
										.decrementAndGet();
								
								Set<DtoFile> orgFileset = theDir.getFileList();
								// Collects this batch's failed files under the same source and
								// destination; transferFileList fills its file list.
								DtoDir failDir = new DtoDir(theDir.getDirPath());
								failDir.setDestPath(theDir.getDestPath());
								failDir.setDirPath(failDir.getActualPathAndSetPage());

								DataOperator downloader = null;
								DataOperator transfer = null;
								if (transfers != null && transfers[currentIndex] != null) {
									transfer = transfers[currentIndex];
								}
								if (downloaders != null && downloaders[currentIndex] != null) {
									downloader = downloaders[currentIndex];
								}

								// Reproduces a source directory that holds no files: the source
								// descriptor of the last path segment is used to create an empty
								// directory at the destination.
								if (bSyncAcl && null != downloader && (orgFileset == null || orgFileset.size() == 0)
										&& transfer instanceof S3Operator && downloader instanceof S3Operator) {
									String ds = theDir.getDestPath();
									String src = theDir.getDirPath();
									DtoFile theFile = new DtoFile();
									String fn = src.substring(src.lastIndexOf("/") + 1);
									theFile.setFilename(fn);
									ObjectDescriptor descriptor = ((S3Operator) downloader)
											.getBaseDescriptor(src, theFile);
									if (transfer == null) {
										throw new NullPointerException();
									}
									((S3Operator) transfer).createEmptyDir(descriptor, ds);
								}

								transferFileList(theDir, downloader, transfer, failDir, currentIndex);

								// Only batches with at least one failed file are queued, and the
								// fail counter is kept in step with the queue.
								if (failDir.getFileList().size() > 0) {
									ConcurrentLinkedQueue<DtoDir> failQueue = CacheDataManager.GetInstance().transDataMap
											.get(syncTask.getRule().getRuleId() + "fail");
									failQueue.add(failDir);
									CacheDataManager.GetInstance().queueSizeMap
											.get(syncTask.getRule().getRuleId() + "fail").incrementAndGet();
								}
							} catch (Exception e) {
								// Errors in one batch are logged and the worker moves on to the
								// next batch instead of ending.
								logger.error(syncTask.getRule().getLogPrefix()
										+ I2ExceptionUtils.filterExceptionMsg(e, TranRealTimeThread.class.getName()));
							}
						}
						threadStatusArray[currentIndex] = true;
						FileUtil.delCompressThreadDir();
					}
				});
			}
			boolean finished;
			// Polls the worker flags every second. Finishing requires every flag to be true, so
			// one stuck worker keeps run waiting.
			while (true) {
				finished = true;
				for (int i = 0; i < nThread; i++) {
					if (threadStatusArray[i].equals(Boolean.FALSE)) {
						finished = false;
						break;
					}
				}
				// wait all threads to be finished
				if (finished) {
					logger.info("##queue.size : "
							+ CacheDataManager.GetInstance().transDataMap.get(syncTask.getRule().getRuleId()).size());
					// Whatever is still on the main queue is dropped once all workers have ended.
					CacheDataManager.GetInstance().transDataMap.get(syncTask.getRule().getRuleId()).clear();
					DtoSqliteLogger.save_status(syncTask.getRule().getRuleId(), syncTask.getStatus());
					if (transfers != null) {
						for (DataOperator transfer : transfers) {
							// Operators are shut down only if no stop was requested, because
							// setToRun(false) already shut them down; the clients are closed in
							// both cases.
							if (toRun) {
								transfer.shutdown();
							}
							transfer.closeClient();
						}
					}
					if (downloaders != null) {
						for (DataOperator downloader : downloaders) {
							if (toRun) {
								downloader.shutdown();
							}
							downloader.closeClient();
						}
					}
					// A run that ended by exception or by a user stop keeps its stage instead of
					// being marked finished.
					if (syncTask.getStatus().getStopReason() != SyncTaskStatus.STOP_REASON_EXCEPTION
							&& syncTask.getStatus().getStopReason() != SyncTaskStatus.STOP_REASON_STOPBYUSER) {
						syncTask.getStatus().setStage(SyncTaskStatus.STAGE_TRANSFER_FINISHED);
					}
					break;
				} else {
					TimeUnit.SECONDS.sleep(1);
				}
			}

		} catch (Exception e) {
			logger.error(syncTask.getRule().getLogPrefix()
					+ I2ExceptionUtils.filterExceptionMsg(e, TranRealTimeThread.class.getName()));
			// Marks the task failed and sets toRun false, so the remaining steps below save the
			// DAO caches with exit(true).
			syncTask.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);
			toRun = false;
		}
		// Any recorded failure, unless the user stopped the task, makes the task end with the
		// exception stop reason.
		if (syncTask.getStatus().getStopReason() != SyncTaskStatus.STOP_REASON_STOPBYUSER
				&& syncTask.getFailDao().getCount() > 0) {
			syncTask.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);

		}
		logger.info(syncTask.getRule().getLogPrefix() + " add license bytes {}, startTranBytes={}, endBytes={},",
				syncTask.getStatus().getTranBytes().get() - startTranBytes,
				startTranBytes,
				syncTask.getStatus().getTranBytes().get());
		// Credits only this run's bytes: with 1000 bytes at start and 5000 at the end, 4000 is
		// passed on.
		syncTask.tranBytesUpdate(syncTask.getStatus().getTranBytes().get() - startTranBytes);
		syncTask.getStatus().removeStatus(SyncTaskStatus.STATUS_TRANS_RUNNING);
		syncTask.getStatus().setStatus(SyncTaskStatus.STATUS_FINISH);

		logger.info(syncTask.getRule().getLogPrefix() + "tranThread stopped");
		logger.info(syncTask.getRule().getLogPrefix() + "filemapping count=" + syncTask.getFileMappingDao().getCount());
		logger.info(syncTask.getRule().getLogPrefix() + "tran count=" + syncTask.getTransFileDao().getCount());
		logger.info(syncTask.getRule().getLogPrefix() + "retry count=" + syncTask.getRetryDao().getCount());
		logger.info(syncTask.getRule().getLogPrefix() + "Status=" + syncTask.getStatus());

		pool.shutdown();
		pool = null;
		DtoSqliteLogger.log(syncTask.getRule().getRuleId(), 2,
				"tranThread stopped:" + syncTask.getStatus());
		DtoSqliteLogger.rule_status(this.syncTask.getRule().getRuleId(), syncTask.getStatus());
		// The rate uses the time from just before the workers start up to this point, which
		// includes DAO and status saves after the wait loop.
		syncTask.getStatus().calculteRate(Instant.now().toEpochMilli() - startTime);

		if (!syncTask.getRule().isNeedCompare()) {
			syncTask.uploadResultToCc();
		}

		logger.info(syncTask.getRule().getLogPrefix() + "save cache " + toRun);
		// exit receives true when the run was stopped or failed, and false when it ended normally.
		if (!toRun) {
			syncTask.getNewFileDao().exit(true);
			syncTask.getDifFileDao().exit(true);
		} else {
			syncTask.getNewFileDao().exit(false);
			syncTask.getDifFileDao().exit(false);
		}
		logger.info(syncTask.getRule().getLogPrefix() + "save cache finished");

		// File log records are written on a separate thread, so run returns without waiting for
		// them.
		if (!syncTask.getRule().isNeedCompare()
				&& syncTask.getRule().getFileRecord() == 1
				&& syncTask.getRule().getMapInstance() != null
				&& syncTask.getRule().getMapInstance().size() > 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {

					syncTask.getRule().fileLogRecording();

				}
			}).start();
		}

	}

	/**
	 * Processes one batch on one worker: each file is compared with the target, uploaded or
	 * skipped, and counted. On return, tranDir holds only the transferred files and failedDir the
	 * failures. Any file that fails resets this worker's clients before the next file.
	 */
	private void transferFileList(DtoDir tranDir, DataOperator downloader, DataOperator transfer, DtoDir failedDir,
			int currentIndex) throws Exception {
		Set<DtoFile> failList = new TreeSet<DtoFile>();
		Set<DtoFile> tranList = new TreeSet<DtoFile>();
		Set<DtoFile> newFileSet = new HashSet<>();
		Set<DtoFile> diffFileSet = new HashSet<>();

		tranDir.setDirPath(tranDir.getActualPathAndSetPage());
		// In non-compare mode the target flag is only ever set here, so once one batch finds its
		// destination directory, later files are checked against the target instead of being
		// counted as missing.
		if (!syncTask.getRule().isNeedCompare() && transfer.doesDirExistObj(tranDir.getDestPath())) {
			syncTask.getRule().setTargetExistFlag(true);
		}

		for (DtoFile theFile : tranDir.getFileList()) {
			// A stop ends the loop between files; the untransferred rest is picked up by the
			// resume block below.
			if (!toRun) {
				break;
			}
			FileLogRecord fileLogRecord = null;
			long startTranTime = 0;
			// Source details are captured before the upload: the checksum when reading through a
			// downloader, otherwise an MD5 of the local file at dirPath/filename.
			if (syncTask.getRule().getFileRecord() == 1) {
				startTranTime = Instant.now().toEpochMilli();

				fileLogRecord = new FileLogRecord();
				fileLogRecord.getSrcFileMessage().put("srcModifyTime", String.valueOf(theFile.getMtime()));
				fileLogRecord.getSrcFileMessage().put("srcFileSize", String.valueOf(theFile.getFilesize()));
				if (null != downloader) {
					fileLogRecord.getSrcFileMessage().put("srcEtag", String.valueOf(theFile.getChecksum()));
				} else {
					fileLogRecord.getSrcFileMessage().put("srcMD5",
							FileUtil.getFileMD5(tranDir.getDirPath() + File.separator + theFile.getFilename()));
				}
			}

			// The destination path is computed before the upper- or lower-case rule is applied, so
			// the case change affects only afterName.
			theFile.setAfterName(theFile.getFilename());
			theFile.setDstPath(
					transfer.getDestFilePath(tranDir.getDestPath(), theFile.isArchiveFlag() ? theFile.getAfterName()
							: theFile.getFilename()));
			if (syncTask.getRule().isUpperTargetName()) {
				theFile.setAfterName(theFile.getAfterName().toUpperCase());
			} else if (syncTask.getRule().isLowerTargetName()) {
				theFile.setAfterName(theFile.getAfterName().toLowerCase());
			}

			// Starting as an upload error means an exception anywhere in the try below counts the
			// file as failed.
			int r = Constants.ERROR_UPLOAD_FILE;

			// Decides whether the file is new, skipped or different. Skipped files leave through
			// continue, before any upload and before the client reset.
			try {
				// add skip file or different file
				if (!syncTask.getRule().isTargetExistFlag()) {
					syncTask.getStatus().missFileCountInc();
					newFileSet.add(theFile);
				} else if (syncTask.getRule().skipExistence()) {
					if (transfer.doesObjectExist(
							transfer.getDestFilePath(tranDir.getDestPath(), theFile.getFilename()))) {
						syncTask.getStatus().skipFileCountAdd(1);
						syncTask.getStatus().skipBytesAdd(theFile.getFilesize());
						continue;
					} else {
						syncTask.getStatus().missFileCountInc();
						newFileSet.add(theFile);
					}
				} else {
					// When the target file exists but no size, strict or object compare mode is
					// set, the file is uploaded without being added to the new or diff sets.
					DtoFile dfile = transfer
							.getFileInfo(transfer.getDestFilePath(tranDir.getDestPath(), theFile.getFilename()));
					if (dfile == null) {
						syncTask.getStatus().missFileCountAdd(1);
						newFileSet.add(theFile);
					} else if (syncTask.getRule().isSizeOnlyCompare()) {
						if (theFile.getFilesize() == dfile.getFilesize()) {
							syncTask.getStatus().skipBytesAdd(theFile.getFilesize());
							syncTask.getStatus().skipFileCountAdd(1);
							// Skipped files never reach tranList, so in a start-1 run or after a
							// stop they also go into the resume list below.
							continue;
						} else {
							syncTask.getStatus().diffFileCountAdd(1);
							diffFileSet.add(theFile);
						}
					} else if (syncTask.getRule().isStrictCompare() || syncTask.getRule().isObjectCompare()) {
						if (theFile.getChecksum().equals(dfile.getChecksum())) {
							syncTask.getStatus().skipBytesAdd(theFile.getFilesize());
							syncTask.getStatus().skipFileCountAdd(1);
							continue;
						} else {
							syncTask.getStatus().diffFileCountAdd(1);
							diffFileSet.add(theFile);
						}
					}
				}

				// The downloader path reads the source through a descriptor built from the stored
				// page path; without a downloader the file is uploaded from the local directory.
				if (null != downloader) {
					String destPath = tranDir.getDirPathForSkipExistence();
					ObjectDescriptor descriptor = downloader.getSourceDescriptor(destPath, theFile);
					syncTask.getStatus().setTranFile(theFile.getFullPath(tranDir.getDirPath()));
					r = transfer.upload(descriptor, tranDir.getDirPath(), theFile);
				} else {
					r = transfer.upload(tranDir.getDirPath(), theFile);
				}
			} catch (Exception e) {
				logger.error(syncTask.getRule().getLogPrefix() + I2ExceptionUtils.filterExceptionMsg(e, TranRealTimeThread.class.getName()));
			}

			// A zero result is the only success; it adds the file to tranList, which decides what
			// is resumed and what tranDir keeps.
			if (r == 0) {
				syncTask.getStatus().tranFileCountInc();
				// count bytes for small files, compressed or encrypted files, or big files written by a
				// FileSystemOperator; not for FTP downloads
				if ((theFile.getFilesize() < transfer.bigFileSize)
						|| syncTask.getRule().isCompressOrEncryptEnabled()
						|| ((theFile.getFilesize() > transfer.bigFileSize)
								&& transfer instanceof FileSystemOperator)) {
					if (!syncTask.getRule().isFtpDownLoadType()) {
						syncTask.getStatus().tranBytesAdd(theFile.getFilesize());
					}
				}
				tranList.add(theFile);

				// Destination details are read back after the upload and stored under the source
				// full path, only while the rule's map instance exists.
				if (syncTask.getRule().getFileRecord() == 1) {

					long endTranTime = Instant.now().toEpochMilli();
					long tranTime = (endTranTime - startTranTime);
					if (fileLogRecord != null) {
						fileLogRecord.setTranFinishTime(endTranTime);
						fileLogRecord.setTranTime(tranTime);
						DtoFile file = transfer.fileGet(tranDir.getDestPath() + "/" + theFile.getFilename());

						fileLogRecord.getDestFileMessage().put("destModifyTime", String.valueOf(file.getMtime()));
						fileLogRecord.getDestFileMessage().put("destFileSize", String.valueOf(file.getFilesize()));
						fileLogRecord.getDestFileMessage().put("destEtag", file.getChecksum());

						String fullFileName = tranDir.getDirPath() + File.separator + theFile.getFilename();

						if (syncTask.getRule().getMapInstance() != null) {
							syncTask.getRule().putFileLog(fullFileName, fileLogRecord);
						}
					} else {
						throw new NullPointerException();
					}
				}
			} else {
				if (DOWN_PAUSE != r) {
					failList.add(theFile);
				}
				if (!toRun) {
					// After a stop, a failed file takes back one from the missing-file count.
					syncTask.getStatus().missFileCountAdd(-1);
				}
			}

			// Any non-zero result closes both clients and replaces this worker's slots with new
			// operators from the same configs, so the next file in this batch and later batches
			// start with fresh clients.
			if (r != 0) {
				transfer.closeClient();
				if (syncTask.getRule().isNeedCompare()) {
					if (syncTask.getRule().getTargetStorConfig() != null) {
						transfers[currentIndex] = DataTransferFactory
								.getDataOperator(syncTask.getRule().getTargetStorConfig().getConfigMap());
						transfers[currentIndex].setSyncTask(syncTask);
					}
				} else {
					transfers[currentIndex] = DataTransferFactory.getDataOperator(SyncConfig.getConfigMap());
					transfers[currentIndex].setSyncTask(syncTask);
				}
				transfer = transfers[currentIndex];
				if (null != downloader) {
					downloader.closeClient();
					if (syncTask.getRule().isNeedCompare()
							&& syncTask.getRule().getSrcStorConfig() != null && !syncTask.getRule().isFtpDownLoadType()) {
						downloaders[currentIndex] = DataTransferFactory
								.getDataOperator(syncTask.getRule().getSrcStorConfig().getConfigMap());
						downloaders[currentIndex].setSyncTask(syncTask);
					}
					downloader = downloaders[currentIndex];
				}
			}
		}

		// Every listed file missing from tranList is requeued, matched by filename, as a resume
		// directory on "<ruleId>resume". That covers failures, DOWN_PAUSE results, compare skips
		// and files never reached after a stop. A run that reads the resume queue requeues only
		// after a stop. The queue and its counter are created on first use.
		if ((syncTask.getRule().getStart() == 1 || !toRun)
				&& tranList.size() != tranDir.getFileList().size()) {
			// Filenames of transferred files; any listed file whose name is not here goes into the
			// resume list.
			Map<String, DtoFile> map = new HashMap<String, DtoFile>();
			Set<DtoFile> resumeTranList = new TreeSet<DtoFile>();
			for (DtoFile file : tranList) {
				map.put(file.getFilename(), file);
			}

			for (DtoFile file : tranDir.getFileList()) {
				if (!map.containsKey(file.getFilename())) {
					resumeTranList.add(file);
				}
			}

			DtoDir resumeDir = new DtoDir(tranDir.getDirPath());
			resumeDir.setDestPath(tranDir.getDestPath());
			// The current page is stored as the resume directory's skip-existence path, which the
			// downloader branch reads back through getDirPathForSkipExistence when the batch is
			// resumed.
			resumeDir.setDirPathForSkipExistence(tranDir.getPage());
			resumeDir.setFileList(resumeTranList);

			ConcurrentLinkedQueue<DtoDir> clq = new ConcurrentLinkedQueue<>();
			ConcurrentLinkedQueue<DtoDir> m = CacheDataManager
					.GetInstance().transDataMap.get(syncTask.getRule().getRuleId() + "resume");
			if (m == null) {
				CacheDataManager.GetInstance().transDataMap.put(syncTask.getRule().getRuleId() + "resume", clq);
				CacheDataManager.GetInstance().queueSizeMap.put(syncTask.getRule().getRuleId() + "resume", new AtomicLong(0));
			}

			CacheDataManager.GetInstance().transDataMap.get(syncTask.getRule().getRuleId() + "resume").add(resumeDir);
			CacheDataManager.GetInstance().queueSizeMap.get(syncTask.getRule().getRuleId() + "resume").incrementAndGet();
		}
		// Narrowing tranDir and filling failedDir here is how the worker learns whether to queue a
		// fail batch.
		tranDir.setFileList(tranList);
		failedDir.setFileList(failList);
		// New and different files are only recorded in compare mode; the DAO threads started in
		// run persist them.
		if (newFileSet.size() > 0 && syncTask.getRule().isNeedCompare()) {
			DtoDir newDir = new DtoDir(tranDir.getDirPath(), tranDir.getDestPath());
			newDir.setFileList(newFileSet);
			syncTask.getNewFileDao().saveToCache(newDir, false);
		}

		if (diffFileSet.size() > 0 && syncTask.getRule().isNeedCompare()) {
			DtoDir diffDir = new DtoDir(tranDir.getDirPath(), tranDir.getDestPath());
			diffDir.setFileList(diffFileSet);
			syncTask.getDifFileDao().saveToCache(diffDir, false);
		}

		// update the page only when there is no downloader
		if (null == downloader && tranDir.getPage() > 0) {
			tranDir.setDirPathForSkipExistence(tranDir.getPage());
		}
	}
}
