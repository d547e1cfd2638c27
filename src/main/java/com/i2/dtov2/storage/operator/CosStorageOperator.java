/*
 * Adds no behaviour of its own: the constructor hands the config to the S3 operator, which does
 * all the work.
 */
package com.i2.dtov2.storage.operator;

import com.i2.dtov2.mode.rule.StorageConfig;

/**
 * Tencent COS ("cos…") through its S3-compatible API: the S3 code path with the config's COS
 * endpoint.
 */
public class CosStorageOperator extends S3OStorageOperator {

    public CosStorageOperator(StorageConfig storageConfig) {
        super(storageConfig);
    }
}
