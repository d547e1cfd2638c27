package com.i2.dto.jsonrpc;

import static com.i2.dto.jsonrpc.AgentHarness.S3_KEY;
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
import com.i2.dto.dao.ArchiveDao;
import com.i2.dto.dao.DaoFactory;
import com.i2.dto.dao.DtoDaoProvider;
import com.i2.dto.dao.PathMappingDao;
import com.i2.dto.model.ArchiveRecord;
import com.i2.dto.model.PathMapping;
import com.i2.dto.model.RevertRecord;
import com.i2.dto.param.RevertRecordParam;
import com.i2.dto.security.RSATools;
import com.i2.util.TimeUtil;

import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The v1 storage calls through the agent: browse, delete, revert, storage upsert and upgrade, on
 * s3rver and on loopback file servers started here.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class V1StorageCallsTest {
    private static final String BUCKET = "bkt";
    private static String s3Endpoint;
    private static AmazonS3 s3;
    private static Process fileServer;
    private static Process childAgent;
    private static Path served;
    private static int servedPort;

    @BeforeAll
    static void start() throws Exception {
        AgentHarness.startAgent("");
        s3Endpoint = "http://" + AgentHarness.startS3rver();
        s3 = AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(S3_KEY, S3_KEY)))
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(s3Endpoint, "us-east-1"))
                .withPathStyleAccessEnabled(true).withChunkedEncodingDisabled(true).build();
        s3.createBucket(BUCKET);
    }

    @AfterAll
    static void stop() {
        for (Process p : new Process[] {fileServer, childAgent}) {
            if (p != null) {
                p.destroy();
            }
        }
    }

    /**
     * The s3rver storage in the keys BrowseStorage and DataTransferFactory read.
     */
    static JSONObject s3Params() {
        JSONObject p = new JSONObject();
        p.put("destType", "s3");
        p.put("endpoint", s3Endpoint);
        p.put("accesskey", S3_KEY);
        p.put("secretkey", S3_KEY);
        p.put("style", "Path");
        p.put("sto_uuid", "sto-s3");
        return p;
    }

    static JSONObject s3Call(String method, String key, Object value) throws Exception {
        JSONObject p = s3Params();
        p.put(key, value);
        return call(method, withToken(p));
    }

    @Test
    @Order(1)
    void browsesBucketsAndOneBucketPageAndProbesUserMeta() throws Exception {
        s3.putObject(BUCKET, "a.txt", "alpha");
        s3.putObject(BUCKET, "dir1/b.txt", "beta");

        JSONObject buckets = s3Call("dto.read_obj_and_dir_v1", "prefix", "/");
        assertEquals(0, buckets.getIntValue("error"));
        assertTrue(buckets.getJSONArray("data").getJSONArray(0).toJSONString().contains("\"bkt:\""));

        JSONObject root = s3Call("dto.read_obj_and_dir_v1", "prefix", "bkt:/");
        JSONArray data = root.getJSONArray("data");
        assertEquals("dir1", data.getJSONArray(0).getJSONObject(0).getString("name"));
        assertEquals("a.txt", data.getJSONArray(1).getJSONObject(0).getString("fn"));
        assertEquals("5", data.getJSONArray(1).getJSONObject(0).getString("sz"));

        JSONObject page = s3Call("dto.readObjectStorDir", "prefix", "bkt:/dir1/");
        assertEquals(0, page.getIntValue("error"));
        assertEquals("b.txt", page.getJSONArray("dir_list").getJSONObject(0).getString("name"));

        assertEquals(0, s3Call("dto.testUserMetaSupport_v1", "path", "bkt:/dir1/").getIntValue("error"));
        assertFalse(s3.doesObjectExist(BUCKET, "dir1/i2dtotest.txt"));
    }

    @Test
    @Order(2)
    void readsALocalDirectory() throws Exception {
        Path dir = Files.createDirectories(install().resolve("browse-local/sub"));
        Files.writeString(dir.resolveSibling("f.txt"), "local");
        JSONObject params = new JSONObject();
        params.put("path", dir.getParent().toString());
        JSONArray data = call("dto.readDir_v1", withToken(params)).getJSONArray("data");
        assertEquals("sub", data.getJSONArray(0).getJSONObject(0).getString("name"));
        assertEquals("f.txt", data.getJSONArray(1).getJSONObject(0).getString("fn"));
        assertEquals("5", data.getJSONArray(1).getJSONObject(0).getString("sz"));
    }

    @Test
    @Order(3)
    void deletesADirectoryAndReportsTheTask() throws Exception {
        s3.putObject(BUCKET, "del/x1.txt", "1");
        s3.putObject(BUCKET, "del/deep/x2.txt", "2");
        s3.putObject(BUCKET, "keep.txt", "3");
        JSONObject params = s3Params();
        params.put("taskId", "del-1");
        params.put("dirPath", "bkt:/");
        params.put("subDirList", new JSONArray(List.of("del")));
        JSONObject queued = call("dto.deleteObject", withToken(params));
        assertEquals(0, queued.getIntValue("error"));
        assertEquals("del-1", queued.getString("taskId"));

        JSONObject status = null;
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            JSONObject p = new JSONObject();
            p.put("taskId", "del-1");
            status = call("dto.getObjectDeleteTaskStatus", withToken(p));
            if ("256".equals(status.getString("status"))) {
                break;
            }
            Thread.sleep(300);
        }
        assertEquals("256", status.getString("status"));
        assertEquals("2", status.getString("delObjCount"));
        assertEquals(0, s3.listObjects(BUCKET, "del/").getObjectSummaries().size());
        assertTrue(s3.doesObjectExist(BUCKET, "keep.txt"));
    }

    @Test
    @Order(4)
    void revertsAnArchivedFile() throws Exception {
        JSONObject storage = s3Params();
        storage.put("uuid", "sto-revert");
        storage.put("partsize", "5");
        assertEquals(0, call("dto.syncStorage_v1", withToken(storage)).getIntValue("error"));
        s3.putObject(BUCKET, "archive/a.txt.arc", "archived");

        // the records an archive rule leaves (TranThread.archiveProcess)
        Path srcDir = install().resolve("revert-src");
        DaoFactory factory = DtoDaoProvider.getInstnace();
        PathMappingDao mappings = factory.getPathMappingDao();
        PathMapping dest = new PathMapping();
        dest.setPath("bkt:/archive");
        dest.setStoUuid("sto-revert");
        ArchiveRecord record = new ArchiveRecord();
        record.setMappingId(mappings.getPathMappingId(srcDir.toString()));
        record.setDestMappingId(mappings.getDestPathMappingId(dest));
        record.setFileName("a.txt");
        record.setAfterName("a.txt.arc");
        record.setFileDeleteTime(System.currentTimeMillis());
        ArchiveDao archive = factory.getArchiveDao(TimeUtil.getSysYear());
        assertTrue(archive.insert("", record));

        JSONObject params = new JSONObject();
        params.put("year", TimeUtil.getSysYear());
        params.put("ids", String.valueOf(record.getId()));
        assertEquals(0, call("dto.revertFile_v1", withToken(params)).getIntValue("error"));

        File restored = srcDir.resolve("a.txt").toFile();
        RevertRecordParam query = new RevertRecordParam();
        query.setFileName("a.txt");
        long deadline = System.currentTimeMillis() + 30_000;
        RevertRecord done = null;
        while (done == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(300);
            done = factory.getRevertRecordDao(TimeUtil.getSysYear()).getList(query).stream()
                    .filter(r -> r.getPid() == record.getId()).findFirst().orElse(null);
        }
        assertEquals(0, done.getResult());
        assertEquals("archived", Files.readString(restored.toPath()));
    }

    @Test
    @Order(5)
    void syncStorageInsertsThenUpdatesByUuid() throws Exception {
        JSONObject storage = new JSONObject();
        storage.put("uuid", "sto-upsert");
        storage.put("destType", "s3");
        storage.put("endpoint", "http://10.0.0.5:9000");
        storage.put("accesskey", "ak");
        storage.put("secretkey", "sk-1");
        storage.put("partsize", "10");
        assertEquals(0, call("dto.syncStorage_v1", withToken(storage)).getIntValue("error"));
        Map<String, String> first = DtoDaoProvider.getInstnace().getStorageDao().getStorageByUuid("sto-upsert");
        assertEquals("sk-1", first.get("secretkey"));

        storage.put("secretkey", "sk-2");
        storage.put("partsize", "20");
        assertEquals(0, call("dto.syncStorage_v1", withToken(storage)).getIntValue("error"));
        Map<String, String> second = DtoDaoProvider.getInstnace().getStorageDao().getStorageByUuid("sto-upsert");
        assertEquals(first.get("id"), second.get("id"));
        assertEquals("sk-2", second.get("secretkey"));
        assertEquals("20", second.get("partsize"));
    }

    @Test
    @Order(6)
    void storageErrorPaths() throws Exception {
        JSONObject unknown = s3Params();
        unknown.put("destType", "nosuch");
        unknown.put("prefix", "bkt:/");
        assertEquals(-3000, call("dto.readObjectStorDir", withToken(unknown)).getIntValue("error"));
        assertEquals(-3000, call("dto.read_obj_and_dir_v1", withToken(unknown)).getIntValue("error"));
        assertEquals(-3000, s3Call("dto.readObjectStorDir", "prefix", "missing:/").getIntValue("error"));
        assertEquals(-3600, s3Call("dto.testUserMetaSupport_v1", "path", "missing:/").getIntValue("error"));

        JSONObject params = new JSONObject();
        params.put("path", install().resolve("no-such-dir").toString());
        assertEquals(-3500, call("dto.readDir_v1", withToken(params)).getIntValue("error"));
        params.put("taskId", "no-such-task");
        assertEquals(-3011, call("dto.getObjectDeleteTaskStatus", withToken(params)).getIntValue("error"));
        assertEquals(-3104, call("dto.readDir_v1", new JSONObject()).getIntValue("error"));
    }

    /**
     * The agent in a child JVM on its own install dir: a good upgrade ends its process.
     */
    @Test
    @Order(7)
    void upgradeReplacesFilesRunsTheStartScriptAndExits() throws Exception {
        Path child = install().resolve("upgrade-agent");
        FileUtils.deleteDirectory(child.toFile());
        Files.createDirectories(child.resolve("conf"));
        Files.createDirectories(child.resolve("data"));
        Files.createDirectories(child.resolve("lib"));
        FileUtils.copyDirectory(install().resolve("security").toFile(), child.resolve("security").toFile());
        Files.copy(install().resolve("conf/auth.conf"), child.resolve("conf/auth.conf"));
        Files.copy(install().resolve("conf/dtoreg.conf"), child.resolve("conf/dtoreg.conf"));
        Properties conf = new Properties();
        conf.load(new StringReader(Files.readString(install().resolve("conf/system.conf"))));
        int port = AgentHarness.freePort();
        Files.writeString(child.resolve("conf/system.conf"), "rpc_host=127.0.0.1\nrpc_port=" + port
                + "\nweb_server=127.0.0.1\nweb_port=" + conf.getProperty("web_port") + "\ntrust_all=true\n");
        Files.writeString(child.resolve("lib/foo-1.0.jar"), "old");
        Path script = child.resolve("start-synchost.sh");
        Files.writeString(script, "#!/bin/sh\necho started > started.txt\n");
        script.toFile().setExecutable(true);

        childAgent = new ProcessBuilder(javaCommand("com.i2.dto.sync.SyncMain")).directory(child.toFile())
                .redirectErrorStream(true).redirectOutput(child.resolve("agent.log").toFile()).start();
        AgentHarness.waitForPort(port);

        Map<String, String> files = new LinkedHashMap<>();
        files.put("lib/foo-2.0.jar", "new");
        String url = serve("i2dto-2.0.zip", files, false);
        JSONObject params = new JSONObject();
        params.put("pid", String.valueOf(childAgent.pid()));
        params.put("url", url);
        params.put("token", callAt(port, "dto.auth", authParams(port)).getString("token"));
        assertEquals(0, callAt(port, "dto.upGrade", params).getIntValue("error"));

        assertTrue(childAgent.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, childAgent.exitValue());
        assertEquals("2.0", Files.readString(child.resolve("conf/version")));
        assertEquals("new", Files.readString(child.resolve("lib/foo-2.0.jar")));
        assertFalse(Files.exists(child.resolve("lib/foo-1.0.jar")));
        assertFalse(Files.exists(child.resolve("download")));
        long deadline = System.currentTimeMillis() + 10_000;
        while (!Files.exists(child.resolve("started.txt")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertTrue(Files.exists(child.resolve("started.txt")));
    }

    /**
     * A bad checksum in upgrade/file.txt: nothing is installed and the JSON-RPC server comes back.
     */
    @Test
    @Order(8)
    void upgradeWithABadChecksumRestartsTheServer() throws Exception {
        FileUtils.deleteDirectory(install().resolve("download").toFile());
        Map<String, String> files = new LinkedHashMap<>();
        files.put("lib/bar-2.1.jar", "new");
        JSONObject params = new JSONObject();
        params.put("pid", "1");
        params.put("url", serve("i2dto-2.1.zip", files, true));
        assertEquals(0, call("dto.upGrade", withToken(params)).getIntValue("error"));

        Path listing = install().resolve("download/upgrade/file.txt");
        long deadline = System.currentTimeMillis() + 30_000;
        while (!Files.exists(listing) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(listing));
        JSONObject status = null;
        while (status == null && System.currentTimeMillis() < deadline) {
            try {
                status = call("dto.synchost_getstatus", withToken(new JSONObject()));
            } catch (Exception e) {
                Thread.sleep(200);
            }
        }
        assertEquals(0, status.getIntValue("error"));
        assertFalse(Files.exists(install().resolve("conf/version")));
        assertFalse(Files.exists(install().resolve("lib/bar-2.1.jar")));
    }

    static String[] javaCommand(String mainClass) {
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        return new String[] {System.getProperty("java.home") + "/bin/java", "-cp", cp, mainClass};
    }

    /**
     * Writes name (zip with upgrade/file.txt and files under upgrade/) into the directory a
     * loopback python http.server serves, and returns its URL. file.txt has one line
     * "name size mtime sha512 /dir/" per file and the sha512 of those lines joined as its last
     * line; spoil lists a checksum of other content.
     */
    static String serve(String name, Map<String, String> files, boolean spoil) throws Exception {
        if (fileServer == null) {
            served = Files.createDirectories(install().resolve("upgrade-served"));
            servedPort = AgentHarness.freePort();
            fileServer = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(servedPort), "--bind",
                    "127.0.0.1", "--directory", served.toString()).redirectErrorStream(true)
                    .redirectOutput(install().resolve("upgrade-served.log").toFile()).start();
            AgentHarness.waitForPort(servedPort);
        }
        StringBuilder listing = new StringBuilder();
        StringBuilder joined = new StringBuilder();
        for (Map.Entry<String, String> file : files.entrySet()) {
            String path = file.getKey();
            String dir = "/" + (path.contains("/") ? path.substring(0, path.lastIndexOf('/') + 1) : "");
            String content = spoil ? file.getValue() + "-other" : file.getValue();
            String line = path.substring(path.lastIndexOf('/') + 1) + " " + file.getValue().length() + " 20250101000000 "
                    + DigestUtils.sha512Hex(content) + " " + dir;
            listing.append(line).append('\n');
            joined.append(line);
        }
        listing.append(DigestUtils.sha512Hex(joined.toString())).append('\n');
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(served.resolve(name)))) {
            Map<String, String> entries = new HashMap<>(files);
            entries.put("file.txt", listing.toString());
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry("upgrade/" + entry.getKey()));
                zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return "http://127.0.0.1:" + servedPort + "/" + name;
    }

    static JSONObject authParams(int port) throws Exception {
        String pem = callAt(port, "dto.getPublicKey", new JSONObject()).getString("public_key");
        JSONObject params = new JSONObject();
        params.put("username", AgentHarness.USER);
        params.put("secret", Base64.getEncoder().encodeToString(RSATools.rsaPubEncrypt(
                RSATools.getPublicKey(new StringReader(pem)), AgentHarness.SECRET.getBytes(StandardCharsets.UTF_8))));
        return params;
    }

    /**
     * AgentHarness.call against another agent's port.
     */
    static JSONObject callAt(int port, String method, JSONObject params) throws Exception {
        SSLContext trustAll = SSLContext.getInstance("TLSv1.2");
        trustAll.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {
            }

            public void checkServerTrusted(X509Certificate[] c, String a) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        HttpsURLConnection conn = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/").openConnection();
        conn.setSSLSocketFactory(trustAll.getSocketFactory());
        conn.setHostnameVerifier((h, s) -> true);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        JSONObject request = new JSONObject();
        request.put("jsonrpc", "2.0");
        request.put("id", 1);
        request.put("method", method);
        request.put("params", params);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(request.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        String reply = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return JSONObject.parseObject(reply).getJSONObject("result");
    }
}
