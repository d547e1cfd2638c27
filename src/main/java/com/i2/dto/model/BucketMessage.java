/*
 * Plain mutable holder serialised with fastjson; the @JSONField annotations fix the JSON keys, so
 * a bucket serialises with the same keys as a DtoFile entry.
 */
package com.i2.dto.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A bucket as shown in a storage browse listing. It is listed where DtoFile entries are listed,
 * so its JSON names are DtoFile's: name, size, ctime, is_dir, storage_class.
 */
public class BucketMessage {
    /**
     * The bucket name with a trailing ":", the "bucket:" form of a path.
     */
    @JSONField(name = "name")
    private String name;

    @JSONField(name = "size")
    private long size;

    /**
     * Creation time, in seconds.
     */
    private long ctime;

    /**
     * The annotation sets the key is_dir, while the accessors are named isDir() and setDir(), so
     * renaming the field or its accessors must keep that key.
     */
    @JSONField(name = "is_dir")
    private boolean isDir;

    @JSONField(name = "storage_class")
    private String storageClass;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getCtime() {
        return ctime;
    }

    public void setCtime(long ctime) {
        this.ctime = ctime;
    }

    public boolean isDir() {
        return isDir;
    }

    public void setDir(boolean isDir) {
        this.isDir = isDir;
    }

    public String getStorageClass() {
        return storageClass;
    }

    public void setStorageClass(String storageClass) {
        this.storageClass = storageClass;
    }
}
