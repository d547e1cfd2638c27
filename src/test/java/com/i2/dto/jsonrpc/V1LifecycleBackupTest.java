package com.i2.dto.jsonrpc;

import static com.i2.dto.jsonrpc.AgentHarness.call;
import static com.i2.dto.jsonrpc.AgentHarness.withToken;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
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
    private static String obsEndpoint;
    private static ObsClient obs;

    /**
     * Starts the OBS stand-in on a free loopback port and returns its endpoint http://127.0.0.1:PORT.
     */
    static String startObsStub() throws Exception {
        int port = AgentHarness.freePort();
        AgentHarness.startProcess("python3", AgentHarness.BASEDIR + "/stubs/obs/obs_stub.py", "--port",
                String.valueOf(port));
        AgentHarness.waitForPort(port);
        return "http://127.0.0.1:" + port;
    }

    @BeforeAll
    static void start() throws Exception {
        // s3.https: the backup goes to s3rver over TLS (see V1RuleTest.startTlsS3rver)
        AgentHarness.startAgent("s3.https=true\n");
        obsEndpoint = startObsStub();
        obs = new ObsClient("obs-ak", "obs-sk", obsEndpoint);
        obs.createBucket(BUCKET);
    }

    @AfterAll
    static void stop() throws Exception {
        obs.close();
    }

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
        JSONObject ret = call("dto.get_bucket_lifecyc_rule_v1", withToken(obsParams(BUCKET)));
        assertEquals(0, ret.getIntValue("error"));
        return ret.getJSONArray("rules");
    }

    @Test
    @Order(1)
    void lifecycleRuleRoundTrip() throws Exception {
        JSONObject add = obsParams(BUCKET);
        add.put("rule", JSONObject.parseObject("{\"rule_id\":\"logs\",\"prefix\":\"logs/\",\"enabled\":true,"
                + "\"expiration\":{\"days\":60},\"transitions\":[{\"days\":30,\"storageClass\":\"COLD\"}]}"));
        assertEquals(0, call("dto.add_bucket_lifecyc_rule_v1", withToken(add)).getIntValue("error"));
        JSONObject rule = rules().getJSONObject(0);
        assertEquals("logs", rule.getString("rule_id"));
        assertEquals("logs/", rule.getString("prefix"));
        assertEquals(60, rule.getJSONObject("expiration").getIntValue("days"));
        assertEquals("COLD", rule.getJSONArray("transitions").getJSONObject(0).getString("storageClass"));

        JSONObject modify = obsParams(BUCKET);
        modify.put("rule", JSONObject.parseObject("{\"rule_id\":\"logs\",\"prefix\":\"old-logs/\",\"enabled\":true,"
                + "\"expiration\":{\"days\":90}}"));
        assertEquals(0, call("dto.modify_bucket_lifecyc_rule_v1", withToken(modify)).getIntValue("error"));
        rule = rules().getJSONObject(0);
        assertEquals("old-logs/", rule.getString("prefix"));
        assertEquals(90, rule.getJSONObject("expiration").getIntValue("days"));

        JSONObject enable = obsParams(BUCKET);
        enable.put("rule_ids", List.of("logs"));
        enable.put("enabled", false);
        assertEquals(0, call("dto.enable_bucket_lifecyc_rule_v1", withToken(enable)).getIntValue("error"));
        assertEquals(false, rules().getJSONObject(0).getBoolean("enabled"));

        JSONObject del = obsParams(BUCKET);
        del.put("rule_ids", List.of("logs"));
        assertEquals(0, call("dto.del_bucket_lifecyc_rule_v1", withToken(del)).getIntValue("error"));
        assertTrue(rules().isEmpty());
    }

    @Test
    @Order(2)
    void storageClassOfBucketAndObject() throws Exception {
        obs.putObject(BUCKET, "data/a.txt", new ByteArrayInputStream("a".getBytes(StandardCharsets.UTF_8)));
        JSONObject object = obsParams(BUCKET);
        object.put("key", "data/a.txt");
        object.put("storage_class", "COLD");
        assertEquals(0, call("dto.modify_storage_class_v1", withToken(object)).getIntValue("error"));
        assertEquals(StorageClassEnum.COLD, obs.getObjectMetadata(BUCKET, "data/a.txt").getObjectStorageClass());

        JSONObject bucket = obsParams(BUCKET);
        bucket.put("storage_class", "WARM");
        assertEquals(0, call("dto.modify_storage_class_v1", withToken(bucket)).getIntValue("error"));
        assertEquals(StorageClassEnum.WARM,
                obs.getBucketMetadata(new BucketMetadataInfoRequest(BUCKET)).getBucketStorageClass());
    }

    @Test
    @Order(3)
    void directColdAccessSetAndGet() throws Exception {
        JSONObject get = call("dto.get_direct_cold_access_configuration_v1", withToken(obsParams(BUCKET)));
        assertEquals("Disabled", get.getString("status"));
        JSONObject set = obsParams(BUCKET);
        set.put("status", "Enabled");
        assertEquals(0, call("dto.set_direct_cold_access_configuration_v1", withToken(set)).getIntValue("error"));
        get = call("dto.get_direct_cold_access_configuration_v1", withToken(obsParams(BUCKET)));
        assertEquals(0, get.getIntValue("error"));
        assertEquals("Enabled", get.getString("status"));
    }

    /**
     * The host's default storage becomes a bucket of s3rver over TLS (over plain HTTP s3rver keeps
     * the SDK's aws-chunked bodies undecoded); data/db is zipped there and the backup deleted again.
     */
    @Test
    @Order(4)
    void backUpRestoreAndDeleteAgentData() throws Exception {
        String s3 = V1RuleTest.startTlsS3rver();
        AmazonS3 s3client = AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(
                        new BasicAWSCredentials(AgentHarness.S3_KEY, AgentHarness.S3_KEY)))
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration("https://" + s3, "us-east-1"))
                .withPathStyleAccessEnabled(true).build();
        s3client.createBucket("agent-backup");
        JSONObject host = new JSONObject();
        host.put("synchost_uuid", "host-1");
        host.put("destType", "s3");
        host.put("endpoint", s3);
        host.put("accesskey", AgentHarness.S3_KEY);
        host.put("secretkey", AgentHarness.S3_KEY);
        host.put("region", "us-east-1");
        host.put("style", "Path");
        assertEquals(0, call("dto.synchost_modify", withToken(host)).getIntValue("error"));
        Path marker = AgentHarness.install().resolve("data/db/v1obs-marker.txt");
        Files.writeString(marker, "kept in the backup");

        JSONObject backup = new JSONObject();
        backup.put("backupPath", "agent-backup:/bak/");
        backup.put("timeStr", "20240101120000");
        assertEquals(0, call("dto.uploadFile", withToken(backup)).getIntValue("error"));
        String key = "bak/backup_data_20240101120000";
        long deadline = System.currentTimeMillis() + 30_000;
        while (!s3client.doesObjectExist("agent-backup", key) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        List<String> entries = new ArrayList<>();
        try (InputStream in = s3client.getObject("agent-backup", key).getObjectContent();
                ZipInputStream zip = new ZipInputStream(in)) {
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
        assertEquals(0, call("dto.downloadFile", withToken(restore)).getIntValue("error"));
        deadline = System.currentTimeMillis() + 30_000;
        while (!Files.exists(marker) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertEquals("kept in the backup", Files.readString(marker));

        assertEquals(0, call("dto.deleteBakdata_v1", withToken(backup)).getIntValue("error"));
        assertFalse(s3client.doesObjectExist("agent-backup", key));
    }

    @Test
    @Order(5)
    void errorPaths() throws Exception {
        JSONObject add = obsParams("no-such-bucket");
        add.put("rule", JSONObject.parseObject("{\"rule_id\":\"r\",\"prefix\":\"\",\"enabled\":true,"
                + "\"expiration\":{\"days\":1}}"));
        assertEquals(-3337, call("dto.add_bucket_lifecyc_rule_v1", withToken(add)).getIntValue("error"));
        JSONObject modify = obsParams(BUCKET);
        modify.put("rule", add.getJSONObject("rule"));
        assertEquals(-3337, call("dto.modify_bucket_lifecyc_rule_v1", withToken(modify)).getIntValue("error"));
        JSONObject del = obsParams(BUCKET);
        del.put("rule_ids", List.of("r"));
        assertEquals(-3337, call("dto.del_bucket_lifecyc_rule_v1", withToken(del)).getIntValue("error"));

        JSONObject storageClass = obsParams("no-such-bucket");
        storageClass.put("storage_class", "COLD");
        assertEquals(-3000, call("dto.modify_storage_class_v1", withToken(storageClass)).getIntValue("error"));
        JSONObject unknownClass = obsParams(BUCKET);
        unknownClass.put("storage_class", "PAPER");
        assertEquals(-3000, call("dto.modify_storage_class_v1", withToken(unknownClass)).getIntValue("error"));
        JSONObject cold = obsParams("no-such-bucket");
        cold.put("status", "Enabled");
        assertEquals(-3000, call("dto.set_direct_cold_access_configuration_v1", withToken(cold)).getIntValue("error"));
        JSONObject noStorage = obsParams(BUCKET);
        noStorage.remove("destType");
        assertEquals(-3000, call("dto.get_bucket_lifecyc_rule_v1", withToken(noStorage)).getIntValue("error"));

        assertEquals(-8895, call("dto.uploadFile", withToken(new JSONObject())).getIntValue("error"));
        JSONObject noPrefix = new JSONObject();
        noPrefix.put("backupPath", "agent-backup");
        assertEquals(-8895, call("dto.deleteBakdata_v1", withToken(noPrefix)).getIntValue("error"));
        assertEquals(-3104, call("dto.get_bucket_lifecyc_rule_v1", obsParams(BUCKET)).getIntValue("error"));
    }
}
