package com.i2.dtov2.jsonrpc;

import static com.i2.dto.jsonrpc.AgentHarness.call;
import static com.i2.dto.jsonrpc.AgentHarness.install;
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
import com.i2.dto.jsonrpc.AgentHarness;
import com.i2.dto.model.ArchiveRecord;
import com.i2.dtov2.data.dao.ArchiveRecordDao;
import com.i2.util.TimeUtil;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The v2 rules (JsonRpcHandler) run by the agent over JSON-RPC: a download rule from s3rver (TLS)
 * to a local folder, a sync rule from a local folder to s3rver, the revert of archived files, the
 * result queries and browsing, then the error paths.
 */
class V2RuleTest {
    private static final String BUCKET = "v2bkt";
    private static final String BASEDIR = System.getProperty("basedir", "../..");
    private static Path work;
    private static String s3Endpoint;
    private static AmazonS3 s3;

    @BeforeAll
    static void start() throws Exception {
        // the v1 S3Operator the v2 operator builds on talks HTTPS to s3rver (see startTlsS3rver)
        AgentHarness.startAgent("s3.https=true\n");
        work = install().resolve("v2rules");
        FileUtils.deleteDirectory(work.toFile());
        Files.createDirectories(work);
        s3Endpoint = startTlsS3rver();
        s3 = AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(
                        new BasicAWSCredentials(AgentHarness.S3_KEY, AgentHarness.S3_KEY)))
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration("https://" + s3Endpoint, "us-east-1"))
                .withPathStyleAccessEnabled(true).build();
        s3.createBucket(BUCKET);
    }

    /**
     * s3rver with a self-signed certificate on a free loopback port (over plain HTTP the SDK sends
     * aws-chunked bodies that s3rver stores undecoded); the agent's trust_all=true accepts it. The
     * process ends with the test JVM.
     */
    static String startTlsS3rver() throws Exception {
        int port = AgentHarness.freePort();
        Path dir = install().resolve("s3rver-v2-" + port);
        Files.createDirectories(dir);
        Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes",
                "-subj", "/CN=127.0.0.1", "-days", "2", "-keyout", dir.resolve("key.pem").toString(),
                "-out", dir.resolve("cert.pem").toString()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("openssl.log").toFile()).start();
        assertEquals(0, openssl.waitFor());
        Process s3rver = new ProcessBuilder(BASEDIR + "/.ci/node_modules/.bin/s3rver", "-d",
                dir.resolve("data").toString(), "-a", "127.0.0.1", "-p", String.valueOf(port), "--silent",
                "--key", dir.resolve("key.pem").toString(), "--cert", dir.resolve("cert.pem").toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("s3rver.log").toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(s3rver::destroy));
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return "127.0.0.1:" + port;
            } catch (Exception e) {
                assertTrue(System.currentTimeMillis() < deadline, "s3rver does not listen");
                Thread.sleep(200);
            }
        }
    }

    private static JSONObject ok(String method, JSONObject params) throws Exception {
        JSONObject reply = call(method, withToken(params));
        assertEquals(0, reply.getIntValue("error"), method + " " + reply);
        return reply;
    }

    private static int error(String method, JSONObject params) throws Exception {
        return call(method, withToken(params)).getIntValue("error");
    }

    private static JSONObject s3Storage() {
        JSONObject storage = new JSONObject();
        storage.put("stoUuid", "sto-v2-s3");
        storage.put("storageType", "s3");
        storage.put("endpoint", s3Endpoint);
        storage.put("accesskey", AgentHarness.S3_KEY);
        storage.put("secretkey", AgentHarness.S3_KEY);
        storage.put("region", "us-east-1");
        storage.put("style", "Path");
        storage.put("partsize", "5");
        return storage;
    }

    private static JSONObject localStorage() {
        JSONObject storage = new JSONObject();
        storage.put("stoUuid", "sto-v2-local");
        storage.put("storageType", "localfs");
        return storage;
    }

    /**
     * A one-time (policy 0) rule of the bean's JSON.
     */
    private static JSONObject rule(String id, JSONObject src, JSONObject target, String source, String dest) {
        JSONObject rule = new JSONObject();
        rule.put("ruleId", id);
        rule.put("name", "name-" + id);
        rule.put("enable", 1);
        rule.put("srcStorage", src);
        rule.put("targetStorage", target);
        rule.put("source", Arrays.asList(source));
        rule.put("dest", Arrays.asList(dest));
        rule.put("exList", new JSONArray());
        rule.put("policyType", 0);
        rule.put("compareType", 2);
        rule.put("tranThreadNum", 2);
        rule.put("objScanThreadNum", 2);
        return rule;
    }

    private static JSONObject ruleId(String id) {
        JSONObject params = new JSONObject();
        params.put("ruleId", id);
        return params;
    }

    private static JSONObject operate(String kind, String id, int operate) throws Exception {
        JSONObject params = ruleId(id);
        params.put("operate", operate);
        return call("dto." + kind + "_operate", withToken(params));
    }

    private static JSONObject status(String kind, String id) throws Exception {
        JSONArray data = ok("dto." + kind + "_getstatus", ruleId(id)).getJSONArray("data");
        assertEquals(1, data.size(), data.toString());
        return data.getJSONObject(0);
    }

    private static JSONObject waitStatus(String kind, String id, Predicate<JSONObject> test) throws Exception {
        long deadline = System.currentTimeMillis() + 90_000;
        JSONObject status;
        do {
            Thread.sleep(200);
            status = status(kind, id);
        } while (!test.test(status) && System.currentTimeMillis() < deadline);
        assertTrue(test.test(status), status.toString());
        return status;
    }

    /**
     * Starts the rule (operate 1, or 2 to continue) and waits for the end of that run (status 64).
     */
    private static JSONObject run(String kind, String id, int operate) throws Exception {
        long before = System.currentTimeMillis();
        assertEquals(0, operate(kind, id, operate).getIntValue("error"));
        return waitStatus(kind, id, s -> s.getLongValue("startTime") >= before && s.getIntValue("status") == 64);
    }

    private static Path files(String dir, int count, int size) throws Exception {
        Path path = work.resolve(dir);
        Files.createDirectories(path.resolve("sub"));
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) 'x');
        for (int i = 0; i < count; i++) {
            Files.write(path.resolve(i % 2 == 0 ? "f" + i + ".txt" : "sub/f" + i + ".txt"), data);
        }
        return path;
    }

    private static JSONObject query(String id, String type) {
        JSONObject params = ruleId(id);
        params.put("type", type);
        return params;
    }

    @Test
    void downloadRuleFromS3ToLocal() throws Exception {
        s3.putObject(BUCKET, "down/a.txt", "alpha");
        s3.putObject(BUCKET, "down/sub/b.txt", "bravo");
        Path local = work.resolve("down");
        Files.createDirectories(local);
        JSONObject rule = rule("v2-down", s3Storage(), localStorage(), BUCKET + ":/down/", local + "/");
        ok("dto.downrule_add", rule);

        JSONObject first = run("downrule", "v2-down", 1);
        assertEquals(2, first.getIntValue("tranFileCount"), first.toString());
        assertEquals("alpha", Files.readString(local.resolve("a.txt")));
        assertEquals("bravo", Files.readString(local.resolve("sub/b.txt")));
        assertEquals(2, ok("dto.getFileCountInDB", query("v2-down", "miss")).getIntValue("total"));
        JSONArray missing = ok("dto.getFilelistInDB", query("v2-down", "miss")).getJSONArray("data");
        assertEquals(2, missing.size(), missing.toString());
        // the licence counter of the bytes v2 rules transferred
        assertTrue(ok("dto.getHostTraffic", new JSONObject()).getLongValue("traffic") >= 10);

        // size only (2): a changed local file of the same size counts as the same
        Files.writeString(local.resolve("a.txt"), "ALPHA");
        JSONObject sizeOnly = run("downrule", "v2-down", 1);
        assertEquals(0, sizeOnly.getIntValue("tranFileCount"), sizeOnly.toString());
        assertEquals(2, sizeOnly.getIntValue("skipFileCount"), sizeOnly.toString());
        assertEquals("ALPHA", Files.readString(local.resolve("a.txt")));

        // MD5 (1): it differs and is copied again
        rule.put("compareType", 1);
        ok("dto.downrule_modify", rule);
        JSONObject md5 = run("downrule", "v2-down", 1);
        assertEquals(1, md5.getIntValue("tranFileCount"), md5.toString());
        assertEquals("alpha", Files.readString(local.resolve("a.txt")));
        assertEquals(1, ok("dto.getFileCountInDB", query("v2-down", "diff")).getIntValue("total"));

        JSONObject results = ok("dto.getCmpResult", ruleId("v2-down"));
        assertEquals(3, results.getIntValue("total"), results.toString());
        ok("dto.downrule_del", ruleId("v2-down"));
        assertEquals(0, ok("dto.downrule_getstatus", new JSONObject()).getJSONArray("data").size());
    }

    @Test
    void syncRuleFromLocalToS3StopsAndResumes() throws Exception {
        Path src = files("up", 12, 40 * 1024);
        s3.putObject(BUCKET, "up/gone.txt", "only on the target");
        JSONObject rule = rule("v2-sync", localStorage(), s3Storage(), src + "/", BUCKET + ":/up/");
        // 800 kbit/s: about 100 KB a second, so the 480 KB take some seconds
        rule.put("bw", "0123456*00:00-23:59*800k");
        rule.put("orphan", 1);
        ok("dto.syncrule_add", rule);

        long before = System.currentTimeMillis();
        assertEquals(0, operate("syncrule", "v2-sync", 1).getIntValue("error"));
        JSONObject running = waitStatus("syncrule", "v2-sync",
                s -> s.getLongValue("startTime") >= before && s.getIntValue("tranFileCount") >= 2);
        assertTrue(running.getIntValue("status") > 0 && running.getIntValue("status") < 64, running.toString());
        assertEquals(0, operate("syncrule", "v2-sync", 0).getIntValue("error"));
        JSONObject stopped = waitStatus("syncrule", "v2-sync", s -> s.getIntValue("status") == 0);
        assertTrue(stopped.getIntValue("tranFileCount") < 12, stopped.toString());

        JSONObject resumed = run("syncrule", "v2-sync", 2);
        List<String> keys = s3.listObjects(BUCKET, "up/").getObjectSummaries().stream().map(o -> o.getKey()).toList();
        for (int i = 0; i < 12; i++) {
            assertTrue(keys.contains(i % 2 == 0 ? "up/f" + i + ".txt" : "up/sub/f" + i + ".txt"), keys.toString());
        }
        assertEquals(40 * 1024, s3.getObjectMetadata(BUCKET, "up/sub/f1.txt").getContentLength());
        assertTrue(resumed.getIntValue("tranFileCount") < 12, resumed.toString());

        // orphan 1 records the object the source lacks; orphan_del deletes it
        assertEquals(1, ok("dto.getFileCountInDB", query("v2-sync", "orphan")).getIntValue("total"));
        JSONArray orphanList = ok("dto.getFilelistInDB", query("v2-sync", "orphan")).getJSONArray("data");
        assertEquals("gone.txt", orphanList.getJSONObject(0).getString("fileName"), orphanList.toString());
        JSONObject orphans = ok("dto.syncrule_orphan_del", ruleId("v2-sync"));
        assertEquals(1, orphans.getIntValue("deleted"), orphans.toString());
        assertFalse(s3.doesObjectExist(BUCKET, "up/gone.txt"));
        assertEquals(1, status("syncrule", "v2-sync").getIntValue("orphanProcessed"));
    }

    private static long archived(String year, Path back, String name) throws Exception {
        ArchiveRecord record = new ArchiveRecord();
        record.setFileName(name);
        record.setAfterName(name + ".1");
        record.setSrcPath(back + "/");
        record.setDestPath(BUCKET + ":/arch/");
        record.setDestStoUuid("sto-v2-s3");
        ArchiveRecordDao.getInstance().addRecord(year, record);
        JSONObject notes = new JSONObject();
        notes.put("fileName", name);
        JSONObject archived = ok("dto.getArchiveNote", notes);
        assertEquals(1, archived.getIntValue("total"), archived.toString());
        return archived.getJSONArray("data").getJSONObject(0).getLongValue("id");
    }

    @Test
    void revertOfArchivedFilesAndRecords() throws Exception {
        // the archived copies' storage is looked up in storage_message by its uuid
        ok("dto.syncStorage", s3Storage());
        s3.putObject(BUCKET, "arch/report.txt.1", "archived text");
        Path back = work.resolve("reverted");
        Files.createDirectories(back);
        String year = TimeUtil.getSysYear();
        long present = archived(year, back, "report.txt");
        long missing = archived(year, back, "missing.txt");

        JSONObject revert = new JSONObject();
        revert.put("year", year);
        revert.put("ids", Arrays.asList(present, missing));
        ok("dto.revertFile", revert);
        JSONObject records;
        long deadline = System.currentTimeMillis() + 30_000;
        do {
            Thread.sleep(300);
            records = ok("dto.getRevertRecord", new JSONObject());
        } while (records.getIntValue("total") < 2 && System.currentTimeMillis() < deadline);
        assertEquals(2, records.getIntValue("total"), records.toString());
        for (Object one : records.getJSONArray("data")) {
            JSONObject record = (JSONObject) one;
            boolean found = "report.txt".equals(record.getString("fileName"));
            assertEquals(found ? 0 : 1, record.getIntValue("result"), record.toString());
            assertEquals(found ? "" : "file is not exist", record.getString("reason"), record.toString());
        }
        assertEquals("archived text", Files.readString(back.resolve("report.txt"), StandardCharsets.UTF_8));

        assertEquals(year, ok("dto.getSourceDate", new JSONObject()).getJSONArray("data").getJSONObject(0).getString("year"));
    }

    @Test
    void browse() throws Exception {
        s3.putObject(BUCKET, "browse/x/y.txt", "y");
        s3.putObject(BUCKET, "browse/z.txt", "z");
        Files.createDirectories(work.resolve("browse/dir"));
        Files.writeString(work.resolve("browse/file.txt"), "f");

        JSONObject dir = new JSONObject();
        dir.put("path", work.resolve("browse").toString());
        JSONArray local = ok("dto.readDir", dir).getJSONArray("data");
        assertEquals("[{\"is_dir\":true,\"name\":\"dir\"},{\"is_dir\":false,\"name\":\"file.txt\"}]", local.toJSONString());

        JSONArray buckets = ok("dto.read_obj_and_dir", s3Storage()).getJSONArray("data");
        assertTrue(buckets.toJSONString().contains("\"name\":\"" + BUCKET + "\""), buckets.toString());
        JSONObject page = s3Storage();
        page.put("bucket", BUCKET);
        page.put("path", "browse/");
        JSONArray objects = ok("dto.read_obj_and_dir", page).getJSONArray("data");
        assertEquals("[{\"is_dir\":true,\"name\":\"x\"},{\"is_dir\":false,\"name\":\"z.txt\"}]", objects.toJSONString());

        JSONObject meta = s3Storage();
        meta.put("bucket", BUCKET);
        ok("dto.testUserMetaSupport", meta);
    }

    @Test
    void errorPaths() throws Exception {
        Path src = files("errors", 6, 40 * 1024);
        JSONObject rule = rule("v2-err", localStorage(), localStorage(), src + "/", work.resolve("errors-out") + "/");
        rule.put("bw", "0123456*00:00-23:59*400k");
        ok("dto.syncrule_add", rule);
        // rule exists
        assertEquals(-3010, error("dto.syncrule_add", rule));
        // rule running
        long before = System.currentTimeMillis();
        assertEquals(0, operate("syncrule", "v2-err", 1).getIntValue("error"));
        waitStatus("syncrule", "v2-err", s -> s.getLongValue("startTime") >= before && s.getIntValue("status") > 0
                && s.getIntValue("status") < 64);
        assertEquals(-3012, operate("syncrule", "v2-err", 1).getIntValue("error"));
        assertEquals(-3012, error("dto.syncrule_del", ruleId("v2-err")));
        assertEquals(-3012, error("dto.syncrule_modify", rule));
        assertEquals(0, operate("syncrule", "v2-err", 0).getIntValue("error"));
        waitStatus("syncrule", "v2-err", s -> s.getIntValue("status") == 0);
        assertEquals(-3013, operate("syncrule", "v2-err", 0).getIntValue("error"));
        ok("dto.syncrule_del", ruleId("v2-err"));

        // unknown rule, or one of the other kind
        assertEquals(-3011, operate("syncrule", "v2-none", 1).getIntValue("error"));
        assertEquals(-3011, error("dto.downrule_del", ruleId("v2-none")));
        assertEquals(-3011, error("dto.getFileCountInDB", query("v2-none", "miss")));
        assertEquals(-3011, error("dto.syncrule_orphan_del", ruleId("v2-none")));

        // bad parameters
        JSONObject noSource = rule("v2-bad", localStorage(), localStorage(), src + "/", "/tmp/");
        noSource.remove("source");
        assertEquals(-3321, error("dto.syncrule_add", noSource));
        JSONObject badPolicy = rule("v2-bad", localStorage(), localStorage(), src + "/", "/tmp/");
        badPolicy.put("policyType", 7);
        assertEquals(-3321, error("dto.syncrule_add", badPolicy));
        JSONObject noTarget = rule("v2-bad", localStorage(), localStorage(), src + "/", "/tmp/");
        noTarget.remove("targetStorage");
        assertEquals(-3331, error("dto.downrule_add", noTarget));
        JSONObject badKey = rule("v2-bad", localStorage(), localStorage(), src + "/", "/tmp/");
        badKey.put("encryptPass", "not-rsa");
        assertEquals(-3338, error("dto.syncrule_add", badKey));
        ok("dto.syncrule_add", rule);
        assertEquals(-3321, operate("syncrule", "v2-err", 9).getIntValue("error"));
        assertEquals(-3321, error("dto.getFilelistInDB", query("v2-err", "other")));
        JSONObject noDir = new JSONObject();
        noDir.put("path", work.resolve("no-such-dir").toString());
        assertEquals(-3500, error("dto.readDir", noDir));
        assertEquals(-3104, call("dto.syncrule_getstatus", ruleId("v2-err")).getIntValue("error"));
    }
}
