/*
 * Assigns numeric ids to paths in a mapping index named from the configured suffix.
 * getPathMappingId looks a path up and, when it is not found, takes the next id from EsIncIdDao
 * and stores the pair, all under a lock keyed by the path so two threads can't give one path two
 * ids.
 */
package com.i2.dto.dao.es;

import com.i2.util.EsConfig;
import com.i2.util.LockUtils;

import java.util.concurrent.locks.Lock;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EsPathMappingDao{

    //父路径id(高层)索引
    private String pathMappintIndexName = "path_mapping_";
    private static final Logger logger = LogManager.getLogger(EsPathMappingDao.class.getName());


    /**
     * The suffix is read once here, so the index name is fixed for the instance's life.
     */
    public EsPathMappingDao() {
        this.pathMappintIndexName = this.pathMappintIndexName + EsConfig.getEsMap().get("suffix");
    }

    public  long getPathMappingId(String path){
        long id = 0;
        // The lock is per path, so different paths proceed in parallel, and finally releases it
        // even if a step throws.
        Lock lock = LockUtils.buildLock(path);
        lock.lock();
        try {
            //先通过path判断是否存在，如果存在
            id = this.getPathMappingIdByPath(path);
            // 0 is the not-found value, so a new path takes the next id of its index.
            if (0 == id) {
                id = EsIncIdDao.getIncreaseId(pathMappintIndexName);
                boolean flag = insertPath(path, id);
                // A failed insert yields 0, the same value as not found, so callers see one value
                // for both cases.
                if (!flag) {
                    id = 0;
                }
            }
        } finally {
            lock.unlock();
        }
        return id;
    }


    public int getPathMappingIdByPath(String path){
        return 0;
    }

    public String getPathById(long pathId){
        return "";
    }

    private boolean insertPath(String path, long id){
     String pathId = "";
        return StringUtils.isNotBlank(pathId);
    }
}
