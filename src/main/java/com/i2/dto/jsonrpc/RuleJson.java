/*
 * Helpers that read optional and required keys, path maps, exclusion lists, storage settings and
 * schedules from a rule's JSON. The setters write into the model only when a key is given, so the
 * model's defaults survive; the readers either return a value or throw IllegalArgumentException
 * naming the key. checkPolicy passes every number it meets through inRange.
 */
package com.i2.dto.jsonrpc;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.i2.dto.model.StorageConfig;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;

import org.apache.commons.lang3.StringUtils;

/**
 * The parts of the v1 rule JSON that SyncRuleParser and DownloadRuleParser read the same way. Keys
 * are the model fields' names; dirMap and exList take the form DownloadRule.getJsonString writes.
 * A wrong value throws IllegalArgumentException.
 */
final class RuleJson {

    private RuleJson() {
    }

    /**
     * Sets an int field only when its key is present, so the model's own default stays otherwise.
     * Numbers may come as strings ("1"), as getJsonString writes them.
     */
    static void setInt(JSONObject json, String key, IntConsumer setter) {
        // A key present with a null value still calls the setter, with 0, since getIntValue reads
        // null as 0.
        if (json.containsKey(key)) {
            setter.accept(json.getIntValue(key));
        }
    }

    static void setLong(JSONObject json, String key, LongConsumer setter) {
        if (json.containsKey(key)) {
            setter.accept(json.getLongValue(key));
        }
    }

    static void setString(JSONObject json, String key, Consumer<String> setter) {
        // An absent key and a null value both keep the default, unlike setInt.
        String value = json.getString(key);
        if (value != null) {
            setter.accept(value);
        }
    }

    static String required(JSONObject json, String key) {
        String value = json.getString(key);
        // Whitespace-only counts as missing, e.g. " " for ruleId throws "ruleId is missing".
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException(key + " is missing");
        }
        return value;
    }

    /**
     * "dirMap":[{"&lt;source&gt;":"&lt;target&gt;"}, ...]; an absent key gives an empty map.
     */
    static Map<String, String> dirMap(JSONObject json, String key) {
        // TreeMap keeps the sources sorted; a source given in two objects keeps the later target,
        // e.g. [{"b:/a/":"/x"},{"b:/a/":"/y"}] maps b:/a/ to /y.
        Map<String, String> map = new TreeMap<>();
        JSONArray array = json.getJSONArray(key);
        if (array == null) {
            return map;
        }
        for (int i = 0; i < array.size(); i++) {
            for (Map.Entry<String, Object> pair : array.getJSONObject(i).entrySet()) {
                if (StringUtils.isBlank(pair.getKey()) || pair.getValue() == null) {
                    throw new IllegalArgumentException(key + " has an empty path");
                }
                // toString lets a non-text target through, so a number 5 becomes "5".
                map.put(pair.getKey(), pair.getValue().toString());
            }
        }
        return map;
    }

    /**
     * "exList":"&lt;path&gt;,&lt;path&gt;"; paths ending in a separator exclude directories,
     * others single files. The list is mutable: SyncRule.processDirMap sorts it in place.
     */
    static List<String> exList(JSONObject json) {
        List<String> list = new ArrayList<>();
        String str = json.getString("exList");
        if (StringUtils.isNotEmpty(str)) {
            for (String path : str.split(",")) {
                // Empty pieces are dropped: "a,,b/" gives [a, b/].
                if (!path.isEmpty()) {
                    list.add(path);
                }
            }
        }
        return list;
    }

    /**
     * A storage object with the keys of StorageConfig(Map) (destType, endpoint, accesskey,
     * secretkey, partsize, signer, region, style) and remotePath, sto_uuid as getConfigMap writes
     * them, read by StorageCalls.storageConfig: the secret key is stored AES-encrypted, since
     * getConfigMap decrypts it. Null when the key is absent.
     */
    static StorageConfig storage(JSONObject json, String key) {
        JSONObject obj = json.getJSONObject(key);
        if (obj == null) {
            return null;
        }
        // destType is checked before building, so a storage object without it fails here with the
        // key in the message, e.g. "srcStorConfig.destType is missing".
        if (StringUtils.isBlank(obj.getString("destType"))) {
            throw new IllegalArgumentException(key + ".destType is missing");
        }
        return StorageCalls.storageConfig(obj);
    }

    /**
     * Checks a schedule against what SchedulePolicy.shouldStart reads: type 0 runs only when
     * started by hand; type 1 "w::&lt;weekdays 0-6&gt;=&lt;h:m&gt;,...||d::&lt;month days&gt;=&lt;h:m&gt;,...";
     * type 2 "i::yyyy-MM-dd HH:mm:ss=&lt;seconds&gt;".
     */
    static void checkPolicy(int type, String policyStr) {
        // Trimmed and lowercased first, so "W::1=8:0" is accepted, and a null policyStr becomes
        // empty. Type 0 returns before any parsing, so its policyStr is never looked at.
        String str = StringUtils.defaultString(policyStr).trim().toLowerCase();
        if (type == 0) {
            return;
        }
        if (type == 1) {
            // For "w::1,5=8:30||d::15=0:0" the items are w::1,5=8:30 (weekdays 1 and 5 in 0..6 at
            // 8:30) and d::15=0:0 (day 15 in 1..31 at 0:0). An empty string yields one empty item,
            // so type 1 with no policyStr throws.
            for (String item : str.split("\\|\\|")) {
                item = item.trim();
                boolean week = item.startsWith("w::");
                if (!week && !item.startsWith("d::")) {
                    throw new IllegalArgumentException("policy item must start with w:: or d:: : " + item);
                }
                // The limit -1 keeps empty pieces, so "w::1,=8:0" fails on its empty day instead
                // of skipping it; a second '=' fails the length check.
                String[] daysAndTimes = item.substring(3).split("=", -1);
                if (daysAndTimes.length != 2) {
                    throw new IllegalArgumentException("policy item needs days=times: " + item);
                }
                for (String day : daysAndTimes[0].split(",", -1)) {
                    inRange(day, week ? 0 : 1, week ? 6 : 31);
                }
                for (String time : daysAndTimes[1].split(",", -1)) {
                    String[] hourMinute = time.split(":", -1);
                    if (hourMinute.length != 2) {
                        throw new IllegalArgumentException("policy time must be h:m : " + time);
                    }
                    inRange(hourMinute[0], 0, 23);
                    inRange(hourMinute[1], 0, 59);
                }
            }
            return;
        }
        if (type == 2) {
            int pos = str.indexOf('=');
            if (!str.startsWith("i::") || pos < 0) {
                throw new IllegalArgumentException("policy must be i::yyyy-MM-dd HH:mm:ss=<seconds>: " + str);
            }
            String date = str.substring(3, pos).trim();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setLenient(false);
            ParsePosition parsed = new ParsePosition(0);
            // Non-lenient parsing plus the index check rejects dates such as month 13 and any text
            // left between the seconds and the '='.
            if (sdf.parse(date, parsed) == null || parsed.getIndex() != date.length()) {
                throw new IllegalArgumentException("policy start is not yyyy-MM-dd HH:mm:ss: " + date);
            }
            // The interval must be at least 1 second: "=3600" passes, "=0" throws.
            inRange(str.substring(pos + 1), 1, Integer.MAX_VALUE);
            return;
        }
        throw new IllegalArgumentException("unknown policyType " + type);
    }

    private static void inRange(String number, int min, int max) {
        int value;
        try {
            // Spaces around the number are trimmed, and both bounds are inclusive: 23 passes
            // 0..23, 24 does not.
            value = Integer.parseInt(number.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number in policy: " + number);
        }
        if (value < min || value > max) {
            throw new IllegalArgumentException("policy value " + value + " not in " + min + ".." + max);
        }
    }
}
