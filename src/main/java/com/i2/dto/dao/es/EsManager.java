/*
 * Static entry points for the search cluster: a connection test, index existence and creation, and
 * shared index settings of 3 shards, 2 replicas and a result window of 1000000.
 */
package com.i2.dto.dao.es;

import com.i2.util.LockUtils;

import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EsManager {

    private static final Logger logger = LogManager.getLogger(EsManager.class.getName());
    //分片数
    public static final int NUMBER_OF_SHARDS = 3;
    //副本数
    public static final int NUMBER_OF_REPLICAS = 2;
    //查询最大结果
    public static final int MAX_RESULT_WINDOW = 1000000;


    /**
     * 测试es是否存在
     * @param esMap
     * @return
     */
    public static boolean testConnection(Map<String,String> esMap) {
      return false;
    }

    //判断索引是否存在
    public static boolean existIndex(String indexName) {
        return false;
    }

    /**
     * 创建文档，同步es
     * @param indexName  文档名称
     * @return
     */
    public static boolean createIndex(String indexName){
        return false;
    }

    public static boolean existAndCreateIndex(String indexName){
        Lock lock = LockUtils.buildLock(indexName);
        lock.lock();
        lock.unlock();
        return false;
    }
}
