/*
 * Keeps a running total of transferred bytes in the system configuration store under the key
 * info2key1, as AES-encrypted JSON of the form {"total": n}. getTranBytes() reads, decrypts and
 * parses that value, and falls back to 0 when the value is blank or any step throws.
 * updateTranBytes() overwrites the total. addTranBytes() and syncTraffic() read the total first,
 * then write a new one.
 */
package com.i2.dtov2.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.i2.dto.security.AESTools;
import com.i2.dtov2.data.sql.dao.SystemConfigSqlDao;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranBytesUtil {
    private final static Logger logger = LoggerFactory.getLogger(TranBytesUtil.class);

    public static String getConfig(String key) {
        SystemConfigSqlDao systemConfigDao = SystemConfigSqlDao.getInstance();
        return systemConfigDao.getValue(key);
    }

    public static long getTranBytes() {
        try {
            String encryptedValue = getConfig("info2key1");

            // The value is treated as blank when it is null, empty or whitespace only, which
            // counts as zero bytes.
            if (!StringUtils.isNotBlank(encryptedValue)) {
                return 0L;
            }

            String valueJsonStr = new String(AESTools.decryptAES256(encryptedValue), StandardCharsets.UTF_8);
            JSONObject jsonObject = JSON.parseObject(valueJsonStr);
            return jsonObject.getLongValue("total");
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
        }
        return 0L;
    }

    public static void addTranBytes(long tranBytes) {
        // If 500 is stored and 200 is added, 700 is written, with a null path.
        updateTranBytes(tranBytes + getTranBytes(), null);
    }

    public static void updateTranBytes(long tranBytes, String path) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("total", tranBytes);
        String encrypted = AESTools.encryptAES256(jsonObject.toJSONString());
        SystemConfigSqlDao systemConfigDao = SystemConfigSqlDao.getInstance();
        systemConfigDao.insertOrUpdate("info2key1", encrypted, path);

    }

    public static void syncTraffic(long remoteTraffic) {
        long localTraffic = getTranBytes();
        // If remote is 900 and local is 700, 200 is added, making the total 900. If remote is 600,
        // nothing is written, so this method never lowers the local total.
        if (remoteTraffic > localTraffic) {
            addTranBytes(remoteTraffic - localTraffic);
        }
    }

    public static String getEncryptedTranBytes() {
        String encryptedValue = "";
        try {

            SystemConfigSqlDao systemConfigDao = SystemConfigSqlDao.getInstance();
            // This reads straight from SQLite rather than through getConfig. It returns the
            // encrypted text without decrypting it. A blank value or any exception gives null, not
            // an empty string.
            encryptedValue = systemConfigDao.getValueFromSQLite("info2key1");

            if (!StringUtils.isNotBlank(encryptedValue)) {
                return null;
            }

        } catch (Exception e) {
            return null;
        }

        return encryptedValue;
    }
}
