/*
 * Extends the base rule settings with real paths, validity days, a restore type, volume and mount
 * details, a snapshot task id, credentials and a string map. Each accessor only reads or writes
 * its field, with no checks.
 */
package com.i2.dtov2.mode.rule;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;
import java.util.Map;

public final class DownloadRule extends BaseRule {

    private List<String> real;

    /**
     * These fastjson annotations map the snake_case JSON keys to the camelCase fields. The fields
     * are read from and written to JSON under valid_days, restore_type, volume_uuid, volume_name
     * and mount_point.
     */
    @JSONField(name = "valid_days")
    private int validDays;

    @JSONField(name = "restore_type")
    private int restoreType;

    @JSONField(name = "volume_uuid")
    private String volumeUuid;

    @JSONField(name = "volume_name")
    private String volumeName;

    @JSONField(name = "mount_point")
    private String mountPoint;

    private String snapshotTaskId;

    private String user;

    private String password;

    /**
     * Final, set to a constant and without a setter, so getLastTime always returns "init" for
     * every instance.
     */
    private final String lastTime = "init";

    private Map<String,String> fsMap;

    public List<String> getReal() {
        return real;
    }

    public void setReal(List<String> real) {
        this.real = real;
    }

    public int getValidDays() {
        return validDays;
    }

    public void setValidDays(int validDays) {
        this.validDays = validDays;
    }

    public int getRestoreType() {
        return restoreType;
    }

    public void setRestoreType(int restoreType) {
        this.restoreType = restoreType;
    }

    public String getVolumeUuid() {
        return volumeUuid;
    }

    public void setVolumeUuid(String volumeUuid) {
        this.volumeUuid = volumeUuid;
    }

    public String getVolumeName() {
        return volumeName;
    }

    public void setVolumeName(String volumeName) {
        this.volumeName = volumeName;
    }

    public String getMountPoint() {
        return mountPoint;
    }

    public void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
    }

    public String getSnapshotTaskId() {
        return snapshotTaskId;
    }

    public void setSnapshotTaskId(String snapshotTaskId) {
        this.snapshotTaskId = snapshotTaskId;
    }

    public String getLastTime() {
        return lastTime;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Map<String, String> getFsMap() {
        return fsMap;
    }

    /**
     * Keeps the caller's map itself, so later changes to that map show through getFsMap.
     */
    public void setFsMap(Map<String, String> fsMap) {
        this.fsMap = fsMap;
    }
}
