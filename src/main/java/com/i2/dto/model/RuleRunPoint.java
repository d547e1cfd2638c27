/*
 * Plain mutable pair: ruleId starts null and timePoint 0 until the setters run, and nothing checks
 * that the rule exists or that the time is positive.
 */
package com.i2.dto.model;

/**
 * A backup time point of a rule: the rule id and the time point in epoch milliseconds.
 */
public class RuleRunPoint {
    private String ruleId;
    private long timePoint;

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public long getTimePoint() {
        return timePoint;
    }

    public void setTimePoint(long timePoint) {
        this.timePoint = timePoint;
    }
}
