/*
 * Extends the base rule settings with sync and archive options: archive flags, days, type and
 * object, a compare algorithm, orphan and attribute-sync codes, target compression, host
 * identifiers and ports, a snapshot point and a separate listing storage. Each added method only
 * reads or writes one field. The source and dest overrides act on the same inherited fields as the
 * base accessors.
 */
package com.i2.dtov2.mode.rule;

import com.i2.dtov2.mode.ArchiveObject;

import java.util.List;

/**
 * Not final, unlike DownloadRule, so it can be subclassed further.
 */
public class SyncRule extends BaseRule {
    private int appDBUpEnable;
    private int archiveFlag;
    private ArchiveObject archiveObject;
    private int attrsync;
    private String cc_type;
    private String cc_uuid;
    /**
     * Ports are primitive ints, so an unset port reads as 0 rather than null.
     */
    private int cc_web_https_port;
    private int cc_web_port;
    private int cmpAlgorithm;

    private int orphan;
    private int ruleType;

    private int scanObjFlag;
    /**
     * A new rule starts stopped (true), while the base class progress flags start false. Only
     * setStopped changes this flag.
     */
    private boolean stopped = true;

    private String synchost_uuid;

    private int targetCompress;

    private String rpc_sign;

    private int archiveDays;

    private int archiveType;


    private String snapshotPoint;


    /**
     * Held as an int code; nothing in this class gives meaning to its values.
     */
    private int archiveName;

    /**
     * A third StorageConfig alongside the inherited source and target storages; it is null until
     * set.
     */
    private StorageConfig listingStorage;



    public int getAppDBUpEnable() {
        return appDBUpEnable;
    }

    public void setAppDBUpEnable(int appDBUpEnable) {
        this.appDBUpEnable = appDBUpEnable;
    }

    public int getArchiveFlag() {
        return archiveFlag;
    }

    public void setArchiveFlag(int archiveFlag) {
        this.archiveFlag = archiveFlag;
    }

    /**
     * Returns the ArchiveObject stored by setArchiveObject itself, or null when none was set.
     */
    public ArchiveObject getArchiveObject() {
        return archiveObject;
    }

    public void setArchiveObject(ArchiveObject archiveObject) {
        this.archiveObject = archiveObject;
    }

    public int getAttrsync() {
        return attrsync;
    }

    public void setAttrsync(int attrsync) {
        this.attrsync = attrsync;
    }

    public String getCc_type() {
        return cc_type;
    }

    public void setCc_type(String cc_type) {
        this.cc_type = cc_type;
    }

    public String getCc_uuid() {
        return cc_uuid;
    }

    public void setCc_uuid(String cc_uuid) {
        this.cc_uuid = cc_uuid;
    }

    public int getCc_web_https_port() {
        return cc_web_https_port;
    }

    public void setCc_web_https_port(int cc_web_https_port) {
        this.cc_web_https_port = cc_web_https_port;
    }

    public int getCc_web_port() {
        return cc_web_port;
    }

    public void setCc_web_port(int cc_web_port) {
        this.cc_web_port = cc_web_port;
    }

    public int getCmpAlgorithm() {
        return cmpAlgorithm;
    }

    public void setCmpAlgorithm(int cmpAlgorithm) {
        this.cmpAlgorithm = cmpAlgorithm;
    }

    /**
     * These overrides only return and assign the protected field inherited from BaseRule, exactly
     * as the base methods do. Behaviour is the same whichever type the caller holds.
     */
    @Override
    public List<String> getDest() {
        return dest;
    }

    @Override
    public void setDest(List<String> dest) {
        this.dest = dest;
    }

    public int getOrphan() {
        return orphan;
    }

    public void setOrphan(int orphan) {
        this.orphan = orphan;
    }

    public int getRuleType() {
        return ruleType;
    }

    public void setRuleType(int ruleType) {
        this.ruleType = ruleType;
    }

    public int getScanObjFlag() {
        return scanObjFlag;
    }

    public void setScanObjFlag(int scanObjFlag) {
        this.scanObjFlag = scanObjFlag;
    }

    /**
     * Same pass-through as the dest overrides, acting on the inherited source list, which is
     * stored by reference.
     */
    @Override
    public List<String> getSource() {
        return source;
    }

    @Override
    public void setSource(List<String> source) {
        this.source = source;
    }

    public String getSynchost_uuid() {
        return synchost_uuid;
    }

    public void setSynchost_uuid(String synchost_uuid) {
        this.synchost_uuid = synchost_uuid;
    }

    public int getTargetCompress() {
        return targetCompress;
    }

    public void setTargetCompress(int targetCompress) {
        this.targetCompress = targetCompress;
    }

    public String getRpc_sign() {
        return rpc_sign;
    }

    public void setRpc_sign(String rpc_sign) {
        this.rpc_sign = rpc_sign;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public int getArchiveDays() {
        return archiveDays;
    }

    public void setArchiveDays(int archiveDays) {
        this.archiveDays = archiveDays;
    }

    public int getArchiveType() {
        return archiveType;
    }

    public void setArchiveType(int archiveType) {
        this.archiveType = archiveType;
    }

    public String getSnapshotPoint() {
        return snapshotPoint;
    }

    public void setSnapshotPoint(String snapshotPoint) {
        this.snapshotPoint = snapshotPoint;
    }

    public int getArchiveName() {
        return archiveName;
    }

    public void setArchiveName(int archiveName) {
        this.archiveName = archiveName;
    }

    public StorageConfig getListingStorage() {
        return listingStorage;
    }

    public void setListingStorage(StorageConfig listingStorage) {
        this.listingStorage = listingStorage;
    }

}
