package com.i2.dto.jsonrpc;

import static com.i2.dto.jsonrpc.AgentHarness.call;
import static com.i2.dto.jsonrpc.AgentHarness.install;
import static com.i2.dto.jsonrpc.AgentHarness.withToken;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.microsoft.azure.storage.CloudStorageAccount;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Every object storage type through the agent: a v1 static sync rule copies a local folder to it,
 * dto.read_obj_and_dir_v1 browses it, and a v2 download rule copies it back to a local folder.
 * The servers run on loopback: the OBS, OSS, BOS, Swift and Azure Files stand-ins under stubs/,
 * azurite for Azure Blob and s3rver for COS, the TLS ones with one self-signed certificate.
 */
class StorageTypesTest {
    private static final String BUCKET = "bkt";
    /** Azurite's well-known account and key; the Azure Files stand-in takes the same. */
    private static final String AZ_ACCOUNT = "devstoreaccount1";
    private static final String AZ_KEY =
            "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
    private static Path work;

    @BeforeAll
    static void start() throws Exception {
        // the COS (S3) client talks HTTPS to s3rver (see V1RuleTest.startTlsS3rver)
        AgentHarness.startAgent("s3.https=true\n");
        work = install().resolve("stotypes");
        FileUtils.deleteDirectory(work.toFile());
        Files.createDirectories(work);
        Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes",
                "-subj", "/CN=127.0.0.1", "-addext", "subjectAltName=IP:127.0.0.1", "-days", "2",
                "-keyout", work.resolve("key.pem").toString(), "-out", work.resolve("cert.pem").toString())
                .redirectErrorStream(true).redirectOutput(work.resolve("openssl.log").toFile()).start();
        assertEquals(0, openssl.waitFor());
        // azure-storage takes the JVM's default HTTPS socket factory at its first call: trust the
        // certificate before any Azure call
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        try (InputStream in = Files.newInputStream(work.resolve("cert.pem"))) {
            ks.setCertificateEntry("standin", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    /**
     * Starts a server (its port after "--port", or the last argument) on a free loopback port.
     */
    private static int server(String... command) throws Exception {
        int port = AgentHarness.freePort();
        String[] args = Arrays.stream(command).map(a -> a.replace("PORT", String.valueOf(port))
                .replace("BASEDIR", AgentHarness.BASEDIR).replace("WORK", work.toString())).toArray(String[]::new);
        AgentHarness.startProcess(args);
        AgentHarness.waitForPort(port);
        return port;
    }

    private static JSONObject ok(String method, JSONObject params) throws Exception {
        JSONObject reply = call(method, withToken(params));
        assertEquals(0, reply.getIntValue("error"), method + " " + reply);
        return reply;
    }

    /**
     * A v1 storage (destType ...) and the same as a v2 StorageConfig (storageType ...).
     */
    private static JSONObject[] storage(String v1Type, String v2Type, String endpoint, String ak, String sk) {
        JSONObject v1 = new JSONObject();
        v1.put("destType", v1Type);
        v1.put("endpoint", endpoint);
        v1.put("accesskey", ak);
        v1.put("secretkey", sk);
        v1.put("partsize", "5");
        v1.put("region", "us-east-1");
        v1.put("style", "Path");
        JSONObject v2 = (JSONObject) v1.clone();
        v2.remove("destType");
        v2.put("storageType", v2Type);
        v2.put("stoUuid", "sto-" + v2Type);
        return new JSONObject[] {v1, v2};
    }

    private static JSONObject ruleId(String id) {
        JSONObject params = new JSONObject();
        params.put("ruleId", id);
        return params;
    }

    /**
     * Copies a.txt and sub/b.txt to bkt:/name with a v1 static rule (the host's storage), browses
     * bkt:/name/browse with dto.read_obj_and_dir_v1, copies bkt:/name/ back with a v2 download rule
     * and answers the browse data.
     */
    private static JSONArray roundTrip(String name, JSONObject[] storage, String browse) throws Exception {
        Path src = work.resolve(name + "-src");
        Files.createDirectories(src.resolve("sub"));
        Files.writeString(src.resolve("a.txt"), "alpha");
        Files.writeString(src.resolve("sub/b.txt"), "bravo");
        JSONObject host = (JSONObject) storage[0].clone();
        host.put("synchost_uuid", "host-1");
        host.put("cc_uuid", "cc-1");
        host.put("cc_address", "127.0.0.1");
        ok("dto.synchost_modify", host);
        JSONObject up = ruleId(name + "-up");
        up.put("ruleName", name + "-up");
        up.put("ruleType", 1);
        up.put("enable", 1);
        up.put("dirMap", Arrays.asList(new JSONObject().fluentPut(src.toString(), BUCKET + ":/" + name)));
        ok("dto.syncrule_add_v1", up);
        ok("dto.syncrule_operate_v1", ruleId(name + "-up").fluentPut("operate", "start"));
        JSONObject status;
        long deadline = System.currentTimeMillis() + 60_000;
        do {
            Thread.sleep(300);
            status = ok("dto.syncrule_getstatus_v1", ruleId(name + "-up"));
        } while ((status.getIntValue("status") < 64 || status.getIntValue("stage") < 4)
                && System.currentTimeMillis() < deadline);
        assertEquals(64, status.getIntValue("status"), status.toString());
        assertEquals(2, status.getIntValue("tranFileCount"), status.toString());

        JSONObject read = (JSONObject) storage[0].clone();
        read.put("prefix", BUCKET + ":/" + name + "/" + browse);
        JSONArray data = ok("dto.read_obj_and_dir_v1", read).getJSONArray("data");

        Path local = work.resolve(name + "-down");
        JSONObject down = ruleId(name + "-down");
        down.put("name", name + "-down");
        down.put("enable", 1);
        down.put("srcStorage", storage[1]);
        down.put("targetStorage", new JSONObject().fluentPut("stoUuid", "sto-local").fluentPut("storageType", "localfs"));
        down.put("source", Arrays.asList(BUCKET + ":/" + name + "/"));
        down.put("dest", Arrays.asList(local + "/"));
        down.put("exList", new JSONArray());
        down.put("policyType", 0);
        down.put("compareType", 2);
        down.put("tranThreadNum", 2);
        down.put("objScanThreadNum", 2);
        ok("dto.downrule_add", down);
        long before = System.currentTimeMillis();
        ok("dto.downrule_operate", ruleId(name + "-down").fluentPut("operate", 1));
        deadline = System.currentTimeMillis() + 60_000;
        do {
            Thread.sleep(300);
            status = ok("dto.downrule_getstatus", ruleId(name + "-down")).getJSONArray("data").getJSONObject(0);
        } while ((status.getLongValue("startTime") < before || status.getIntValue("status") != 64)
                && System.currentTimeMillis() < deadline);
        assertEquals(64, status.getIntValue("status"), status.toString());
        assertEquals(2, status.getIntValue("tranFileCount"), status.toString());
        assertEquals("alpha", Files.readString(local.resolve("a.txt")));
        assertEquals("bravo", Files.readString(local.resolve("sub/b.txt")));
        return data;
    }

    /**
     * The layout of a folder holding the directory "sub" and the file a.txt.
     */
    private static void assertFolder(JSONArray data) {
        assertEquals("sub", data.getJSONArray(0).getJSONObject(0).getString("name"), data.toString());
        assertEquals("a.txt", data.getJSONArray(1).getJSONObject(0).getString("fn"), data.toString());
        assertEquals("5", data.getJSONArray(1).getJSONObject(0).getString("sz"), data.toString());
    }

    @Test
    void obs() throws Exception {
        int port = server("python3", "BASEDIR/stubs/obs/obs_stub.py", "--port", "PORT");
        // the OBS stand-in keeps buckets in memory and creates them on PUT /bucket
        java.net.HttpURLConnection put = (java.net.HttpURLConnection) new java.net.URL(
                "http://127.0.0.1:" + port + "/" + BUCKET).openConnection();
        put.setRequestMethod("PUT");
        put.setRequestProperty("Authorization", "AWS obs-ak:sig");
        assertEquals(200, put.getResponseCode());
        assertFolder(roundTrip("obs", storage("obs", "obs", "http://127.0.0.1:" + port, "obs-ak", "obs-sk"), ""));
    }

    @Test
    void oss() throws Exception {
        int port = server("python3", "BASEDIR/stubs/oss/oss_stub.py", "--dir", "WORK/oss-PORT", "--port", "PORT",
                "--access-key", "OSSAK", "--bucket", BUCKET);
        assertFolder(roundTrip("oss", storage("oss", "oss", "http://127.0.0.1:" + port, "OSSAK", "secret"), ""));
    }

    @Test
    void bos() throws Exception {
        int port = server("python3", "BASEDIR/stubs/bos/bos_stub.py", "--dir", "WORK/bos-PORT", "--port", "PORT",
                "--access-key", "BOSAK", "--bucket", BUCKET);
        assertFolder(roundTrip("bos", storage("bos", "bos", "http://127.0.0.1:" + port, "BOSAK", "secret"), ""));
    }

    @Test
    void swift() throws Exception {
        int port = server("python3", "BASEDIR/stubs/swift/swift_stub.py", "--dir", "WORK/swift-PORT", "--port",
                "PORT", "--user", "test:tester", "--key", "testing", "--container", BUCKET);
        // the endpoint is the auth URL
        assertFolder(roundTrip("swift", storage("swift", "swift", "http://127.0.0.1:" + port + "/auth/v1.0",
                "test:tester", "testing"), ""));
    }

    @Test
    void cos() throws Exception {
        // s3rver over TLS (s3.https=true); v1 has no "cos" type: the rule and browse go through "s3"
        int port = server("BASEDIR/.ci/node_modules/.bin/s3rver", "-d", "WORK/s3rver-PORT", "-a", "127.0.0.1",
                "-p", "PORT", "--silent", "--key", "WORK/key.pem", "--cert", "WORK/cert.pem",
                "--configure-bucket", BUCKET);
        assertFolder(roundTrip("cos", storage("s3", "cos", "127.0.0.1:" + port, AgentHarness.S3_KEY,
                AgentHarness.S3_KEY), ""));
    }

    @Test
    void azureBlob() throws Exception {
        int port = server("BASEDIR/.ci/node_modules/.bin/azurite-blob", "--blobHost", "127.0.0.1", "--blobPort",
                "PORT", "--location", "WORK/azurite-PORT", "--cert", "WORK/cert.pem", "--key", "WORK/key.pem",
                "--silent", "--disableTelemetry");
        String blobEndpoint = "BlobEndpoint=https://127.0.0.1:" + port + "/" + AZ_ACCOUNT;
        CloudStorageAccount.parse("DefaultEndpointsProtocol=https;AccountName=" + AZ_ACCOUNT + ";AccountKey=" + AZ_KEY
                + ";" + blobEndpoint).createCloudBlobClient().getContainerReference(BUCKET).createIfNotExists();
        // the endpoint is an EndpointSuffix; the explicit BlobEndpoint setting after it wins.
        // AzureBlobOperator lists flat, and browse keeps only pages of one directory: browse sub/
        JSONArray data = roundTrip("azblob", storage("azure_blob", "azure_blob", "core.windows.net;" + blobEndpoint,
                AZ_ACCOUNT, AZ_KEY), "sub/");
        assertEquals(0, data.getJSONArray(0).size(), data.toString());
        assertEquals("b.txt", data.getJSONArray(1).getJSONObject(0).getString("fn"), data.toString());
    }

    @Test
    void azureFiles() throws Exception {
        int port = server("python3", "BASEDIR/stubs/azurefile/azurefile_stub.py", "--dir", "WORK/azfile-PORT",
                "--port", "PORT", "--account", AZ_ACCOUNT, "--share", BUCKET, "--cert", "WORK/cert.pem",
                "--key", "WORK/key.pem");
        JSONArray data = roundTrip("azfile", storage("azure_file", "azure_file", "core.windows.net;FileEndpoint=https://"
                + "127.0.0.1:" + port + "/" + AZ_ACCOUNT, AZ_ACCOUNT, AZ_KEY), "");
        // AzureFileOperator does not list (dirScanStart answers -1): browsing shows nothing
        assertEquals("[[],[]]", data.toJSONString());
    }
}
