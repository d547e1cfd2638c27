/*
 * Takes recorded file-change entries in batches, maps each to a destination path and hands each
 * batch to the inherited sync run. run first saves the rule's directory map in the task as the
 * prefix mapping table. It then repeatedly puts fresh batch maps on the rule and pulls watch
 * entries recorded before the scan started. Each path goes through the first matching prefix, and
 * its entry is deleted. executeRealTask runs once a batch holds ten or more paths or no entries
 * are left. The scan-running status bit covers the whole run and is cleared on both the normal and
 * the exception path.
 */
package com.i2.dto.sync;

import com.i2.dto.model.WatchFile;
import com.i2.util.DtoSqliteLogger;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SyncConfig;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScanThreadForChanged extends ScanThread {
	private static final Logger logger = LogManager.getLogger(ScanThreadForChanged.class.getName());

	
	public ScanThreadForChanged(SyncTaskForChanged syncTask) {
		super(syncTask);
		// Recursion is off by default; recursion for a single path is requested through
		// recursiveMap below.
		this.scanRecursive = false;
	}
	
	/**
	 * 扫描Changed表，将变化的文件进行处理
	 */
	@Override
	public void run() {
		try {
			SyncTaskForChanged theSyncTask = (SyncTaskForChanged)syncTask;
			// At this point the rule's directory map holds the prefix mapping; it is saved here
			// because the loop below replaces the rule's map with each batch.
			theSyncTask.setMapSetting(theSyncTask.getRule().getDirMap());
			logger.info("ScanTheadForChanged to run"+ theSyncTask.getStatus());
			logger.info("ScanTheadForChanged, sync map setting:"+theSyncTask.getMapSetting());
			DtoSqliteLogger.log(syncTask.getRule().getRuleId(), 2, "ScanTheadForChanged:" + syncTask.getRule());
			syncTask.getStatus().addStatus(SyncTaskStatus.STATUS_SCAN_RUNNING);
			dataOperator =  DataTransferFactory.getDataOperator(SyncConfig.getConfigMap());
			visitor = new DtoVisitor(syncTask, dataOperator);
			// Only entries recorded before this instant are read, so changes that arrive during
			// the scan are not picked up by this run and the loop can reach an empty fetch.
			long currentTime = Instant.now().toEpochMilli();
			boolean finished = false;
			
			do {
				Map<String,String> dirMap = new TreeMap<String, String>();    //变化文件列表
				Map<String, String> ruleMap = theSyncTask.getMapSetting();   //映射规则
				Map<String, Integer> recursiveMap = new HashMap<String, Integer>();  //是否递归子路径
				theSyncTask.getRule().setDirMap(dirMap,recursiveMap);
				
				/*获取变化文件列表*/
				while ((dirMap = theSyncTask.getRule().getDirMap()).size() < 10) {
					List<WatchFile> wList = theSyncTask.getWatchDao().getWatchListBeforeTime(currentTime, 1000);
					if (wList == null || wList.isEmpty()) {
						// An empty fetch ends both loops, but paths already gathered in this batch
						// are still processed below before the thread exits.
						finished = true;
						break;
					} else {
						boolean found = false;
						for (WatchFile watchFile: wList) {
							found = false;
							for (Map.Entry<String, String> entry: ruleMap.entrySet()) {
								// The first prefix in the mapping's iteration order wins; a rule
								// key /data matches the watch path /data/a/b.txt.
								if (watchFile.getFilePath().startsWith(entry.getKey())) {
									found = true;
									String destPath = dataOperator.getDestFilePath(entry, watchFile.getFilePath(), "");
									dirMap.put(watchFile.getFilePath(),destPath);
									if (watchFile.getAction()==1) {
										recursiveMap.put(watchFile.getFilePath(), 1);	//需要同步子路径
									}
									break;
								}
							}
							if (!found) {
								logger.warn("Not found dest path for "+watchFile.getFilePath());
							}
							// The entry is deleted whether or not a prefix matched, so an
							// unmatched path is warned about once and not fetched again.
							theSyncTask.getWatchDao().deleteByPath(watchFile.getFilePath());
						}
						// Puts the growing batch back on the rule so the loop condition and
						// executeRealTask both read it.
						theSyncTask.getRule().setDirMap(dirMap,recursiveMap);
					}
				}  //截至此处，获取到watch文件列表
				
				/*处理变化文件列表*/
				if (theSyncTask.getRule().getDirMap().size()>0) {
					logger.info("dirpath=" + theSyncTask.getRule().getDirMap());
					theSyncTask.setRecursiveMap(recursiveMap);
					executeRealTask();
				}
			} while (!finished);
			logger.info("ScanTheadForChanged stopped");
			logger.info("ScanTheadForChanged filemapping count="+syncTask.getFileMappingDao().getCount());
			logger.info("tran"+syncTask.getRule().getRuleId()+" count="+syncTask.getTransFileDao().getCount());
			logger.info("retry"+syncTask.getRule().getRuleId()+" count="+syncTask.getRetryDao().getCount());
			logger.info("Status="+syncTask.getStatus());
			DtoSqliteLogger.log(syncTask.getRule().getRuleId(), 2, "ScanTheadForChanged:" + syncTask.getStatus());
			TimeUnit.MILLISECONDS.sleep(5);
			syncTask.getStatus().removeStatus(SyncTaskStatus.STATUS_SCAN_RUNNING);
		} catch (Exception e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, ScanThreadForChanged.class.getName()));
			syncTask.getStatus().removeStatus(SyncTaskStatus.STATUS_SCAN_RUNNING);
		}
	}
}
