/*
 * Persists and queries file scan results per rule. Each rule's rows sit in a table named from the
 * prefix t_scan_result_ and the rule id, inside a database whose path MybatisUtil builds from that
 * same rule id. Each method resolves the path and holds MybatisUtil's ReentrantLock for it while a
 * MyBatis session runs ScanResultMapper calls; that session auto-commits, except in table
 * creation, which commits explicitly. The lock is released only after the session closes. Queries
 * filter by execution id, and the type-based ones first turn a text type into a numeric code
 * through getTypeInt.
 */
package com.i2.dtov2.data.sql.dao;

import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.data.dao.ScanResultDao;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.data.sql.mapper.ScanResultMapper;
import com.i2.dtov2.mode.ScanResult;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.ibatis.session.SqlSession;

/**
 * Singleton with no per-rule fields; every rule is addressed purely through the path and table
 * name derived from its id on each call.
 */
public class ScanResultSqlDao implements ScanResultDao {

    /**
     * Volatile so threads taking the unsynchronized first check in getInstance never see a partly
     * built object.
     */
    private static volatile ScanResultSqlDao instance;

    /**
     * Combined with the rule id by MybatisUtil.getTableName in every method, so all operations for
     * one rule address the same table.
     */
    private static final String TABLE_NAME_PREFIX="t_scan_result_";

    /**
     * Double-checked locking: the outer check avoids synchronizing once built, and the inner check
     * stops two racing threads from each creating an instance.
     */
    public static ScanResultSqlDao getInstance(){
        if(instance == null) {
            synchronized (ScanResultSqlDao.class) {
                if (instance == null)
                    instance = new ScanResultSqlDao();
            }
        }
        return instance;
    }


    /**
     * Auto-commit is off so the table and its exec id index are committed together by the explicit
     * commit; if either statement throws, the session closes without reaching commit.
     */
    @Override
    public void createTable(String ruleId) {
        String dbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try {
            try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(false)) {
                ScanResultMapper mapper = sqlSession.getMapper(ScanResultMapper.class);
                mapper.createTable(MybatisUtil.getTableName(TABLE_NAME_PREFIX,ruleId));
                mapper.createExecIdIndex(MybatisUtil.getTableName(TABLE_NAME_PREFIX,ruleId));
                sqlSession.commit();
            }
        }finally {
            lock.unlock();
        }
    }

    /**
     * Maps a text type to the stored compare code, ignoring case: diff gives COMPARE_RESULT_DIFF
     * and miss gives COMPARE_RESULT_NOT_EXISTS. Any other text returns typeInt unchanged, and
     * every caller here passes 0. For example DIFF yields the diff code, while ALL yields 0. type
     * must not be null, since equalsIgnoreCase is called on it.
     */
    private static int getTypeInt(String type, int typeInt) {
        if (type.equalsIgnoreCase("diff")){
            typeInt=DtoConstant.COMPARE_RESULT_DIFF;
        }else if (type.equalsIgnoreCase("miss")){
            typeInt=DtoConstant.COMPARE_RESULT_NOT_EXISTS;
        }
        return typeInt;
    }

    /**
     * Single-row insert into this rule's table; with auto-commit the row is committed when the
     * mapper call returns, and its result is passed back unchanged.
     */
    @Override
    public Integer insert(ScanResult scanResult,String ruleId) {
        String dbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try {
            try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
                ScanResultMapper mapper = sqlSession.getMapper(ScanResultMapper.class);
                return mapper.insert(scanResult,MybatisUtil.getTableName(TABLE_NAME_PREFIX,ruleId));
            }
        }finally {
            lock.unlock();
        }
    }

    /**
     * List overload: all rows go through one batchInsert mapper call, so the returned Integer is
     * whatever that call reports.
     */
    @Override
    public Integer insert(List<ScanResult> scanResultList, String ruleId) {
        String dbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try {
            try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
                ScanResultMapper mapper = sqlSession.getMapper(ScanResultMapper.class);
                return mapper.batchInsert(scanResultList,MybatisUtil.getTableName(TABLE_NAME_PREFIX,ruleId));
            }
        }finally {
            lock.unlock();
        }
    }

    /**
     * Updates the row matching the result's id in this rule's table and returns the mapper's
     * result.
     */
    @Override
    public Integer updateById(ScanResult scanResult,String ruleId) {
        String dbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try {
            try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
                ScanResultMapper mapper = sqlSession.getMapper(ScanResultMapper.class);
                return mapper.updateById(scanResult,MybatisUtil.getTableName(TABLE_NAME_PREFIX,ruleId));
            }
        }finally {
            lock.unlock();
        }
    }

    /**
     * Issues one updateFailFile statement per element in list order. With auto-commit each
     * statement commits on its own, so an exception part way through leaves the earlier rows
     * updated. An empty list still takes the lock and opens a session but changes nothing.
     */
    @Override
    public void updateFailFile(List<ScanResult> scanResultList, String ruleId) {
        String dbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try {
            try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
                ScanResultMapper mapper = sqlSession.getMapper(ScanResultMapper.class);
                scanResultList.forEach(scanResult ->
                        mapper.updateFailFile(scanResult,MybatisUtil.getTableName(TABLE_NAME_PREFIX,ruleId)));
            }
        }finally {
            lock.unlock();
        }
    }

    /**
     * Removes one row by id from this rule's table; the mapper's result is returned as is.
     */
    @Override
    public Integer deleteById(Long id,String ruleId) {
        String dbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try {
            try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
                ScanResultMapper mapper = sqlSession.getMapper(ScanResultMapper.class);
                return mapper.deleteById(id,MybatisUtil.getTableName(TABLE_NAME_PREFIX,ruleId));
            }
        }finally {
            lock.unlock();
        }
    }

    /**
     * Returns every row for one execution with no paging, so the whole result list is built while
     * the path lock is held.
     */
    @Override
    public List<ScanResult> selectByExecId(Long execId,String ruleId) {
        String dbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try {
            try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
                ScanResultMapper mapper = sqlSession.getMapper(ScanResultMapper.class);
                return mapper.selectScanResultByExecId(execId, MybatisUtil.getTableName(TABLE_NAME_PREFIX, ruleId));
            }
        }finally {
            lock.unlock();
        }
    }

    /**
     * The mapper receives code, offset, limit, execId and table name in that order, unlike this
     * method's parameter order. A type other than diff or miss is sent as code 0.
     */
    @Override
    public List<ScanResult> pageSelectByType(String type, Integer offset, Integer limit ,String ruleId ,Integer execId ) {
        String dbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try {
            try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
                ScanResultMapper mapper = sqlSession.getMapper(ScanResultMapper.class);
                // Starts at 0 so getTypeInt hands back 0 for any type it does not recognise.
                int typeInt=0;
                typeInt = getTypeInt(type, typeInt);
                return mapper.pageSelectByType(typeInt,offset,limit,execId,MybatisUtil.getTableName(TABLE_NAME_PREFIX,ruleId));
            }
        }finally {
            lock.unlock();
        }
    }

    /**
     * Offset is a Long here, while the other paging methods take int or Integer; it is passed
     * through unchanged ahead of limit and execId.
     */
    @Override
    public List<ScanResult> pageSelectSrcPath(String ruleId, Integer execId, Long offset, Integer limit) {
        String dbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try {
            try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
                ScanResultMapper mapper = sqlSession.getMapper(ScanResultMapper.class);
                return mapper.pageSelectSrcPath(offset,limit,execId,MybatisUtil.getTableName(TABLE_NAME_PREFIX,ruleId));
            }
        }finally {
            lock.unlock();
        }
    }

    /**
     * Returns the mapper's Long count of rows for the execution in this rule's table.
     */
    @Override
    public Long countByExecId(String ruleId,Integer execId) {
        String dbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try {
            try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
                ScanResultMapper mapper = sqlSession.getMapper(ScanResultMapper.class);
                return mapper.countByExecId(execId,MybatisUtil.getTableName(TABLE_NAME_PREFIX,ruleId));
            }
        }finally {
            lock.unlock();
        }
    }

    /**
     * Uses the same getTypeInt mapping as pageSelectByType, so a count and a page requested with
     * the same type text and execId filter on the same numeric code.
     */
    @Override
    public Integer countByType(String ruleId, String type,Integer execId) {
        String dbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try {
            try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
                ScanResultMapper mapper = sqlSession.getMapper(ScanResultMapper.class);
                int typeInt=0;
                typeInt = getTypeInt(type, typeInt);
                return mapper.countByType(typeInt,execId,MybatisUtil.getTableName(TABLE_NAME_PREFIX,ruleId));
            }
        }finally {
            lock.unlock();
        }
    }

    /**
     * Counts the execution's rows that the mapper's countFailFile statement selects; paired with
     * pageSelectFailFile for paging.
     */
    @Override
    public Integer countFailFile(String ruleId,Integer execId) {
        String dbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try {
            try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
                ScanResultMapper mapper = sqlSession.getMapper(ScanResultMapper.class);
                return mapper.countFailFile(execId,MybatisUtil.getTableName(TABLE_NAME_PREFIX,ruleId));
            }
        }finally {
            lock.unlock();
        }
    }

    /**
     * The mapper receives offset, limit and execId ahead of the table name, matching the order
     * used by the other paging calls.
     */
    @Override
    public List<ScanResult> pageSelectFailFile(Integer offset, Integer limit,String ruleId,Integer execId) {
        String dbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try {
            try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
                ScanResultMapper mapper = sqlSession.getMapper(ScanResultMapper.class);
                return mapper.pageSelectFailFile(offset,limit,execId,MybatisUtil.getTableName(TABLE_NAME_PREFIX,ruleId));
            }
        }finally {
            lock.unlock();
        }
    }

    /**
     * id is handed to the mapper as the execution id boundary; the mapper's result is discarded,
     * so callers cannot tell how many rows were removed.
     */
    @Override
    public void deleteBeforeExecId(String ruleId, Long id) {
        String dbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try {
            try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
                ScanResultMapper mapper = sqlSession.getMapper(ScanResultMapper.class);
                mapper.deleteBeforeExecId(id,MybatisUtil.getTableName(TABLE_NAME_PREFIX,ruleId));
            }
        }finally {
            lock.unlock();
        }
    }

    /**
     * Same type mapping as pageSelectByType, with getTypeInt called inline with default 0;
     * primitive int paging values mean callers cannot pass null here.
     */
    @Override
    public List<ScanResult> pageSelectListingByType(String type, int offset, int limit, String ruleId, int execId) {
        String dbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try {
            try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
                ScanResultMapper mapper = sqlSession.getMapper(ScanResultMapper.class);
                return mapper.pageSelectListingByType(getTypeInt(type, 0), offset, limit, execId,MybatisUtil.getTableName(TABLE_NAME_PREFIX,ruleId));
            }
        }finally {
            lock.unlock();
        }
    }

    /**
     * Primitive int counterpart of pageSelectFailFile, passing offset, limit and execId to the
     * mapper's pageSelectFailListing statement.
     */
    @Override
    public List<ScanResult> pageSelectFailListing(int offset, int limit, String ruleId, int execId) {
        String dbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try {
            // As in every method, try-with-resources closes the session before the finally block
            // unlocks, so no other lock holder on this path overlaps an open session.
            try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
                ScanResultMapper mapper = sqlSession.getMapper(ScanResultMapper.class);
                return mapper.pageSelectFailListing(offset,limit,execId,MybatisUtil.getTableName(TABLE_NAME_PREFIX,ruleId));
            }
        }finally {
            lock.unlock();
        }
    }
}
