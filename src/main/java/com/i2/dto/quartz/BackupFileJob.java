/*
 * Drains pending backup messages in batches. Each batch is loaded after the last id seen and
 * shared through one queue among ten pooled workers, and the calling thread waits until every
 * worker reports done before it loads the next batch. Each worker parses the message's file JSON,
 * reuses one DataOperator per storage id, and deletes the message only when backUpFile returns 0.
 * Once a load comes back empty, the job shuts the pool down and returns.
 */
package com.i2.dto.quartz;

import com.alibaba.fastjson.JSONObject;
import com.i2.dto.dao.BackupDao;
import com.i2.dto.dao.DaoFactory;
import com.i2.dto.dao.DtoDaoProvider;
import com.i2.dto.model.BackupMessage;
import com.i2.dto.model.DtoFile;
import com.i2.dto.sync.DataOperator;
import com.i2.dto.sync.DataTransferFactory;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.I2Executors;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz will not start a second run of this job's detail while one is still executing.
 */
@DisallowConcurrentExecution
public class BackupFileJob implements Job {
	private static final Logger logger = LogManager.getLogger(BackupFileJob.class.getName());

	DaoFactory daoFactory = DtoDaoProvider.getInstnace();
	BackupDao backupDao = daoFactory.getBackupDao();

	private static final Integer THREAD_NUM = 10;

	BlockingQueue<BackupMessage> dirQueue = null;

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		ExecutorService pool = I2Executors.newFixedThreadPool(THREAD_NUM);

		// One done flag per worker, indexed by the worker's loop index. It is reset to false
		// before each batch and set true by the worker after the queue is empty.
		Boolean[] threadStatus = new Boolean[THREAD_NUM];
		List<BackupMessage> list;
		long maxId = 0;
		while(true) {
			list = backupDao.getBackupMessage(maxId);

			if(list.size() < 1) {
				pool.shutdown();
				return;
			}

			// The last element's id becomes the cursor passed to the next getBackupMessage call.
			maxId = list.get(list.size()-1).getId();

			for(int i=0; i<threadStatus.length; i++)
				threadStatus[i] = false;

			// Capacity equals the batch size and the queue starts full. An empty list never
			// reaches here because it returns above.
			dirQueue = new ArrayBlockingQueue<BackupMessage>(list.size(), true, list);

			for (int i = 0; i < THREAD_NUM; i++) {
				int currentThread = i;
				pool.execute(new Runnable() {
					@Override
					public void run() {
						// The operator cache is local to one worker and one batch, so storage
						// details are fetched at most once per storage id per worker.
						Map<Integer, DataOperator> map = new HashMap<>();

						while(true) {
							try {
								BackupMessage backupMessage = dirQueue.poll();
								if(null == backupMessage) {
									map.clear();
									break;
								}


								DataOperator dataOperator = null;
								DtoFile dtoFile = JSONObject.parseObject(backupMessage.getFileStr(), DtoFile.class);

								if(!map.containsKey(backupMessage.getStorageId())) {
									Map<String, String> storage = backupDao.getStorageMessage(backupMessage.getStorageId());

									dataOperator = DataTransferFactory.getDataOperator(storage);
									map.put(backupMessage.getStorageId(), dataOperator);
								}
								else {
									dataOperator = map.get(backupMessage.getStorageId());
								}

								int result = dataOperator.backUpFile(dtoFile);
								if(0 == result) {
									backupDao.deleteBackupMessage(backupMessage.getId());
								}
							} catch (Exception e) {
								logger.error(I2ExceptionUtils.filterExceptionMsg(e, BackupFileJob.class.getName()));
							}
						}

						threadStatus[currentThread] = true;
					}
				});
			}

			boolean finishFlag = true;
			while(true) {
				finishFlag = true;
				for (int i = 0; i < THREAD_NUM; i++) {
					if (!threadStatus[i]) {
						finishFlag = false;
						break;
					}
				}

				if(finishFlag == true)
					break;

				try {
					TimeUnit.SECONDS.sleep(2);
				} catch (Exception e) {
					logger.error(I2ExceptionUtils.filterExceptionMsg(e, BackupFileJob.class.getName()));
				}
			}
		}
	}
}
