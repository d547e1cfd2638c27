/*
 * Keeps a process-wide registry of storage delete tasks by id and sweeps out finished ones. The
 * singleton starts its own sweeper thread when the class is first loaded. addTask launches each
 * task on a new thread and registers it, and status lookups work until the sweep removes the task.
 */
package com.i2.dto.sync;

import com.i2.dto.model.DtoDir;
import com.i2.dto.model.StorageConfig;
import com.i2.util.I2ExceptionUtils;

import java.time.Instant;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StorageDeleteTaskManager implements Runnable {
	private static final Logger logger = LogManager.getLogger(StorageDeleteTaskManager.class.getName());
	private static final StorageDeleteTaskManager INSTANCE = new StorageDeleteTaskManager();
	private final Map<String, StorageDeleteTask> taskList = new ConcurrentHashMap<String, StorageDeleteTask>();
	private StorageDeleteTaskManager(){
		new Thread(this).start();
	}
	public static StorageDeleteTaskManager getInstance() {
		return INSTANCE;
	}
	
	public void addTask(StorageConfig storConfig, String taskId, List<DtoDir> dtoList){
		StorageDeleteTask task = new StorageDeleteTask(storConfig, taskId, dtoList);
		new Thread(task).start();
		// The task starts before it is registered, so a lookup in that short gap returns null; a
		// repeated id replaces the earlier entry.
		taskList.put(taskId, task);
	}

	public StorageDeleteStatus getTaskStatusById(String taskId){
	    StorageDeleteTask task = taskList.get(taskId);
	    if (task != null) {
	        return task.getStatus();
        }
		// Null means the id was never added or its finished task has already been swept.
		return null;
	}

	@Override
	public void run() {
		while (SyncMain.isRunning()) {
			try {
				Iterator<Map.Entry<String, StorageDeleteTask>> iter = taskList.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, StorageDeleteTask> entry = iter.next();
					// Example: a task that finished at 100000 ms is removed at the first sweep
					// after 130000 ms, so with 10 second sweeps it stays 30 to 40 seconds.
					// ConcurrentHashMap lets this iterator remove entries while addTask inserts.
					if (!entry.getValue().getStatus().isRunning() && (Instant.now().toEpochMilli() - entry.getValue().getStatus().getFinishTime()) > 30000) { // 30s后移出list
						logger.info("DELETE StorageDeleteTask:{}", entry.getKey());
						iter.remove();
					}
				}
				TimeUnit.SECONDS.sleep(10);
			} catch (Exception e) {
				logger.error(I2ExceptionUtils.filterExceptionMsg(e, StorageDeleteTaskManager.class.getName()));
			}
		}		
	}
	
}
