/*
 * Shared test support that starts a Python control-centre process and the agent's SyncMain on a
 * daemon thread in this JVM, both rooted in the working directory, and then talks to the agent as
 * the control centre does, with JSON-RPC 2.0 over HTTPS. Every RPC helper ends in the private
 * call(port, ...). ok, error and withToken first fetch a token through auth, which encrypts the
 * secret with the RSA public key the agent returns. rpcPort is the shared state: startAgent sets
 * it last, once the port answers, and it also serves as the once-per-JVM guard. Started processes
 * are kept in PROCESSES so that stopAll or the shutdown hook can end them, while further helpers
 * build v1 and v2 rule JSON, start S3, OBS and child agents, and poll rule statuses.
 */
package com.i2.dto.jsonrpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.i2.dto.security.AESTools;
import com.i2.dto.security.RSATools;
import com.i2.dto.sync.SyncMain;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.manager.RuleManager;
import com.i2.dtov2.mode.rule.DownloadRule;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.quartz.JobExecutionContext;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Starts, once per test JVM, the control-centre stand-in and the agent from SyncMain on the install
 * dir target/install (the working directory Surefire gives each test class), and calls the agent
 * over HTTPS JSON-RPC as the control centre does; starts the loopback servers and child-JVM agents
 * the tests use, and builds their rules. Servers it starts end with the JVM, or at stopAll().
 */
public final class AgentHarness {
    public static final String USER = "admin";
    public static final String SECRET = "s3cret-Pass";
    public static final String S3_KEY = "S3RVER";
    /**
     * Without a basedir property the path falls back to two levels above the working directory;
     * startAgent, startS3rver and startObsStub find .ci and stubs under it.
     */
    public static final String BASEDIR = System.getProperty("basedir", "../..");
    /**
     * Holds every child started through startProcess plus the control-centre process of
     * startAgent; it is changed only under the class lock (startAgent, startProcess, stopAll) and
     * emptied by stopAll.
     */
    private static final List<Process> PROCESSES = new ArrayList<>();
    /**
     * Stays 0 until startAgent has seen the agent listen; any nonzero value makes later startAgent
     * calls return at once, and the port-less call and auth overloads use it.
     */
    private static int rpcPort;
    /**
     * Written into system.conf as web_port by writeConf, so child agents started later point at
     * the same control-centre process.
     */
    private static int ccPort;

    static {
        // The hook only calls destroy and does not wait, so children are asked to end when the JVM
        // exits even if stopAll never ran.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> PROCESSES.forEach(Process::destroy)));
    }

    private AgentHarness() {
    }

    public static Path install() throws Exception {
        // Every path the harness writes is resolved against this canonical working directory, so
        // each test class's working directory decides where conf, data and logs land.
        return new File(".").getCanonicalFile().toPath();
    }

    /**
     * The empty directory name under the install dir.
     */
    public static Path freshDir(String name) throws Exception {
        // deleteDirectory does nothing for a missing directory, so both the first and later calls
        // end with an empty directory.
        Path dir = install().resolve(name);
        FileUtils.deleteDirectory(dir.toFile());
        return Files.createDirectories(dir);
    }

    /**
     * Writes the files (name, text, name, text, ...) under dir; returns dir.
     */
    public static Path files(Path dir, String... nameAndText) throws Exception {
        Files.createDirectories(dir);
        // Entries are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException on the
        // last name; names may contain subdirectories, which are created before the write.
        for (int i = 0; i < nameAndText.length; i += 2) {
            Path file = dir.resolve(nameAndText[i]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, nameAndText[i + 1]);
        }
        return dir;
    }

    public static int freePort() throws Exception {
        // Binding port 0 makes the OS pick an unused port, and closing the socket in the try
        // releases it so the caller can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static void waitForPort(int port) throws Exception {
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

    /**
     * Polls get every 300 ms until done accepts its value or millis have passed; returns the last value.
     */
    public static <T> T waitFor(Callable<T> get, Predicate<T> done, long millis) throws Exception {
        // The sleep comes before each read, so even a predicate that is already true costs 300 ms.
        // The loop always calls get at least once, and it can run one poll past millis. A timeout
        // throws nothing: the caller simply gets the last value.
        long deadline = System.currentTimeMillis() + millis;
        T value;
        do {
            Thread.sleep(300);
            value = get.call();
        } while (!done.test(value) && System.currentTimeMillis() < deadline);
        return value;
    }

    /**
     * Starts a process in dir with its output in log; it ends at stopAll() or with the JVM.
     */
    public static synchronized Process startProcess(File dir, Path log, String... command) throws Exception {
        // Stderr is merged into stdout and both go to the log file, which is truncated on open;
        // registering under the class lock keeps PROCESSES consistent with stopAll.
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(log.toFile()).start();
        PROCESSES.add(p);
        return p;
    }

    public static Process startProcess(String... command) throws Exception {
        // All processes started this way write to servers.log in the install dir, and each new
        // start truncates it.
        return startProcess(install().toFile(), install().resolve("servers.log"), command);
    }

    public static String[] javaCommand(String mainClass) {
        // Surefire's test class path is preferred so that a child JVM sees the test classes and
        // their dependencies; java.home picks the same Java runtime as this JVM.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        return new String[] {System.getProperty("java.home") + "/bin/java", "-cp", cp, mainClass};
    }

    /**
     * Stops the processes started here and waits for their end.
     */
    public static synchronized void stopAll() throws Exception {
        // Each process gets a normal destroy and 20 s to exit before a forced kill, and is waited
        // for, so none is still running when the list is cleared.
        for (Process p : PROCESSES) {
            p.destroy();
            if (!p.waitFor(20, TimeUnit.SECONDS)) {
                p.destroyForcibly().waitFor();
            }
        }
        PROCESSES.clear();
    }

    /**
     * Starts s3rver (npm, installed under .ci by .ci/run) with the options on a free loopback port
     * with a fresh data dir, and returns its endpoint host:port. Its access and secret key are both
     * S3_KEY.
     */
    public static String startS3rver(String... options) throws Exception {
        // The data directory is named after the port, so servers started in one JVM keep separate
        // buckets.
        int port = freePort();
        Path dir = Files.createDirectories(install().resolve("s3rver-" + port));
        List<String> command = new ArrayList<>(List.of(BASEDIR + "/.ci/node_modules/.bin/s3rver", "-d",
                dir.toString(), "-a", "127.0.0.1", "-p", String.valueOf(port), "--silent"));
        // Caller options follow the fixed ones; startTlsS3rver passes --key and --cert this way.
        command.addAll(Arrays.asList(options));
        startProcess(command.toArray(new String[0]));
        waitForPort(port);
        return "127.0.0.1:" + port;
    }

    /**
     * Writes a self-signed certificate of 127.0.0.1 (cert.pem) and its key (key.pem) into dir.
     */
    public static void selfSignedCert(Path dir) throws Exception {
        Files.createDirectories(dir);
        Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes",
                "-subj", "/CN=127.0.0.1", "-addext", "subjectAltName=IP:127.0.0.1", "-days", "2",
                "-keyout", dir.resolve("key.pem").toString(), "-out", dir.resolve("cert.pem").toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("openssl.log").toFile()).start();
        // A nonzero exit code fails the test, and openssl.log then holds the reason.
        assertEquals(0, openssl.waitFor());
    }

    /**
     * s3rver with a self-signed certificate. Over plain HTTP the SDK signs uploads as V4 streaming
     * (aws-chunked) bodies, which s3rver stores undecoded, and its V2 signatures do not match
     * s3rver's; over HTTPS uploads go unchunked. The agent's trust_all=true makes the SDK accept the
     * certificate.
     */
    public static String startTlsS3rver() throws Exception {
        Path tls = Files.createTempDirectory(install(), "s3rver-tls-");
        selfSignedCert(tls);
        return startS3rver("--key", tls.resolve("key.pem").toString(), "--cert", tls.resolve("cert.pem").toString());
    }

    /**
     * Starts the OBS stand-in on a free loopback port and returns its endpoint http://127.0.0.1:PORT.
     */
    public static String startObsStub() throws Exception {
        int port = freePort();
        // Runs the stub script from BASEDIR with python3 from the PATH; its output goes to
        // servers.log through startProcess.
        startProcess("python3", BASEDIR + "/stubs/obs/obs_stub.py", "--port", String.valueOf(port));
        waitForPort(port);
        return "http://127.0.0.1:" + port;
    }

    /**
     * The JVM's HTTPS connections trust the certificate, as when it is in the JVM's trust store.
     */
    public static void trust(Path cert) throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates an empty store, so the factory below trusts this one
        // certificate and no other.
        store.load(null, null);
        try (InputStream in = Files.newInputStream(cert)) {
            store.setCertificateEntry("standin", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        // This replaces the JVM-wide default for HttpsURLConnection objects created afterwards;
        // connections that set their own factory, as call does, are not affected.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /**
     * An S3 client of s3rver at the URL endpoint, with unchunked uploads.
     */
    public static AmazonS3 s3Client(String endpoint) {
        return AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(S3_KEY, S3_KEY)))
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, "us-east-1"))
                .withPathStyleAccessEnabled(true).withChunkedEncodingDisabled(true).build();
    }

    /**
     * AES-encrypts a password with the install's security files, as the conf files keep them.
     */
    public static String encrypt(String secret) throws Exception {
        // The AES random file is set up from the install's security path before each encryption;
        // startAgent stores the result in auth.conf.
        AESTools.initAESRandomFile(Utils.getSecurityPath());
        return AESTools.encryptAES256(secret);
    }

    /**
     * Starts the stand-in and the agent; extraSystemConf lines are appended to system.conf.
     */
    public static void startAgent(String extraSystemConf) throws Exception {
        // Uses no dtoreg.conf extras and writes no regdto.conf.
        startAgent(extraSystemConf, "", null);
    }

    /**
     * Starts the stand-in and the agent; extraSystemConf and extraDtoreg lines are appended to
     * system.conf and dtoreg.conf, and regdto, if not null, is written to conf/regdto.conf (the
     * MySQL, ClickHouse and etcd settings are read from these two files).
     */
    public static synchronized void startAgent(String extraSystemConf, String extraDtoreg, String regdto)
            throws Exception {
        // Together with the class lock, this guard means only one agent starts per JVM; the
        // arguments of any later call are ignored.
        if (rpcPort != 0) {
            return;
        }
        Path install = install();
        // Only conf and data are wiped, so earlier settings and agent state do not carry over,
        // while logs and other directories in the install dir stay.
        FileUtils.deleteDirectory(install.resolve("conf").toFile());
        FileUtils.deleteDirectory(install.resolve("data").toFile());
        Files.createDirectories(install.resolve("conf"));
        Files.createDirectories(install.resolve("data"));
        ccPort = freePort();
        Path storages = install.resolve("storages.json");
        Files.writeString(storages, "[{\"uuid\":\"sto-start-1\",\"destType\":\"localfs\",\"endpoint\":\"\","
                + "\"accesskey\":\"\",\"secretkey\":\"\",\"partsize\":\"5\",\"remotePath\":\"/tmp\"}]");
        Process cc = new ProcessBuilder("python3", BASEDIR + "/stubs/control-centre/cc_stub.py",
                "--port", String.valueOf(ccPort), "--dir", install.resolve("cc").toString(),
                "--storages", storages.toString(), "--log", install.resolve("cc-log.jsonl").toString())
                .redirectErrorStream(true).start();
        PROCESSES.add(cc);
        BufferedReader out = new BufferedReader(new InputStreamReader(cc.getInputStream()));
        // Blocks until the process prints a line starting with listening; if it exits first,
        // readLine returns null and startup continues without a control centre.
        for (String line = out.readLine(); line != null && !line.startsWith("listening"); line = out.readLine()) {
        }

        // The agent's RPC port is chosen here but published to rpcPort only after it answers.
        int port = freePort();
        writeConf(install, port, "host-1", extraSystemConf, extraDtoreg, regdto);
        // The BouncyCastle provider is added JVM-wide before encrypt runs and before the agent
        // thread starts.
        Security.addProvider(new BouncyCastleProvider());
        // auth.conf holds USER and the AES-encrypted SECRET, the same pair that withToken and
        // callAt authenticate with.
        Files.writeString(install.resolve("conf/auth.conf"), "username=" + USER + "\nsecret=" + encrypt(SECRET) + "\n");

        // On a daemon thread the agent does not keep the test JVM alive; if it fails to start, the
        // only sign is the port never opening, which waitForPort turns into an assertion failure
        // after 60 s.
        Thread agent = new Thread(() -> SyncMain.main(new String[0]));
        agent.setDaemon(true);
        agent.start();
        waitForPort(port);
        // Set last, so the guard only trips once the agent listens; if startup throws first,
        // rpcPort stays 0 and a later call tries again.
        rpcPort = port;
    }

    private static void writeConf(Path dir, int port, String synchostUuid, String extraSystemConf,
            String extraDtoreg, String regdto) throws Exception {
        // The extras are appended verbatim after a newline, so several settings need their own
        // line breaks; web_port points the agent at the control-centre process.
        Files.writeString(dir.resolve("conf/system.conf"), "rpc_host=127.0.0.1\nrpc_port=" + port
                + "\nweb_server=127.0.0.1\nweb_port=" + ccPort + "\ntrust_all=true\n" + extraSystemConf);
        // host-1 here is the same uuid that hostTarget modifies for the main agent.
        Files.writeString(dir.resolve("conf/dtoreg.conf"), "synchost_uuid=" + synchostUuid
                + "\ncc_uuid=cc-1\ncc_address=127.0.0.1\ndestType=localfs\n" + extraDtoreg);
        // Without regdto the file is simply absent, since conf was emptied or the whole dir
        // deleted just before.
        if (regdto != null) {
            Files.writeString(dir.resolve("conf/regdto.conf"), regdto);
        }
    }

    /**
     * The agent in a child JVM (its singletons allow one per JVM) on the fresh install dir dir,
     * listening on port, with this agent's keys, user and control centre, its output in
     * dir/agent.log; regdto, if not null, is its conf/regdto.conf.
     */
    public static Process startChildAgent(Path dir, int port, String synchostUuid, String regdto) throws Exception {
        // The child's dir is rebuilt from nothing, then the main agent's security dir and
        // auth.conf are copied in so that callAt's USER and SECRET work; startAgent must therefore
        // have run first.
        FileUtils.deleteDirectory(dir.toFile());
        Files.createDirectories(dir.resolve("conf"));
        Files.createDirectories(dir.resolve("data"));
        FileUtils.copyDirectory(install().resolve("security").toFile(), dir.resolve("security").toFile());
        Files.copy(install().resolve("conf/auth.conf"), dir.resolve("conf/auth.conf"));
        writeConf(dir, port, synchostUuid, "", "", regdto);
        // The child runs SyncMain with dir as its working directory, just as the in-process agent
        // runs in the test's working directory.
        Process agent = startProcess(dir.toFile(), dir.resolve("agent.log"), javaCommand("com.i2.dto.sync.SyncMain"));
        waitForPort(port);
        return agent;
    }

    public static JSONObject call(String method, JSONObject params) throws Exception {
        return call(rpcPort, method, params);
    }

    /**
     * call with a fresh token, to the agent listening on port (one in a child JVM).
     */
    public static JSONObject callAt(int port, String method, JSONObject params) throws Exception {
        // Authenticates against the same port first, so each callAt makes three requests: public
        // key, auth, then the call itself.
        params.put("token", auth(port, USER, SECRET).getString("token"));
        return call(port, method, params);
    }

    private static JSONObject call(int port, String method, JSONObject params) throws Exception {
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
        // The id is always 1, because each request gets its own connection and waits for its own
        // reply.
        JSONObject request = new JSONObject();
        request.put("jsonrpc", "2.0");
        request.put("id", 1);
        request.put("method", method);
        request.put("params", params);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(request.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException on an HTTP error status, so such replies fail the test
        // instead of being parsed.
        String reply = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Only the result member is returned; a reply without one yields null.
        return JSONObject.parseObject(reply).getJSONObject("result");
    }

    public static JSONObject auth(String user, String secret) throws Exception {
        return auth(rpcPort, user, secret);
    }

    private static JSONObject auth(int port, String user, String secret) throws Exception {
        // The PEM public key is fetched on every auth, and the UTF-8 secret is RSA-encrypted and
        // Base64-encoded; an empty secret is sent as an empty string without encryption.
        String pem = call(port, "dto.getPublicKey", new JSONObject()).getString("public_key");
        PublicKey key = RSATools.getPublicKey(new StringReader(pem));
        JSONObject params = new JSONObject();
        params.put("username", user);
        params.put("secret", secret.isEmpty() ? "" : Base64.getEncoder().encodeToString(
                RSATools.rsaPubEncrypt(key, secret.getBytes(StandardCharsets.UTF_8))));
        return call(port, "dto.auth", params);
    }

    /**
     * Adds a fresh token to params.
     */
    public static JSONObject withToken(JSONObject params) throws Exception {
        // Any token already in params is overwritten, and the same object is returned so that
        // calls can be chained.
        params.put("token", auth(USER, SECRET).getString("token"));
        return params;
    }

    /**
     * call with a token; the reply must have error 0.
     */
    public static JSONObject ok(String method, JSONObject params) throws Exception {
        JSONObject reply = call(method, withToken(params));
        // The assertion message carries the method and the whole reply; a reply with no error
        // field reads as 0 and passes.
        assertEquals(0, reply.getIntValue("error"), method + " " + reply);
        return reply;
    }

    /**
     * The error code of call with a token.
     */
    public static int error(String method, JSONObject params) throws Exception {
        // As in ok, a missing error field reads as 0.
        return call(method, withToken(params)).getIntValue("error");
    }

    public static JSONObject ruleId(String id) {
        JSONObject params = new JSONObject();
        params.put("ruleId", id);
        return params;
    }

    public static JSONObject query(String id, String type) {
        JSONObject params = ruleId(id);
        params.put("type", type);
        return params;
    }

    /**
     * A storage as the v1 calls take it (destType ...) and the same as a v2 StorageConfig
     * (storageType ..., stoUuid sto-TYPE).
     */
    public static JSONObject[] storage(String v1Type, String v2Type, String endpoint, String ak, String sk) {
        // Both objects share endpoint, keys, part size 5, region and Path style. v2 is a clone
        // with destType swapped for storageType and stoUuid built from the type: for example,
        // v2Type s3 gives sto-s3.
        JSONObject v1 = new JSONObject();
        v1.put("destType", v1Type);
        v1.put("endpoint", endpoint);
        v1.put("accesskey", ak);
        v1.put("secretkey", sk);
        v1.put("partsize", "5");
        v1.put("region", "us-east-1");
        v1.put("style", "Path");
        JSONObject v2 = v1.clone();
        v2.remove("destType");
        v2.put("storageType", v2Type);
        v2.put("stoUuid", "sto-" + v2Type);
        return new JSONObject[] {v1, v2};
    }

    /**
     * Static v1 rules write to the storage registered for the host (dtoreg.conf).
     */
    public static void hostTarget(JSONObject storage) throws Exception {
        JSONObject host = new JSONObject();
        host.put("synchost_uuid", "host-1");
        host.put("cc_uuid", "cc-1");
        host.put("cc_address", "127.0.0.1");
        // The storage fields are merged over the host identity, and a storage key with the same
        // name would replace it.
        host.putAll(storage);
        ok("dto.synchost_modify", host);
    }

    /**
     * A v1 rule of the type copying the folder src to dst.
     */
    public static JSONObject v1Rule(String id, int type, String src, String dst) {
        JSONObject rule = ruleId(id);
        rule.put("ruleName", "name-" + id);
        rule.put("ruleType", type);
        rule.put("enable", 1);
        JSONObject pair = new JSONObject();
        // dirMap becomes a one-element array holding an object whose only key is src with dst as
        // its value, e.g. [{src: dst}].
        pair.put(src, dst);
        JSONArray dirMap = new JSONArray();
        dirMap.add(pair);
        rule.put("dirMap", dirMap);
        return rule;
    }

    /**
     * Polls a v1 getstatus until the run has ended (a report code, 64 or more) past the transfer
     * (stage 4 or more); a status of 0 before the threads start also reports 64.
     */
    public static JSONObject waitEnd(String method, String id) throws Exception {
        // A run that never gets there is returned after 60 s, still running, and the caller's
        // assertions then catch it.
        return waitFor(() -> ok(method, ruleId(id)),
                s -> s.getIntValue("status") >= 64 && s.getIntValue("stage") >= 4, 60_000);
    }

    /**
     * Adds the v1 rule of the kind (syncrule or downrule), starts it and waits for the end of the run.
     */
    public static JSONObject addAndRunV1(String kind, JSONObject rule) throws Exception {
        // rule must carry ruleId, as v1Rule's does, because both the operate and the status poll
        // take the id from it.
        ok("dto." + kind + "_add_v1", rule);
        ok("dto." + kind + "_operate_v1", ruleId(rule.getString("ruleId")).fluentPut("operate", "start"));
        return waitEnd("dto." + kind + "_getstatus_v1", rule.getString("ruleId"));
    }

    public static JSONObject localStorage() {
        JSONObject storage = new JSONObject();
        storage.put("stoUuid", "sto-local");
        storage.put("storageType", "localfs");
        return storage;
    }

    /**
     * A one-time (policy 0) v2 rule of the bean's JSON.
     */
    public static JSONObject v2Rule(String id, JSONObject src, JSONObject target, String source, String dest) {
        // The fixed settings are compare type 2 with two transfer threads and two scan threads;
        // source and dest each become a one-element list.
        JSONObject rule = ruleId(id);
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

    /**
     * The v2 operate of the rule of the kind (syncrule or downrule).
     */
    public static JSONObject operate(String kind, String id, int operate) throws Exception {
        // Unlike ok, the reply is returned unchecked so that callers can test its error code, and
        // operate is an int here where the v1 call passes the string start.
        return call("dto." + kind + "_operate", withToken(ruleId(id).fluentPut("operate", operate)));
    }

    public static JSONObject status(String kind, String id) throws Exception {
        JSONArray data = ok("dto." + kind + "_getstatus", ruleId(id)).getJSONArray("data");
        // Fails with the whole array unless it holds exactly one status.
        assertEquals(1, data.size(), data.toString());
        return data.getJSONObject(0);
    }

    public static JSONObject waitStatus(String kind, String id, Predicate<JSONObject> test) throws Exception {
        // Polls for up to 90 s and then asserts the predicate, so a timeout fails the test with
        // the last status instead of returning it.
        JSONObject status = waitFor(() -> status(kind, id), test, 90_000);
        assertTrue(test.test(status), status.toString());
        return status;
    }

    /**
     * Starts the v2 rule (operate 1, or 2 to continue) and waits for the end of that run (status 64).
     */
    public static JSONObject run(String kind, String id, int operate) throws Exception {
        // before is taken ahead of the operate, so only a run started by this call, with startTime
        // not earlier, that reaches 64 ends the wait; a 64 left over from an earlier run has an
        // older startTime.
        long before = System.currentTimeMillis();
        assertEquals(0, operate(kind, id, operate).getIntValue("error"));
        return waitStatus(kind, id, s -> s.getLongValue("startTime") >= before && s.getIntValue("status") == 64);
    }

    /**
     * A dtov2 download rule from the local folder src to the local folder dst, as the control
     * centre sends one.
     */
    public static DownloadRule localRule(String id, int policyType, String policyStr, Path src, Path dst) {
        // One StorageConfig serves as both source and target, so both sides share a stoUuid;
        // comparison is by size only, and file recording is switched on.
        StorageConfig local = new StorageConfig();
        local.setStoUuid("sto-local-" + id);
        local.setStorageType(DtoConstant.STORAGE_TYPE_LOCAL);
        DownloadRule rule = new DownloadRule();
        rule.setRuleId(id);
        rule.setName(id);
        rule.setEnable(1);
        rule.setPolicyType(policyType);
        rule.setPolicyStr(policyStr);
        rule.setSrcStorage(local);
        rule.setTargetStorage(local);
        rule.setSource(List.of(src.toString()));
        rule.setDest(List.of(dst.toString()));
        rule.setExList(new ArrayList<>());
        rule.setCompareType(DtoConstant.COMPARE_TYPE_SIZE_ONLY);
        rule.setObjScanThreadNum(2);
        rule.setTranThreadNum(2);
        rule.setFileRecord(1);
        return rule;
    }

    /**
     * Waits until a run of the rule of this JVM's agent that started after startedAfter (ms) is at
     * one of the given statuses, and for a status a run ends with (64, 65, 67) until its job has
     * returned; returns the rule's status.
     */
    public static JSONObject waitForStatus(String ruleId, long millis, long startedAfter, int... statuses)
            throws Exception {
        JSONObject status = null;
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            // Reads the status straight from this JVM's RuleManager rather than over RPC, taking
            // the first entry of its JSON array; if millis is not positive, null is returned
            // without a read.
            status = JSONArray.parseArray(RuleManager.getInstance().getRuleStatusById(ruleId)).getJSONObject(0);
            int current = status.getIntValue("status");
            for (int s : statuses) {
                // Since && binds tighter than ||, the status must match, the run must be newer
                // than startedAfter, and the status must either not be finish, idle or exception
                // or have no executing job; for example, a finish reported while the job still
                // runs keeps polling.
                if (current == s && status.getLongValue("startTime") > startedAfter
                        && (current != DtoConstant.RULE_STATUS_FINISH && current != DtoConstant.RULE_STATUS_IDLE
                        && current != DtoConstant.RULE_STATUS_EXCEPTION || !jobRunning(ruleId))) {
                    return status;
                }
            }
            Thread.sleep(200);
        }
        return status;
    }

    private static boolean jobRunning(String ruleId) throws Exception {
        // Looks at the jobs currently executing in the default-configured Quartz scheduler and
        // matches them by the ruleId string in their JobDataMap; a job without that key reads as
        // null and never matches.
        for (JobExecutionContext job : new StdSchedulerFactory().getScheduler().getCurrentlyExecutingJobs()) {
            if (ruleId.equals(job.getJobDetail().getJobDataMap().getString("ruleId"))) {
                return true;
            }
        }
        return false;
    }
}
