/*
 * Carries the outcome of one archive run as a plain mutable bean: the source host and endpoint,
 * the sync host, how many files were counted and how many succeeded, the run time, and a pass/fail
 * flag. Every field starts null and is filled only through its setter. Nothing links the fields to
 * each other.
 */
package com.i2.dtov2.mode.clickhouse;

public class ClickHouseArchiveExecResult {
    private String id;

    private String sourceHostName;

    private String sourceEndpoint;

    private String syncHostUuid;

    private String syncHostName;

    /**
     * Boxed Long, so it stays null until set. No check keeps archiveSuccessCount at or below this
     * count.
     */
    private Long archiveFileCount;

    private Long archiveSuccessCount;

    private Long execTime;

    //执行结果，true: 成功、false：失败
    private Boolean execResult;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public Long getArchiveFileCount() {
        return archiveFileCount;
    }

    public void setArchiveFileCount(Long archiveFileCount) {
        this.archiveFileCount = archiveFileCount;
    }

    public Long getArchiveSuccessCount() {
        return archiveSuccessCount;
    }

    public void setArchiveSuccessCount(Long archiveSuccessCount) {
        this.archiveSuccessCount = archiveSuccessCount;
    }

    public Long getExecTime() {
        return execTime;
    }

    public void setExecTime(Long execTime) {
        this.execTime = execTime;
    }

    /**
     * Returns the boxed flag, which is null if it was never set. Assigning that null to a
     * primitive boolean throws NullPointerException.
     */
    public Boolean getExecResult() {
        return execResult;
    }

    public void setExecResult(Boolean execResult) {
        this.execResult = execResult;
    }
}
