/*
 * Holds the connection settings for one storage target as strings: type, access and secret keys,
 * endpoint, part size, path and signing details. It can be built from positional arguments or from
 * a key-value map. getConfigMap turns it back into such a map and passes the secret key through
 * AESTools.decryptAES256 on the way out. The input and output map keys differ, so a round trip
 * through a map is not exact.
 */
package com.i2.dto.model;

import com.i2.dto.security.AESTools;

import java.util.HashMap;
import java.util.Map;

public class StorageConfig {
    private String storageType;
    private String accesskey;
    private String secretkey;
    private String endpoint;
    private String partsize;
    private String remotePath;
    private String stoUuid;

    /**
     * Filled from the map key "signer" and written back under that same key.
     */
    private String singer;
    private String region;
    private String style;

    /**
     * Sets only the type; every other field stays null until a setter is called.
     */
    public StorageConfig(String storageType) {
        this.storageType = storageType;
    }

    /**
     * Defaults part size to "10" and signer, region and style to empty strings, while remote path
     * and stoUuid stay null.
     */
    public StorageConfig(String storageType, String key, String secret, String endpoint) {
        this(storageType, key, secret, endpoint, "10", "", "", "");
    }

    /**
     * Reads neither "remotePath" nor "sto_uuid", so those fields stay null even when the map came
     * from getConfigMap; any missing key gives a null field.
     */
    public StorageConfig(Map<String, String> configMap) {
        storageType = configMap.get("destType");
        accesskey = configMap.get("accesskey");
        secretkey = configMap.get("secretkey");
        endpoint = configMap.get("endpoint");
        partsize = configMap.get("partsize");
        singer = configMap.get("signer");
        region = configMap.get("region");
        style = configMap.get("style");
    }

    public StorageConfig(String storageType, String key, String secret, String endpoint, String partsize, String singer,
            String region, String style) {
        this.storageType = storageType;
        this.accesskey = key;
        this.secretkey = secret;
        this.endpoint = endpoint;
        this.partsize = partsize;
        this.singer = singer;
        this.region = region;
        this.style = style;
    }

    public StorageConfig(String storageType, String key, String secret, String endpoint, String partsize,
            String remotePath,
            String singer, String region, String style) {
        this.storageType = storageType;
        this.accesskey = key;
        this.secretkey = secret;
        this.endpoint = endpoint;
        this.partsize = partsize;
        this.remotePath = remotePath;
        this.singer = singer;
        this.region = region;
        this.style = style;
    }

    public String getAccessKey() {
        return accesskey;
    }

    public void setAccessKey(String accessKey) {
        this.accesskey = accessKey;
    }

    public String getSecretKey() {
        return secretkey;
    }

    public void setSecretKey(String accessSecret) {
        this.secretkey = accessSecret;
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

    /**
     * Returns a new map on each call, so changes to it do not affect this object.
     */
    public Map<String, String> getConfigMap() {
        Map<String, String> configMap = new HashMap<String, String>();
        configMap.put("destType", storageType);
        configMap.put("endpoint", endpoint);
        configMap.put("accesskey", accesskey);
        // fall back to the stored value when decryption yields nothing
        String sk = new String(AESTools.decryptAES256(secretkey));
        configMap.put("secretkey", sk.isEmpty() ? secretkey : sk);
        configMap.put("partsize", partsize);
        configMap.put("remotePath", remotePath);
        // Written under "sto_uuid", a key the map constructor does not read.
        configMap.put("sto_uuid", stoUuid);
        configMap.put("signer", singer);
        configMap.put("region", region);
        configMap.put("style", style);
        return configMap;
    }

    @Override
    public String toString() {
        // Shows only type, endpoint and part size; the keys and signing fields are left out.
        return "type=" + storageType + ", endpoint=" + endpoint + ", partsize=" + partsize;
    }

    public String getStoUuid() {
        return stoUuid;
    }

    public void setStoUuid(String stoUuid) {
        this.stoUuid = stoUuid;
    }

}
