/*
 * Bean with getters and setters only and no checks, so an invalid or missing value passes through
 * until the code that builds a storage client uses it. Numbers and flags are kept as text
 * (partsize, sslVerify), so that client code must parse them and handle null, blank or non-numeric
 * input itself. The same object serves both the rule JSON and the table row, so a field added here
 * needs a matching JSON property and a matching column.
 */
package com.i2.dtov2.mode.rule;

/**
 * Connection settings of one storage used by a rule. The same bean is read from the rule JSON and
 * stored in the storage_message table, where url, uuid and signer hold endpoint, stoUuid and
 * singer. Operators are pooled by stoUuid.
 */
public class StorageConfig {
    /**
     * 存储信息表中的行ID
     */
    private Integer id;

    /**
     * 存储UUID，对应表字段 uuid
     */
    private String stoUuid;

    /**
     * 存储名称
     */
    private String name;

    /**
     * 存储类型，如 localfs、s3、obs、oss
     */
    private String storageType;

    /**
     * 访问地址，对应表字段 url
     */
    private String endpoint;

    /**
     * The credentials sit in plain fields with no masking, so pass the whole object to logs rather
     * than reading these two out.
     */
    private String accesskey;

    private String secretkey;

    /**
     * 分片大小，单位MB
     */
    private String partsize;

    private String remotePath;

    /**
     * 签名版本，对应表字段 signer
     */
    private String singer;

    private String region;

    private String style;

    /**
     * 是否校验证书，"true" 或 "false"
     */
    private String sslVerify;

    /**
     * Needed so both the JSON reader and the row mapper can create an empty instance before
     * calling the setters.
     */
    public StorageConfig() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getStoUuid() {
        return stoUuid;
    }

    public void setStoUuid(String stoUuid) {
        this.stoUuid = stoUuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getAccesskey() {
        return accesskey;
    }

    public void setAccesskey(String accesskey) {
        this.accesskey = accesskey;
    }

    public String getSecretkey() {
        return secretkey;
    }

    public void setSecretkey(String secretkey) {
        this.secretkey = secretkey;
    }

    public String getPartsize() {
        return partsize;
    }

    public void setPartsize(String partsize) {
        this.partsize = partsize;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public String getSinger() {
        return singer;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getSslVerify() {
        return sslVerify;
    }

    public void setSslVerify(String sslVerify) {
        this.sslVerify = sslVerify;
    }

    /**
     * Leaves out the access and secret keys, so the text can go into logs.
     */
    @Override
    public String toString() {
        // Fields are listed by hand, so a new field must be added here too; accesskey and
        // secretkey must stay out of this list.
        return "StorageConfig{" +
                "id=" + id +
                ", stoUuid='" + stoUuid + '\'' +
                ", name='" + name + '\'' +
                ", storageType='" + storageType + '\'' +
                ", endpoint='" + endpoint + '\'' +
                ", partsize='" + partsize + '\'' +
                ", remotePath='" + remotePath + '\'' +
                ", singer='" + singer + '\'' +
                ", region='" + region + '\'' +
                ", style='" + style + '\'' +
                ", sslVerify='" + sslVerify + '\'' +
                '}';
    }
}
