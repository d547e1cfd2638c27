/*
 * Boots a private MariaDB server on a free loopback port, points the agent at it through its
 * syncdb_* settings, and checks which tables the agent creates and drops by running SHOW TABLES
 * over plain JDBC. The single test adds a manual download rule and runs it twice over JSON-RPC.
 * After each run it reads file counts, file lists, comparison results, archive notes and revert
 * records, all answered from those MariaDB tables. start must run before the test, because
 * tables() connects on dbPort, which only startMariadb sets; stop shuts down the processes the
 * harness started.
 */
package com.i2.dtov2;

import static com.i2.dto.jsonrpc.AgentHarness.ok;
import static com.i2.dto.jsonrpc.AgentHarness.ruleId;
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
    /**
     * The same name goes into the agent's syncdb_name and into the JDBC URL of tables(), so the
     * agent and the checks look at one schema.
     */
    private static final String DB = "i2dto_test";
    private static final String USER = "dto";
    /**
     * The server's init.sql and the JDBC connections in tables() use this value as is, while the
     * agent's syncdb_password setting receives it in the form AgentHarness.encrypt returns.
     */
    private static final String PASSWORD = "dto-Pass1";
    /**
     * Set by start from startMariadb's result and read by tables(); it stays 0 until start has
     * run.
     */
    private static int dbPort;

    @BeforeAll
    static void start() throws Exception {
        // The database has to be listening before the agent starts, because the agent creates its
        // system tables at start-up and the test checks them first.
        dbPort = startMariadb();
        // Each setting is a key=value line ending in a newline, and the host, port, user and
        // database name match what startMariadb set up.
        AgentHarness.startAgent("", "syncdb_type=mysql\nsyncdb_host=127.0.0.1\nsyncdb_port=" + dbPort
                + "\nsyncdb_username=" + USER + "\nsyncdb_password=" + AgentHarness.encrypt(PASSWORD)
                + "\nsyncdb_name=" + DB + "\n", null);
    }

    @AfterAll
    static void stop() throws Exception {
        AgentHarness.stopAll();
    }

    /**
     * A fresh MariaDB data dir under the install dir, with the user USER that may do everything.
     */
    static int startMariadb() throws Exception {
        // The port also names the directory, so every call gets its own data dir, logs, socket and
        // pid file.
        int port = AgentHarness.freePort();
        Path dir = AgentHarness.install().resolve("mariadb-" + port);
        Files.createDirectories(dir);
        // The install run must exit with 0 before the server starts on that data dir;
        // --no-defaults keeps outside option files from changing the set-up, and --skip-test-db
        // leaves out the test database.
        Process install = AgentHarness.startProcess(dir.toFile(), dir.resolve("install.log"), "mariadb-install-db",
                "--no-defaults", "--datadir=" + dir.resolve("data"), "--user=root", "--skip-test-db",
                "--auth-root-authentication-method=normal");
        assertEquals(0, install.waitFor());
        // The server runs this file at start-up; granting everything to USER at any host lets both
        // the agent and tables() connect over TCP and lets the agent create and drop its per-rule
        // tables.
        Files.writeString(dir.resolve("init.sql"), "CREATE USER IF NOT EXISTS '" + USER + "'@'%' IDENTIFIED BY '"
                + PASSWORD + "';\nGRANT ALL ON *.* TO '" + USER + "'@'%';\n");
        // --skip-name-resolve makes the '%' host match by address, and the socket and pid file are
        // kept inside dir so that servers on different ports do not collide.
        AgentHarness.startProcess(dir.toFile(), dir.resolve("server.log"), "mariadbd", "--no-defaults",
                "--datadir=" + dir.resolve("data"), "--socket=" + dir.resolve("sock"), "--port=" + port,
                "--bind-address=127.0.0.1", "--skip-name-resolve", "--user=root",
                "--init-file=" + dir.resolve("init.sql"), "--pid-file=" + dir.resolve("pid"));
        // Returns only once the port accepts connections, so the agent and JDBC can connect right
        // after.
        AgentHarness.waitForPort(port);
        return port;
    }

    /**
     * Opens a new connection on each call and lists the schema's current tables, so each call
     * shows the tables created or dropped since the previous one; a schema with no tables gives an
     * empty list.
     */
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

    @Test
    void downloadRuleRunsOnItsTablesInMariaDbAndAnswersItsQueries() throws Exception {
        // The system tables exist before any rule is added; the archive table name ends in the
        // value TimeUtil.getSysYear returns.
        List<String> tables = tables();
        for (String name : new String[] {"sysconfig", "storage_message", "bucket_message",
                "archive_record_" + TimeUtil.getSysYear()}) {
            assertTrue(tables.contains(name), name + " in " + tables);
        }

        // Two files, one in a subdirectory, so the run has to create a directory at the target as
        // well.
        Path src = AgentHarness.files(AgentHarness.freshDir("my-src"), "a.txt", "alpha", "sub/b.txt", "bravo!");
        Path dst = AgentHarness.install().resolve("my-dst");
        // Emptying the target makes both files missing at the first run, which the "miss" totals
        // below depend on.
        FileUtils.deleteDirectory(dst.toFile());
        String id = "my-rule-1";
        ok("dto.downrule_add", (JSONObject) JSON.toJSON(AgentHarness.localRule(id, DtoConstant.SCHEDULER_TYPE_MANUALLY,
                null, src, dst)));
        tables = tables();
        for (String prefix : new String[] {"t_meta_", "t_dir_", "t_exec_result_", "t_scan_result_", "t_orphan_file_"}) {
            // The table suffix is the rule id without its hyphens: "my-rule-1" gives
            // t_meta_myrule1, t_dir_myrule1 and so on.
            assertTrue(tables.contains(prefix + "myrule1"), prefix + " in " + tables);
        }

        JSONObject operate = ruleId(id).fluentPut("operate", DtoConstant.RPC_OPERATE_COMMAND_START_FROM_BEGINNING);
        ok("dto.downrule_operate", operate);
        // Waits up to 60 s for a FINISH status of a run started after time 0, that is, any run of
        // this rule.
        JSONObject status = AgentHarness.waitForStatus(id, 60_000, 0, DtoConstant.RULE_STATUS_FINISH);
        assertEquals(DtoConstant.RULE_STATUS_FINISH, status.getIntValue("status"), status.toJSONString());
        assertEquals(2, status.getLongValue("tranFileCount"));
        assertEquals("alpha", Files.readString(dst.resolve("a.txt")));
        assertEquals("bravo!", Files.readString(dst.resolve("sub/b.txt")));

        JSONObject query = AgentHarness.query(id, "miss");
        // The "miss" type counts the files that were absent at the target when the run compared
        // them: here both.
        assertEquals(2, ok("dto.getFileCountInDB", query).getIntValue("total"));
        query.put("page", 1);
        query.put("rows", 10);
        JSONArray files = ok("dto.getFilelistInDB", query).getJSONArray("data");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            names.add(files.getJSONObject(i).getString("fileName"));
        }
        // Sorting with null uses natural order, so the check does not depend on the row order the
        // database returns.
        names.sort(null);
        assertEquals(List.of("a.txt", "b.txt"), names);
        // After a run into an empty target, none of the other result types has a row, either in
        // the count or in the page.
        for (String type : new String[] {"orphan", "fail", "diff"}) {
            query.put("type", type);
            assertEquals(0, ok("dto.getFileCountInDB", query).getIntValue("total"), type);
            assertEquals(0, ok("dto.getFilelistInDB", query).getJSONArray("data").size(), type);
        }
        // the yearly archive and revert tables answer their queries too
        JSONObject year = new JSONObject();
        // dataSource selects the year whose archive and revert tables are read.
        year.put("dataSource", TimeUtil.getSysYear());
        year.put("page", 1);
        year.put("rows", 10);
        assertEquals(0, ok("dto.getArchiveNote", year).getIntValue("total"));
        assertEquals(0, ok("dto.getRevertRecord", year).getIntValue("total"));
        // and their filters on path ids, once a revert of an id without a record has made the revert table
        ok("dto.revertFile", new JSONObject().fluentPut("year", TimeUtil.getSysYear()).fluentPut("ids", List.of(0)));
        assertTrue(AgentHarness.waitFor(MysqlRuleDbTest::tables, t -> t.contains("revert_record"), 10_000)
                .contains("revert_record"));
        // With mappingId and srcPathId set, the queries filter on those columns, which must
        // therefore exist in the MariaDB tables; the totals stay 0.
        year.put("mappingId", 1);
        year.put("srcPathId", 1);
        assertEquals(0, ok("dto.getArchiveNote", year).getIntValue("total"));
        assertEquals(0, ok("dto.getRevertRecord", year).getIntValue("total"));
        query.put("type", "miss");
        JSONObject results = ok("dto.getCmpResult", query);
        // getCmpResult gives one row per run, and the first run's trancount is the 2 copied files.
        assertEquals(1, results.getIntValue("total"));
        assertEquals(2, results.getJSONArray("data").getJSONObject(0).getIntValue("trancount"));

        // a second run finds both files there: nothing missing, both skipped
        ok("dto.downrule_operate", operate);
        // Passing the first run's startTime makes the wait skip that run's FINISH and return the
        // status of the newer run.
        status = AgentHarness.waitForStatus(id, 60_000, status.getLongValue("startTime"), DtoConstant.RULE_STATUS_FINISH);
        assertEquals(2, status.getLongValue("skipFileCount"), status.toJSONString());
        // Without page and rows the queries return totals over all rows: no files are missing
        // after the second run, and the comparison results now hold two rows, one per run.
        query.remove("page");
        query.remove("rows");
        assertEquals(0, ok("dto.getFileCountInDB", query).getIntValue("total"));
        assertEquals(2, ok("dto.getCmpResult", query).getIntValue("total"));

        ok("dto.downrule_del", ruleId(id));
        tables = tables();
        // Deleting the rule drops every table whose name ends in its suffix.
        assertFalse(tables.stream().anyMatch(t -> t.endsWith("myrule1")), tables.toString());
    }
}
