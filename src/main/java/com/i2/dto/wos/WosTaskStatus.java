/*
 * Holds the progress counters for one task: files parsed, files transferred, bytes transferred and
 * failed transfers, plus a start time and a parse-finished flag. The counters are AtomicLongs, so
 * several threads can add to them through the Add methods without locking. The flag and the start
 * time are plain fields with no synchronization. reset() zeroes the four counters and clears the
 * flag, but leaves taskStartTime unchanged.
 */
package com.i2.dto.wos;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class WosTaskStatus {

    private boolean parseFinished = false;
    private AtomicLong parseFileCount = new AtomicLong(0);
    private AtomicLong tranFileCount = new AtomicLong(0);
    private AtomicLong tranBytes = new AtomicLong(0);
    private AtomicLong tranFailCount = new AtomicLong(0);

    private long taskStartTime = 0;

    public boolean isParseFinished() {
        return parseFinished;
    }

    public void setParseFinished(boolean parseFinished) {
        this.parseFinished = parseFinished;
    }

    /**
     * The getters return the live AtomicLong, not a snapshot, so callers see later updates and can
     * also change the count directly.
     */
    public AtomicLong getParseFileCount() {
        return parseFileCount;
    }

    public void setParseFileCount(long parseFileCount) {
        this.parseFileCount.set(parseFileCount);
    }

    public void parseFileCountAdd(long delta) {
        this.parseFileCount.addAndGet(delta);
    }

    public AtomicLong getTranFileCount() {
        return tranFileCount;
    }

    public void setTranFileCount(long tranFileCount) {
        this.tranFileCount.set(tranFileCount);
    }

    public void tranFileCountAdd(long delta) {
        this.tranFileCount.addAndGet(delta);
    }

    public AtomicLong getTranBytes() {
        return tranBytes;
    }

    public void setTranBytes(long tranBytes) {
        this.tranBytes.set(tranBytes);
    }

    public void tranBytesAdd(long delta) {
        this.tranBytes.addAndGet(delta);
    }

    public long getTaskStartTime() {
        return taskStartTime;
    }

    public void setTaskStartTime(long taskStartTime) {
        this.taskStartTime = taskStartTime;
    }

    public AtomicLong getTranFailCount() {
        return tranFailCount;
    }

    public void setTranFailCount(long tranFailCount) {
        this.tranFailCount.set(tranFailCount);
    }

    public void tranFailCountAdd(long delta) {
        this.tranFailCount.addAndGet(delta);
    }

    public void reset() {
        this.parseFinished = false;
        this.parseFileCount.set(0);
        this.tranFileCount.set(0);
        this.tranBytes.set(0);
        this.tranFailCount.set(0);

    }

    @Override
    public String toString() {
        // Reflection prints every field, including the current counter values. FileParser logs
        // this text when it finishes.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
