/*
 * Holds one per-file scan record with paired source and destination fields: directory ids and
 * paths, checksums, modification times and sizes, plus a file name, transfer time, type code,
 * execution id and failure marker. Serializable, and every field type is itself serializable, so
 * the whole record survives serialization.
 */
package com.i2.dtov2.mode;

import java.io.Serializable;

public class ScanResult implements Serializable {
    /**
     * All numeric fields are boxed, so each stays null until set; getters then return null rather
     * than 0, and unboxing one throws NullPointerException.
     */
    private Long id;
    private String fileName;
    /**
     * Directory ids and directory paths are stored separately; nothing here keeps srcDirId
     * consistent with srcDir or destDirId with destDir.
     */
    private Long srcDirId;
    private Long destDirId;
    private String srcChecksum;
    private String destChecksum;
    private Long tranTime;
    private Integer type;
    private Long execId;
    private Long srcModifyTime;
    private Long destModifyTime;
    private Long srcSize;
    private Long destSize;
    /**
     * The only field with a default, so getFailed on a fresh record returns 0 rather than null;
     * setFailed can still store null.
     */
    private Integer failed = 0;
    private String srcDir;
    private String destDir;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Long getSrcDirId() {
        return srcDirId;
    }

    public void setSrcDirId(Long srcDirId) {
        this.srcDirId = srcDirId;
    }

    public Long getDestDirId() {
        return destDirId;
    }

    public void setDestDirId(Long destDirId) {
        this.destDirId = destDirId;
    }

    public String getSrcChecksum() {
        return srcChecksum;
    }

    public void setSrcChecksum(String srcChecksum) {
        this.srcChecksum = srcChecksum;
    }

    public String getDestChecksum() {
        return destChecksum;
    }

    public void setDestChecksum(String destChecksum) {
        this.destChecksum = destChecksum;
    }

    public Long getTranTime() {
        return tranTime;
    }

    public void setTranTime(Long tranTime) {
        this.tranTime = tranTime;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getExecId() {
        return execId;
    }

    public void setExecId(Long execId) {
        this.execId = execId;
    }

    public Long getSrcModifyTime() {
        return srcModifyTime;
    }

    public void setSrcModifyTime(Long srcModifyTime) {
        this.srcModifyTime = srcModifyTime;
    }

    public Long getDestModifyTime() {
        return destModifyTime;
    }

    public void setDestModifyTime(Long destModifyTime) {
        this.destModifyTime = destModifyTime;
    }

    public Long getSrcSize() {
        return srcSize;
    }

    public void setSrcSize(Long srcSize) {
        this.srcSize = srcSize;
    }

    public Long getDestSize() {
        return destSize;
    }

    public void setDestSize(Long destSize) {
        this.destSize = destSize;
    }

    public Integer getFailed() {
        return failed;
    }

    public void setFailed(Integer failed) {
        this.failed = failed;
    }

    public String getSrcDir() {
        return srcDir;
    }

    public void setSrcDir(String srcDir) {
        this.srcDir = srcDir;
    }

    public String getDestDir() {
        return destDir;
    }

    public void setDestDir(String destDir) {
        this.destDir = destDir;
    }
}
