/*
 * Runs one storage delete job as a producer-consumer pair. A single DeleteScanThread feeds strings
 * into a shared blocking queue, and a fixed pool of DeleteThreads drains it. run stamps the start
 * and finish times on the shared status and blocks until every delete thread returns. It then
 * marks the job finished, even when an exception cut the run short.
 */
package com.i2.dto.sync;

import com.i2.dto.model.DtoDir;
import com.i2.dto.model.StorageConfig;
import com.i2.util.I2ExceptionUtils;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StorageDeleteTask implements Runnable {
	private static final Logger logger = LogManager.getLogger(StorageDeleteTask.class.getName());
	private StorageConfig storConfig;
	private StorageDeleteStatus status;		//删除任务状态
    private final List<DtoDir> dtoList;
	private final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
	public static final int TRY_COUNT = 10;
	public static final int DELETE_THREAD_NUM = 5;

	public StorageDeleteTask(StorageConfig storConfig, String taskId, List<DtoDir> dtoList){
		this.storConfig = storConfig;
		this.dtoList = dtoList;
		this.status = new StorageDeleteStatus(taskId);
		// Replaces the constructor's initial bit set so that only delete-running is set before run
		// starts; isRunning is therefore true while the task waits to be started.
		this.status.setStatus(StorageDeleteStatus.STATUS_DELETE_RUNNING);
	}

	public StorageConfig getStorConfig() {
		return storConfig;
	}

	public void setStorConfig(StorageConfig storConfig) {
		this.storConfig = storConfig;
	}

	public StorageDeleteStatus getStatus() {
		return status;
	}

	public void setStatus(StorageDeleteStatus status) {
		this.status = status;
	}

	/**
	 * 任务主要包含两类线程
	 * <li>扫描线程：扫描待删除对象，放入队列</li>
	 * <li>删除线程：从队列中取出对象并删除</li>
	 */
	@Override
	public void run() {
		status.setStartTime(Instant.now().toEpochMilli());
		try {
			status.addStatus(StorageDeleteStatus.STATUS_SCAN_RUNNING);
			status.addStatus(StorageDeleteStatus.STATUS_DELETE_RUNNING);
			// Both running bits are raised before the workers start, so pollers see the job as
			// running from the start.
			new Thread(new DeleteScanThread(this.storConfig, this.status, this.dtoList, this.queue)).start();
			ExecutorService pool = Executors.newFixedThreadPool(DELETE_THREAD_NUM);
			for (int i = 0; i < DELETE_THREAD_NUM; i++) {
				pool.execute(new DeleteThread(this.storConfig, this.status, this.queue));
			}
			pool.shutdown();
			// awaitTermination is retried in 5 second slices; an interrupt is logged and waiting
			// goes on, so this loop exits only after all delete threads finish.
			while (!pool.isTerminated()) {
				try {
					pool.awaitTermination(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					logger.error(I2ExceptionUtils.filterExceptionMsg(e, StorageDeleteTask.class.getName()));
				}
			}
			status.removeStatus(StorageDeleteStatus.STATUS_DELETE_RUNNING);
		} catch (Exception e){
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, StorageDeleteTask.class.getName()));
		}

		// setStatus overwrites every bit, which clears any running bit still set, so isRunning
		// turns false and StorageDeleteTaskManager may drop the task 30 seconds after the finish
		// time set next.
		status.setStatus(StorageDeleteStatus.STATUS_DELETE_FINISH);
		status.setFinishTime(Instant.now().toEpochMilli());
		logger.info("DeleteTask Finished, TimeUsed="+ (status.getFinishTime() - status.getStartTime()) + ", status="+ status);
	}

}
