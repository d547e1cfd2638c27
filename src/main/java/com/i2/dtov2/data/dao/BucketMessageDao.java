/*
 * Records pid values against a bucket and uuid and looks them up again. getInstance supplies
 * BucketMessageSqlDao.
 */
package com.i2.dtov2.data.dao;

import com.i2.dtov2.data.sql.dao.BucketMessageSqlDao;

import java.util.List;

public interface BucketMessageDao {
    static BucketMessageDao getInstance() {
        return BucketMessageSqlDao.getInstance();
    }
    void createTable();

    void insertMessage(String bucket, int pid, String uuid);

    /**
     * Returns every pid stored for the bucket, across all uuids.
     */
    List<Integer> getPidByBucket(String bucket);

    Integer getPidByBucketAndUuid(String bucket, String uuid);
}
