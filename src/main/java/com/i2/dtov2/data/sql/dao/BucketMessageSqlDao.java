/*
 * Records which pid belongs to a bucket name and uuid, in one store at Utils.getDbSavePath() plus
 * bucket_message, through a single shared instance. Every method takes the MybatisUtil lock for
 * that path, opens an auto-commit MyBatis session, makes one BucketMessageMapper call and unlocks
 * in finally, so calls on this store run one at a time.
 */
package com.i2.dtov2.data.sql.dao;

import com.i2.dtov2.common.Utils;
import com.i2.dtov2.data.dao.BucketMessageDao;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.data.sql.mapper.BucketMessageMapper;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.ibatis.session.SqlSession;

public class BucketMessageSqlDao implements BucketMessageDao {
    /**
     * Volatile so the double-checked creation in getInstance hands other threads a fully built
     * object.
     */
    private static volatile BucketMessageSqlDao instances;
    private static final String DB_NAME = "bucket_message";

    public static BucketMessageSqlDao getInstance() {
        if (null == instances) {
            synchronized (BucketMessageSqlDao.class) {
                if (null == instances) {
                    instances = new BucketMessageSqlDao();
                }
            }
        }
        return instances;
    }

    @Override
    public void createTable() {
        // Unlike the archive records, this path does not depend on the database type.
        String dbPath = Utils.getDbSavePath() + DB_NAME;
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
            BucketMessageMapper mapper = sqlSession.getMapper(BucketMessageMapper.class);
            mapper.createTable();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void insertMessage(String bucketName, int pid, String uuid) {
        String dbPath = Utils.getDbSavePath() + DB_NAME;
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
            BucketMessageMapper mapper = sqlSession.getMapper(BucketMessageMapper.class);
            mapper.insertMessage(bucketName, pid, uuid);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the pids the mapper finds for the bucket name as a list; getPidByBucketAndUuid
     * narrows the lookup to one uuid.
     */
    @Override
    public List<Integer> getPidByBucket(String bucketName) {
        String dbPath = Utils.getDbSavePath() + DB_NAME;
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
            BucketMessageMapper mapper = sqlSession.getMapper(BucketMessageMapper.class);
            return mapper.getPidByBucket(bucketName);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns Integer rather than int, so when the mapper finds no row the null can reach the
     * caller instead of failing an unboxing.
     */
    @Override
    public Integer getPidByBucketAndUuid(String bucketName, String uuid) {
        String dbPath = Utils.getDbSavePath() + DB_NAME;
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
            BucketMessageMapper mapper = sqlSession.getMapper(BucketMessageMapper.class);
            return mapper.getPidByBucketAndUuid(bucketName, uuid);
        } finally {
            lock.unlock();
        }
    }
}
