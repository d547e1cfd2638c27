package com.i2.dto.dao;

import java.util.List;

/**
 * Links a bucket name to pid values and uuids.
 */
public interface BucketMessageDao {
    boolean insert(String bucket, int pid , String uuid);
    List<Integer> getPidByBucket(String bucket);
    Integer getpidByBucketAndUuid(String bucket, String uuid);
}
