/*
 * Data access for the storage_message SQLite database, which holds StorageConfig records, behind a
 * lazily created singleton. Every method builds the database path from Utils.getDbSavePath on each
 * call and takes the ReentrantLock that MybatisUtil returns for that path. It then opens an
 * auto-commit session, hands one operation to StorageMessageMapper and unlocks in finally. Lookups
 * work by numeric id, by uuid, or by matching a whole StorageConfig to get its id. Exceptions are
 * not caught, so mapper failures reach the caller after the lock is released.
 */
package com.i2.dtov2.data.sql.dao;

import com.i2.dtov2.common.Utils;
import com.i2.dtov2.data.dao.StorageMessageDao;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.data.sql.mapper.StorageMessageMapper;
import com.i2.dtov2.mode.rule.StorageConfig;

import java.util.concurrent.locks.ReentrantLock;

import org.apache.ibatis.session.SqlSession;

public class StorageMessageSqlDao implements StorageMessageDao {

    /**
     * Double-checked locking: volatile publishes the instance created inside the synchronized
     * block to threads that read it unlocked.
     */
    private volatile static StorageMessageSqlDao instances;

    /**
     * Only the file name is fixed here. The directory prefix is looked up on each call, unlike a
     * path built once at class load.
     */
    private static final String DB_NAME = "storage_message";

    public static StorageMessageSqlDao getInstance() {
        if (instances == null) {
            synchronized (StorageMessageSqlDao.class) {
                if (instances == null) {
                    instances = new StorageMessageSqlDao();
                }
            }
        }
        return instances;
    }

    @Override
    public void createTable() {
        String databasePath = Utils.getDbSavePath() + DB_NAME;
        ReentrantLock lock = MybatisUtil.getLock(databasePath);
        lock.lock();

        // With auto-commit on, the table creation persists without an explicit commit.
        try (SqlSession session = MybatisUtil.getSqlSessionFactory(databasePath).openSession(true)) {
            StorageMessageMapper mapper = session.getMapper(StorageMessageMapper.class);
            mapper.createTable();

        }finally {
            lock.unlock();
        }
    }

    @Override
    public StorageConfig getStorageMessage(int storageId) {
        String databasePath = Utils.getDbSavePath() + DB_NAME;

        ReentrantLock lock = MybatisUtil.getLock(databasePath);
        lock.lock();
        // Stays null when the mapper finds no row for the id, and that null is what the caller
        // gets back.
        StorageConfig config = null;
        try (SqlSession session = MybatisUtil.getSqlSessionFactory(databasePath).openSession(true)) {
            StorageMessageMapper mapper = session.getMapper(StorageMessageMapper.class);
            config = mapper.getStorageMessage(storageId);
        }finally {
            lock.unlock();
        }
        return config;
    }

    @Override
    public Integer getStorageId(StorageConfig storageConfig) {
        String databasePath = Utils.getDbSavePath() + DB_NAME;
        ReentrantLock lock = MybatisUtil.getLock(databasePath);

        lock.lock();
        Integer id = null;
        try (SqlSession session = MybatisUtil.getSqlSessionFactory(databasePath).openSession(true)) {
            StorageMessageMapper mapper = session.getMapper(StorageMessageMapper.class);
            // The mapper decides which fields of the config take part in the match. A null result
            // means no row matched.
            id = mapper.getStorageId(storageConfig);
        }finally {
            lock.unlock();
        }
        return id;
    }

    @Override
    public StorageConfig getStorageByUuid(String uuid) {
        String databasePath = Utils.getDbSavePath() + DB_NAME;
        ReentrantLock lock = MybatisUtil.getLock(databasePath);

        lock.lock();
        StorageConfig config = null;
        try (SqlSession session = MybatisUtil.getSqlSessionFactory(databasePath).openSession(true)) {
            StorageMessageMapper mapper = session.getMapper(StorageMessageMapper.class);
            config = mapper.getStorageByUuid(uuid);
        }finally {
            lock.unlock();
        }
        return config;
    }

    @Override
    public Integer insertStorage(StorageConfig storageConfig) {
        String databasePath = Utils.getDbSavePath() + DB_NAME;
        Integer dataBaseId = null;
        ReentrantLock lock = MybatisUtil.getLock(databasePath);
        lock.lock();
        try (SqlSession session = MybatisUtil.getSqlSessionFactory(databasePath).openSession(true)) {
            StorageMessageMapper mapper = session.getMapper(StorageMessageMapper.class);
            // Whatever the mapper's insert returns is passed back unchanged. Auto-commit applies
            // the row at once.
            dataBaseId = mapper.insertStorage(storageConfig);
        }finally {
            lock.unlock();
        }
        return dataBaseId;
    }

    @Override
    public Integer updateStorage(StorageConfig storageConfig) {
        String databasePath = Utils.getDbSavePath() + DB_NAME;
        Integer dataBaseId = null;
        ReentrantLock lock = MybatisUtil.getLock(databasePath);
        lock.lock();
        try (SqlSession session = MybatisUtil.getSqlSessionFactory(databasePath).openSession(true)) {
            StorageMessageMapper mapper = session.getMapper(StorageMessageMapper.class);
            // Auto-commit applies the update immediately, and the mapper's result is returned as
            // is.
            dataBaseId = mapper.updateStorage(storageConfig);

        }finally {
            lock.unlock();
        }
        return dataBaseId;
    }
}
