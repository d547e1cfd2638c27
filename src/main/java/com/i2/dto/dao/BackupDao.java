/*
 * Declares adding backup records under a storage id, reading and deleting backup messages, and
 * looking up storage ids and settings.
 */
package com.i2.dto.dao;

import com.i2.dto.model.BackupMessage;

import java.util.List;
import java.util.Map;

public interface BackupDao {
    int addBackupRecord(String fileJson, int storageId);
    List<BackupMessage> getBackupMessage(long maxId);
    int getStorageId(Map<String,String> configs);//查询配置的ID
    Map<String, String> getStorageMessage(int StorageId);
    int deleteBackupMessage(long id);
}
