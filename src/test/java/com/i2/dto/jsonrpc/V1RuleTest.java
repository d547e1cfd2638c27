/*
 * Runs the agent's v1 sync, download and archive rules end to end over JSON-RPC and checks their
 * results against local folders, an S3 server over TLS and an FTP server on loopback. start
 * launches the agent and s3rver once, and every test shares the work directory, the S3 client and
 * one bucket, so each test keeps its own rule ids, rule names, folders and key prefixes. A test
 * builds a rule with v1Rule, adds and starts it (with operate, or with addAndRunV1 in one step),
 * polls getstatus until the run ends, and then checks the copied data and the agent's query
 * methods.
 */
package com.i2.dto.jsonrpc;

import static com.i2.dto.jsonrpc.AgentHarness.S3_KEY;
import static com.i2.dto.jsonrpc.AgentHarness.addAndRunV1;
import static com.i2.dto.jsonrpc.AgentHarness.call;
import static com.i2.dto.jsonrpc.AgentHarness.error;
import static com.i2.dto.jsonrpc.AgentHarness.files;
import static com.i2.dto.jsonrpc.AgentHarness.freshDir;
import static com.i2.dto.jsonrpc.AgentHarness.hostTarget;
import static com.i2.dto.jsonrpc.AgentHarness.ok;
import static com.i2.dto.jsonrpc.AgentHarness.query;
import static com.i2.dto.jsonrpc.AgentHarness.ruleId;
import static com.i2.dto.jsonrpc.AgentHarness.v1Rule;
import static com.i2.dto.jsonrpc.AgentHarness.waitEnd;
import static com.i2.dto.jsonrpc.AgentHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Year;
import java.util.Base64;
import java.util.function.IntPredicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The v1 sync and download rules run by the agent over JSON-RPC, with their result queries: local
 * folders, s3rver (TLS) and pyftpdlib on loopback.
 */
class V1RuleTest {
    /**
     * The one bucket that all S3 tests share; each test writes under its own key prefix, so tests
     * do not see each other's objects.
     */
    private static final String BUCKET = "v1bkt";
    private static Path work;
    private static String s3Endpoint;
    private static AmazonS3 s3;

    /**
     * The agent is started with S3 over HTTPS, s3rver serves TLS, and the bucket is created once
     * here, so every rule that names BUCKET finds it already there.
     */
    @BeforeAll
    static void start() throws Exception {
        // the agent's S3Operator talks HTTPS to s3rver (see AgentHarness.startTlsS3rver)
        AgentHarness.startAgent("s3.https=true\n");
        // A new directory, so files left by an earlier run cannot be counted or compared by a
        // rule.
        work = freshDir("v1rules");
        s3Endpoint = AgentHarness.startTlsS3rver();
        s3 = AgentHarness.s3Client("https://" + s3Endpoint);
        s3.createBucket(BUCKET);
    }

    /**
     * pyftpdlib (Debian's python3-pyftpdlib) serving root on a free loopback port to the user
     * "ftpuser", password "ftppass"; returns its host:port.
     */
    static String startFtpServer(Path root) throws Exception {
        // The port is chosen before the process starts, and waitForPort blocks until the server
        // listens, so a rule started right after this call does not race the server's startup.
        int port = AgentHarness.freePort();
        AgentHarness.startProcess("/usr/bin/python3", "-m", "pyftpdlib", "-i", "127.0.0.1", "-p",
                String.valueOf(port), "-d", root.toString(), "-u", "ftpuser", "-P", "ftppass");
        AgentHarness.waitForPort(port);
        return "127.0.0.1:" + port;
    }

    /**
     * A storage object with only destType set; the local folder targets in this class need nothing
     * more.
     */
    private static JSONObject storage(String destType) {
        JSONObject storage = new JSONObject();
        storage.put("destType", destType);
        return storage;
    }

    /**
     * The s3rver storage as a rule, the host registration and storage_message carry it.
     */
    private static JSONObject s3Storage() {
        // Only the first element of the array that AgentHarness.storage returns is used, with
        // S3_KEY as both access key and secret key.
        return AgentHarness.storage("s3", "s3", s3Endpoint, S3_KEY, S3_KEY)[0];
    }

    /**
     * Sends one operate command (start, stop or retry) for the rule id.
     */
    private static void operate(String method, String id, String operate) throws Exception {
        ok(method, ruleId(id).fluentPut("operate", operate));
    }

    /**
     * Polls getstatus until its status code passes the test.
     */
    private static JSONObject waitStatus(String method, String id, IntPredicate test) throws Exception {
        // Re-reads the rule's status for up to 60 s and hands back the first reply whose integer
        // "status" passes the test; callers then assert on that reply.
        return waitFor(() -> ok(method, ruleId(id)), s -> test.test(s.getIntValue("status")), 60_000);
    }

    /**
     * The run ended (64) with 2 files counted under countKey, and dst holds "alpha" in a and "beta" in b.
     */
    private static void assertCopied(JSONObject status, String countKey, Path dst, String a, String b) throws Exception {
        // A count of 2 means both files were handled once: one at the top level and one in a
        // subfolder.
        assertEquals(64, status.getIntValue("status"));
        assertEquals(2, status.getIntValue(countKey));
        assertEquals("alpha", Files.readString(dst.resolve(a)));
        assertEquals("beta", Files.readString(dst.resolve(b)));
    }

    @Test
    void staticRuleCopiesAFolderToTheLocalfsTarget() throws Exception {
        // files writes each name and content pair under the folder, creating sub/ for sub/b.txt.
        Path src = files(work.resolve("static-src"), "a.txt", "alpha", "sub/b.txt", "beta");
        Path dst = work.resolve("static-dst");
        hostTarget(storage("localfs"));
        ok("dto.syncrule_add_v1", v1Rule("st1", 1, src.toString(), work.resolve("elsewhere").toString()));
        JSONObject modified = v1Rule("st1", 1, src.toString(), dst.toString());
        modified.put("policyType", 1);
        // The modify also switches the rule to policyType 1 with a policy string, so a scheduled
        // rule still runs at once on an explicit start.
        modified.put("policyStr", "w::1,3=1:20||d::1,15=2:00");
        ok("dto.syncrule_modify_v1", modified);
        operate("dto.syncrule_operate_v1", "st1", "start");

        assertCopied(waitEnd("dto.syncrule_getstatus_v1", "st1"), "tranFileCount", dst, "a.txt", "sub/b.txt");
        assertFalse(Files.exists(work.resolve("elsewhere")));
        // The traffic report is Base64 text, and the rule id appears in it quoted once the rule
        // has moved data.
        String traffic = ok("dto.getHostTraffic_v1", new JSONObject()).getString("traffic");
        assertTrue(new String(Base64.getDecoder().decode(traffic), StandardCharsets.UTF_8).contains("\"st1\""));
    }

    @Test
    void staticRuleCopiesAFolderToS3() throws Exception {
        Path src = files(work.resolve("s3-src"), "a.txt", "alpha", "sub/b.txt", "beta");
        hostTarget(s3Storage());
        // The target uses the "bucket:/prefix" form; objects land under the prefix with no leading
        // slash, as in static/a.txt.
        JSONObject rule = v1Rule("st2", 1, src.toString(), BUCKET + ":/static");
        assertEquals(64, addAndRunV1("syncrule", rule).getIntValue("status"));
        assertEquals("alpha", s3.getObjectAsString(BUCKET, "static/a.txt"));
        assertEquals("beta", s3.getObjectAsString(BUCKET, "static/sub/b.txt"));
    }

    @Test
    void compareRuleCountsMissingAndDifferentFilesTransfersThemAndTheQueriesShowThem() throws Exception {
        // same.txt has the same size at both ends, diff.txt differs in size from "old", and
        // miss.txt is absent from the target, so there is one case of each kind.
        Path src = files(work.resolve("cmp-src"), "same.txt", "same", "diff.txt", "new content", "miss.txt", "missing");
        s3.putObject(BUCKET, "cmp/same.txt", "same");
        s3.putObject(BUCKET, "cmp/diff.txt", "old");
        s3.putObject(BUCKET, "cmp/orphan.txt", "only in the target");
        // a mirror rule compares (here by size), then copies what is missing or different; with
        // cmpAlgorithm 1 the whole target is listed, and what only it holds is kept as orphans
        JSONObject rule = v1Rule("cmp1", 4, src.toString(), BUCKET + ":/cmp");
        // targetStorConfig carries the S3 storage in the rule itself rather than through
        // hostTarget.
        rule.put("targetStorConfig", s3Storage());
        rule.put("compareType", 2);
        rule.put("cmpAlgorithm", 1);
        rule.put("orphan", 1);
        JSONObject status = addAndRunV1("syncrule", rule);
        assertEquals(64, status.getIntValue("status"));
        assertEquals("new content", s3.getObjectAsString(BUCKET, "cmp/diff.txt"));
        assertEquals("missing", s3.getObjectAsString(BUCKET, "cmp/miss.txt"));
        // the result is saved after the transfer thread has cleared the last status bit
        JSONObject results = waitFor(() -> ok("dto.getCmpResult_v1", ruleId("cmp1")),
                r -> r.getIntValue("total") >= 1, 20_000);
        JSONObject result = results.getJSONArray("data").getJSONObject(0);
        // trancount 2 is the one different file plus the one missing file; same.txt is not sent.
        assertEquals(1, result.getIntValue("diffcount"));
        assertEquals(1, result.getIntValue("misscount"));
        assertEquals(2, result.getIntValue("trancount"));
        // query(id, kind) selects one list of file records for the rule; diff holds diff.txt, and
        // fail stays empty because every transfer succeeded.
        assertEquals(1, ok("dto.getFileCountInDB_v1", query("cmp1", "diff")).getIntValue("total"));
        assertEquals(0, ok("dto.getFileCountInDB_v1", query("cmp1", "fail")).getIntValue("total"));
        JSONObject missing = ok("dto.getFilelistInDB_v1", query("cmp1", "miss")).getJSONArray("data").getJSONObject(0);
        // Missing files are grouped by directory: dirPath is the source folder, and fileList holds
        // the names in it.
        assertEquals(src.toString(), missing.getString("dirPath"));
        assertEquals("miss.txt", missing.getJSONArray("fileList").getJSONObject(0).getString("name"));
        JSONObject orphans = ok("dto.getFilelistInDB_v1", query("cmp1", "orphan")).getJSONArray("data").getJSONObject(0);
        assertEquals("orphan.txt", orphans.getJSONArray("fileList").getJSONObject(0).getString("name"));

        // Deleting orphans does not finish before the reply, so the test polls for up to 20 s
        // until the orphan object is gone, then checks that a file the source also holds was kept.
        ok("dto.syncrule_orphan_del_v1", ruleId("cmp1"));
        assertFalse(waitFor(() -> s3.doesObjectExist(BUCKET, "cmp/orphan.txt"), exists -> !exists, 20_000));
        assertTrue(s3.doesObjectExist(BUCKET, "cmp/same.txt"));
    }

    @Test
    void mirrorRuleFillsATargetPrefixThatDoesNotExistYet() throws Exception {
        // Nothing exists yet under mirror/, so the compare finds every file missing and copies
        // both.
        Path src = files(work.resolve("mirror-src"), "a.txt", "alpha", "sub/b.txt", "beta");
        // the default cmpAlgorithm 2 (directory by directory)
        JSONObject rule = v1Rule("mir1", 4, src.toString(), BUCKET + ":/mirror");
        rule.put("targetStorConfig", s3Storage());
        JSONObject status = addAndRunV1("syncrule", rule);
        assertEquals(64, status.getIntValue("status"));
        assertEquals(2, status.getIntValue("tranFileCount"));
        assertEquals("alpha", s3.getObjectAsString(BUCKET, "mirror/a.txt"));
        assertEquals("beta", s3.getObjectAsString(BUCKET, "mirror/sub/b.txt"));
    }

    @Test
    void mirrorRuleFromS3CopiesAllButTheExcludedFolder() throws Exception {
        // Each object's body is its own key, so the content read back at the target shows which
        // source object was copied.
        for (String key : new String[] {"top.txt", "a/x.txt", "a/b/skip.txt", "c/y.txt"}) {
            s3.putObject(BUCKET, "exs/" + key, key);
        }
        // an object storage folder is configured with its trailing "/"
        JSONObject rule = v1Rule("exs1", 4, BUCKET + ":/exs/", BUCKET + ":/exs-dst/");
        rule.put("srcStorConfig", s3Storage());
        rule.put("targetStorConfig", s3Storage());
        // The excluded folder uses the same "bucket:/path/" form, with the trailing slash, as the
        // source.
        rule.put("exList", BUCKET + ":/exs/a/b/");
        assertEquals(64, addAndRunV1("syncrule", rule).getIntValue("status"));
        // a/ lies on the way to the excluded a/b/: its own files are copied
        assertEquals("a/x.txt", s3.getObjectAsString(BUCKET, "exs-dst/a/x.txt"));
        assertEquals("top.txt", s3.getObjectAsString(BUCKET, "exs-dst/top.txt"));
        assertEquals("c/y.txt", s3.getObjectAsString(BUCKET, "exs-dst/c/y.txt"));
        // Only the excluded a/b/ subtree is absent; its sibling and parent files were copied.
        assertFalse(s3.doesObjectExist(BUCKET, "exs-dst/a/b/skip.txt"));
    }

    @Test
    void ftpRuleDownloadsFtpDatasetsToALocalFolder() throws Exception {
        // FtpScanTool and FtpOperate address z/OS-style datasets: the qualifier prefix "pub." is
        // listed after CWD, its members have no dot, and each is retrieved by its full name
        Path root = files(work.resolve("ftp-root"), "pub./ALPHA", "alpha", "pub./BETA", "beta", "pub.ALPHA", "alpha",
                "pub.BETA", "beta");
        Path dst = work.resolve("ftp-dst");
        JSONObject ftp = storage("ftp");
        ftp.put("endpoint", startFtpServer(root));
        ftp.put("accesskey", "ftpuser");
        ftp.put("secretkey", "ftppass");
        // Rule type 5 with the source "/pub" reads from the FTP storage in srcStorConfig.
        JSONObject rule = v1Rule("ftp1", 5, "/pub", dst.toString());
        rule.put("srcStorConfig", ftp);
        rule.put("targetStorConfig", storage("localfs"));
        // a plain binary download (0 resumes in block mode with EBCDIC, which only z/OS serves)
        rule.put("continueFlag", 1);
        // FTP downloads are counted under missFileCount, and the members arrive named ALPHA and
        // BETA, without the prefix.
        assertCopied(addAndRunV1("syncrule", rule), "missFileCount", dst, "ALPHA", "BETA");
    }

    @Test
    void downloadRuleCopiesAnS3PrefixToALocalFolder() throws Exception {
        s3.putObject(BUCKET, "down/a.txt", "alpha");
        s3.putObject(BUCKET, "down/sub/b.txt", "beta");
        Path dst = work.resolve("down-dst");
        // Rule type 0 is a download; its source prefix ends with "/", as object storage folders
        // are configured.
        JSONObject rule = v1Rule("dl1", 0, BUCKET + ":/down/", dst.toString());
        rule.put("srcStorConfig", s3Storage());
        assertCopied(addAndRunV1("downrule", rule), "downFileCount", dst, "a.txt", "sub/b.txt");
    }

    @Test
    void downloadRuleUnpacksAZippedObjectAndRecordsTheFiles() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // The try block closes the stream before zipped.size() is read, so the entry and the zip's
        // end records are written before the upload.
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry("a.txt"));
            zip.write("alpha".getBytes(StandardCharsets.UTF_8));
        }
        ObjectMetadata meta = new ObjectMetadata();
        // The content length is set because the upload reads from a bare stream whose size the
        // client would not otherwise know.
        meta.setContentLength(zipped.size());
        s3.putObject(BUCKET, "unzip/a.txt.dr.zip", new ByteArrayInputStream(zipped.toByteArray()), meta);
        s3.putObject(BUCKET, "unzip/b.txt", "beta");
        Path dst = work.resolve("unzip-dst");
        JSONObject rule = v1Rule("dlzip", 0, BUCKET + ":/unzip/", dst.toString());
        rule.put("srcStorConfig", s3Storage());
        // a.txt.dr.zip is unpacked to a.txt, and the file record reads the unpacked file
        rule.put("uncompress", 1);
        rule.put("fileRecord", 1);
        assertCopied(addAndRunV1("downrule", rule), "downFileCount", dst, "a.txt", "b.txt");
    }

    @Test
    void archiveRuleMovesFilesToS3AndTheArchiveAndRevertRecordsShowThem() throws Exception {
        Path src = files(work.resolve("arc-src"), "old.txt", "old data", "older.txt", "older data", "notes.tx", "kept");
        JSONObject target = s3Storage();
        // sto_uuid gives the target an id, which the archive notes record as destStoUuid.
        target.put("sto_uuid", "sto-s3");
        JSONObject rule = v1Rule("arc1", 4, src.toString(), BUCKET + ":/archive");
        rule.put("targetStorConfig", target);
        rule.put("archiveFlag", 1);
        // cmpAlgorithm 1 lists the whole target, as in the compare test.
        rule.put("cmpAlgorithm", 1);
        // ".tx" is only a part of an entry of fileType, so notes.tx is not archived
        rule.put("fileType", ".txt,.log");
        assertEquals(64, addAndRunV1("syncrule", rule).getIntValue("status"));
        // Archiving moves the files: old.txt is gone from the source, while notes.tx, which is not
        // selected, stays.
        assertFalse(Files.exists(src.resolve("old.txt")));
        assertTrue(Files.exists(src.resolve("notes.tx")));

        JSONObject bySource = new JSONObject();
        bySource.put("srcPath", src.toString());
        JSONObject notes = ok("dto.getArchiveNote_v1", bySource);
        // Two notes, one for old.txt and one for older.txt; notes.tx has none.
        assertEquals(2, notes.getIntValue("total"));
        JSONObject note = notes.getJSONArray("data").getJSONObject(0);
        assertEquals(BUCKET + ":/archive", note.getString("destPath"));
        assertEquals("sto-s3", note.getString("destStoUuid"));
        // afterName is the object's name under archive/, which the note records and the object
        // store holds.
        assertTrue(s3.doesObjectExist(BUCKET, "archive/" + note.getString("afterName")));
        // Archive records are kept by the year of the run, and getSourceDate lists that year.
        String year = Year.now().toString();
        assertEquals(year, ok("dto.getSourceDate_v1", new JSONObject()).getJSONArray("data")
                .getJSONObject(0).getString("year"));

        // the revert finds the target storage by its uuid in storage_message
        JSONObject stored = s3Storage();
        // Here the storage id goes under "uuid", whereas the rule used "sto_uuid"; both carry
        // "sto-s3".
        stored.put("uuid", "sto-s3");
        ok("dto.syncStorage_v1", stored);
        JSONObject revert = new JSONObject();
        revert.put("year", year);
        // The two note ids are sent as one comma-joined string.
        revert.put("ids", notes.getJSONArray("data").getJSONObject(0).getString("id") + ","
                + notes.getJSONArray("data").getJSONObject(1).getString("id"));
        ok("dto.revertFile_v1", revert);
        // The revert runs in the background, so the test polls for up to 20 s until both revert
        // records exist.
        JSONObject reverts = waitFor(() -> ok("dto.getRevertRecord_v1", bySource),
                r -> r.getIntValue("total") >= 2, 20_000);
        assertEquals(2, reverts.getIntValue("total"));
        assertEquals(0, reverts.getJSONArray("data").getJSONObject(0).getIntValue("result"));
        assertEquals(src.toString(), reverts.getJSONArray("data").getJSONObject(0).getString("srcPath"));
        // The reverted file is back at its source path with its original content.
        assertEquals("old data", Files.readString(src.resolve("old.txt")));
    }

    @Test
    void operateStopsStartsAndRetriesRulesAndDelRemovesThem() throws Exception {
        Path src = files(work.resolve("ops-src"));
        // 50,000 zero bytes, large enough for the bandwidth limit below to keep the run going
        // while it is stopped.
        Files.write(src.resolve("big.bin"), new byte[50_000]);
        Path dst = work.resolve("ops-dst");
        hostTarget(storage("localfs"));
        JSONObject slow = v1Rule("ops1", 1, src.toString(), dst.toString());
        // 80 kbit/s all day: the copy of big.bin lasts about 5 s
        slow.put("bwStr", "0123456*00:00-23:59*80k");
        ok("dto.syncrule_add_v1", slow);
        operate("dto.syncrule_operate_v1", "ops1", "start");
        // A code above 0 and below 64 is read here as a run in progress; only then is the stop
        // sent.
        JSONObject status = waitStatus("dto.syncrule_getstatus_v1", "ops1", code -> code > 0 && code < 64);
        assertTrue(status.getIntValue("status") < 64, status.toString());
        operate("dto.syncrule_operate_v1", "ops1", "stop");
        // After the stop the rule settles at 66, and a second start runs to 64 with the whole file
        // copied.
        assertEquals(66, waitStatus("dto.syncrule_getstatus_v1", "ops1", code -> code >= 64).getIntValue("status"));
        operate("dto.syncrule_operate_v1", "ops1", "start");
        assertEquals(64, waitEnd("dto.syncrule_getstatus_v1", "ops1").getIntValue("status"));
        assertEquals(50_000, Files.size(dst.resolve("big.bin")));

        // a file where the directory sub/ should go makes sub/x.txt fail; TranFailThread retries
        // the failed files of compare rules
        Path src2 = files(work.resolve("retry-src"), "a.txt", "alpha", "sub/x.txt", "x");
        // A plain file named sub in the target blocks the sub/ folder, so sub/x.txt fails while
        // a.txt is copied.
        Path dst2 = files(work.resolve("retry-dst"), "sub", "not a directory");
        JSONObject failing = v1Rule("ops2", 4, src2.toString(), dst2.toString());
        failing.put("targetStorConfig", storage("localfs"));
        ok("dto.syncrule_add_v1", failing);
        operate("dto.syncrule_operate_v1", "ops2", "start");
        // 67: ended by an exception
        assertEquals(67, waitStatus("dto.syncrule_getstatus_v1", "ops2", code -> code == 67).getIntValue("status"));
        assertEquals("alpha", Files.readString(dst2.resolve("a.txt")));
        // The one failure is recorded as a fail row for the rule.
        assertEquals(1, ok("dto.getFileCountInDB_v1", query("ops2", "fail")).getIntValue("total"));
        // Removing the blocking file before the retry lets the failed file go through on the
        // second try.
        Files.delete(dst2.resolve("sub"));
        operate("dto.syncrule_operate_v1", "ops2", "retry");
        assertEquals(64, waitStatus("dto.syncrule_getstatus_v1", "ops2", code -> code == 64).getIntValue("status"));
        assertEquals("x", Files.readString(dst2.resolve("sub/x.txt")));
        // A successful retry clears the fail rows.
        assertEquals(0, ok("dto.getFileCountInDB_v1", query("ops2", "fail")).getIntValue("total"));

        ok("dto.syncrule_del_v1", ruleId("ops2"));
        // Once deleted, the rule is answered like an unknown id.
        assertEquals(-3011, error("dto.syncrule_getstatus_v1", ruleId("ops2")));
        JSONObject name = new JSONObject();
        name.put("ruleName", "name-ops2");
        // The name check passes again, showing that deleting the rule freed its name.
        ok("dto.exist_rule_name", name);
    }

    @Test
    void startRunsAFinishedRuleAgain() throws Exception {
        Path src = files(work.resolve("again-src"), "a.txt", "alpha");
        hostTarget(s3Storage());
        assertEquals(64, addAndRunV1("syncrule", v1Rule("again1", 1, src.toString(), BUCKET + ":/again"))
                .getIntValue("status"));
        // A new file is added after the first run has ended; the second start must pick it up.
        files(src, "b.txt", "beta");
        operate("dto.syncrule_operate_v1", "again1", "start");
        assertEquals(64, waitEnd("dto.syncrule_getstatus_v1", "again1").getIntValue("status"));
        assertEquals("beta", s3.getObjectAsString(BUCKET, "again/b.txt"));

        s3.putObject(BUCKET, "again-down/a.txt", "alpha");
        Path dst = work.resolve("again-dst");
        JSONObject download = v1Rule("again2", 0, BUCKET + ":/again-down/", dst.toString());
        download.put("srcStorConfig", s3Storage());
        assertEquals(64, addAndRunV1("downrule", download).getIntValue("status"));
        s3.putObject(BUCKET, "again-down/b.txt", "beta");
        operate("dto.downrule_operate_v1", "again2", "start");
        assertEquals(64, waitEnd("dto.downrule_getstatus_v1", "again2").getIntValue("status"));
        assertEquals("beta", Files.readString(dst.resolve("b.txt")));
    }

    @Test
    void errorPaths() throws Exception {
        // a duplicate rule: the same id, or another rule's name
        JSONObject dup = v1Rule("dup1", 1, work.toString(), work.resolve("dup").toString());
        ok("dto.syncrule_add_v1", dup);
        // The same id is refused with -3010; a clash of rule names gives -3336 for sync rules,
        // download rules and exist_rule_name alike, so names are unique across both kinds.
        assertEquals(-3010, error("dto.syncrule_add_v1", dup));
        JSONObject sameName = v1Rule("dup2", 1, work.toString(), work.resolve("dup").toString());
        sameName.put("ruleName", "name-dup1");
        assertEquals(-3336, error("dto.syncrule_add_v1", sameName));
        JSONObject download = v1Rule("dup3", 0, BUCKET + ":/x/", work.toString());
        download.put("srcStorConfig", s3Storage());
        download.put("ruleName", "name-dup1");
        assertEquals(-3336, error("dto.downrule_add_v1", download));
        JSONObject name = new JSONObject();
        name.put("ruleName", "name-dup1");
        assertEquals(-3336, error("dto.exist_rule_name", name));

        // an unknown rule id
        JSONObject start = ruleId("nope");
        start.put("operate", "start");
        // The same start request is reused for both rule kinds, and an unknown id gives -3011 for
        // every method tried.
        assertEquals(-3011, error("dto.syncrule_operate_v1", start));
        assertEquals(-3011, error("dto.downrule_operate_v1", start));
        assertEquals(-3011, error("dto.syncrule_getstatus_v1", ruleId("nope")));
        assertEquals(-3011, error("dto.downrule_getstatus_v1", ruleId("nope")));
        assertEquals(-3011, error("dto.syncrule_del_v1", ruleId("nope")));
        assertEquals(-3011, error("dto.downrule_del_v1", ruleId("nope")));
        assertEquals(-3011, error("dto.syncrule_orphan_del_v1", ruleId("nope")));
        assertEquals(-3011, error("dto.getFileCountInDB_v1", query("nope", "fail")));

        // a malformed policy string
        JSONObject badPolicy = v1Rule("bad1", 1, work.toString(), work.resolve("dup").toString());
        badPolicy.put("policyType", 1);
        badPolicy.put("policyStr", "w::1,3=25:00");
        assertEquals(-3321, error("dto.syncrule_add_v1", badPolicy));
        // The download rule is reused under a new name, so only its policy string can cause the
        // refusal.
        download.put("ruleName", "name-bad2");
        download.put("policyType", 2);
        download.put("policyStr", "i::2024-13-01 00:00:00=60");
        assertEquals(-3331, error("dto.downrule_add_v1", download));

        // a missing token
        assertEquals(-3104, call("dto.syncrule_add_v1", v1Rule("tok1", 1, work.toString(), work.toString()))
                .getIntValue("error"));
        assertEquals(-3104, call("dto.getCmpResult_v1", ruleId("dup1")).getIntValue("error"));
    }

    @Test
    void dynamicRuleCopiesThePathsOfTheWatchTableAndRemovesTheRows() throws Exception {
        Path src = files(work.resolve("dyn-src"), "a.txt", "alpha", "sub/b.txt", "beta", "c.txt", "not changed");
        Path dst = work.resolve("dyn-dst");
        hostTarget(storage("localfs"));
        JSONObject rule = v1Rule("dyn1", 2, src.toString(), dst.toString());
        // synchostId chooses the watch database file, data/db/watchdynhost, that the rule reads.
        rule.put("synchostId", "dynhost");
        ok("dto.syncrule_add_v1", rule);
        // what a file watcher writes: a changed file, and a folder whose sub paths are synced too
        String watch = "jdbc:sqlite:" + AgentHarness.install().resolve("data/db/watchdynhost");
        try (Connection conn = DriverManager.getConnection(watch);
             PreparedStatement insert = conn.prepareStatement("insert into watchfile (filepath, action) values (?, ?)")) {
            // Action 0 records a single changed file and action 1 a folder.
            insert.setString(1, src.resolve("a.txt").toString());
            insert.setInt(2, 0);
            insert.executeUpdate();
            insert.setString(1, src.resolve("sub").toString());
            insert.setInt(2, 1);
            insert.executeUpdate();
        }
        operate("dto.syncrule_operate_v1", "dyn1", "start");

        // the run ends once it has read the table empty
        assertCopied(waitEnd("dto.syncrule_getstatus_v1", "dyn1"), "tranFileCount", dst, "a.txt", "sub/b.txt");
        // c.txt lies in the source but not in the table, so the rule does not copy it.
        assertFalse(Files.exists(dst.resolve("c.txt")));
        try (Connection conn = DriverManager.getConnection(watch);
             ResultSet rows = conn.createStatement().executeQuery("select count(*) from watchfile")) {
            // Every row that the rule handled is removed from watchfile.
            assertEquals(0, rows.getInt(1));
        }
    }
}
