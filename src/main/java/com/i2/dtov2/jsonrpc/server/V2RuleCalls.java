/*
 * Handles the rule calls (add, modify, delete, operate, status) for both rule classes, plus orphan
 * deletion and zfs snapshot listing, all through the RuleManager singleton. parse checks a rule
 * given as JSON before it is stored. existing fetches a cached rule and checks its class, so a
 * call typed to one rule class never acts on the other. loadFromEtcd runs first where a stopped
 * rule may have left the cache in cluster mode. Failures are thrown as the v2 exceptions, and
 * JsonRpcHandlerImpl turns them into codes. The package-level helpers ret, parse and existing are
 * shared with V2QueryCalls and V2StorageCalls.
 */
package com.i2.dtov2.jsonrpc.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.i2.dto.jsonrpc.AuthManager;
import com.i2.dto.security.RSATools;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.common.exception.InvalidEncryptPassException;
import com.i2.dtov2.common.exception.MissingParameterException;
import com.i2.dtov2.common.exception.ParamOutOfRangeException;
import com.i2.dtov2.common.exception.RuleAlreadyExistsException;
import com.i2.dtov2.common.exception.RuleNotExistsException;
import com.i2.dtov2.data.dao.OrphanFileDao;
import com.i2.dtov2.manager.RuleManager;
import com.i2.dtov2.mode.OrphanFile;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.dtov2.mode.rule.DownloadRule;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.mode.rule.SyncRule;
import com.i2.dtov2.storage.operator.StorageOperator;
import com.i2.dtov2.storage.operator.StorageOperatorPool;
import com.i2.util.Utils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The v2 rule calls through RuleManager. A rule comes as the JSON of its bean (the form
 * EtcdUtils.putRule stores and RuleManager.loadRuleFromEtcdById reads back): ruleId, name,
 * srcStorage and targetStorage (StorageConfig), source and dest (paths at the same index, "bucket:/path"
 * on an object storage), policyType and policyStr, compareType and the other BaseRule fields.
 * A sync rule runs local or object storage to storage, a download rule the other way; both run as
 * the DownloadTask job.
 */
public final class V2RuleCalls {
    private static final Logger logger = LogManager.getLogger(V2RuleCalls.class.getName());

    private V2RuleCalls() {
    }

    /**
     * Every reply of the three call classes starts from this message; 0 is success, and callers
     * add their own fields to it.
     */
    static JSONObject ret(int code) {
        return AuthManager.getInstance().buildRetMsg(code);
    }

    /**
     * The rule of params as a bean of type. The job reads dest at each index of source, so both
     * must be given with the same length, and it records exList (empty for none); the key, when
     * given, must decrypt.
     */
    static BaseRule parse(JSONObject params, Class<? extends BaseRule> type) {
        // fastjson fills the bean by field name, so fields that are missing stay at their defaults
        // and the checks below must catch them.
        BaseRule rule = params.toJavaObject(type);
        if (StringUtils.isBlank(rule.getRuleId())) {
            throw new MissingParameterException("ruleId");
        }
        if (!hasType(rule.getSrcStorage()) || !hasType(rule.getTargetStorage())) {
            throw new MissingParameterException("srcStorage or targetStorage");
        }
        // Example: source ["a:/x"] with dest ["b:/y","b:/z"] fails, because the sizes 1 and 2
        // differ; an empty source fails even with an empty dest.
        if (rule.getSource() == null || rule.getSource().isEmpty() || rule.getDest() == null
                || rule.getDest().size() != rule.getSource().size()) {
            throw new MissingParameterException("source or dest");
        }
        // Only a missing exList is rejected; an empty list passes and means no exclusions.
        if (rule.getExList() == null) {
            throw new MissingParameterException("exList");
        }
        // The range is inclusive at both ends: a policyType equal to SCHEDULER_TYPE_MANUALLY or
        // SCHEDULER_TYPE_CYCLE passes.
        if (rule.getPolicyType() < DtoConstant.SCHEDULER_TYPE_MANUALLY || rule.getPolicyType() > DtoConstant.SCHEDULER_TYPE_CYCLE) {
            throw new ParamOutOfRangeException("policyType " + rule.getPolicyType());
        }
        if (StringUtils.isNotBlank(rule.getEncryptPass())) {
            try {
                // The key is decrypted only to prove it can be; the plain value is thrown away and
                // the rule keeps the encrypted one.
                RSATools.rsaDecrypt(rule.getEncryptPass());
            } catch (Exception e) {
                throw new InvalidEncryptPassException(e.getMessage());
            }
        }
        return rule;
    }

    private static boolean hasType(StorageConfig storage) {
        return storage != null && StringUtils.isNotBlank(storage.getStorageType());
    }

    /**
     * The rule params.ruleId, which must be one of type.
     */
    static BaseRule existing(JSONObject params, Class<? extends BaseRule> type) {
        String ruleId = params.getString("ruleId");
        if (StringUtils.isBlank(ruleId)) {
            throw new MissingParameterException("ruleId");
        }
        BaseRule rule = RuleManager.getInstance().getRule(ruleId);
        // isInstance is false for null, so an id that is not cached and an id of the other rule
        // class both throw RuleNotExistsException; for example downrule_del with a sync rule's id
        // answers ERROR_TASK_NOEXIST.
        if (!type.isInstance(rule)) {
            throw new RuleNotExistsException("The rule id {" + ruleId + " } not exists");
        }
        return rule;
    }

    /**
     * In cluster mode RuleManager.stopRule drops a stopped rule from the cache: the rule
     * params.ruleId is cached again from etcd when it is not there.
     */
    private static void loadFromEtcd(JSONObject params) throws Exception {
        String ruleId = params.getString("ruleId");
        // The reload happens only in cluster mode and only when the cache misses, so a cached rule
        // is never overwritten from etcd.
        if (Utils.isCluster() && StringUtils.isNotBlank(ruleId) && RuleManager.getInstance().getRule(ruleId) == null) {
            RuleManager.getInstance().loadRuleFromEtcdById(ruleId);
        }
    }

    public static JSON add(JSONObject params, Class<? extends BaseRule> type) throws Exception {
        // The params are validated before the duplicate check, so malformed params answer the
        // parameter code even when the id is taken.
        BaseRule rule = parse(params, type);
        if (RuleManager.getInstance().getRule(rule.getRuleId()) != null) {
            throw new RuleAlreadyExistsException("The rule id {" + rule.getRuleId() + " } already exists");
        }
        RuleManager.getInstance().addRule(rule);
        return ret(0);
    }

    /**
     * Replaces a stopped rule; its scan and transfer caches are dropped (RuleManager.modifyRule).
     */
    public static JSON modify(JSONObject params, Class<? extends BaseRule> type) throws Exception {
        BaseRule rule = parse(params, type);
        // The reload must come before existing, or a stopped rule dropped from the cache in
        // cluster mode would answer ERROR_TASK_NOEXIST.
        loadFromEtcd(params);
        // Run only for its check: the id must name a cached rule of this class. The new bean from
        // parse is the one stored.
        existing(params, type);
        RuleManager.getInstance().modifyRule(rule);
        return ret(0);
    }

    public static JSON del(JSONObject params, Class<? extends BaseRule> type) throws Exception {
        loadFromEtcd(params);
        BaseRule rule = existing(params, type);
        RuleManager.getInstance().delRule(rule.getRuleId());
        return ret(0);
    }

    /**
     * params.operate, a DtoConstant RPC_OPERATE_COMMAND: 0 stop, 1 start (a run after a stop goes
     * on from its caches, as DownloadTask decides), 2 continue, 3 transfer the failed files again,
     * 4 disable, 5 enable.
     */
    public static JSON operate(JSONObject params, Class<? extends BaseRule> type) throws Exception {
        // getIntValue yields 0 when operate is absent, which is the stop command, so the
        // containsKey check below is what keeps a missing operate from stopping the rule.
        int operate = params.getIntValue("operate");
        // Only the three start commands (start, continue, retry failed) may need a rule dropped
        // from the cache; stop, disable and enable act on cached rules only.
        if (operate >= DtoConstant.RPC_OPERATE_COMMAND_START_FROM_BEGINNING && operate <= DtoConstant.RPC_OPERATE_COMMAND_TRAN_FAIL_FILE) {
            loadFromEtcd(params);
        }
        // The rule is checked before operate, so an unknown rule is reported even when operate is
        // also missing.
        BaseRule rule = existing(params, type);
        if (!params.containsKey("operate")) {
            throw new MissingParameterException("operate");
        }
        RuleManager manager = RuleManager.getInstance();
        switch (operate) {
            case DtoConstant.RPC_OPERATE_COMMAND_STOP:
                manager.stopRule(rule.getRuleId());
                break;
            case DtoConstant.RPC_OPERATE_COMMAND_START_FROM_BEGINNING:
                manager.startRule(rule.getRuleId(), DtoConstant.START_FLAG_START);
                break;
            case DtoConstant.RPC_OPERATE_COMMAND_CONTINUE:
                manager.startRule(rule.getRuleId(), DtoConstant.START_FLAG_CONTINUE);
                break;
            case DtoConstant.RPC_OPERATE_COMMAND_TRAN_FAIL_FILE:
                manager.startRule(rule.getRuleId(), DtoConstant.START_FLAG_RETRY);
                break;
            case DtoConstant.RPC_OPERATE_COMMAND_DISABLE:
                manager.enableOrDisableRule(rule.getRuleId(), 0);
                break;
            case DtoConstant.RPC_OPERATE_COMMAND_ENABLE:
                manager.enableOrDisableRule(rule.getRuleId(), 1);
                break;
            default:
                // A value outside the six commands, for example 7, throws ParamOutOfRangeException
                // and answers the rule class's parameter code.
                throw new ParamOutOfRangeException("operate " + operate);
        }
        return ret(0);
    }

    /**
     * "data": the RuleStatus of each rule whose id is in params.ruleId (ids may be joined), or of
     * every rule of the type without one. In cluster mode a rule not in the cache is read from etcd.
     */
    public static JSON status(JSONObject params, Class<? extends BaseRule> type) throws Exception {
        String ruleIds = params.getString("ruleId");
        String json;
        if (StringUtils.isBlank(ruleIds)) {
            // The rule class becomes RuleManager's kind: 0 for SyncRule, 1 for anything else.
            json = RuleManager.getInstance().getAllRuleStatusJson(type == SyncRule.class ? 0 : 1);
        } else {
            json = RuleManager.getInstance().getRuleStatusById(ruleIds);
            // "[]" means none of the ids was cached; in cluster mode etcd is then asked, with the
            // whole id string.
            if (Utils.isCluster() && "[]".equals(json)) {
                json = RuleManager.getInstance().getRuleStatusByIdFromEtcd(RuleManager.getInstance().getRuleFromEtcdById(ruleIds));
            }
        }
        JSONObject reply = ret(0);
        // The manager returns text, parsed here so "data" is a real JSON array.
        reply.put("data", JSON.parseArray(json));
        return reply;
    }

    /**
     * Deletes from the target the orphan files the last run of the sync rule recorded (its orphan
     * 1, "delete after confirmation"), counting them in the status's orphanTotal and
     * orphanProcessed: "total" and "deleted".
     */
    public static JSON deleteOrphans(JSONObject params) {
        BaseRule rule = existing(params, SyncRule.class);
        List<OrphanFile> files = OrphanFileDao.getInstance().getListByLastExecId(rule.getRuleId());
        RuleStatus status = rule.getStatus();
        // Both counters are reset before the loop, so someone reading the status during the
        // deletion sees this pass's progress from 0 up to total.
        status.getOrphanTotal().set(files.size());
        status.getOrphanProcessed().set(0);
        int deleted = 0;
        // The operator comes from the pool and goes back in finally, even when the loop throws.
        StorageOperator operator = StorageOperatorPool.getInstance().getStorageOperator(rule.getTargetStorage());
        try {
            for (OrphanFile file : files) {
                // dir is "bucket:/" and the listed directory, as ScanOrphanFileThread records it
                String[] bucketAndDir = file.getDir().split(DtoConstant.FILE_PATH_SPLICE, 2);
                // The split is limited to 2, so the separator may appear again inside the
                // directory. Example: with a dir of "b" + separator + "x/" and file "f", the key
                // deleted is "x/f" in bucket "b". A dir without the separator gives an empty
                // directory.
                String dir = bucketAndDir.length > 1 ? bucketAndDir[1] : "";
                try {
                    operator.deleteFile(bucketAndDir[0], dir + file.getFileName());
                    deleted++;
                } catch (Exception e) {
                    logger.error("{}failed to delete orphan {}{}", rule.getLogPrefix(), file.getDir(), file.getFileName(), e);
                }
                // processed counts tried files, not deleted ones, so it always ends at total while
                // "deleted" may be lower.
                status.getOrphanProcessed().incrementAndGet();
            }
        } finally {
            StorageOperatorPool.getInstance().putStorageOperator(operator);
        }
        JSONObject reply = ret(0);
        reply.put("total", files.size());
        reply.put("deleted", deleted);
        return reply;
    }

    /**
     * The zfs snapshots the download rule params.ruleId took of each file system of its fsMap
     * (DownloadTask: dataset = the value without its first character): "data" {key: [names]}.
     */
    public static JSON snapshots(JSONObject params) throws Exception {
        DownloadRule rule = (DownloadRule) existing(params, DownloadRule.class);
        JSONObject data = new JSONObject();
        // A rule without fsMap answers an empty "data" object.
        if (rule.getFsMap() != null) {
            for (Map.Entry<String, String> entry : rule.getFsMap().entrySet()) {
                // -H prints names without a header line. substring(1) drops the first character of
                // the mapped value; an empty value throws, and the call answers ERROR_UNKNOWN.
                String[] cmd = new String[]{"zfs", "list", "-t", "snapshot", "-o", "name", entry.getValue().substring(1), "-H"};
                data.put(entry.getKey(), Utils.execCmd(cmd));
            }
        }
        JSONObject reply = ret(0);
        reply.put("data", data);
        return reply;
    }
}
