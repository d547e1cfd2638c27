/*
 * Drives the agent's v1 bucket-management calls against an in-memory OBS server and checks every
 * change with a separate ObsClient. It then backs the agent's data folder up to s3rver over TLS
 * and restores it. The agent starts once with s3.https=true, and start() creates lifecycle-bucket
 * for all tests to share. @Order fixes the sequence because state carries over: the lifecycle test
 * leaves no rules, the storage-class test leaves data/a.txt in COLD, and errorPaths expects rule r
 * to be absent. Every request carries the same OBS credentials through obsParams.
 */
package com.i2.dto.jsonrpc;

import static com.i2.dto.jsonrpc.AgentHarness.S3_KEY;
import static com.i2.dto.jsonrpc.AgentHarness.call;
import static com.i2.dto.jsonrpc.AgentHarness.error;
import static com.i2.dto.jsonrpc.AgentHarness.hostTarget;
import static com.i2.dto.jsonrpc.AgentHarness.ok;
import static com.i2.dto.jsonrpc.AgentHarness.waitFor;
import static com.i2.dto.jsonrpc.AgentHarness.withToken;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amazonaws.services.s3.AmazonS3;
import com.obs.services.ObsClient;
import com.obs.services.model.BucketMetadataInfoRequest;
import com.obs.services.model.StorageClassEnum;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Bucket lifecycle rules, storage class and direct cold access against the OBS stand-in
 * (stubs/obs/obs_stub.py), and the agent-data backup to the host's default storage on s3rver.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class V1LifecycleBackupTest {
    private static final String BUCKET = "lifecycle-bucket";
    /**
     * Set once in start() and shared by all tests; obs is closed in stop().
     */
    private static String obsEndpoint;
    private static ObsClient obs;

    @BeforeAll
    static void start() throws Exception {
        // s3.https: the backup goes to s3rver over TLS (see AgentHarness.startTlsS3rver)
        AgentHarness.startAgent("s3.https=true\n");
        obsEndpoint = AgentHarness.startObsStub();
        // A client apart from the agent creates the shared bucket and reads back what the agent's
        // calls changed.
        obs = new ObsClient("obs-ak", "obs-sk", obsEndpoint);
        obs.createBucket(BUCKET);
    }

    @AfterAll
    static void stop() throws Exception {
        obs.close();
    }

    /**
     * Builds the storage part of every bucket request, as a new object on each call so that
     * callers can add fields independently; the bucket argument lets errorPaths aim at a bucket
     * that does not exist.
     */
    private static JSONObject obsParams(String bucket) {
        JSONObject params = new JSONObject();
        params.put("destType", "obs");
        params.put("endpoint", obsEndpoint);
        params.put("accesskey", "obs-ak");
        params.put("secretkey", "obs-sk");
        params.put("bucket", bucket);
        return params;
    }

    private static JSONArray rules() throws Exception {
        // Reads the rules back through the agent, so each step below checks what the bucket now
        // holds rather than what was sent.
        return ok("dto.get_bucket_lifecyc_rule_v1", obsParams(BUCKET)).getJSONArray("rules");
    }

    @Test
    @Order(1)
    void lifecycleRuleRoundTrip() throws Exception {
        JSONObject add = obsParams(BUCKET);
        // One rule: prefix logs/, expiry after 60 days, and a move to COLD after 30 days.
        add.put("rule", JSONObject.parseObject("{\"rule_id\":\"logs\",\"prefix\":\"logs/\",\"enabled\":true,"
                + "\"expiration\":{\"days\":60},\"transitions\":[{\"days\":30,\"storageClass\":\"COLD\"}]}"));
        ok("dto.add_bucket_lifecyc_rule_v1", add);
        JSONObject rule = rules().getJSONObject(0);
        assertEquals("logs", rule.getString("rule_id"));
        assertEquals("logs/", rule.getString("prefix"));
        assertEquals(60, rule.getJSONObject("expiration").getIntValue("days"));
        assertEquals("COLD", rule.getJSONArray("transitions").getJSONObject(0).getString("storageClass"));

        JSONObject modify = obsParams(BUCKET);
        // Modify matches on rule_id, so the same logs rule gets the new prefix and expiry and
        // stays at index 0.
        modify.put("rule", JSONObject.parseObject("{\"rule_id\":\"logs\",\"prefix\":\"old-logs/\",\"enabled\":true,"
                + "\"expiration\":{\"days\":90}}"));
        ok("dto.modify_bucket_lifecyc_rule_v1", modify);
        rule = rules().getJSONObject(0);
        assertEquals("old-logs/", rule.getString("prefix"));
        assertEquals(90, rule.getJSONObject("expiration").getIntValue("days"));

        JSONObject enable = obsParams(BUCKET);
        // rule_ids takes a list of ids; here it holds only logs.
        enable.put("rule_ids", List.of("logs"));
        enable.put("enabled", false);
        ok("dto.enable_bucket_lifecyc_rule_v1", enable);
        assertEquals(false, rules().getJSONObject(0).getBoolean("enabled"));

        JSONObject del = obsParams(BUCKET);
        del.put("rule_ids", List.of("logs"));
        ok("dto.del_bucket_lifecyc_rule_v1", del);
        // No rule is left afterwards, which errorPaths relies on when it modifies and deletes a
        // rule r that was never added.
        assertTrue(rules().isEmpty());
    }

    @Test
    @Order(2)
    void storageClassOfBucketAndObject() throws Exception {
        // The object is written straight through the OBS client, so the agent only changes its
        // class.
        obs.putObject(BUCKET, "data/a.txt", new ByteArrayInputStream("a".getBytes(StandardCharsets.UTF_8)));
        JSONObject object = obsParams(BUCKET);
        object.put("key", "data/a.txt");
        object.put("storage_class", "COLD");
        // With key set the change applies to that one object; the next request has no key and
        // changes the bucket's class instead.
        ok("dto.modify_storage_class_v1", object);
        assertEquals(StorageClassEnum.COLD, obs.getObjectMetadata(BUCKET, "data/a.txt").getObjectStorageClass());

        JSONObject bucket = obsParams(BUCKET);
        bucket.put("storage_class", "WARM");
        ok("dto.modify_storage_class_v1", bucket);
        assertEquals(StorageClassEnum.WARM,
                obs.getBucketMetadata(new BucketMetadataInfoRequest(BUCKET)).getBucketStorageClass());
    }

    @Test
    @Order(3)
    void directColdAccessSetAndGet() throws Exception {
        // Sent through call with withToken, which answers the reply as it is; a bucket never
        // configured reads Disabled.
        JSONObject get = call("dto.get_direct_cold_access_configuration_v1", withToken(obsParams(BUCKET)));
        assertEquals("Disabled", get.getString("status"));
        JSONObject set = obsParams(BUCKET);
        set.put("status", "Enabled");
        ok("dto.set_direct_cold_access_configuration_v1", set);
        assertEquals("Enabled", ok("dto.get_direct_cold_access_configuration_v1", obsParams(BUCKET)).getString("status"));
    }

    /**
     * The host's default storage becomes a bucket of s3rver over TLS (over plain HTTP s3rver keeps
     * the SDK's aws-chunked bodies undecoded); data/db is zipped there and the backup deleted again.
     */
    @Test
    @Order(4)
    void backUpRestoreAndDeleteAgentData() throws Exception {
        String s3 = AgentHarness.startTlsS3rver();
        AmazonS3 s3client = AgentHarness.s3Client("https://" + s3);
        s3client.createBucket("agent-backup");
        // The backup goes to the host's default storage, so that storage must be set, and
        // agent-backup must exist, before uploadFile.
        hostTarget(AgentHarness.storage("s3", "s3", s3, S3_KEY, S3_KEY)[0]);
        // The marker lies in data/db of the agent install, the folder that is zipped, and is
        // deleted after the upload so that the restore has to bring it back.
        Path marker = AgentHarness.install().resolve("data/db/v1obs-marker.txt");
        Files.writeString(marker, "kept in the backup");

        JSONObject backup = new JSONObject();
        backup.put("backupPath", "agent-backup:/bak/");
        backup.put("timeStr", "20240101120000");
        // uploadFile answers before the upload ends, so the object is polled for up to 30 s; its
        // key is the backupPath prefix bak/ plus backup_data_ plus timeStr.
        ok("dto.uploadFile", backup);
        String key = "bak/backup_data_20240101120000";
        waitFor(() -> s3client.doesObjectExist("agent-backup", key), exists -> exists, 30_000);
        List<String> entries = new ArrayList<>();
        try (InputStream in = s3client.getObject("agent-backup", key).getObjectContent();
                ZipInputStream zip = new ZipInputStream(in)) {
            // Entry names are relative to data/db, so the marker appears with no folder in front.
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        assertTrue(entries.contains("v1obs-marker.txt"), entries.toString());
        Files.delete(marker);
        JSONObject restore = new JSONObject();
        restore.put("backupPath", "agent-backup:/bak/");
        restore.put("timeStr", "20240101120000");
        restore.put("timestamp", System.currentTimeMillis());
        // downloadFile also answers before the restore ends, so the marker's return is polled.
        ok("dto.downloadFile", restore);
        waitFor(() -> Files.exists(marker), exists -> exists, 30_000);
        assertEquals("kept in the backup", Files.readString(marker));

        // The same backupPath and timeStr select the object to delete, and it is already gone when
        // the call answers.
        ok("dto.deleteBakdata_v1", backup);
        assertFalse(s3client.doesObjectExist("agent-backup", key));
    }

    @Test
    @Order(5)
    void errorPaths() throws Exception {
        JSONObject add = obsParams("no-such-bucket");
        add.put("rule", JSONObject.parseObject("{\"rule_id\":\"r\",\"prefix\":\"\",\"enabled\":true,"
                + "\"expiration\":{\"days\":1}}"));
        // A missing bucket and a rule id absent from the bucket both answer -3337, for add, modify
        // and delete alike.
        assertEquals(-3337, error("dto.add_bucket_lifecyc_rule_v1", add));
        JSONObject modify = obsParams(BUCKET);
        modify.put("rule", add.getJSONObject("rule"));
        assertEquals(-3337, error("dto.modify_bucket_lifecyc_rule_v1", modify));
        JSONObject del = obsParams(BUCKET);
        del.put("rule_ids", List.of("r"));
        assertEquals(-3337, error("dto.del_bucket_lifecyc_rule_v1", del));

        JSONObject storageClass = obsParams("no-such-bucket");
        storageClass.put("storage_class", "COLD");
        // Storage-class and cold-access failures, an unknown class name and a request without
        // destType all answer -3000.
        assertEquals(-3000, error("dto.modify_storage_class_v1", storageClass));
        JSONObject unknownClass = obsParams(BUCKET);
        unknownClass.put("storage_class", "PAPER");
        assertEquals(-3000, error("dto.modify_storage_class_v1", unknownClass));
        JSONObject cold = obsParams("no-such-bucket");
        cold.put("status", "Enabled");
        assertEquals(-3000, error("dto.set_direct_cold_access_configuration_v1", cold));
        JSONObject noStorage = obsParams(BUCKET);
        noStorage.remove("destType");
        assertEquals(-3000, error("dto.get_bucket_lifecyc_rule_v1", noStorage));

        // The backup calls answer -8895 when backupPath is missing, or when it is a bare bucket
        // name with no :/ part.
        assertEquals(-8895, error("dto.uploadFile", new JSONObject()));
        JSONObject noPrefix = new JSONObject();
        noPrefix.put("backupPath", "agent-backup");
        assertEquals(-8895, error("dto.deleteBakdata_v1", noPrefix));
        // call sends no token, so even a valid request answers -3104.
        assertEquals(-3104, call("dto.get_bucket_lifecyc_rule_v1", obsParams(BUCKET)).getIntValue("error"));
    }
}
