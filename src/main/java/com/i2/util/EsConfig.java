/*
 * Lazily loads the es.conf and esHistory.conf settings into two cached ConfigReader instances and
 * replaces each file's AES-256 encrypted password entry with its decrypted UTF-8 text inside the
 * reader's own map. The map getters build on those loaders. getEsMap and getEsHistorymap also
 * require endPoint and suffix keys and a passing EsManager.testConnection, and return null
 * otherwise. The reinit methods drop a cached reader so the next call rereads its file, and every
 * getter overwrites one shared static map field.
 */
package com.i2.util;

import com.i2.dto.dao.es.EsManager;
import com.i2.dto.security.AESTools;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EsConfig {
    static Logger logger = LogManager.getLogger(EsConfig.class.getName());

    private static ConfigReader reader = null;
    private static ConfigReader historyReader = null;
    /**
     * Holds whichever map a getter produced last; the current and history paths share it.
     */
    private static Map<String, String> map;

    /**
     * Loads es.conf once and replaces the encrypted password with its decrypted value.
     */
    public static ConfigReader getInstance() {
        if (reader == null) {
            reader = ConfigReader.init("es.conf");
            // This local map shadows the static field. The decrypted password is written back into
            // the reader's own map, so later getConfigMap calls see the plaintext value.
            Map<String,String> map = reader.getConfigMap();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if(entry.getKey().equals("password")) {
                    String sk = new String(AESTools.decryptAES256(entry.getValue()), StandardCharsets.UTF_8);
                    reader.getConfigMap().put(entry.getKey(),sk);
                }
            }
        }
        return reader;
    }


    public static Map<String,String> getEsMap(){
        if (null == reader){
            getInstance();
        }
        map = reader.getConfigMap();

        // A missing key and a failed connection test both give null, so a caller cannot tell the
        // two cases apart.
        if (null != map && map.containsKey("endPoint") && map.containsKey("suffix")) {
            if (EsManager.testConnection(map))
            {
                return map;
            }

            logger.error("connect remote api failed");
        }
        return null;
    }

    public static void reinitEsMap(){
        // Only the reader is cleared; the static map keeps its last value until a getter runs
        // again.
        reader = null;
    }

    public static ConfigReader getHistoryInstance() {
        if (null == historyReader) {
            historyReader = ConfigReader.init("esHistory.conf");
            Map<String,String> map = historyReader.getConfigMap();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if(entry.getKey().equals("password")) {
                    String sk = new String(AESTools.decryptAES256(entry.getValue()), StandardCharsets.UTF_8);
                    historyReader.getConfigMap().put(entry.getKey(),sk);
                }
            }
        }
        return historyReader;
    }


    public static Map<String,String> getEsHistorymap(){
        // Unlike getEsHistorymapWithoutTest, this returns the map only after the key check and a
        // live connection test succeed.
        map = getEsHistorymapWithoutTest();

        if (null != map && map.containsKey("endPoint") && map.containsKey("suffix")) {
            if (EsManager.testConnection(map)) {
                return map;
            }
            logger.error("connect remote api failed");
        }
        return null;
    }

    public static Map<String,String> getEsHistorymapWithoutTest(){
        if (null == historyReader){
            getHistoryInstance();
        }
        map = historyReader.getConfigMap();
        return map;
    }

    public static void reinitHistorymap(){
        historyReader = null;
    }

}
