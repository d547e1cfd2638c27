/*
 * Declares storage settings kept as string maps. Settings are found by numeric id or uuid, an id
 * can be looked up from settings, and entries can be inserted or updated.
 */
package com.i2.dto.dao;

import java.util.Map;

public interface StorageDao {
    Map<String, String> getStorageMessage(int id);

    int getStorageId(Map<String, String> storage);

    Map<String, String> getStorageByUuid(String id);

    int insertStorage(Map<String, String> storage);

    int updateStorage(Map<String, String> storage);

}
