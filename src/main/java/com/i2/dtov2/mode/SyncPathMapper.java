/*
 * Splits a source and a target location into a storage-relative path and a bucket name for each
 * side. For a storage whose type is not localfs, the text before the first colon becomes the
 * bucket and the rest, minus one leading slash, becomes the path. A localfs or null storage keeps
 * the whole path and gets the fixed bucket LOCAL_BUCKET. Setters bypass this parsing and store
 * values as given.
 */
package com.i2.dtov2.mode;

import com.i2.dtov2.mode.rule.StorageConfig;

/**
 * 同步路径及存储映射
 */
public class SyncPathMapper {

    private StorageConfig srcStorage;

    private StorageConfig targetStorage;

    private String srcPath;

    private String targetPath;

    /**
     * 非本地存储时，储存同步路径中最开始的存储名称
     */
    private String srcBucket;

    /**
     * 同上
     */
    private String targetBucket;

    /**
     * Leaves every field null; no parsing takes place.
     */
    public SyncPathMapper() {

    }

    public SyncPathMapper(StorageConfig srcStorage, StorageConfig targetStorage, String srcPath, String targetPath) {
        // Runs before the split so backslash paths also get the leading-slash strip, e.g.
        // "b:\dir\f" gives bucket "b" and path "dir/f". A null path throws NullPointerException
        // here even for local storage.
        srcPath = srcPath.replace("\\", "/");
        targetPath = targetPath.replace("\\", "/");

        this.srcStorage = srcStorage;
        this.targetStorage = targetStorage;

        if (srcStorage != null && !"localfs".equals(srcStorage.getStorageType())) {
            // With no colon, split[1] throws ArrayIndexOutOfBoundsException. Everything after the
            // first colon becomes the path, e.g.
            // "b:x:y" gives "x:y".
            String[] split = srcPath.split(":", 2);
            this.srcPath = split[1];
            this.srcBucket = split[0];
            if (this.srcPath.startsWith("/")) {
                this.srcPath = this.srcPath.substring(1);
            }
        } else {
            this.srcPath = srcPath;
            // A null storage is treated like localfs, so any colon, such as a drive letter, stays
            // inside the path.
            this.srcBucket = "LOCAL_BUCKET";
        }

        // The target side is parsed the same way, and a target path with no colon fails in the
        // same way.
        if (targetStorage != null && !"localfs".equals(targetStorage.getStorageType())) {
            String[] split = targetPath.split(":", 2);
            this.targetPath = split[1];
            this.targetBucket = split[0];
            if (this.targetPath.startsWith("/")) {
                this.targetPath = this.targetPath.substring(1);
            }
        } else {
            this.targetPath = targetPath;
            this.targetBucket = "LOCAL_BUCKET";
        }
    }

    public StorageConfig getSrcStorage() {
        return srcStorage;
    }

    public void setSrcStorage(StorageConfig srcStorage) {
        this.srcStorage = srcStorage;
    }

    public StorageConfig getTargetStorage() {
        return targetStorage;
    }

    public void setTargetStorage(StorageConfig targetStorage) {
        this.targetStorage = targetStorage;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public String getSrcBucket() {
        return srcBucket;
    }

    public void setSrcBucket(String srcBucket) {
        this.srcBucket = srcBucket;
    }

    public String getTargetBucket() {
        return targetBucket;
    }

    public void setTargetBucket(String targetBucket) {
        this.targetBucket = targetBucket;
    }

    @Override
    public String toString() {
        return "SyncPathMapper{" +
                "srcStorage=" + srcStorage +
                ", targetStorage=" + targetStorage +
                ", srcPath='" + srcPath + '\'' +
                ", targetPath='" + targetPath + '\'' +
                ", srcBucket='" + srcBucket + '\'' +
                ", targetBucket='" + targetBucket + '\'' +
                '}';
    }
}
