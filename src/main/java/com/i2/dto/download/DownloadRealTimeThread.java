/*
 * Takes the directory batches queued for one rule in CacheDataManager's transDataMap and downloads
 * their files with a fixed pool of worker threads, then reports the result. In run(), each worker
 * polls the rule's queue and passes each directory to testDownloadDir. Files that fail are
 * gathered into a per-directory fail entry and saved through the task's fail store. The calling
 * thread waits on a per-worker Boolean array until every worker has exited, then closes the
 * transfer, updates byte counts and saves status. For a volume rule it then starts or creates a
 * snapshot over XML-RPC and polls it on a Timer before uploading the result. The volatile toRun
 * flag is shared by the workers and setToRun, and a worker that fails a directory or a fail-list
 * save clears it so the others stop downloading.
 */
package com.i2.dto.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;
import com.i2.dto.Constants;
import com.i2.dto.client.I2DtoXmlRpcClient;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dto.model.FileLogRecord;
import com.i2.dto.sync.CacheDataManager;
import com.i2.dto.sync.DataOperator;
import com.i2.dto.sync.DataTransferFactory;
import com.i2.util.DtoSqliteLogger;
import com.i2.util.FileUtil;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.I2Executors;
import com.i2.util.SystemConfig;
import com.i2.util.Utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

public class DownloadRealTimeThread implements Runnable {

	private final static Logger logger = LogManager.getLogger(DownloadRealTimeThread.class.getName());

	public static String toDir = null;
	/**
	 * Volatile because pool workers read it while setToRun and the workers themselves write it
	 * from other threads.
	 */
	private volatile boolean toRun = false;
	private DownloadTask task;
	private ExecutorService pool;
	/**
	 * A single operator, created in run() and shared by all workers; setToRun shuts it down if it
	 * already exists.
	 */
	DataOperator transfer = null;
	private final Object mLock = new Object();
	/**
	 * Serialises saveOrMerge calls on the task's fail store across workers.
	 */
	private final Object mFailLock = new Object();

	public DownloadRealTimeThread(DownloadTask task) {
		this.task = task;

	}

	/**
	 * @return the toRun
	 */
	public boolean isToRun() {
		return toRun;
	}

	/**
	 * @param toRun the toRun to set
	 */
	public void setToRun(boolean toRun) {
		// Before run() has created the transfer it is null, so only the flag changes.
		if(transfer!=null)
			transfer.shutdown();
		this.toRun = toRun;
	}

	public void run() {
		toRun = true;
		// The pool size equals the number of workers submitted below, so every worker gets its own
		// thread.
		pool = I2Executors.newFixedThreadPool(task.getRule().getTranThreadNum());
		task.getStatus().addStatus(DownloadTaskStatus.STATUS_DOWNLOAD_RUNNING);
		task.getStatus().setStage(DownloadTaskStatus.STAGE_DOWNLOAD_RUNNING);
		logger.info(task.getRule().getRuleName() + ": downloadThread to run, " + "thread number=" + task.getRule().getTranThreadNum());
		transfer = DataTransferFactory.getDataOperator(
				task.getRule().getSrcStorConfig().getConfigMap());
		transfer.setDownloadTask(task);
		// Elapsed time from here is passed to calculteRate on every reporting path, including the
		// snapshot timer.
		long startTime	= java.time.Instant.now().toEpochMilli();
		try {

			int nThread = task.getRule().getTranThreadNum();
			int threadIdx = 0;

			// One flag per worker, set to true when that worker's loop ends by any break; the wait
			// loop below exits only when all are true.
			Boolean[] threadStatusArray = new Boolean[nThread];
			for (threadIdx = 0; threadIdx < nThread; threadIdx++) {
				threadStatusArray[threadIdx] = false;
			}

			for (threadIdx = 0; threadIdx < nThread; threadIdx++) {
				final int currentIndex = threadIdx;
				pool.execute(new Runnable() {
					public void run() {
						while(true) {
							// Called at the start of every loop pass; the per-thread directory is
							// removed once the loop ends.
							FileUtil.makeUnCompressThreadDir();
							try {
								ConcurrentLinkedQueue<DtoDir> queue = CacheDataManager.GetInstance().transDataMap.get(task.getRule().getRuleId());
								// The rule's queue may not exist yet, so the worker waits 2
								// seconds and looks again.
								if(queue==null){
									TimeUnit.SECONDS.sleep(2);
									continue;
								}
								DtoDir theDir = queue.poll();
								if (theDir != null && toRun) {
									// Keeps the rule's size counter equal to the queue length
									// after each successful poll.
									CacheDataManager.GetInstance().queueSizeMap.get(task.getRule().getRuleId()).decrementAndGet();
									String dirPath = theDir.getDirPath();
									// A path containing "#&#" is replaced with the result of
									// getActualPathAndSetPage before it is used for downloading or
									// for the fail entry.
									if(dirPath.contains("#&#")){
										theDir.setDirPath(theDir.getActualPathAndSetPage());
									}
									// Carries the same source and destination paths as theDir but
									// an empty file set; testDownloadDir adds each failed file,
									// and it is saved only if non-empty.
									DtoDir failDir = new DtoDir(theDir.getDirPath());
									failDir.setDestPath(theDir.getDestPath());
									failDir.setFileList(new HashSet<DtoFile>());

									int downResult = testDownloadDir(theDir, transfer, failDir);
									// -9 means toRun was already false; on the next pass a polled
									// directory falls into the else branch because toRun is false.
									if (downResult == -9) {
										continue;
									} else if(downResult < 0) {
										toRun = false;
										logger.error("Failed to download:" + theDir.getDirPath());
										task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
										break;
									} else if (failDir.getFileList().size() > 0) {
										synchronized (mFailLock) {
											if (!task.getFailDao().saveOrMerge(failDir, true)) {
												toRun = false;
												logger.error("Failed to save fail list:" + theDir.getDirPath());
												task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
												break;
											}
										}
									}
								} else {
									// queue drained: stop once only the transferring status remains
									if(task.getStatus().getStatus()==DownloadTaskStatus.STATUS_DOWNLOAD_RUNNING) {
										break;
									} else {
										TimeUnit.SECONDS.sleep(2);
									}
								}
							} catch (Exception e) {
								// An exception ends only this worker; it does not clear toRun, but
								// it sets the stop reason, so the finished stage is not set.
								logger.error(I2ExceptionUtils.filterExceptionMsg(e, DownloadRealTimeThread.class.getName()));
								task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
								break;
							}

						}
						threadStatusArray[currentIndex] = true;
						FileUtil.delUnCompressThreadDir();
					}
				});
			}

			boolean finished = true;
			// Checks the worker flags once a second; e.g. with 3 workers and flags
			// {true,false,true} the loop sleeps and checks again.
			while (true) {
				finished = true;
				for (int i = 0; i < nThread; i++) {
					if (threadStatusArray[i].equals(false)) {
						finished = false;
						break;
					}
				}

				if (finished == true) {
					// The finished stage is set only when no worker recorded an exception and the
					// user did not stop the task.
					if (task.getStatus().getStopReason() != DownloadTaskStatus.STOP_REASON_EXCEPTION
							&& task.getStatus().getStopReason() != DownloadTaskStatus.STOP_REASON_STOPBYUSER) {
						task.getStatus().setStage(DownloadTaskStatus.STAGE_DOWNLOAD_FINISHED);
					}
					break;
				}
				TimeUnit.SECONDS.sleep(1L);
			}
		} catch (Exception e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, DownloadRealTimeThread.class.getName()));
			task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
		}
		// Logs how many directories remain, which is above zero when workers stopped early.
		logger.info("##queue.size : " + CacheDataManager.GetInstance().transDataMap.get(task.getRule().getRuleId()).size());
		transfer.closeClient();
		logger.info(task.getRule().getRuleName() + " add license bytes:" + task.getStatus().getDownBytes().get());
		task.tranBytesUpdate(task.getStatus().getDownBytes().get());
		task.getStatus().removeStatus(DownloadTaskStatus.STATUS_DOWNLOAD_RUNNING);
		// Failed files still in the fail store mark the run as an exception unless the user
		// stopped it.
		if (task.getStatus().getStopReason() != DownloadTaskStatus.STOP_REASON_STOPBYUSER && task.getFailDao().getCount() > 0) {
			task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
		}

		// Shut down only after every worker has set its flag, so no submitted work is still
		// running.
		pool.shutdown();
		pool = null;
		logger.info(task.getRule().getRuleName() + ": downloadThread stopped, status=" + task.getStatus());
		DtoSqliteLogger.save_status(task.getRule().getRuleId(), task.getStatus());
		// 记录文件信息
		if(task.getRule().getFileRecord()==1
				&& task.getRule().getMapInstance()!=null
				&& task.getRule().getMapInstance().size()>0) {
			// File-log recording runs on its own thread, so saving and uploading below do not wait
			// for it.
			new Thread(new Runnable() {

				@Override
				public void run() {
					task.getRule().fileLogRecording();

				}
			}).start();
		}

		// A non-volume rule is complete after the download and reports right away.
		if (!task.getRule().isVolumeRule()) {
			DtoSqliteLogger.save_status(task.getRule().getRuleId(), task.getStatus());
			task.getStatus().calculteRate(java.time.Instant.now().toEpochMilli() - startTime);
			task.uploadResultToCc();
		} else {
			//卷任务下载失败直接上报结果
			if (task.getStatus().getStopReason() == DownloadTaskStatus.STOP_REASON_EXCEPTION
					|| task.getStatus().getStopReason() == DownloadTaskStatus.STOP_REASON_STOPBYUSER) {
				DtoSqliteLogger.save_status(task.getRule().getRuleId(), task.getStatus());
				task.getStatus().calculteRate(java.time.Instant.now().toEpochMilli() - startTime);
				task.uploadResultToCc();
				return;
			}
			//卷特性存储迁移需要快照
			task.getStatus().addStatus(DownloadTaskStatus.STATUS_VOLUME_RUNNING);
			task.getStatus().setStage(DownloadTaskStatus.STAGE_VOLUME_RUNNING);
			String url = "new/RPC2";
			try {
				// Connects to port 26821 on the loopback address with the rule's volume user and
				// password.
				I2DtoXmlRpcClient client = new I2DtoXmlRpcClient(26821, "127.0.0.1",
						task.getRule().getVolumeUser(), task.getRule().getVolumePassword());
				if (Objects.nonNull(task.getRule().getSnapshotTaskId())) {
					logger.info(task.getRule().getLogPrefix() + "启动快照任务：" + task.getRule().getSnapshotTaskId());
					startSnapshotTask(client, task.getRule().getSnapshotTaskId());
				} else {
					logger.info(task.getRule().getLogPrefix() + "开始创建快照任务");
					invokeCreateSnapshot(client);
				}
				ConcurrentMap<String, LocalDateTime> snapshotTimeOutMap = task.getRule().getSnapshotTimeOutMap();
				// Deadline in minutes, 30 by default; a snapshot_timeout setting of "45" gives a
				// deadline 45 minutes from now.
				int timeout = 30;
				if(!SystemConfig.getInstance().getConfigByKey("snapshot_timeout").isEmpty())
					timeout = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("snapshot_timeout"));
				// Keyed by the snapshot task id, so the polling timer finds its deadline through
				// the same id.
				snapshotTimeOutMap.put(task.getRule().getSnapshotTaskId(),LocalDateTime.now().plusMinutes(timeout));
				logger.info(task.getRule().getLogPrefix() + " 开始获取快照任务状态");
				getSnapshotStatus(client, startTime);
			} catch (Exception e) {
				// Any exception here ends the volume stage and reports the result, since the
				// polling timer that would otherwise report may never have been started.
				logger.error(I2ExceptionUtils.filterExceptionMsg(e, DtoSqliteLogger.class.getName()));
				task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
				task.getStatus().removeStatus(DownloadTaskStatus.STATUS_VOLUME_RUNNING);
				DtoSqliteLogger.save_status(task.getRule().getRuleId(), task.getStatus());
				task.getStatus().calculteRate(java.time.Instant.now().toEpochMilli() - startTime);
				task.uploadResultToCc();
			}
		}
	}
	/**
	 * Asks the node to take an immediate snapshot for the rule's existing snapshot task; a
	 * response code of 0 counts as success, and any other code or exception sets the stop reason.
	 */
	protected void startSnapshotTask(I2DtoXmlRpcClient client,String taskUuid) {
		try {
			JSONObject params = new JSONObject();
			params.put("operate", "immediate_snapshot");
			params.put("task_uuid", taskUuid);
			Object execute = client.execute("node.operate_snapshot_task", params);
			JSONObject res = JSONObject.parseObject(execute.toString());
			if (0 == res.getIntValue("code")) {
				task.getRule().setSnapshotTaskId(task.getRule().getSnapshotTaskId());
				logger.info(task.getRule().getLogPrefix() + "启动快照任务完成"
						+ task.getRule().getSnapshotTaskId());
			} else {
				logger.error(task.getRule().getLogPrefix() + "启动快照任务失败！");
				logger.info(task.getRule().getLogPrefix() + "启动快照RPC接口返回：" + res.toJSONString());
				task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
			}
		} catch (Exception ex) {
			logger.error(task.getRule().getLogPrefix() + "启动快照任务失败！");
			task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
			logger.error(I2ExceptionUtils.filterExceptionMsg(ex, DtoSqliteLogger.class.getName()));
		}
	}
	/**
	 * Creates a snapshot task for the rule's single volume under a new random UUID, sending
	 * interval 1440 (24 * 60) and limit 24 as the schedule. The UUID is stored on the rule only
	 * when the response code is 0, and any failure sets the stop reason.
	 */
	protected void invokeCreateSnapshot(I2DtoXmlRpcClient client) {
		try {
			JSONObject params = new JSONObject();
			JSONArray volumes = new JSONArray();
			JSONObject volume = new JSONObject();
			volume.put("volume_uuid", task.getRule().getVolumeUuid());
			volume.put("volume_name", task.getRule().getVolumeName());
			volumes.add(volume);
			params.put("volume_list", volumes);
			params.put("volume_type", 0);
			String taskUuid = UUID.randomUUID().toString();
			params.put("task_uuid", taskUuid);
			JSONObject schedule = new JSONObject();
			schedule.put("type", "interval");
			schedule.put("interval", 24 * 60);
			schedule.put("limit", 24);
			params.put("schedule", schedule);
			params.put("quiesced_object", "disabled");
			Object execute = client.execute("node.create_snapshot_task", params);
			JSONObject res = JSONObject.parseObject(execute.toString());
			if (0 == res.getIntValue("code")) {
				task.getRule().setSnapshotTaskId(taskUuid);
				logger.info(task.getRule().getLogPrefix()
						+ "创建快照任务成功,taskUUID：" + taskUuid);
			} else {
				logger.error(task.getRule().getLogPrefix() + "创建快照任务失败！");
				logger.info(task.getRule().getLogPrefix() + "创建快照任务RPC返回：" + res.toJSONString());
				task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
			}
		} catch (Exception ex) {
			logger.error(task.getRule().getLogPrefix() + "创建快照任务失败！");
			task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
			logger.error(I2ExceptionUtils.filterExceptionMsg(ex, DtoSqliteLogger.class.getName()));
		}
	}

	/**
	 * Returns once the timer is scheduled, so run() ends while the timer thread checks the
	 * snapshot; reporting is done inside the timer task.
	 */
	protected void getSnapshotStatus(I2DtoXmlRpcClient client, long startTime) {
		// 启动定时任务，查看快照是否完成
		Timer timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {

				try {
					JSONObject params = new JSONObject();
					String snapshotTaskId = task.getRule().getSnapshotTaskId();
					params.put("task_uuid", snapshotTaskId);
					JSONObject jsonObject = new JSONObject();
					// When the RPC fails, jsonObject stays empty; fastjson's getIntValue returns 0
					// for the missing code, but data is null, so the tick goes on to the timeout
					// check.
					try {
						Object execute = client.execute("node.get_snapshot_task", params);
						jsonObject = JSONObject.parseObject(execute.toString());
					} catch (Exception ex) {
						logger.error(I2ExceptionUtils.filterExceptionMsg(ex, DtoSqliteLogger.class.getName()));
					}
					logger.debug(task.getRule().getLogPrefix() + "快照任务状态：" + jsonObject.toJSONString());
					if (0 == jsonObject.getIntValue("code")) {
						if (Objects.nonNull(jsonObject.getJSONObject("data"))) {
							JSONArray statusArr = jsonObject.getJSONObject("data")
									.getJSONArray("snapshot_task_status_list");
							if (statusArr != null && statusArr.size() > 0) {
								List<JSONObject> statusList = statusArr.toJavaList(JSONObject.class);
								// Only the first entry of the status list is checked.
								JSONObject taskStatus = statusList.get(0);
								//快照创建最后执行时间不为空，状态不是WORK,快照任务的last_result=0，代表快照正常结束,而且当前快照的TIME不等于上次的TIME
								if (!Strings.isNullOrEmpty(taskStatus.getString("last_time"))
										&& !"WORK".equals(taskStatus.getString("status"))
										&& 0 == taskStatus.getInteger("last_result").intValue()
										&& !taskStatus.getString("last_time")
										.equals(task.getRule().getLastTime())) {
									// The timer is cancelled first so no later tick reports a
									// second time.
									timer.cancel();
									stopSnapshotTask(client);
									task.getStatus().setStage(DownloadTaskStatus.STAGE_VOLUME_FINISHED);
									task.getStatus().removeStatus(DownloadTaskStatus.STATUS_VOLUME_RUNNING);
									DtoSqliteLogger.save_status(task.getRule().getRuleId(), task.getStatus());
									task.getStatus().calculteRate(java.time.Instant.now().toEpochMilli() - startTime);
									task.uploadResultToCc();
									logger.info("快照完成");
									return;
								}
							}
						}
					}
					// Reached when the snapshot has not finished. Once the deadline has passed,
					// the snapshot task is stopped and the volume stage is marked finished and
					// reported, with no change to the stop reason.
					ConcurrentMap<String, LocalDateTime> snapshotTimeOutMap = task.getRule().getSnapshotTimeOutMap();
					LocalDateTime timeOut = snapshotTimeOutMap.get(snapshotTaskId);
					if(Objects.nonNull(timeOut) && LocalDateTime.now().isAfter(timeOut)){
						logger.error("快照任务状态异常，规则运行结束");
						timer.cancel();
						stopSnapshotTask(client);
						task.getStatus().setStage(DownloadTaskStatus.STAGE_VOLUME_FINISHED);
						task.getStatus().removeStatus(DownloadTaskStatus.STATUS_VOLUME_RUNNING);
						DtoSqliteLogger.save_status(task.getRule().getRuleId(), task.getStatus());
						task.getStatus().calculteRate(java.time.Instant.now().toEpochMilli() - startTime);
						task.uploadResultToCc();
					}
				} catch (Exception ex) {

					logger.error(I2ExceptionUtils.filterExceptionMsg(ex, DtoSqliteLogger.class.getName()));
				}

			}
		};
		// First check after 10 seconds, then every 30 seconds.
		timer.scheduleAtFixedRate(timerTask, 10 * 1000, 30 * 1000);

	}

	/**
	 * Sends the stop operation for the rule's current snapshot task id. An XmlRpcException is only
	 * logged, while any other exception goes to the caller.
	 */
	private void stopSnapshotTask(I2DtoXmlRpcClient client) {
		JSONObject params = new JSONObject();
		params.put("operate", "stop");
		params.put("task_uuid", task.getRule().getSnapshotTaskId());
		try {
			logger.info(task.getRule().getLogPrefix() + "停止快照任务");
			Object execute = client.execute("node.operate_snapshot_task", params);
			JSONObject jsonObject = JSONObject.parseObject(execute.toString());
			logger.info(task.getRule().getLogPrefix() + "停止快照任务结果：" + jsonObject.toJSONString());
		} catch (XmlRpcException e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, DownloadRealTimeThread.class.getName()));
		}
	}

	/**
	 * Returns -9 if toRun is false on entry, -1 if the destination directory cannot be created,
	 * and 0 otherwise. Per-file download failures go into failDir rather than the return value,
	 * and other exceptions pass up to the worker.
	 */
	private int testDownloadDir(DtoDir tranDir, DataOperator transfer, DtoDir failDir) throws Exception {
		if (!toRun) {
			return -9;
		}

		// A directory with a null or empty file list counts as done.
		if (tranDir.getFileList() == null || tranDir.getFileList().isEmpty()) {
			return 0;
		}

		String destPath= null;
		String srcPath = null;

		for (DtoFile theFile : tranDir.getFileList()) {
			// Clearing toRun ends the loop between files; the method still returns 0 for a partly
			// processed directory.
			if(!toRun) {
				break;
			}

			srcPath = theFile.getFullPathForObjectStorage(tranDir.getDirPath());
			// Unpacking is needed when the rule asks to uncompress or decrypt and the file name is
			// recognised as compressed.
			boolean needUncompress = (task.getRule().getUncompress() > 0 || task.getRule().needDecrypt()) && FileUtil.isCompressedFileById(theFile.getFilename());
			if (needUncompress) {
				// The destination takes the original file name returned by getOrginFilename
				// instead of the stored compressed name.
				destPath= theFile.getFullPathForObjectStorage(tranDir.getDestPath(), FileUtil.getOrginFilename(theFile.getFilename()));
			} else {
				destPath= theFile.getFullPathForObjectStorage(tranDir.getDestPath());
			}

			boolean needDown = true;
			File destFile = new File(destPath);
			// A missing destination file counts as missed and is downloaded, after its directory
			// is created if needed.
			if(!destFile.exists()) {
				File destDir = new File(tranDir.getDestPath());
				if(!destDir.exists()) {
					if(!Utils.createDir(destDir)) {
						logger.error("Failed to create dir:"+ tranDir.getDestPath());
						return -1;
					}
				}
				task.getStatus().missFileCountInc();
			} else {
				// Checks run in this order: skip any existing file, else compare MD5 when the rule
				// does not ask for size-only comparison and a checksum is present, else compare
				// sizes. A file equal to the source is skipped, and a mismatch counts as different
				// and is downloaded again.
				if(task.getRule().isSkipExistence()) {
					needDown = false;
				} else if(!task.getRule().isSizeOnlyCompare() && theFile.getChecksum() != null && !theFile.getChecksum().isEmpty()) {
					String md5sum = FileUtil.getFileMD5(destPath);
					if(md5sum.equals(theFile.getChecksum())) {
						needDown = false;
					} else {
						task.getStatus().diffFileCountInc();
					}
				} else {
					if(theFile.getFilesize() == destFile.length()) {
						needDown = false;
					} else {
						task.getStatus().diffFileCountInc();
					}
				}
			}

			if(needDown) {
				long startTranTime = java.time.Instant.now().toEpochMilli();
				task.getStatus().setDownFile(srcPath);


				int r = 0;

				// Temporary location that a compressed file is downloaded to before it is unpacked
				// to destPath.
				String uncompressFilePath = FileUtil.getUncompressFilePath(theFile.getFilename());

				if (needUncompress) {
					r = transfer.download(srcPath, uncompressFilePath);
				} else {
					r = transfer.download(srcPath, destPath);
				}

				if (r==0 && needUncompress){	//需要解压缩


					String originFilename = FileUtil.getOrginFilename(theFile.getFilename());
					// An unpack failure turns a successful download into an error, so the file is
					// counted as failed.
					if(!FileUtil.uncompressFile(uncompressFilePath, originFilename, destPath, task.getRule().getCode()))
						r = Constants.ERROR_UNCOMPRESS_FILE;

					// The temporary file is deleted whether unpacking worked or not; a failed
					// delete throws to the worker.
					FileUtils.forceDelete(new File(uncompressFilePath));

				}

				if (r == 0) {
					task.getStatus().downFileCount();
					task.getStatus().downBytesAdd(theFile.getFilesize());
					// Carries the source modification time over to the downloaded file when one is
					// known.
					if (theFile.getSrcMtime() > 0) {
						destFile.setLastModified(theFile.getSrcMtime());
					}
					// 记录文件信息
					if (task.getRule().getFileRecord() == 1) {
						FileLogRecord fileLogRecord = new FileLogRecord();
						fileLogRecord.getSrcFileMessage().put("srcModifyTime", String.valueOf(theFile.getMtime()));
						fileLogRecord.getSrcFileMessage().put("srcFileSize", String.valueOf(theFile.getFilesize()));
						fileLogRecord.getSrcFileMessage().put("srcEtag", String.valueOf(theFile.getChecksum()));
						long endTranTime = java.time.Instant.now().toEpochMilli();
						long tranTime = endTranTime - startTranTime;
						fileLogRecord.setTranFinishTime(endTranTime);
						fileLogRecord.setTranTime(tranTime);
						// Reads the destination attributes after setLastModified, so the logged
						// time is the one just applied.
						BasicFileAttributeView bv = Files.getFileAttributeView(Paths.get(destPath), BasicFileAttributeView.class);
						BasicFileAttributes attrs = bv.readAttributes();
						fileLogRecord.getDestFileMessage().put("destModifyTime", String.valueOf(attrs.lastModifiedTime().toMillis()));
						fileLogRecord.getDestFileMessage().put("destFileSize", String.valueOf(attrs.size()));
						fileLogRecord.getDestFileMessage().put("destMD5", FileUtil.getFileMD5(destPath));
						if (task.getRule().getMapInstance() != null) {
							task.getRule().putFileLog(srcPath, fileLogRecord);
						}
					}
				} else {
					// The file is counted as failed and added to failDir, which the worker then
					// saves to the fail store.
					task.getStatus().downFailCountInc();
					failDir.getFileList().add(theFile);
				}

			} else {
				// Skipped files still add their size to the skipped bytes total.
				task.getStatus().skipFileCountInc();
				task.getStatus().skipBytesAdd(theFile.getFilesize());
			}

		}
		return 0;
	}
}
