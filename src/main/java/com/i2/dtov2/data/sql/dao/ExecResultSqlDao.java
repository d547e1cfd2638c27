/*
 * Stores execution results for each rule in a table of its own, inside a database file of its own,
 * through MyBatis mappers. Every method runs the same steps: build the rule's database path, take
 * the ReentrantLock that MybatisUtil returns for that path, open a session from that path's
 * factory, and make one mapper call against the table named from TABLE_NAME_PREFIX and the ruleId.
 * The lock is released in a finally block. Calls for the same path therefore run one at a time,
 * provided getLock returns the same lock for the same path. checkTableExists and createTable let a
 * caller set up the table before the other methods query it directly.
 */
package com.i2.dtov2.data.sql.dao;

import com.i2.dtov2.data.dao.ExecResultDao;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.data.sql.mapper.ExecResultMapper;
import com.i2.dtov2.mode.ExecResult;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.ibatis.session.SqlSession;

/**
 * Singleton data access object for execution results; it keeps no per-call state, so one instance
 * serves all rules.
 */
public class ExecResultSqlDao implements ExecResultDao {
    
    /**
     * Volatile so that a thread passing the unsynchronized null check in getInstance sees a fully
     * constructed object, not a partly initialized one.
     */
    private static volatile ExecResultSqlDao instance;
    
    /**
     * Combined with the ruleId by MybatisUtil.getTableName, so each rule's results live in a
     * separate table.
     */
    private static final String TABLE_NAME_PREFIX = "t_exec_result_";
    
    /**
     * Double-checked locking: the outer check avoids synchronizing once the instance exists, and
     * the inner check stops two threads that both saw null from each creating an instance.
     */
    public static ExecResultSqlDao getInstance() {
        if (instance == null) {
            synchronized (ExecResultSqlDao.class) {
                if (instance == null) {
                    instance = new ExecResultSqlDao();
                }
            }
        }
        return instance;
    }
    
    @Override
    public boolean checkTableExists(String ruleId) {
        // 使用规则专用的数据库路径
        String ruleDbPath = MybatisUtil.buildRuleDbPath(ruleId);
        // The lock is taken before the session opens. Because try-with-resources closes the
        // session before the finally block runs, the session is closed while the lock is still
        // held.
        ReentrantLock dbLock = MybatisUtil.getLock(ruleDbPath);
        
        dbLock.lock();
        // Autocommit session, so the single read needs no explicit commit; the same holds for
        // every other method except createTable.
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(ruleDbPath).openSession(true)) {
            ExecResultMapper execResultMapper = sqlSession.getMapper(ExecResultMapper.class);
            Integer count = null;
            try {
                // Unlike the other mapper calls, this one also receives the database path. Any
                // exception from the query is swallowed, leaving count null.
                count = execResultMapper.checkTableExists(ruleDbPath,MybatisUtil.getTableName(TABLE_NAME_PREFIX, ruleId));
            }catch (Exception e) {
            }
            // Null comes from a failed query or a null result; both are reported as "table absent"
            // rather than thrown.
            if (count == null) {
                return false;
            }
            // Example: a count of 1 gives true, and 0 gives false.
            return count > 0;
        } finally {
            dbLock.unlock();
        }
    }
    
    @Override
    public void createTable(String ruleId) {
        // 使用规则专用的数据库路径
        String ruleDbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock dbLock = MybatisUtil.getLock(ruleDbPath);
        
        dbLock.lock();
        // Autocommit is off here so that the table statement and the index statement are committed
        // together by the one commit below. If either call throws, the commit is never reached.
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(ruleDbPath).openSession(false)) {
            ExecResultMapper execResultMapper = sqlSession.getMapper(ExecResultMapper.class);
            execResultMapper.createTable(MybatisUtil.getTableName(TABLE_NAME_PREFIX, ruleId));
            // Runs only after the table statement returns, since it targets the same table name.
            execResultMapper.createStartTimeIndex(MybatisUtil.getTableName(TABLE_NAME_PREFIX, ruleId));
            sqlSession.commit();
        } finally {
            dbLock.unlock();
        }
    }
    
    @Override
    public void insert(ExecResult result, String ruleId) {
        // 使用规则专用的数据库路径
        String ruleDbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock dbLock = MybatisUtil.getLock(ruleDbPath);
        
        dbLock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(ruleDbPath).openSession(true)) {
            ExecResultMapper execResultMapper = sqlSession.getMapper(ExecResultMapper.class);
            // Committed as soon as the statement runs; it fails if createTable has not been run
            // for this rule.
            execResultMapper.insert(result, MybatisUtil.getTableName(TABLE_NAME_PREFIX, ruleId));
        } finally {
            dbLock.unlock();
        }
    }
    
    @Override
    public void updateById(ExecResult result, String ruleId) {
        // 使用规则专用的数据库路径
        String ruleDbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock dbLock = MybatisUtil.getLock(ruleDbPath);
        
        dbLock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(ruleDbPath).openSession(true)) {
            ExecResultMapper execResultMapper = sqlSession.getMapper(ExecResultMapper.class);
            // Which columns change and how the row is matched are decided by the mapper SQL; only
            // the object and the table name are passed in.
            execResultMapper.updateById(result, MybatisUtil.getTableName(TABLE_NAME_PREFIX, ruleId));
        } finally {
            dbLock.unlock();
        }
    }
    
    @Override
    public void updateStopReason(Long id, int stopReason, String ruleId) {
        // 使用规则专用的数据库路径
        String ruleDbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock dbLock = MybatisUtil.getLock(ruleDbPath);
        
        dbLock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(ruleDbPath).openSession(true)) {
            ExecResultMapper execResultMapper = sqlSession.getMapper(ExecResultMapper.class);
            // Changes only the stop reason of the row with this id.
            execResultMapper.updateStopReason(id, stopReason, MybatisUtil.getTableName(TABLE_NAME_PREFIX, ruleId));
        } finally {
            dbLock.unlock();
        }
    }
    
    @Override
    public void deleteBefore(String ruleId, Long time) {
        // 使用规则专用的数据库路径
        String ruleDbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock dbLock = MybatisUtil.getLock(ruleDbPath);
        
        dbLock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(ruleDbPath).openSession(true)) {
            ExecResultMapper execResultMapper = sqlSession.getMapper(ExecResultMapper.class);
            // Passes the ruleId and time as well as the table name; the comparison against the
            // time is done in the mapper SQL.
            execResultMapper.deleteBefore(ruleId,time, MybatisUtil.getTableName(TABLE_NAME_PREFIX, ruleId));
        } finally {
            dbLock.unlock();
        }
    }
    
    @Override
    public List<ExecResult> getListById(String id,String ruleId) {
        // 使用规则专用的数据库路径
        String ruleDbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock dbLock = MybatisUtil.getLock(ruleDbPath);
        
        dbLock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(ruleDbPath).openSession(true)) {
            ExecResultMapper execResultMapper = sqlSession.getMapper(ExecResultMapper.class);
            // The list is produced inside the try, so the query finishes under the lock and before
            // the session closes.
            return execResultMapper.getListById(id,MybatisUtil.getTableName(TABLE_NAME_PREFIX, ruleId));
        } finally {
            dbLock.unlock();
        }
    }
    
    @Override
    public List<ExecResult> getListByRuleId(String ruleId) {
        // 使用规则专用的数据库路径
        String ruleDbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock dbLock = MybatisUtil.getLock(ruleDbPath);
        
        dbLock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(ruleDbPath).openSession(true)) {
            ExecResultMapper execResultMapper = sqlSession.getMapper(ExecResultMapper.class);
            return execResultMapper.getListByRuleId(ruleId, MybatisUtil.getTableName(TABLE_NAME_PREFIX, ruleId));
        } finally {
            dbLock.unlock();
        }
    }
    
    @Override
    public Integer getCountByRuleId(String ruleId) {
        // 使用规则专用的数据库路径
        String ruleDbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock dbLock = MybatisUtil.getLock(ruleDbPath);
        
        dbLock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(ruleDbPath).openSession(true)) {
            ExecResultMapper execResultMapper = sqlSession.getMapper(ExecResultMapper.class);
            // Returned as an Integer straight from the mapper, with no null handling here, unlike
            // checkTableExists.
            return execResultMapper.getCountByRuleId(ruleId, MybatisUtil.getTableName(TABLE_NAME_PREFIX, ruleId));
        } finally {
            dbLock.unlock();
        }
    }
    
    @Override
    public ExecResult getLastResultByRuleId(String ruleId) {
        // 使用规则专用的数据库路径
        String ruleDbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock dbLock = MybatisUtil.getLock(ruleDbPath);
        
        dbLock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(ruleDbPath).openSession(true)) {
            ExecResultMapper execResultMapper = sqlSession.getMapper(ExecResultMapper.class);
            // Which row counts as "last" is decided by the ordering in the mapper SQL.
            return execResultMapper.getLastResultByRuleId(MybatisUtil.getTableName(TABLE_NAME_PREFIX, ruleId));
        } finally {
            dbLock.unlock();
        }
    }
    
    @Override
    public ExecResult getPenultimateResultByRuleId(String ruleId) {
        // 使用规则专用的数据库路径
        String ruleDbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock dbLock = MybatisUtil.getLock(ruleDbPath);
        
        dbLock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(ruleDbPath).openSession(true)) {
            ExecResultMapper execResultMapper = sqlSession.getMapper(ExecResultMapper.class);
            // Same as getLastResultByRuleId, but the mapper picks the row before the last one.
            return execResultMapper.getPenultimateResultByRuleId(MybatisUtil.getTableName(TABLE_NAME_PREFIX, ruleId));
        } finally {
            dbLock.unlock();
        }
    }

    @Override
    public Integer getTotalCount(String ruleId) {
        // 使用规则专用的数据库路径
        String ruleDbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock dbLock = MybatisUtil.getLock(ruleDbPath);
        
        dbLock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(ruleDbPath).openSession(true)) {
            ExecResultMapper execResultMapper = sqlSession.getMapper(ExecResultMapper.class);
            // Takes only the table name, unlike getCountByRuleId, which also passes the ruleId to
            // its query.
            return execResultMapper.getTotalCount(MybatisUtil.getTableName(TABLE_NAME_PREFIX, ruleId));
        } finally {
            dbLock.unlock();
        }
    }

    @Override
    public void deleteBeforeId(String ruleId, Long id) {
        // 使用规则专用的数据库路径
        String ruleDbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock dbLock = MybatisUtil.getLock(ruleDbPath);
        
        dbLock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(ruleDbPath).openSession(true)) {
            ExecResultMapper execResultMapper = sqlSession.getMapper(ExecResultMapper.class);
            // The id is handed to the mapper, which decides which rows fall before it.
            execResultMapper.deleteBeforeId(id, MybatisUtil.getTableName(TABLE_NAME_PREFIX, ruleId));
        } finally {
            dbLock.unlock();
        }
    }

    @Override
    public Long getLastBucketLogScanTime(String ruleId) {
        // 使用规则专用的数据库路径
        String ruleDbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock dbLock = MybatisUtil.getLock(ruleDbPath);
        
        dbLock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(ruleDbPath).openSession(true)) {
            ExecResultMapper execResultMapper = sqlSession.getMapper(ExecResultMapper.class);
            // The ruleId is passed to the query as well as used to name the table.
            return execResultMapper.getLastBucketLogScanTime(ruleId,MybatisUtil.getTableName(TABLE_NAME_PREFIX, ruleId));
        } finally {
            dbLock.unlock();
        }
    }


}
