/*
 * Validates the backupPath of each call, then either starts a backup or restore thread and replies
 * at once, or deletes one backup synchronously through a DataOperator built from the host's own
 * config. uploadFile and downloadFile answer error 0 as soon as their thread starts, so the reply
 * says nothing about whether the transfer succeeds.
 */
package com.i2.dto.jsonrpc;

import com.alibaba.fastjson.JSONObject;
import com.i2.dto.Constants;
import com.i2.dto.backup.DataBackupThread;
import com.i2.dto.backup.DataRevertThread;
import com.i2.dto.sync.DataOperator;
import com.i2.dto.sync.DataTransferFactory;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SyncConfig;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The v1 agent-data backup calls of SyncServiceImpl. Backups of data/db go to the host's default
 * storage (dtoreg.conf: destType, endpoint, accesskey, secretkey, ...) as
 * "prefix/backup_data_&lt;timeStr&gt;" in the bucket of backupPath ("bucket:/prefix/"). The token
 * is checked by the caller.
 */
public final class BackupCalls {
    private static final Logger logger = LogManager.getLogger(BackupCalls.class.getName());

    private static final String FILE_PREFIX = "backup_data_";

    private static final AuthManager AUTH = AuthManager.getInstance();

    private BackupCalls() {
    }

    /**
     * A backup path needs a bucket and a prefix around its ':'.
     */
    private static boolean hasBackupPath(String backupPath) {
        // split drops trailing empty parts, so "b:" gives [b] and fails, while "b:/p/" gives [b,
        // /p/] and passes.
        return StringUtils.isNotBlank(backupPath) && backupPath.split(":").length > 1;
    }

    /**
     * Starts the backup of data/db as backup_data_&lt;timeStr&gt; under backupPath and answers at
     * once; the storage keeps at most 30 backups under the prefix. ERROR_NO_BACKUP_PATH without a
     * "bucket:prefix" backupPath.
     */
    public static JSONObject uploadFile(JSONObject params) {
        String backupPath = params.getString("backupPath");
        if (!hasBackupPath(backupPath)) {
            return AUTH.buildRetMsg(Constants.ERROR_NO_BACKUP_PATH);
        }
        // The thread is started and not kept, so a running backup cannot be tracked or stopped
        // from here.
        new Thread(new DataBackupThread(params.getString("timeStr"), backupPath), "DataBackupThread").start();
        return AUTH.buildRetMsg(0);
    }

    /**
     * Starts the restore of data/db from backup_data_&lt;timeStr&gt; under backupPath
     * ("bucket:/prefix/", with the trailing '/') and answers at once; the rules are then reloaded
     * from the restored data. ERROR_NO_BACKUP_PATH without a "bucket:prefix" backupPath.
     */
    public static JSONObject downloadFile(JSONObject params) {
        String backupPath = params.getString("backupPath");
        if (!hasBackupPath(backupPath)) {
            return AUTH.buildRetMsg(Constants.ERROR_NO_BACKUP_PATH);
        }
        new Thread(new DataRevertThread(params.getString("timeStr"), params.getLongValue("timestamp"), backupPath),
                "DataRevertThread").start();
        return AUTH.buildRetMsg(0);
    }

    /**
     * Deletes the backup backup_data_&lt;timeStr&gt; under backupPath from the host's default
     * storage: ERROR_DELETE_FILE when the storage refuses, ERROR_CONNECT_STORAGE when the host has
     * no usable default storage, ERROR_NO_BACKUP_PATH without a "bucket:prefix" backupPath.
     */
    public static JSONObject deleteBackupData(JSONObject params) {
        String backupPath = params.getString("backupPath");
        if (!hasBackupPath(backupPath)) {
            return AUTH.buildRetMsg(Constants.ERROR_NO_BACKUP_PATH);
        }
        // the key as DataBackupThread writes it: no leading '/', one trailing '/' on the prefix
        String[] bucketAndPrefix = backupPath.split(":");
        String prefix = StringUtils.removeStart(bucketAndPrefix[1], "/");
        if (!prefix.endsWith("/")) {
            prefix = prefix + "/";
        }
        DataOperator operator;
        try {
            // A new operator per call, built from the host's config rather than the params; a
            // setup failure reports ERROR_CONNECT_STORAGE.
            operator = DataTransferFactory.getDataOperator(SyncConfig.getConfigMap());
        } catch (RuntimeException e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, BackupCalls.class.getName()));
            return AUTH.buildRetMsg(Constants.ERROR_CONNECT_STORAGE);
        }
        try {
            // The operator's return code goes straight into the reply, and finally shuts the
            // operator down whether the delete returns or throws.
            return AUTH.buildRetMsg(operator.deleteBackupData(prefix + FILE_PREFIX + params.getString("timeStr"),
                    bucketAndPrefix[0]));
        } finally {
            operator.shutdown();
        }
    }
}
