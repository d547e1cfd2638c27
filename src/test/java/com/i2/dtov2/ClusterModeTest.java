/*
 * Runs two agents against one etcd and checks rule ownership across them. node-a runs in this JVM
 * and node-b in a child JVM; each gets an etcd_endpoints, synchost_id and cluster_id config from
 * regdto, so each registers under its own id. The takeover test adds rules on node-b over its RPC
 * port, checks the keys they publish, kills node-b and waits for node-a to claim the cycle rule
 * while the one-time rule is released. The stop test shows that a rule dropped from RuleManager's
 * cache is still found through etcd by getstatus, start and del. startEtcd must set endpoint
 * before regdto is called.
 */
package com.i2.dtov2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.i2.dto.jsonrpc.AgentHarness;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.etcd.EtcdUtils;
import com.i2.dtov2.manager.RuleManager;

import io.etcd.jetcd.KeyValue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Cluster mode: conf/regdto.conf points two agents at one etcd (Debian etcd-server, started here on
 * loopback). Agent node-a runs in this JVM, node-b in a child JVM on its own install dir (the
 * agent's singletons allow one per JVM). Rules added on node-b are published in etcd; when node-b
 * stops, its lease ends and node-a takes its periodic rules over (EtcdWatchClient).
 */
class ClusterModeTest {
    /**
     * The client URL of the etcd started in start. regdto reads it, so it must be set before any
     * agent starts.
     */
    private static String endpoint;

    @BeforeAll
    static void start() throws Exception {
        // etcd has to be listening before node-a starts, because node-a's config names this
        // endpoint.
        endpoint = startEtcd();
        AgentHarness.startAgent("", "", regdto("node-a"));
    }

    @AfterAll
    static void stop() throws Exception {
        AgentHarness.stopAll();
    }

    static String regdto(String synchostId) {
        // Produces one key=value line per setting; only synchost_id differs between the two
        // agents.
        return "etcd_endpoints=" + endpoint + "\nsynchost_id=" + synchostId + "\ncluster_id=cluster-1\n";
    }

    /**
     * A one-member etcd on loopback with a fresh data dir; returns its client URL.
     */
    static String startEtcd() throws Exception {
        // Uses two separate free ports, one for clients and one for peer traffic. The single
        // member still needs a peer URL for its --initial-cluster entry.
        int port = AgentHarness.freePort();
        int peer = AgentHarness.freePort();
        // The data dir is named after the client port, so each etcd started in a run gets its own
        // directory.
        Path dir = AgentHarness.install().resolve("etcd-" + port);
        Files.createDirectories(dir);
        String client = "http://127.0.0.1:" + port;
        String peerUrl = "http://127.0.0.1:" + peer;
        // --initial-cluster lists only this member, under the same name given to --name, so the
        // server forms a cluster of one.
        AgentHarness.startProcess(dir.toFile(), dir.resolve("etcd.log"), "etcd", "--name", "test", "--data-dir",
                dir.resolve("data").toString(), "--listen-client-urls", client, "--advertise-client-urls", client,
                "--listen-peer-urls", peerUrl, "--initial-advertise-peer-urls", peerUrl,
                "--initial-cluster", "test=" + peerUrl);
        AgentHarness.waitForPort(port);
        return client;
    }

    private static String value(String key) throws Exception {
        // Returns the first value under key, decoded as UTF-8, or null when the key is absent. The
        // assertions use null to mean removed or never written.
        List<KeyValue> kvs = EtcdUtils.getKV(key);
        return kvs.isEmpty() ? null : kvs.get(0).getValue().toString(StandardCharsets.UTF_8);
    }

    @Test
    void ruleOfAStoppedAgentIsTakenOverByTheOther() throws Exception {
        // node-a registered itself on a lease
        List<KeyValue> registration = EtcdUtils.getKV(DtoConstant.ETCD_DTO_SERVICE_PREFIX + "node-a");
        assertEquals(1, registration.size());
        // A non-zero lease ties the registration to node-a's lease; the same mechanism is what
        // makes node-b's key disappear after node-b dies.
        assertNotEquals(0L, registration.get(0).getLease());
        JSONObject service = JSON.parseObject(registration.get(0).getValue().toString(StandardCharsets.UTF_8));
        assertEquals("node-a", service.getString("instanceId"));
        assertNotNull(service.getJSONObject("metadata").getString("memoryLoad"));

        int portB = AgentHarness.freePort();
        // node-b needs its own JVM, install dir and RPC port, because the agent's singletons allow
        // only one agent per JVM.
        Process nodeB = AgentHarness.startChildAgent(AgentHarness.install().resolve("agent-node-b"), portB,
                "host-node-b", regdto("node-b"));
        assertNotNull(value(DtoConstant.ETCD_DTO_SERVICE_PREFIX + "node-b"));

        // node-b gets a cycle rule (its first run an hour ahead) and a one-time rule
        Path src = Files.createDirectories(AgentHarness.install().resolve("cl-src"));
        Path dst = AgentHarness.install().resolve("cl-dst");
        // The cycle start is an hour ahead, so neither agent runs the rule during the test.
        // i::<start>=3600 repeats every 3600 seconds from that start.
        String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3_600_000));
        JSONObject cycle = (JSONObject) JSON.toJSON(AgentHarness.localRule("cl-cycle", DtoConstant.SCHEDULER_TYPE_CYCLE,
                "i::" + start + "=3600", src, dst));
        // The rules are added through node-b's port, which makes node-b their owner.
        assertEquals(0, AgentHarness.callAt(portB, "dto.downrule_add", cycle).getIntValue("error"));
        JSONObject once = (JSONObject) JSON.toJSON(AgentHarness.localRule("cl-once", DtoConstant.SCHEDULER_TYPE_MANUALLY,
                null, src, dst));
        assertEquals(0, AgentHarness.callAt(portB, "dto.downrule_add", once).getIntValue("error"));

        // both are published under /rule/ (names Base64) and owned by node-b; node-a does not run them
        JSONObject published = JSON.parseObject(value(DtoConstant.ETCD_RULE_PREFIX + "cl-cycle"));
        // The published name is the Base64 of the rule id, while source holds the plain path.
        assertEquals(Base64.getEncoder().encodeToString("cl-cycle".getBytes(StandardCharsets.UTF_8)),
                published.getString("name"));
        assertEquals(src.toString(), published.getJSONArray("source").getString(0));
        assertNotNull(value(DtoConstant.ETCD_RULE_PREFIX + "cl-once"));
        assertEquals("node-b", value(DtoConstant.ETCD_RULE_SYNCHOST_INFO + "cl-cycle"));
        assertEquals("node-b", value(DtoConstant.ETCD_RULE_SYNCHOST_INFO + "cl-once"));
        // node-a's own RuleManager holds no copy while node-b owns the rule.
        assertNull(RuleManager.getInstance().getRule("cl-cycle"));

        // node-b stops: its registration ends with its lease, and node-a takes over
        nodeB.destroy();
        // On Unix, destroy sends SIGTERM, and a JVM ended that way exits with 143 (128 plus signal
        // 15). node-b's keys live until its lease runs out, which is why the wait that follows is
        // long.
        assertEquals(143, nodeB.waitFor());
        // Polls for up to 60 seconds until the owner key names node-a.
        assertEquals("node-a", AgentHarness.waitFor(() -> value(DtoConstant.ETCD_RULE_SYNCHOST_INFO + "cl-cycle"),
                "node-a"::equals, 60_000));
        assertNull(value(DtoConstant.ETCD_DTO_SERVICE_PREFIX + "node-b"));
        // The load key under node-b's id records node-a as the agent that took over.
        assertEquals("node-a", value(DtoConstant.ETCD_LOAD_PREFIX + "node-b"));
        // node-a's RuleManager may get the rule after the owner key changes, so the rule is polled
        // for up to 10 seconds.
        assertEquals("cl-cycle", AgentHarness.waitFor(() -> RuleManager.getInstance().getRule("cl-cycle"),
                rule -> rule != null, 10_000).getName());
        // Taking over also schedules the rule's Quartz job in this JVM.
        assertTrue(new StdSchedulerFactory().getScheduler().checkExists(JobKey.jobKey(DtoConstant.JOB_PREFIX + "cl-cycle")));
        // a one-time rule is released rather than taken over
        assertNull(value(DtoConstant.ETCD_RULE_SYNCHOST_INFO + "cl-once"));
        assertNull(RuleManager.getInstance().getRule("cl-once"));
    }

    @Test
    void stoppedRuleIsFoundThroughEtcd() throws Exception {
        // node-a owns a cycle rule (its first run an hour ahead); a stop drops it from the cache
        Path src = Files.createDirectories(AgentHarness.install().resolve("cl-stop-src"));
        // The start is an hour ahead here too, so the rule stays scheduled but never runs during
        // the test.
        String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3_600_000));
        AgentHarness.ok("dto.downrule_add", (JSONObject) JSON.toJSON(AgentHarness.localRule("cl-stop",
                DtoConstant.SCHEDULER_TYPE_CYCLE, "i::" + start + "=3600", src, AgentHarness.install().resolve("cl-stop-dst"))));
        // The rule was added over node-a's own port, so node-a owns it.
        assertEquals("node-a", value(DtoConstant.ETCD_RULE_SYNCHOST_INFO + "cl-stop"));
        assertEquals(0, AgentHarness.operate("downrule", "cl-stop", DtoConstant.RPC_OPERATE_COMMAND_STOP).getIntValue("error"));
        // The stop removes the rule from the cache, so every call after it has to find the rule
        // through etcd.
        assertNull(RuleManager.getInstance().getRule("cl-stop"));

        // getstatus and start find it in etcd
        assertEquals(0, AgentHarness.status("downrule", "cl-stop").getIntValue("status"));
        assertEquals(0, AgentHarness.operate("downrule", "cl-stop",
                DtoConstant.RPC_OPERATE_COMMAND_START_FROM_BEGINNING).getIntValue("error"));
        // After a start from the beginning, the status reads 65 and the rule's Quartz job exists
        // again.
        assertEquals(65, AgentHarness.status("downrule", "cl-stop").getIntValue("status"));
        assertTrue(new StdSchedulerFactory().getScheduler().checkExists(JobKey.jobKey(DtoConstant.JOB_PREFIX + "cl-stop")));

        // and so does del after the next stop, which removes its keys
        assertEquals(0, AgentHarness.operate("downrule", "cl-stop", DtoConstant.RPC_OPERATE_COMMAND_STOP).getIntValue("error"));
        AgentHarness.ok("dto.downrule_del", AgentHarness.ruleId("cl-stop"));
        assertNull(value(DtoConstant.ETCD_RULE_PREFIX + "cl-stop"));
        assertNull(value(DtoConstant.ETCD_RULE_SYNCHOST_INFO + "cl-stop"));
        assertNull(RuleManager.getInstance().getRule("cl-stop"));
    }
}
