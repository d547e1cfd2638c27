/*
 * Builds the storage operator named by the "destType" entry of a config map and calls init on it
 * with the same map before returning it. Only "localfs" must match exactly; the other types match
 * by prefix, so both "s3" and "jdoss" types give an S3Operator.
 */
package com.i2.dto.sync;

import java.util.Map;

public class DataTransferFactory {

    private DataTransferFactory() {
    }

    /**
     * A null map throws NullPointerException, as does a map without "destType" once equals is
     * called on the null type; an unmatched type throws IllegalArgumentException.
     */
    public static DataOperator getDataOperator(Map<String, String> storageConfMap) {
        DataOperator operator = null;

        if (storageConfMap == null) {
            throw new NullPointerException();
        }

        String type = storageConfMap.get("destType");
        if (type.equals("localfs")) {
            operator = new FileSystemOperator();
        } else if (type.startsWith("s3")) {
            operator = new S3Operator();
        } else if (type.startsWith("oss")) {
            operator = new OssOperator();
        } else if (type.startsWith("bos")) {
            operator = new BosOperator();
        } else if (type.startsWith("azure_file")) {
            operator = new AzureFileOperator();
        } else if (type.startsWith("azure_blob")) {
            operator = new AzureBlobOperator();
        } else if (type.startsWith("jdoss")) {
            operator = new S3Operator();
        } else if (type.startsWith("ftp")) {
            operator = new FtpOperate();
        } else if (type.startsWith("swift")) {
            operator = new SwiftOperator();
        } else if (type.startsWith("obs")) {
            operator = new ObsOperator();
        }

        if (operator != null) {
            operator.init(storageConfMap);
            return operator;
        }
        throw new IllegalArgumentException("Unsupported storage type: " + type);
    }

}
