package com.i2.dto.jsonrpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.i2.dto.dao.DtoDaoProvider;
import com.i2.dto.security.AESTools;
import com.i2.dto.security.RSATools;
import com.i2.dto.sync.SyncMain;
import com.i2.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The agent started from SyncMain on the install dir target/install, against the control-centre
 * stand-in, called over HTTPS JSON-RPC as the control centre calls it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentStartTest {
    static final String USER = "admin";
    static final String SECRET = "s3cret-Pass";
    static Process controlCentre;
    static int rpcPort;

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeAll
    static void startAgent() throws Exception {
        Path install = new File(".").getCanonicalFile().toPath();
        FileUtils.deleteDirectory(install.resolve("conf").toFile());
        Files.createDirectories(install.resolve("conf"));
        Files.createDirectories(install.resolve("data"));
        int ccPort = freePort();
        rpcPort = freePort();
        Path storages = install.resolve("storages.json");
        Files.writeString(storages, "[{\"uuid\":\"sto-start-1\",\"destType\":\"localfs\",\"endpoint\":\"\","
                + "\"accesskey\":\"\",\"secretkey\":\"\",\"partsize\":\"5\",\"remotePath\":\"/tmp\"}]");

        controlCentre = new ProcessBuilder("python3",
                System.getProperty("basedir", "../..") + "/stubs/control-centre/cc_stub.py",
                "--port", String.valueOf(ccPort), "--dir", install.resolve("cc").toString(),
                "--storages", storages.toString(), "--log", install.resolve("cc-log.jsonl").toString())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(controlCentre.getInputStream()));
        for (String line = out.readLine(); line != null && !line.startsWith("listening"); line = out.readLine()) {
        }

        Files.writeString(install.resolve("conf/system.conf"), "rpc_host=127.0.0.1\nrpc_port=" + rpcPort
                + "\nweb_server=127.0.0.1\nweb_port=" + ccPort + "\ntrust_all=true\n");
        Files.writeString(install.resolve("conf/dtoreg.conf"),
                "synchost_uuid=host-1\ncc_uuid=cc-1\ncc_address=127.0.0.1\n");
        Security.addProvider(new BouncyCastleProvider());
        AESTools.initAESRandomFile(Utils.getSecurityPath());
        Files.writeString(install.resolve("conf/auth.conf"),
                "username=" + USER + "\nsecret=" + AESTools.encryptAES256(SECRET) + "\n");

        Thread agent = new Thread(() -> SyncMain.main(new String[0]));
        agent.setDaemon(true);
        agent.start();
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", rpcPort)) {
                break;
            } catch (Exception e) {
                assertTrue(System.currentTimeMillis() < deadline, "agent did not start listening");
                Thread.sleep(200);
            }
        }
    }

    @AfterAll
    static void stopControlCentre() {
        controlCentre.destroy();
    }

    static JSONObject call(String method, JSONObject params) throws Exception {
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
        HttpsURLConnection conn = (HttpsURLConnection) new URL("https://127.0.0.1:" + rpcPort + "/").openConnection();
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

    static JSONObject auth(String user, String secret) throws Exception {
        String pem = call("dto.getPublicKey", new JSONObject()).getString("public_key");
        PublicKey key = RSATools.getPublicKey(new StringReader(pem));
        JSONObject params = new JSONObject();
        params.put("username", user);
        params.put("secret", secret.isEmpty() ? "" : Base64.getEncoder().encodeToString(
                RSATools.rsaPubEncrypt(key, secret.getBytes(StandardCharsets.UTF_8))));
        return call("dto.auth", params);
    }

    static JSONObject withToken(JSONObject params) throws Exception {
        params.put("token", auth(USER, SECRET).getString("token"));
        return params;
    }

    @Test
    @Order(1)
    void startLoadsStoragesFromTheControlCentreAndAuthGivesAToken() throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        Map<String, String> storage = null;
        while ((storage == null || storage.isEmpty()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            storage = DtoDaoProvider.getInstnace().getStorageDao().getStorageByUuid("sto-start-1");
        }
        assertEquals("localfs", storage.get("destType"));

        JSONObject ok = auth(USER, SECRET);
        assertEquals(0, ok.getIntValue("error"));
        assertFalse(ok.getString("token").isEmpty());
        assertEquals(-3102, auth(USER, "wrong").getIntValue("error"));
    }

    @Test
    @Order(2)
    void synchostAddWritesDtoregConf() throws Exception {
        assertEquals(-3303, call("dto.synchost_add", withToken(new JSONObject())).getIntValue("error"));
        assertEquals(0, call("dto.synchost_del", withToken(new JSONObject())).getIntValue("error"));
        assertEquals(-3304, call("dto.synchost_getstatus", withToken(new JSONObject())).getIntValue("error"));

        JSONObject host = new JSONObject();
        host.put("synchost_uuid", "host-2");
        host.put("cc_uuid", "cc-2");
        host.put("cc_address", "127.0.0.1");
        host.put("secretkey", "storage-secret");
        assertEquals(0, call("dto.synchost_add", withToken(host)).getIntValue("error"));

        Properties conf = Utils.loadConf(Utils.getConfPath() + "dtoreg.conf");
        assertEquals("host-2", conf.getProperty("synchost_uuid"));
        assertFalse(conf.containsKey("token"));
        assertNotEquals("storage-secret", conf.getProperty("secretkey"));
        assertEquals("storage-secret", new String(AESTools.decryptAES256(conf.getProperty("secretkey")), StandardCharsets.UTF_8));
        JSONObject status = call("dto.synchost_getstatus", withToken(new JSONObject()));
        assertEquals("cc-2", status.getString("cc_uuid"));
        assertFalse(status.containsKey("secretkey"));
    }

    @Test
    @Order(3)
    void authErrors() throws Exception {
        assertEquals(-3205, auth(USER, "").getIntValue("error"));
        assertEquals(-3205, auth(" ", SECRET).getIntValue("error"));
        assertEquals(-3104, call("dto.synchost_getstatus", new JSONObject()).getIntValue("error"));
        JSONObject forged = new JSONObject();
        forged.put("token", "eyJhbGciOiJSUzI1NiJ9.e30.c2ln");
        assertEquals(-3104, call("dto.syncrule_add_v1", forged).getIntValue("error"));

        // the sixth failure in a row locks the client, and then even the right secret is refused
        for (int i = 0; i < 5; i++) {
            assertEquals(-3102, auth(USER, "wrong").getIntValue("error"));
        }
        assertEquals(-3105, auth(USER, "wrong").getIntValue("error"));
        assertEquals(-3105, auth(USER, SECRET).getIntValue("error"));
    }
}
