/*
 * Serves the v2 JSON-RPC methods by checking the caller's token and then handing the params to one
 * static call of V2RuleCalls, V2QueryCalls or V2StorageCalls. Each public method only picks the
 * call and which "parameter wrong" code applies: sync rules, storage and query calls use the
 * sync-rule code, while download rules and snapshots use the download-rule code. Every call
 * funnels through the private call method, which turns the exceptions the helpers throw into error
 * replies built by AuthManager. The handler holds no state of its own beyond the shared
 * AuthManager singleton.
 */
package com.i2.dtov2.jsonrpc.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.i2.dto.Constants;
import com.i2.dto.jsonrpc.AuthManager;
import com.i2.dtov2.common.exception.InvalidEncryptPassException;
import com.i2.dtov2.common.exception.MissingParameterException;
import com.i2.dtov2.common.exception.ParamOutOfRangeException;
import com.i2.dtov2.common.exception.RuleAlreadyExistsException;
import com.i2.dtov2.common.exception.RuleNotExistsException;
import com.i2.dtov2.common.exception.RuleStatusException;
import com.i2.dtov2.mode.rule.DownloadRule;
import com.i2.dtov2.mode.rule.SyncRule;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The v2 JSON-RPC methods, served by JRpcServer beside SyncService. Every call needs a valid token
 * in params.token; replies carry {"error": -code}, 0 on success. The work is done by V2RuleCalls,
 * V2QueryCalls and V2StorageCalls; the exceptions they throw become the codes below.
 */
public class JsonRpcHandlerImpl implements JsonRpcHandler {
    private static final Logger logger = LogManager.getLogger(JsonRpcHandlerImpl.class.getName());

    /**
     * One AuthManager serves both jobs here: it validates params.token and builds every reply,
     * success or error.
     */
    private final AuthManager authManager = AuthManager.getInstance();

    /**
     * The work of one call.
     */
    private interface Call {
        /**
         * The body may throw any exception, checked or not, because call maps each kind to an
         * error code and nothing escapes to the RPC server.
         */
        JSON run(JSONObject params) throws Exception;
    }

    /**
     * Checks the token and runs call. A rule that does not exist answers ERROR_TASK_NOEXIST, one
     * that exists ERROR_TASK_EXIST, one running ERROR_TASK_RUNNING, one already stopped
     * ERROR_TASK_STOPPED, missing or wrong parameters paramWrongCode, a key that cannot be
     * decrypted ERROR_INVALID_ENCRYPT_PASS, anything else ERROR_UNKNOWN.
     */
    private JSON call(JSONObject params, int paramWrongCode, Call call) {
        // The token is checked before the body runs, so an invalid token never changes a rule or
        // touches a storage.
        if (!authManager.tokenValidate(params)) {
            return authManager.buildRetMsg(Constants.ERROR_RPC_INVALID_TOKEN);
        }
        try {
            return call.run(params);
        } catch (RuleNotExistsException e) {
            logger.warn(e.getMessage());
            return authManager.buildRetMsg(Constants.ERROR_TASK_NOEXIST);
        } catch (RuleAlreadyExistsException e) {
            logger.warn(e.getMessage());
            return authManager.buildRetMsg(Constants.ERROR_TASK_EXIST);
        } catch (RuleStatusException e) {
            logger.warn("rule status: {}", e.getCode());
            // RuleStatusException carries the rule's state in its code: 0 answers
            // ERROR_TASK_RUNNING, and any other value, for example 1, answers ERROR_TASK_STOPPED.
            return authManager.buildRetMsg(e.getCode() == 0 ? Constants.ERROR_TASK_RUNNING : Constants.ERROR_TASK_STOPPED);
        } catch (MissingParameterException | ParamOutOfRangeException | JSONException | NumberFormatException e) {
            logger.warn("wrong parameter: {}", e.getMessage());
            return authManager.buildRetMsg(paramWrongCode);
        } catch (InvalidEncryptPassException e) {
            logger.warn("invalid encrypt pass: {}", e.getMessage());
            return authManager.buildRetMsg(Constants.ERROR_INVALID_ENCRYPT_PASS);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return authManager.buildRetMsg(Constants.ERROR_UNKNOWN);
        }
    }

    /**
     * Used by the sync-rule methods and also by the storage and query methods that have no rule
     * type, so their bad input answers ERROR_SYNRULE_PARAM_WRONG.
     */
    private JSON sync(JSONObject params, Call call) {
        return call(params, Constants.ERROR_SYNRULE_PARAM_WRONG, call);
    }

    /**
     * Used by the download-rule methods and getSnapshotList, so their bad input answers
     * ERROR_DOWNRULE_PARAM_WRONG.
     */
    private JSON down(JSONObject params, Call call) {
        return call(params, Constants.ERROR_DOWNRULE_PARAM_WRONG, call);
    }

    @Override
    public JSON syncrule_add(JSONObject params) {
        // The class argument makes V2RuleCalls parse the params as a SyncRule and accept only ids
        // of sync rules.
        return sync(params, p -> V2RuleCalls.add(p, SyncRule.class));
    }

    @Override
    public JSON syncrule_modify(JSONObject params) {
        return sync(params, p -> V2RuleCalls.modify(p, SyncRule.class));
    }

    @Override
    public JSON syncrule_del(JSONObject params) {
        return sync(params, p -> V2RuleCalls.del(p, SyncRule.class));
    }

    @Override
    public JSON syncrule_operate(JSONObject params) {
        return sync(params, p -> V2RuleCalls.operate(p, SyncRule.class));
    }

    @Override
    public JSON syncrule_getstatus(JSONObject params) {
        return sync(params, p -> V2RuleCalls.status(p, SyncRule.class));
    }

    /**
     * readDir is a storage call, yet its bad input still answers the sync-rule code.
     */
    @Override
    public JSON readDir(JSONObject params) {
        return sync(params, V2StorageCalls::readDir);
    }

    @Override
    public Object downrule_add(JSONObject params) {
        // The same rule calls as the sync methods, but typed to DownloadRule: a sync rule's id
        // answers ERROR_TASK_NOEXIST here.
        return down(params, p -> V2RuleCalls.add(p, DownloadRule.class));
    }

    @Override
    public Object downrule_modify(JSONObject params) {
        return down(params, p -> V2RuleCalls.modify(p, DownloadRule.class));
    }

    @Override
    public Object downrule_del(JSONObject params) {
        return down(params, p -> V2RuleCalls.del(p, DownloadRule.class));
    }

    @Override
    public Object downrule_operate(JSONObject params) {
        return down(params, p -> V2RuleCalls.operate(p, DownloadRule.class));
    }

    @Override
    public Object downrule_getstatus(JSONObject params) {
        return down(params, p -> V2RuleCalls.status(p, DownloadRule.class));
    }

    @Override
    public JSON getArchiveNote(JSONObject params) {
        return sync(params, V2QueryCalls::archiveNotes);
    }

    @Override
    public JSON read_obj_and_dir(JSONObject params) {
        return sync(params, V2StorageCalls::readObjAndDir);
    }

    @Override
    public JSON getCmpResult(JSONObject params) {
        return sync(params, V2QueryCalls::compareResults);
    }

    @Override
    public JSON getFileCountInDB(JSONObject params) {
        return sync(params, V2QueryCalls::fileCount);
    }

    @Override
    public JSON getFilelistInDB(JSONObject params) {
        return sync(params, V2QueryCalls::fileList);
    }

    @Override
    public Object syncrule_orphan_del(JSONObject params) {
        // Needs the id of a sync rule; a download rule's id answers ERROR_TASK_NOEXIST.
        return sync(params, V2RuleCalls::deleteOrphans);
    }

    @Override
    public Object testUserMetaSupport(JSONObject params) {
        return sync(params, V2StorageCalls::testUserMetaSupport);
    }

    @Override
    public JSON modifyStorageClass(JSONObject params) {
        return sync(params, V2StorageCalls::modifyStorageClass);
    }

    @Override
    public JSON getDirectColdAccessConfiguration(JSONObject params) {
        return sync(params, V2StorageCalls::getDirectColdAccess);
    }

    @Override
    public JSON setDirectColdAccessConfiguration(JSONObject params) {
        return sync(params, V2StorageCalls::setDirectColdAccess);
    }

    @Override
    public JSON getBucketLifecycRule(JSONObject params) {
        return sync(params, V2StorageCalls::getLifecycleRules);
    }

    @Override
    public JSON modifyBucketLifecycRule(JSONObject params) {
        // false asks setLifecycleRule to replace an existing bucket rule rather than add one.
        return sync(params, p -> V2StorageCalls.setLifecycleRule(p, false));
    }

    @Override
    public JSON addBucketLifecycRule(JSONObject params) {
        // true asks setLifecycleRule to add the bucket rule as new.
        return sync(params, p -> V2StorageCalls.setLifecycleRule(p, true));
    }

    @Override
    public JSON enableBucketLifecycRule(JSONObject params) {
        return sync(params, V2StorageCalls::enableLifecycleRules);
    }

    @Override
    public JSON delBucketLifecycRule(JSONObject params) {
        return sync(params, V2StorageCalls::deleteLifecycleRules);
    }

    @Override
    public JSON getHostTraffic(JSONObject params) {
        return sync(params, V2QueryCalls::hostTraffic);
    }

    @Override
    public Object revertFile(JSONObject params) {
        // The reply comes back as soon as the revert thread is started, not when the files are
        // back.
        return sync(params, V2StorageCalls::revertFile);
    }

    @Override
    public Object getRevertRecord(JSONObject params) {
        return sync(params, V2QueryCalls::revertRecords);
    }

    @Override
    public Object syncStorage(JSONObject params) {
        return sync(params, V2StorageCalls::syncStorage);
    }

    @Override
    public Object deleteBakdata(JSONObject params) {
        return sync(params, V2StorageCalls::deleteBackupData);
    }

    @Override
    public Object getSourceDate(JSONObject params) {
        return sync(params, V2QueryCalls::sourceDates);
    }

    @Override
    public JSON getSnapshotList(JSONObject params) {
        // Snapshots exist only for download rules, so a missing or wrong ruleId is reported with
        // the download-rule code.
        return down(params, V2RuleCalls::snapshots);
    }
}
