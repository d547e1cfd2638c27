/*
 * Plain holder of query filters layered on Param's paging fields; the setters store values
 * unchecked, and every filter starts at 0 or null.
 */
package com.i2.dto.param;

import java.util.List;

/**
 * Revert record filter. dataSource is the year whose table is read. A blank string, a bound of 0
 * or a null or empty idList adds no condition. Paging comes from Param.
 */
public class RevertRecordParam extends Param {
    /**
     * Selects which year's table is read rather than filtering rows within it.
     */
    private String dataSource;
    private String fileName;
    /**
     * srcPath and srcPathId mirror RevertRecord's two ways of naming the source directory, by path
     * and by mapping id.
     */
    private String srcPath;
    private int srcPathId;
    /**
     * Epoch milliseconds like RevertRecord.revertTime; because 0 means no bound, a range cannot
     * start exactly at epoch 0.
     */
    private long revertBeginTime;
    private long revertEndTime;
    /**
     * Source path ids to match.
     */
    private List<Integer> idList;

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public int getSrcPathId() {
        return srcPathId;
    }

    public void setSrcPathId(int srcPathId) {
        this.srcPathId = srcPathId;
    }

    public long getRevertBeginTime() {
        return revertBeginTime;
    }

    public void setRevertBeginTime(long revertBeginTime) {
        this.revertBeginTime = revertBeginTime;
    }

    public long getRevertEndTime() {
        return revertEndTime;
    }

    public void setRevertEndTime(long revertEndTime) {
        this.revertEndTime = revertEndTime;
    }

    public List<Integer> getIdList() {
        return idList;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list change this filter.
     */
    public void setIdList(List<Integer> idList) {
        this.idList = idList;
    }
}
