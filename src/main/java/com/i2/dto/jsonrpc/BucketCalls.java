/*
 * Each public call hands a lambda to onStorage, which builds a DataOperator from the params'
 * storage fields, runs the lambda with params.bucket and shuts the operator down once it was
 * built. Lifecycle rules travel as BucketLifecycleRule: toRule turns SDK rules into it for
 * reading, while parseRule and toObsRule turn a JSON rule back into SDK objects for writing. Write
 * calls pass the operator's return code through result, so any nonzero code becomes the call's own
 * failure code. Changes to existing rules read the bucket's whole configuration, edit it in place
 * and write it back.
 */
package com.i2.dto.jsonrpc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.i2.dto.Constants;
import com.i2.dto.model.BucketLifecycleRule;
import com.i2.dto.sync.DataOperator;
import com.i2.dto.sync.DataTransferFactory;
import com.i2.util.I2ExceptionUtils;
import com.obs.services.model.LifecycleConfiguration;
import com.obs.services.model.StorageClassEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The v1 bucket calls of SyncServiceImpl: lifecycle rules, storage class and direct cold access
 * of a bucket (OBS; other storages answer with the DataOperator defaults). The storage is given in
 * the params as for StorageCalls (destType, endpoint, accesskey, secretkey in plain text, ...), the
 * bucket in "bucket". The token is checked by the caller.
 */
public final class BucketCalls {
    private static final Logger logger = LogManager.getLogger(BucketCalls.class.getName());

    private static final AuthManager AUTH = AuthManager.getInstance();

    private BucketCalls() {
    }

    /**
     * The work of one call on the storage's operator: the reply, or an error code.
     */
    private interface Call {
        /**
         * bucket is params.bucket as given and is null when the key is absent.
         */
        JSONObject run(DataOperator operator, String bucket);
    }

    /**
     * Runs call on an operator of the params' storage and shuts the operator down. A storage that
     * cannot be set up (missing or unknown destType) answers ERROR_CONNECT_STORAGE.
     */
    private static JSONObject onStorage(JSONObject params, Call call) {
        DataOperator operator;
        try {
            // Each call gets its own operator, so no connection outlives one request.
            operator = DataTransferFactory.getDataOperator(StorageCalls.storageConfig(params).getConfigMap());
        } catch (RuntimeException e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, BucketCalls.class.getName()));
            return AUTH.buildRetMsg(Constants.ERROR_CONNECT_STORAGE);
        }
        try {
            // finally shuts the operator down even when the lambda throws; only exceptions during
            // setup become ERROR_CONNECT_STORAGE, others reach the caller.
            return call.run(operator, params.getString("bucket"));
        } finally {
            operator.shutdown();
        }
    }

    /**
     * Maps 0 to success and every other code to failCode, e.g. an operator's 5 becomes
     * ERROR_SAVE_LIFECYCLE_RULE, so the operator's own code is lost.
     */
    private static JSONObject result(int ret, int failCode) {
        return AUTH.buildRetMsg(ret == 0 ? 0 : failCode);
    }

    /**
     * The bucket's lifecycle rules: {"error":0, "rules":[{rule_id, rule_name, prefix, enabled,
     * expiration, noncurrentVersionExpiration, transitions, noncurrentVersionTransitions}]}. A bucket
     * without rules, or one that cannot be read, gives an empty list.
     */
    public static JSONObject getLifecycleRules(JSONObject params) {
        return onStorage(params, (operator, bucket) -> {
            JSONArray rules = new JSONArray();
            // A null list from the operator leaves rules empty; JSON.toJSON turns each bean into
            // an object keyed by its properties.
            List<LifecycleConfiguration.Rule> obsRules = operator.getBucketlifecycleRules(bucket);
            if (obsRules != null) {
                for (LifecycleConfiguration.Rule obsRule : obsRules) {
                    rules.add(JSON.toJSON(toRule(obsRule)));
                }
            }
            JSONObject ret = AUTH.buildRetMsg(0);
            ret.put("rules", rules);
            return ret;
        });
    }

    /**
     * Adds params.rule to the bucket's lifecycle configuration. ERROR_SAVE_LIFECYCLE_RULE when the
     * storage refuses it.
     */
    public static JSONObject addLifecycleRule(JSONObject params) {
        return onStorage(params, (operator, bucket) -> {
            // A fresh, empty configuration serves only as the enclosing instance that the SDK's
            // inner Rule, Expiration and Transition classes need; it is not sent itself.
            LifecycleConfiguration config = new LifecycleConfiguration();
            LifecycleConfiguration.Rule rule = toObsRule(config, parseRule(params.getJSONObject("rule"), config));
            return result(operator.addBucketLifecycleRule(bucket, rule), Constants.ERROR_SAVE_LIFECYCLE_RULE);
        });
    }

    /**
     * Replaces the rule whose id is params.rule.rule_id with params.rule. ERROR_SAVE_LIFECYCLE_RULE
     * when the bucket has no such rule or the storage refuses the configuration.
     */
    public static JSONObject modifyLifecycleRule(JSONObject params) {
        return onStorage(params, (operator, bucket) -> {
            // The rule is parsed against the fetched configuration, so its inner objects belong to
            // the same instance that is written back.
            LifecycleConfiguration config = operator.getLifecycleConfig(bucket);
            // Without a configuration there is nothing to edit: a rule can only be modified in a
            // bucket that already has lifecycle rules.
            if (config == null) {
                return AUTH.buildRetMsg(Constants.ERROR_SAVE_LIFECYCLE_RULE);
            }
            BucketLifecycleRule rule = parseRule(params.getJSONObject("rule"), config);
            List<LifecycleConfiguration.Rule> rules = config.getRules();
            boolean found = false;
            // The loop does not stop at the first match, so every rule with that id is replaced. A
            // request without rule_id never matches, since equals(null) is false, and ends in
            // ERROR_SAVE_LIFECYCLE_RULE.
            for (int i = 0; i < rules.size(); i++) {
                if (rules.get(i).getId() != null && rules.get(i).getId().equals(rule.getId())) {
                    rules.set(i, toObsRule(config, rule));
                    found = true;
                }
            }
            if (!found) {
                return AUTH.buildRetMsg(Constants.ERROR_SAVE_LIFECYCLE_RULE);
            }
            return result(operator.setBucketLifecycleConfiguration(bucket, config),
                    Constants.ERROR_SAVE_LIFECYCLE_RULE);
        });
    }

    /**
     * Sets the rules with the ids in params.rule_ids enabled (params.enabled true) or disabled.
     * ERROR_SAVE_LIFECYCLE_RULE when the bucket has no lifecycle configuration or the storage
     * refuses it.
     */
    public static JSONObject enableLifecycleRules(JSONObject params) {
        return onStorage(params, (operator, bucket) -> {
            LifecycleConfiguration config = operator.getLifecycleConfig(bucket);
            if (config == null) {
                return AUTH.buildRetMsg(Constants.ERROR_SAVE_LIFECYCLE_RULE);
            }
            List<String> ids = ruleIds(params);
            // getBooleanValue reads an absent enabled as false, so a call without it disables the
            // listed rules.
            boolean enabled = params.getBooleanValue("enabled");
            // Ids that match no rule are ignored, and the configuration is written back even when
            // nothing matched.
            for (LifecycleConfiguration.Rule rule : config.getRules()) {
                if (ids.contains(rule.getId())) {
                    rule.setEnabled(enabled);
                }
            }
            return result(operator.setBucketLifecycleConfiguration(bucket, config),
                    Constants.ERROR_SAVE_LIFECYCLE_RULE);
        });
    }

    /**
     * Deletes the rules with the ids in params.rule_ids; the configuration goes when none is left.
     * ERROR_SAVE_LIFECYCLE_RULE when the bucket has no lifecycle configuration or the storage
     * refuses the change.
     */
    public static JSONObject deleteLifecycleRules(JSONObject params) {
        return onStorage(params, (operator, bucket) -> {
            // Each id is both key and value; an absent rule_ids gives an empty map, and duplicate
            // ids collapse into one entry.
            Map<String, String> ids = new HashMap<>();
            for (String id : ruleIds(params)) {
                ids.put(id, id);
            }
            return result(operator.deleteLifecycleRule(bucket, ids), Constants.ERROR_SAVE_LIFECYCLE_RULE);
        });
    }

    /**
     * Sets params.storage_class (STANDARD, WARM, COLD, DEEP_ARCHIVE) as the bucket's default class,
     * or, with params.key, as the class of that object. ERROR_CONNECT_STORAGE when the storage
     * refuses it or the class is unknown.
     */
    public static JSONObject modifyStorageClass(JSONObject params) {
        return onStorage(params, (operator, bucket) -> result(
                operator.modifyStorageType(bucket, params.getString("key"), params.getString("storage_class")),
                Constants.ERROR_CONNECT_STORAGE));
    }

    /**
     * {"error":0, "status":"Enabled"|"Disabled"}; a bucket that cannot be read reads as Disabled.
     */
    public static JSONObject getDirectColdAccess(JSONObject params) {
        return onStorage(params, (operator, bucket) -> {
            JSONObject ret = AUTH.buildRetMsg(0);
            ret.put("status", operator.getBucketDirectColdAccess(bucket) ? "Enabled" : "Disabled");
            return ret;
        });
    }

    /**
     * Sets direct cold access of the bucket to params.status (Enabled or Disabled).
     * ERROR_CONNECT_STORAGE when the storage refuses it.
     */
    public static JSONObject setDirectColdAccess(JSONObject params) {
        // status goes to the operator as given; its return code, not the text, decides the reply.
        return onStorage(params, (operator, bucket) -> result(
                operator.setDirectColdAccess(bucket, params.getString("status")), Constants.ERROR_CONNECT_STORAGE));
    }

    private static List<String> ruleIds(JSONObject params) {
        // An absent rule_ids gives an empty list rather than null, so callers can test contains
        // without a null check.
        List<String> ids = new ArrayList<>();
        JSONArray array = params.getJSONArray("rule_ids");
        if (array != null) {
            // getString turns numeric ids into text, so [1] matches a rule whose id is "1".
            for (int i = 0; i < array.size(); i++) {
                ids.add(array.getString(i));
            }
        }
        return ids;
    }

    /**
     * The wire form of an SDK rule; rule_name is the id, as OBS rules have no name of their own.
     */
    private static BucketLifecycleRule toRule(LifecycleConfiguration.Rule obsRule) {
        BucketLifecycleRule rule = new BucketLifecycleRule();
        rule.setId(obsRule.getId());
        rule.setRuleName(obsRule.getId());
        rule.setPrefix(obsRule.getPrefix());
        rule.setEnabled(obsRule.getEnabled());
        rule.setExpiration(obsRule.getExpiration());
        rule.setNoncurrentVersionExpiration(obsRule.getNoncurrentVersionExpiration());
        rule.setTransitions(obsRule.getTransitions());
        rule.setNoncurrentVersionTransitions(obsRule.getNoncurrentVersionTransitions());
        return rule;
    }

    /**
     * A rule from its wire form. The SDK's time events are inner classes of config, so fastjson
     * cannot build them: each is made here from {days} or {date}, transitions with their
     * storageClass (STANDARD, WARM, COLD, DEEP_ARCHIVE or the S3 names STANDARD_IA, GLACIER).
     */
    private static BucketLifecycleRule parseRule(JSONObject json, LifecycleConfiguration config) {
        BucketLifecycleRule rule = new BucketLifecycleRule();
        // A missing rule gives a rule with every field unset; addLifecycleRule still sends it, and
        // modifyLifecycleRule finds no match for it.
        if (json == null) {
            return rule;
        }
        rule.setId(json.getString("rule_id"));
        rule.setRuleName(json.getString("rule_name"));
        rule.setPrefix(json.getString("prefix"));
        rule.setEnabled(json.getBoolean("enabled"));
        JSONObject expiration = json.getJSONObject("expiration");
        if (expiration != null) {
            // A date wins over days when both are given.
            rule.setExpiration(expiration.getDate("date") != null ? config.new Expiration(expiration.getDate("date"))
                    : config.new Expiration(expiration.getInteger("days")));
        }
        JSONObject noncurrent = json.getJSONObject("noncurrentVersionExpiration");
        if (noncurrent != null) {
            rule.setNoncurrentVersionExpiration(config.new NoncurrentVersionExpiration(noncurrent.getInteger("days")));
        }
        // Absent lists stay null rather than empty, so toObsRule leaves the SDK rule's own lists
        // as they are, while an empty array sets an empty list.
        rule.setTransitions(parseList(json.getJSONArray("transitions"), t -> t.getDate("date") != null
                ? config.new Transition(t.getDate("date"), storageClass(t))
                : config.new Transition(t.getInteger("days"), storageClass(t))));
        rule.setNoncurrentVersionTransitions(parseList(json.getJSONArray("noncurrentVersionTransitions"),
                t -> config.new NoncurrentVersionTransition(t.getInteger("days"), storageClass(t))));
        return rule;
    }

    /**
     * The code is passed as written in the rule JSON; the SDK maps it to its enum.
     */
    private static StorageClassEnum storageClass(JSONObject transition) {
        return StorageClassEnum.getValueFromCode(transition.getString("storageClass"));
    }

    /**
     * Null for a null array keeps an absent list apart from "[]"; each element must be an object.
     */
    private static <T> List<T> parseList(JSONArray array, Function<JSONObject, T> parser) {
        if (array == null) {
            return null;
        }
        List<T> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            list.add(parser.apply(array.getJSONObject(i)));
        }
        return list;
    }

    private static LifecycleConfiguration.Rule toObsRule(LifecycleConfiguration config, BucketLifecycleRule rule) {
        // enabled is the parsed Boolean, null when the JSON has no enabled key.
        LifecycleConfiguration.Rule obsRule = config.new Rule(rule.getId(), rule.getPrefix(), rule.getEnabled());
        // The expirations are set even when null, unlike the transition lists, which are set only
        // when given.
        obsRule.setExpiration(rule.getExpiration());
        obsRule.setNoncurrentVersionExpiration(rule.getNoncurrentVersionExpiration());
        if (rule.getTransitions() != null) {
            obsRule.setTransitions(rule.getTransitions());
        }
        if (rule.getNoncurrentVersionTransitions() != null) {
            obsRule.setNoncurrentVersionTransitions(rule.getNoncurrentVersionTransitions());
        }
        return obsRule;
    }
}
