/*
 * Runs one download rule as worker threads that share this object's status and DAOs. The
 * constructor reads download_cache_data to choose either the batch scan/download pair or the
 * realtime pair, and also builds history-scan, restore and fail-retry workers. start either
 * launches a scanner together with a downloader or restorer, or, once scanning has finished,
 * resumes just the transfer side. pause clears the run flag on every worker. shouldStart,
 * uploadResultToCc and checkMergeRuleLog are the scheduling, reporting and log-maintenance hooks
 * around a run.
 */
package com.i2.dto.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.i2.dto.client.I2DtoXmlRpcClient;
import com.i2.dto.dao.DaoFactory;
import com.i2.dto.dao.DownloadDao;
import com.i2.dto.dao.DtoDaoProvider;
import com.i2.dto.dao.FailDao;
import com.i2.dto.dao.SysConfigDao;
import com.i2.dto.model.DtoBw;
import com.i2.dto.model.UploadResult;
import com.i2.util.DtoSqliteLogger;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SyncConfig;
import com.i2.util.SystemConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DownloadTask {

	private static final Logger logger = LogManager.getLogger(DownloadTask.class.getName());
	
	/**
	 * Each worker gets its own copy through setToRun, so changing this field alone does not reach
	 * running workers.
	 */
	protected boolean toRun = false;
	protected boolean toDelete = false;
		
	protected DirScanThread dirScanThread = null;
	protected DirRealtimeScanThread dirRealtimeScanThread = null;
	protected HistoryDirScanThread historyDirScanThread = null;
	protected DownloadThread downloadThread = null;
	protected DownloadRealTimeThread downloadRealtimeThread = null;
	protected RestoreThread restoreThread = null;
	protected DownloadFailThread downloadFailThread = null;

	protected DownloadTaskStatus status = null;
	protected FailDao failDao = null;
	protected DownloadDao downDao = null;
	protected SysConfigDao sysConfigDao = null;
	
	protected com.i2.dto.model.DownloadRule rule = null;

	/**
	 * Stays true until the first checkMergeRuleLog call, which merges all days once.
	 */
	private boolean mergeAll = true;
	private long mergeRunTime = 0;
	
	/**
	 * 0 selects the batch scan/download threads and any other value the realtime pair. The pair
	 * not chosen stays null, so every use must branch on this value the same way.
	 */
	private   int downloadCacheData = 0;
	
	public DownloadTask() {
		
	}

	/**
	 * Retries failed files only: it refreshes the bandwidth limit from the rule and starts the
	 * fail worker on a new thread, leaving scan and download state alone.
	 */
	public void downFailFile() {
		toRun = true;
		getStatus().setDtoBw(new DtoBw(getRule().getBwStr()));
		logger.info(getRule());
		logger.info(getStatus());
		downloadFailThread.setToRun(toRun);
		new Thread(downloadFailThread).start();		 
	}
	
	/**
	 * The fail and download DAOs are keyed by the rule id, so each rule gets its own collections.
	 * A non-numeric download_cache_data makes parseInt throw, and the task is not built.
	 */
	public DownloadTask(com.i2.dto.model.DownloadRule rule) {
		status = new DownloadTaskStatus();
		status.reset();
		
		this.rule = rule;
		DaoFactory daoFactory = DtoDaoProvider.getInstnace();
		failDao = daoFactory.getFailDao(rule.getRuleId());
		downDao = daoFactory.getDownloadDao(rule.getRuleId());
		sysConfigDao = daoFactory.getSysConfigDao();
		String dCacheData = SystemConfig.getInstance().getConfigByKey("download_cache_data");
		if (dCacheData != null && !dCacheData.isEmpty()) {
			downloadCacheData = Integer.parseInt(dCacheData);
			logger.info(getRule().getLogPrefix()+"downloadCacheData: "+ downloadCacheData);
		}
		
		if (downloadCacheData == 0) {
			dirScanThread = new DirScanThread(this);
			downloadThread = new DownloadThread(this);
		}else {
			logger.info("***downloadCacheData:"+ downloadCacheData);
			dirRealtimeScanThread = new DirRealtimeScanThread(this);
			downloadRealtimeThread = new DownloadRealTimeThread(this);
		}
		historyDirScanThread = new HistoryDirScanThread(this);
		restoreThread = new RestoreThread(this);
		downloadFailThread = new DownloadFailThread(this);
	}
	
	public void start() {
		// For volume rules, the mount point must exist and the local volume service must report
		// the first volume's status as MOUNTED. Otherwise the stop reason is set to exception and
		// no thread starts.
		if (getRule().isVolumeRule()) {
			String mountPoint = getRule().getMountPoint();
			File file = new File(mountPoint);
			if (!file.exists()) {
				logger.error(getRule().getLogPrefix()+"复制卷挂载不正常");
				status.setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
				return;
			}
			try {
				I2DtoXmlRpcClient client=new I2DtoXmlRpcClient(26821, "127.0.0.1", rule.getVolumeUser(), rule.getVolumePassword());
				JSONObject params=new JSONObject();
				params.put("volume_uuid",getRule().getVolumeUuid());
				params.put("zfs_remote_rep", false);
				Object execute = client.execute("node.volume_info", params);
				JSONObject res = JSONObject.parseObject(execute.toString());
				JSONArray array;
				Integer code = 0;
				// Rejects a nonzero code, a missing data object or an empty status_info_list;
				// array is assigned inside the condition only once the earlier checks pass.
				if (!code.equals(res.getInteger("code")) || Objects.isNull(res.getJSONObject("data")) || Objects.isNull(array = res.getJSONObject("data").getJSONArray("status_info_list")) || array.size() <= 0) {
					logger.error(getRule().getLogPrefix()+"复制卷挂载不正常");
					status.setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
					return;
				}
				List<JSONObject> jsonObjects = array.toJavaList(JSONObject.class);
				if (Objects.isNull(jsonObjects.get(0)) || Objects.isNull(jsonObjects.get(0).getString("status")) || !"MOUNTED".equals(jsonObjects.get(0).getString("status"))) {
					logger.error(getRule().getLogPrefix()+"复制卷挂载不正常");
					status.setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
					return;
				}
			}catch (Exception e) {
				// RPC failures are only logged, so the start continues as if the volume were
				// mounted.
				logger.error(I2ExceptionUtils.filterExceptionMsg(e, DownloadTask.class.getName()));
			}
		}
		// Resetting to finish here means a later uploadResultToCc reports success unless the
		// reason is changed again.
		getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_FINISH);
		getStatus().setDtoBw(new DtoBw(getRule().getBwStr()));
		toRun = true;
		// A stage up to scanning leaves no finished scan to resume from, so the run starts over. A
		// stage above DIRSCAN_RUNNING but below DIRSCAN_FINISHED matches neither branch and starts
		// no thread.
		if (status.getStage() <= DownloadTaskStatus.STAGE_DIRSCAN_RUNNING) {
			// start a new download task
			logger.info("***Start downloading task from beginning:" + getRule().getRuleId());
			// Clears both per-rule collections so entries from an earlier run are not reused, then
			// rebinds each DAO to the rule id.
			getStatus().reset();
			failDao.deleteCollection();
			failDao.setRuleId(getRule().getRuleId());
			downDao.deleteCollection();
			downDao.setRuleId(getRule().getRuleId());
			
			status.addStatus(DownloadTaskStatus.STATUS_DIRSCAN_RUNNING);
			
			long startTime = Instant.now().toEpochMilli();
			getStatus().setStartTime(startTime);
			if (getRule().isRecoveryHistoryRule()) { // recovery history rule
				historyDirScanThread.setToRun(toRun);
				new Thread(historyDirScanThread).start();				
			}else {
				if(downloadCacheData == 0) {
					dirScanThread.setToRun(toRun);
					new Thread(dirScanThread).start();				
				}else {
					logger.info("***downloadCacheData:"+ downloadCacheData);
					dirRealtimeScanThread.setToRun(toRun);
					new Thread(dirRealtimeScanThread).start();		
					logger.info("***dirRealtimeScanThread start:");
				}
			}
			
			// The transfer worker starts now, alongside the scanner, not after the scan finishes.
			getStatus().setRunning();
			if (!getRule().isRestoreRule()) {				
				// start downloading
				if(downloadCacheData == 0) {
					downloadThread.setToRun(toRun);
					status.addStatus(DownloadTaskStatus.STATUS_DOWNLOAD_RUNNING);
					new Thread(downloadThread).start();
					
				}else {
					// In realtime mode this path does not add STATUS_DOWNLOAD_RUNNING, so this
					// method sets only the scan bit.
					logger.info("***downloadCacheData:"+ downloadCacheData);
					downloadRealtimeThread.setToRun(toRun);
					new Thread(downloadRealtimeThread).start();		
					logger.info("***downloadRealtimeThread start:");
				}
			} else {
				// start restore
				restoreThread.setToRun(toRun);
				status.addStatus(DownloadTaskStatus.STATUS_RESTORE_RUNNING);
				new Thread(restoreThread).start();
			}
			
		} else if(status.getStage() >= DownloadTaskStatus.STAGE_DIRSCAN_FINISHED) {
			// resume
			
			if (!getRule().isRestoreRule()) {
				// Resume skips scanning and starts only the download or restore worker.
				logger.info("***Resume downloading task:" + getRule().getRuleId());
				getStatus().setRunning();

				status.addStatus(DownloadTaskStatus.STATUS_DOWNLOAD_RUNNING);				
				// start downloading
				if(downloadCacheData == 0) {
					downloadThread.setToRun(toRun);
					status.addStatus(DownloadTaskStatus.STATUS_DOWNLOAD_RUNNING);
					new Thread(downloadThread).start();
					
				}else {
					logger.info("***downloadCacheData:"+ downloadCacheData);
					downloadRealtimeThread.setToRun(toRun);
					new Thread(downloadRealtimeThread).start();		
					logger.info("***downloadRealtimeThread start:");
				}
			} else {
				logger.info("***Resume restore task:" + getRule().getRuleId());
				restoreThread.setToRun(toRun);
				getStatus().setRunning();

				status.addStatus(DownloadTaskStatus.STATUS_RESTORE_RUNNING);
				new Thread(restoreThread).start();
			}
		}
		
		// Stamped on every path that gets past the volume checks, including when neither stage
		// branch ran.
		getStatus().setLog_time(Instant.now().toEpochMilli());
		getStatus().setTrafficDone(false);
	}
	
	
	/**
	 * Sends the run's statistics through DtoSqliteLogger. The result is "-1" for an exception
	 * stop, "2" for a user stop and "0" otherwise; the policy is "0" for policy type 0 and "2" for
	 * any other.
	 */
	public void uploadResultToCc() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		UploadResult result = new UploadResult();
		result.setUuid(getRule().getRuleId());
		result.setName(getRule().getRuleName());
		result.setWkUuid(SyncConfig.getConfigMap().get("synchost_uuid"));
		if (getStatus().getStopReason() == DownloadTaskStatus.STOP_REASON_EXCEPTION) {
			result.setResult("-1");
		} else if (getStatus().getStopReason() == DownloadTaskStatus.STOP_REASON_STOPBYUSER) {
			result.setResult("2");
		} else {
			result.setResult("0");
		}
		result.setType("DTO_RC");
		if (0 == getRule().getPolicyType()) {
			result.setPolicy("0");
		} else {
			result.setPolicy("2");
		}
		result.setSyncObjNum(String.valueOf(getStatus().getDownFileCount()));
		result.setSrcType("FILE");
		result.setSrcSize(String.valueOf(getStatus().getTotalBytes()));
		result.setTransSize(String.valueOf(getStatus().getDownBytes()));
		result.setTransRate(String.valueOf(getStatus().getDownRate()));
		result.setOccupiedSize(String.valueOf(getStatus().getDownBytes()));
		result.setWriteSize(String.valueOf(getStatus().getDownBytes()));
		result.setSkipFiles(String.valueOf(getStatus().getSkipFileCount()));
		// Differing plus missing files minus downloaded ones, e.g. 3 + 5 - 6 = 2 errored files.
		long errorCount = getStatus().getDiffFileCount().get() + getStatus().getMissFileCount().get() - getStatus().getDownFileCount();
		result.setErrnoFiles(String.valueOf(errorCount));
		result.setStartTime(formatter.format(new Date(getStatus().getStartTime())));
		result.setEndTime(formatter.format(new Date(Instant.now().toEpochMilli())));

		String str = DtoSqliteLogger.buildResultStr(result);
		DtoSqliteLogger.sendStatistics(str);
	}
	
	public void clearResource() {
		failDao.deleteCollection();
		downDao.deleteCollection();
	}

	/**
	 * Only clears the run flags on the workers; it neither joins nor interrupts their threads.
	 */
	public void pause() {
		toRun = false;
		if (downloadCacheData == 0) {
			dirScanThread.setToRun(toRun);
			downloadThread.setToRun(toRun);
		}else {
			dirRealtimeScanThread.setToRun(toRun);
			downloadRealtimeThread.setToRun(toRun);
		}
		historyDirScanThread.setToRun(toRun);
		restoreThread.setToRun(toRun);
		downloadFailThread.setToRun(toRun);
		// Set after status.stop, so the user-stop reason replaces any earlier reason.
		status.stop();
		getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_STOPBYUSER);
	}

	public void stop() {
		pause();
	}

	public boolean isStopped() {
		// stopped when none of the low four status bits is set
		return (getStatus().getStatus() & DownloadTaskStatus.STATUS_ALL_RUNNING) == 0;
	}

	public com.i2.dto.model.DownloadRule getRule() {
		return rule;
	}

	public void setRule(com.i2.dto.model.DownloadRule rule) {
		this.rule = rule;
	}
	
	public DownloadTaskStatus getStatus() {
		return status;
	}

	public FailDao getFailDao() {
		return failDao;
	}
	
	public DownloadDao getDownloadDao() {
		return downDao;
	}
	

	public boolean isToDelete() {
		return toDelete;
	}

	public void setToDelete(boolean toDelete) {
		this.toDelete = toDelete;
	}
	
	
	public boolean isMergeAll() {
		return mergeAll;
	}


	public void setMergeAll(boolean mergeAll) {
		this.mergeAll = mergeAll;
	}


	public long getMergeRunTime() {
		return mergeRunTime;
	}


	public void setMergeRunTime(long mergeRunTime) {
		this.mergeRunTime = mergeRunTime;
	}


	/**
	 * Allows a start only when no running bit is set, the rule is enabled and its schedule policy
	 * agrees.
	 */
	public boolean shouldStart() {
		if (!isStopped()) {
			return false;
		}
		
		if (!getRule().isEnable()) {
			return false;
		}
		
		return rule.getSchedPolicy().shouldStart();
	}

	/**
	 * Passes the byte count to the system config DAO and returns its result.
	 */
	public boolean tranBytesUpdate(long toAdd) {
		return sysConfigDao.updateTranBytes(toAdd);
	}
	
	/**
	 * The first call merges every day's rule log. Later calls merge the previous day only when the
	 * local hour is 0 or 1 and more than three hours (10,800,000 ms) have passed since the last
	 * merge, so each night window merges at most once. Example: after a merge at 00:10, a call at
	 * 01:50 comes 1 h 40 min later and is skipped.
	 */
	public void checkMergeRuleLog() {
		if (mergeAll) {
			logger.info (getRule().getLogPrefix()+"Merge rule log for all days...");
			DtoSqliteLogger.rule_log_merge(getRule().getRuleId(), true, 1);
			mergeAll = false;
			mergeRunTime = Instant.now().toEpochMilli();
		} else {
			long now = Instant.now().toEpochMilli();
			Calendar cal = Calendar.getInstance();
			if ((cal.get(Calendar.HOUR_OF_DAY) == 0 || cal.get(Calendar.HOUR_OF_DAY)==1) 
					&& (now - getMergeRunTime()) > 3*3600*1000) {
				logger.info (getRule().getLogPrefix()+"Merge rule log for prev day...");
				DtoSqliteLogger.rule_log_merge(getRule().getRuleId(), false, 1);
				mergeRunTime = now;
			}
		}
	}
	
	/**
	 * Asks the local volume service for a snapshot of the rule's volume; the reply is ignored and
	 * failures are only logged.
	 */
	public void invokeCreateSnapshot() {
		try {
			I2DtoXmlRpcClient client=new I2DtoXmlRpcClient(26821, "127.0.0.1", rule.getVolumeUser(), rule.getVolumePassword());
			JSONObject params=new JSONObject();
			params.put("volume_uuid",getRule().getVolumeUuid());
			params.put("volume_name",getRule().getVolumeName());
			params.put("volume_type", 1);
			client.execute("node.create_snapshot_task", params);
		}catch (Exception ex) {
	         logger.error(I2ExceptionUtils.filterExceptionMsg(ex, DtoSqliteLogger.class.getName()));
	    }
	}
}
