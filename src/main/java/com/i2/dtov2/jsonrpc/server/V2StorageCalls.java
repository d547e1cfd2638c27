package com.i2.dtov2.jsonrpc.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.i2.dto.Constants;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.common.exception.MissingParameterException;
import com.i2.dtov2.data.dao.StorageMessageDao;
import com.i2.dtov2.manager.RuleManager;
import com.i2.dtov2.mode.BucketLifecycleRule;
import com.i2.dtov2.mode.ListFileVO;
import com.i2.dtov2.mode.PageListFileRes;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.storage.operator.StorageOperator;
import com.i2.dtov2.storage.operator.StorageOperatorPool;
import com.i2.dtov2.tran.RevertFileThread;
import com.i2.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The v2 calls on a storage, through the StorageOperators: browsing, user-metadata probe, bucket
 * lifecycle rules, storage class, direct cold access, the storage registry, the agent's data backup
 * and the revert of archived files. The storage is given in the params as a StorageConfig
 * (storageType, endpoint, accesskey, secretkey in plain text, region, style, singer, partsize,
 * stoUuid), the bucket in "bucket".
 */
public final class V2StorageCalls {
    private static final Logger logger = LogManager.getLogger(V2StorageCalls.class.getName());

    /**
     * backup_data_&lt;timeStr&gt;, as DataBackupThread names the backup and DataRevertThread reads it.
     */
    private static final String BACKUP_PREFIX = "backup_data_";

    private V2StorageCalls() {
    }

    /**
     * The work of one call on an operator.
     */
    private interface Call {
        JSON run(StorageOperator operator);
    }

    /**
     * Runs call on an operator of storage. A storage with a stoUuid takes a pooled operator and
     * gives it back; one without gets an operator of its own, closed afterwards. A storage that
     * cannot be set up or refuses the call answers ERROR_CONNECT_STORAGE.
     */
    private static JSON onStorage(StorageConfig storage, Call call) {
        StorageOperatorPool pool = StorageOperatorPool.getInstance();
        boolean pooled = StringUtils.isNotBlank(storage.getStoUuid());
        if (!pooled) {
            storage.setStoUuid(UUID.randomUUID().toString());
        }
        StorageOperator operator = null;
        try {
            operator = pool.getStorageOperator(storage);
            return call.run(operator);
        } catch (RuntimeException e) {
            logger.error("storage {}: {}", storage, e.getMessage(), e);
            return V2RuleCalls.ret(Constants.ERROR_CONNECT_STORAGE);
        } finally {
            if (operator != null && pooled) {
                pool.putStorageOperator(operator);
            } else if (operator != null) {
                operator.close();
                pool.removeStorageOperatorFromCache(storage.getStoUuid());
            }
        }
    }

    private static StorageConfig storage(JSONObject params) {
        StorageConfig storage = params.toJavaObject(StorageConfig.class);
        if (StringUtils.isBlank(storage.getStorageType())) {
            throw new MissingParameterException("storageType");
        }
        return storage;
    }

    private static JSONObject page(PageListFileRes page) {
        JSONObject reply = V2RuleCalls.ret(0);
        reply.put("data", JSON.toJSON(page.getFiles()));
        reply.put("marker", page.getMarker());
        return reply;
    }

    /**
     * One page (params.marker) of a local directory params.path: "data" [{name, is_dir}], and the
     * "marker" of the next page. ERROR_DIR_NONEXIST when path is not a directory.
     */
    public static JSON readDir(JSONObject params) {
        String path = params.getString("path");
        if (StringUtils.isBlank(path) || !new File(path).isDirectory()) {
            return V2RuleCalls.ret(Constants.ERROR_DIR_NONEXIST);
        }
        StorageConfig local = new StorageConfig();
        local.setStorageType(DtoConstant.STORAGE_TYPE_LOCAL);
        local.setStoUuid(DtoConstant.LOCAL_FILE_SYSTEM_BUFFER_KEY);
        return onStorage(local, operator -> page(operator.listObjectByPage(DtoConstant.LOCAL_BUCKET, path, params.getString("marker"))));
    }

    /**
     * The buckets of the storage without params.bucket, else one page (params.marker) of its
     * directories and objects under params.path: "data" [{name, is_dir}], "marker" of the next page.
     */
    public static JSON readObjAndDir(JSONObject params) {
        String bucket = params.getString("bucket");
        return onStorage(storage(params), operator -> {
            if (StringUtils.isBlank(bucket)) {
                List<ListFileVO> buckets = new ArrayList<>();
                operator.getAllBucket().forEach(name -> buckets.add(new ListFileVO(name, true)));
                JSONObject reply = V2RuleCalls.ret(0);
                reply.put("data", JSON.toJSON(buckets));
                return reply;
            }
            return page(operator.listObjectByPage(bucket, StringUtils.defaultString(params.getString("path")),
                    params.getString("marker")));
        });
    }

    /**
     * Whether the storage keeps user metadata in params.bucket: 0, or
     * ERROR_STORAGE_UNSUPPORT_USERMETA.
     */
    public static JSON testUserMetaSupport(JSONObject params) {
        return onStorage(storage(params), operator -> V2RuleCalls.ret(
                operator.supportUserMetaData(params.getString("bucket")) ? 0 : Constants.ERROR_STORAGE_UNSUPPORT_USERMETA));
    }

    /**
     * Sets params.storage_class as the class of the object params.key of params.bucket.
     */
    public static JSON modifyStorageClass(JSONObject params) {
        return onStorage(storage(params), operator -> {
            operator.setStorageClass(params.getString("bucket"), params.getString("key"), params.getString("storage_class"));
            return V2RuleCalls.ret(0);
        });
    }

    /**
     * "status": Enabled or Disabled.
     */
    public static JSON getDirectColdAccess(JSONObject params) {
        return onStorage(storage(params), operator -> {
            JSONObject reply = V2RuleCalls.ret(0);
            reply.put("status", operator.getBucketDirectColdAccess(params.getString("bucket")) ? "Enabled" : "Disabled");
            return reply;
        });
    }

    /**
     * Sets direct cold access of the bucket to params.status (Enabled or Disabled).
     */
    public static JSON setDirectColdAccess(JSONObject params) {
        return onStorage(storage(params), operator -> {
            operator.setBucketDirectColdAccess(params.getString("bucket"), "Enabled".equalsIgnoreCase(params.getString("status")));
            return V2RuleCalls.ret(0);
        });
    }

    /**
     * "rules": the bucket's lifecycle rules as BucketLifecycleRule writes them.
     */
    public static JSON getLifecycleRules(JSONObject params) {
        return onStorage(storage(params), operator -> {
            JSONObject reply = V2RuleCalls.ret(0);
            reply.put("rules", JSON.toJSON(operator.getBucketLifecycleRules(params.getString("bucket"))));
            return reply;
        });
    }

    /**
     * Adds (create) or replaces params.rule, a BucketLifecycleRule, in the bucket.
     */
    public static JSON setLifecycleRule(JSONObject params, boolean create) {
        JSONObject json = params.getJSONObject("rule");
        if (json == null) {
            throw new MissingParameterException("rule");
        }
        BucketLifecycleRule rule = json.toJavaObject(BucketLifecycleRule.class);
        return onStorage(storage(params), operator -> {
            operator.setBucketLifecycleRule(rule, params.getString("bucket"), create);
            return V2RuleCalls.ret(0);
        });
    }

    private static List<String> ruleIds(JSONObject params) {
        JSONArray ids = params.getJSONArray("rule_ids");
        if (ids == null) {
            throw new MissingParameterException("rule_ids");
        }
        return ids.toJavaList(String.class);
    }

    /**
     * Enables (params.enabled true) or disables the rules params.rule_ids of the bucket.
     */
    public static JSON enableLifecycleRules(JSONObject params) {
        List<String> ids = ruleIds(params);
        return onStorage(storage(params), operator -> {
            operator.enableBucketLifecycleRule(params.getString("bucket"), ids, params.getBooleanValue("enabled"));
            return V2RuleCalls.ret(0);
        });
    }

    public static JSON deleteLifecycleRules(JSONObject params) {
        List<String> ids = ruleIds(params);
        return onStorage(storage(params), operator -> {
            operator.deleteLifecycleRule(params.getString("bucket"), ids);
            return V2RuleCalls.ret(0);
        });
    }

    /**
     * Writes the storage of the params into storage_message: an existing row of its stoUuid is
     * updated, and the rules on that storage take it (RuleManager.modifyRulesByStorageUuid, which
     * refuses while a rule runs, and then nothing is written); otherwise a row is inserted.
     */
    public static JSON syncStorage(JSONObject params) throws Exception {
        StorageConfig storage = storage(params);
        if (StringUtils.isBlank(storage.getStoUuid())) {
            throw new MissingParameterException("stoUuid");
        }
        StorageMessageDao dao = StorageMessageDao.getInstance();
        StorageConfig old = dao.getStorageByUuid(storage.getStoUuid());
        if (old == null) {
            dao.insertStorage(storage);
        } else {
            storage.setId(old.getId());
            RuleManager.getInstance().modifyRulesByStorageUuid(storage);
            dao.updateStorage(storage);
        }
        return V2RuleCalls.ret(0);
    }

    /**
     * Deletes the backup backup_data_&lt;params.timeStr&gt; under params.backupPath ("bucket:/dir/")
     * from the host's default storage (dtoreg.conf), as DataRevertThread finds it:
     * ERROR_NO_BACKUP_PATH without a backupPath, ERROR_DELETE_FILE when the storage refuses.
     */
    public static JSON deleteBackupData(JSONObject params) {
        String backupPath = params.getString("backupPath");
        if (StringUtils.isBlank(backupPath)) {
            return V2RuleCalls.ret(Constants.ERROR_NO_BACKUP_PATH);
        }
        String[] bucketAndKey = backupPath.split(DtoConstant.FILE_PATH_SPLICE);
        String key = (bucketAndKey.length > 1 ? bucketAndKey[1] : "") + BACKUP_PREFIX + params.getString("timeStr");
        return onStorage(FileUtil.getStorageConfigFromSyncConfig(), operator -> {
            try {
                operator.deleteFile(bucketAndKey[0], key);
                return V2RuleCalls.ret(0);
            } catch (Exception e) {
                logger.error("failed to delete backup {}:{}", bucketAndKey[0], key, e);
                return V2RuleCalls.ret(Constants.ERROR_DELETE_FILE);
            }
        });
    }

    /**
     * Starts the revert of the archive records params.ids (an array, or comma-separated) of the
     * year params.year; each gets a revert record in this year's revert database.
     */
    public static JSON revertFile(JSONObject params) {
        String year = params.getString("year");
        Object value = params.get("ids");
        if (StringUtils.isBlank(year) || value == null) {
            throw new MissingParameterException("year or ids");
        }
        List<Long> ids = new ArrayList<>();
        if (value instanceof List) {
            ids.addAll(params.getJSONArray("ids").toJavaList(Long.class));
        } else {
            for (String id : value.toString().split(",")) {
                ids.add(Long.parseLong(id.trim()));
            }
        }
        new Thread(new RevertFileThread(year, ids), "RevertFileThread-v2").start();
        return V2RuleCalls.ret(0);
    }
}
