/*
 * Handles the v1 sync and download rule writes and controls, plus the rule-name check. Saves go
 * through saveSyncRule or saveDownloadRule. These parse the params, reject a name another rule
 * holds via nameTaken, then hand the rule to the manager's add or modify. Per-rule calls go
 * through withRuleId, or through withTask when the task must exist and not be marked for deletion.
 * operate then picks the action from params.operate, and whenStopped guards the actions that need
 * a stopped rule.
 */
package com.i2.dto.jsonrpc;

import com.alibaba.fastjson.JSONObject;
import com.i2.dto.Constants;
import com.i2.dto.download.DownloadManager;
import com.i2.dto.download.DownloadTask;
import com.i2.dto.model.DownloadRule;
import com.i2.dto.model.SyncRule;
import com.i2.dto.sync.SyncTask;
import com.i2.dto.sync.SyncTaskManager;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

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

    /**
     * A manager's int result and this class's own check codes become the same reply object here.
     */
    private static JSONObject ret(int code) {
        return AuthManager.getInstance().buildRetMsg(code);
    }

    /**
     * True when a sync or download rule other than ruleId already has this name.
     */
    static boolean nameTaken(String ruleName, String ruleId) {
        // Sync rules are found by a single name lookup in SyncTaskManager.
        SyncTask syncTask = SyncTaskManager.getInstance().getTaskByRuleName(ruleName);
        // A match with the same ruleId is the rule itself, so modifying a rule while keeping its
        // name is not a clash.
        if (syncTask != null && !syncTask.getRule().getRuleId().equals(ruleId)) {
            return true;
        }
        // Download rules are scanned one by one, skipping tasks marked for deletion.
        for (DownloadTask task : DownloadManager.getInstance().getTasks()) {
            if (!task.isToDelete() && ruleName.equals(task.getRule().getRuleName())
                    && !task.getRule().getRuleId().equals(ruleId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses params as a sync rule and, unless another rule has its name, answers save's code for it.
     */
    private static JSONObject saveSyncRule(JSONObject params, ToIntFunction<SyncRule> save) {
        SyncRule rule;
        try {
            // Any RuntimeException the parser throws becomes the parameter error code, and only
            // its message is logged.
            rule = SyncRuleParser.parse(params);
        } catch (RuntimeException e) {
            logger.error("wrong sync rule: {}", e.getMessage());
            return ret(Constants.ERROR_SYNRULE_PARAM_WRONG);
        }
        // Checked after parsing and before save, so a duplicate name never reaches the manager.
        // Passing the parsed ruleId lets a modify keep its own name.
        if (nameTaken(rule.getRuleName(), rule.getRuleId())) {
            return ret(Constants.ERROR_RULE_NAME_EXIST);
        }
        // Whatever code the manager returns is wrapped unchanged.
        return ret(save.applyAsInt(rule));
    }

    /**
     * Parses params as a download rule and, unless another rule has its name, answers save's code for it.
     */
    private static JSONObject saveDownloadRule(JSONObject params, ToIntFunction<DownloadRule> save) {
        DownloadRule rule;
        try {
            // Same flow as saveSyncRule, but with the download parser and the download parameter
            // error code.
            rule = DownloadRuleParser.parse(params);
        } catch (RuntimeException e) {
            logger.error("wrong download rule: {}", e.getMessage());
            return ret(Constants.ERROR_DOWNRULE_PARAM_WRONG);
        }
        if (nameTaken(rule.getRuleName(), rule.getRuleId())) {
            return ret(Constants.ERROR_RULE_NAME_EXIST);
        }
        return ret(save.applyAsInt(rule));
    }

    /**
     * ERROR_TASK_WRONGID without params.ruleId, else call's reply for it.
     */
    private static JSONObject withRuleId(JSONObject params, Function<String, JSONObject> call) {
        String ruleId = params.getString("ruleId");
        if (StringUtils.isBlank(ruleId)) {
            return ret(Constants.ERROR_TASK_WRONGID);
        }
        return call.apply(ruleId);
    }

    /**
     * As withRuleId, with ERROR_TASK_NOEXIST when getTask has no task of the rule or it is to be
     * deleted; call gets the ruleId and the task.
     */
    private static <T> JSONObject withTask(JSONObject params, Function<String, T> getTask, Predicate<T> toDelete,
            BiFunction<String, T, JSONObject> call) {
        // Built on withRuleId, so a blank id is reported before any task lookup.
        return withRuleId(params, ruleId -> {
            T task = getTask.apply(ruleId);
            // A task marked for deletion is answered as if it did not exist.
            if (task == null || toDelete.test(task)) {
                return ret(Constants.ERROR_TASK_NOEXIST);
            }
            return call.apply(ruleId, task);
        });
    }

    /**
     * params.operate on a rule that exists: start, stop, retry, enable or disable; paramWrongCode
     * for any other value.
     */
    private static JSONObject operate(JSONObject params, int paramWrongCode, IntSupplier start, IntSupplier stop,
            IntSupplier retry, IntConsumer setEnable) {
        // A null operate would make the String switch throw NullPointerException. As the empty
        // string it falls to the default code.
        String operate = StringUtils.defaultString(params.getString("operate"));
        switch (operate) {
            case OP_START:
                // The suppliers are invoked only in their own branch, so each call reaches the
                // manager only for the chosen operation.
                return ret(start.getAsInt());
            case OP_STOP:
                return ret(stop.getAsInt());
            case OP_RETRY:
                return ret(retry.getAsInt());
            case OP_ENABLE:
            case OP_DISABLE:
                // enable maps to 1 and disable to 0 on the task's rule. The reply is 0 without
                // consulting the manager.
                setEnable.accept(OP_ENABLE.equals(operate) ? 1 : 0);
                return ret(0);
            default:
                return ret(paramWrongCode);
        }
    }

    /**
     * ERROR_TASK_RUNNING unless the rule is stopped (status 0); otherwise runs action and gives 0.
     */
    private static int whenStopped(int status, Runnable action) {
        // Only status 0 counts as stopped. Any other status, for example 2, gives
        // ERROR_TASK_RUNNING and the action does not run.
        if (status != 0) {
            return Constants.ERROR_TASK_RUNNING;
        }
        action.run();
        return 0;
    }

    /**
     * The fields of a task status's getStatusJsonString beside "error".
     */
    private static JSONObject statusReply(String statusJson) {
        // putAll runs last, so ret(0)'s "error" key overrides any same-named key in the status
        // JSON.
        JSONObject reply = JSONObject.parseObject(statusJson);
        reply.putAll(ret(0));
        return reply;
    }

    public static JSONObject addSyncRule(JSONObject params) {
        return saveSyncRule(params, rule -> SyncTaskManager.getInstance().addTask(rule));
    }

    public static JSONObject modifySyncRule(JSONObject params) {
        return saveSyncRule(params, rule -> SyncTaskManager.getInstance().modifyTask(rule));
    }

    public static JSONObject delSyncRule(JSONObject params) {
        return withRuleId(params, ruleId -> ret(SyncTaskManager.getInstance().delTask(ruleId)));
    }

    /**
     * params.operate: start, stop, retry (the files of the fail table, with the rule stopped),
     * enable or disable (whether the schedule may start it).
     */
    public static JSONObject operateSyncRule(JSONObject params) {
        SyncTaskManager manager = SyncTaskManager.getInstance();
        // The task is looked up once by withTask and captured by the lambdas. retry and enable act
        // on that instance, while start and stop go back to the manager by ruleId.
        return withTask(params, manager::getTask, SyncTask::isToDelete, (ruleId, task) -> operate(params,
                Constants.ERROR_SYNRULE_PARAM_WRONG, () -> manager.startTask(ruleId), () -> manager.stopTask(ruleId),
                () -> whenStopped(task.getStatus().getStatus(), task::tranFailFile),
                enable -> task.getRule().setEnable(enable)));
    }

    /**
     * The reply holds SyncTaskStatus.getStatusJsonString's fields beside "error".
     */
    public static JSONObject syncRuleStatus(JSONObject params) {
        return withTask(params, SyncTaskManager.getInstance()::getTask, SyncTask::isToDelete,
                (ruleId, task) -> statusReply(task.getStatus().getStatusJsonString(task.getRule())));
    }

    /**
     * Deletes (or, for orphan=1 rules, confirms the deletion of) the target files the last compare
     * found without a source; the rule must be stopped.
     */
    public static JSONObject deleteOrphans(JSONObject params) {
        // The orphan processing starts only when the rule's status is 0. Otherwise
        // ERROR_TASK_RUNNING is answered.
        return withTask(params, SyncTaskManager.getInstance()::getTask, SyncTask::isToDelete,
                (ruleId, task) -> ret(whenStopped(task.getStatus().getStatus(), task::startOrphanProcessing)));
    }

    /**
     * 3336 when a sync or download rule (other than params.ruleId, if given) has params.ruleName.
     */
    public static JSONObject existRuleName(JSONObject params) {
        String ruleName = params.getString("ruleName");
        if (StringUtils.isBlank(ruleName)) {
            return ret(Constants.ERROR_SYNRULE_PARAM_WRONG);
        }
        // Without params.ruleId the empty string is compared, so a rule holding the name counts as
        // taken unless its own id is empty.
        return ret(nameTaken(ruleName, StringUtils.defaultString(params.getString("ruleId")))
                ? Constants.ERROR_RULE_NAME_EXIST : 0);
    }

    public static JSONObject addDownloadRule(JSONObject params) {
        return saveDownloadRule(params, rule -> DownloadManager.getInstance().addTask(rule));
    }

    public static JSONObject modifyDownloadRule(JSONObject params) {
        return saveDownloadRule(params, rule -> DownloadManager.getInstance().modifyTask(rule));
    }

    public static JSONObject delDownloadRule(JSONObject params) {
        return withRuleId(params, ruleId -> ret(DownloadManager.getInstance().delTask(ruleId)));
    }

    /**
     * The same operate values as syncrule_operate_v1; retry downloads the fail table's files.
     */
    public static JSONObject operateDownloadRule(JSONObject params) {
        DownloadManager manager = DownloadManager.getInstance();
        // Same shape as operateSyncRule, with the download parameter code and downFailFile as the
        // retry action.
        return withTask(params, manager::getTask, DownloadTask::isToDelete, (ruleId, task) -> operate(params,
                Constants.ERROR_DOWNRULE_PARAM_WRONG, () -> manager.startTask(ruleId), () -> manager.stopTask(ruleId),
                () -> whenStopped(task.getStatus().getStatus(), task::downFailFile),
                enable -> task.getRule().setEnable(enable)));
    }

    /**
     * The reply holds DownloadTaskStatus.getStatusJsonString's fields beside "error".
     */
    public static JSONObject downloadRuleStatus(JSONObject params) {
        return withTask(params, DownloadManager.getInstance()::getTask, DownloadTask::isToDelete,
                (ruleId, task) -> statusReply(task.getStatus().getStatusJsonString(task.getRule())));
    }
}
