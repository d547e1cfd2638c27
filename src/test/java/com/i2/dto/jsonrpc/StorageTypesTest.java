/*
 * Runs one storage round trip per object storage type against loopback servers started inside each
 * test. Each round trip uploads with a v1 rule, browses with dto.read_obj_and_dir_v1 and downloads
 * with a v2 rule. The agent starts once with s3.https=true. A self-signed certificate is written
 * into the shared work folder and trusted by the JVM before any Azure call, and every TLS server
 * reuses that cert.pem and key.pem. server(), startObsStub and startS3rver give each test its own
 * port and data folder. roundTrip returns the browse listing for the test to check, most often
 * through assertFolder.
 */
package com.i2.dto.jsonrpc;

import static com.i2.dto.jsonrpc.AgentHarness.S3_KEY;
import static com.i2.dto.jsonrpc.AgentHarness.addAndRunV1;
import static com.i2.dto.jsonrpc.AgentHarness.files;
import static com.i2.dto.jsonrpc.AgentHarness.freshDir;
import static com.i2.dto.jsonrpc.AgentHarness.hostTarget;
import static com.i2.dto.jsonrpc.AgentHarness.localStorage;
import static com.i2.dto.jsonrpc.AgentHarness.ok;
import static com.i2.dto.jsonrpc.AgentHarness.run;
import static com.i2.dto.jsonrpc.AgentHarness.storage;
import static com.i2.dto.jsonrpc.AgentHarness.v1Rule;
import static com.i2.dto.jsonrpc.AgentHarness.v2Rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.obs.services.ObsClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Every object storage type through the agent: a v1 static sync rule copies a local folder to it,
 * dto.read_obj_and_dir_v1 browses it, and a v2 download rule copies it back to a local folder.
 * The servers run on loopback: the OBS, OSS, BOS, Swift and Azure Files stand-ins under stubs/,
 * azurite for Azure Blob and s3rver for COS, the TLS ones with one self-signed certificate.
 */
class StorageTypesTest {
    /**
     * The bucket, container or share each server is set up with, and the first segment of every
     * rule path, as in bkt:/obs.
     */
    private static final String BUCKET = "bkt";
    /** Azurite's well-known account and key; the Azure Files stand-in takes the same. */
    private static final String AZ_ACCOUNT = "devstoreaccount1";
    private static final String AZ_KEY =
            "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
    /**
     * Set once in start(): holds cert.pem, key.pem, each test's source and download folders and
     * the servers' data folders.
     */
    private static Path work;

    @BeforeAll
    static void start() throws Exception {
        // the COS (S3) client talks HTTPS to s3rver (see AgentHarness.startTlsS3rver)
        AgentHarness.startAgent("s3.https=true\n");
        work = freshDir("stotypes");
        // cert.pem must exist before trust reads it and before any server is started with
        // WORK/cert.pem.
        AgentHarness.selfSignedCert(work);
        // azure-storage takes the JVM's default HTTPS socket factory at its first call: trust the
        // certificate before any Azure call
        AgentHarness.trust(work.resolve("cert.pem"));
    }

    /**
     * Starts a server (its port after "--port", or the last argument) on a free loopback port.
     */
    private static int server(String... command) throws Exception {
        int port = AgentHarness.freePort();
        // Placeholders are replaced inside every argument: with port 41234, "WORK/oss-PORT"
        // becomes the work folder plus "/oss-41234", so each server gets a data folder of its own.
        String[] args = Arrays.stream(command).map(a -> a.replace("PORT", String.valueOf(port))
                .replace("BASEDIR", AgentHarness.BASEDIR).replace("WORK", work.toString())).toArray(String[]::new);
        AgentHarness.startProcess(args);
        // Waiting for the port to accept keeps the agent's first request from racing the server's
        // start.
        AgentHarness.waitForPort(port);
        return port;
    }

    /**
     * Copies a.txt, sub/b.txt and big.bin (above the multipart size of partsize 1) to bkt:/name with
     * a v1 static rule (the host's storage), browses bkt:/name/browse with dto.read_obj_and_dir_v1,
     * copies bkt:/name/ back with a v2 download rule and answers the browse data.
     */
    private static JSONArray roundTrip(String name, JSONObject[] storage, String browse) throws Exception {
        // big.bin is "0123456" (7 bytes) repeated 900,000 times, 6,300,000 bytes, well above the
        // multipart size for partsize 1.
        Path src = files(work.resolve(name + "-src"), "a.txt", "alpha", "sub/b.txt", "bravo", "big.bin",
                "0123456".repeat(900_000));
        // Only storage[0], the upload side, gets partsize; storage[1] goes to the v2 download rule
        // as storage() built it.
        storage[0].put("partsize", "1");
        // The v1 rule below writes to the host's storage, so it must be set before the rule is
        // added.
        hostTarget(storage[0]);
        JSONObject status = addAndRunV1("syncrule", v1Rule(name + "-up", 1, src.toString(), BUCKET + ":/" + name));
        // 64 is the ended status waited for throughout; the 3 transferred files are a.txt,
        // sub/b.txt and big.bin.
        assertEquals(64, status.getIntValue("status"), status.toString());
        assertEquals(3, status.getIntValue("tranFileCount"), status.toString());

        // A clone keeps prefix off storage[0]; with an empty browse the prefix is bkt:/name/, the
        // uploaded folder itself.
        JSONObject read = storage[0].clone();
        read.put("prefix", BUCKET + ":/" + name + "/" + browse);
        JSONArray data = ok("dto.read_obj_and_dir_v1", read).getJSONArray("data");

        Path local = work.resolve(name + "-down");
        // The trailing slashes make both sides folders, so keys under name/ land as paths under
        // local, with sub/ as a subfolder.
        ok("dto.downrule_add", v2Rule(name + "-down", storage[1], localStorage(), BUCKET + ":/" + name + "/",
                local + "/"));
        status = run("downrule", name + "-down", 1);
        assertEquals(3, status.getIntValue("tranFileCount"), status.toString());
        assertEquals(0, status.getIntValue("failCount"), status.toString());
        assertEquals("alpha", Files.readString(local.resolve("a.txt")));
        assertEquals("bravo", Files.readString(local.resolve("sub/b.txt")));
        // Files.mismatch answers -1 only for byte-identical files, which shows that big.bin came
        // back whole through both transfers.
        assertEquals(-1, Files.mismatch(src.resolve("big.bin"), local.resolve("big.bin")));
        return data;
    }

    /**
     * The layout of a folder holding the directory "sub" and the file a.txt.
     */
    private static void assertFolder(JSONArray data) {
        // data holds two arrays: index 0 lists directories by name, index 1 lists files with fn
        // and sz; "5" is the length of "alpha".
        assertEquals("sub", data.getJSONArray(0).getJSONObject(0).getString("name"), data.toString());
        assertEquals("a.txt", data.getJSONArray(1).getJSONObject(0).getString("fn"), data.toString());
        assertEquals("5", data.getJSONArray(1).getJSONObject(0).getString("sz"), data.toString());
    }

    @Test
    void obs() throws Exception {
        String endpoint = AgentHarness.startObsStub();
        // the OBS stand-in keeps buckets in memory
        try (ObsClient client = new ObsClient("obs-ak", "obs-sk", endpoint)) {
            // The bucket must exist before the round trip, so it is created with the test's own
            // client.
            client.createBucket(BUCKET);
        }
        assertFolder(roundTrip("obs", storage("obs", "obs", endpoint, "obs-ak", "obs-sk"), ""));
    }

    @Test
    void oss() throws Exception {
        int port = server("python3", "BASEDIR/stubs/oss/oss_stub.py", "--dir", "WORK/oss-PORT", "--port", "PORT",
                "--access-key", "OSSAK", "--bucket", BUCKET);
        // The access key must match the one the server was started with; the endpoint is plain
        // HTTP on the chosen port.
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
        String endpoint = AgentHarness.startS3rver("--key", work.resolve("key.pem").toString(), "--cert",
                work.resolve("cert.pem").toString(), "--configure-bucket", BUCKET);
        // storage[0] (type s3) serves the v1 rule and browse, and storage[1] (type cos) serves the
        // v2 rule, both on the same server; S3_KEY is both access and secret key.
        assertFolder(roundTrip("cos", storage("s3", "cos", endpoint, S3_KEY, S3_KEY), ""));
    }

    @Test
    void azureBlob() throws Exception {
        int port = server("BASEDIR/.ci/node_modules/.bin/azurite-blob", "--blobHost", "127.0.0.1", "--blobPort",
                "PORT", "--location", "WORK/azurite-PORT", "--cert", "WORK/cert.pem", "--key", "WORK/key.pem",
                "--silent", "--disableTelemetry");
        // The same BlobEndpoint setting goes to the test's client and to the agent's endpoint, so
        // both reach one container.
        String blobEndpoint = "BlobEndpoint=https://127.0.0.1:" + port + "/" + AZ_ACCOUNT;
        // The container must exist before the round trip; createIfNotExists leaves an existing one
        // in place.
        CloudStorageAccount.parse("DefaultEndpointsProtocol=https;AccountName=" + AZ_ACCOUNT + ";AccountKey=" + AZ_KEY
                + ";" + blobEndpoint).createCloudBlobClient().getContainerReference(BUCKET).createIfNotExists();
        // the endpoint is an EndpointSuffix; the explicit BlobEndpoint setting after it wins
        JSONArray data = roundTrip("azblob", storage("azure_blob", "azure_blob", "core.windows.net;" + blobEndpoint,
                AZ_ACCOUNT, AZ_KEY), "");
        // The directory list is compared as exact JSON; the file list is only searched for a.txt
        // rather than checked with assertFolder.
        assertEquals("[{\"name\":\"sub\"}]", data.getJSONArray(0).toJSONString());
        assertTrue(data.getJSONArray(1).toJSONString().contains("\"fn\":\"a.txt\""), data.toString());
    }

    @Test
    void azureFiles() throws Exception {
        int port = server("python3", "BASEDIR/stubs/azurefile/azurefile_stub.py", "--dir", "WORK/azfile-PORT",
                "--port", "PORT", "--account", AZ_ACCOUNT, "--share", BUCKET, "--cert", "WORK/cert.pem",
                "--key", "WORK/key.pem");
        // The upload and download still run through the file share, so only the browse data
        // differs from the other types.
        JSONArray data = roundTrip("azfile", storage("azure_file", "azure_file", "core.windows.net;FileEndpoint=https://"
                + "127.0.0.1:" + port + "/" + AZ_ACCOUNT, AZ_ACCOUNT, AZ_KEY), "");
        // AzureFileOperator does not list (dirScanStart answers -1): browsing shows nothing
        assertEquals("[[],[]]", data.toJSONString());
    }
}
