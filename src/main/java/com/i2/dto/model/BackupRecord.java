/*
 * Plain mutable record with a getter and setter per field and no checks; nothing here ties
 * fileName to afterName or orders the three times.
 */
package com.i2.dto.model;

/**
 * One backed-up file as written to the backup_record index: the source and destination
 * directory ids (keys srcPathId, destPathId), the names before and after transfer, and the file's
 * create, modify and backup times in epoch milliseconds.
 */
public class BackupRecord {
    private long srcId;
    private long destId;
    private String fileName;
    /**
     * The three times are independent longs in one unit; a field never set stays 0, so a
     * backupTime of 0 cannot be told from a missing value.
     */
    private long createTime;
    private long modifyTime;
    private long backupTime;
    /**
     * Kept beside fileName so a record holds the name both before and after transfer; the two may
     * be equal.
     */
    private String afterName;

    public long getSrcId() {
        return srcId;
    }

    public void setSrcId(long srcId) {
        this.srcId = srcId;
    }

    public long getDestId() {
        return destId;
    }

    public void setDestId(long destId) {
        this.destId = destId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public long getBackupTime() {
        return backupTime;
    }

    public void setBackupTime(long backupTime) {
        this.backupTime = backupTime;
    }

    public String getAfterName() {
        return afterName;
    }

    public void setAfterName(String afterName) {
        this.afterName = afterName;
    }
}
