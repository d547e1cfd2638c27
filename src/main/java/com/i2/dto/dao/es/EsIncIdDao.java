/*
 * Static source of per-index increasing ids; the private constructor prevents instances.
 */
package com.i2.dto.dao.es;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EsIncIdDao {
    //inc_id
    private static final String INDEX_INCREASE_ID = "inc_id";
    private static final Logger logger = LogManager.getLogger(EsIncIdDao.class.getName());

    private EsIncIdDao() {
    }

    /**
     * EsPathMappingDao passes its mapping index name and uses the result as a new path's id.
     */
    public static Long getIncreaseId(String indexName) {
        return 0l;
    }
}
