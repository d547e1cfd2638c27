/*
 * Mutable holder with two constructors, one per table layout, each filling only its own pair of
 * directory fields while the other pair stays at 0 or null. id is set by no constructor and stays
 * 0 until setId.
 */
package com.i2.dto.model;

/**
 * One attempt to bring an archived file back: a row of revert_record_[year]. The v1 table names
 * the directories by mapping id (src_path_id, dest_path_id), the dtov2 table by path (src_path,
 * dest_path). result is 0 on success and 1 on failure, with the cause in reason; pid is the id of
 * the archive record that was reverted. revertTime is epoch milliseconds.
 */
public class RevertRecord {
    private long id;
    private String fileName;
    private String afterName;
    private int srcPathId;
    private int destPathId;
    private String srcPath;
    private String destPath;
    private long revertTime;
    /**
     * Stored as given; nothing here limits it to 0 or 1, and a new object starts at 0, which reads
     * as success.
     */
    private int result;
    /**
     * Stored whatever the result; the constructors accept any value, including null.
     */
    private String reason;
    /**
     * A long like id, so it can hold any archive record id; it is only stored, never checked
     * against a record.
     */
    private long pid;

    /**
     * Leaves every field at its default, for filling through the setters.
     */
    public RevertRecord() {
    }

    /**
     * v1 form: srcPath and destPath stay null. Integer third and fourth arguments select this
     * overload.
     */
    public RevertRecord(String fileName, String afterName, int srcPathId, int destPathId, long revertTime,
                        int result, String reason, long pid) {
        this.fileName = fileName;
        this.afterName = afterName;
        this.srcPathId = srcPathId;
        this.destPathId = destPathId;
        this.revertTime = revertTime;
        this.result = result;
        this.reason = reason;
        this.pid = pid;
    }

    /**
     * dtov2 form: srcPathId and destPathId stay 0. Since null cannot be an int, a call with null
     * third and fourth arguments resolves to this overload.
     */
    public RevertRecord(String fileName, String afterName, String srcPath, String destPath, long revertTime,
                        int result, String reason, long pid) {
        this.fileName = fileName;
        this.afterName = afterName;
        this.srcPath = srcPath;
        this.destPath = destPath;
        this.revertTime = revertTime;
        this.result = result;
        this.reason = reason;
        this.pid = pid;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getAfterName() {
        return afterName;
    }

    public void setAfterName(String afterName) {
        this.afterName = afterName;
    }

    public int getSrcPathId() {
        return srcPathId;
    }

    public void setSrcPathId(int srcPathId) {
        this.srcPathId = srcPathId;
    }

    public int getDestPathId() {
        return destPathId;
    }

    public void setDestPathId(int destPathId) {
        this.destPathId = destPathId;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public String getDestPath() {
        return destPath;
    }

    public void setDestPath(String destPath) {
        this.destPath = destPath;
    }

    public long getRevertTime() {
        return revertTime;
    }

    public void setRevertTime(long revertTime) {
        this.revertTime = revertTime;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public long getPid() {
        return pid;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }
}
