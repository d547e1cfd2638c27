/*
 * Groups six write options in one object: a checkpoint path, an ACL string, an encryption mode,
 * type and passphrase, and an etag. The six-argument constructor overwrites every default, so
 * passing null there replaces even the empty checkpoint path.
 */
package com.i2.dtov2.mode;

public class WriteParams {
    /**
     * Defaults to the empty string, not null, so a no-arg instance can call string methods on it
     * without a null check; the other strings default to null, and both encryption ints default to
     * 0.
     */
    private String checkpointPath = "";
    private String aclString = null;
    private int encryptMode = 0;
    private int encryptType = 0;
    /**
     * Kept as a plain String and returned unchanged by getEncryptPass; toString is not overridden,
     * so it never appears in this object's default string form.
     */
    private String encryptPass = null;
    private String etag = null;

    public WriteParams() {
    }

    public WriteParams(String checkpointPath, String aclString, int encryptMode, int encryptType, String encryptPass, String etag) {
        this.checkpointPath = checkpointPath;
        this.aclString = aclString;
        this.encryptMode = encryptMode;
        this.encryptType = encryptType;
        this.encryptPass = encryptPass;
        this.etag = etag;
    }

    public String getCheckpointPath() {
        return checkpointPath;
    }

    public void setCheckpointPath(String checkpointPath) {
        this.checkpointPath = checkpointPath;
    }

    public String getAclString() {
        return aclString;
    }

    public void setAclString(String aclString) {
        this.aclString = aclString;
    }

    public int getEncryptMode() {
        return encryptMode;
    }

    public void setEncryptMode(int encryptMode) {
        this.encryptMode = encryptMode;
    }

    public int getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(int encryptType) {
        this.encryptType = encryptType;
    }

    public String getEncryptPass() {
        return encryptPass;
    }

    public void setEncryptPass(String encryptPass) {
        this.encryptPass = encryptPass;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }
}
