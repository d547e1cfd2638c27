/*
 * Drives the v2 rule RPCs end to end against one agent started with s3.https=true and one TLS
 * s3rver. The tests share the bucket in BUCKET, each working under its own key prefix and its own
 * directory under work. Most tests build a rule with v2Rule, add it, run it with run and then read
 * results through the query RPCs. Two tests create archive records, one directly through
 * ArchiveRecordDao and one through an archiving sync rule, and then revert them. errorPaths
 * compares the numeric error codes that error and operate return for refused calls. The agent,
 * work dir and S3 client are static and set once in start, so the tests rely on the state it
 * leaves.
 */
package com.i2.dtov2.jsonrpc;

import static com.i2.dto.jsonrpc.AgentHarness.S3_KEY;
import static com.i2.dto.jsonrpc.AgentHarness.call;
import static com.i2.dto.jsonrpc.AgentHarness.error;
import static com.i2.dto.jsonrpc.AgentHarness.freshDir;
import static com.i2.dto.jsonrpc.AgentHarness.localStorage;
import static com.i2.dto.jsonrpc.AgentHarness.ok;
import static com.i2.dto.jsonrpc.AgentHarness.operate;
import static com.i2.dto.jsonrpc.AgentHarness.query;
import static com.i2.dto.jsonrpc.AgentHarness.ruleId;
import static com.i2.dto.jsonrpc.AgentHarness.run;
import static com.i2.dto.jsonrpc.AgentHarness.status;
import static com.i2.dto.jsonrpc.AgentHarness.v2Rule;
import static com.i2.dto.jsonrpc.AgentHarness.waitFor;
import static com.i2.dto.jsonrpc.AgentHarness.waitStatus;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amazonaws.services.s3.AmazonS3;
import com.i2.dto.jsonrpc.AgentHarness;
import com.i2.dto.model.ArchiveRecord;
import com.i2.dtov2.data.dao.ArchiveRecordDao;
import com.i2.dtov2.data.dao.StorageMessageDao;
import com.i2.util.TimeUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The v2 rules (JsonRpcHandler) run by the agent over JSON-RPC: a download rule from s3rver (TLS)
 * to a local folder, a sync rule from a local folder to s3rver, a listing rule (ruleType 6), an
 * archiving sync rule, the revert of archived files, the result queries and browsing, then the error
 * paths.
 */
class V2RuleTest {
    /**
     * The test bucket, created once in start; tests keep apart by key prefix (down/, up/, lst/,
     * arch/, archive/, browse/), while downloadRuleFromABucketRoot uses a bucket of its own
     * because it copies a whole bucket.
     */
    private static final String BUCKET = "v2bkt";
    private static Path work;
    private static String s3Endpoint;
    /**
     * The test's own client, used to put objects and check them, separate from the agent's
     * connection to s3rver.
     */
    private static AmazonS3 s3;

    @BeforeAll
    static void start() throws Exception {
        // the v1 S3Operator the v2 operator builds on talks HTTPS to s3rver (see AgentHarness.startTlsS3rver)
        AgentHarness.startAgent("s3.https=true\n");
        work = freshDir("v2rules");
        s3Endpoint = AgentHarness.startTlsS3rver();
        s3 = AgentHarness.s3Client("https://" + s3Endpoint);
        s3.createBucket(BUCKET);
    }

    /**
     * AgentHarness.storage returns an array, and index 1 is the JSON object the rule and storage
     * RPCs take; S3_KEY fills both key arguments.
     */
    private static JSONObject s3Storage() {
        return AgentHarness.storage("s3", "s3", s3Endpoint, S3_KEY, S3_KEY)[1];
    }

    /**
     * Writes count files of size bytes of 'x', with even indexes at the top and odd ones in sub:
     * count 4 gives f0.txt, sub/f1.txt, f2.txt and sub/f3.txt.
     */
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

    @Test
    void downloadRuleFromS3ToLocal() throws Exception {
        s3.putObject(BUCKET, "down/a.txt", "alpha");
        s3.putObject(BUCKET, "down/sub/b.txt", "bravo");
        Path local = work.resolve("down");
        Files.createDirectories(local);
        // The S3 side is written as bucket:/prefix/ and the local side as an absolute path, both
        // ending in a slash.
        JSONObject rule = v2Rule("v2-down", s3Storage(), localStorage(), BUCKET + ":/down/", local + "/");
        ok("dto.downrule_add", rule);

        // The third argument is the operate command: the tests start runs with 1, stop them with 0
        // and resume with 2.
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
        // "ALPHA" has the same 5 bytes as "alpha", so a size-only comparison skips both files and
        // leaves the local edit in place.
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
        // The diff type counts the one file whose MD5 differed from the object's.
        assertEquals(1, ok("dto.getFileCountInDB", query("v2-down", "diff")).getIntValue("total"));

        JSONObject results = ok("dto.getCmpResult", ruleId("v2-down"));
        // Three results, one for each of this rule's runs.
        assertEquals(3, results.getIntValue("total"), results.toString());
        ok("dto.downrule_del", ruleId("v2-down"));
        // Once the rule is deleted, no download rule status is reported.
        assertEquals(0, ok("dto.downrule_getstatus", new JSONObject()).getJSONArray("data").size());
    }

    @Test
    void downloadRuleFromABucketRoot() throws Exception {
        s3.createBucket("v2root");
        s3.putObject("v2root", "a.txt", "alpha");
        s3.putObject("v2root", "sub/b.txt", "bravo");
        Path local = work.resolve("root");
        Files.createDirectories(local);
        // "bucket:" with no path: the whole bucket
        ok("dto.downrule_add", v2Rule("v2-root", s3Storage(), localStorage(), "v2root:", local + "/"));
        assertEquals(2, run("downrule", "v2-root", 1).getIntValue("tranFileCount"));
        assertEquals("alpha", Files.readString(local.resolve("a.txt")));
        assertEquals("bravo", Files.readString(local.resolve("sub/b.txt")));
    }

    @Test
    void syncRuleFromLocalToS3StopsAndResumes() throws Exception {
        // 12 files of 40 KB, 480 KB in all, half of them in sub.
        Path src = files("up", 12, 40 * 1024);
        // An object under the target prefix with no matching source file, for the orphan check
        // below.
        s3.putObject(BUCKET, "up/gone.txt", "only on the target");
        JSONObject rule = v2Rule("v2-sync", localStorage(), s3Storage(), src + "/", BUCKET + ":/up/");
        // 800 kbit/s: about 100 KB a second, so the 480 KB take some seconds
        rule.put("bw", "0123456*00:00-23:59*800k");
        rule.put("orphan", 1);
        ok("dto.syncrule_add", rule);

        // Recorded before the start, so waitStatus only accepts the status of this run and not an
        // earlier one.
        long before = System.currentTimeMillis();
        assertEquals(0, operate("syncrule", "v2-sync", 1).getIntValue("error"));
        JSONObject running = waitStatus("syncrule", "v2-sync",
                s -> s.getLongValue("startTime") >= before && s.getIntValue("tranFileCount") >= 2);
        // A running rule reports a status above 0 and below 64, while a stopped one reports 0.
        assertTrue(running.getIntValue("status") > 0 && running.getIntValue("status") < 64, running.toString());
        assertEquals(0, operate("syncrule", "v2-sync", 0).getIntValue("error"));
        JSONObject stopped = waitStatus("syncrule", "v2-sync", s -> s.getIntValue("status") == 0);
        assertTrue(stopped.getIntValue("tranFileCount") < 12, stopped.toString());

        // The resumed run copies fewer than 12 files, so the files copied before the stop are not
        // sent again, yet all 12 keys exist afterwards.
        JSONObject resumed = run("syncrule", "v2-sync", 2);
        List<String> keys = s3.listObjects(BUCKET, "up/").getObjectSummaries().stream().map(o -> o.getKey()).toList();
        for (int i = 0; i < 12; i++) {
            assertTrue(keys.contains(i % 2 == 0 ? "up/f" + i + ".txt" : "up/sub/f" + i + ".txt"), keys.toString());
        }
        // The object has the full 40 KB, 40960 bytes, of its source file.
        assertEquals(40 * 1024, s3.getObjectMetadata(BUCKET, "up/sub/f1.txt").getContentLength());
        assertTrue(resumed.getIntValue("tranFileCount") < 12, resumed.toString());

        // orphan 1 records the object the source lacks; orphan_del deletes it
        assertEquals(1, ok("dto.getFileCountInDB", query("v2-sync", "orphan")).getIntValue("total"));
        JSONArray orphanList = ok("dto.getFilelistInDB", query("v2-sync", "orphan")).getJSONArray("data");
        assertEquals("gone.txt", orphanList.getJSONObject(0).getString("fileName"), orphanList.toString());
        JSONObject orphans = ok("dto.syncrule_orphan_del", ruleId("v2-sync"));
        assertEquals(1, orphans.getIntValue("deleted"), orphans.toString());
        assertFalse(s3.doesObjectExist(BUCKET, "up/gone.txt"));
        // orphanProcessed counts the one target object deleted by orphan_del.
        assertEquals(1, status("syncrule", "v2-sync").getIntValue("orphanProcessed"));
    }

    @Test
    void listingRuleCopiesTheObjectsItsListingFilesName() throws Exception {
        // Four objects: lst/c.txt lies under a listed prefix but is in no listing, and "sub dir"
        // has a space in its key.
        for (String key : List.of("lst/a.txt", "lst/sub dir/b.txt", "lst/c.txt", "other/d.txt")) {
            s3.putObject(BUCKET, key, "text of " + key);
        }
        // Each listing line is a quoted CSV of bucket, key and a number, with keys URL-encoded, so
        // "sub%20dir" names the object whose key has a space; the lines are spread over two files,
        // one in a subdirectory.
        Path listings = AgentHarness.files(work.resolve("listings"),
                "inv1.csv", "\"" + BUCKET + "\",\"lst/a.txt\",\"14\"\n\"" + BUCKET + "\",\"lst/sub%20dir/b.txt\",\"22\"\n",
                "more/inv2.csv", "\"" + BUCKET + "\",\"other/d.txt\",\"16\"\n");
        Path out = work.resolve("listed");
        JSONObject rule = v2Rule("v2-listing", s3Storage(), localStorage(), listings + "/", out + "/");
        // ruleType 6 makes the source path a directory of listing files read through
        // listingStorage, while the listed objects come from the S3 source storage.
        rule.put("ruleType", 6);
        rule.put("listingStorage", localStorage());
        ok("dto.syncrule_add", rule);

        JSONObject done = run("syncrule", "v2-listing", 1);
        assertEquals(3, done.getIntValue("tranFileCount"), done.toString());
        for (String key : List.of("lst/a.txt", "lst/sub dir/b.txt", "other/d.txt")) {
            assertEquals("text of " + key, Files.readString(out.resolve(key)));
        }
        // c.txt shares a prefix with a listed key but is not listed, so it is not copied.
        assertFalse(Files.exists(out.resolve("lst/c.txt")));
    }

    /**
     * Writes an archive record straight into the year's table, with the archived copy named name +
     * ".1" under arch/ in BUCKET and srcPath set to back, then looks it up by fileName through
     * getArchiveNote and returns its id; the check expects exactly one record with that name, so
     * each name is used only once.
     */
    private static long archived(String year, Path back, String name) throws Exception {
        ArchiveRecord record = new ArchiveRecord();
        record.setFileName(name);
        record.setAfterName(name + ".1");
        record.setSrcPath(back + "/");
        record.setDestPath(BUCKET + ":/arch/");
        // This uuid has to match the storage registered through dto.syncStorage, since the revert
        // looks the storage up by uuid.
        record.setDestStoUuid("sto-s3");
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
        // report.txt has its archived copy in s3rver and missing.txt has none, so the revert
        // yields one success and one failure.
        long present = archived(year, back, "report.txt");
        long missing = archived(year, back, "missing.txt");

        JSONObject revert = new JSONObject();
        revert.put("year", year);
        revert.put("ids", Arrays.asList(present, missing));
        ok("dto.revertFile", revert);
        // The revert runs in the background, so getRevertRecord is polled for up to 30 s until
        // both records are there.
        JSONObject records = waitFor(() -> ok("dto.getRevertRecord", new JSONObject().fluentPut("srcPath", back + "/")),
                r -> r.getIntValue("total") >= 2, 30_000);
        assertEquals(2, records.getIntValue("total"), records.toString());
        for (Object one : records.getJSONArray("data")) {
            JSONObject record = (JSONObject) one;
            boolean found = "report.txt".equals(record.getString("fileName"));
            // The found file gets result 0 and an empty reason; the missing one gets result 1 with
            // the text "file is not exist".
            assertEquals(found ? 0 : 1, record.getIntValue("result"), record.toString());
            assertEquals(found ? "" : "file is not exist", record.getString("reason"), record.toString());
        }
        assertEquals("archived text", Files.readString(back.resolve("report.txt"), StandardCharsets.UTF_8));

        // getSourceDate's first entry has the year whose archive records were just written.
        assertEquals(year, ok("dto.getSourceDate", new JSONObject()).getJSONArray("data").getJSONObject(0).getString("year"));
    }

    @Test
    void archivingSyncRuleMovesOldFilesAndRecordsThemForRevert() throws Exception {
        ok("dto.syncStorage", s3Storage());
        // AgentHarness.files takes name and content pairs, so each file holds its own name, which
        // the later checks compare against.
        Path src = AgentHarness.files(work.resolve("archive"), "old1.txt", "old1.txt", "old2.txt", "old2.txt",
                "old3.txt", "old3.txt", "new.txt", "new.txt");
        for (String old : List.of("old1.txt", "old2.txt", "old3.txt")) {
            // A modification time far in the past makes these three files older than archiveDays
            // (30), while new.txt keeps its current time.
            Files.setLastModifiedTime(src.resolve(old), FileTime.from(Instant.parse("2020-01-01T00:00:00Z")));
        }
        JSONObject rule = v2Rule("v2-archive", localStorage(), s3Storage(), src + "/", BUCKET + ":/archive/");
        rule.put("archiveFlag", 1);
        rule.put("archiveType", 1);
        rule.put("archiveName", 1);
        rule.put("archiveDays", 30);
        rule.put("archiveObject", new JSONObject().fluentPut("timeType", 4));
        ok("dto.syncrule_add", rule);
        run("syncrule", "v2-archive", 1);

        // the old files are moved to s3rver under their archive names, the new one stays
        JSONObject notes = ok("dto.getArchiveNote", new JSONObject().fluentPut("srcPath", src + "/"));
        assertEquals(3, notes.getIntValue("total"), notes.toString());
        List<Long> ids = new ArrayList<>();
        for (Object one : notes.getJSONArray("data")) {
            JSONObject note = (JSONObject) one;
            String name = note.getString("fileName");
            // Each archived copy is named after its original plus a dot and a suffix.
            assertTrue(name.startsWith("old") && note.getString("afterName").startsWith(name + "."), note.toString());
            assertEquals(name, s3.getObjectAsString(BUCKET, "archive/" + note.getString("afterName")));
            // Archiving moves the file, so the original is gone from the source.
            assertFalse(Files.exists(src.resolve(name)), name);
            ids.add(note.getLongValue("id"));
        }
        assertEquals("new.txt", Files.readString(src.resolve("new.txt")));

        JSONObject revert = new JSONObject();
        revert.put("year", TimeUtil.getSysYear());
        // Only the first two archived files are reverted; their ids come from the archive notes.
        revert.put("ids", ids.subList(0, 2));
        ok("dto.revertFile", revert);
        JSONObject records = waitFor(() -> ok("dto.getRevertRecord", new JSONObject().fluentPut("srcPath", src + "/")),
                r -> r.getIntValue("total") >= 2, 30_000);
        assertEquals(2, records.getIntValue("total"), records.toString());
        for (Object one : records.getJSONArray("data")) {
            JSONObject record = (JSONObject) one;
            assertEquals(0, record.getIntValue("result"), record.toString());
            // Each reverted file is back in the source dir, holding its own name as written by
            // AgentHarness.files.
            assertEquals(record.getString("fileName"), Files.readString(src.resolve(record.getString("fileName"))));
        }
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
        // readDir gives one entry per child with is_dir and name, here the directory before the
        // file.
        assertEquals("[{\"is_dir\":true,\"name\":\"dir\"},{\"is_dir\":false,\"name\":\"file.txt\"}]", local.toJSONString());

        // A storage with no bucket lists the buckets.
        JSONArray buckets = ok("dto.read_obj_and_dir", s3Storage()).getJSONArray("data");
        assertTrue(buckets.toJSONString().contains("\"name\":\"" + BUCKET + "\""), buckets.toString());
        JSONObject page = s3Storage();
        page.put("bucket", BUCKET);
        page.put("path", "browse/");
        JSONArray objects = ok("dto.read_obj_and_dir", page).getJSONArray("data");
        // With a bucket and a path, only one level is listed: the key browse/x/y.txt shows as the
        // directory x and does not appear itself.
        assertEquals("[{\"is_dir\":true,\"name\":\"x\"},{\"is_dir\":false,\"name\":\"z.txt\"}]", objects.toJSONString());

        JSONObject meta = s3Storage();
        meta.put("bucket", BUCKET);
        // Only success of the call is checked.
        ok("dto.testUserMetaSupport", meta);
    }

    @Test
    void errorPaths() throws Exception {
        // 6 files of 40 KB at 400 kbit/s keep the run going long enough for the checks made while
        // it runs.
        Path src = files("errors", 6, 40 * 1024);
        JSONObject rule = v2Rule("v2-err", localStorage(), localStorage(), src + "/", work.resolve("errors-out") + "/");
        rule.put("bw", "0123456*00:00-23:59*400k");
        ok("dto.syncrule_add", rule);
        // Registers the local storage so the refused change below has a stored record to compare
        // with.
        ok("dto.syncStorage", localStorage());
        // rule exists
        assertEquals(-3010, error("dto.syncrule_add", rule));
        // rule running
        long before = System.currentTimeMillis();
        assertEquals(0, operate("syncrule", "v2-err", 1).getIntValue("error"));
        waitStatus("syncrule", "v2-err", s -> s.getLongValue("startTime") >= before && s.getIntValue("status") > 0
                && s.getIntValue("status") < 64);
        // While the rule runs, a second start, a delete and a modify all give -3012.
        assertEquals(-3012, operate("syncrule", "v2-err", 1).getIntValue("error"));
        assertEquals(-3012, error("dto.syncrule_del", ruleId("v2-err")));
        assertEquals(-3012, error("dto.syncrule_modify", rule));
        // a storage change refused while a rule runs is not stored either
        assertEquals(-3012, error("dto.syncStorage", localStorage().fluentPut("endpoint", "moved")));
        // The stored endpoint stays null because the change was refused.
        assertNull(StorageMessageDao.getInstance().getStorageByUuid("sto-local").getEndpoint());
        assertEquals(0, operate("syncrule", "v2-err", 0).getIntValue("error"));
        waitStatus("syncrule", "v2-err", s -> s.getIntValue("status") == 0);
        // Stopping a rule that has already stopped gives -3013.
        assertEquals(-3013, operate("syncrule", "v2-err", 0).getIntValue("error"));
        // Deleting succeeds once the rule has stopped.
        ok("dto.syncrule_del", ruleId("v2-err"));

        // unknown rule, or one of the other kind
        assertEquals(-3011, operate("syncrule", "v2-none", 1).getIntValue("error"));
        assertEquals(-3011, error("dto.downrule_del", ruleId("v2-none")));
        assertEquals(-3011, error("dto.getFileCountInDB", query("v2-none", "miss")));
        assertEquals(-3011, error("dto.syncrule_orphan_del", ruleId("v2-none")));

        // bad parameters
        JSONObject noSource = v2Rule("v2-bad", localStorage(), localStorage(), src + "/", "/tmp/");
        noSource.remove("source");
        assertEquals(-3321, error("dto.syncrule_add", noSource));
        JSONObject badPolicy = v2Rule("v2-bad", localStorage(), localStorage(), src + "/", "/tmp/");
        badPolicy.put("policyType", 7);
        assertEquals(-3321, error("dto.syncrule_add", badPolicy));
        JSONObject noTarget = v2Rule("v2-bad", localStorage(), localStorage(), src + "/", "/tmp/");
        noTarget.remove("targetStorage");
        assertEquals(-3331, error("dto.downrule_add", noTarget));
        JSONObject badKey = v2Rule("v2-bad", localStorage(), localStorage(), src + "/", "/tmp/");
        badKey.put("encryptPass", "not-rsa");
        assertEquals(-3338, error("dto.syncrule_add", badKey));
        // Adds the valid rule again so the next calls get past the rule lookup and fail on their
        // parameters.
        ok("dto.syncrule_add", rule);
        // An unknown command (9) and an unknown result type ("other") both give -3321.
        assertEquals(-3321, operate("syncrule", "v2-err", 9).getIntValue("error"));
        assertEquals(-3321, error("dto.getFilelistInDB", query("v2-err", "other")));
        JSONObject noDir = new JSONObject();
        noDir.put("path", work.resolve("no-such-dir").toString());
        assertEquals(-3500, error("dto.readDir", noDir));
        // call returns the raw result, whose error field holds -3104 for this status request on
        // the sync rule.
        assertEquals(-3104, call("dto.syncrule_getstatus", ruleId("v2-err")).getIntValue("error"));
    }
}
