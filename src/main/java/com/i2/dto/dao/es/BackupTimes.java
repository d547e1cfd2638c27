/*
 * A plain bean for one time-point document of a rule, read and written through its getters and
 * setters. Nothing here checks the values: the limit of 100 points, and only one document per rule
 * carrying latestFlag 1, hold only as far as callers keep them.
 */
package com.i2.dto.dao.es;

/**
 * One time point document of a rule: up to 100 backup time points as a comma-separated list
 * (key timePoints). The newest document of a rule has latestFlag 1. createdTime is epoch
 * milliseconds, 0 until set.
 */
public class BackupTimes {
    private String ruleId;
    private String timePoint;
    private int latestFlag;
    private long createdTime;

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getTimePoint() {
        return timePoint;
    }

    public void setTimePoint(String timePoint) {
        this.timePoint = timePoint;
    }

    public int getLatestFlag() {
        return latestFlag;
    }

    public void setLatestFlag(int latestFlag) {
        this.latestFlag = latestFlag;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }
}
