/*
 * Keeps per-rule metadata as rows pairing an integer type with a string value, in a table of each
 * rule's own, using the same pattern as the results store. Each call builds the rule's database
 * path and locks on it, opens one session, and makes mapper calls on the prefixed table. Reading a
 * value by type also deletes it, so each stored value can be read only once. Because both stores
 * lock by the same path, their calls for one rule do not overlap.
 */
package com.i2.dtov2.data.sql.dao;

import com.i2.dtov2.data.dao.MetaDao;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.data.sql.mapper.MetaMapper;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.ibatis.session.SqlSession;

/**
 * Singleton access to the per-rule metadata table; the instance holds no state beyond the shared
 * singleton field.
 */
public class MetaSqlDao implements MetaDao {
    
    /**
     * Volatile for the same double-checked locking in getInstance as in the results store.
     */
    private static volatile MetaSqlDao instances;
    
    private static final String TABLE_NAME_PREFIX = "t_meta_";
    
    public static MetaSqlDao getInstance() {
        if (instances == null) {
            synchronized (MetaSqlDao.class) {
                if (instances == null) {
                    instances = new MetaSqlDao();
                }
            }
        }
        return instances;
    }
    
    /**
     * Returns the types currently stored, as the mapper's selectTypeList gives them, so a caller
     * can see which values are present.
     */
    @Override
    public List<Integer> checkValueExist(String ruleId) {
        String ruleDbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock dbLock = MybatisUtil.getLock(ruleDbPath);
        
        dbLock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(ruleDbPath).openSession(true)) {
            MetaMapper metaMapper = sqlSession.getMapper(MetaMapper.class);
            return metaMapper.selectTypeList(MybatisUtil.getTableName(TABLE_NAME_PREFIX, ruleId));
        } finally {
            dbLock.unlock();
        }
    }
    
    @Override
    public void createTable(String ruleId) {
        String ruleDbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock dbLock = MybatisUtil.getLock(ruleDbPath);
        
        dbLock.lock();
        // Autocommit is off, so the table statement takes effect only through the explicit commit
        // below.
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(ruleDbPath).openSession(false)) {
            MetaMapper metaMapper = sqlSession.getMapper(MetaMapper.class);
            metaMapper.createTable(MybatisUtil.getTableName(TABLE_NAME_PREFIX, ruleId));
            sqlSession.commit();
        } finally {
            dbLock.unlock();
        }
    }
    
    @Override
    public void insert(String ruleId, int type, String value) {
        String ruleDbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock dbLock = MybatisUtil.getLock(ruleDbPath);
        
        dbLock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(ruleDbPath).openSession(true)) {
            MetaMapper metaMapper = sqlSession.getMapper(MetaMapper.class);
            // Appends a row for the type; nothing here checks whether that type already has a
            // value.
            metaMapper.insert(type, value, MybatisUtil.getTableName(TABLE_NAME_PREFIX, ruleId));
        } finally {
            dbLock.unlock();
        }
    }
    
    @Override
    public String selectValueByType(String ruleId, int type) {
        String ruleDbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock dbLock = MybatisUtil.getLock(ruleDbPath);
        
        dbLock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(ruleDbPath).openSession(true)) {
            MetaMapper metaMapper = sqlSession.getMapper(MetaMapper.class);
            // Read and delete run back to back under the same path lock, so no other locked call
            // for this rule can read the value in between. The value found is returned even though
            // its row is removed.
            String value = metaMapper.selectValueByType(type, MybatisUtil.getTableName(TABLE_NAME_PREFIX, ruleId));
            metaMapper.deleteValueByType(type, MybatisUtil.getTableName(TABLE_NAME_PREFIX, ruleId));
            return value;
        } finally {
            dbLock.unlock();
        }
    }

    @Override
    public void deleteAllMeta(String ruleId) {
        String ruleDbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock dbLock = MybatisUtil.getLock(ruleDbPath);
        
        dbLock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(ruleDbPath).openSession(true)) {
            MetaMapper metaMapper = sqlSession.getMapper(MetaMapper.class);
            // Removes every metadata row for the rule in one autocommitted statement.
            metaMapper.deleteAllMeta(MybatisUtil.getTableName(TABLE_NAME_PREFIX, ruleId));
        } finally {
            dbLock.unlock();
        }

    }
}
