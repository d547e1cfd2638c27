/*
 * Runs download rules of recovery type 3 against a Python node process that serves HTTPS XML-RPC
 * with its own certificate and reports two volumes, one mounted and one not. start launches that
 * process, makes the JVM trust its server.crt, and only then starts the agent with node_port and a
 * one-minute snapshot_timeout. addAndStart builds each rule through AgentHarness.localRule and the
 * volume setters, then adds it and starts it from the beginning. The tests follow the rule's
 * status over JSON-RPC and read the stored stop reason through ExecResultDao; the first test also
 * asks the node directly for the snapshot task the rule recorded.
 */
package com.i2.dtov2;

import static com.i2.dto.jsonrpc.AgentHarness.ok;
import static com.i2.dto.jsonrpc.AgentHarness.ruleId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.i2.dto.client.I2DtoXmlRpcClient;
import com.i2.dto.jsonrpc.AgentHarness;
import com.i2.dto.security.AESTools;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.data.dao.ExecResultDao;
import com.i2.dtov2.manager.RuleManager;
import com.i2.dtov2.mode.rule.DownloadRule;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Download rules of recovery type 3 (volumes): the run asks the local node service (here the
 * stand-in stubs/node, HTTPS XML-RPC on node_ip:node_port) whether the volume is mounted, copies,
 * then has the node snapshot the volume and waits for that snapshot.
 */
class VolumeDownloadTest {
    /**
     * The node process accepts this user and NODE_PASSWORD; rules and the direct XML-RPC client
     * use the same pair, and a rule given another password is refused in the second test.
     */
    private static final String NODE_USER = "nodeadmin";
    private static final String NODE_PASSWORD = "N0de-pass";
    /**
     * Set once in start and used both in the agent's node_port setting and by the client that
     * queries the node.
     */
    private static int nodePort;

    @BeforeAll
    static void start() throws Exception {
        nodePort = AgentHarness.freePort();
        Path dir = AgentHarness.install().resolve("node-" + nodePort);
        // The log is written beside dir rather than inside it, and each --volume gives a
        // uuid=name:state entry: vol-uuid-1 is vol1 and mounted, vol-uuid-2 is vol2 and unmounted.
        AgentHarness.startProcess(AgentHarness.install().toFile(), dir.resolveSibling("node-" + nodePort + ".log"),
                "python3", AgentHarness.BASEDIR + "/stubs/node/node_stub.py", "--port", String.valueOf(nodePort), "--dir",
                dir.toString(), "--user", NODE_USER, "--password", NODE_PASSWORD,
                "--volume", "vol-uuid-1=vol1:MOUNTED", "--volume", "vol-uuid-2=vol2:UNMOUNTED");
        AgentHarness.waitForPort(nodePort);
        // the JVM's HTTPS connections trust the node's certificate
        AgentHarness.trust(dir.resolve("server.crt"));
        // a snapshot that does not complete is given up after one minute
        AgentHarness.startAgent("node_port=" + nodePort + "\nsnapshot_timeout=1\n");
    }

    @AfterAll
    static void stop() throws Exception {
        AgentHarness.stopAll();
    }

    /**
     * Each rule gets its own source dir holding v.txt and its own target dir, both named after id,
     * so the tests' rules never share files.
     */
    private static void addAndStart(String id, String volumeUuid, String password, String snapshotTaskId)
            throws Exception {
        Path src = AgentHarness.files(AgentHarness.install().resolve(id + "-src"), "v.txt", "volume data");
        DownloadRule rule = AgentHarness.localRule(id, DtoConstant.SCHEDULER_TYPE_MANUALLY, null, src,
                AgentHarness.install().resolve(id + "-dst"));
        rule.setRecoveryType(3);
        rule.setVolumeUuid(volumeUuid);
        rule.setVolumeName("vol1");
        rule.setUser(NODE_USER);
        // The rule carries the password in the form AESTools.encryptAES256 returns, the same form
        // the XML-RPC client below is given.
        rule.setPassword(AESTools.encryptAES256(password));
        // null leaves the rule with no task id, while a given id becomes the rule's snapshot task
        // id, as in the third test.
        rule.setSnapshotTaskId(snapshotTaskId);
        ok("dto.downrule_add", (JSONObject) JSON.toJSON(rule));
        ok("dto.downrule_operate", ruleId(id).fluentPut("operate", DtoConstant.RPC_OPERATE_COMMAND_START_FROM_BEGINNING));
    }

    @Test
    void volumeRuleCopiesThenSnapshotsTheVolume() throws Exception {
        addAndStart("vol-ok", "vol-uuid-1", NODE_PASSWORD, null);
        // SNAPSHOTTING comes after the copy, so the copied file can already be checked while the
        // snapshot is still pending.
        JSONObject status = AgentHarness.waitForStatus("vol-ok", 20_000, 0, DtoConstant.RULE_STATUS_SNAPSHOTTING);
        assertEquals(DtoConstant.RULE_STATUS_SNAPSHOTTING, status.getIntValue("status"), status.toJSONString());
        assertEquals("volume data", Files.readString(AgentHarness.install().resolve("vol-ok-dst/v.txt")));

        // 30 s for the data to settle, then the snapshot task is created and polled every 10 s
        status = AgentHarness.waitForStatus("vol-ok", 90_000, 0, DtoConstant.RULE_STATUS_FINISH);
        assertEquals(DtoConstant.RULE_STATUS_FINISH, status.getIntValue("status"), status.toJSONString());
        assertEquals(0, status.getIntValue("stopReason"));
        // The same stop reason is also stored in the rule's last execution result, not only
        // reported in its status.
        assertEquals(0, ExecResultDao.getInstance().getLastResultByRuleId("vol-ok").getStopReason());

        // After the run, the rule holds the id of the snapshot task it used on the node, and that
        // id is then asked of the node directly.
        String taskId = ((DownloadRule) RuleManager.getInstance().getRule("vol-ok")).getSnapshotTaskId();
        JSONObject params = new JSONObject();
        params.put("task_uuid", taskId);
        I2DtoXmlRpcClient node = new I2DtoXmlRpcClient(nodePort, "127.0.0.1", NODE_USER, AESTools.encryptAES256(NODE_PASSWORD));
        // The XML-RPC result is turned into text and parsed with fastjson, and the first entry of
        // snapshot_task_status_list is the task asked for.
        JSONObject task = JSON.parseObject(node.execute("node.get_snapshot_task", params).toString())
                .getJSONObject("data").getJSONArray("snapshot_task_status_list").getJSONObject(0);
        // one snapshot of vol1, and the task stopped once it was there
        assertEquals("STOP", task.getString("status"));
        assertEquals(0, task.getIntValue("last_result"));
        assertEquals(1, task.getJSONArray("snapshot_list").size());
        // Snapshot names begin with the volume name followed by "@".
        assertTrue(task.getJSONArray("snapshot_list").getString(0).startsWith("vol1@"));
    }

    @Test
    void aVolumeNotMountedOrARefusedLoginEndsTheRunBeforeCopying() throws Exception {
        // Both rules run at once and are then checked in turn; each must end in EXCEPTION with
        // stop reason 67 and leave no file at its target.
        addAndStart("vol-unmounted", "vol-uuid-2", NODE_PASSWORD, null);
        addAndStart("vol-login", "vol-uuid-1", "wrong-pass", null);
        for (String id : new String[] {"vol-unmounted", "vol-login"}) {
            JSONObject status = AgentHarness.waitForStatus(id, 20_000, 0, DtoConstant.RULE_STATUS_EXCEPTION);
            assertEquals(DtoConstant.RULE_STATUS_EXCEPTION, status.getIntValue("status"), id + status.toJSONString());
            assertEquals(67, status.getIntValue("stopReason"), id);
            assertFalse(Files.exists(AgentHarness.install().resolve(id + "-dst/v.txt")), id);
        }
    }

    @Test
    void aSnapshotTaskTheNodeNoLongerHasEndsTheRunInError() throws Exception {
        // the rule keeps the id of a snapshot task the node has not got: starting it is refused
        addAndStart("vol-gone", "vol-uuid-1", NODE_PASSWORD, "task-gone");
        // The wait allows 150 s, more than the 30 s settle time plus the one-minute snapshot
        // timeout set in start.
        JSONObject status = AgentHarness.waitForStatus("vol-gone", 150_000, 0, DtoConstant.RULE_STATUS_EXCEPTION);
        assertEquals(DtoConstant.RULE_STATUS_EXCEPTION, status.getIntValue("status"), status.toJSONString());
        assertEquals(67, status.getIntValue("stopReason"));
        // The stored execution result records the same stop reason as the live status.
        assertEquals(67, ExecResultDao.getInstance().getLastResultByRuleId("vol-gone").getStopReason());
    }
}
