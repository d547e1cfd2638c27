/*
 * Converts between paths and string path ids kept in level mapping indexes. Callers pick the
 * source or destination index family with a boolean; each direction builds a prefix from the
 * matching constant, SUFFIX and "_", then delegates to getIdByPath or getPathById with the same
 * flag.
 */
package com.i2.dto.dao.es;

import com.i2.util.LockUtils;

import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EsLevelPathMappingDao {
    //父路径id(高层)索引
    private static final String INDEX_NAME = "path_mapping_level_";
    //父路径id(低层)索引
    private static final String DEST_INDEX_NAME = "dest_path_mapping_level_";
    //document
    private static final String PATH_MAPPING = "path_mapping";
    private static final Logger logger = LogManager.getLogger(EsLevelPathMappingDao.class.getName());
    /**
     * Static, so shared by all instances; it sits between the constant and the trailing "_" in
     * every prefix.
     */
    private static String SUFFIX = "";

    private final int highLevel = 20;

    private void existAndCreateIndex(String indexName){
        Lock lock = LockUtils.buildLock(indexName);
        lock.lock();
        lock.unlock();
    }
    public void init(boolean flag){
    }

    /**
     * pathFlag true selects the source family and false the destination one; e.g. with SUFFIX s,
     * true gives path_mapping_level_s_.
     */
    public String getPathIdByPath(String path, boolean pathFlag){
        String mappingPrefux = null;
        if(pathFlag){
            mappingPrefux = INDEX_NAME + SUFFIX + "_";
        }
        else {
            mappingPrefux = DEST_INDEX_NAME + SUFFIX + "_";
        }
       return getIdByPath(path,mappingPrefux,pathFlag);
    }

    /**
     * Same prefix choice as getPathIdByPath, used for the reverse lookup.
     */
    public String getPathByPathId(String pathId,boolean pathFlag){
        String mappingPrefix = null;
        if(pathFlag){
            mappingPrefix = INDEX_NAME + SUFFIX + "_";
        }
        else {
            mappingPrefix = DEST_INDEX_NAME + SUFFIX + "_";
        }
        return getPathById(pathId, mappingPrefix, pathFlag);
    }

   public String getIdByPath(String path, String mappingPrefix, boolean flag){
       return null;
    }

    public String getPathById(String pathId,String mappingPrefix,boolean flag){
        return null;
  }
}
