/*
 * Mutable carrier for one scanned entry: a scanner fills it through setters, later steps read it
 * back, and the no-argument constructor lets a JSON mapper rebuild it from a meta line. pathMapper
 * ties the entry to the sync path and storage pair it belongs to. The primitive fields start at 0
 * or false, so a value that was never set looks the same as a real 0.
 */
package com.i2.dtov2.mode;

/**
 * Status of one file or directory found by a scan, passed through the scan and transfer queues
 * and written as JSON lines to the meta files. Times are epoch milliseconds, 0 when unknown.
 * thaw starts true, so only storages that report an archived, not yet restored object clear it.
 */
public class I2DtoFileStatus {
    /**
     * 文件路径，对象存储时为桶内的key
     */
    private String path;

    /**
     * 文件名
     */
    private String name;

    /**
     * 同步路径及存储映射
     */
    private SyncPathMapper pathMapper;

    private boolean directory;

    /**
     * Stays 0 when no scanner sets it, which cannot be told apart from an empty file.
     */
    private long length;

    private long modifyTime;

    private long createTime;

    private long accessTime;

    /**
     * Null until something sets it; unlike the primitive fields it has a distinct unset state.
     */
    private String md5;

    /**
     * 是否已解冻（可读）
     */
    private boolean thaw = true;

    /**
     * 是否满足归档条件
     */
    private boolean archive;

    public I2DtoFileStatus() {
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SyncPathMapper getPathMapper() {
        return pathMapper;
    }

    public void setPathMapper(SyncPathMapper pathMapper) {
        this.pathMapper = pathMapper;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getAccessTime() {
        return accessTime;
    }

    public void setAccessTime(long accessTime) {
        this.accessTime = accessTime;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public boolean isThaw() {
        return thaw;
    }

    public void setThaw(boolean thaw) {
        this.thaw = thaw;
    }

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    @Override
    public String toString() {
        // md5 is left out, so a logged status never shows the checksum.
        return "I2DtoFileStatus{" +
                "path='" + path + '\'' +
                ", name='" + name + '\'' +
                ", directory=" + directory +
                ", length=" + length +
                ", modifyTime=" + modifyTime +
                ", createTime=" + createTime +
                ", accessTime=" + accessTime +
                ", thaw=" + thaw +
                ", archive=" + archive +
                ", pathMapper=" + pathMapper +
                '}';
    }
}
