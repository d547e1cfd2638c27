/*
 * Turns one JSON object into a DownloadRule in a fixed order: the two required names first, then
 * optional scalars through RuleJson's setters, then the checks that need the merged values. Any
 * failing check throws before the rule is returned, so a caller gets either a complete rule or an
 * exception.
 */
package com.i2.dto.jsonrpc;

import static com.i2.dto.jsonrpc.RuleJson.setInt;
import static com.i2.dto.jsonrpc.RuleJson.setLong;
import static com.i2.dto.jsonrpc.RuleJson.setString;

import com.alibaba.fastjson.JSONObject;
import com.i2.dto.model.DownloadRule;

/**
 * Builds a dto.model.DownloadRule from the params of dto.downrule_add_v1 / downrule_modify_v1.
 * Keys are DownloadRule's field names, as its getJsonString writes them; absent keys keep the
 * model's defaults. dirMap maps an object-storage path ("bucket:/prefix/") to a local directory.
 */
public final class DownloadRuleParser {

    private DownloadRuleParser() {
    }

    /**
     * @throws IllegalArgumentException (or fastjson's JSONException for a value of the wrong type)
     *         when the rule cannot be run as given
     */
    public static DownloadRule parse(JSONObject json) {
        // A blank or absent ruleId or ruleName throws here, before any other key is read.
        DownloadRule rule = new DownloadRule(RuleJson.required(json, "ruleId"), RuleJson.required(json, "ruleName"));
        setInt(json, "enable", rule::setEnable);
        setInt(json, "compareType", rule::setCompareType);
        setInt(json, "tranThreadNum", rule::setTranThreadNum);
        setInt(json, "objScanThreadNum", rule::setObjScanThreadNum);
        setInt(json, "filterType", rule::setFilterType);
        setString(json, "filterStr", rule::setFilterStr);
        setInt(json, "uncompress", rule::setUncompress);
        setString(json, "code", rule::setCode);
        setString(json, "bwStr", rule::setBwStr);
        setInt(json, "fileRecord", rule::setFileRecord);
        setInt(json, "recoveryType", rule::setRecoveryType);
        setLong(json, "timePoint", rule::setTimePoint);
        setInt(json, "validDays", rule::setValidDays);
        setInt(json, "restoreType", rule::setRestoreType);
        setString(json, "volumeUuid", rule::setVolumeUuid);
        setString(json, "volumeName", rule::setVolumeName);
        setString(json, "mountPoint", rule::setMountPoint);
        setString(json, "snapshotTaskId", rule::setSnapshotTaskId);
        setString(json, "volumeUser", rule::setVolumeUser);
        setString(json, "volumePassword", rule::setVolumePassword);

        // Both policy fields are set before the check, so an absent policyType is checked as the
        // model's default together with the given policyStr.
        setInt(json, "policyType", rule::setPolicyType);
        setString(json, "policyStr", rule::setPolicyStr);
        RuleJson.checkPolicy(rule.getPolicyType(), rule.getPolicyStr());

        // every download thread lists and reads the source through this storage
        rule.setSrcStorConfig(RuleJson.storage(json, "srcStorConfig"));
        if (rule.getSrcStorConfig() == null) {
            throw new IllegalArgumentException("srcStorConfig is missing");
        }

        // realMap is read like dirMap; either may be absent and then gives an empty map.
        rule.setDirMap(RuleJson.dirMap(json, "dirMap"));
        rule.setRealMap(RuleJson.dirMap(json, "realMap"));
        // exList comes last and is handed to the rule to compile, with empty entries already
        // dropped.
        rule.compileExList(RuleJson.exList(json));
        return rule;
    }
}
