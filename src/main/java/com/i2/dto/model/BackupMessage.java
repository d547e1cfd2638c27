/*
 * Plain mutable holder with no logic: a default constructor plus a getter and setter per field, so
 * unset fields read as 0 or null.
 */
package com.i2.dto.model;

/**
 * A pending backup: a row of backup_record. fileStr is the file as DtoFile JSON and storageId
 * names the storage_message row of the storage that takes the backup.
 */
public class BackupMessage {
    /**
     * id is a long but storageId an int, so the two keys cannot be swapped without a cast.
     */
    private long id;
    private int storageId;
    private String fileStr;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getStorageId() {
        return storageId;
    }

    public void setStorageId(int storageId) {
        this.storageId = storageId;
    }

    public String getFileStr() {
        return fileStr;
    }

    public void setFileStr(String fileStr) {
        this.fileStr = fileStr;
    }
}
