/*
 * Holds progress for one storage delete task as a bit set of phase flags, plus counters and start
 * and finish times. Worker threads raise and clear their own bits through addStatus and
 * removeStatus. isRunning reports whether either working bit is still set, and setStatus replaces
 * the whole set at once. The counters are AtomicLongs so several delete threads can increment them
 * at the same time. getStatusJsonString renders the fields for status queries.
 */
package com.i2.dto.sync;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class StorageDeleteStatus {
    /**
     * volatile so that a bit changed by a scan or delete thread is seen by threads that poll
     * isRunning.
     */
    private volatile int status = 0;
    private String taskId = "";
    private AtomicLong delObjCount = new AtomicLong(0);
    private AtomicLong scanObjCount = new AtomicLong(0);
    private long startTime = 0;
    private long finishTime = 0;


    public static final int STATUS_STOPPED = 0;  // 0000 0000
    public static final int STATUS_SCAN_RUNNING = 1;  // 0000 0001
    public static final int STATUS_DELETE_RUNNING = 1<<1;  // 0000 0010
    public static final int STATUS_DELETE_FINISH = 1<<8;  // 0001 0000 0000


    public StorageDeleteStatus(String taskId) {
        // The low four bits are set, and they include both working bits, so isRunning is true from
        // construction until those bits are cleared or replaced.
        this.status = 15;
        this.taskId = taskId;
    }

    /**
     * 获取当前状态
     */
    public int getStatus() {
        return status;
    }

    /**
     * 设置当前状态
     * @param newStatus	新的状态
     */
    public void setStatus(int newStatus) {		
        if (this.status!=newStatus) {
            this.status = newStatus;

        }
    }

    /**
     * 添加状态，保留已有状态的情况下添加新的状态
     * @param theStatus	需要添加的状态
     */
    public void addStatus(int theStatus) {
        // Example: status 2 (delete running) with addStatus(1) gives 3; bits already set are kept.
        this.status = this.status | theStatus;
    }

    /**
     * 移除某个状态
     * @param theStatus 需要移除的状态
     */
    public void removeStatus(int theStatus) {
        // Example: status 3 with removeStatus(1) gives 2, so isRunning stays true while delete is
        // still running.
        this.status = (this.status) & (~theStatus);
    }

    /**
     * 带两个阶段的状态机，以下两个状态只要有一个running，就算running
     *   scanThread, deleteThread
     */
    public boolean isRunning() {
        // STATUS_DELETE_FINISH is not tested, so a status equal to exactly that flag counts as
        // stopped.
        return (this.status & STATUS_SCAN_RUNNING ) >0  ||  (status & STATUS_DELETE_RUNNING ) >0 ;
    }

    public boolean isScanRunning() {
        return (this.status & STATUS_SCAN_RUNNING ) >0 ;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public AtomicLong getDelObjCount() {
        return delObjCount;
    }

    public void setDelObjCount(AtomicLong delObjCount) {
        this.delObjCount = delObjCount;
    }

    public void delObjCountAdd() {
        this.delObjCount.incrementAndGet();
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(long finishTime) {
        this.finishTime = finishTime;
    }

    public AtomicLong getScanObjCount() {
        return scanObjCount;
    }

    public void setScanObjCount(AtomicLong scanObjCount) {
        this.scanObjCount = scanObjCount;
    }

    public void scanObjCountAdd() {
        this.scanObjCount.incrementAndGet();
    }

    /**
     * Only the delete counter and the bits are reset; scanObjCount, startTime and finishTime keep
     * their values.
     */
    public void reset() {
        this.delObjCount = new AtomicLong(0);
        this.status =  STATUS_STOPPED;
    }

    @Override
    public String toString() {

        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    /**
     * Every value, numbers included, is written as a JSON string; the counters append their
     * current count.
     */
    public String getStatusJsonString(){
        StringBuilder innerBuilder = new StringBuilder();
        innerBuilder.append("{");
        innerBuilder.append("\"").append("taskId").append("\":\"").append(this.taskId).append("\",");
        innerBuilder.append("\"").append("status").append("\":\"").append(status).append("\",");
        innerBuilder.append("\"").append("startTime").append("\":\"").append(startTime).append("\",");
        innerBuilder.append("\"").append("finishTime").append("\":\"").append(finishTime).append("\",");
        innerBuilder.append("\"").append("delObjCount").append("\":\"").append(delObjCount).append("\",");
        innerBuilder.append("\"").append("scanObjCount").append("\":\"").append(scanObjCount).append("\" ");
        innerBuilder.append("}");
        return innerBuilder.toString();
    }

}
