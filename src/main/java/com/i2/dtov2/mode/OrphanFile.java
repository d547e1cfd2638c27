/*
 * Records one file by name, together with a directory id, an execution id and a deletion status,
 * plus an id and a directory path that only the setters fill.
 */
package com.i2.dtov2.mode;

public class OrphanFile {
    private Long id;
    private String fileName;
    private Long dirId;
    private Integer deleted; //删除状态
    private Long execId;
    private String dir;

    public OrphanFile() {
    }

    /**
     * Leaves id and dir null; they can be set only through their setters.
     */
    public OrphanFile(String fileName, Long dirId,Integer deleted,Long execId) {
        this.fileName = fileName;
        this.dirId = dirId;
        this.deleted = deleted;
        this.execId = execId;
    }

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

    public Long getDirId() {
        return dirId;
    }

    public void setDirId(Long dirId) {
        this.dirId = dirId;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public Long getExecId() {
        return execId;
    }

    public void setExecId(Long execId) {
        this.execId = execId;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    /**
     * dir is not printed, so two records that differ only in dir give the same text.
     */
    @Override
    public String toString() {
        return "OrphanFile{" +
                "id=" + id +
                ", fileName='" + fileName + '\'' +
                ", dirId=" + dirId +
                ", deleted=" + deleted +
                ", execId=" + execId +
                '}';
    }
}
