/*
 * Base for the index daos: holds the connection settings map, the index and document names that
 * subclasses set, and shared helpers. init only tests the connection and logs a failure instead of
 * throwing.
 */
package com.i2.dto.dao.es;

import com.i2.util.I2ExceptionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EsDao {
    private static final Logger logger = LogManager.getLogger(EsDao.class.getName());
    /**
     * Public and reassigned by subclasses per call, so one instance targets one index at a time.
     */
    public String indexName;

    //document
    public String documentName;
    /**
     * Package-visible so subclasses read settings such as "suffix" directly.
     */
    Map<String,String> esMap = null;
    public EsDao(Map<String, String> esMap) {
        this.esMap = esMap;
    }

    public  void init(boolean flag){
        try {
            EsManager.testConnection(esMap);
        } catch (Exception e) {
            logger.error("create index failed");
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, EsDao.class.getName()));

        }
    }

    /**
     * 根据前缀获取所有索引
     * @param prefix
     * @return
     */
    public List<String> getIndexsByPrefix(String prefix){
        return new ArrayList<>();
    }

    public void closeClient(){

    }
    /**
     * Parses pathId in base 36; values above 9 come back in decimal, e.g. "a" gives "10" and "1b"
     * gives "47", while "0" to "9" return unchanged. Text that isn't base 36 throws
     * NumberFormatException.
     */
    public String getFirstLevelPathId(String pathId) {
        Long id = Long.valueOf(pathId, 36);
        if (id > 9) {
            return id.toString();
        } else {
            return pathId;
        }
    }
}
