/*
 * Holds one DownloadTask per rule id in a single shared instance, and runs a loop that starts due
 * tasks and removes deleted ones. The add, modify, start, stop and delete calls report an int
 * result instead of throwing: 0 for success and a Constants error code otherwise. Deletion takes
 * two steps. delTask stops the task and flags it, and run() later clears its resources and drops
 * it from the map once its status reads stopped.
 */
package com.i2.dto.download;

import com.i2.dto.Constants;
import com.i2.dto.model.DownloadRule;
import com.i2.dto.sync.SyncMain;
import com.i2.util.I2ExceptionUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DownloadManager implements Runnable{
	static Logger logger = LogManager.getLogger(DownloadManager.class.getName());
	
	/**
	 * Concurrent because API callers and the run() loop reach it from different threads.
	 */
	private final Map<String, DownloadTask> taskMap = new ConcurrentHashMap<>();
	
	private static volatile DownloadManager instance;
	
    private DownloadManager() {
    }

    /** 获取DownloadManager单一实例*/
	public static DownloadManager getInstance() {
        // Double-checked locking. The volatile field makes the constructed instance visible to
        // other threads.
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }
	
	public int addTask(DownloadRule rule) {
		int ret = 0;
		DownloadTask task = new DownloadTask(rule);
		// When an entry for the id already exists it is kept, and the new task is discarded.
		if(taskMap.putIfAbsent(rule.getRuleId(), task) != null) {
			logger.error("addTask, task exist:" + rule);
			return Constants.ERROR_TASK_EXIST;
		}
		return ret;
	}
	
	public DownloadTask getTask(String ruleId) {
		// ConcurrentHashMap refuses a null key; a call without a rule id finds no task.
		return ruleId == null ? null : taskMap.get(ruleId);
	}
	
	public List<DownloadTask> getTasks(){
		List<DownloadTask> list = new LinkedList<>();
		list.addAll(taskMap.values());
		return list;
	}
	
	/** 修改下载规则。
	 * @return 0成功， 非0失败。*/
	public int modifyTask(DownloadRule rule) {
		logger.trace("modifyTask, DownloadRule=" + rule);
		DownloadTask oldTask = taskMap.get(rule.getRuleId());
		// An unknown rule id is only logged, and the call still returns 0.
		if(oldTask == null) {
        	logger.info("modifyTask, task inexist:" + rule.getRuleId());
		}else if(oldTask.isStopped()){
			oldTask.setRule(rule);
		}else {
        	logger.error("modifyTask, task is running:" + rule.getRuleId());
			return Constants.ERROR_TASK_RUNNING;
		}
		return 0;
	}
	
	/** 停止并标记删除，由run循环清理资源并从taskMap移除task。*/
	public int delTask(String ruleId) {
		int ret = 0;
		logger.trace("delTask, ruleId=" + ruleId);
		DownloadTask task = taskMap.get(ruleId);
		if(task == null) {
        	logger.error("delTask, task inexist:" + ruleId);
			return Constants.ERROR_TASK_NOEXIST;
		}
		task.stop();
		task.setToDelete(true);
		return ret;
	}
	
	/** 开启一个下载规则*/
	public int startTask(String ruleId) {
		int ret = 0;
		logger.trace("startTask, ruleId=" + ruleId);
		DownloadTask task = taskMap.get(ruleId);
		if(task == null) {
        	logger.error("startTask, task inexist:" + ruleId);
			return Constants.ERROR_TASK_NOEXIST;
		}
		if(task.getStatus().getStatus() != DownloadTaskStatus.STATUS_STOPPED) {
        	logger.error("startTask, task is running:" + ruleId);
			return Constants.ERROR_TASK_RUNNING;
		}
		// Clearing the flag cancels a pending delete, so the run() loop keeps the task.
		task.setToDelete(false);
		// Only a run stopped by the user resumes; any other starts anew, as on the schedule.
		if (task.getStatus().getStopReason() != DownloadTaskStatus.STOP_REASON_STOPBYUSER) {
			task.getStatus().setStage(DownloadTaskStatus.STAGE_INIT);
		}
		task.start();
		return ret;
	}
	
	/** 停止一个下载规则*/
	public int stopTask(String ruleId) {
		int ret = 0;
		logger.trace("stopTask, ruleId=" + ruleId);
		DownloadTask task = taskMap.get(ruleId);
		if(task == null) {
        	logger.error("stopTask, task inexist:" + ruleId);
			return Constants.ERROR_TASK_NOEXIST;
		}
		if(task.getStatus().getStatus() == DownloadTaskStatus.STATUS_STOPPED) {
        	logger.error("stopTask, task is stopped:" + ruleId);
			return Constants.ERROR_TASK_STOPPED;
		}
		task.stop();
		return ret;
	}

	/** 定时检查是否应该自动开启下载*/
	@Override
	public void run() {
		int loopNum = 0;
		while(SyncMain.isRunning()) {
			loopNum++;
			try {
				Iterator<Map.Entry<String, DownloadTask>> iter = taskMap.entrySet().iterator();
				while (iter.hasNext()) {
					DownloadTask task = iter.next().getValue();
					if(task.isToDelete()) {
						task.clearResource();
						// clearResource is called on every loop pass until the task reports
						// stopped; only then is the entry removed.
						if(task.getStatus().getStatus()==DownloadTaskStatus.STATUS_STOPPED) {
							iter.remove();
						}
					}else {
						// A task starts only when its status is 0, shouldStart agrees and a
						// zero-byte tranBytesUpdate check passes. A failed check skips the task
						// for this pass only.
						if (task.getStatus().getStatus() == 0 && task.shouldStart()) {
							// 是否能通过计费校验
							if (!task.tranBytesUpdate(0L)) {
								logger.error("!!!LicenseCheckFail, hack is forbidden!!!");
								continue;
							}
							// 新的下载任务，重置阶段
							task.getStatus().setStage(0);
							task.start();
						}
					}
				}
				// Waits 5 seconds between passes. After another error it also sleeps 5 seconds, so
				// a repeating failure cannot spin.
				TimeUnit.SECONDS.sleep(5);
			}catch(InterruptedException e) {
				logger.error(I2ExceptionUtils.filterExceptionMsg(e, DownloadManager.class.getName()));
			}catch(Exception e) {
				logger.error(I2ExceptionUtils.filterExceptionMsg(e, DownloadManager.class.getName()));
				try {
					TimeUnit.SECONDS.sleep(5);
				}catch(InterruptedException ie) {
					logger.error(I2ExceptionUtils.filterExceptionMsg(ie, DownloadManager.class.getName()));
				}
			}
			
			// Every 120 passes, about ten minutes at 5 seconds each plus the work time, logs how
			// many tasks are held.
			if(loopNum == 120) {
				loopNum = 0;
				logger.info("***To check download task should start, task num= {}", taskMap.size());
			}
		}
	}
}
