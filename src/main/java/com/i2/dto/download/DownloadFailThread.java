/*
 * Retries files recorded as failed downloads and, for volume rules, follows up with a snapshot.
 * run() pulls batches of up to 1000 directory paths from the task's fail store and downloads each
 * listed file through a DataOperator built from the rule's source storage config, unpacking
 * compressed files into place when required. It then rewrites each directory record to hold only
 * the files still missing, or deletes the record when none are. Progress and stop reasons go into
 * the shared DownloadTask status, whose counters are cut back to this pass's share before saving
 * and reporting. setToRun(true) must come before run(); otherwise the first directory found is
 * treated as a user stop.
 */
package com.i2.dto.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;
import com.i2.dto.Constants;
import com.i2.dto.client.I2DtoXmlRpcClient;
import com.i2.dto.dao.es.EsRuleRunMessageDao;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dto.sync.DataOperator;
import com.i2.dto.sync.DataTransferFactory;
import com.i2.util.DtoSqliteLogger;
import com.i2.util.EsConfig;
import com.i2.util.FileUtil;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SystemConfig;

import java.io.File;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

/**下载失败文件重新下载*/
public class DownloadFailThread implements Runnable {
    private final static Logger logger = LogManager.getLogger(DownloadFailThread.class.getName());
    /**
     * Checked before each directory and each file, so clearing it from another thread stops the
     * pass; files not yet tried stay in the fail record. volatile so the worker thread sees the
     * change.
     */
    private volatile boolean toRun = false;
    private final DownloadTask downloadTask;
    /**
     * Built fresh at the start of each run() and closed at its end, so it holds no connection
     * between passes.
     */
    DataOperator transfer = null;
    // 正在处理的目录路径
    private final Map<String, String> downloadDirs = Collections.synchronizedMap(new HashMap<>());
    //map用于缓存指定恢复点的密码
    private final Map<Long, String> pwdMap = new HashMap<>();

    public DownloadFailThread(DownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }

    /**
     * Set by the owner before run() starts, and cleared to request a stop; see toRun.
     */
    public void setToRun(boolean toRun) {
        this.toRun = toRun;
    }

    /**
     * Baselines for bytes and file count are read first so that the status can later hold only
     * what this pass added. For example, 500 bytes before and 800 after leaves 300, which is also
     * the amount charged through tranBytesUpdate.
     */
    @Override
    public void run() {
        logger.info(downloadTask.rule.getLogPrefix() + "***Start download fail file");
        long startTime = Instant.now().toEpochMilli();
        long startDownBytes = downloadTask.getStatus().getDownBytes().get();
        long startDownCount = downloadTask.getStatus().getDownFileCount();
        long failCount = 0L;
        // The stop reason is preset to finished; only a user stop or an exception overwrites it
        // during the loop.
        downloadTask.getStatus().addStatus(DownloadTaskStatus.STATUS_DOWNLOAD_RUNNING);
        downloadTask.getStatus().setStage(DownloadTaskStatus.STAGE_DOWNLOAD_RUNNING);
        downloadTask.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_FINISH);
        transfer = DataTransferFactory.getDataOperator(downloadTask.getRule().getSrcStorConfig().getConfigMap());
        transfer.setDownloadTask(downloadTask);
        try {
            while (true) {
                // Each batch holds up to 1000 directory paths that still have failed files.
                List<String> strList = downloadTask.getFailDao().getDirPathList(1000);
                Iterator<String> i = strList.iterator();
                // Drops paths already handled in this pass (downloadDirs is filled as each path is
                // taken and cleared only at the end). A directory whose files fail again is
                // therefore not retried twice in one pass, and the outer loop ends once a batch
                // brings no unseen path.
                while (i.hasNext()) {
                    String tmp = i.next();
                    if (downloadDirs.get(tmp) != null) {
                        i.remove();
                    }
                }
                if (strList.isEmpty()) {
                    break;
                }
                for (String path : strList) {
                    // A stop between directories leaves the remaining paths of the batch untouched
                    // in the store.
                    if (!toRun) {
                        break;
                    }
                    // Marks the path as handled before any work, so even a skipped or failed
                    // directory is filtered out of later batches.
                    downloadDirs.put(path, path);
                    DtoDir dtoDir = downloadTask.getFailDao().getDtoDirByPath(path);
                    // A record with no files is passed over and left in the store as it is.
                    if (null == dtoDir.getFileList() || 0 == dtoDir.getFileList().size()) {
                        continue;
                    }
                    // failDir collects what must stay recorded as failed: files that fail again,
                    // plus files not tried because of a stop.
                    DtoDir failDir = new DtoDir(dtoDir.getDirPath());
                    failDir.setDestPath(dtoDir.getDestPath());
                    failDir.setFileList(new HashSet<>());
                    for (DtoFile file : dtoDir.getFileList()) {
                        // After a stop, the remaining files are kept rather than tried, so the
                        // record rewritten below still lists them.
                        if (!toRun) {
                            failDir.getFileList().add(file);
                            continue;
                        }
                        // r starts as a download error; only 0 counts as success further down.
                        int r = Constants.ERROR_DOWNLOAD_FILE;
                        String recoveryPwd = null;
                        //源文件路径
                        String srcPath = null;
                        //目标路径
                        String destPath = null;
                        srcPath = file.getFullPathForObjectStorage(dtoDir.getDirPath());
                        // Unpacking applies when the rule asks for uncompress or decryption and
                        // the file name marks the file as compressed. History recovery rules
                        // replace this test: any compressed file is unpacked, but only if a
                        // password for its ctime is found. Without a password the file is fetched
                        // as is.
                        boolean needUncompress = (downloadTask.getRule().getUncompress() > 0|| downloadTask.getRule().needDecrypt()) && FileUtil.isCompressedFileById(file.getFilename());
                        if (downloadTask.getRule().isRecoveryHistoryRule()) {
                            needUncompress = FileUtil.isCompressedFileById(file.getFilename());
                            //需要解压时才添加密码字段
                            if (needUncompress) {
                                recoveryPwd = getPwdForHistoryRecovery(file.getCtime());
                                needUncompress = needUncompress && StringUtils.isNotBlank(recoveryPwd);
                            }
                        }
                        if (needUncompress) {
                            //解压时目标路径使用原始文件名
                            destPath = file.getFullPathForObjectStorage(dtoDir.getDestPath(), FileUtil.getOrginFilename(file.getFilename()));
                        } else {
                            destPath = file.getFullPathForObjectStorage(dtoDir.getDestPath());

                        }
                        // Recovery rules read from the backup-relative source path. Backslashes
                        // are normalised so that a Windows-style destination still splits into
                        // directories.
                        if(downloadTask.getRule().isRecoveryHistoryRule()) {
                            //备份路径改成相对路径
                            srcPath = file.getBackupPath(srcPath);
                            //C:\\1.txt linux下会解析成一个文件名而非路径，把\\替换成/
                            destPath = destPath.replace("\\", "/");
                        }
                        // Publishes the current source file in the status for progress display.
                        downloadTask.getStatus().setDownFile(srcPath);
                        String uncompressFilePath = FileUtil.getUncompressFilePath(file.getFilename());
                        // A compressed file is first fetched to the temporary path from
                        // getUncompressFilePath and then unpacked into destPath. Other files go
                        // straight to destPath.
                        if (needUncompress) {
                            // 需要解压的文件先下载到临时存放路径
                            r = transfer.download(srcPath, uncompressFilePath);
                        } else {
                            r = transfer.download(srcPath, destPath);
                        }
                        // Recovery rules unpack with the password found for the file's ctime;
                        // other rules pass the rule's code. The temporary file is deleted whether
                        // unpacking worked or not. forceDelete throws when it cannot delete, and
                        // that ends the whole pass through the outer catch.
                        if (r == 0 && needUncompress) {
                            String originFilename = FileUtil.getOrginFilename(file.getFilename());
                            //需要解压时需要拼接文件名
                            boolean b = FileUtil.uncompressFile(uncompressFilePath, originFilename, destPath, downloadTask.getRule().isRecoveryHistoryRule() ? recoveryPwd : downloadTask.getRule().getCode());
                            if (!b) {
                                r = Constants.ERROR_UNCOMPRESS_FILE;
                            }
                            //删除解压的临时文件
                            FileUtils.forceDelete(new File(uncompressFilePath));
                        }
                        // Success adds to the running file and byte counters that are reduced to
                        // deltas after the loop.
                        if (r == 0) {
                            downloadTask.getStatus().downFileCount();
                            downloadTask.getStatus().downBytesAdd(file.getFilesize());
                        } else {
                            downloadTask.getStatus().downFailCountInc();
                            failDir.getFileList().add(file);
                        }
                    }
                    // A directory with files left is rewritten to hold only those files, and their
                    // number is added to failCount. A fully recovered directory has its record
                    // removed.
                    if (failDir.getFileList().size() > 0) {
                        failCount += failDir.getFileList().size();
                        //更新失败文件
                        downloadTask.getFailDao().saveOrUpdate(failDir, true);
                    } else {
                        downloadTask.getFailDao().deleteByPath(dtoDir.getDirPath());
                    }
                }
                // Checked after each batch, so a stop requested mid-batch is recorded as a user
                // stop here.
                if (!toRun) {
                    //人为停止
                    downloadTask.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_STOPBYUSER);
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception ends the pass with an exception stop reason. The directory in progress
            // keeps its old record, because saveOrUpdate was not reached.
            logger.error(downloadTask.getRule().getLogPrefix() + I2ExceptionUtils.filterExceptionMsg(e, DownloadFailThread.class.getName()));
            // 下载失败需退出下载
            downloadTask.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
            toRun = false;
        }
        if(null != transfer) {
            transfer.closeClient();
        }
        // The counted failures are replaced by the number of files this pass left in the store,
        // including files skipped after a stop.
        downloadTask.getStatus().setDownFailCount(failCount);
        // Turns the running totals into this pass's share by subtracting the baselines taken at
        // the start.
        downloadTask.getStatus().setDownFileCount(downloadTask.getStatus().getDownFileCount() - startDownCount);
        downloadTask.getStatus().setDownBytes(downloadTask.getStatus().getDownBytes().get() - startDownBytes);
        logger.info(downloadTask.getRule().getRuleName() + " add license bytes:" + downloadTask.getStatus().getDownBytes().get());
        // 检查计费
        downloadTask.tranBytesUpdate(downloadTask.getStatus().getDownBytes().get());
        downloadTask.getStatus().removeStatus(DownloadTaskStatus.STATUS_DOWNLOAD_RUNNING);
        //如果是其它未知原因造成的停止，当存在下载失败记录时，认为规则停止原因为失败
        if (downloadTask.getStatus().getStopReason() != DownloadTaskStatus.STOP_REASON_STOPBYUSER && downloadTask.getFailDao().getCount() > 0L) {
            downloadTask.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
        }
        // The stage moves to finished only when the pass ended neither by exception nor by the
        // user.
        if (downloadTask.getStatus().getStopReason() != DownloadTaskStatus.STOP_REASON_EXCEPTION && downloadTask.getStatus().getStopReason() != DownloadTaskStatus.STOP_REASON_STOPBYUSER) {
            downloadTask.getStatus().setStage(DownloadTaskStatus.STAGE_DOWNLOAD_FINISHED);
        }
        logger.info(downloadTask.getRule().getRuleName() + ": downloadFailThread stopped, status=" + downloadTask.getStatus());
        downloadDirs.clear();
        // Non-volume rules save and report at once. Volume rules do so here only after an
        // exception or user stop; otherwise reporting waits until getSnapshotStatus sees the
        // snapshot finish or time out.
        if(!downloadTask.getRule().isVolumeRule()) {
            DtoSqliteLogger.save_status(downloadTask.getRule().getRuleId(), downloadTask.getStatus());
            downloadTask.getStatus().calculteRate(Instant.now().toEpochMilli() - startTime);
            downloadTask.uploadResultToCc();
        } else {
            // 卷规则需要打快照
            if (downloadTask.getStatus().getStopReason() == DownloadTaskStatus.STOP_REASON_EXCEPTION || downloadTask.getStatus().getStopReason() == DownloadTaskStatus.STOP_REASON_STOPBYUSER) {
                DtoSqliteLogger.save_status(downloadTask.getRule().getRuleId(), downloadTask.getStatus());
                downloadTask.getStatus().calculteRate(Instant.now().toEpochMilli() - startTime);
                downloadTask.uploadResultToCc();
                return;
            }
            downloadTask.getStatus().addStatus(DownloadTaskStatus.STATUS_VOLUME_RUNNING);
            // 更新阶段信息
            downloadTask.getStatus().setStage(DownloadTaskStatus.STAGE_VOLUME_RUNNING);
            String url = "http://127.0.0.1:26821/RPC2";
            try {
                // Connects to the local RPC service on port 26821 with the rule's volume user and
                // password.
                I2DtoXmlRpcClient client = new I2DtoXmlRpcClient(26821, "127.0.0.1", downloadTask.getRule().getVolumeUser(), downloadTask.getRule().getVolumePassword());
                // 数据已下载完，现在开始生成快照
                if (Objects.nonNull(downloadTask.getRule().getSnapshotTaskId())) {
                    logger.info(downloadTask.getRule().getLogPrefix() + "启动快照任务：" + downloadTask.getRule().getSnapshotTaskId());
                    // 手动触发一次快照
                    startSnapshotTask(client, downloadTask.getRule().getSnapshotTaskId());
                } else {
                    logger.info(downloadTask.getRule().getLogPrefix() + "开始创建快照任务");
                    invokeCreateSnapshot(client);
                }
                // The deadline is now plus snapshot_timeout minutes from the system config, or 30
                // minutes when that key is empty. A non-numeric value throws and lands in the
                // catch below. It is keyed by the snapshot task id, which invokeCreateSnapshot may
                // just have set.
                ConcurrentMap<String, LocalDateTime> snapshotTimeOutMap = downloadTask.getRule().getSnapshotTimeOutMap();
                int timeout = 30;
                if(!SystemConfig.getInstance().getConfigByKey("snapshot_timeout").isEmpty()) {
                    timeout = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("snapshot_timeout"));
                }
                snapshotTimeOutMap.put(downloadTask.getRule().getSnapshotTaskId(), LocalDateTime.now().plusMinutes(timeout));
                // 获取快照任务执行状态
                logger.info(downloadTask.getRule().getLogPrefix() + " 开始获取快照任务状态");
                // Returns at once. Polling runs on a Timer thread, which does the final save and
                // report.
                getSnapshotStatus(client, startTime);
            } catch (Exception e) {
                // A failure while setting up the snapshot closes the volume stage with an
                // exception stop reason and reports immediately.
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, DtoSqliteLogger.class.getName()));
                downloadTask.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
                downloadTask.getStatus().setStage(DownloadTaskStatus.STAGE_VOLUME_FINISHED);
                downloadTask.getStatus().removeStatus(DownloadTaskStatus.STATUS_VOLUME_RUNNING);
                DtoSqliteLogger.save_status(downloadTask.getRule().getRuleId(), downloadTask.getStatus());
                downloadTask.getStatus().calculteRate(Instant.now().toEpochMilli() - startTime);
                downloadTask.uploadResultToCc();
            }
        }
    }

    /**
     * Results, including null, are cached per timePoint for the life of this object, so each key
     * is queried at most once. The query itself uses the same time point.
     */
    private String getPwdForHistoryRecovery(long timePoint) {
        String pwd = null;
        if(pwdMap.containsKey(timePoint)) {
            pwd = pwdMap.get(timePoint);
        } else {
            // On a cache miss, a run-message DAO is built from the history map and closed right
            // after its single lookup.
            Map<String, String> historyMap = EsConfig.getEsHistorymap();
            EsRuleRunMessageDao runDao = new EsRuleRunMessageDao(historyMap);
            pwd = runDao.getpwd(timePoint);
            runDao.closeClient();
            pwdMap.put(timePoint, pwd);
        }
        return pwd;
    }

    /**
     * Asks the RPC service to run the existing snapshot task now. A non-zero reply code or any
     * exception only sets an exception stop reason without throwing, so the caller still goes on
     * to poll.
     */
    private void startSnapshotTask(I2DtoXmlRpcClient client, String taskUuid) {
        try {
            JSONObject params = new JSONObject();
            params.put("operate", "immediate_snapshot");
            params.put("task_uuid", taskUuid);
            // 调用RPC接口立即执行一次快照
            Object execute = client.execute("node.operate_snapshot_task", params);
            JSONObject res = JSONObject.parseObject(execute.toString());
            if (0 == res.getIntValue("code")) {
                downloadTask.getRule().setSnapshotTaskId(downloadTask.getRule().getSnapshotTaskId());
                logger.info(downloadTask.getRule().getLogPrefix() + "启动快照任务完成" + downloadTask.getRule().getSnapshotTaskId());
            } else {
                logger.error(downloadTask.getRule().getLogPrefix() + "启动快照任务失败！");
                logger.info(downloadTask.getRule().getLogPrefix() + "启动快照RPC接口返回：" + res.toJSONString());
                downloadTask.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
            }
        } catch (Exception ex) {
            logger.error(downloadTask.getRule().getLogPrefix() + "启动快照任务失败！");
            downloadTask.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, DtoSqliteLogger.class.getName()));
        }
    }


    /**
     * Creates a snapshot task for the rule's single volume under a fresh random UUID, with the
     * interval schedule values 1440 and 24 sent as they are. The UUID is stored on the rule only
     * when the reply code is 0, and later polling and stopping use it. Failures set an exception
     * stop reason without throwing.
     */
    private void invokeCreateSnapshot(I2DtoXmlRpcClient client) {
        try {
            JSONObject params = new JSONObject();
            JSONArray volumes = new JSONArray();
            JSONObject volume = new JSONObject();
            volume.put("volume_uuid", downloadTask.getRule().getVolumeUuid());
            volume.put("volume_name", downloadTask.getRule().getVolumeName());
            volumes.add(volume);
            params.put("volume_list", volumes);
            params.put("volume_type", 0);
            String taskUuid = UUID.randomUUID().toString();
            params.put("task_uuid", taskUuid);
            JSONObject schedule = new JSONObject();
            schedule.put("type", "interval");
            schedule.put("interval", 1440);
            schedule.put("limit", 24);
            params.put("schedule", schedule);
            params.put("quiesced_object", "disabled");
            // 调用RPC接口创建快照任务
            Object execute = client.execute("node.create_snapshot_task", params);
            JSONObject res = JSONObject.parseObject(execute.toString());
            if (0 == res.getIntValue("code")) {
                downloadTask.getRule().setSnapshotTaskId(taskUuid);
                logger.info(downloadTask.getRule().getLogPrefix() + "创建快照任务成功,taskUUID：" + taskUuid);
            } else {
                logger.error(downloadTask.getRule().getLogPrefix() + "创建快照任务失败！");
                logger.info(downloadTask.getRule().getLogPrefix() + "创建快照任务RPC返回：" + res.toJSONString());
                downloadTask.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
            }
        } catch (Exception ex) {
            logger.error(downloadTask.getRule().getLogPrefix() + "创建快照任务失败！");
            downloadTask.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, DtoSqliteLogger.class.getName()));
        }
    }


    /**
     * Polls the snapshot task 10 seconds after this call and then every 30 seconds on a new Timer
     * thread. The timer ends only on success or on a passed deadline. Each of these cancels the
     * timer, stops the task, closes the volume stage, then saves and reports. If no deadline is
     * stored for the task id, only success ends polling.
     */
    private void getSnapshotStatus(I2DtoXmlRpcClient client, long startTime) {
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    JSONObject params = new JSONObject();
                    String snapshotTaskId = downloadTask.getRule().getSnapshotTaskId();
                    params.put("task_uuid", snapshotTaskId);
                    // 获取快照状态信息
                    JSONObject jsonObject = new JSONObject();
                    // An RPC failure leaves jsonObject empty. Its missing code reads as 0 but data
                    // is null, so only the timeout test below runs.
                    try {
                        Object execute = client.execute("node.get_snapshot_task", params);
                        jsonObject = JSONObject.parseObject(execute.toString());
                    } catch (Exception ex) {
                        logger.error(I2ExceptionUtils.filterExceptionMsg(ex, DtoSqliteLogger.class.getName()));
                    }
                    logger.debug(downloadTask.getRule().getLogPrefix() + "快照任务状态：" + jsonObject.toJSONString());
                    if (0 == jsonObject.getIntValue("code") && Objects.nonNull(jsonObject.getJSONObject("data"))) {
                        JSONArray statusArr = jsonObject.getJSONObject("data").getJSONArray("snapshot_task_status_list");
                        if (statusArr != null && statusArr.size() > 0) {
                            List<JSONObject> statusList = statusArr.toJavaList(JSONObject.class);
                            // 判断快照任务是否执行结束
                            JSONObject taskStatus = statusList.get(0);
                            if (!Strings.isNullOrEmpty(taskStatus.getString("last_time")) && !"WORK".equals(taskStatus.getString("status")) && 0 == taskStatus.getInteger("last_result") && !taskStatus.getString("last_time").equals(downloadTask.getRule().getLastTime())) {
                                timer.cancel();
                                // 关闭快照任务
                                stopSnapshotTask(client);
                                downloadTask.getStatus().setStage(DownloadTaskStatus.STAGE_VOLUME_FINISHED);
                                downloadTask.getStatus().removeStatus(DownloadTaskStatus.STATUS_VOLUME_RUNNING);
                                DtoSqliteLogger.save_status(downloadTask.getRule().getRuleId(), downloadTask.getStatus());
                                downloadTask.getStatus().calculteRate(Instant.now().toEpochMilli() - startTime);
                                downloadTask.uploadResultToCc();
                                logger.info("快照完成");
                                return;
                            }
                        }
                    }
                    //超时未能获取到快照状态，规则执行结束
                    ConcurrentMap<String, LocalDateTime> snapshotTimeOutMap = downloadTask.getRule().getSnapshotTimeOutMap();
                    LocalDateTime timeOut = snapshotTimeOutMap.get(snapshotTaskId);
                    if(Objects.nonNull(timeOut)) {
                        // The timeout path closes the volume stage but leaves the stop reason as
                        // it was.
                        if (LocalDateTime.now().isAfter(timeOut)) {
                            logger.error("快照任务状态异常，规则运行结束");
                            timer.cancel();
                            // 关闭快照任务
                            stopSnapshotTask(client);
                            downloadTask.getStatus().setStage(DownloadTaskStatus.STAGE_VOLUME_FINISHED);
                            downloadTask.getStatus().removeStatus(DownloadTaskStatus.STATUS_VOLUME_RUNNING);
                            DtoSqliteLogger.save_status(downloadTask.getRule().getRuleId(), downloadTask.getStatus());
                            downloadTask.getStatus().calculteRate(Instant.now().toEpochMilli() - startTime);
                            downloadTask.uploadResultToCc();
                        }
                    }
                } catch (Exception ex) {
                    logger.error(I2ExceptionUtils.filterExceptionMsg(ex, DtoSqliteLogger.class.getName()));
                }
            }
        };
        timer.scheduleAtFixedRate(timerTask, 10000L, 30000L);
    }


    /**
     * Sends operate=stop for the rule's snapshot task. Only XmlRpcException is caught here, so
     * other errors reach the caller's handler.
     */
    private void stopSnapshotTask(I2DtoXmlRpcClient client) {
        // 关闭快照任务
        JSONObject params = new JSONObject();
        params.put("operate", "stop");
        params.put("task_uuid", downloadTask.getRule().getSnapshotTaskId());
        try {
            logger.info(downloadTask.getRule().getLogPrefix() + "停止快照任务");
            Object execute = client.execute("node.operate_snapshot_task", params);
            JSONObject jsonObject = JSONObject.parseObject(execute.toString());
            logger.info(downloadTask.getRule().getLogPrefix() + "停止快照任务结果：" + jsonObject.toJSONString());
        } catch (XmlRpcException e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, DownloadFailThread.class.getName()));
        }
    }


}
