/*
 * Carries the counters and timing of one comparison or transfer run tied to a rule. It renders
 * them either as a log-style string or as a JSON object built by hand. Natural ordering is by
 * start time, so sorting a list of results puts the earliest run first. The four-count constructor
 * fills only the diff, miss, skip and total counts. The transfer, failure, byte and time values
 * stay at zero.
 */
package com.i2.dto.model;

import com.i2.dto.sync.SyncTaskStatus;
import com.i2.util.JsonUtil;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class CompareResult implements Comparable<CompareResult>{
    private long diffCount;
    private long missCount;
    private long skipCount;
    private long totalCount;
    private long tranCount;
    private long failCount;
    private long tranBytes;
    private String ruleId;
    private String jsonStr;
    private long startTime;
    private long finishTime;
    private String detailUuid;
    private int stopReason;
    private String dirMapStr;
    private String exDirStr;
    private String id;

    public CompareResult() {
        stopReason = 0;
    }

    public CompareResult(long diffCount, long missCount, long skipCount, long totalCount) {
        this.diffCount = diffCount;
        this.missCount = missCount;
        this.skipCount = skipCount;
        this.totalCount = totalCount;
    }

    public long getDiffCount() {
        return diffCount;
    }

    public void setDiffCount(long diffCount) {
        this.diffCount = diffCount;
    }

    public long getMissCount() {
        return missCount;
    }

    public void setMissCount(long missCount) {
        this.missCount = missCount;
    }

    public long getSkipCount() {
        return skipCount;
    }

    public void setSkipCount(long skipCount) {
        this.skipCount = skipCount;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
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

    public long getTranCount() {
        return tranCount;
    }

    public void setTranCount(long tranCount) {
        this.tranCount = tranCount;
    }

    public long getFailCount() {
        return failCount;
    }

    public void setFailCount(long failCount) {
        this.failCount = failCount;
    }

    public long getTranBytes() {
        return tranBytes;
    }

    public void setTranBytes(long tranBytes) {
        this.tranBytes = tranBytes;
    }

    public String getDirMapStr() {
        return dirMapStr;
    }

    public void setDirMapStr(String dirMapStr) {
        this.dirMapStr = dirMapStr;
    }

    public String getExDirStr() {
        return exDirStr;
    }

    public void setExDirStr(String exDirStr) {
        this.exDirStr = exDirStr;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Prints only the rule id, the counters and stopReason. Times, ids and the string fields are
     * not included.
     */
    @Override
    public String toString() {
        ToStringBuilder tsb = new ToStringBuilder(this);
        tsb.append("ruleId", this.ruleId).
                append("diffCount", this.diffCount).
                append("missCount", this.missCount).
                append("skipCount", this.skipCount).
                append("tranCount", this.tranCount).
                append("failCount", this.failCount).
                append("totalCount", this.totalCount).
                append("tranBytes", this.tranBytes).
                append("stopReason", this.stopReason);
        return tsb.toString();
    }

    /**
     * Builds the JSON text by hand and writes every value, numbers included, as a quoted string,
     * for example "diffcount":"3". When isAddJsonStr is false, the jsonstr key is absent
     * altogether. The id key always comes last without a comma, so the closing brace follows it
     * directly.
     */
    public String getResultJsonString(boolean isAddJsonStr){
        StringBuilder jsb = new StringBuilder("{");
        jsb.append("\"diffcount\":\"").append(diffCount).append("\",");
        jsb.append("\"misscount\":\"").append(missCount).append("\",");
        jsb.append("\"skipcount\":\"").append(skipCount).append("\",");
        jsb.append("\"trancount\":\"").append(tranCount).append("\",");
        jsb.append("\"failcount\":\"").append(failCount).append("\",");
        jsb.append("\"totalcount\":\"").append(totalCount).append("\",");
        jsb.append("\"tranbytes\":\"").append(tranBytes).append("\",");
        jsb.append("\"starttime\":\"").append(startTime).append("\",");
        jsb.append("\"finishtime\":\"").append(finishTime).append("\",");
        // Maps the finish stop reason to the finished status code before output and writes the
        // result back to the field. After this call, getStopReason returns the mapped value, and a
        // later call starts from that value.
        if (stopReason == SyncTaskStatus.STOP_REASON_FINISH) stopReason = SyncTaskStatus.STATUS_FINISH;
        jsb.append("\"status\":\"").append(stopReason).append("\",");
        // dirMapStr, exDirStr and jsonStr pass through JsonUtil.toJsonString before being wrapped
        // in quotes. detailUuid and id, by contrast, are appended directly, and a null appears as
        // the text null inside the quotes.
        jsb.append("\"dirmap\":\"").append(JsonUtil.toJsonString(dirMapStr)).append("\",");
        jsb.append("\"exdirstr\":\"").append(JsonUtil.toJsonString(exDirStr)).append("\",");
        if(isAddJsonStr) jsb.append("\"jsonstr\":\"").append(JsonUtil.toJsonString(this.getJsonStr())).append("\",");
        jsb.append("\"detailuuid\":\"").append(detailUuid).append("\",");
        jsb.append("\"id\":\"").append(id).append("\"");
        jsb.append("}");
        return jsb.toString();
    }

    @Override
    public int compareTo(CompareResult o) {
        // Long.compare gives an ascending order by startTime without subtracting the two long
        // values.
        return Long.compare(this.startTime, o.startTime);
    }
}
