/*
 * Stores and reads revert records in one database per year. The database path is the save
 * directory from Utils followed by revert_record_ and the year. Every method resolves that path
 * and takes the ReentrantLock that MybatisUtil hands out for it. It then opens a MyBatis session,
 * runs RevertRecordMapper calls, and releases the lock only after the session has closed. Reads
 * take the year from the parameter's data source, while inserts always target the current system
 * year; checkTableExists and createTable let callers prepare a year's table.
 */
package com.i2.dtov2.data.sql.dao;

import com.i2.dto.model.RevertRecord;
import com.i2.dto.param.RevertRecordParam;
import com.i2.dtov2.common.Utils;
import com.i2.dtov2.data.dao.RevertRecordDao;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.data.sql.mapper.RevertRecordMapper;
import com.i2.util.TimeUtil;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.ibatis.session.SqlSession;

/**
 * @description: 还原记录数据库操作
 */
public class RevertRecordSqlDao implements RevertRecordDao {

    /**
     * Lazily built single instance; volatile so the unsynchronized first read in getInstance sees
     * a fully constructed object.
     */
    private static volatile RevertRecordSqlDao instances = null;

    /**
     * Filled in by getDataBasePath; for a year argument Y the resulting name is revert_record_Y.
     */
    private final String DATABASE_TEMPLATE = "revert_record_%s";

    /**
     * Double-checked locking: the outer check skips synchronization once the instance exists, and
     * the inner check under the class lock stops two racing threads from each constructing one.
     */
    public static RevertRecordSqlDao getInstance(){
        if(instances == null)
            synchronized (RevertRecordSqlDao.class){
                if(instances == null)
                    instances = new RevertRecordSqlDao();
            }
        return instances;
    }

    /**
     * Synchronized on the instance as well as holding the path lock, so checks for different years
     * also run one at a time. Passes MybatisUtil's database name to the mapper and reports true
     * when the returned count is above zero.
     */
    @Override
    public synchronized boolean checkTableExists(String year) {
        String dbPath = getDataBasePath(year);
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try {
            // Auto-commit session for a read-only query; try-with-resources closes it before the
            // finally block releases the lock.
            try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
                RevertRecordMapper mapper = sqlSession.getMapper(RevertRecordMapper.class);
                Integer count = mapper.checkTableExists(MybatisUtil.getMysqlDatabaseName());
                return count > 0;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Synchronized like checkTableExists, and also holds the path lock, so creation cannot
     * interleave with other calls that hold that year's lock.
     */
    @Override
    public synchronized void createTable(String year) {
        String dbPath = getDataBasePath(year);
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try {
            // Auto-commit is off, so the table and its index are committed together by the
            // explicit commit; if either mapper call throws, the session closes without reaching
            // commit.
            try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(false)) {
                RevertRecordMapper mapper = sqlSession.getMapper(RevertRecordMapper.class);
                mapper.createTable();
                mapper.createIndexsrcPathId();
                sqlSession.commit();
            }
        }finally {
            lock.unlock();
        }
    }

    @Override
    public Integer getCountByParam(RevertRecordParam revertRecordParam) {
        // The parameter's data source is used as the year suffix, so it decides which yearly
        // database is counted.
        String dbPath = getDataBasePath(revertRecordParam.getDataSource());
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try {
            try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
                RevertRecordMapper mapper = sqlSession.getMapper(RevertRecordMapper.class);
                return mapper.getCountByParam(revertRecordParam);
            }
        }finally {
            lock.unlock();
        }
    }

    @Override
    public List<RevertRecord> getList(RevertRecordParam revertRecordParam) {
        // Same year selection as getCountByParam, so a count and a list built from one parameter
        // read the same database.
        String dbPath = getDataBasePath(revertRecordParam.getDataSource());
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try {
            try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
                RevertRecordMapper mapper = sqlSession.getMapper(RevertRecordMapper.class);
                return mapper.getList(revertRecordParam);
            }
        }finally {
            lock.unlock();
        }
    }

    @Override
    public Integer insert(RevertRecord revertRecord) {
        // Writes always go to the current system year's database, regardless of the record's
        // content.
        String dbPath = getDataBasePath(TimeUtil.getSysYear());
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try {
            try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
                RevertRecordMapper mapper = sqlSession.getMapper(RevertRecordMapper.class);
                return mapper.insert(revertRecord);
            }
        }finally {
            lock.unlock();
        }
    }

    @Override
    public Integer batchInsert(List<RevertRecord> revertRecords) {
        // Same current-year target as insert; the whole list goes to one mapper call, and the
        // returned count is what that call reports.
        String dbPath = getDataBasePath(TimeUtil.getSysYear());
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try {
            try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
                RevertRecordMapper mapper = sqlSession.getMapper(RevertRecordMapper.class);
                return mapper.batchInsert(revertRecords);
            }
        }finally {
            lock.unlock();
        }
    }

    /**
     * Plain concatenation, so the Utils save path must already end with a separator for the name
     * to land inside that directory.
     */
    private String getDataBasePath(String year){
        return Utils.getDbSavePath() + String.format(DATABASE_TEMPLATE, year);
    }
}
