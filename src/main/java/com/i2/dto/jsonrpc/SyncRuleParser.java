/*
 * Turns the params of the v1 sync rule add and modify calls into a SyncRule and throws for any
 * rule that could not run. The id and name go to the constructor. Every other key is copied
 * through RuleJson's setInt and setString. The policy is checked before the storages, and both
 * storages are checked before the directory map and exclusions are compiled. The params text is
 * stored on the rule only after all of these pass.
 */
package com.i2.dto.jsonrpc;

import static com.i2.dto.jsonrpc.RuleJson.setInt;
import static com.i2.dto.jsonrpc.RuleJson.setString;

import com.alibaba.fastjson.JSONObject;
import com.i2.dto.model.SyncRule;

/**
 * Builds a dto.model.SyncRule from the params of dto.syncrule_add_v1 / syncrule_modify_v1. Keys
 * are SyncRule's field names; absent keys keep the model's defaults. The whole params text is kept
 * as the rule's jsonStr (SyncRule.toString masks its keys and token).
 */
public final class SyncRuleParser {

    private SyncRuleParser() {
    }

    /**
     * @throws IllegalArgumentException (or fastjson's JSONException for a value of the wrong type)
     *         when the rule cannot be run as given
     */
    public static SyncRule parse(JSONObject json) {
        // ruleId and ruleName are constructor arguments with no default, so they go through
        // RuleJson.required rather than the optional setters.
        SyncRule rule = new SyncRule(RuleJson.required(json, "ruleId"), RuleJson.required(json, "ruleName"));
        setInt(json, "ruleType", rule::setRuleType);
        setInt(json, "enable", rule::setEnable);
        setInt(json, "orphan", rule::setOrphan);
        setInt(json, "compareType", rule::setCompareType);
        setInt(json, "keepCmpResultNum", rule::setKeepCmpResultNum);
        setInt(json, "attrSync", rule::setAttrSync);
        setInt(json, "start", rule::setStart);
        setInt(json, "targetNameOption", rule::setTargetNameOption);
        setInt(json, "tranThreadNum", rule::setTranThreadNum);
        setInt(json, "objScanThreadNum", rule::setObjScanThreadNum);
        setInt(json, "cmpThreadNum", rule::setCmpThreadNum);
        setInt(json, "cmpAlgorithm", rule::setCmpAlgorithm);
        setInt(json, "filterType", rule::setFilterType);
        setString(json, "filterStr", rule::setFilterStr);
        setInt(json, "compress", rule::setCompress);
        setString(json, "code", rule::setCode);
        setInt(json, "archiveFlag", rule::setArchiveFlag);
        setInt(json, "archiveDays", rule::setArchiveDays);
        setInt(json, "archiveType", rule::setArchiveType);
        setInt(json, "continueFlag", rule::setContinueFlag);
        setInt(json, "scanObjFlag", rule::setScanObjFlag);
        setInt(json, "timeType", rule::setTimeType);
        setString(json, "nameFeature", rule::setNameFeature);
        setString(json, "fileType", rule::setFileType);
        setInt(json, "appDBUpEnable", rule::setAppDBUpEnable);
        setString(json, "appDBType", rule::setAppDBType);
        setString(json, "appDBUpSql", rule::setAppDBUpSql);
        setString(json, "synchostId", rule::setSynchostId);
        setString(json, "bwStr", rule::setBwStr);
        setInt(json, "fileRecord", rule::setFileRecord);
        // getBooleanValue yields false for an absent key, so this setter always runs and overrides
        // whatever default the model has.
        rule.setTargetSupportUserMeta(json.getBooleanValue("targetSupportUserMeta"));

        setInt(json, "policyType", rule::setPolicyType);
        setString(json, "policyStr", rule::setPolicyStr);
        // Runs only after both policy keys are applied, so it sees the given values, or the
        // model's defaults where a key was absent.
        RuleJson.checkPolicy(rule.getPolicyType(), rule.getPolicyStr());

        rule.setSrcStorConfig(RuleJson.storage(json, "srcStorConfig"));
        rule.setTargetStorConfig(RuleJson.storage(json, "targetStorConfig"));
        // the compare side scans and writes the target through this storage
        if (rule.isNeedCompare() && rule.getTargetStorConfig() == null) {
            throw new IllegalArgumentException("targetStorConfig is missing");
        }
        // The short-circuit || calls getStorageType only when srcStorConfig exists; a missing
        // source and a non-ftp source give the same error.
        if (rule.isFtpDownLoadType() && (rule.getSrcStorConfig() == null
                || !rule.getSrcStorConfig().getStorageType().startsWith("ftp"))) {
            throw new IllegalArgumentException("an FTP rule needs an ftp srcStorConfig");
        }

        // The directory map and the compiled exclusions are both set before processDirMap runs.
        rule.setConfigDirMap(RuleJson.dirMap(json, "dirMap"));
        rule.compileExMap(RuleJson.exList(json));
        // A RuntimeException from processDirMap is rethrown as IllegalArgumentException with its
        // message and cause, so callers catch one exception type for a bad rule.
        try {
            rule.processDirMap();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        // The whole params text, token included, becomes jsonStr only after every check has
        // passed, so a rejected rule keeps none.
        rule.setJsonStr(json.toJSONString());
        return rule;
    }
}
