/*
 * Lazily loads dtoreg.conf once through double-checked locking and builds a separate copy of its
 * settings in which the secretkey entry is AES-256 decrypted, leaving the reader's own map
 * unchanged. resetMap drops only that copy, so the next getConfigMap rebuilds it from the cached
 * reader without rereading the file.
 */
package com.i2.util;

import com.i2.dto.security.AESTools;

import java.util.HashMap;
import java.util.Map;

public class SyncConfig {
    private volatile static ConfigReader reader = null;
    private volatile static Map<String,String> map;

    //disable default constructor
    private SyncConfig()
    {
    }

    /**
     * Lazily loads dtoreg.conf once, using double-checked locking.
     */
    public static ConfigReader getInstance() {
        if (reader == null) {
            synchronized(SyncConfig.class){
                if (reader == null) {
                    reader = ConfigReader.init("dtoreg.conf");
                }
            }
        }
        return reader;
    }

    public static Map<String,String> getConfigMap(){
        if(map == null){
            synchronized(SyncConfig.class){
                if(map == null){
                    Map<String, String> tmp = new HashMap<>();
                    Map<String, String> cmap = getInstance().getConfigMap();
                    for(Map.Entry<String,String> entry : cmap.entrySet()){
                        if(entry.getKey().equals("secretkey")){
                            String sk = new String(AESTools.decryptAES256(entry.getValue()));
                            tmp.put(entry.getKey(),sk);
                        }else{
                            tmp.put(entry.getKey(),entry.getValue());
                        }
                    }
                    // The copy is filled completely before it is published to the volatile field,
                    // so other threads never see a half-built map.
                    map = tmp;
                }
            }
        }
        return map;
    }

    public static void resetMap(){
        map = null;
    }

}
