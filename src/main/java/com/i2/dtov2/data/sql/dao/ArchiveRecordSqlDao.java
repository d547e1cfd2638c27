/*
 * Stores and queries archive records split into one table per year, reached through a single
 * shared instance. Every public method turns the year into a path with getDataBasePath, takes the
 * ReentrantLock that MybatisUtil hands out for that path, opens a MyBatis session from the factory
 * for that path, calls ArchiveRecordMapper and releases the lock in finally. Because the lock is
 * looked up by path, calls for different years get separate locks, while calls for the same year
 * share one and run one at a time. File name filters pass through prepareParameters before the
 * count and list queries.
 */
package com.i2.dtov2.data.sql.dao;

import com.i2.dto.model.ArchiveRecord;
import com.i2.dto.param.RecordParam;
import com.i2.dtov2.common.Utils;
import com.i2.dtov2.data.dao.ArchiveRecordDao;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.data.sql.mapper.ArchiveRecordMapper;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.ibatis.session.SqlSession;

public class ArchiveRecordSqlDao implements ArchiveRecordDao {
    private final String DATABASE_TEMPLATE = "archive_record_%s";
    /**
     * Held in a volatile field so the double-checked creation in getInstance gives other threads a
     * fully built object.
     */
    private static volatile ArchiveRecordSqlDao instances;

    public static ArchiveRecordSqlDao getInstance() {
        if (null == instances) {
            synchronized (ArchiveRecordSqlDao.class) {
                if (null == instances) {
                    instances = new ArchiveRecordSqlDao();
                }
            }
        }
        return instances;
    }

    /**
     * Asks the mapper how many tables in the MySQL database named by MybatisUtil match
     * archive_record_ plus the year; a null count is read as false. Besides the path lock, this
     * method and createTable are also synchronized on the instance.
     */
    @Override
    public synchronized boolean checkTableExists(String year) {
        String dbPath = getDataBasePath(year);
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
            ArchiveRecordMapper mapper = sqlSession.getMapper(ArchiveRecordMapper.class);
            Integer count = mapper.checkTableExists(MybatisUtil.getMysqlDatabaseName(), String.format(DATABASE_TEMPLATE, year));
            return count == null ? false : count > 0;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public synchronized void createTable(String year) {
        String dbPath = getDataBasePath(year);
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        // The session does not auto-commit, so the table and both index statements take effect
        // through the single commit below; if any of them throws, that commit is never reached.
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(false)) {
            ArchiveRecordMapper mapper = sqlSession.getMapper(ArchiveRecordMapper.class);
            mapper.createTable(dbPath);
            mapper.createIndexSrcPath(dbPath);
            mapper.createIndexFileName(dbPath);
            sqlSession.commit();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void addRecord(String year, ArchiveRecord record) {
        String dbPath = getDataBasePath(year);
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
            ArchiveRecordMapper mapper = sqlSession.getMapper(ArchiveRecordMapper.class);
            mapper.insertRecord(dbPath, record);
            sqlSession.commit();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void batchAddRecord(String year, List<ArchiveRecord> records) {
        String dbPath = getDataBasePath(year);
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
            ArchiveRecordMapper mapper = sqlSession.getMapper(ArchiveRecordMapper.class);
            // Auto-commit session with no explicit commit after the batch insert, unlike
            // addRecord.
            mapper.batchInsertRecord(dbPath, records);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int selectCountByParam(String year, RecordParam param, int status) {
        String dbPath = getDataBasePath(year);
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
            // Changes the caller's param object in place before the query, so its file name stays
            // escaped after the call, and passing the same object again escapes it a second time.
            prepareParameters(param);
            ArchiveRecordMapper mapper = sqlSession.getMapper(ArchiveRecordMapper.class);
            return mapper.selectCountByParam(dbPath, param, status);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public List<ArchiveRecord> listByParam(String year, RecordParam param, int status) {
        String dbPath = getDataBasePath(year);
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
            prepareParameters(param);
            ArchiveRecordMapper mapper = sqlSession.getMapper(ArchiveRecordMapper.class);
            return mapper.getListByParam(dbPath, param, status);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public List<ArchiveRecord> listById(String year, List<Long> ids) {
        String dbPath = getDataBasePath(year);
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
            ArchiveRecordMapper mapper = sqlSession.getMapper(ArchiveRecordMapper.class);
            return mapper.getListByIds(dbPath, ids);
        } finally {
            lock.unlock();
        }
    }

    /**
     * With MySQL the path is just the table name, archive_record_ followed by the year string;
     * with any other database type that name is appended to Utils.getDbSavePath(), so each year
     * gets its own path and its own lock.
     */
    private String getDataBasePath(String year) {
        if ("mysql".equals(MybatisUtil.getDatabaseType())) {
            return String.format(DATABASE_TEMPLATE, year);
        }
        return Utils.getDbSavePath() + String.format(DATABASE_TEMPLATE, year);
    }

    // Escapes LIKE wildcards in the file name filter
    private void prepareParameters(RecordParam param) {
        String fileName = param.getFileName();
        if (fileName != null) {
            // The Java literal is two backslashes then the sign, so a file name a%b_c becomes
            // a\\%b\\_c; a null name is left untouched.
            fileName = fileName.replace("%", "\\\\%");
            fileName = fileName.replace("_", "\\\\_");
            param.setFileName(fileName);
        }
    }
}
