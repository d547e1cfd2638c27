/*
 * Implements the JSON-RPC SyncService. Nearly every method first checks params.token through the
 * shared AuthManager and answers ERROR_RPC_INVALID_TOKEN on failure without doing anything else.
 * Calls that pass go unchanged to V1RuleService, V1RuleQuery, StorageCalls, BackupCalls or
 * BucketCalls, and their JSONObject is returned as the reply. The synchost calls keep the
 * registration file in the conf directory through SyncConfig, calling resetMap after each write or
 * delete. Key renewal takes two calls, requestKeyRenewal then confirmKeyRenewal, linked by the
 * random RSATools holds between them.
 */
package com.i2.dto.jsonrpc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.i2.dto.Constants;
import com.i2.dto.download.DownloadManager;
import com.i2.dto.security.AESTools;
import com.i2.dto.security.RSATools;
import com.i2.dto.sync.SyncTaskManager;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SyncConfig;
import com.i2.util.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.util.encoders.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The SyncService methods. Every call but dto.auth and dto.getPublicKey needs a valid token in
 * params.token; replies carry {"error": -code}, 0 on success.
 */
public class SyncServiceImpl implements SyncService {
    private static final Logger logger = LogManager.getLogger(SyncServiceImpl.class.getName());

    /**
     * The same AuthManager validates tokens and builds every reply, so all methods share one reply
     * layout.
     */
    private final AuthManager authManager = AuthManager.getInstance();

    @Override
    public Object auth(final JSONObject params) {
        return authManager.auth(params);
    }

    private JSONObject invalidToken() {
        return authManager.buildRetMsg(Constants.ERROR_RPC_INVALID_TOKEN);
    }

    /**
     * The keys written to dtoreg.conf: every parameter but the token, the secret key AES-encrypted.
     */
    private static Map<String, String> hostSettings(JSONObject params) {
        // Null values are skipped and the rest are stored as their toString, so numbers and
        // booleans are written as text; the token never reaches the file.
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (!"token".equals(entry.getKey()) && entry.getValue() != null) {
                String value = entry.getValue().toString();
                // Only secretkey is encrypted, so the registration file never holds that key in
                // plain text.
                map.put(entry.getKey(), "secretkey".equals(entry.getKey()) ? AESTools.encryptAES256(value) : value);
            }
        }
        return map;
    }

    private static File hostConfFile() {
        // A new File is built on each call, so every existence check reads the disk as it is now.
        return new File(Utils.getConfPath() + Constants.SYNCHOST_CONFIG_FILE);
    }

    /**
     * Shared by add and modify: it writes the settings, calls resetMap, then judges success only
     * by the file existing afterwards; failCode lets each caller report its own failure code.
     */
    private int saveHost(JSONObject params, int failCode) {
        // A blank or absent synchost_uuid rejects the call before anything is written.
        if (StringUtils.isBlank(params.getString("synchost_uuid"))) {
            return Constants.ERROR_SYNCHOST_PARAM_WRONG;
        }
        SyncConfig.getInstance().writeProperties(hostSettings(params));
        SyncConfig.resetMap();
        return hostConfFile().exists() ? 0 : failCode;
    }

    @Override
    public Object synchost_add(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        // add refuses when the file is already present, so a second registration must go through
        // modify, or through del and then add.
        if (hostConfFile().exists()) {
            return authManager.buildRetMsg(Constants.ERROR_SYNCHOST_CONFFILE_EXIST);
        }
        return authManager.buildRetMsg(saveHost(params, Constants.ERROR_SYNCHOST_SAVE_FAIL));
    }

    @Override
    public Object synchost_modify(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        // modify needs an existing file; on a fresh host it answers NONEXIST instead of creating
        // one.
        if (!hostConfFile().exists()) {
            return authManager.buildRetMsg(Constants.ERROR_SYNCHOST_CONFFILE_NONEXIST);
        }
        return authManager.buildRetMsg(saveHost(params, Constants.ERROR_SYNCHOST_MODIFY_FAIL));
    }

    @Override
    public Object synchost_del(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        if (!hostConfFile().exists()) {
            return authManager.buildRetMsg(Constants.ERROR_SYNCHOST_CONFFILE_NONEXIST);
        }
        // When delete returns false, the cached settings are left untouched and
        // ERROR_SYNCHOST_DELETE_FAIL is answered.
        if (!hostConfFile().delete()) {
            return authManager.buildRetMsg(Constants.ERROR_SYNCHOST_DELETE_FAIL);
        }
        // ConfigReader.reinit keeps its map when the file is gone
        SyncConfig.getInstance().getConfigMap().clear();
        // resetMap follows the clear here, in the same order as after a write in saveHost.
        SyncConfig.resetMap();
        return authManager.buildRetMsg(0);
    }

    /**
     * The registration without its secret key, and the number of v1 rules of each kind.
     */
    @Override
    public Object synchost_getstatus(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        if (!hostConfFile().exists()) {
            return authManager.buildRetMsg(Constants.ERROR_SYNCHOST_CONFFILE_NONEXIST);
        }
        JSONObject ret = authManager.buildRetMsg(0);
        // The cached settings are copied into the reply and secretkey is removed from that copy,
        // so the encrypted key is never sent and the cache keeps it.
        ret.putAll(SyncConfig.getInstance().getConfigMap());
        ret.remove("secretkey");
        // Both counts are the sizes of the task managers' collections at the moment of the call.
        ret.put("sync_rule_count", SyncTaskManager.getInstance().getTasks().size());
        ret.put("download_rule_count", DownloadManager.getInstance().getTasks().size());
        return ret;
    }

    @Override
    public Object syncrule_add_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        // The rule calls only check the token here; the params, token included, go on whole, and
        // every other error code comes from V1RuleService.
        return V1RuleService.addSyncRule(params);
    }

    @Override
    public Object syncrule_modify_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return V1RuleService.modifySyncRule(params);
    }

    @Override
    public Object syncrule_del_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return V1RuleService.delSyncRule(params);
    }

    @Override
    public Object syncrule_operate_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return V1RuleService.operateSyncRule(params);
    }

    @Override
    public Object syncrule_getstatus_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return V1RuleService.syncRuleStatus(params);
    }

    @Override
    public Object syncrule_orphan_del_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return V1RuleService.deleteOrphans(params);
    }

    @Override
    public Object downrule_add_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return V1RuleService.addDownloadRule(params);
    }

    @Override
    public Object downrule_modify_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return V1RuleService.modifyDownloadRule(params);
    }

    @Override
    public Object downrule_del_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return V1RuleService.delDownloadRule(params);
    }

    @Override
    public Object downrule_operate_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return V1RuleService.operateDownloadRule(params);
    }

    @Override
    public Object downrule_getstatus_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return V1RuleService.downloadRuleStatus(params);
    }

    @Override
    public Object readObjectStorDir(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        // Browsing and deletion go to StorageCalls, which maps storage-layer failures to
        // ERROR_CONNECT_STORAGE.
        return StorageCalls.readObjectStorDir(params);
    }

    @Override
    public Object read_obj_and_dir_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return StorageCalls.readObjAndDir(params);
    }

    @Override
    public Object readDir_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return StorageCalls.readDir(params);
    }

    @Override
    public Object testUserMetaSupport_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return StorageCalls.testUserMetaSupport(params);
    }

    @Override
    public Object getRecoveryTimePointV1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        // Queries about recorded data go to V1RuleQuery with the params unchanged.
        return V1RuleQuery.recoveryTimePoints(params);
    }

    @Override
    public Object deleteObject(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return StorageCalls.deleteObject(params);
    }

    @Override
    public Object getObjectDeleteTaskStatus(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return StorageCalls.getObjectDeleteTaskStatus(params);
    }

    @Override
    public Object getFileCountInDB_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return V1RuleQuery.fileCount(params);
    }

    @Override
    public Object getFilelistInDB_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return V1RuleQuery.fileList(params);
    }

    @Override
    public Object getCmpResult_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return V1RuleQuery.compareResults(params);
    }

    @Override
    public Object getSourceDate_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return V1RuleQuery.sourceDates(params);
    }

    @Override
    public Object getBackupRecord(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return V1RuleQuery.backupRecords(params);
    }

    @Override
    public Object getArchiveNote_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return V1RuleQuery.archiveNotes(params);
    }

    @Override
    public Object upGrade(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return StorageCalls.upGrade(params);
    }

    @Override
    public Object deleteBakdata_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        // Backup data, download and upload calls go to BackupCalls after the token check.
        return BackupCalls.deleteBackupData(params);
    }

    @Override
    public Object downloadFile(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return BackupCalls.downloadFile(params);
    }

    @Override
    public Object syncStorage_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return StorageCalls.syncStorage(params);
    }

    @Override
    public Object uploadFile(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return BackupCalls.uploadFile(params);
    }

    @Override
    public Object revertFile_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return StorageCalls.revertFile(params);
    }

    @Override
    public Object get_bucket_lifecyc_rule_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        // The bucket lifecycle, storage-class and cold-access calls go to BucketCalls after the
        // token check.
        return BucketCalls.getLifecycleRules(params);
    }

    @Override
    public Object del_bucket_lifecyc_rule_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return BucketCalls.deleteLifecycleRules(params);
    }

    @Override
    public Object modify_bucket_lifecyc_rule_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return BucketCalls.modifyLifecycleRule(params);
    }

    @Override
    public Object add_bucket_lifecyc_rule_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return BucketCalls.addLifecycleRule(params);
    }

    @Override
    public Object enable_bucket_lifecyc_rule_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return BucketCalls.enableLifecycleRules(params);
    }

    @Override
    public Object modify_storage_class_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return BucketCalls.modifyStorageClass(params);
    }

    @Override
    public Object get_direct_cold_access_configuration_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return BucketCalls.getDirectColdAccess(params);
    }

    @Override
    public Object set_direct_cold_access_configuration_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return BucketCalls.setDirectColdAccess(params);
    }

    @Override
    public Object exist_rule_name(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        // Checking a rule name needs a token like any other rule call.
        return V1RuleService.existRuleName(params);
    }

    @Override
    public Object getRevertRecord_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return V1RuleQuery.revertRecords(params);
    }

    @Override
    public Object getHostTraffic_v1(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        return V1RuleQuery.hostTraffic(params);
    }

    /**
     * The agent's work public key (PEM), with which clients encrypt the dto.auth secret.
     */
    @Override
    public JSON getPublicKey(JSONObject params) {
        // Reads the public key of the key pair named i2 under the security path; a null result
        // answers ERROR_KEY_NOT_EXISTS.
        String pem = RSATools.getPublicKeyPem(Utils.getSecurityPath(), "i2");
        if (pem == null) {
            return authManager.buildRetMsg(Constants.ERROR_KEY_NOT_EXISTS);
        }
        JSONObject ret = authManager.buildRetMsg(0);
        ret.put("public_key", pem);
        return ret;
    }

    /**
     * The control centre announces a random; it is good for one confirmKeyRenewal within a minute.
     */
    @Override
    public JSON requestKeyRenewal(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        String random = params.getString("random");
        // A blank random answers the code that a mismatch gets in confirmKeyRenewal, and nothing
        // is stored.
        if (StringUtils.isBlank(random)) {
            return authManager.buildRetMsg(Constants.ERROR_KEY_RANDOM_NOT_MATCH);
        }
        // RSATools keeps the random, and confirmKeyRenewal checks against it.
        RSATools.putRandom(random);
        return authManager.buildRetMsg(0);
    }

    /**
     * With the announced random, the control centre's AES key (hex, RSA-encrypted with the current
     * public key) and its iv (hex), the work key pair is renewed; the reply holds the new public
     * key and the AES key, AES-encrypted with that key and Base64-encoded.
     */
    @Override
    public JSON confirmKeyRenewal(JSONObject params) {
        if (!authManager.tokenValidate(params)) {
            return invalidToken();
        }
        // defaultString passes "" for an absent random, and requestKeyRenewal never stores a blank
        // one.
        if (!RSATools.checkRandom(StringUtils.defaultString(params.getString("random")))) {
            return authManager.buildRetMsg(Constants.ERROR_KEY_RANDOM_NOT_MATCH);
        }
        // Decryption, hex decoding and renewal share one try, so a bad key, an iv that is not
        // valid hex, or a failed renewal are each logged and answered as ERROR_KEY_RENEWAL_FAIL.
        try {
            // The decrypted bytes are the AES key's hex text and are passed on as they are, not
            // hex-decoded here.
            byte[] hexAesKey = RSATools.rsaDecrypt(params.getString("key"));
            byte[] iv = Hex.decode(params.getString("iv"));
            JSONObject ret = authManager.buildRetMsg(0);
            // The random check above runs first, so a renewal never starts without a matching
            // announced random; renewWorkRSAKey's result goes under data.
            ret.put("data", RSATools.renewWorkRSAKey(Utils.getSecurityPath(), hexAesKey, iv));
            return ret;
        } catch (Exception e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SyncServiceImpl.class.getName()));
            return authManager.buildRetMsg(Constants.ERROR_KEY_RENEWAL_FAIL);
        }
    }
}
