/*
 * Holds one time-point snapshot record for a rule, read from and written to JSON by Jackson under
 * snake_case names such as rule_uuid and time_point. equals and hashCode both cover all eight
 * fields and compare object fields in a null-safe way, so records are equal only when every field
 * matches, and equal records hash alike. Both depend on mutable fields, so changing a record while
 * it is a HashMap key or in a HashSet makes later lookups miss it.
 */
package com.i2.dtov2.mode;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/***
 * @ClassName TimePoint
 * @Description 时间点快照对象
 */
public class TimePoint {

    /**
     * Jackson reads and writes this property as rule_uuid; the matching getter and setter are
     * folded into that same renamed property.
     */
    @JsonProperty("rule_uuid")
    private String ruleUuid;

    @JsonProperty("sync_host_uuid")
    private String syncHostUuid;

    /**
     * A primitive long, so a record whose JSON lacks time_point keeps 0 and this field can never
     * be null, unlike backupType.
     */
    @JsonProperty("time_point")
    private long timePoint;

    @JsonProperty("source_storage_uuid")
    private String sourceStorageUuid;

    @JsonProperty("target_storage_uuid")
    private String targetStorageUuid;

    @JsonProperty("source_path")
    private String sourcePath;

    @JsonProperty("target_path")
    private String targetPath;

    @JsonProperty("backup_type")
    private Integer backupType;

    public String getRuleUuid() {
        return ruleUuid;
    }

    public void setRuleUuid(String ruleUuid) {
        this.ruleUuid = ruleUuid;
    }

    public String getSyncHostUuid() {
        return syncHostUuid;
    }

    public void setSyncHostUuid(String syncHostUuid) {
        this.syncHostUuid = syncHostUuid;
    }

    public long getTimePoint() {
        return timePoint;
    }

    public void setTimePoint(long timePoint) {
        this.timePoint = timePoint;
    }

    public String getSourceStorageUuid() {
        return sourceStorageUuid;
    }

    public void setSourceStorageUuid(String sourceStorageUuid) {
        this.sourceStorageUuid = sourceStorageUuid;
    }

    public String getTargetStorageUuid() {
        return targetStorageUuid;
    }

    public void setTargetStorageUuid(String targetStorageUuid) {
        this.targetStorageUuid = targetStorageUuid;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public Integer getBackupType() {
        return backupType;
    }

    public void setBackupType(Integer backupType) {
        this.backupType = backupType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof keeps equals symmetric: a subclass
        // instance never equals a plain TimePoint.
        if (o == null || getClass() != o.getClass()) return false;

        TimePoint timePoint1 = (TimePoint) o;

        // The primitive field is checked first; the Objects.equals checks that follow count two
        // nulls as equal.
        if (timePoint != timePoint1.timePoint) return false;
        if (!Objects.equals(ruleUuid, timePoint1.ruleUuid)) return false;
        if (!Objects.equals(syncHostUuid, timePoint1.syncHostUuid))
            return false;
        if (!Objects.equals(sourceStorageUuid, timePoint1.sourceStorageUuid))
            return false;
        if (!Objects.equals(targetStorageUuid, timePoint1.targetStorageUuid))
            return false;
        if (!Objects.equals(sourcePath, timePoint1.sourcePath))
            return false;
        if (!Objects.equals(targetPath, timePoint1.targetPath))
            return false;
        return Objects.equals(backupType, timePoint1.backupType);
    }

    @Override
    public int hashCode() {
        // Chains the same eight fields as equals with multiplier 31, with 0 standing in for each
        // null field.
        int result = ruleUuid != null ? ruleUuid.hashCode() : 0;
        result = 31 * result + (syncHostUuid != null ? syncHostUuid.hashCode() : 0);
        // Folds the high 32 bits into the low ones, as Long.hashCode does; e.g. timePoint 2^32+1
        // XOR 1 gives 2^32, whose int cast is 0.
        result = 31 * result + (int) (timePoint ^ (timePoint >>> 32));
        result = 31 * result + (sourceStorageUuid != null ? sourceStorageUuid.hashCode() : 0);
        result = 31 * result + (targetStorageUuid != null ? targetStorageUuid.hashCode() : 0);
        result = 31 * result + (sourcePath != null ? sourcePath.hashCode() : 0);
        result = 31 * result + (targetPath != null ? targetPath.hashCode() : 0);
        result = 31 * result + (backupType != null ? backupType.hashCode() : 0);
        return result;
    }
}
