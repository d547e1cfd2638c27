/*
 * Stores and reads orphan-file records per rule, each rule having its own database file found by
 * MybatisUtil.buildRuleDbPath(ruleId). Every public method follows one path: build the database
 * path, take the ReentrantLock MybatisUtil returns for it, open a session, call one
 * OrphanFileMapper method with table names built from a prefix plus ruleId, then close the session
 * and release the lock. createTable creates the orphan table and its exec-id index, and the other
 * methods query that table, so they expect createTable to have run for the rule first.
 */
package com.i2.dtov2.data.sql.dao;

import com.i2.dtov2.data.dao.OrphanFileDao;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.data.sql.mapper.OrphanFileMapper;
import com.i2.dtov2.mode.OrphanFile;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.ibatis.session.SqlSession;

public class OrphanFileSqlDao implements OrphanFileDao {
    /**
     * getInstance reads and writes this through double-checked locking, and volatile lets threads
     * that skip the synchronized block see a fully constructed instance.
     */
    private static volatile OrphanFileSqlDao instance;
    /**
     * MybatisUtil.getTableName joins these prefixes with the ruleId, so each rule gets its own
     * orphan and exec-result tables.
     */
    private static final String TABLE_NAME_PREFIX_ORPHAN="t_orphan_file_";
    private static final String TABLE_NAME_PREFIX_RESULT="t_exec_result_";

    public static OrphanFileSqlDao getInstance(){
        if(instance==null) {
            synchronized (OrphanFileSqlDao.class) {
                if(instance==null){
                    instance=new OrphanFileSqlDao();
                }
            }
        }
        return instance;
    }

    @Override
    public void createTable(String ruleId) {
        String dbFilePath= MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock lock=MybatisUtil.getLock(dbFilePath);
        // The lock is taken before the try, so finally only unlocks a lock this thread holds.
        // Try-with-resources closes the session before finally runs, so the session never outlives
        // the lock.
        lock.lock();
        // Auto-commit is off so the table and the index are committed together by the explicit
        // commit. If either statement throws, the session closes without committing.
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbFilePath).openSession(false)) {
            OrphanFileMapper mapper = sqlSession.getMapper(OrphanFileMapper.class);
            mapper.createTable(MybatisUtil.getTableName(TABLE_NAME_PREFIX_ORPHAN,ruleId));
            mapper.createExecIdIndex(MybatisUtil.getTableName(TABLE_NAME_PREFIX_ORPHAN,ruleId));
            sqlSession.commit();
        }finally{
            lock.unlock();
        }
    }


    @Override
    public Integer insert(OrphanFile orphanFile,String ruleId) {
        String dbFilePath= MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock lock=MybatisUtil.getLock(dbFilePath);
        lock.lock();
        // Auto-commit is on here and in every method below, so each mapper statement is committed
        // on its own without a commit call.
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbFilePath).openSession(true)) {
            OrphanFileMapper mapper = sqlSession.getMapper(OrphanFileMapper.class);
            return mapper.insert(orphanFile,MybatisUtil.getTableName(TABLE_NAME_PREFIX_ORPHAN,ruleId));
        }finally {
            lock.unlock();
        }
    }

    @Override
    public Integer batchInsert(List<OrphanFile> orphanFilesList,String ruleId){
        String dbFilePath= MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock lock=MybatisUtil.getLock(dbFilePath);
        lock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbFilePath).openSession(true)) {
            OrphanFileMapper mapper = sqlSession.getMapper(OrphanFileMapper.class);
            // The whole list goes to one mapper call under a single lock hold, not one insert call
            // per element.
            return mapper.batchInsert(orphanFilesList,MybatisUtil.getTableName(TABLE_NAME_PREFIX_ORPHAN,ruleId));
        }finally{
            lock.unlock();
        }
    }

    @Override
    public Integer countByLastExecId(String ruleId){
        String dbFilePath= MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock lock=MybatisUtil.getLock(dbFilePath);
        lock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbFilePath).openSession(true)) {
            OrphanFileMapper mapper = sqlSession.getMapper(OrphanFileMapper.class);
            // The exec-result table name is passed along with the orphan table name.
            // getListByLastExecId and pageSelectByLastExecId pass the same pair.
            return mapper.countByLastExecId(MybatisUtil.getTableName(TABLE_NAME_PREFIX_ORPHAN,ruleId),MybatisUtil.getTableName(TABLE_NAME_PREFIX_RESULT,ruleId));
        }finally{
            lock.unlock();
        }
    }

    @Override
    public List<OrphanFile> getListByLastExecId(String ruleId){
        String dbFilePath= MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock lock=MybatisUtil.getLock(dbFilePath);
        lock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbFilePath).openSession(true)) {
            OrphanFileMapper mapper = sqlSession.getMapper(OrphanFileMapper.class);
            return mapper.getListByLastExecId(MybatisUtil.getTableName(TABLE_NAME_PREFIX_ORPHAN,ruleId),MybatisUtil.getTableName(TABLE_NAME_PREFIX_RESULT,ruleId));
        }finally {
            lock.unlock();
        }
    }

    @Override
    public List<OrphanFile> pageSelectByLastExecId(String ruleId,Integer offset,Integer limit){
        String dbFilePath= MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock lock=MybatisUtil.getLock(dbFilePath);
        lock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbFilePath).openSession(true)) {
            OrphanFileMapper mapper = sqlSession.getMapper(OrphanFileMapper.class);
            // The mapper takes offset and limit first, then the two table names, unlike this
            // method's own order, which starts with ruleId.
            return mapper.pageSelectByLastExecId(offset, limit,MybatisUtil.getTableName(TABLE_NAME_PREFIX_ORPHAN, ruleId),
                    MybatisUtil.getTableName(TABLE_NAME_PREFIX_RESULT, ruleId));
        }finally {
            lock.unlock();
        }
    }

    @Override
    public List<OrphanFile> listByRuleId(String ruleId) {
        String dbFilePath= MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock lock=MybatisUtil.getLock(dbFilePath);
        lock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbFilePath).openSession(true)) {
            OrphanFileMapper mapper = sqlSession.getMapper(OrphanFileMapper.class);
            return mapper.getListByRuleId(MybatisUtil.getTableName(TABLE_NAME_PREFIX_ORPHAN, ruleId));
        }finally{
            lock.unlock();
        }
    }

    @Override
    public Integer deleteByRuleId(String ruleId){
        String dbFilePath= MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock lock=MybatisUtil.getLock(dbFilePath);
        lock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbFilePath).openSession(true)) {
            OrphanFileMapper mapper = sqlSession.getMapper(OrphanFileMapper.class);
            // Only this rule's orphan table is cleared through clearDb, and the exec-result table
            // is left untouched.
            return mapper.clearDb(MybatisUtil.getTableName(TABLE_NAME_PREFIX_ORPHAN, ruleId));
        }finally{
            lock.unlock();
        }
    }
}
