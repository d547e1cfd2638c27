package com.i2.dto.param;

/**
 * Backup record filter for the backup_record index. Paging comes from Param.
 */
public class BackupRecordParam extends Param {
}
