/*
 * Picks the StorageOperator implementation for a configuration from its storage type string and
 * builds it with that configuration. The pool calls this whenever no idle operator is cached for
 * the storage.
 */
package com.i2.dtov2.storage.operator;

import com.i2.dtov2.mode.rule.StorageConfig;

public class StorageOperatorFactory {
    protected static StorageOperator getStorageOperator(StorageConfig storageConfig) {

        // The checks run top to bottom and the first match wins. All are prefix matches except
        // localfs, which must match exactly, so a new type whose name begins with an existing
        // prefix has to be tested above it. A null storage type throws NullPointerException here.
        if (storageConfig.getStorageType().startsWith("s3")) {
            return new S3OStorageOperator(storageConfig);
        } else if (storageConfig.getStorageType().equals("localfs")) {
            return new LocalStorageOperator(storageConfig);
        } else if (storageConfig.getStorageType().startsWith("obs")) {
            return new ObsStorageOperator(storageConfig);
        } else if (storageConfig.getStorageType().startsWith("oss")) {
            return new OssStorageOperator(storageConfig);
        } else if (storageConfig.getStorageType().startsWith("bos")) {
            return new BosStorageOperator(storageConfig);
        } else if (storageConfig.getStorageType().startsWith("swift")) {
            return new SwiftStorageOperator(storageConfig);
        } else if (storageConfig.getStorageType().startsWith("azure_file")) {
            return new AzureFileStorageOperator(storageConfig);
        } else if (storageConfig.getStorageType().startsWith("azure_blob")) {
            return new AzureBlobStorageOperator(storageConfig);
        } else if (storageConfig.getStorageType().startsWith("cos")) {
            return new CosStorageOperator(storageConfig);
        } else {
            throw new UnsupportedOperationException(storageConfig.getStorageType() + " is not supported at this time");
        }
    }
}
