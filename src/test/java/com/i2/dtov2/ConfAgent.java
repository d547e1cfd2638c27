package com.i2.dtov2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.i2.dto.jsonrpc.AgentHarness;
import com.i2.dto.security.AESTools;
import com.i2.dto.sync.SyncMain;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.manager.RuleManager;
import com.i2.dtov2.mode.rule.DownloadRule;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.quartz.JobExecutionContext;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The agent of a test class started from SyncMain as AgentHarness.startAgent does, but with the
 * test's own lines in conf/dtoreg.conf and an optional conf/regdto.conf (AgentHarness writes a fixed
 * dtoreg.conf, and the MySQL, ClickHouse and etcd settings are read from these two files). After
 * the start AgentHarness.call and withToken reach this agent. Servers started through start() are
 * stopped by stopAll().
 */
final class ConfAgent {
    static final String BASEDIR = System.getProperty("basedir", "../..");
    private static final List<Process> PROCESSES = new ArrayList<>();
    static int ccPort;

    private ConfAgent() {
    }

    /**
     * AES-encrypts a password with the install's security files, as the conf files keep them.
     */
    static String encrypt(String secret) throws Exception {
        AESTools.initAESRandomFile(Utils.getSecurityPath());
        return AESTools.encryptAES256(secret);
    }

    static void startAgent(String extraSystemConf, String extraDtoreg, String regdto) throws Exception {
        Path install = AgentHarness.install();
        FileUtils.deleteDirectory(install.resolve("conf").toFile());
        FileUtils.deleteDirectory(install.resolve("data").toFile());
        Files.createDirectories(install.resolve("conf"));
        Files.createDirectories(install.resolve("data"));
        ccPort = AgentHarness.freePort();
        Path storages = install.resolve("storages.json");
        Files.writeString(storages, "[]");
        Process cc = new ProcessBuilder("python3", BASEDIR + "/stubs/control-centre/cc_stub.py",
                "--port", String.valueOf(ccPort), "--dir", install.resolve("cc").toString(),
                "--storages", storages.toString(), "--log", install.resolve("cc-log.jsonl").toString())
                .redirectErrorStream(true).start();
        PROCESSES.add(cc);
        BufferedReader out = new BufferedReader(new InputStreamReader(cc.getInputStream()));
        for (String line = out.readLine(); line != null && !line.startsWith("listening"); line = out.readLine()) {
        }

        int port = AgentHarness.freePort();
        Files.writeString(install.resolve("conf/system.conf"), "rpc_host=127.0.0.1\nrpc_port=" + port
                + "\nweb_server=127.0.0.1\nweb_port=" + ccPort + "\ntrust_all=true\n" + extraSystemConf);
        Files.writeString(install.resolve("conf/dtoreg.conf"),
                "synchost_uuid=host-1\ncc_uuid=cc-1\ncc_address=127.0.0.1\ndestType=localfs\n" + extraDtoreg);
        if (regdto != null) {
            Files.writeString(install.resolve("conf/regdto.conf"), regdto);
        }
        Security.addProvider(new BouncyCastleProvider());
        Files.writeString(install.resolve("conf/auth.conf"),
                "username=" + AgentHarness.USER + "\nsecret=" + encrypt(AgentHarness.SECRET) + "\n");

        Thread agent = new Thread(() -> SyncMain.main(new String[0]));
        agent.setDaemon(true);
        agent.start();
        waitForPort(port);
        // AgentHarness.call and withToken go to this port; a later AgentHarness.startAgent returns at once
        Field rpcPort = AgentHarness.class.getDeclaredField("rpcPort");
        rpcPort.setAccessible(true);
        rpcPort.setInt(null, port);
    }

    /**
     * AgentHarness.call with a fresh token, to the agent listening on port (one in a child JVM).
     */
    static synchronized JSONObject callAt(int port, String method, JSONObject params) throws Exception {
        Field rpcPort = AgentHarness.class.getDeclaredField("rpcPort");
        rpcPort.setAccessible(true);
        int own = rpcPort.getInt(null);
        rpcPort.setInt(null, port);
        try {
            return AgentHarness.call(method, AgentHarness.withToken(params));
        } finally {
            rpcPort.setInt(null, own);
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

    /**
     * Starts a server process with its output in log.
     */
    static Process start(File dir, Path log, String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(log.toFile()).start();
        PROCESSES.add(p);
        return p;
    }

    static void stopAll() throws Exception {
        for (Process p : PROCESSES) {
            p.destroy();
            if (!p.waitFor(20, TimeUnit.SECONDS)) {
                p.destroyForcibly().waitFor();
            }
        }
        PROCESSES.clear();
    }

    /**
     * A download rule from the local folder src to the local folder dst.
     */
    static DownloadRule localRule(String id, int policyType, String policyStr, Path src, Path dst) {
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
    static JSONObject waitForStatus(String ruleId, long millis, long startedAfter, int... statuses) throws Exception {
        JSONObject status = null;
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            status = JSONArray.parseArray(RuleManager.getInstance().getRuleStatusById(ruleId)).getJSONObject(0);
            int current = status.getIntValue("status");
            for (int s : statuses) {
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
        for (JobExecutionContext job : new StdSchedulerFactory().getScheduler().getCurrentlyExecutingJobs()) {
            if (ruleId.equals(job.getJobDetail().getJobDataMap().getString("ruleId"))) {
                return true;
            }
        }
        return false;
    }
}
