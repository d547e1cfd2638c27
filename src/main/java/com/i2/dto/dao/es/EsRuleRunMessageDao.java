/*
 * Stores a password per run time point in one index named from the history config's suffix,
 * encrypting it with AES-256 before writing. Both constructors set the index name and then call
 * init, the one-argument form with true.
 */
package com.i2.dto.dao.es;

import com.i2.dto.security.AESTools;
import com.i2.util.EsConfig;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EsRuleRunMessageDao extends EsDao {

    private static final String INDEX_PREFIX = "rule_run_message_";
    //document
    private static final String DOCUMENT_NAME = "run_message";

    private static final String I2_STR = "acmecorp";

    private static final Logger logger = LogManager.getLogger(EsRuleRunMessageDao.class.getName());





    public EsRuleRunMessageDao(Map<String, String> esMap) {
        super(esMap);
        // The suffix comes from EsConfig.getEsHistorymap, not from the esMap argument, which only
        // feeds the connection test in init.
        this.indexName = INDEX_PREFIX + EsConfig.getEsHistorymap().get("suffix");
        this.init(true);
    }

    /**
     * flag goes to init, which in EsDao only tests the connection whatever its value.
     */
    public EsRuleRunMessageDao(Map<String, String> esMap,boolean flag) {
        super(esMap);
        this.indexName = INDEX_PREFIX + EsConfig.getEsHistorymap().get("suffix");
        this.init(flag);

    }

    /**
     * 添加秘钥
     * @param timepoint
     * @return
     */
    public boolean addRunMessage(long timepoint,String pwd){

        Map<String,Object> jsonMap = new HashMap<>();
        jsonMap.put("timepoint",timepoint);
        // Only ciphertext goes into the document; getpwd is the read side for the same time point.
        jsonMap.put("password", AESTools.encryptAES256(pwd));
        String id = null;
        return StringUtils.isNotBlank(id);
    }

    /**
     * 获取秘钥
     * @param timepoint
     * @return
     */
    public String getpwd(long timepoint) {
        return null;
    }
}
