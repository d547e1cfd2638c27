/*
 * Plain mutable holder of one download's progress with a getter and setter per field and no
 * checks, so it records state but enforces none of the rules in the class comment.
 */
package com.i2.dto.model;

/**
 * Download progress of one FTP file: a row of ftp_file_message. path is the local directory and
 * pathId its id in ftp_file_path. finish is 1 once the file is fully downloaded; markStr and
 * restartOffect hold where a resumed download restarts.
 */
public class FtpFile {
    /**
     * id and pathId are ints, unlike the long ids of the backup and revert records.
     */
    private int id;
    private String fileName;
    private int pathId;
    private String path;
    /**
     * Any int is accepted; only callers keep it to the 0 and 1 the class comment gives, and a new
     * object starts at 0, not finished.
     */
    private int finish;
    private long fileSize;
    private long modifyTime;
    private String markStr;
    /**
     * A long, so a restart point past the int limit of 2,147,483,647 still fits; a new object
     * starts at offset 0.
     */
    private long restartOffect;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getPathId() {
        return pathId;
    }

    public void setPathId(int pathId) {
        this.pathId = pathId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getFinish() {
        return finish;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getMarkStr() {
        return markStr;
    }

    public void setMarkStr(String markStr) {
        this.markStr = markStr;
    }

    public long getRestartOffect() {
        return restartOffect;
    }

    public void setRestartOffect(long restartOffect) {
        this.restartOffect = restartOffect;
    }
}
