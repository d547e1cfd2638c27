/*
 * main runs one ordered start-up sequence, gives the sync, download and storage managers their own
 * threads, then keeps the main thread as a once-a-minute traffic reporter. The static running flag
 * is the shared stop signal: a shutdown hook clears it, the managers read it through isRunning and
 * the reporter loop tests it. Any exception during start-up ends the process with status 1.
 */
package com.i2.dto.sync;

import com.i2.dto.RunRole;
import com.i2.dto.dao.DtoDaoProvider;
import com.i2.dto.download.DownloadManager;
import com.i2.dto.jsonrpc.JRpcServer;
import com.i2.dto.security.AESTools;
import com.i2.dto.security.CertTools;
import com.i2.dto.security.RSATools;
import com.i2.dtov2.data.clickhouse.ClickHouseMybatisUtils;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.etcd.EtcdUtils;
import com.i2.dtov2.etcd.EtcdWatchClient;
import com.i2.dtov2.manager.RuleManager;
import com.i2.dtov2.scheduler.TaskScheduler;
import com.i2.util.DtoSqliteLogger;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SystemConfig;
import com.i2.util.TimeUtil;
import com.i2.util.Utils;

import java.security.Security;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The agent's start: run in the install dir (or its bin dir). It prepares the security files and
 * databases, starts the task managers and the JSON-RPC server, then loads the rules and storages
 * from the control centre.
 */
public class SyncMain {
    private static final Logger logger = LogManager.getLogger(SyncMain.class.getName());

    /**
     * Traffic of the v1 rules is sent to the control centre once a minute.
     */
    private static final int TRAFFIC_INTERVAL_SECONDS = 60;

    /**
     * volatile because the shutdown hook's thread writes it while other threads read it; without
     * it a loop might never see the change.
     */
    private static volatile boolean running = true;

    private SyncMain() {
    }

    /**
     * The manager threads loop while this is true; it turns false when the process shuts down.
     */
    public static boolean isRunning() {
        return running;
    }

    public static void main(String[] args) {
        try {
            // RSATools and CertTools use the "BC" provider and OAEP padding only it offers.
            Security.addProvider(new BouncyCastleProvider());
            // Role, install path and system settings come first; a failure in any step below skips
            // the rest and goes to the catch.
            RunRole.updateRole(RunRole.ROLE_SYNCHOST);
            Utils.setInstallPath();
            logger.info("CURRENT DIR=" + Utils.getInstallPath());
            Utils.getTestFile();
            SystemConfig.loadSystemProperty();
            SyncMainOptions.getInstance().setParameter();

            String securityPath = Utils.getSecurityPath();
            AESTools.initAESRandomFile(securityPath);
            RSATools.initRSAKey(securityPath);
            CertTools.initTmpCert(securityPath, false);

            DtoDaoProvider.getInstnace();
            DtoSqliteLogger.init();
            SyncMainOptions.getInstance().testEs();

            new Thread(SyncTaskManager.getInstance(), "SyncTaskManager").start();
            new Thread(DownloadManager.getInstance(), "DownloadManager").start();
            new Thread(StorageNodeManager.getInstance(), "StorageNodeManager").start();
            // The hook only sets running to false and interrupts nothing, so the reporter loop
            // stops at its next check, up to one sleep later.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> running = false));

            // the dtov2 side: its databases, the Quartz scheduler and, in cluster mode, etcd
            MybatisUtil.initSysConfigDB();
            MybatisUtil.initArchiveDB(TimeUtil.getSysYear());
            ClickHouseMybatisUtils.initArchiveDatabase();
            TaskScheduler.getInstance();
            // Cluster mode only: register, start the watch, then load rules from etcd, all before
            // the JSON-RPC server starts.
            if (Utils.isCluster()) {
                EtcdUtils.registry();
                new EtcdWatchClient(EtcdUtils.getClient()).watch();
                RuleManager.getInstance().loadRuleFromEtcd();
            }

            JRpcServer.getInstance().start();

            // Runs after the server has been started; rules and storages are loaded before their
            // status.
            SyncMainOptions.getInstance().loadRulesAndStorage();
            SyncMainOptions.getInstance().loadRuleStatus();
        } catch (Exception e) {
            logger.error("initialization failed, program is about to exit");
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SyncMain.class.getName()));
            System.exit(1);
        }

        // The sleep comes first, so the first report goes out a minute after start-up; each of the
        // two strings is sent only when non-empty.
        while (running) {
            try {
                TimeUnit.SECONDS.sleep(TRAFFIC_INTERVAL_SECONDS);
                String traffic = DtoSqliteLogger.buildTrafficStr(SyncTaskManager.getInstance().getTasks());
                if (!traffic.isEmpty()) {
                    DtoSqliteLogger.sentTraffic(traffic);
                }
                traffic = DtoSqliteLogger.buildDownTrafficStr(DownloadManager.getInstance().getTasks());
                if (!traffic.isEmpty()) {
                    DtoSqliteLogger.sentTraffic(traffic);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns from main, ending reporting for good;
                // only InterruptedException is caught here.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
