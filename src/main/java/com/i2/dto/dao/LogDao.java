/*
 * Declares logging of per-rule messages and task status. It has rule_status and load_status
 * overloads for both sync and download task status, plus per-rule clearing, log merging and index
 * setup.
 */
package com.i2.dto.dao;

import com.i2.dto.download.DownloadTaskStatus;
import com.i2.dto.sync.SyncTaskStatus;

import java.util.Date;

public interface LogDao {
	/**
	 * Values for the int type parameter of log and the rowType parameter of rule_status.
	 * rule_log_merge also takes an int logType.
	 */
	public static int TYPE_TRAFFIC = 0;
	public static int TYPE_STATUS = 1;
	public static int TYPE_MERGED = 9;
	
	public void log(String ruleId, int type, Date time, String message);

	public boolean log_setIndex();

	public void rule_status(String ruleId, Date time, SyncTaskStatus status);
	public void rule_status(String ruleId, Date time, SyncTaskStatus status, int rowType);

	public void load_status(String ruleId, SyncTaskStatus status);

	public void rule_status(String ruleId, Date time, DownloadTaskStatus status);
	public void rule_status(String ruleId, Date time, DownloadTaskStatus status, int rowType);

	public void load_status(String ruleId, DownloadTaskStatus status);
	
	public void rule_clear(String ruleId);
	
	public void rule_log_merge(String ruleId, boolean allDays, int logType);

	public boolean rule_setIndex();
}
