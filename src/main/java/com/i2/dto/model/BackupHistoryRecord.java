/*
 * Plain data holder for one backup history record, with getters and setters only. It does not keep
 * versionIds and backupTimes in step or enforce the entry limit itself. The setters write each
 * list independently, so code that appends a version must append its time to the other list as
 * well.
 */
package com.i2.dto.model;

/**
 * The backup history of one file between a source and a destination directory. versionIds and
 * backupTimes are comma-separated lists kept in step: entry i of versionIds ("mtime-size" or
 * "mtime-size-checksum") was backed up at entry i of backupTimes. A record holds at most 100
 * entries; the newest record of a file has latestFlag 1. The field names are the document keys of
 * the history index and the columns of backup_history_record.
 */
public class BackupHistoryRecord {
    /**
     * Row id in backup_history_record, as text.
     */
    private String id;
    /**
     * 0 for a new record; above 0 when the entry re-writes an existing history document.
     */
    private Long recordId = 0L;
    private String srcPath;
    /**
     * Path ids are held as text here, unlike ArchiveRecord's int mapping ids.
     */
    private String srcPathId;
    private String destPath;
    private String destPathId;
    private String fileName;
    private String afterName;
    /**
     * Example of the pairing: versionIds "100-20,150-25" with backupTimes "200,260". Version
     * 100-20 was backed up at 200, and 150-25 at 260.
     */
    private String versionIds;
    /**
     * Must have as many comma-separated entries as versionIds, matched by position.
     */
    private String backupTimes;
    private long minTime;
    private long maxTime;
    private long deleteTime;
    /**
     * Defaults to 0 on a new object, so only the record explicitly set to 1 counts as the newest.
     */
    private int latestFlag;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public String getSrcPathId() {
        return srcPathId;
    }

    public void setSrcPathId(String srcPathId) {
        this.srcPathId = srcPathId;
    }

    public String getDestPath() {
        return destPath;
    }

    public void setDestPath(String destPath) {
        this.destPath = destPath;
    }

    public String getDestPathId() {
        return destPathId;
    }

    public void setDestPathId(String destPathId) {
        this.destPathId = destPathId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getAfterName() {
        return afterName;
    }

    public void setAfterName(String afterName) {
        this.afterName = afterName;
    }

    public String getVersionIds() {
        return versionIds;
    }

    public void setVersionIds(String versionIds) {
        this.versionIds = versionIds;
    }

    public String getBackupTimes() {
        return backupTimes;
    }

    public void setBackupTimes(String backupTimes) {
        this.backupTimes = backupTimes;
    }

    public long getMinTime() {
        return minTime;
    }

    public void setMinTime(long minTime) {
        this.minTime = minTime;
    }

    public long getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
    }

    public long getDeleteTime() {
        return deleteTime;
    }

    public void setDeleteTime(long deleteTime) {
        this.deleteTime = deleteTime;
    }

    public int getLatestFlag() {
        return latestFlag;
    }

    public void setLatestFlag(int latestFlag) {
        this.latestFlag = latestFlag;
    }
}
