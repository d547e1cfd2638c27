package com.i2.dtov2;

import static com.i2.dto.jsonrpc.AgentHarness.call;
import static com.i2.dto.jsonrpc.AgentHarness.withToken;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.i2.dto.jsonrpc.AgentHarness;
import com.i2.dtov2.common.DtoConstant;
import com.i2.util.TimeUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * syncdb_type=mysql: the agent keeps the dtov2 databases in a MariaDB (Debian mariadb-server,
 * started here on loopback), the system tables at the start and one set of t_*_&lt;ruleId&gt;
 * tables per v2 rule.
 */
class MysqlRuleDbTest {
    private static final String DB = "i2dto_test";
    private static final String USER = "dto";
    private static final String PASSWORD = "dto-Pass1";
    private static int dbPort;

    @BeforeAll
    static void start() throws Exception {
        dbPort = startMariadb();
        ConfAgent.startAgent("", "syncdb_type=mysql\nsyncdb_host=127.0.0.1\nsyncdb_port=" + dbPort
                + "\nsyncdb_username=" + USER + "\nsyncdb_password=" + ConfAgent.encrypt(PASSWORD)
                + "\nsyncdb_name=" + DB + "\n", null);
    }

    @AfterAll
    static void stop() throws Exception {
        ConfAgent.stopAll();
    }

    /**
     * A fresh MariaDB data dir under the install dir, with the user USER that may do everything.
     */
    static int startMariadb() throws Exception {
        int port = AgentHarness.freePort();
        Path dir = AgentHarness.install().resolve("mariadb-" + port);
        Files.createDirectories(dir);
        Process install = ConfAgent.start(dir.toFile(), dir.resolve("install.log"), "mariadb-install-db",
                "--no-defaults", "--datadir=" + dir.resolve("data"), "--user=root", "--skip-test-db",
                "--auth-root-authentication-method=normal");
        assertEquals(0, install.waitFor());
        Files.writeString(dir.resolve("init.sql"), "CREATE USER IF NOT EXISTS '" + USER + "'@'%' IDENTIFIED BY '"
                + PASSWORD + "';\nGRANT ALL ON *.* TO '" + USER + "'@'%';\n");
        ConfAgent.start(dir.toFile(), dir.resolve("server.log"), "mariadbd", "--no-defaults",
                "--datadir=" + dir.resolve("data"), "--socket=" + dir.resolve("sock"), "--port=" + port,
                "--bind-address=127.0.0.1", "--skip-name-resolve", "--user=root",
                "--init-file=" + dir.resolve("init.sql"), "--pid-file=" + dir.resolve("pid"));
        ConfAgent.waitForPort(port);
        return port;
    }

    private static List<String> tables() throws Exception {
        List<String> tables = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + dbPort + "/" + DB, USER, PASSWORD);
             Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SHOW TABLES")) {
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
        }
        return tables;
    }

    private static JSONObject rpc(String method, JSONObject params) throws Exception {
        return call(method, withToken(params));
    }

    @Test
    void downloadRuleRunsOnItsTablesInMariaDbAndAnswersItsQueries() throws Exception {
        List<String> tables = tables();
        for (String name : new String[] {"sysconfig", "storage_message", "bucket_message",
                "archive_record_" + TimeUtil.getSysYear()}) {
            assertTrue(tables.contains(name), name + " in " + tables);
        }

        Path src = AgentHarness.install().resolve("my-src");
        FileUtils.deleteDirectory(src.toFile());
        Files.createDirectories(src.resolve("sub"));
        Files.writeString(src.resolve("a.txt"), "alpha");
        Files.writeString(src.resolve("sub/b.txt"), "bravo!");
        Path dst = AgentHarness.install().resolve("my-dst");
        FileUtils.deleteDirectory(dst.toFile());
        String id = "my-rule-1";
        JSONObject rule = (JSONObject) JSON.toJSON(ConfAgent.localRule(id, DtoConstant.SCHEDULER_TYPE_MANUALLY, null, src, dst));
        assertEquals(0, rpc("dto.downrule_add", rule).getIntValue("error"));
        tables = tables();
        for (String prefix : new String[] {"t_meta_", "t_dir_", "t_exec_result_", "t_scan_result_", "t_orphan_file_"}) {
            assertTrue(tables.contains(prefix + "myrule1"), prefix + " in " + tables);
        }

        JSONObject operate = new JSONObject();
        operate.put("ruleId", id);
        operate.put("operate", DtoConstant.RPC_OPERATE_COMMAND_START_FROM_BEGINNING);
        assertEquals(0, rpc("dto.downrule_operate", operate).getIntValue("error"));
        JSONObject status = ConfAgent.waitForStatus(id, 60_000, 0, DtoConstant.RULE_STATUS_FINISH);
        assertEquals(DtoConstant.RULE_STATUS_FINISH, status.getIntValue("status"), status.toJSONString());
        assertEquals(2, status.getLongValue("tranFileCount"));
        assertEquals("alpha", Files.readString(dst.resolve("a.txt")));
        assertEquals("bravo!", Files.readString(dst.resolve("sub/b.txt")));

        JSONObject query = new JSONObject();
        query.put("ruleId", id);
        query.put("type", "miss");
        assertEquals(2, rpc("dto.getFileCountInDB", query).getIntValue("total"));
        query.put("page", 1);
        query.put("rows", 10);
        JSONArray files = rpc("dto.getFilelistInDB", query).getJSONArray("data");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            names.add(files.getJSONObject(i).getString("fileName"));
        }
        names.sort(null);
        assertEquals(List.of("a.txt", "b.txt"), names);
        for (String type : new String[] {"orphan", "fail", "diff"}) {
            query.put("type", type);
            assertEquals(0, rpc("dto.getFileCountInDB", query).getIntValue("total"), type);
            assertEquals(0, rpc("dto.getFilelistInDB", query).getJSONArray("data").size(), type);
        }
        // the yearly archive and revert tables answer their queries too
        JSONObject year = new JSONObject();
        year.put("dataSource", TimeUtil.getSysYear());
        year.put("page", 1);
        year.put("rows", 10);
        JSONObject notes = rpc("dto.getArchiveNote", year);
        assertEquals(0, notes.getIntValue("error"), notes.toJSONString());
        assertEquals(0, notes.getIntValue("total"));
        JSONObject reverts = rpc("dto.getRevertRecord", year);
        assertEquals(0, reverts.getIntValue("error"), reverts.toJSONString());
        assertEquals(0, reverts.getIntValue("total"));
        query.put("type", "miss");
        JSONObject results = rpc("dto.getCmpResult", query);
        assertEquals(1, results.getIntValue("total"));
        assertEquals(2, results.getJSONArray("data").getJSONObject(0).getIntValue("trancount"));

        // a second run finds both files there: nothing missing, both skipped
        assertEquals(0, rpc("dto.downrule_operate", operate).getIntValue("error"));
        status = ConfAgent.waitForStatus(id, 60_000, status.getLongValue("startTime"), DtoConstant.RULE_STATUS_FINISH);
        assertEquals(2, status.getLongValue("skipFileCount"), status.toJSONString());
        query.remove("page");
        query.remove("rows");
        assertEquals(0, rpc("dto.getFileCountInDB", query).getIntValue("total"));
        assertEquals(2, rpc("dto.getCmpResult", query).getIntValue("total"));

        JSONObject del = new JSONObject();
        del.put("ruleId", id);
        assertEquals(0, rpc("dto.downrule_del", del).getIntValue("error"));
        tables = tables();
        assertFalse(tables.stream().anyMatch(t -> t.endsWith("myrule1")), tables.toString());
    }
}
