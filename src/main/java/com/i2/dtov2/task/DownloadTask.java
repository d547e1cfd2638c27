/*
 * Runs one transfer pass of a rule as a Quartz job. It reads the rule id and start flag from the
 * job data, records a placeholder ExecResult row, then either runs a restore (a scan plus a
 * RestoreThread) or runs a ScanThread and a CompareAndTranThread side by side while polling
 * progress once a second. The rule's fresh RuleStatus is the state shared by the worker threads
 * and this loop: its counters become the final ExecResult, and its stop reason decides whether ZFS
 * or volume snapshots follow. For volume recovery, the XML-RPC client kept in the field during the
 * mount check is the one the snapshot helpers use, so they run only after that check.
 */
package com.i2.dtov2.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.i2.dto.client.I2DtoXmlRpcClient;
import com.i2.dto.security.RSATools;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.common.TranBytesUtil;
import com.i2.dtov2.common.Utils;
import com.i2.dtov2.data.dao.ExecResultDao;
import com.i2.dtov2.data.dao.ScanResultDao;
import com.i2.dtov2.data.meta.MetaUtils;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.manager.RuleManager;
import com.i2.dtov2.mode.Bandwidth;
import com.i2.dtov2.mode.ExecResult;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.WriteParams;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.dtov2.mode.rule.DownloadRule;
import com.i2.dtov2.mode.rule.SyncRule;
import com.i2.dtov2.queue.MemoryQueueManager;
import com.i2.dtov2.scan.ScanThread;
import com.i2.dtov2.scheduler.TaskScheduler;
import com.i2.dtov2.tran.ArchiveDbInserter;
import com.i2.dtov2.tran.CompareAndTranThread;
import com.i2.dtov2.tran.RestoreThread;
import com.i2.dtov2.tran.RuleDbInsertThread;
import com.i2.dtov2.tran.bandwidth.BandwidthLimiter;
import com.i2.util.DtoSqliteLogger;
import com.i2.util.EncryptUtils;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SystemConfig;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlrpc.XmlRpcException;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quartz does not run two instances of the same JobDetail at once, so a run's queues, limiter and
 * status are not shared with an overlapping run of that job.
 */
@DisallowConcurrentExecution
public class DownloadTask implements Job {
    private final static Logger logger = LoggerFactory.getLogger(DownloadTask.class);
    /**
     * volume rpc client
     */
    private volatile I2DtoXmlRpcClient xmlRpcClient;

    /**
     * Every Exception thrown inside, including the JobExecutionException from the volume check, is
     * caught by the outer catch, so Quartz sees the job complete normally and only the rule's
     * status shows the failure.
     */
    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {

        // Declared outside the try so the catch and finally blocks can reset status and
        // scheduling; it stays null if the failure comes before getRule returns.
        BaseRule rule = null;
        try {
            String ruleId = jobExecutionContext.getJobDetail().getJobDataMap().getString("ruleId");
            // A job-data flag of START_FLAG_START is replaced by the flag stored through
            // MetaUtils; retry files are cleared only when that stored flag is also
            // START_FLAG_START, so any other stored flag keeps them for this run.
            int startFlag = jobExecutionContext.getJobDetail().getJobDataMap().getInt("startFlag");
            if (startFlag == DtoConstant.START_FLAG_START) {
                startFlag = MetaUtils.getStartFlag(ruleId);
            }
            if (startFlag == DtoConstant.START_FLAG_START) {
                MetaUtils.cleanupAllRetryFile(ruleId);
            }

            //初始化数据库
            if(MybatisUtil.getDatabaseType().equals("sqlite")){
                // The rule's own sqlite database is initialised before the insert below, which is
                // also addressed by rule id.
                MybatisUtil.initRuleDatabase(ruleId);
            }

            // The row is inserted first, with stop reason 4, so the run has an id; that id is
            // passed to every worker thread, bounds the record cleanup below and is reused by
            // updateById at the end.
            ExecResult execResult = new ExecResult();
            execResult.setRuleId(ruleId);
            execResult.setStopReason(4);

            ExecResultDao.getInstance().insert(execResult, ruleId);

            RuleManager manager = RuleManager.getInstance();
            // A sync rule runs as this job too: it scans its source and copies to its target alike.
            rule = manager.getRule(ruleId);

            // 解密密钥
            if (StringUtils.isNotBlank(rule.getEncryptPass())) {
                // The RSA-decrypted password is kept only in the temp field for the length of the
                // run; the finally block sets it back to null on every path.
                rule.setEncryptPassTemp(new String(RSATools.rsaDecrypt(rule.getEncryptPass())));
            }
            // A new RuleStatus per run starts every counter afresh; the restore type is copied
            // only from a DownloadRule, and any other rule gets 0.
            rule.setStatus(new RuleStatus());
            RuleStatus ruleStatus = rule.getStatus();
            ruleStatus.setRestoreType(rule instanceof DownloadRule ? ((DownloadRule) rule).getRestoreType() : 0);
            ruleStatus.setStartTime(System.currentTimeMillis());
            ruleStatus.setStatus(1);

            // With file records off, rows older than the newest keepCmpResultNum runs are removed,
            // e.g. new id 50 with keep 10 deletes ExecResult and ScanResult rows before id 40.
            if (rule.getFileRecord() == 0) {
                logger.info("delete record");
                ExecResultDao.getInstance().deleteBeforeId(ruleId, execResult.getId() - rule.getKeepCmpResultNum());
                ScanResultDao.getInstance().deleteBeforeExecId(ruleId, execResult.getId() - rule.getKeepCmpResultNum());
            }

            // One insert thread is shared by the scanner and the transfer or restore thread of
            // this run; insertResult is called on it after the final result row is written.
            RuleDbInsertThread dbInserter = new RuleDbInsertThread(rule);

            Thread dbInsterThread = new Thread(dbInserter);
            dbInsterThread.start();
            boolean volumeRecovery = rule.getRecoveryType() == DtoConstant.RECOVERY_TYPE_VOLUME;
            boolean isRestore = rule.getRecoveryType() == DtoConstant.RECOVERY_TYPE_RESTORE;
            logger.info("download task start {}, id: {}", rule.getName(), ruleId);

            RuleStatus status = rule.getStatus();
            // Cleared before any scan thread starts, so a value left on the rule object by an
            // earlier run is not seen by this one.
            rule.setScanComplete(false);

            // A restore scans with start flag 1 whatever the job's flag, waits only on the restore
            // thread by polling it every second, sets FINISH and returns; the finally block still
            // runs, but no result update, queue cleanup or traffic report happens on this path.
            if (isRestore) {
                Thread scanThread = new Thread(new ScanThread(rule, true, execResult.getId(), 1, dbInserter), "scan-" + rule.getRuleId());
                Thread restoreThread = new Thread(new RestoreThread(rule, execResult.getId()));

                scanThread.start();
                restoreThread.start();

                while (restoreThread.isAlive()) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(1000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }

                status.setStatus(DtoConstant.RULE_STATUS_FINISH);
                return;
            }

            if (volumeRecovery) {
                //获取我端信息
                try {
                    String ip = "127.0.0.1";
                    if (!SystemConfig.getInstance().getConfigByKey("node_ip").isEmpty()) {
                        ip = SystemConfig.getInstance().getConfigByKey("node_ip");
                        logger.info("node ip = {}", ip);
                    }
                    int port = 26301;
                    if (!SystemConfig.getInstance().getConfigByKey("node_port").isEmpty()) {
                        port = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("node_port"));
                        logger.info("node port = {}", port);
                    }
                    // The field client is kept for the snapshot calls after transfer, while the
                    // second client does the mount check; a rule that is not a DownloadRule fails
                    // the cast and ends in the outer catch.
                    DownloadRule volumeRule = (DownloadRule) rule;
                    xmlRpcClient = new I2DtoXmlRpcClient(port, ip, volumeRule.getUser(), volumeRule.getPassword());
                    //判断卷的挂载状态
                    I2DtoXmlRpcClient i2DtoXmlRpcClient = new I2DtoXmlRpcClient(port, ip, volumeRule.getUser(), volumeRule.getPassword());
                    // The reply is read by parsing the returned object's toString as JSON.
                    JSONObject params = new JSONObject();
                    params.put("volume_uuid", volumeRule.getVolumeUuid());
                    params.put("zfs_remote_rep", false);
                    Object execute = i2DtoXmlRpcClient.execute("node.volume_info", params);
                    JSONObject res = JSONObject.parseObject(execute.toString());
                    JSONArray infoArr;
                    // A non-zero code, missing data or an empty status_info_list ends the run with
                    // status and stop reason 67. The return skips the result update, while the finally
                    // block still cancels scheduling for policy types 1 and 2.
                    if (!Integer.valueOf(0).equals(res.getInteger("code")) || Objects.isNull(res.getJSONObject("data"))
                            || Objects.isNull(infoArr = res.getJSONObject("data").getJSONArray("status_info_list")) || infoArr.size() <= 0) {
                        logger.error("复制卷挂载不正常");
                        status.setStatus(DtoConstant.RULE_STATUS_EXCEPTION);
                        status.setStopReason(DtoConstant.STOP_REASON_STOP_BECAUSE_OF_EXCEPTION);
                        return;
                    }
                    List<JSONObject> jsonObjects = infoArr.toJavaList(JSONObject.class);
                    // Only the first entry of status_info_list is checked, and its status must be
                    // exactly MOUNTED; otherwise the run ends as in the empty-list case.
                    if (Objects.isNull(jsonObjects.get(0)) || Objects.isNull(jsonObjects.get(0).getString("status"))
                            || !"MOUNTED".equals(jsonObjects.get(0).getString("status"))) {
                        logger.error("复制卷挂载不正常");
                        status.setStatus(DtoConstant.RULE_STATUS_EXCEPTION);
                        status.setStopReason(DtoConstant.STOP_REASON_STOP_BECAUSE_OF_EXCEPTION);
                        return;
                    }
                } catch (Exception e) {
                    throw new JobExecutionException(e);
                }
            }

            // A bandwidth string registers a per-rule limiter, and -1 marks that none was
            // registered; after each tick the loop re-reads getBandwidth and pushes only a changed
            // value to BandwidthLimiter.
            Bandwidth bandwidth = null;
            long lastBandwidthLimit = -1;
            if (StringUtils.isNotBlank(rule.getBw())) {
                bandwidth = new Bandwidth(rule.getBw());
                long bandwidthLimit = bandwidth.getBandwidth();
                BandwidthLimiter.addLimiter(ruleId, bandwidthLimit);
                lastBandwidthLimit = bandwidthLimit;
            }
            // 开启扫描的同时开启复制
            status.setStatus(1);
            // Scan and transfer start together with the same exec id, start flag and insert
            // thread; the loop below follows only the transfer thread, so a scanner still alive
            // when transfer ends is not waited for.
            Thread scanThread = new Thread(new ScanThread(rule, true, execResult.getId(), startFlag, dbInserter), "scan-" + rule.getRuleId());
            Thread tranThread = new Thread(new CompareAndTranThread(rule, execResult.getId(), startFlag, dbInserter), "tran-" + rule.getRuleId());
            scanThread.start();
            tranThread.start();

            // timeCount counts one-second ticks: traffic is sent on ticks 10, 20 and so on, and at
            // 300 the status is logged and the count set to 0, which the finally turns into 1 for
            // the next tick.
            int timeCount = 0;
            while (tranThread.isAlive()) {
                try {
                    Thread.sleep(1000);

                    double progress;
                    // Skipped bytes count as done, e.g. 40 MB transferred plus 20 MB skipped of
                    // 120 MB total gives 50.0; a zero total gives 0, and a sum above the total is
                    // clamped to 100.
                    if (status.getTotalBytes().get() == 0) {
                        progress = 0;
                    } else {
                        progress = ((status.getTranBytes().get() + status.getSkipBytes().get()) * 100d / status.getTotalBytes().doubleValue());
                    }

                    if (progress > 100) {
                        progress = 100;
                    }
                    status.setProgress(progress);
                    if (timeCount > 0 && timeCount % 10 == 0) {
                        Utils.sendTraffic(Utils.buildTrafficStr(rule));
                    }
                    if (timeCount >= 300) {
                        logger.info(rule.getRuleId() + "," + rule.getStatus().toString());
                        timeCount = 0;
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                } finally {
                    timeCount++;
                }

                if (bandwidth != null) {
                    long bandwidthLimit = bandwidth.getBandwidth();
                    if (bandwidthLimit != lastBandwidthLimit) {
                        lastBandwidthLimit = bandwidthLimit;
                        BandwidthLimiter.updateLimiter(ruleId, bandwidthLimit);
                    }
                }
            }

            // 同步规则的孤儿文件：传输完成后扫描目标端 (ScanThread 的目标端分支), orphan 1 只记录, 2 删除
            if (rule instanceof SyncRule && (((SyncRule) rule).getOrphan() == DtoConstant.RULE_ORPHAN_DELETE_CONFIRM || ((SyncRule) rule).getOrphan() == DtoConstant.RULE_ORPHAN_DELETE_DIRECT)
                    && status.getStatus() != DtoConstant.RULE_STATUS_STOP) {
                // Runs on this job's thread rather than a new one, with the second argument false
                // and start flag 1, so the result row is written only after it returns.
                new ScanThread(rule, false, execResult.getId(), 1, dbInserter).run();
            }

            // The cache key is the stored encrypt password plus the mode and type from
            // createWriteParams built with empty paths; the entry under that key is removed once
            // transfer ends.
            if (rule.getSrcEncrypt() > 0 || rule.getTargetEncrypt() > 0) {
                WriteParams writeParams = com.i2.util.Utils.createWriteParams(rule, "", "", "");
                EncryptUtils.removeCache(rule.getEncryptPass() + writeParams.getEncryptMode() + writeParams.getEncryptType());
            }

            // 执行完成后统计传输结果
            logger.info(rule.getRuleId() + "," + rule.getStatus().toString());
            // Built from the shared RuleStatus counters; start and finish times are stored in
            // seconds, the start taken from the millisecond value divided by 1000.
            ExecResult result = new ExecResult(status.getDiffFileCount().get(), status.getMissFileCount().get(), status.getSkipFileCount().get(), status.getScanFileCount().get());

            result.setTranCount(status.getTranFileCount().get());
            result.setFailCount(status.getFailCount().get());
            result.setTotalBytes(status.getTotalBytes().get());
            result.setTranBytes(status.getTranBytes().get());
            result.setSkipBytes(status.getSkipBytes().get());
            result.setStartTime(status.getStartTime() / 1000);
            result.setFinishTime(System.currentTimeMillis() / 1000);
            result.setStopReason(status.getStopReason());
            result.setRuleId(rule.getRuleId());
            result.setDetailUuid(rule.getRuleId());
            StringBuilder builder = new StringBuilder("{");

            result.setId(execResult.getId());
            List<String> source = rule.getSource();
            List<String> dest = rule.getDest();
            // Pairs source[i] with dest[i], e.g. sources [/a, /b] and dests [/x, /y] give
            // {/a=/x;/b=/y} once the last semicolon is dropped; dest needs at least as many
            // entries as source, and with no sources the deleteCharAt removes the opening brace,
            // leaving just }.
            for (int i = 0; i < source.size(); i++) {
                builder.append(source.get(i)).append("=").append(dest.get(i)).append(";");
            }
            builder.deleteCharAt(builder.length() - 1);
            builder.append("}");

            // 将双反斜杠还原为单反斜杠
            result.setDirMap(builder.toString().replace("\\\\", "\\"));
            result.setExDir(rule.getExList().toString());
            // Overwrites the placeholder row inserted at the start, matched by the id copied onto
            // the result above.
            ExecResultDao.getInstance().updateById(result, ruleId);
            dbInserter.insertResult();

            // Runs only for a DownloadRule with a non-empty fsMap whose run was not stopped by the
            // user or by exception; each fsMap value gets its own snapshot.
            if (rule instanceof DownloadRule && ((DownloadRule) rule).getFsMap() != null && !((DownloadRule) rule).getFsMap().isEmpty()
                    && rule.getStatus().getStopReason() != DtoConstant.STOP_REASON_STOP_BY_USER && rule.getStatus().getStopReason() != DtoConstant.STOP_REASON_STOP_BECAUSE_OF_EXCEPTION) {
                try {
                    // At most this many snapshots are kept per filesystem, 20 unless
                    // snapshot_count is set.
                    int maxCount = 20;
                    if (!SystemConfig.getInstance().getConfigByKey("snapshot_count").isEmpty()) {
                        maxCount = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("snapshot_count"));
                    }
                    logger.info("snapshot max count = {}", maxCount);
                    rule.getStatus().setStatus(DtoConstant.RULE_STATUS_SNAPSHOTTING);
                    int finalMaxCount = maxCount;
                    ((DownloadRule) rule).getFsMap().values().stream().forEach(x -> {
                        try {
                            logger.info("snapshot start");
                            long t = Instant.now().toEpochMilli();
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss:SSS");
                            String timestamp = sdf.format(t);
                            // The value's first character is dropped to form the dataset name,
                            // e.g. /pool/data gives pool/data@ followed by a
                            // yyyy-MM-dd_HH:mm:ss:SSS timestamp.
                            String name = x.substring(1) + "@" + timestamp;
                            String[] cmd = new String[]{"zfs", "snapshot", name};
                            com.i2.util.Utils.execCmd(cmd);
                            logger.info("snapshot finish");
                            // Entries are destroyed from the start of the list in the order
                            // execCmd returns it, e.g. 23 snapshots with a maximum of 20 destroys
                            // indices 0 to 2.
                            String[] cmdList = new String[]{"zfs", "list", "-t", "snapshot", "-o", "name", x.substring(1), "-H"};
                            JSONArray jsonArray = com.i2.util.Utils.execCmd(cmdList);
                            if (jsonArray.size() > finalMaxCount) {
                                int size = jsonArray.size() - finalMaxCount;
                                for (int i = 0; i < size; i++) {
                                    String del = jsonArray.getString(i);
                                    String[] cmdDel = new String[]{"zfs", "destroy", del};
                                    com.i2.util.Utils.execCmd(cmdDel);
                                }
                            }
                        } catch (Exception e) {
                            // A failure on one filesystem is logged and the next one is still
                            // tried; only an exception outside the per-entry block sets exception
                            // status.
                            logger.error(e.getMessage(), e);
                        }
                    });
                } catch (Exception e) {
                    rule.getStatus().setStatus(DtoConstant.RULE_STATUS_EXCEPTION);
                    logger.error(e.getMessage(), e);
                }
            }

            // Skipped after a user stop or an exception stop. The row's stop reason is set to 2
            // while snapshotting, and a 30 s wait precedes the snapshot. startSnapshotTask and
            // invokeCreateSnapshot report failure only through the stop reason, so polling still
            // follows a failed trigger.
            if (volumeRecovery && rule.getStatus().getStopReason() != DtoConstant.STOP_REASON_STOP_BY_USER && rule.getStatus().getStopReason() != DtoConstant.STOP_REASON_STOP_BECAUSE_OF_EXCEPTION) {
                try {
                    DownloadRule volumeRule = (DownloadRule) rule;
                    rule.getStatus().setStatus(DtoConstant.RULE_STATUS_SNAPSHOTTING);
                    ExecResultDao.getInstance().updateStopReason(result.getId(), 2, ruleId);
                    logger.info("等待数据落盘");
                    Thread.sleep(30000);
                    // 判断是否已有快照任务
                    if (StringUtils.isNotBlank(volumeRule.getSnapshotTaskId())) {
                        logger.info("启动快照任务：" + volumeRule.getSnapshotTaskId());
                        startSnapshotTask(volumeRule);
                    } else {
                        logger.info("开始创建快照任务");
                        invokeCreateSnapshot(volumeRule);
                    }
                    logger.info("开始获取快照任务状态");
                    getSnapshotStatus(volumeRule);
                } catch (Exception e) {
                    rule.getStatus().setStatus(DtoConstant.RULE_STATUS_EXCEPTION);
                    rule.getStatus().setStopReason(DtoConstant.STOP_REASON_STOP_BECAUSE_OF_EXCEPTION);
                    ExecResultDao.getInstance().updateStopReason(result.getId(), DtoConstant.STOP_REASON_STOP_BECAUSE_OF_EXCEPTION, ruleId);
                    logger.error(I2ExceptionUtils.filterExceptionMsg(e, DtoSqliteLogger.class.getName()));
                }
            }

            // The transfer meta file is removed on every path that reaches here, whether the run
            // was stopped or not.
            MetaUtils.cleanupTranMetaFile(rule.getRuleId());
            // A run not stopped ends FINISH under a manual policy and IDLE otherwise, with stop
            // reason FINISH; a run whose stop reason is the exception one keeps that reason and
            // gets EXCEPTION status.
            if (status.getStatus() != DtoConstant.RULE_STATUS_STOP) {

                if (status.getStopReason() != DtoConstant.STOP_REASON_STOP_BECAUSE_OF_EXCEPTION) {
                    if (rule.getPolicyType() == DtoConstant.SCHEDULER_TYPE_MANUALLY) {
                        status.setStatus(DtoConstant.RULE_STATUS_FINISH);
                    } else {
                        status.setStatus(DtoConstant.RULE_STATUS_IDLE);
                    }
                    status.setStopReason(DtoConstant.STOP_REASON_FINISH);
                    logger.info("download task finish {}, id: {}", rule.getName(), ruleId);

                } else {
                    status.setStatus(DtoConstant.RULE_STATUS_EXCEPTION);
                    logger.warn("download task finish with errors {}, id: {}", rule.getName(), ruleId);
                }

            } else {
                // A stopped run saves what is left in the source queue with writeNeedTranFile
                // before the queues are cleared below; a write failure is logged and the run goes
                // on.
                logger.info("download task stop {}, id: {}", rule.getName(), ruleId);
                Collection<I2DtoFileStatus> srcQueue = MemoryQueueManager.getInstance().getSrcQueue(rule.getRuleId());
                if (srcQueue != null) {
                    try {
                        MetaUtils.writeNeedTranFile(rule.getRuleId(), srcQueue);
                    } catch (IOException e) {
                        logger.error("failed to save cache");
                        logger.error(e.getLocalizedMessage(), e);
                    }
                }
            }
            // an archiving sync rule's ClickHouse records: the rest and the run's result
            if (rule instanceof SyncRule && ((SyncRule) rule).getArchiveFlag() == 1 && ArchiveDbInserter.getInstance(rule) != null) {
                ArchiveDbInserter.getInstance(rule).archiveFinish(rule);
            }

            // Both in-memory queues and the bandwidth limiter are dropped here on the normal path;
            // the catch block clears the queues again if an exception is thrown before this point.
            MemoryQueueManager.getInstance().clearSrc(rule.getRuleId());
            MemoryQueueManager.getInstance().clearDst(rule.getRuleId());

            BandwidthLimiter.removeLimiter(ruleId);

            // Transferred bytes are added to the license counter whether the run finished or was
            // stopped.
            long tranBytes = status.getTranBytes().get();
            TranBytesUtil.addTranBytes(tranBytes);
            logger.info("add bytes to license: {}", tranBytes);
            // Only for volume recovery whose stop reason is neither 2 nor 67: status becomes 64
            // for policy type 0 and 65 otherwise, replacing the status chosen above.
            if (volumeRecovery && rule.getStatus().getStopReason() != 2 && rule.getStatus().getStopReason() != 67) {
                if (rule.getPolicyType() == 0) {
                    rule.getStatus().setStatus(64);
                } else {
                    rule.getStatus().setStatus(65);
                }
            }
            // Writes the row's stop reason again from the final status, replacing the 2 written
            // while snapshotting.
            ExecResultDao.getInstance().updateStopReason(result.getId(), rule.getStatus().getStopReason(), ruleId);
            Utils.sendTraffic(Utils.buildTrafficStr(rule));
            Utils.sendStatistics(Utils.buildStatisticsStr(rule));
        } catch (Exception e) {
            // Any exception clears both queues and, once a RuleStatus exists, sets exception
            // status and stop reason, which the finally block then reads to decide on cancelling
            // scheduling.
            if (rule != null) {
                MemoryQueueManager.getInstance().clearSrc(rule.getRuleId());
                MemoryQueueManager.getInstance().clearDst(rule.getRuleId());
                if (rule.getStatus() != null) {
                    rule.getStatus().setStatus(DtoConstant.RULE_STATUS_EXCEPTION);
                    rule.getStatus().setStopReason(DtoConstant.STOP_REASON_STOP_BECAUSE_OF_EXCEPTION);
                }
            }
            logger.error(e.getMessage(), e);
        } finally {
            if (rule != null) {
                if (rule.getStatus() != null) {
                    // Set on every path once the rule is loaded, including the restore and
                    // mount-check returns.
                    rule.getStatus().setStopCompletion(true);
                }
                rule.setEncryptPassTemp(null);

                // 定时或实时策略出错时取消调度
                if ((rule.getPolicyType() == DtoConstant.SCHEDULER_TYPE_PERIODIC || rule.getPolicyType() == DtoConstant.SCHEDULER_TYPE_CYCLE) && rule.getStatus() != null && rule.getStatus().getStopReason() == DtoConstant.STOP_REASON_STOP_BECAUSE_OF_EXCEPTION) {
                    // A failed cancel is only logged; the job still completes.
                    try {
                        TaskScheduler.getInstance().cancelScheduler(rule.getRuleId());
                    } catch (SchedulerException e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * 获取快照状态
     */
    private void getSnapshotStatus(DownloadRule rule) {
        // Polls node.get_snapshot_task every 10 s until snapshot_timeout minutes pass (30 by
        // default, about 180 polls). Success needs a non-blank last_time that differs from the
        // rule's stored lastTime, a status other than WORK and a last_result of 0, after which the
        // task is stopped. A timeout also stops the task but changes no status or stop reason;
        // errors are retried until the limit.
        int timeout = 30;
        if (!SystemConfig.getInstance().getConfigByKey("snapshot_timeout").isEmpty()) {
            timeout = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("snapshot_timeout"));
        }
        LocalDateTime limitTime = LocalDateTime.now().plusMinutes(timeout);
        while (true) {
            try {
                Thread.sleep(10000);
                JSONObject params = new JSONObject();
                params.put("task_uuid", rule.getSnapshotTaskId());
                // Uses the field client, which execute sets during the volume mount check before
                // calling this.
                Object execute = xmlRpcClient.execute("node.get_snapshot_task", params);
                JSONObject jsonObject = JSONObject.parseObject(execute.toString());
                if (0 == jsonObject.getIntValue("code") && Objects.nonNull(jsonObject.getJSONObject("data"))) {
                    JSONArray statusArr = jsonObject.getJSONObject("data").getJSONArray("snapshot_task_status_list");
                    if (statusArr != null && statusArr.size() > 0) {
                        List<JSONObject> statusList = statusArr.toJavaList(JSONObject.class);
                        JSONObject taskStatus = statusList.get(0);
                        // A last_time equal to the one stored on the rule does not count, so only
                        // a completion newer than that value ends the poll as a success.
                        if (StringUtils.isNotBlank(taskStatus.getString("last_time"))
                                && !StringUtils.equals("WORK", taskStatus.getString("status"))
                                && 0 == taskStatus.getInteger("last_result")
                                && !StringUtils.equals(taskStatus.getString("last_time"), rule.getLastTime())) {
                            // 如果此次快照成功，则停止定时任务
                            stopSnapshotTask(rule);
                            logger.info("快照完成");
                            return;
                        }
                    }
                }
                if (LocalDateTime.now().isAfter(limitTime)) {
                    // 超出一定时间，结束该任务
                    logger.error("快照任务状态异常，规则运行结束");
                    stopSnapshotTask(rule);
                    return;
                }
            } catch (Exception e) {
                // Errors are logged, and polling continues until the time limit passes.
                logger.error(e.getMessage(), e);
                if (LocalDateTime.now().isAfter(limitTime)) {
                    // 超出一定时间，结束该任务
                    logger.error("快照任务状态异常，规则运行结束");
                    stopSnapshotTask(rule);
                    return;
                }
            }
        }
    }

    /**
     * 停止快照任务
     */
    private void stopSnapshotTask(DownloadRule rule) {
        // Sends operate=stop for the rule's task id on the field client; an XmlRpcException is
        // printed and not rethrown, so callers go on to return normally.
        JSONObject params = new JSONObject();
        params.put("operate", "stop");
        params.put("task_uuid", rule.getSnapshotTaskId());
        try {
            logger.info("停止快照任务");
            Object execute = xmlRpcClient.execute("node.operate_snapshot_task", params);
            JSONObject jsonObject = JSONObject.parseObject(execute.toString());
            logger.info("停止快照任务结果：" + jsonObject.toJSONString());
        } catch (XmlRpcException e) {
            e.printStackTrace();
        }
    }

    /**
     * 立即启动快照任务
     */
    private void startSnapshotTask(DownloadRule rule) {
        // Triggers an immediate snapshot on the existing task. A failure, by response code or by
        // exception, only sets stop reason 67; nothing is thrown to the caller.
        try {
            JSONObject params = new JSONObject();
            params.put("operate", "immediate_snapshot");
            params.put("task_uuid", rule.getSnapshotTaskId());
            // 立即快照
            Object response = xmlRpcClient.execute("node.operate_snapshot_task", params);
            JSONObject res = JSONObject.parseObject(response.toString());
            // Only a code of 0 counts as a started snapshot; any other code sets the exception
            // stop reason that execute later writes to the result row.
            if (0 == res.getIntValue("code")) {
                logger.info("启动快照任务完成" + rule.getSnapshotTaskId());
            } else {
                logger.error("启动快照任务失败！");
                logger.info("启动快照RPC接口返回：" + res.toJSONString());
                rule.getStatus().setStopReason(DtoConstant.STOP_REASON_STOP_BECAUSE_OF_EXCEPTION);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            logger.error("启动快照任务失败!");
            rule.getStatus().setStopReason(DtoConstant.STOP_REASON_STOP_BECAUSE_OF_EXCEPTION);
        }
    }

    /**
     * 创建快照
     */
    private void invokeCreateSnapshot(DownloadRule rule) {
        // Builds a request for this one volume with a locally generated random task UUID, volume
        // type 0, schedule type interval with interval 1440 and limit 24, and quiescing disabled.
        // The UUID is saved on the rule only when the reply code is 0, so a failed call leaves the
        // old id and sets the exception stop reason instead; nothing is thrown.
        try {
            // 设置接口参数
            CreateSnapshotRequest createSnapshotRequest = new CreateSnapshotRequest();
            CreateSnapshotRequest.VolumeInfo volumeInfo = new CreateSnapshotRequest.VolumeInfo();
            volumeInfo.setVolume_name(rule.getVolumeName());
            volumeInfo.setVolume_uuid(rule.getVolumeUuid());
            createSnapshotRequest.setVolume_list(Collections.singletonList(volumeInfo));
            createSnapshotRequest.setVolume_type(0);
            createSnapshotRequest.setTask_uuid(UUID.randomUUID().toString());
            CreateSnapshotRequest.Schedule schedule = new CreateSnapshotRequest.Schedule();
            schedule.setType("interval");
            schedule.setInterval(1440);
            schedule.setLimit(24);
            createSnapshotRequest.setSchedule(schedule);
            createSnapshotRequest.setQuiesced_object("disabled");

            // 创建快照 RPC调用
            Object response = xmlRpcClient.execute("node.create_snapshot_task", (JSONObject) JSONObject.toJSON(createSnapshotRequest));
            JSONObject res = JSONObject.parseObject(response.toString());
            if (0 == res.getIntValue("code")) {
                rule.setSnapshotTaskId(createSnapshotRequest.getTask_uuid());
                logger.info("创建快照任务成功,taskUUID：" + rule.getSnapshotTaskId());
            } else {
                logger.error("创建快照任务失败！");
                logger.info("创建快照任务RPC返回：" + res.toJSONString());
                rule.getStatus().setStopReason(DtoConstant.STOP_REASON_STOP_BECAUSE_OF_EXCEPTION);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            logger.error("创建快照任务失败！");
            rule.getStatus().setStopReason(DtoConstant.STOP_REASON_STOP_BECAUSE_OF_EXCEPTION);
        }
    }

    /**
     * 被复制卷快照接口请求体
     */
    private static class CreateSnapshotRequest {
        /**
         * 要创建快照的卷的id，名称信息
         */
        private List<VolumeInfo> volume_list;

        /**
         * 已固定为0
         */
        private int volume_type;

        /**
         * 快照任务id
         */
        private String task_uuid;

        /**
         * 快照执行频率设置
         */
        private Schedule schedule;

        /**
         * 创建快照时是否需要静默操作
         */
        private String quiesced_object;

        /**
         * These getters are what fastjson reads when serializing the request; removing or renaming
         * one drops or renames its key in the RPC call.
         */
        public List<VolumeInfo> getVolume_list() {
            return volume_list;
        }

        public void setVolume_list(List<VolumeInfo> volume_list) {
            this.volume_list = volume_list;
        }

        public int getVolume_type() {
            return volume_type;
        }

        public void setVolume_type(int volume_type) {
            this.volume_type = volume_type;
        }

        public String getTask_uuid() {
            return task_uuid;
        }

        public void setTask_uuid(String task_uuid) {
            this.task_uuid = task_uuid;
        }

        public Schedule getSchedule() {
            return schedule;
        }

        public void setSchedule(Schedule schedule) {
            this.schedule = schedule;
        }

        public String getQuiesced_object() {
            return quiesced_object;
        }

        public void setQuiesced_object(String quiesced_object) {
            this.quiesced_object = quiesced_object;
        }

        /**
         * Serialized as the nested schedule object with keys type, interval and limit, read
         * through its getters.
         */
        private static class Schedule {
            /**
             * 调度类型
             */
            private String type;

            /**
             * 执行频率
             */
            private int interval;

            /**
             * 快照数量限制
             */
            private int limit;

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public int getInterval() {
                return interval;
            }

            public void setInterval(int interval) {
                this.interval = interval;
            }

            public int getLimit() {
                return limit;
            }

            public void setLimit(int limit) {
                this.limit = limit;
            }
        }

        /**
         * 被复制卷信息
         */
        private static class VolumeInfo {
            /**
             * 卷id
             */
            private String volume_uuid;

            /**
             * 卷名称
             */
            private String volume_name;

            /**
             * Each instance becomes one element of volume_list with keys volume_uuid and
             * volume_name; invokeCreateSnapshot sends a single-element list.
             */
            public String getVolume_uuid() {
                return volume_uuid;
            }

            public void setVolume_uuid(String volume_uuid) {
                this.volume_uuid = volume_uuid;
            }

            public String getVolume_name() {
                return volume_name;
            }

            public void setVolume_name(String volume_name) {
                this.volume_name = volume_name;
            }
        }
    }
}
