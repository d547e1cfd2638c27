package com.i2.dto.jsonrpc;

import com.alibaba.fastjson.JSONObject;
import com.i2.dto.Constants;
import com.i2.dto.download.DownloadManager;
import com.i2.dto.download.DownloadTask;
import com.i2.dto.model.DownloadRule;
import com.i2.dto.model.SyncRule;
import com.i2.dto.sync.SyncTask;
import com.i2.dto.sync.SyncTaskManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The v1 sync and download rule calls: rules are parsed by SyncRuleParser / DownloadRuleParser and
 * handed to SyncTaskManager / DownloadManager, whose codes (3010-3013) are answered as they are.
 * Every reply is AuthManager's {"error": -code}.
 */
public final class V1RuleService {
    private static final Logger logger = LogManager.getLogger(V1RuleService.class.getName());

    /**
     * The operate values of syncrule_operate_v1 / downrule_operate_v1.
     */
    public static final String OP_START = "start";
    public static final String OP_STOP = "stop";
    public static final String OP_RETRY = "retry";
    public static final String OP_ENABLE = "enable";
    public static final String OP_DISABLE = "disable";

    private V1RuleService() {
    }

    private static JSONObject ret(int code) {
        return AuthManager.getInstance().buildRetMsg(code);
    }

    /**
     * True when a sync or download rule other than ruleId already has this name.
     */
    static boolean nameTaken(String ruleName, String ruleId) {
        SyncTask syncTask = SyncTaskManager.getInstance().getTaskByRuleName(ruleName);
        if (syncTask != null && !syncTask.getRule().getRuleId().equals(ruleId)) {
            return true;
        }
        for (DownloadTask task : DownloadManager.getInstance().getTasks()) {
            if (!task.isToDelete() && ruleName.equals(task.getRule().getRuleName())
                    && !task.getRule().getRuleId().equals(ruleId)) {
                return true;
            }
        }
        return false;
    }

    private static SyncRule parseSyncRule(JSONObject params) {
        try {
            return SyncRuleParser.parse(params);
        } catch (RuntimeException e) {
            logger.error("wrong sync rule: {}", e.getMessage());
            return null;
        }
    }

    private static DownloadRule parseDownloadRule(JSONObject params) {
        try {
            return DownloadRuleParser.parse(params);
        } catch (RuntimeException e) {
            logger.error("wrong download rule: {}", e.getMessage());
            return null;
        }
    }

    public static JSONObject addSyncRule(JSONObject params) {
        SyncRule rule = parseSyncRule(params);
        if (rule == null) {
            return ret(Constants.ERROR_SYNRULE_PARAM_WRONG);
        }
        if (nameTaken(rule.getRuleName(), rule.getRuleId())) {
            return ret(Constants.ERROR_RULE_NAME_EXIST);
        }
        return ret(SyncTaskManager.getInstance().addTask(rule));
    }

    public static JSONObject modifySyncRule(JSONObject params) {
        SyncRule rule = parseSyncRule(params);
        if (rule == null) {
            return ret(Constants.ERROR_SYNRULE_PARAM_WRONG);
        }
        if (nameTaken(rule.getRuleName(), rule.getRuleId())) {
            return ret(Constants.ERROR_RULE_NAME_EXIST);
        }
        return ret(SyncTaskManager.getInstance().modifyTask(rule));
    }

    public static JSONObject delSyncRule(JSONObject params) {
        String ruleId = params.getString("ruleId");
        if (StringUtils.isBlank(ruleId)) {
            return ret(Constants.ERROR_TASK_WRONGID);
        }
        return ret(SyncTaskManager.getInstance().delTask(ruleId));
    }

    /**
     * params.operate: start, stop, retry (the files of the fail table, with the rule stopped),
     * enable or disable (whether the schedule may start it).
     */
    public static JSONObject operateSyncRule(JSONObject params) {
        String ruleId = params.getString("ruleId");
        if (StringUtils.isBlank(ruleId)) {
            return ret(Constants.ERROR_TASK_WRONGID);
        }
        SyncTaskManager manager = SyncTaskManager.getInstance();
        SyncTask task = manager.getTask(ruleId);
        if (task == null || task.isToDelete()) {
            return ret(Constants.ERROR_TASK_NOEXIST);
        }
        String operate = StringUtils.defaultString(params.getString("operate"));
        switch (operate) {
            case OP_START:
                return ret(manager.startTask(ruleId));
            case OP_STOP:
                return ret(manager.stopTask(ruleId));
            case OP_RETRY:
                if (task.getStatus().getStatus() != 0) {
                    return ret(Constants.ERROR_TASK_RUNNING);
                }
                task.tranFailFile();
                return ret(0);
            case OP_ENABLE:
            case OP_DISABLE:
                task.getRule().setEnable(OP_ENABLE.equals(operate) ? 1 : 0);
                return ret(0);
            default:
                return ret(Constants.ERROR_SYNRULE_PARAM_WRONG);
        }
    }

    /**
     * The reply holds SyncTaskStatus.getStatusJsonString's fields beside "error".
     */
    public static JSONObject syncRuleStatus(JSONObject params) {
        String ruleId = params.getString("ruleId");
        if (StringUtils.isBlank(ruleId)) {
            return ret(Constants.ERROR_TASK_WRONGID);
        }
        SyncTask task = SyncTaskManager.getInstance().getTask(ruleId);
        if (task == null || task.isToDelete()) {
            return ret(Constants.ERROR_TASK_NOEXIST);
        }
        JSONObject reply = JSONObject.parseObject(task.getStatus().getStatusJsonString(task.getRule()));
        reply.putAll(ret(0));
        return reply;
    }

    /**
     * Deletes (or, for orphan=1 rules, confirms the deletion of) the target files the last compare
     * found without a source; the rule must be stopped.
     */
    public static JSONObject deleteOrphans(JSONObject params) {
        String ruleId = params.getString("ruleId");
        if (StringUtils.isBlank(ruleId)) {
            return ret(Constants.ERROR_TASK_WRONGID);
        }
        SyncTask task = SyncTaskManager.getInstance().getTask(ruleId);
        if (task == null || task.isToDelete()) {
            return ret(Constants.ERROR_TASK_NOEXIST);
        }
        if (task.getStatus().getStatus() != 0) {
            return ret(Constants.ERROR_TASK_RUNNING);
        }
        task.startOrphanProcessing();
        return ret(0);
    }

    /**
     * 3336 when a sync or download rule (other than params.ruleId, if given) has params.ruleName.
     */
    public static JSONObject existRuleName(JSONObject params) {
        String ruleName = params.getString("ruleName");
        if (StringUtils.isBlank(ruleName)) {
            return ret(Constants.ERROR_SYNRULE_PARAM_WRONG);
        }
        return ret(nameTaken(ruleName, StringUtils.defaultString(params.getString("ruleId")))
                ? Constants.ERROR_RULE_NAME_EXIST : 0);
    }

    public static JSONObject addDownloadRule(JSONObject params) {
        DownloadRule rule = parseDownloadRule(params);
        if (rule == null) {
            return ret(Constants.ERROR_DOWNRULE_PARAM_WRONG);
        }
        if (nameTaken(rule.getRuleName(), rule.getRuleId())) {
            return ret(Constants.ERROR_RULE_NAME_EXIST);
        }
        return ret(DownloadManager.getInstance().addTask(rule));
    }

    public static JSONObject modifyDownloadRule(JSONObject params) {
        DownloadRule rule = parseDownloadRule(params);
        if (rule == null) {
            return ret(Constants.ERROR_DOWNRULE_PARAM_WRONG);
        }
        if (nameTaken(rule.getRuleName(), rule.getRuleId())) {
            return ret(Constants.ERROR_RULE_NAME_EXIST);
        }
        return ret(DownloadManager.getInstance().modifyTask(rule));
    }

    public static JSONObject delDownloadRule(JSONObject params) {
        String ruleId = params.getString("ruleId");
        if (StringUtils.isBlank(ruleId)) {
            return ret(Constants.ERROR_TASK_WRONGID);
        }
        return ret(DownloadManager.getInstance().delTask(ruleId));
    }

    /**
     * The same operate values as syncrule_operate_v1; retry downloads the fail table's files.
     */
    public static JSONObject operateDownloadRule(JSONObject params) {
        String ruleId = params.getString("ruleId");
        if (StringUtils.isBlank(ruleId)) {
            return ret(Constants.ERROR_TASK_WRONGID);
        }
        DownloadManager manager = DownloadManager.getInstance();
        DownloadTask task = manager.getTask(ruleId);
        if (task == null || task.isToDelete()) {
            return ret(Constants.ERROR_TASK_NOEXIST);
        }
        String operate = StringUtils.defaultString(params.getString("operate"));
        switch (operate) {
            case OP_START:
                return ret(manager.startTask(ruleId));
            case OP_STOP:
                return ret(manager.stopTask(ruleId));
            case OP_RETRY:
                if (task.getStatus().getStatus() != 0) {
                    return ret(Constants.ERROR_TASK_RUNNING);
                }
                task.downFailFile();
                return ret(0);
            case OP_ENABLE:
            case OP_DISABLE:
                task.getRule().setEnable(OP_ENABLE.equals(operate) ? 1 : 0);
                return ret(0);
            default:
                return ret(Constants.ERROR_DOWNRULE_PARAM_WRONG);
        }
    }

    /**
     * The reply holds DownloadTaskStatus.getStatusJsonString's fields beside "error".
     */
    public static JSONObject downloadRuleStatus(JSONObject params) {
        String ruleId = params.getString("ruleId");
        if (StringUtils.isBlank(ruleId)) {
            return ret(Constants.ERROR_TASK_WRONGID);
        }
        DownloadTask task = DownloadManager.getInstance().getTask(ruleId);
        if (task == null || task.isToDelete()) {
            return ret(Constants.ERROR_TASK_NOEXIST);
        }
        JSONObject reply = JSONObject.parseObject(task.getStatus().getStatusJsonString(task.getRule()));
        reply.putAll(ret(0));
        return reply;
    }
}
