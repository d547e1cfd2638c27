/*
 * Declares the single source of every DAO type in this package. configFactory takes a connection
 * string and a parameter map. The mapping, transfer, retry, fail, orphan, download, scan, watch,
 * archive and revert DAOs are requested per rule id, while the config, compare, path mapping,
 * backup and storage DAOs take no rule id.
 */
package com.i2.dto.dao;

import java.util.Map;

public interface DaoFactory {
	public boolean configFactory(String connectString, Map<String, String> paramMap);
	
	public FileMappingDao getFileMappingDao(String ruleId);
	
	public TransferDao getTransferDao(String ruleId);
	
	public RetryDao getRetryDao(String ruleId);
	
	public FailDao getFailDao(String ruleId);
	
	public OrphanDao getOrphanDao(String ruleId);
	
	public DownloadDao getDownloadDao(String ruleId);
	
	public FileScanDao getFileScanDao(String ruleId);
	
	public WatchDao getWatchDao(String ruleId);
	
	public SysConfigDao getSysConfigDao();
	
	public CompareDao getCompareDao();

	Dao getDaoByType(String ruleId, String type);

	PathMappingDao getPathMappingDao();

	FtpFileMesDao getFtpFileMesDao();

	public SourceDateDao getSourceDateDao();
	
	public ArchiveDao getArchiveDao(String ruleId);

    EsHistoryProcessErrorDao getEsHistoryProcessErrorDao();

    BackupDao getBackupDao();
    StorageDao getStorageDao();

    BucketMessageDao getBucketMessageDao();

	RevertRecordDao getRevertRecordDao(String ruleId);
}
