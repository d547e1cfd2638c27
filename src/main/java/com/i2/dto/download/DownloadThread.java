/*
 * Runs one download pass for a task: a pool of worker threads repeatedly takes a directory path
 * from the task's download store, copies each listed file through one shared DataOperator, records
 * failed files in the fail store and deletes the directory row. Workers share the volatile toRun
 * flag, the downloadingDirs map and the dirQueue batch, which is only refilled inside the
 * synchronized getToDownloadDir. run() blocks until every worker has marked its slot done, then
 * closes the transfer client and reports the result. For volume rules it then starts or creates a
 * snapshot task over XML-RPC and polls it on a timer until it completes or passes its deadline.
 * setToRun also shuts down the transfer, so calling it stops work in progress as well as future
 * loops.
 */
package com.i2.dto.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;
import com.i2.dto.Constants;
import com.i2.dto.client.I2DtoXmlRpcClient;
import com.i2.dto.dao.es.EsRuleRunMessageDao;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dto.model.FileLogRecord;
import com.i2.dto.sync.DataOperator;
import com.i2.dto.sync.DataTransferFactory;
import com.i2.util.DtoSqliteLogger;
import com.i2.util.EsConfig;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

public class DownloadThread implements Runnable {

	private static final Logger logger = LogManager.getLogger(DownloadThread.class.getName());

	public static String toDir = null;

	/**
	 * Read by every worker loop, by testDownloadDir before each file and by getToDownloadDir; a
	 * worker that hits a fatal error sets it false, which also stops all the other workers after
	 * their current file.
	 */
	private volatile boolean toRun = false;
	private DownloadTask task;

	private ExecutorService pool;

	/**
	 * Created in run() before any worker starts and shared by all workers; setToRun shuts it down.
	 */
	DataOperator transfer = null;

	/**
	 * Batch of up to 1000 paths from the download store; it is only polled and replaced inside the
	 * synchronized getToDownloadDir, so two workers never get the same entry from it.
	 */
	private BlockingQueue<String> dirQueue = null;

	/**
	 * Paths already handed to a worker in this pass, used to filter them out when a new batch is
	 * fetched; cleared at the start of run().
	 */
	private final Map<String, String> downloadingDirs = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * Caches the history-recovery password per file time point so each time point is looked up
	 * once per pass; replaced with an empty map at the end of run().
	 */
	private Map<Long,String> pwdMap = new HashMap<>();

	private final Object mLock = new Object(); // 定义一个锁对象，用于控制多线程同步

	private final Object mFailLock = new Object(); // 定义一个锁对象，用于控制多线程同步


	public DownloadThread(DownloadTask task) {
		this.task = task;
	}

	public boolean isToRun() {
		return toRun;
	}

	/**
	 * The transfer is shut down whatever value is passed, before the flag changes.
	 */
	public void setToRun(boolean toRun) {
		if(this.transfer != null)
			this.transfer.shutdown();
		this.toRun = toRun;
	}

	/**
	 * Runs the whole pass on the caller's thread and returns only after all workers have exited
	 * and the result has been saved, or after the snapshot polling has been scheduled.
	 */
	public void run() {

		this.toRun = true;
		this.downloadingDirs.clear();

		// One long-lived worker per pool slot; each loops until no directory is left or toRun is
		// false.
		pool = I2Executors.newFixedThreadPool(task.getRule().getTranThreadNum());

		task.getStatus().addStatus(DownloadTaskStatus.STATUS_DOWNLOAD_RUNNING);
		task.getStatus().setStage(DownloadTaskStatus.STAGE_DOWNLOAD_RUNNING);

		logger.info(task.getRule().getRuleName() + ": downloadThread to run, thread number=" + task.getRule().getTranThreadNum());

		transfer = DataTransferFactory.getDataOperator(task.getRule().getSrcStorConfig().getConfigMap());

		transfer.setDownloadTask(task);

		if(task.getRule().getFileRecord() == 1)
			task.getRule().getMapInstance();

		// Seconds to wait before the snapshot step, default 30; a non-numeric snapshot_wait value
		// makes parseInt throw here, before any worker starts.
		int wait = 30;
		if(!SystemConfig.getInstance().getConfigByKey("snapshot_wait").isEmpty()){
			wait = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("snapshot_wait"));
		}

		long startTime = Instant.now().toEpochMilli();

		try {

			int nThread = task.getRule().getTranThreadNum();
			int threadIdx = 0;
			// Each worker sets only its own slot to TRUE when it exits, and the loop below polls
			// the array to learn when all are done.
			Boolean[] threadStatusArray = new Boolean[nThread];
			for(threadIdx = 0; threadIdx < nThread ; threadIdx++){
				threadStatusArray[threadIdx] = Boolean.FALSE;
			}

			for(threadIdx = 0; threadIdx < nThread ; threadIdx++){
				final int currentIndex = threadIdx;
				pool.execute(new Runnable() {

					@Override
					public void run() {

						while(true) {

							FileUtil.makeUnCompressThreadDir();

							try {
								// May sleep inside getToDownloadDir until a new directory appears;
								// null means there is nothing more to do or the pass is stopping.
								String theDirPath = getToDownloadDir();
								downloadingDirs.put(theDirPath, theDirPath);

								if (theDirPath == null || !toRun) {
									break;
								}

								// The row may be gone by the time it is read; the path is then
								// released and the worker asks for the next one.
								DtoDir theDir = task.getDownloadDao().getDtoDirByPath(theDirPath);

								if (theDir == null) {
									downloadingDirs.remove(theDirPath);
									continue;
								}

								String dirPath = theDir.getDirPath();
								// A path containing this marker is replaced by
								// getActualPathAndSetPage() so the download and the fail record
								// use the rewritten path.
								if(dirPath.contains("#&#")) {
									theDir.setDirPath(theDir.getActualPathAndSetPage());
								}

								// Collects this directory's failed files under the same source and
								// destination paths, so they can be merged into the fail store as
								// one entry.
								DtoDir failDir = new DtoDir(theDir.getDirPath());
								failDir.setDestPath(theDir.getDestPath());
								failDir.setFileList(new HashSet<DtoFile>());

								int downResult = testDownloadDir(theDir, transfer, failDir);

								// -9 means toRun was already false when testDownloadDir began;
								// results are then not checked, but the row is still deleted
								// below.
								if (downResult != -9) {

									// The only other negative result is -1 from a failed
									// destination directory; it stops every worker by clearing
									// toRun.
									if (downResult < 0) {
										toRun = false;
										logger.error("Failed to download:" + theDir.getDirPath());
										downloadingDirs.remove(theDirPath);
										task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
										break;
									}

									if (failDir.getFileList().size() > 0) {
										// saveOrMerge is serialised across workers; a failed save
										// stops the whole pass, since the failures would otherwise
										// be lost once the row is deleted.
										synchronized (mFailLock) {
											if (!task.getFailDao().saveOrMerge(failDir, true)) {
												toRun = false;
												logger.error("Failed to save fail list:" + theDir.getDirPath());
												downloadingDirs.remove(theDirPath);
												task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
												break;
											}
										}
									}
								}

								// The row is deleted even when some files failed, because those
								// files now live in the fail store.
								theDir.setDirPathForSkipExistence(theDir.getPage());
								task.getDownloadDao().deleteByPath(theDir.getDirPath());
							} catch (Exception e) {
								logger.error(I2ExceptionUtils.filterExceptionMsg(e, DownloadThread.class.getName()));
								task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
								break;
							}
						}

						// 标记本线程已执行结束
						threadStatusArray[currentIndex] = Boolean.TRUE;
						FileUtil.delUnCompressThreadDir();
					}
				});
			}

			//线程池中的所有线程都已执行结束时,更新整体状态
			boolean finished = true;
			// Polls once per second; the stage becomes finished only if the stop reason is neither
			// exception nor user stop.
			while (true) {
				finished = true;
				for(int i = 0 ; i < nThread;i++){
					if(threadStatusArray[i].equals(Boolean.FALSE)) {
						finished = false;
						break;
					}
				}
				if(finished)
				{
					if ((task.getStatus().getStopReason() != DownloadTaskStatus.STOP_REASON_EXCEPTION) && (task.getStatus().getStopReason() != DownloadTaskStatus.STOP_REASON_STOPBYUSER))
					{
						task.getStatus().setStage(DownloadTaskStatus.STAGE_DOWNLOAD_FINISHED);
					}
					break;
				}
				TimeUnit.SECONDS.sleep(1);
			}

		} catch(Exception e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, DownloadThread.class.getName()));
			task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
		}

		transfer.closeClient();

		logger.info(task.getRule().getRuleName() + " add license bytes:" + task.getStatus().getDownBytes().get());
		// Byte total summed by all workers through downBytesAdd.
		task.tranBytesUpdate(task.getStatus().getDownBytes().get());

		task.getStatus().removeStatus(DownloadTaskStatus.STATUS_DOWNLOAD_RUNNING);

		// Any record left in the fail store turns the result into an exception unless the user
		// stopped the task; for example all directories processed with one failed file gives a
		// count of 1 and an exception result.
		if((task.getStatus().getStopReason() != DownloadTaskStatus.STOP_REASON_STOPBYUSER) && (task.getFailDao().getCount() > 0)) {
			task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
		}
		pwdMap = new HashMap<>();

		pool.shutdown();
		pool = null;

		logger.info(task.getRule().getRuleName() + ": downloadThread stopped, status=" + task.getStatus());

		// File log records are written on a separate thread so reporting does not wait for them.
		if(task.getRule().getFileRecord() == 1 && task.getRule().getMapInstance() != null && task.getRule().getMapInstance().size()>0){

			new Thread(new Runnable() {
				@Override
				public void run() {
					task.getRule().fileLogRecording();
				}
			}).start();
		}

		//非卷规则直接保存并上报状态
		if(!task.getRule().isVolumeRule()){

			// Saves the status, computes the rate from the elapsed milliseconds since startTime,
			// then uploads the result.
			DtoSqliteLogger.save_status(task.getRule().getRuleId(), task.getStatus());
			task.getStatus().calculteRate(Instant.now().toEpochMilli() - startTime);
			task.uploadResultToCc();

		}else {

			// A failed or user-stopped volume pass is reported at once and no snapshot is taken.
			if ((task.getStatus().getStopReason() == DownloadTaskStatus.STOP_REASON_EXCEPTION) || (task.getStatus().getStopReason() == DownloadTaskStatus.STOP_REASON_STOPBYUSER))
			{
				DtoSqliteLogger.save_status(task.getRule().getRuleId(), task.getStatus());
				task.getStatus().calculteRate(Instant.now().toEpochMilli() - startTime);
				task.uploadResultToCc();
				return;
			}

			task.getStatus().addStatus(DownloadTaskStatus.STATUS_VOLUME_RUNNING);
			task.getStatus().setStage(DownloadTaskStatus.STAGE_VOLUME_RUNNING);
					try {

						logger.info(task.getRule().getLogPrefix() + "等待数据落盘");
						// Waits the configured number of seconds before contacting the snapshot
						// service on the loopback address with the rule's volume credentials.
						TimeUnit.SECONDS.sleep(wait);
						I2DtoXmlRpcClient i2DtoXmlRpcClient = new I2DtoXmlRpcClient(26821,"127.0.0.1",task.getRule().getVolumeUser(),task.getRule().getVolumePassword());

						// An existing task id is started immediately; otherwise a new task is
						// created, and its id is stored on the rule only if creation succeeds.
						if (Objects.nonNull(task.getRule().getSnapshotTaskId()))//快照任务ID已存在时直接启动该任务
						{
							logger.info(task.getRule().getLogPrefix() + "启动快照任务：" +task.getRule().getSnapshotTaskId());
							startSnapshotTask(i2DtoXmlRpcClient, task.getRule().getSnapshotTaskId());
						}else {
							logger.info(task.getRule().getLogPrefix() + "开始创建快照任务");
							invokeCreateSnapshot(i2DtoXmlRpcClient);
						}

						ConcurrentMap<String, LocalDateTime> snapshotTimeOutMap = task.getRule().getSnapshotTimeOutMap();
						// Snapshot deadline in minutes, default 30, overridden by
						// snapshot_timeout.
						int timeout = 30;
						if(!SystemConfig.getInstance().getConfigByKey("snapshot_timeout").isEmpty()){
							timeout = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("snapshot_timeout"));
						}
						// A null id here means creation failed; invokeCreateSnapshot has already
						// set the exception stop reason, and the result is reported without
						// polling.
						if (Objects.isNull(task.getRule().getSnapshotTaskId())) {
							task.getStatus().setStage(DownloadTaskStatus.STAGE_VOLUME_FINISHED);
							task.getStatus().removeStatus(DownloadTaskStatus.STATUS_VOLUME_RUNNING);
							DtoSqliteLogger.save_status(task.getRule().getRuleId(), task.getStatus());
							task.getStatus().calculteRate(Instant.now().toEpochMilli() - startTime);
							task.uploadResultToCc();
							return;
						}
						// Deadline read by the polling timer; for example with the default 30 the
						// pass ends no later than 30 minutes after this point if no completion is
						// seen.
						snapshotTimeOutMap.put(task.getRule().getSnapshotTaskId(),LocalDateTime.now().plusMinutes(timeout));

					logger.info(task.getRule().getLogPrefix() + " 开始获取快照任务状态");
					// Returns at once; completion or timeout is reported later from the timer
					// thread.
					getSnapshotStatus(i2DtoXmlRpcClient,startTime);
				} catch (Exception e) {
					// An exception here is only logged; the result is not saved or uploaded on
					// this path.
					logger.error(I2ExceptionUtils.filterExceptionMsg(e, DtoSqliteLogger.class.getName()));
				}
		}
	}



	/**
	 * Sends the immediate_snapshot operation for the given task; a non-zero code or an exception
	 * sets the exception stop reason, but run() still goes on to poll the task.
	 */
	private void startSnapshotTask(I2DtoXmlRpcClient client,String taskUuid){
		try {
			JSONObject params = new JSONObject();
			params.put("operate","immediate_snapshot");
			params.put("task_uuid",taskUuid);
			Object execute = client.execute("node.operate_snapshot_task", params);
			JSONObject res = JSONObject.parseObject(execute.toString());
			if ( 0 == res.getIntValue("code")) {
				task.getRule().setSnapshotTaskId(task.getRule().getSnapshotTaskId());
				logger.info(task.getRule().getLogPrefix() + "启动快照任务完成" + task.getRule().getSnapshotTaskId());
			}else {
				logger.error(task.getRule().getLogPrefix() + "启动快照任务失败！");
				logger.info(task.getRule().getLogPrefix() + "启动快照RPC接口返回：" + res.toJSONString());
				task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
			}
		} catch (Exception e) {
			logger.error(task.getRule().getLogPrefix() + "启动快照任务失败！");
			task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, DtoSqliteLogger.class.getName()));
		}
	}

	/**
	 * Builds a create request for the rule's single volume with a freshly generated task uuid and
	 * fixed schedule parameters; the uuid is stored on the rule only when the reply code is 0, so
	 * the caller sees a null id on any failure.
	 */
	private void invokeCreateSnapshot(I2DtoXmlRpcClient client){
		try {
			JSONObject params = new JSONObject();

			JSONArray volumes = new JSONArray();
			JSONObject volume = new JSONObject();
			volume.put("volume_uuid",task.getRule().getVolumeUuid());
			volume.put("volume_name",task.getRule().getVolumeName());
			volumes.add(volume);
			params.put("volume_list",volumes);
			params.put("volume_type",0);
			String taskUuid = UUID.randomUUID().toString();
			params.put("task_uuid",taskUuid);

			JSONObject schedule = new JSONObject();
			schedule.put("type","interval");
			schedule.put("interval",1440);
			schedule.put("limit",24);
			params.put("schedule",schedule);
			params.put("quiesced_object","disabled");

			Object execute = client.execute("node.create_snapshot_task", params);
			JSONObject res = JSONObject.parseObject(execute.toString());
			if ( 0 == res.getIntValue("code"))
			{
				task.getRule().setSnapshotTaskId(taskUuid);
				logger.info(task.getRule().getLogPrefix() + "创建快照任务成功,taskUUID：" + taskUuid);
			}else {
				logger.error(task.getRule().getLogPrefix() + "创建快照任务失败！");
				logger.info(task.getRule().getLogPrefix() + "创建快照任务RPC返回：" + res.toJSONString());
				task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
			}
		} catch (Exception e) {
			logger.error(task.getRule().getLogPrefix() + "创建快照任务失败！");
			task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, DtoSqliteLogger.class.getName()));
		}
	}

	/**
	 * Polls on a Timer thread, first after 10 seconds and then every 30 seconds, until completion
	 * or the deadline cancels the timer.
	 */
	private void getSnapshotStatus(I2DtoXmlRpcClient client, long startTime){//每30秒查询一次快照任务状态
		Timer timer = new Timer();
		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				try {
					JSONObject params = new JSONObject();
					String snapshotTaskId = task.getRule().getSnapshotTaskId();
					params.put("task_uuid",snapshotTaskId);
					JSONObject jsonObject = new JSONObject();
					// If the call fails the reply stays an empty object, so the data check below
					// fails and only the deadline check runs.
					try {
						Object execute = client.execute("node.get_snapshot_task", params);
						jsonObject = JSONObject.parseObject(execute.toString());
					} catch (Exception ex) {
						logger.error(I2ExceptionUtils.filterExceptionMsg(ex, DtoSqliteLogger.class.getName()));
					}
					logger.debug(task.getRule().getLogPrefix() + "快照任务状态：" + jsonObject.toJSONString());
					if ( 0 == jsonObject.getIntValue("code") && Objects.nonNull(jsonObject.getJSONObject("data")))//返回data不为空
					{
						JSONArray statusArr = jsonObject.getJSONObject("data").getJSONArray("snapshot_task_status_list");
						if(statusArr != null && statusArr.size() > 0){
							List<JSONObject> statusList = statusArr.toJavaList(JSONObject.class);
							JSONObject taskStatus = statusList.get(0);
							// Completion needs a non-empty last_time, a status other than WORK, a
							// last_result of 0 and a last_time different from the rule's stored
							// last time, so a snapshot finished before this pass is not mistaken
							// for this one.
							if (!Strings.isNullOrEmpty(taskStatus.getString("last_time"))
									&& !"WORK".equals(taskStatus.getString("status"))
									&& 0 == taskStatus.getInteger("last_result")
									&& !(taskStatus.getString("last_time").equals(task.getRule().getLastTime()))){
								// The timer is cancelled before reporting so the result is
								// uploaded only once.
								timer.cancel();
								stopSnapshotTask(client);
								task.getStatus().setStage(DownloadTaskStatus.STAGE_VOLUME_FINISHED);
								task.getStatus().removeStatus(DownloadTaskStatus.STATUS_VOLUME_RUNNING);
								DtoSqliteLogger.save_status(task.getRule().getRuleId(), task.getStatus());
								task.getStatus().calculteRate(Instant.now().toEpochMilli() - startTime);
								task.uploadResultToCc();
								logger.info("快照完成");
								return ;
							}
						}
					}

					//异常或结束未存在结束标识的情况
					ConcurrentMap<String, LocalDateTime> snapshotTimeOutMap = task.getRule().getSnapshotTimeOutMap();
					// Without a deadline entry for this id, polling continues.
					LocalDateTime timeOut = snapshotTimeOutMap.get(snapshotTaskId);
					if(Objects.nonNull(timeOut)&&LocalDateTime.now().isAfter(timeOut)){
						logger.error("快照任务状态异常，规则运行结束");
						timer.cancel();
						stopSnapshotTask(client);
						task.getStatus().setStage(DownloadTaskStatus.STAGE_VOLUME_FINISHED);
						task.getStatus().removeStatus(DownloadTaskStatus.STATUS_VOLUME_RUNNING);
						DtoSqliteLogger.save_status(task.getRule().getRuleId(), task.getStatus());
						task.getStatus().calculteRate(Instant.now().toEpochMilli() - startTime);
						task.uploadResultToCc();
					}
				} catch (Exception e) {
					logger.error(I2ExceptionUtils.filterExceptionMsg(e, DtoSqliteLogger.class.getName()));
				}
			}
		};
		// 周期调度
		timer.scheduleAtFixedRate(timerTask, 10*1000, 30*1000) ;
	}

	/**
	 * Sends the stop operation for the rule's current task id; only an XML-RPC failure is caught,
	 * and it is logged.
	 */
	private void stopSnapshotTask(I2DtoXmlRpcClient client){
		JSONObject params = new JSONObject();
		params.put("operate","stop");
		params.put("task_uuid",task.getRule().getSnapshotTaskId());
		try {
			logger.info(task.getRule().getLogPrefix() + "停止快照任务");
			Object execute = client.execute("node.operate_snapshot_task", params);
			JSONObject jsonObject = JSONObject.parseObject(execute.toString());
			logger.info(task.getRule().getLogPrefix() + "停止快照任务结果：" + jsonObject.toJSONString());
		} catch (XmlRpcException e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, DownloadThread.class.getName()));
		}
	}

	/**
	 * On a cache miss opens a history store client, reads the password for the time point, closes
	 * the client and caches the answer, including a null one.
	 */
	private String getPwdForHistoryRecovery(long timePoint){
		String pwd = null;
		if (pwdMap.containsKey(timePoint)) {
			pwd = pwdMap.get(timePoint);
		}else {
			Map<String, String> historyMap = EsConfig.getEsHistorymap();
			EsRuleRunMessageDao runDao = new EsRuleRunMessageDao(historyMap);
			pwd = runDao.getpwd(timePoint);
			runDao.closeClient();
			pwdMap.put(timePoint,pwd);
		}
		return pwd;
	}


	/**
	 * Returns -9 if stopped before starting, -1 if the destination directory cannot be created,
	 * and 0 otherwise; single file failures go into failDir and do not change the result.
	 */
	private int testDownloadDir(DtoDir tranDir, DataOperator transfer, DtoDir failDir) throws Exception {

		if(!toRun)
			return -9;

		// An empty file list deletes the directory row, and 0 is returned.
		if (tranDir.getFileList() == null || tranDir.getFileList().isEmpty()) {
			task.getDownloadDao().deleteByPath(tranDir.getDirPath());
			return 0;
		}

		String destPath = null;
		String srcPath = null;

		for (DtoFile theFile : tranDir.getFileList()) {

			// Stopping mid-directory returns 0 with the remaining files unprocessed, and the
			// caller still deletes the row.
			if(!toRun)
				break;

			String recoveryPwd = null;
			srcPath = theFile.getFullPathForObjectStorage(tranDir.getDirPath());
			// Normally a file is unpacked only when the rule uncompresses or decrypts and the file
			// name is recognised as compressed.
			boolean needUncompress = ((task.getRule().getUncompress() > 0) || task.getRule().needDecrypt()) && FileUtil.isCompressedFileById(theFile.getFilename());

			//如果为历史恢复规则,需要查找对应历史密码进行解压缩
			if (task.getRule().isRecoveryHistoryRule()){
				// History recovery ignores those rule settings: a compressed file is unpacked only
				// if a password was found for its time point, otherwise it is copied as it is.
				needUncompress = FileUtil.isCompressedFileById(theFile.getFilename());
				if (needUncompress){
					recoveryPwd = getPwdForHistoryRecovery(theFile.getCtime());
					needUncompress = needUncompress && StringUtils.isNotBlank(recoveryPwd);
				}
			}

			if (needUncompress){
				// When unpacking, the destination uses the original file name instead of the
				// compressed one.
				destPath = theFile.getFullPathForObjectStorage(tranDir.getDestPath(), FileUtil.getOrginFilename(theFile.getFilename()));
			} else {
				destPath = theFile.getFullPathForObjectStorage(tranDir.getDestPath());
			}

			//历史恢复规则,统一路径格式
			if(task.getRule().isRecoveryHistoryRule()){
				srcPath = theFile.getBackupPath(srcPath);
				destPath = destPath.replace("\\","/");
			}

			boolean needDown = true;

			File destFile = new File(destPath);

			// A missing destination creates its parent directory if needed and counts as a missing
			// file.
			if (!destFile.exists()) {

				File destDir = new File(tranDir.getDestPath());

				if (!destDir.exists()) {
					if (!Utils.createDir(destDir)) {
						logger.error("Failed to create dir:" + tranDir.getDestPath());
						return -1;
					}
				}

				task.getStatus().missFileCountInc();

			} else { //目标文件已经存在

				// An existing file is skipped if the rule says so; otherwise it is compared by
				// size when the rule asks for size only or the source has no checksum, for example
				// 1024 bytes on both sides means no download, and by MD5 in every other case.
				if (task.getRule().isSkipExistence()) {
					needDown = false;
				} else if(task.getRule().isSizeOnlyCompare() || theFile.getChecksum() == null || theFile.getChecksum().isEmpty()) {
					if (theFile.getFilesize() == destFile.length()) {
						needDown = false;
					} else {
						task.getStatus().diffFileCountInc();
					}
				} else {
					String md5sum = FileUtil.getFileMD5(destPath);

					if(md5sum.equals(theFile.getChecksum())) {
						needDown = false;
					} else {
						task.getStatus().diffFileCountInc();
					}
				}
			}

			if (needDown) {
				long startTranTime = Instant.now().toEpochMilli();
				task.getStatus().setDownFile(srcPath);

				// Compressed files are downloaded to this temporary path first and then unpacked
				// to destPath.
				String uncompressFilePath = FileUtil.getUncompressFilePath(theFile.getFilename());

				int r = 0;
				if(needUncompress) {
					r = transfer.download(srcPath, uncompressFilePath);
				} else {
					r = transfer.download(srcPath, destPath);
				}

				if(r == 0 && needUncompress) {
					String originFilename = FileUtil.getOrginFilename(theFile.getFilename());
					// The password is the history one for recovery rules and the rule's code
					// otherwise; the temporary file is deleted whether or not unpacking succeeded.
					if (!FileUtil.uncompressFile(uncompressFilePath, originFilename, destPath,
							task.getRule().isRecoveryHistoryRule()?recoveryPwd : task.getRule().getCode())) {
						r = Constants.ERROR_UNCOMPRESS_FILE;
					}
					FileUtils.forceDelete(new File(uncompressFilePath));
				}

				if (r == 0) {
					task.getStatus().downFileCount();
					task.getStatus().downBytesAdd(theFile.getFilesize());
					// The source modification time is copied to the destination only when it is
					// positive.
					if(theFile.getSrcMtime() > 0) {
						destFile.setLastModified(theFile.getSrcMtime());
					}

					// With file recording on, source size, time and checksum, transfer time and
					// the destination's attributes and MD5 are stored under the source path.
					if(task.getRule().getFileRecord() == 1){
						//任务记录
						FileLogRecord fileLogRecord = new FileLogRecord();
						//源文件信息
						fileLogRecord.getSrcFileMessage().put("srcModifyTime",String.valueOf(theFile.getMtime()));
						fileLogRecord.getSrcFileMessage().put("srcFileSize", String.valueOf(theFile.getFilesize()));
						fileLogRecord.getSrcFileMessage().put("srcEtag", String.valueOf(theFile.getChecksum()));
						//传输时间
						long endTranTime = Instant.now().toEpochMilli();
						long tranTime = endTranTime-startTranTime;
						fileLogRecord.setTranFinishTime(endTranTime);
						fileLogRecord.setTranTime(tranTime);
						//目的文件信息
						BasicFileAttributeView bv = Files.getFileAttributeView(Paths.get(destPath), BasicFileAttributeView.class);
						BasicFileAttributes attrs = bv.readAttributes();
						fileLogRecord.getDestFileMessage().put("destModifyTime", String.valueOf(attrs.lastModifiedTime().toMillis()));
						fileLogRecord.getDestFileMessage().put("destFileSize", String.valueOf(attrs.size()));
						fileLogRecord.getDestFileMessage().put("destMD5", FileUtil.getFileMD5(destPath));
						if(task.getRule().getMapInstance()!=null){
							task.getRule().putFileLog(srcPath,fileLogRecord);
						}
					}

				} else {
					// A failed file is counted and added to failDir for the caller to save.
					task.getStatus().downFailCountInc();
					failDir.getFileList().add(theFile);
				}

			} else {
				// Skipped files still add their size to the skipped byte total.
				task.getStatus().skipFileCountInc();
				task.getStatus().skipBytesAdd(theFile.getFilesize());
			}
		}
		return 0;
	}

	/**
	 * Synchronized, so while one worker waits here for new rows the others block at the call; a
	 * cached path is served first, and only an empty queue causes a new fetch.
	 */
	private synchronized String getToDownloadDir() throws InterruptedException {

		if(!toRun)
			return null;

		String downDirStr = null;
		if (dirQueue != null && !dirQueue.isEmpty()) {
			downDirStr = dirQueue.poll();
			downloadingDirs.put(downDirStr, downDirStr);
			return downDirStr;
		}

		List<String> theList = null;
		int runStatus = 0;

		// Fetches up to 1000 paths, drops those already handed out, and sleeps one second when
		// none remain; it keeps trying while toRun is set and bit 0 of the task status is set.
		do {
			boolean needSleep = false;
			theList = this.task.getDownloadDao().getDirPathList(1000);
			if(null == theList || theList.isEmpty()){
				needSleep = true;
			} else {
				Iterator<String> i = theList.iterator();

				while (i.hasNext()) {
					String tmp = i.next();
					if(downloadingDirs.get(tmp) != null) {
						i.remove();
					}
				}

				if(!theList.isEmpty()){
					break;
				}

				needSleep = true;
			}

			runStatus = task.getStatus().getStatus();
			if(needSleep && toRun && (runStatus & 1) == 1) {
				TimeUnit.SECONDS.sleep(1);
			}

		} while(toRun && (runStatus & 1) == 1);

		if (theList == null || theList.isEmpty())
			return null;

		// The queue's capacity equals the filtered list size, and its first entry goes to the
		// caller.
		dirQueue = new ArrayBlockingQueue<String>(theList.size(), true, theList);
		downDirStr = dirQueue.poll();

		downloadingDirs.put(downDirStr, downDirStr);

		return downDirStr;
	}
}
