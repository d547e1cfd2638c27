/*
 * Drives the v2 rule path directly through RuleManager, inside the agent that
 * AgentHarness.startAgent brings up in this JVM. The first test adds and starts a manual download
 * rule and waits for Quartz to drop its one-time job. It then checks the status, the stored exec
 * and scan results, and the transferred-bytes counter, and that delRule removes the rule's
 * database file. The second test checks the triggers built from periodic and cycle policies, that
 * delRule unschedules them, and that malformed policies throw SchedulerException without leaving a
 * job. Both tests read Quartz through scheduler().
 */
package com.i2.dtov2;

import static com.i2.dto.jsonrpc.AgentHarness.localRule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.i2.dto.jsonrpc.AgentHarness;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.common.TranBytesUtil;
import com.i2.dtov2.data.dao.ExecResultDao;
import com.i2.dtov2.data.dao.ScanResultDao;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.data.sql.dao.SystemConfigSqlDao;
import com.i2.dtov2.manager.RuleManager;
import com.i2.dtov2.mode.ExecResult;
import com.i2.dtov2.mode.ScanResult;
import com.i2.dtov2.mode.rule.DownloadRule;
import com.i2.util.TimeUtil;
import com.i2.util.Utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The dtov2 side of the agent started from SyncMain (AgentHarness): a download rule through
 * RuleManager, TaskScheduler (Quartz) and the rule database made by the schema scripts.
 */
class RuleManagerTest {

    @BeforeAll
    static void startAgent() throws Exception {
        AgentHarness.startAgent("");
    }

    @Test
    void downloadRuleRunsOnceWritesItsResultAndDelRemovesIt() throws Exception {
        // the start made the dtov2 databases from the scripts in the install dir's data/db, beside v1's
        File db = new File(Utils.getDataDbPath());
        // data/db resolves against the working directory, so this pins the v2 database dir to the
        // install dir the agent runs in.
        assertEquals(db.getCanonicalPath(), new File("data/db").getCanonicalPath());
        for (String name : new String[] {"sysconfig", "storage_message", "bucket_message", "source_date",
                "archive_record_" + TimeUtil.getSysYear()}) {
            // Each system database is a file named after its table, including this year's
            // archive_record.
            assertTrue(new File(db, name).isFile(), name);
        }

        Path src = AgentHarness.files(AgentHarness.install().resolve("v2src"), "a.txt", "alpha", "sub/b.txt", "bravo!");
        Path dst = AgentHarness.install().resolve("v2dst");
        DownloadRule rule = localRule("v2-dl-1", DtoConstant.SCHEDULER_TYPE_MANUALLY, null, src, dst);
        RuleManager manager = RuleManager.getInstance();
        manager.addRule(rule);
        // A manual rule goes to Quartz as a one-time job, keyed by ONE_TIME_JOB_PREFIX rather than
        // JOB_PREFIX.
        manager.startRule(rule.getRuleId(), DtoConstant.START_FLAG_START);

        // the one-time job leaves Quartz once its run has ended
        JobKey job = JobKey.jobKey(DtoConstant.ONE_TIME_JOB_PREFIX + rule.getRuleId());
        // Polls checkExists for up to 60 seconds until it turns false, which marks the end of the
        // run.
        assertFalse(AgentHarness.waitFor(() -> scheduler().checkExists(job), exists -> !exists, 60_000));
        // getRuleStatusById returns JSON array text; the rule's status is its first element.
        JSONObject status = JSONArray.parseArray(manager.getRuleStatusById(rule.getRuleId())).getJSONObject(0);
        assertEquals(DtoConstant.RULE_STATUS_FINISH, status.getIntValue("status"), status.toJSONString());
        assertEquals(0, status.getIntValue("stopReason"));
        assertEquals(2, status.getLongValue("tranFileCount"));
        // tranBytes 11 is the 5 bytes of alpha plus the 6 bytes of bravo!.
        assertEquals(11, status.getLongValue("tranBytes"));
        assertEquals("alpha", Files.readString(dst.resolve("a.txt")));
        assertEquals("bravo!", Files.readString(dst.resolve("sub/b.txt")));

        // The last exec result must agree with the status: 2 files counted, 2 transferred, 11
        // bytes, and a finish time set.
        ExecResult result = ExecResultDao.getInstance().getLastResultByRuleId(rule.getRuleId());
        assertEquals(0, result.getStopReason());
        assertEquals(2L, result.getTotalCount());
        assertEquals(2L, result.getTranCount());
        assertEquals(11L, result.getTranBytes());
        assertNotNull(result.getFinishTime());
        // both files were missing at the target: one scan result each, with its source directory
        List<String> missing = new ArrayList<>();
        for (ScanResult scanResult : ScanResultDao.getInstance().selectByExecId(result.getId(), rule.getRuleId())) {
            // srcDir and fileName joined give the full path, so srcDir keeps its trailing slash.
            // Sorting fixes the order for the compare.
            missing.add(scanResult.getSrcDir() + scanResult.getFileName());
        }
        missing.sort(null);
        assertEquals(List.of(src + "/a.txt", src + "/sub/b.txt"), missing);
        // the transferred bytes went to the license counter, read the same by both sysconfig readers
        assertTrue(TranBytesUtil.getTranBytes() >= 11);
        // The encrypted counter from TranBytesUtil must equal the raw info2key1 value read through
        // SystemConfigSqlDao.
        assertEquals(SystemConfigSqlDao.getInstance().getValue("info2key1"), TranBytesUtil.getEncryptedTranBytes());

        manager.delRule(rule.getRuleId());
        assertNull(manager.getRule(rule.getRuleId()));
        // delRule also deletes the rule's own database file at buildRuleDbPath.
        assertFalse(new File(MybatisUtil.buildRuleDbPath(rule.getRuleId())).exists());
    }

    @Test
    void policiesGiveTheirTriggersAndAMalformedOneIsRefused() throws Exception {
        RuleManager manager = RuleManager.getInstance();
        Path src = AgentHarness.install().resolve("v2src-idle");
        Files.createDirectories(src);
        Path dst = AgentHarness.install().resolve("v2dst-idle");

        // scheduled: every time of every w::/d:: item is one cron trigger of job_<ruleId>
        DownloadRule timed = localRule("v2-timed", DtoConstant.SCHEDULER_TYPE_PERIODIC, "w::1,3=1:20,14:10||d::1,15=2:00", src, dst);
        manager.addRule(timed);
        JobKey timedKey = JobKey.jobKey(DtoConstant.JOB_PREFIX + timed.getRuleId());
        List<String> crons = new ArrayList<>();
        for (Trigger trigger : scheduler().getTriggersOfJob(timedKey)) {
            crons.add(((CronTrigger) trigger).getCronExpression());
        }
        // The expressions are sorted so the compare does not depend on the order of the triggers.
        crons.sort(null);
        assertEquals(List.of("0 0 2 1,15 * ?", "0 10 14 ? * 2,4", "0 20 1 ? * 2,4"), crons);

        // cycle: one trigger repeating every interval from the given start
        String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3_600_000));
        // =30 becomes a repeat interval of 30_000 ms, so the interval is given in seconds. The
        // start is an hour ahead, so the job never fires during the test.
        DownloadRule cycle = localRule("v2-cycle", DtoConstant.SCHEDULER_TYPE_CYCLE, "i::" + start + "=30", src, dst);
        manager.addRule(cycle);
        JobKey cycleKey = JobKey.jobKey(DtoConstant.JOB_PREFIX + cycle.getRuleId());
        List<? extends Trigger> triggers = scheduler().getTriggersOfJob(cycleKey);
        assertEquals(1, triggers.size());
        SimpleTrigger repeating = assertInstanceOf(SimpleTrigger.class, triggers.get(0));
        assertEquals(30_000L, repeating.getRepeatInterval());
        // REPEAT_INDEFINITELY: the cycle has no end count.
        assertEquals(SimpleTrigger.REPEAT_INDEFINITELY, repeating.getRepeatCount());

        // del cancels the schedule
        manager.delRule(timed.getRuleId());
        manager.delRule(cycle.getRuleId());
        assertFalse(scheduler().checkExists(timedKey));
        assertFalse(scheduler().checkExists(cycleKey));

        // Each pair is a scheduler type and a policy: an unknown x:: item, a time given as a bare
        // 25, an unparseable cycle start, and a cycle policy without its i:: prefix.
        for (String[] bad : new String[][] {{"1", "x::1=1:00"}, {"1", "w::1=25"}, {"2", "i::yesterday=30"},
                {"2", "2024-01-01 00:00:00=30"}}) {
            // The policy's hashCode gives each bad rule its own id, so no case checks another
            // case's job.
            DownloadRule wrong = localRule("v2-bad-" + bad[1].hashCode(), Integer.parseInt(bad[0]), bad[1], src, dst);
            assertThrows(SchedulerException.class, () -> manager.addRule(wrong), bad[1]);
            // A refused rule leaves no Quartz job behind.
            assertFalse(scheduler().checkExists(JobKey.jobKey(DtoConstant.JOB_PREFIX + wrong.getRuleId())));
        }
    }

    private static Scheduler scheduler() throws SchedulerException {
        // the default scheduler TaskScheduler started, from Quartz's repository
        return new StdSchedulerFactory().getScheduler();
    }
}
