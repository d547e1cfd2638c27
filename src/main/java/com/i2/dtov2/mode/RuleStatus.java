/*
 * Keeps one rule's live runtime state: a set of AtomicLong counters, volatile status, stop-reason
 * and stage codes, and plain fields for timestamps, rate, progress and flags. The counters have no
 * setters; getters hand out the counter objects so callers update them in place. Nothing in this
 * class takes the read-write lock it creates; getLock exposes it for callers that must read or
 * write several fields as one step. clone gives a shallow copy that still shares the counters and
 * the lock with the original.
 */
package com.i2.dtov2.mode;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class RuleStatus implements Cloneable {
    /**
     * Each counter is final and created once, so its identity never changes for the life of the
     * object; a count can only be changed through the AtomicLong's own methods, and resetting one
     * means calling set(0) on it, since none is replaced here.
     */
    private final AtomicLong scanFileCount = new AtomicLong(0);
    private final AtomicLong scanErrorCount = new AtomicLong(0);
    private final AtomicLong scanDirCount = new AtomicLong(0);
    private final AtomicLong tranFileCount = new AtomicLong(0);
    private final AtomicLong tranBytes = new AtomicLong(0);
    private final AtomicLong totalBytes = new AtomicLong(0);
    private final AtomicLong retryCount = new AtomicLong(0);
    private final AtomicLong skipFileCount = new AtomicLong(0);
    private final AtomicLong skipBytes = new AtomicLong(0);
    private final AtomicLong missFileCount = new AtomicLong(0);
    private final AtomicLong diffFileCount = new AtomicLong(0);
    private final AtomicLong archiveFileCount = new AtomicLong(0);
    private final AtomicLong archiveSuccessCount = new AtomicLong(0);
    private final AtomicLong sameFileArcCount = new AtomicLong(0);
    private final AtomicLong emptyDirCount = new AtomicLong(0);
    private final AtomicLong allDirCount = new AtomicLong(0);
    private final AtomicLong orphanTotal = new AtomicLong(0);
    private final AtomicLong orphanProcessed = new AtomicLong(0);
    private final AtomicLong objFileCount = new AtomicLong(0);
    private final AtomicLong failCount = new AtomicLong(0);
    private final AtomicLong restoreCount = new AtomicLong(0);
    private final AtomicLong toRestoreCount = new AtomicLong(0);
    private final AtomicLong questCount = new AtomicLong(0);
    private final AtomicLong questFailCount = new AtomicLong(0);
    private final AtomicLong traffic = new AtomicLong(0);

    /**
     * A plain long, unlike the volatile fields below, so a write on one thread is not guaranteed
     * visible to another without outside synchronization such as the lock from getLock.
     */
    private long lastStatisticsTime = 0L;

    /**
     * Volatile, like stopReason and stage, so each single read or write is seen across threads; a
     * read followed by a write is still not atomic. Starts at 65.
     */
    private volatile int status = 65;
    /***
     * 规则暂停原因
     */
    private volatile int stopReason = 1;
    private volatile int stage = 0;
    private String scanFile = null;
    private String tranFile;

    private long log_time = 0;
    private long startTime;
    /**
     * A boxed Long starting at 0L. The setter accepts null, so code that unboxes it must expect
     * null; the same holds for bucketLogScanTime.
     */
    private Long lastStartTime = 0L;
    /**
     * 传输速度
     */
    private long transRate;
    /***
     * 传输进度
     */
    private double progress;

    private long uploadTrafficPrev;

    private long restoreType;

    private Long bucketLogScanTime = 0L;

    private boolean fullSynchronization;

    private int retryFileSuffix = 1;

    /**
     * One lock per instance, never acquired inside this class. Because it is transient,
     * reflectionToString leaves it out of toString output.
     */
    private final transient ReadWriteLock lock = new ReentrantReadWriteLock();


    /**
     * 0：只扫描，1：停止
     */
    private int stopStatus = 0;
    /**
     * 默认为true
     */
    private boolean stopCompletion = true;

    /**
     * 规则状态
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStopReason() {
        return stopReason;
    }

    public void setStopReason(int stopReason) {
        this.stopReason = stopReason;
    }

    public int getStage() {
        return stage;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public String getScanFile() {
        return scanFile;
    }

    public void setScanFile(String scanFile) {
        this.scanFile = scanFile;
    }

    /**
     * Returns the live counter, not a snapshot: the holder sees every later change and its own
     * updates reach everyone sharing this RuleStatus.
     */
    public AtomicLong getScanFileCount() {
        return scanFileCount;
    }

    public AtomicLong getScanErrorCount() {
        return scanErrorCount;
    }

    public AtomicLong getScanDirCount() {
        return scanDirCount;
    }

    public String getTranFile() {
        return tranFile;
    }

    public void setTranFile(String tranFile) {
        this.tranFile = tranFile;
    }

    public AtomicLong getTranFileCount() {
        return tranFileCount;
    }

    public AtomicLong getFailCount() {
        return failCount;
    }

    public AtomicLong getTranBytes() {
        return tranBytes;
    }

    public long getLog_time() {
        return log_time;
    }

    public void setLog_time(long log_time) {
        this.log_time = log_time;
    }

    /**
     * 总的文件大小
     */
    public AtomicLong getTotalBytes() {
        return totalBytes;
    }

    public AtomicLong getRetryCount() {
        return retryCount;
    }

    public AtomicLong getSkipFileCount() {
        return skipFileCount;
    }

    public AtomicLong getSkipBytes() {
        return skipBytes;
    }

    public AtomicLong getMissFileCount() {
        return missFileCount;
    }

    public AtomicLong getDiffFileCount() {
        return diffFileCount;
    }

    public AtomicLong getArchiveFileCount() {
        return archiveFileCount;
    }

    public AtomicLong getArchiveSuccessCount() {
        return archiveSuccessCount;
    }

    public AtomicLong getSameFileArcCount() {
        return sameFileArcCount;
    }

    public AtomicLong getEmptyDirCount() {
        return emptyDirCount;
    }

    public AtomicLong getAllDirCount() {
        return allDirCount;
    }

    public AtomicLong getOrphanTotal() {
        return orphanTotal;
    }

    public AtomicLong getOrphanProcessed() {
        return orphanProcessed;
    }

    public AtomicLong getObjFileCount() {
        return objFileCount;
    }

    public AtomicLong getTraffic() {
        return traffic;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public Long getLastStartTime() {
        return lastStartTime;
    }

    public void setLastStartTime(Long lastStartTime) {
        this.lastStartTime = lastStartTime;
    }

    public long getTransRate() {
        return transRate;
    }

    public void setTransRate(long transRate) {
        this.transRate = transRate;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public long getUploadTrafficPrev() {
        return uploadTrafficPrev;
    }

    public void setUploadTrafficPrev(long uploadTrafficPrev) {
        this.uploadTrafficPrev = uploadTrafficPrev;
    }

    public AtomicLong getRestoreCount() {
        return restoreCount;
    }

    public AtomicLong getToRestoreCount() {
        return toRestoreCount;
    }

    public long getRestoreType() {
        return restoreType;
    }

    public void setRestoreType(long restoreType) {
        this.restoreType = restoreType;
    }

    public AtomicLong getQuestCount() {
        return questCount;
    }

    public AtomicLong getQuestFailCount() {
        return questFailCount;
    }

    public long getLastStatisticsTime() {
        return lastStatisticsTime;
    }

    public void setLastStatisticsTime(long lastStatisticsTime) {
        this.lastStatisticsTime = lastStatisticsTime;
    }

    public Long getBucketLogScanTime() {
        return bucketLogScanTime;
    }

    public void setBucketLogScanTime(Long bucketLogScanTime) {
        this.bucketLogScanTime = bucketLogScanTime;
    }

    public boolean isFullSynchronization() {
        return fullSynchronization;
    }

    public void setFullSynchronization(boolean fullSynchronization) {
        this.fullSynchronization = fullSynchronization;
    }

    public int getRetryFileSuffix() {
        return retryFileSuffix;
    }

    public void setRetryFileSuffix(int retryFileSuffix) {
        this.retryFileSuffix = retryFileSuffix;
    }

    public ReadWriteLock getLock() {
        return lock;
    }

    public int getStopStatus() {
        return stopStatus;
    }

    public void setStopStatus(int stopStatus) {
        this.stopStatus = stopStatus;
    }

    public boolean isStopCompletion() {
        return stopCompletion;
    }

    public void setStopCompletion(boolean stopCompletion) {
        this.stopCompletion = stopCompletion;
    }

    @Override
    public String toString() {
        // Reflection walks every non-transient field, printing each AtomicLong's current value.
        // The counters are read one after another, so while other threads update them the line is
        // not a consistent snapshot.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    @Override
    public RuleStatus clone() throws CloneNotSupportedException {
        // Object.clone copies field values as they are, so the copy holds the very same AtomicLong
        // counters and lock object: an increment through either instance shows in both. Primitive
        // and String fields are independent after the copy. The declared exception cannot occur
        // because the class implements Cloneable.
        return (RuleStatus) super.clone();
    }
}
