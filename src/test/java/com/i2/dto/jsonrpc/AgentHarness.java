package com.i2.dto.jsonrpc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Starts, once per test JVM, the control-centre stand-in and the agent from SyncMain on the install
 * dir target/install (the working directory Surefire gives each test class), and calls the agent
 * over HTTPS JSON-RPC as the control centre does. Servers it starts end with the JVM.
 */
public final class AgentHarness {
    public static final String USER = "admin";
    public static final String SECRET = "s3cret-Pass";
    public static final String S3_KEY = "S3RVER";
    static final String BASEDIR = System.getProperty("basedir", "../..");
    private static final List<Process> PROCESSES = new ArrayList<>();
    private static int rpcPort;

    private AgentHarness() {
    }

    public static Path install() throws Exception {
        return new File(".").getCanonicalFile().toPath();
    }

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void waitForPort(int port) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                assertTrue(System.currentTimeMillis() < deadline, "nothing listens on " + port);
                Thread.sleep(200);
            }
        }
    }

    static Process startProcess(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(install().resolve("servers.log").toFile()).start();
        PROCESSES.add(p);
        if (PROCESSES.size() == 1) {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> PROCESSES.forEach(Process::destroy)));
        }
        return p;
    }

    /**
     * Starts s3rver (npm, installed under .ci by .ci/run) on a free loopback port with a fresh data
     * dir, and returns its endpoint host:port. Its access and secret key are both S3_KEY.
     */
    public static String startS3rver() throws Exception {
        int port = freePort();
        Path dir = install().resolve("s3rver-" + port);
        Files.createDirectories(dir);
        startProcess(BASEDIR + "/.ci/node_modules/.bin/s3rver", "-d", dir.toString(), "-a", "127.0.0.1",
                "-p", String.valueOf(port), "--silent");
        waitForPort(port);
        return "127.0.0.1:" + port;
    }

    /**
     * Starts the stand-in and the agent; extraSystemConf lines are appended to system.conf.
     */
    public static synchronized void startAgent(String extraSystemConf) throws Exception {
        if (rpcPort != 0) {
            return;
        }
        Path install = install();
        FileUtils.deleteDirectory(install.resolve("conf").toFile());
        FileUtils.deleteDirectory(install.resolve("data").toFile());
        Files.createDirectories(install.resolve("conf"));
        Files.createDirectories(install.resolve("data"));
        int ccPort = freePort();
        Path storages = install.resolve("storages.json");
        Files.writeString(storages, "[{\"uuid\":\"sto-start-1\",\"destType\":\"localfs\",\"endpoint\":\"\","
                + "\"accesskey\":\"\",\"secretkey\":\"\",\"partsize\":\"5\",\"remotePath\":\"/tmp\"}]");
        Process cc = new ProcessBuilder("python3", BASEDIR + "/stubs/control-centre/cc_stub.py",
                "--port", String.valueOf(ccPort), "--dir", install.resolve("cc").toString(),
                "--storages", storages.toString(), "--log", install.resolve("cc-log.jsonl").toString())
                .redirectErrorStream(true).start();
        PROCESSES.add(cc);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> PROCESSES.forEach(Process::destroy)));
        BufferedReader out = new BufferedReader(new InputStreamReader(cc.getInputStream()));
        for (String line = out.readLine(); line != null && !line.startsWith("listening"); line = out.readLine()) {
        }

        int port = freePort();
        Files.writeString(install.resolve("conf/system.conf"), "rpc_host=127.0.0.1\nrpc_port=" + port
                + "\nweb_server=127.0.0.1\nweb_port=" + ccPort + "\ntrust_all=true\n" + extraSystemConf);
        Files.writeString(install.resolve("conf/dtoreg.conf"),
                "synchost_uuid=host-1\ncc_uuid=cc-1\ncc_address=127.0.0.1\ndestType=localfs\n");
        Security.addProvider(new BouncyCastleProvider());
        AESTools.initAESRandomFile(Utils.getSecurityPath());
        Files.writeString(install.resolve("conf/auth.conf"),
                "username=" + USER + "\nsecret=" + AESTools.encryptAES256(SECRET) + "\n");

        Thread agent = new Thread(() -> SyncMain.main(new String[0]));
        agent.setDaemon(true);
        agent.start();
        waitForPort(port);
        rpcPort = port;
    }

    public static JSONObject call(String method, JSONObject params) throws Exception {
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

    public static JSONObject auth(String user, String secret) throws Exception {
        String pem = call("dto.getPublicKey", new JSONObject()).getString("public_key");
        PublicKey key = RSATools.getPublicKey(new StringReader(pem));
        JSONObject params = new JSONObject();
        params.put("username", user);
        params.put("secret", secret.isEmpty() ? "" : Base64.getEncoder().encodeToString(
                RSATools.rsaPubEncrypt(key, secret.getBytes(StandardCharsets.UTF_8))));
        return call("dto.auth", params);
    }

    /**
     * Adds a fresh token to params.
     */
    public static JSONObject withToken(JSONObject params) throws Exception {
        params.put("token", auth(USER, SECRET).getString("token"));
        return params;
    }
}
