/*
 * Restores a database backup named backup_data_<timeStr> from the bucket in backupPath. The first
 * phase downloads and unzips it into the local db directory, reinitialises SyncConfig, the
 * EsConfig maps and DtoSqliteLogger, and restores the transferred-bytes total. The second phase
 * drops all rules and reloads parameters, rules, storage and rule status. The phases are separate
 * try blocks, so a failure while restoring returns before any rule is touched.
 */
package com.i2.dto.backup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.i2.dto.model.PathMapping;
import com.i2.dto.security.AESTools;
import com.i2.dto.sync.SyncMainOptions;
import com.i2.dtov2.common.TranBytesUtil;
import com.i2.dtov2.manager.RuleManager;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.storage.operator.StorageOperator;
import com.i2.dtov2.storage.operator.StorageOperatorPool;
import com.i2.util.DtoSqliteLogger;
import com.i2.util.EsConfig;
import com.i2.util.FileUtil;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SyncConfig;
import com.i2.util.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataRevertThread implements Runnable{
    private static final Logger logger = LogManager.getLogger(DataRevertThread.class.getName());

    private static final int THREAD_NUM = 10;
    private String key=null;
    private String fileName = "backup_data_";
    private ExecutorService pool=null;
    private BlockingQueue<PathMapping> mappingQueue = null;
    private long timestamp;
    private final String backupPath;

    public DataRevertThread(String timeStr, long timestamp, String backupPath){
        fileName = fileName+timeStr;
        this.timestamp = timestamp;
        this.backupPath = backupPath;
    }

    @Override
    public void run() {
        // SyncConfig is reinitialised before the storage config is read from it.
        SyncConfig.getInstance().reinit();

        StorageConfig storageConfig = FileUtil.getStorageConfigFromSyncConfig();
        StorageOperator storageOperator = StorageOperatorPool.getInstance().getStorageOperator(storageConfig);
        // The path is split on ":/" and the file name is appended with no separator, e.g.
        // "bk:/backup/" gives key "backup/backup_data_<timeStr>". Without ":/" the whole path is
        // the bucket and the key is the file name alone.
        String[] bucketAndKey = backupPath.split(":/");
        String bucketName = bucketAndKey[0];
        if (bucketAndKey.length > 1) {
            key = bucketAndKey[1] + fileName;
        } else {
            key = fileName;
        }
        // A missing object logs at info level and returns without changing anything.
        if(!storageOperator.doesObjectExist(bucketName,key)){
            logger.info("backup file is not exists");
            return;
        }
        try {
            String srcPath = Utils.getDataDbPath()+fileName;
            StorageOperator.OpenRes open = storageOperator.open(bucketName, key);
            final I2DtoFileStatus fileStatus = storageOperator.getFileStatus(bucketName, key, false);
            // The operator goes back to the pool after the stream is opened and the status is
            // read, but before the stream is consumed below.
            StorageOperatorPool.getInstance().putStorageOperator(storageOperator);

            FileUtil.writeToLocal(open.getInputStream(), srcPath, fileStatus.getLength(), null);
            FileUtil.zipDecompress(new File(srcPath),Utils.getDataDbPath());
            // The reinit calls follow the unzip so that the restored files take effect; the
            // downloaded archive is deleted afterwards.
            SyncConfig.getInstance().reinit() ;
            EsConfig.reinitEsMap();
            EsConfig.reinitHistorymap();
            DtoSqliteLogger.init();
            FileUtil.deleteFile(srcPath);

            String encryptedTranBytes = TranBytesUtil.getConfig("info2key1");
            String securityPath = Utils.getInstallPath() + "securityTemp";
            // When a stored transfer-byte record exists, it is Base64 decoded, decrypted with the
            // key read from securityTemp and parsed as JSON, and its "total" is passed to
            // updateTranBytes. The key and buffers are then zeroed.
            if (StringUtils.isNotBlank(encryptedTranBytes)) {
                byte[] key = AESTools.getKeyFromFile(securityPath);
                byte[] decode = Base64.getDecoder().decode(encryptedTranBytes.getBytes());
                byte[] bytes = AESTools.decryptAES256(key, decode);
                JSONObject jsonObject = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
                long total = jsonObject.getLongValue("total");
                TranBytesUtil.updateTranBytes(total, null);
                Arrays.fill(key, (byte) 0);
                Arrays.fill(decode, (byte) 0);
                Arrays.fill(bytes, (byte) 0);
            }
            // securityTemp is removed whether or not a record was present, but an exception above
            // skips this step.
            FileUtil.deleteFile(securityPath);

        }catch (Exception ex){
            logger.error("revert file fail");
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, DataRevertThread.class.getName()));
            return;
        }
        try {
            TimeUnit.SECONDS.sleep(3);

            // All rules are dropped first, so the load calls that follow rebuild them from the
            // restored data instead of adding to the running set.
            RuleManager.getInstance().delAllRule();

            SyncMainOptions.getInstance().testEs();
            SyncMainOptions.getInstance().setParameter();

            // Rules and storage are loaded before their saved status is applied.
            SyncMainOptions.getInstance().loadRulesAndStorage();
            SyncMainOptions.getInstance().loadRuleStatus();

        }catch (Exception e){
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, DataRevertThread.class.getName()));
            logger.error(e.getStackTrace());
            return;
        }


    }



}
