/*
 * Holds the settings shared by rules of different kinds: source and target storage, filters,
 * thread counts for scan, transfer and compare, policy and recovery codes, encryption settings, a
 * status object and two progress flags. Subclasses reach the protected fields directly but must
 * use accessors for the private ones such as targetStorage, scanComplete and tranComplete. Apart
 * from getLogPrefix and isEncrypt, every method only reads or writes one field. The class does no
 * validation and keeps no invariants between fields.
 */
package com.i2.dtov2.mode.rule;

import com.i2.dtov2.mode.RuleStatus;

import java.util.List;

/**
 * Not abstract, so it can be created on its own as well as extended by the other rule classes.
 */
public class BaseRule {
    protected int compareType;
    protected int enable;

    /**
     * List fields are stored by reference. Setters keep the caller's list and getters hand it
     * back, so changes made through either side are seen by the rule.
     */
    protected List<String> exList;

    protected String filterStr;
    protected int filterType;
    protected String name;
    protected int objScanThreadNum;
    protected String ruleId;
    protected StorageConfig srcStorage;
    protected int tranThreadNum;
    /**
     * Starts as a fresh RuleStatus, so getStatus returns an object without any setter call. Only
     * setStatus(null) makes it null.
     */
    protected RuleStatus status = new RuleStatus();
    protected String bw;
    protected String policyStr;
    protected int policyType;
    protected int recoveryType;
    protected int timePoint;
    protected int fileRecord;
    protected String srcCompress;
    protected String encryptPass;
    protected String encryptPassTemp;
    protected int srcEncrypt;
    protected int targetEncrypt;

    protected List<String> dest;

    protected List<String> source;
    private StorageConfig targetStorage;
    /**
     * Both progress flags start false and change only through their setters.
     */
    private boolean scanComplete = false;
    private boolean tranComplete = false;


    private int cmpThreadNum;
    private int targetNameOption;

    /**
     * The date filter defaults to type 0 with an empty string rather than null. Callers can read
     * the string without a null check unless a setter stores null.
     */
    private int dateFilterType=0;
    private String dateFilterStr="";

    private String bucketLogPath;

    /**
     * synchronizeAcl and synchronizeFileAcl default to 0 and keepCmpResultNum to 10. These
     * defaults hold until the matching setter replaces them.
     */
    private int synchronizeAcl=0;

    private int synchronizeFileAcl = 0;

    private int keepCmpResultNum = 10;

    public int getCompareType() {
        return compareType;
    }

    public void setCompareType(int compareType) {
        this.compareType = compareType;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public List<String> getExList() {
        return exList;
    }

    public void setExList(List<String> exList) {
        this.exList = exList;
    }

    public String getFilterStr() {
        return filterStr;
    }

    public void setFilterStr(String filterStr) {
        this.filterStr = filterStr;
    }

    public int getFilterType() {
        return filterType;
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getObjScanThreadNum() {
        return objScanThreadNum;
    }

    public void setObjScanThreadNum(int objScanThreadNum) {
        this.objScanThreadNum = objScanThreadNum;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public StorageConfig getSrcStorage() {
        return srcStorage;
    }

    public void setSrcStorage(StorageConfig srcStorage) {
        this.srcStorage = srcStorage;
    }

    public int getTranThreadNum() {
        return tranThreadNum;
    }

    public void setTranThreadNum(int tranThreadNum) {
        this.tranThreadNum = tranThreadNum;
    }

    public RuleStatus getStatus() {
        return status;
    }

    /**
     * Replaces the status object outright rather than updating the existing one. A RuleStatus
     * reference a caller kept from before is no longer the one this rule returns.
     */
    public void setStatus(RuleStatus status) {
        this.status = status;
    }

    public String getBw() {
        return bw;
    }

    public void setBw(String bw) {
        this.bw = bw;
    }

    public String getPolicyStr() {
        return policyStr;
    }

    public void setPolicyStr(String policyStr) {
        this.policyStr = policyStr;
    }

    public int getPolicyType() {
        return policyType;
    }

    public void setPolicyType(int policyType) {
        this.policyType = policyType;
    }

    public int getRecoveryType() {
        return recoveryType;
    }

    public void setRecoveryType(int recoveryType) {
        this.recoveryType = recoveryType;
    }

    public int getTimePoint() {
        return timePoint;
    }

    public void setTimePoint(int timePoint) {
        this.timePoint = timePoint;
    }

    public int getFileRecord() {
        return fileRecord;
    }

    public void setFileRecord(int fileRecord) {
        this.fileRecord = fileRecord;
    }

    public String getSrcCompress() {
        return srcCompress;
    }

    public void setSrcCompress(String srcCompress) {
        this.srcCompress = srcCompress;
    }

    public String getEncryptPass() {
        return encryptPass;
    }

    public void setEncryptPass(String encryptPass) {
        this.encryptPass = encryptPass;
    }

    public String getEncryptPassTemp() {
        return encryptPassTemp;
    }

    public void setEncryptPassTemp(String encryptPassTemp) {
        this.encryptPassTemp = encryptPassTemp;
    }

    public int getSrcEncrypt() {
        return srcEncrypt;
    }

    public void setSrcEncrypt(int srcEncrypt) {
        this.srcEncrypt = srcEncrypt;
    }

    public int getTargetEncrypt() {
        return targetEncrypt;
    }

    public void setTargetEncrypt(int targetEncrypt) {
        this.targetEncrypt = targetEncrypt;
    }

    public int getCmpThreadNum() {
        return cmpThreadNum;
    }

    public void setCmpThreadNum(int cmpThreadNum) {
        this.cmpThreadNum = cmpThreadNum;
    }

    public List<String> getDest() {
        return dest;
    }

    public void setDest(List<String> dest) {
        this.dest = dest;
    }

    public List<String> getSource() {
        return source;
    }

    public void setSource(List<String> source) {
        this.source = source;
    }

    public StorageConfig getTargetStorage() {
        return targetStorage;
    }

    public void setTargetStorage(StorageConfig targetStorage) {
        this.targetStorage = targetStorage;
    }

    public boolean isScanComplete() {
        return scanComplete;
    }

    public void setScanComplete(boolean scanComplete) {
        this.scanComplete = scanComplete;
    }

    public boolean isTranComplete() {
        return tranComplete;
    }

    public void setTranComplete(boolean tranComplete) {
        this.tranComplete = tranComplete;
    }

    public int getTargetNameOption() {
        return targetNameOption;
    }

    public void setTargetNameOption(int targetNameOption) {
        this.targetNameOption = targetNameOption;
    }

    /**
     * Builds a log prefix by joining ruleId and name with a colon and ending with a comma and a
     * space. For example, ruleId "r1" and name "daily" give "r1:daily, ". A null field prints as
     * the text null, as in "null:daily, ".
     */
    public String getLogPrefix() {
        return ruleId + ":" + name + ", ";
    }

    public int getDateFilterType() {
        return dateFilterType;
    }

    public void setDateFilterType(int dateFilterType) {
        this.dateFilterType = dateFilterType;
    }

    public String getDateFilterStr() {
        return dateFilterStr;
    }

    public void setDateFilterStr(String dateFilterStr) {
        this.dateFilterStr = dateFilterStr;
    }

    public String getBucketLogPath() {
        return bucketLogPath;
    }

    public void setBucketLogPath(String bucketLogPath) {
        this.bucketLogPath = bucketLogPath;
    }

    public int getSynchronizeAcl() {
        return synchronizeAcl;
    }

    public void setSynchronizeAcl(int synchronizeAcl) {
        this.synchronizeAcl = synchronizeAcl;
    }

    public int getSynchronizeFileAcl() {
        return synchronizeFileAcl;
    }

    public void setSynchronizeFileAcl(int synchronizeFileAcl) {
        this.synchronizeFileAcl = synchronizeFileAcl;
    }

    /**
     * True when either side's encryption code is 4 or 5; any other value is ignored. For example,
     * srcEncrypt 4 with targetEncrypt 0 gives true, while srcEncrypt 3 with targetEncrypt 6 gives
     * false. Both fields are primitive ints that default to 0, which counts as not encrypted.
     */
    public boolean isEncrypt() {
        return srcEncrypt == 4 || srcEncrypt == 5 || targetEncrypt == 4 || targetEncrypt == 5;
    }

    public int getKeepCmpResultNum() {
        return keepCmpResultNum;
    }

    public void setKeepCmpResultNum(int keepCmpResultNum) {
        this.keepCmpResultNum = keepCmpResultNum;
    }
}
