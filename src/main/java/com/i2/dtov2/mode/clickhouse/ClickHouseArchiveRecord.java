/*
 * Holds values only: there is no constructor logic and no setter checks, trims or converts
 * anything, so every derived value, such as archiveYear or the second-based times, must be
 * computed by the caller before it is set. Reading it back gives exactly what was stored,
 * including null for any column that was never set.
 */
package com.i2.dtov2.mode.clickhouse;

/**
 * One row of dto_archive_record: where an archived file came from, where it went and which sync
 * host moved it. Times are in seconds, already shifted by the archive database timezone offset.
 * Every field is a wrapper type, so each one stays null until its setter is called.
 */
public class ClickHouseArchiveRecord {
    private String id;

    /**
     * Stored next to archiveTime, but nothing here keeps the two consistent, so a caller that
     * changes one must set the other as well.
     */
    private Integer archiveYear;

    private String sourceHostName;

    private String sourceEndpoint;

    private String sourcePath;

    private String targetBucket;

    private String targetPath;

    private String targetEndpoint;

    /**
     * Only an access key is kept; this record has no secret key field.
     */
    private String targetAccessKey;

    /**
     * syncHostUuid, syncHostName and syncHostIp are set independently, so a writer should set all
     * three from the same host or the row names a mix of hosts.
     */
    private String syncHostUuid;

    private String syncHostName;

    private String syncHostIp;

    /**
     * Seconds, not the milliseconds used by I2DtoFileStatus, so a file time must be divided by
     * 1000 first: 12,345,000 ms is stored as 12,345.
     */
    private Long archiveTime;

    private Long createTime;

    private Long modifyTime;

    /**
     * Null when no delete time was set; being a Long, it has no 0 default that could be mistaken
     * for a real time.
     */
    private Long deleteTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getArchiveYear() {
        return archiveYear;
    }

    public void setArchiveYear(Integer archiveYear) {
        this.archiveYear = archiveYear;
    }

    public String getSourceHostName() {
        return sourceHostName;
    }

    public void setSourceHostName(String sourceHostName) {
        this.sourceHostName = sourceHostName;
    }

    public String getSourceEndpoint() {
        return sourceEndpoint;
    }

    public void setSourceEndpoint(String sourceEndpoint) {
        this.sourceEndpoint = sourceEndpoint;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getTargetBucket() {
        return targetBucket;
    }

    public void setTargetBucket(String targetBucket) {
        this.targetBucket = targetBucket;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public String getTargetEndpoint() {
        return targetEndpoint;
    }

    public void setTargetEndpoint(String targetEndpoint) {
        this.targetEndpoint = targetEndpoint;
    }

    public String getTargetAccessKey() {
        return targetAccessKey;
    }

    public void setTargetAccessKey(String targetAccessKey) {
        this.targetAccessKey = targetAccessKey;
    }

    public String getSyncHostUuid() {
        return syncHostUuid;
    }

    public void setSyncHostUuid(String syncHostUuid) {
        this.syncHostUuid = syncHostUuid;
    }

    public String getSyncHostName() {
        return syncHostName;
    }

    public void setSyncHostName(String syncHostName) {
        this.syncHostName = syncHostName;
    }

    public String getSyncHostIp() {
        return syncHostIp;
    }

    public void setSyncHostIp(String syncHostIp) {
        this.syncHostIp = syncHostIp;
    }

    public Long getArchiveTime() {
        return archiveTime;
    }

    public void setArchiveTime(Long archiveTime) {
        this.archiveTime = archiveTime;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public Long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public Long getDeleteTime() {
        return deleteTime;
    }

    public void setDeleteTime(Long deleteTime) {
        this.deleteTime = deleteTime;
    }
}
