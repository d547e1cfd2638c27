/*
 * Keeps path mappings, each holding a path, a storage uuid and an id, in one shared database at
 * databasePath. The singleton's constructor calls createTable, so the table is checked and created
 * when getInstance first builds the instance. Every access takes the ReentrantLock MybatisUtil
 * returns for databasePath and uses an auto-commit session that is closed before the lock is
 * released. insertPathMappingIfNotExists does a look-up and an insert under one lock hold, and
 * either inserts the mapping or writes the found id back into the caller's object.
 */
package com.i2.dtov2.data.sql.dao;

import com.i2.dto.model.PathMapping;
import com.i2.dtov2.common.Utils;
import com.i2.dtov2.data.dao.PathMappingDao;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.data.sql.mapper.PathMappingMapper;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.ibatis.session.SqlSession;

public class PathMappingSqlDao implements PathMappingDao {

    /**
     * The file name is appended directly to Utils.getDbSavePath(), with no separator inserted.
     */
    private static final String databasePath=Utils.getDbSavePath()+"path_mapping";
    private static volatile PathMappingSqlDao instance;

    //单例模式
    public static PathMappingSqlDao getInstance(){
        if(instance==null) {
            synchronized (PathMappingSqlDao.class) {
                if(instance==null){
                    instance=new PathMappingSqlDao();
                }
            }
        }
        return instance;
    }

    private PathMappingSqlDao(){
        // This runs inside getInstance's synchronized block and finishes before the instance field
        // is assigned, so the table exists before other threads can get the instance.
        createTable();
    }

    /**
     * 检查表是否存在
     */
    private synchronized boolean checkTableExists(){
        ReentrantLock lock=MybatisUtil.getLock(databasePath);
        lock.lock();
        try(SqlSession sqlSession= MybatisUtil.getSqlSessionFactory(databasePath).openSession(true)){
            PathMappingMapper pathMappingMapper=sqlSession.getMapper(PathMappingMapper.class);
            // The mapper counts matches for the database name from
            // MybatisUtil.getMysqlDatabaseName(), and any count above zero means the table is
            // present.
            return pathMappingMapper.checkTableExists(MybatisUtil.getMysqlDatabaseName())>0;
        }finally{
            lock.unlock();
        }
    }

    @Override
    public synchronized void createTable(){
        // The method's monitor is held across both the check and the create, so two createTable
        // callers cannot both see a missing table and both create it. The ReentrantLock itself is
        // released after the check and taken again below.
        if(checkTableExists()){
            return;
        }
        ReentrantLock lock=MybatisUtil.getLock(databasePath);
        lock.lock();
        try(SqlSession sqlSession= MybatisUtil.getSqlSessionFactory(databasePath).openSession(true)){
            PathMappingMapper pathMappingMapper=sqlSession.getMapper(PathMappingMapper.class);
            pathMappingMapper.createTable();
        }finally{
            lock.unlock();
        }
    }

    @Override
    public void addPathMapping(PathMapping pathMapping) {
        ReentrantLock lock=MybatisUtil.getLock(databasePath);
        lock.lock();
        try(SqlSession sqlSession= MybatisUtil.getSqlSessionFactory(databasePath).openSession(true)){
            PathMappingMapper pathMappingMapper=sqlSession.getMapper(PathMappingMapper.class);
            pathMappingMapper.addPathMapping(pathMapping);
        }finally{
            lock.unlock();
        }
    }

    @Override
    public void addPathMapping(String path, String storageUuid) {
        // Only path and storage uuid are set and the id stays unset. The other overload does the
        // locking, so the lock is taken once.
        PathMapping pathMapping=new PathMapping();
        pathMapping.setPath(path);
        pathMapping.setStoUuid(storageUuid);
        addPathMapping(pathMapping);
    }

    @Override
    public PathMapping getPathMappingById(int id) {
        ReentrantLock lock=MybatisUtil.getLock(databasePath);
        lock.lock();
        try(SqlSession sqlSession= MybatisUtil.getSqlSessionFactory(databasePath).openSession(true)){
            PathMappingMapper pathMappingMapper=sqlSession.getMapper(PathMappingMapper.class);
            return pathMappingMapper.getById(id);
        }finally{
            lock.unlock();
        }
    }


    @Override
    public List<PathMapping> getAllPathMapping(){
        ReentrantLock lock=MybatisUtil.getLock(databasePath);
        lock.lock();
        try(SqlSession sqlSession= MybatisUtil.getSqlSessionFactory(databasePath).openSession(true)){
            PathMappingMapper pathMappingMapper=sqlSession.getMapper(PathMappingMapper.class);
            return pathMappingMapper.getAllPathMapping();
        }finally{
            lock.unlock();
        }
    }

    @Override
    public Integer getIdByPathMapping(PathMapping pathMapping){
        ReentrantLock lock=MybatisUtil.getLock(databasePath);
        lock.lock();
        try(SqlSession sqlSession= MybatisUtil.getSqlSessionFactory(databasePath).openSession(true)){
            PathMappingMapper pathMappingMapper=sqlSession.getMapper(PathMappingMapper.class);
            // This looks up by the whole object, including the storage uuid.
            // insertPathMappingIfNotExists uses this form only when the uuid is non-null.
            return pathMappingMapper.getIdByPathMapping(pathMapping);
        }finally{
            lock.unlock();
        }
    }

    @Override
    public Integer getIdByPath(String path){
        ReentrantLock lock=MybatisUtil.getLock(databasePath);
        lock.lock();
        try(SqlSession sqlSession= MybatisUtil.getSqlSessionFactory(databasePath).openSession(true)){
            PathMappingMapper pathMappingMapper=sqlSession.getMapper(PathMappingMapper.class);
            // insertPathMappingIfNotExists treats a null result from this look-up as no match.
            return pathMappingMapper.getIdByPath(path);
        }finally{
            lock.unlock();
        }
    }

    /**
     * 如果没有对应的PathMapping对象，就添加，有则查出id
     */
    @Override
    public void insertPathMappingIfNotExists(PathMapping pathMapping) {
        ReentrantLock lock=MybatisUtil.getLock(databasePath);
        lock.lock();
        try(SqlSession sqlSession= MybatisUtil.getSqlSessionFactory(databasePath).openSession(true)){
            PathMappingMapper pathMappingMapper=sqlSession.getMapper(PathMappingMapper.class);
            // A non-null storage uuid makes the match use the whole mapping, and without one only
            // the path is compared. For example, a mapping with path /data and no uuid takes the
            // id (say 5) found for /data, and no row is inserted.
            Integer mappingId=null;
            if(pathMapping.getStoUuid()!=null){
                mappingId=pathMappingMapper.getIdByPathMapping(pathMapping);
            }else{
                mappingId=pathMappingMapper.getIdByPath(pathMapping.getPath());
            }
            // The look-up and the insert run under the same lock hold, so callers using this lock
            // cannot slip in the same mapping between them. On a match the caller's object gets
            // the existing id instead of a new row.
            if(mappingId==null){
                pathMappingMapper.addPathMapping(pathMapping);
            }else{
                pathMapping.setMappingId(mappingId);
            }
        }finally{
            lock.unlock();
        }
    }

    @Override
    public List<Integer> getIdListByPath(String path){
        ReentrantLock lock=MybatisUtil.getLock(databasePath);
        lock.lock();
        try(SqlSession sqlSession= MybatisUtil.getSqlSessionFactory(databasePath).openSession(true)){
            PathMappingMapper pathMappingMapper=sqlSession.getMapper(PathMappingMapper.class);
            // This returns every id the mapper finds for the path, while getIdByPath yields a
            // single Integer.
            return pathMappingMapper.getIdListByPath(path);
        }finally{
            lock.unlock();
        }
    }
}
