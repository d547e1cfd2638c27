/*
 * Checks that an agent started with archive_db_type=1 builds its ClickHouse archive schema at
 * start, and that ArchiveDbInserter lands every record and one run row there. The archive server
 * is clickhouse_stub.py, run as a child process on a free port. The rows helper reads back through
 * the same MyBatis session factory the agent built, so it queries exactly the database the agent
 * was given. start must run first, because that factory only exists once the agent is up.
 */
package com.i2.dtov2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.i2.dto.jsonrpc.AgentHarness;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.data.clickhouse.ClickHouseMybatisUtils;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.SyncPathMapper;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.tran.ArchiveDbInserter;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * archive_db_type=1: the start applies the db/archive/clickhouse scripts to ClickHouse (here the
 * stand-in stubs/clickhouse: Debian's clickhouse-server is older than clickhouse-jdbc 0.6.5 takes),
 * and ArchiveDbInserter writes a rule's archive records and run result there in batches.
 */
class ClickHouseArchiveTest {

    @BeforeAll
    static void start() throws Exception {
        // The server's log goes into the install dir. waitForPort blocks until the port accepts
        // connections, so the agent never starts against a server that is not listening yet.
        int port = AgentHarness.freePort();
        Path log = AgentHarness.install().resolve("clickhouse-" + port + ".log");
        AgentHarness.startProcess(AgentHarness.install().toFile(), log, "python3",
                AgentHarness.BASEDIR + "/stubs/clickhouse/clickhouse_stub.py", "--port", String.valueOf(port));
        AgentHarness.waitForPort(port);
        // The password goes in encrypted by AgentHarness.encrypt. The values of name and address
        // come back in the rows as sync_host_name, sync_host_ip and source_endpoint.
        AgentHarness.startAgent("", "archive_db_type=1\narchive_db_host=127.0.0.1\narchive_db_port=" + port
                + "\narchive_db_name=default\narchive_db_user=default\narchive_db_password="
                + AgentHarness.encrypt("ch-pass") + "\nname=host-one\naddress=127.0.0.9\n", null);
    }

    @AfterAll
    static void stop() throws Exception {
        AgentHarness.stopAll();
    }

    /**
     * Runs one query and returns each row as a list of column strings, in result order. An empty
     * result gives an empty list.
     */
    private static List<List<String>> rows(String sql) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        // Opens the session with auto-commit and uses only its JDBC connection, so the SQL goes
        // straight to the agent's archive database. try-with-resources closes the result set,
        // statement, connection and session in reverse order.
        try (SqlSession session = ClickHouseMybatisUtils.getArchiveSqlSessionFactory().openSession(true);
             Connection c = session.getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // getString turns SQL NULL into a Java null, which is what the delete_time
                    // check further down compares against.
                    row.add(rs.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    @Test
    void startRunsTheScriptsAndTheInserterWritesRecordsInBatches() throws Exception {
        // Exactly V2 and V3 are listed, in that order, which shows the start ran both scripts and
        // recorded each one.
        assertEquals(List.of(List.of("V2", "V2__create_dto_archive_record.sql"), List.of("V3", "V3__create_dto_archive_exec_result.sql")),
                rows("SELECT version, script FROM schema_version ORDER BY version"));

        // The target's endpoint and access key are the values later read back as target_endpoint
        // and target_access_key.
        StorageConfig local = new StorageConfig();
        local.setStorageType(DtoConstant.STORAGE_TYPE_LOCAL);
        StorageConfig s3 = new StorageConfig();
        s3.setStorageType("s3");
        s3.setEndpoint("http://127.0.0.1:9");
        s3.setAccesskey("ak-1");
        BaseRule rule = new BaseRule();
        rule.setRuleId("ch-rule");
        rule.setSrcStorage(local);
        rule.setTargetStorage(s3);
        // The finished status, the start time and the two 1001 counts are what archiveFinish
        // writes as the run row checked at the end.
        rule.getStatus().setStatus(DtoConstant.RULE_STATUS_FINISH);
        rule.getStatus().setStartTime(1_700_000_000_500L);
        rule.getStatus().getArchiveFileCount().set(1001);
        rule.getStatus().getArchiveSuccessCount().set(1001);

        // 1001 records: a full batch of 1000 goes out on its own thread, archiveFinish sends the last
        ArchiveDbInserter inserter = ArchiveDbInserter.getInstance(rule);
        for (int i = 0; i < 1001; i++) {
            I2DtoFileStatus file = new I2DtoFileStatus();
            file.setPath("/data/f" + i + ".txt");
            file.setCreateTime(1_600_000_000_000L);
            file.setModifyTime(1_600_000_001_000L);
            file.setPathMapper(new SyncPathMapper(local, s3, "/data", "bkt:/arch"));
            // Only the first file gets a delete time; every other file passes null.
            inserter.insert(file, "arch/f" + i + ".txt", 1_700_000_002_000L, i == 0 ? 1_800_000_000_000L : null);
        }
        inserter.archiveFinish(rule);

        List<List<String>> records = List.of();
        // Batches are written asynchronously, so the table is polled every 200 ms, for up to 20
        // seconds, until all 1001 rows are present.
        long deadline = System.currentTimeMillis() + 20_000;
        while (records.size() < 1001 && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            records = rows("SELECT source_path, target_bucket, target_path, target_endpoint, target_access_key,"
                    + " sync_host_uuid, sync_host_name, sync_host_ip, archive_year, archive_time, create_time,"
                    + " modify_time, delete_time FROM dto_archive_record ORDER BY source_path");
        }
        assertEquals(1001, records.size());
        // Times go in as milliseconds and come out as seconds. For example, 1_700_000_002_000
        // becomes 1700000002 and 1_800_000_000_000 becomes 1800000000. The mapper's bkt:/arch
        // supplies the bucket bkt, while target_path is the path passed to insert.
        assertEquals(List.of("/data/f0.txt", "bkt", "arch/f0.txt", "http://127.0.0.1:9", "ak-1", "host-1", "host-one",
                "127.0.0.9", String.valueOf(LocalDate.now().getYear()), "1700000002", "1600000000", "1600000001",
                "1800000000"), records.get(0));
        // In source_path order /data/f1.txt comes second, because '.' sorts below '0'. Like every
        // file except f0, it has a null delete_time.
        assertEquals(null, records.get(1).get(12));

        List<List<String>> runs = rows("SELECT source_endpoint, sync_host_uuid, archive_file_count,"
                + " archive_success_count, exec_time, exec_result, id FROM dto_archive_exec_result");
        assertEquals(1, runs.size());
        // The start time 1_700_000_000_500 ms is stored as 1700000000, with the half second
        // dropped. The id is only checked for presence, since its value is generated.
        assertEquals(List.of("127.0.0.9", "host-1", "1001", "1001", "1700000000", "1"), runs.get(0).subList(0, 6));
        assertNotNull(runs.get(0).get(6));
    }
}
