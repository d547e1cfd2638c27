/*
 * Holds the counters, byte totals, timestamps and identifiers of one execution of a transfer rule,
 * and renders them as text. The no-argument constructor sets the counts, byte totals and start and
 * finish times to 0 so callers can add to them, toString gives a summary for logs, and
 * getResultJsonString builds a JSON object by hand in which each value is written as a quoted
 * string. Results sort by start time through compareTo.
 */
package com.i2.dtov2.mode;

import com.i2.util.JsonUtil;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * 执行结果统计类
 */
public class ExecResult implements Comparable<ExecResult>{
    // 差异文件数
    private Long diffCount;
    // 丢失文件数
    private Long missCount;
    // 跳过文件数
    private Long skipCount;
    // 迁移文件总数
    private Long totalCount;
    // 成功的数量
    private Long tranCount;
    // 失败的数量
    private Long failCount;
    // 总共迁移的大小
    private Long totalBytes;
    //成功的大小
    private Long tranBytes;
    //跳过的大小
    private Long skipBytes;

    private String ruleId;
    /**
     * Rule JSON text, written to the result JSON only when includeRule is true.
     */
    private String jsonStr;
    // 开始执行时间
    private Long startTime;
    // 执行完毕时间
    private Long finishTime;
    // 本次执行明细的uuid
    private String detailUuid;
    // 停止原因
    private int stopReason = 0;
    //映射
    private String dirMap;
    //执行映射的目录
    private String exDir;

    /**
     * Written as the last key, id, of the result JSON.
     */
    private Long id;
    // 桶的近期操作记录日志最后被扫描的时间。
    private Long bucketLogScanTime = 0L;
    // 上次执行开始的时间
    private Long lastStartTime = 0L;



    public ExecResult() {
        diffCount = 0L;
        missCount = 0L;
        skipCount = 0L;
        totalCount = 0L;
        tranCount = 0L;
        failCount = 0L;
        totalBytes = 0L;
        tranBytes = 0L;
        skipBytes = 0L;
        startTime = 0L;
        finishTime = 0L;
    }

    /**
     * Only the four counts are set; tranCount, failCount, the byte totals, startTime and
     * finishTime stay null, so compareTo throws NullPointerException until startTime is set, and
     * the JSON shows the text null for the others.
     */
    public ExecResult(Long diffCount, Long missCount, Long skipCount, Long totalCount) {
        this.diffCount = diffCount;
        this.missCount = missCount;
        this.skipCount = skipCount;
        this.totalCount = totalCount;
    }

    public Long getDiffCount() {
        return diffCount;
    }

    public void setDiffCount(Long diffCount) {
        this.diffCount = diffCount;
    }

    public Long getMissCount() {
        return missCount;
    }

    public void setMissCount(Long missCount) {
        this.missCount = missCount;
    }

    public Long getSkipCount() {
        return skipCount;
    }

    public void setSkipCount(Long skipCount) {
        this.skipCount = skipCount;
    }

    public Long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Long totalCount) {
        this.totalCount = totalCount;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getJsonStr() {
        return jsonStr;
    }

    public void setJsonStr(String jsonStr) {
        this.jsonStr = jsonStr;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(Long finishTime) {
        this.finishTime = finishTime;
    }

    public int getStopReason() {
        return stopReason;
    }

    public void setStopReason(int stopReason) {
        this.stopReason = stopReason;
    }

    public String getDetailUuid() {
        return detailUuid;
    }

    public void setDetailUuid(String detailUuid) {
        this.detailUuid = detailUuid;
    }

    public Long getTranCount() {
        return tranCount;
    }

    public void setTranCount(Long tranCount) {
        this.tranCount = tranCount;
    }

    public Long getFailCount() {
        return failCount;
    }

    public void setFailCount(Long failCount) {
        this.failCount = failCount;
    }

    public Long getTranBytes() {
        return tranBytes;
    }

    public void setTranBytes(Long tranBytes) {
        this.tranBytes = tranBytes;
    }

    public String getDirMap() {
        return dirMap;
    }

    public void setDirMap(String dirMap) {
        this.dirMap = dirMap;
    }

    public String getExDir() {
        return exDir;
    }

    public void setExDir(String exDir) {
        this.exDir = exDir;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(Long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public Long getSkipBytes() {
        return skipBytes;
    }

    public void setSkipBytes(Long skipBytes) {
        this.skipBytes = skipBytes;
    }

    public Long getBucketLogScanTime() {
        return bucketLogScanTime;
    }

    public void setBucketLogScanTime(Long bucketLogScanTime) {
        this.bucketLogScanTime = bucketLogScanTime;
    }

    public Long getLastStartTime() {
        return lastStartTime;
    }

    public void setLastStartTime(Long lastStartTime) {
        this.lastStartTime = lastStartTime;
    }

    @Override
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.
                append("ruleId", ruleId).
                append("diffCount",diffCount).
                append("missCount", missCount).
                append("skipCount", skipCount).
                append("tranCount", tranCount).
                append("failCount", failCount).
                append("totalCount", totalCount).
                append("tranBytes", tranBytes).
                append("stopReason",stopReason).
                append("totalBytes",totalBytes).
                append("skipBytes", skipBytes);
        return builder.toString();
    }

    /**
     * Numbers are appended raw between quotes, so 12 becomes "12" and a null field becomes "null";
     * dirMap, exDir and jsonStr pass through JsonUtil.toJsonString first, while detailUuid and id
     * are appended as they are.
     */
    public String getResultJsonString(boolean includeRule){
        StringBuilder builder = new StringBuilder("{");
        builder.append("\"diffcount\":\"").append(this.diffCount).append("\",");
        builder.append("\"misscount\":\"").append(this.missCount).append("\",");
        builder.append("\"skipcount\":\"").append(this.skipCount).append("\",");
        builder.append("\"trancount\":\"").append(this.tranCount).append("\",");
        builder.append("\"failcount\":\"").append(this.failCount).append("\",");
        builder.append("\"totalcount\":\"").append(this.totalCount).append("\",");
        builder.append("\"tranbytes\":\"").append(this.tranBytes).append("\",");
        builder.append("\"starttime\":\"").append(this.startTime).append("\",");
        builder.append("\"finishtime\":\"").append(this.finishTime).append("\",");
        builder.append("\"totalBytes\":\"").append(this.totalBytes).append("\",");
        builder.append("\"skipBytes\":\"").append(this.skipBytes).append("\",");
        // Stop reasons 0 and 3 are reported as status 64, and the field itself is overwritten, so
        // later calls to getStopReason and toString also see 64.
        if(this.stopReason == 0 || this.stopReason == 3){
            this.stopReason = 64;
        }
        builder.append("\"status\":\"").append(this.stopReason).append("\",");
        builder.append("\"dirmap\":\"").append(JsonUtil.toJsonString(this.dirMap)).append("\",");
        builder.append("\"exdirstr\":\"").append(JsonUtil.toJsonString(this.exDir)).append("\",");
        if(includeRule){
            builder.append("\"jsonstr\":\"").append(JsonUtil.toJsonString(this.getJsonStr())).append("\",");
        }
        builder.append("\"detailuuid\":\"").append(this.detailUuid).append("\",");
        builder.append("\"id\":\"").append(this.id).append("\"");
        builder.append("}");
        return builder.toString();
    }


    @Override
    public int compareTo(ExecResult execResult) {
        return Long.compare(startTime, execResult.startTime);
    }
}
