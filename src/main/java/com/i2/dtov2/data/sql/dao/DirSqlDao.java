/*
 * Maps directory paths to numeric ids and back, in one table per rule stored at the rule's
 * database path from MybatisUtil. Two static maps keep, per rule id, a Guava cache in each
 * direction; each lookup first calls checkAndCreateCache, tries the cache without locking, and
 * only on a miss takes the path lock, queries DirMapper and fills both caches. Insert reuses an id
 * already stored for the path, so a path seen before gets back its stored id.
 */
package com.i2.dtov2.data.sql.dao;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.i2.dtov2.data.dao.DirDao;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.data.sql.mapper.DirMapper;
import com.i2.dtov2.mode.DirPo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.ibatis.session.SqlSession;

public class DirSqlDao implements DirDao {
    private static volatile DirSqlDao instance;
    /**
     * Keyed by rule id; each value caches id to path, the reverse of PATH_ID_CACHE, and the two
     * are always written together.
     */
    private static final Map<String, Cache<Long, String>> ID_PATH_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Cache<String, Long>> PATH_ID_CACHE = new ConcurrentHashMap<>();
    private static final String TABLE_NAME_PREFIX = "t_dir_";

    public static DirSqlDao getInstance() {
        if (null == instance) {
            synchronized (DirSqlDao.class) {
                if (null == instance) {
                    instance = new DirSqlDao();
                }
            }
        }
        return instance;
    }

    @Override
    public void createTable(String ruleId) {
        String dbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        // The session does not auto-commit, so the commit below is what makes the create statement
        // take effect.
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(false)) {
            DirMapper mapper = sqlSession.getMapper(DirMapper.class);
            mapper.createTable(MybatisUtil.getTableName(TABLE_NAME_PREFIX, ruleId));
            sqlSession.commit();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Long insert(String dirPath, String ruleId) {
        checkAndCreateCache(ruleId);
        Long id = PATH_ID_CACHE.get(ruleId).getIfPresent(dirPath);
        if (null != id) {
            return id;
        }
        String dbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        // The cache check above runs without the lock, so two threads can both miss for a new
        // path; selecting again under the lock lets the second find the first one's row and reuse
        // its id.
        lock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
            DirMapper mapper = sqlSession.getMapper(DirMapper.class);
            id = mapper.selectIdByDirPath(dirPath, MybatisUtil.getTableName(TABLE_NAME_PREFIX, ruleId));
            if (null == id) {
                DirPo dirPo = new DirPo();
                dirPo.setDirPath(dirPath);
                mapper.insert(dirPo, MybatisUtil.getTableName(TABLE_NAME_PREFIX, ruleId));
                // The new id is read back from dirPo after the mapper insert, not from a return
                // value.
                id = dirPo.getId();
            }
            // Caching both directions lets a later getDirPathById for this id skip the database
            // too.
            PATH_ID_CACHE.get(ruleId).put(dirPath, id);
            ID_PATH_CACHE.get(ruleId).put(id, dirPath);
            return id;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Long getIdByDirPath(String dirPath, String ruleId) {
        checkAndCreateCache(ruleId);
        Long id = PATH_ID_CACHE.get(ruleId).getIfPresent(dirPath);
        if (null != id) {
            return id;
        }
        String dbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
            DirMapper mapper = sqlSession.getMapper(DirMapper.class);
            id = mapper.selectIdByDirPath(dirPath, MybatisUtil.getTableName(TABLE_NAME_PREFIX, ruleId));
            // A path not in the table returns null and nothing is cached, so the next call for it
            // queries again.
            if (null != id) {
                PATH_ID_CACHE.get(ruleId).put(dirPath, id);
                ID_PATH_CACHE.get(ruleId).put(id, dirPath);
            }
            return id;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String getDirPathById(Long dirId, String ruleId) {
        checkAndCreateCache(ruleId);
        String dirPath = ID_PATH_CACHE.get(ruleId).getIfPresent(dirId);
        if (null != dirPath) {
            return dirPath;
        }
        String dbPath = MybatisUtil.buildRuleDbPath(ruleId);
        ReentrantLock lock = MybatisUtil.getLock(dbPath);
        lock.lock();
        try (SqlSession sqlSession = MybatisUtil.getSqlSessionFactory(dbPath).openSession(true)) {
            DirMapper mapper = sqlSession.getMapper(DirMapper.class);
            // Mirrors getIdByDirPath in the other direction: a hit here also fills the path-to-id
            // cache.
            dirPath = mapper.selectDirPathById(dirId, MybatisUtil.getTableName(TABLE_NAME_PREFIX, ruleId));
            if (null != dirPath) {
                PATH_ID_CACHE.get(ruleId).put(dirPath, dirId);
                ID_PATH_CACHE.get(ruleId).put(dirId, dirPath);
            }
            return dirPath;
        } finally {
            lock.unlock();
        }
    }

    // Lazily creates the per-rule id/path caches
    private static void checkAndCreateCache(String ruleId) {
        // Must run before any get(ruleId) on the two maps, which would otherwise return null. Each
        // map is checked on its own, with a second check under the class lock so two threads
        // cannot both install a cache and lose entries from one.
        if (!ID_PATH_CACHE.containsKey(ruleId)) {
            synchronized (DirSqlDao.class) {
                if (!ID_PATH_CACHE.containsKey(ruleId)) {
                    // Each cache holds at most 10000 entries and drops one after an hour without
                    // access, so a missing entry only means a database lookup, not a missing row.
                    Cache<Long, String> cache = CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.HOURS).maximumSize(10000).build();
                    ID_PATH_CACHE.put(ruleId, cache);
                }
            }
        }
        if (!PATH_ID_CACHE.containsKey(ruleId)) {
            synchronized (DirSqlDao.class) {
                if (!PATH_ID_CACHE.containsKey(ruleId)) {
                    Cache<String, Long> cache = CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.HOURS).maximumSize(10000).build();
                    PATH_ID_CACHE.put(ruleId, cache);
                }
            }
        }
    }
}
