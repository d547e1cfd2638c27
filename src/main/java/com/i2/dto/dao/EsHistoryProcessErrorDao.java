/*
 * Declares reading all backup history records, adding one, and deleting one by id.
 */
package com.i2.dto.dao;

import com.i2.dto.model.BackupHistoryRecord;

import java.util.List;

public interface EsHistoryProcessErrorDao {
    List<BackupHistoryRecord> getAllRecord();
    int addHistoryRecord(BackupHistoryRecord backupHistoryRecord);
    void deleteById(long id);
}
