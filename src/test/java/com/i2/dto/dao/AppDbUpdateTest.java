/*
 * Runs a v1 sync rule with the application-database update switched on, against the agent started
 * once for the class, after conf/SQLServer.properties is pointed at a loopback socket that a
 * background task accepts on exactly once. The test then checks three things in order. First, the
 * agent reached that port. Second, the run ended with status 67 and stop reason 4. Third, the
 * source file still arrived at the destination before the failure.
 */
package com.i2.dto.dao;

import static com.i2.dto.jsonrpc.AgentHarness.ok;
import static com.i2.dto.jsonrpc.AgentHarness.ruleId;
import static com.i2.dto.jsonrpc.AgentHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.i2.dto.jsonrpc.AgentHarness;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The application-database update of v1 sync rules (appDBUpEnable=1): after each directory is
 * transferred, AppDBOperator runs the rule's appDBUpSql for its files on the Oracle or SQL Server
 * of conf/Oracle.properties or conf/SQLServer.properties. No such server runs here: a loopback
 * socket stands where SQL Server would be, so the run shows it connects there, and that a failed
 * update ends the run with stop reason 4.
 */
class AppDbUpdateTest {

    @BeforeAll
    static void start() throws Exception {
        // The empty string appends nothing to system.conf; if the agent is already up in this JVM
        // the call returns at once.
        AgentHarness.startAgent("");
    }

    @Test
    void syncRuleWithTheUpdateOnConnectsToTheApplicationDatabase() throws Exception {
        // Port 0 lets the OS choose a free port, and binding to the loopback address means only
        // local clients such as the agent can connect.
        try (ServerSocket sqlServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Files.writeString(AgentHarness.install().resolve("conf/SQLServer.properties"),
                    "SQLServer_DB_URL=jdbc:sqlserver://127.0.0.1:" + sqlServer.getLocalPort()
                    + ";databaseName=app;encrypt=false;loginTimeout=5\nSQLServer_DB_USERNAME=app\nSQLServer_DB_PASSWORD=app-pass\n");
            // the first connection is taken and dropped, later ones are refused: the update fails at once
            CompletableFuture<Boolean> connected = CompletableFuture.supplyAsync(() -> {
                // Naming the outer socket as a try resource closes it right after one accept,
                // which is why later connection attempts find no listener; an accept error, or the
                // outer try closing the socket first, yields false.
                try (ServerSocket listening = sqlServer; Socket s = listening.accept()) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            });

            Path src = AgentHarness.files(AgentHarness.install().resolve("appdb-src"), "a.txt", "alpha");
            Path dst = AgentHarness.install().resolve("appdb-dst");
            JSONObject rule = AgentHarness.v1Rule("appdb-1", 1, src.toString(), dst.toString());
            rule.put("appDBUpEnable", 1);
            rule.put("appDBType", "SQLServer");
            rule.put("appDBUpSql", "UPDATE app_files SET dst_path = ? WHERE src_path = ?");
            ok("dto.syncrule_add_v1", rule);
            ok("dto.syncrule_operate_v1", ruleId("appdb-1").fluentPut("operate", "start"));

            // False or a timeout here means the agent never opened a connection to the port
            // written into the JDBC URL.
            assertTrue(connected.get(60, TimeUnit.SECONDS));
            // Polls every 300 ms for up to 60 s; if 64 is never reached the last status comes back
            // anyway, and the next assertion shows it as JSON.
            JSONObject status = waitFor(() -> ok("dto.syncrule_getstatus_v1", ruleId("appdb-1")),
                    s -> s.getIntValue("status") >= 64, 60_000);
            // the transfer ended in an exception (67) with stop reason 4 after the file was copied
            assertEquals(67, status.getIntValue("status"), status.toJSONString());
            assertEquals(4, status.getIntValue("stopReason"));
            // The copy finished before the update failed, so the destination holds the source text
            // unchanged.
            assertEquals("alpha", Files.readString(dst.resolve("a.txt")));
        }
    }
}
