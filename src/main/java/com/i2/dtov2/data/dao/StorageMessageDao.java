/*
 * Stores storage configurations and finds them by numeric id or uuid, or maps a configuration back
 * to its id. getInstance supplies StorageMessageSqlDao.
 */
package com.i2.dtov2.data.dao;

import com.i2.dtov2.data.sql.dao.StorageMessageSqlDao;
import com.i2.dtov2.mode.rule.StorageConfig;

public interface StorageMessageDao {
    static StorageMessageDao getInstance() {
        return StorageMessageSqlDao.getInstance();
    }

    void createTable();

    StorageConfig getStorageMessage(int id);

    Integer getStorageId(StorageConfig storageConfig);

    StorageConfig getStorageByUuid(String uuid);

    Integer insertStorage(StorageConfig storageConfig);


    Integer updateStorage(StorageConfig storageConfig);
}
