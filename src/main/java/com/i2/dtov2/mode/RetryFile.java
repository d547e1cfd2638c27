/*
 * Carries what is needed to retry copying one file: the source file's metadata, the target path,
 * the scan result to update and the execution id, all fixed at construction. The retry count,
 * success flag and compare flag can change and start at 0, false and false.
 */
package com.i2.dtov2.mode;

public class RetryFile {
    /**源端文件元数据*/
    private final I2DtoFileStatus srcFileStatus;
    /**要写入的目标路径*/
    private final String targetPath;
    /**扫描结果对象，用于统计结果*/
    private final ScanResult scanResult;

    /**
     * Id of the execution this retry belongs to; it is a primitive, so it cannot be null.
     */
    private final long execId;
    /**重试次数。*/
    private int retryCount = 0;
    /**重试成功标志。*/
    private boolean retrySuccess = false;
    /**重试文件如需比对校验，设为true*/
    private boolean needCompare = false;

    /**
     * Only the four fixed values are taken here; the retry state keeps its initial values until
     * set.
     */
    public RetryFile(I2DtoFileStatus srcFileStatus, String targetPath, ScanResult scanResult, long execId) {
        this.srcFileStatus = srcFileStatus;
        this.targetPath = targetPath;
        this.scanResult = scanResult;
        this.execId = execId;
    }

    public I2DtoFileStatus getSrcFileStatus() {
        return srcFileStatus;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public long getExecId() {
        return execId;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public boolean isRetrySuccess() {
        return retrySuccess;
    }

    public void setRetrySuccess(boolean retrySuccess) {
        this.retrySuccess = retrySuccess;
    }

    public boolean isNeedCompare() {
        return needCompare;
    }

    public void setNeedCompare(boolean needCompare) {
        this.needCompare = needCompare;
    }
}
