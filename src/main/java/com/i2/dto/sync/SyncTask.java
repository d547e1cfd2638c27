/*
 * Runs one sync rule. The constructor binds per-rule DAOs from the shared factory and builds the
 * worker Runnables. start() then either resumes at the saved stage or empties the per-rule
 * collections and begins from scratch. The upload_cache_data setting decides which transfer and
 * compare workers are built: zero builds TranThread and CompareThread, and any other value builds
 * the real-time pair. The start paths test the same field to choose which pair to launch. Every
 * worker shares this object and its SyncTaskStatus. stop() only clears their run flags and records
 * the reason, and isStopped() reads the status bits.
 */
package com.i2.dto.sync;

import com.i2.dto.dao.ArchiveDao;
import com.i2.dto.dao.BackupDao;
import com.i2.dto.dao.DaoFactory;
import com.i2.dto.dao.DtoDaoProvider;
import com.i2.dto.dao.EsHistoryProcessErrorDao;
import com.i2.dto.dao.FailDao;
import com.i2.dto.dao.FileMappingDao;
import com.i2.dto.dao.FileScanDao;
import com.i2.dto.dao.FtpFileMesDao;
import com.i2.dto.dao.OrphanDao;
import com.i2.dto.dao.PathMappingDao;
import com.i2.dto.dao.RetryDao;
import com.i2.dto.dao.SysConfigDao;
import com.i2.dto.dao.TransferDao;
import com.i2.dto.dao.es.EsRuleRunMessageDao;
import com.i2.dto.dao.es.EsTimePointDao;
import com.i2.dto.model.DtoBw;
import com.i2.dto.model.SyncRule;
import com.i2.dto.model.UploadResult;
import com.i2.util.DtoSqliteLogger;
import com.i2.util.EsConfig;
import com.i2.util.SyncConfig;
import com.i2.util.SystemConfig;
import com.i2.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SyncTask {
    private static final Logger logger = LogManager.getLogger(SyncTask.class.getName());

    /**
     * Copied into each worker's run flag when that worker is launched; stop() sets it false.
     */
    protected boolean toRun = false;
    /**
     * Set by the manager's delTask. The manager loop then clears this task's resources on each
     * pass and drops the task once its status is STATUS_STOPPED.
     */
    protected boolean toDelete = false;

    /**
     * Built for every task; the dynamic-rule subclass replaces it with its own scan worker.
     */
    protected ScanThread scanThread = null;
    
    protected TranFailThread tranFailThread = null;
    
    protected TranThread tranThread = null;
    
    protected CompareThread compareThread = null;
    
    protected TranRealTimeThread tranRealTimeThread = null;
    
    protected CompareRealtimeThread compareRealtimeThread = null;
    
    /**
     * Shared with every worker. Its stage decides in start() whether a run resumes or restarts,
     * and its status bits drive isStopped().
     */
    protected SyncTaskStatus status = null;

    //DAO
    protected FileMappingDao fmDao = null;
    protected TransferDao tfDao = null;
    protected RetryDao retryDao = null;
    protected FailDao failDao = null;
    protected OrphanDao orphanDao = null;
    protected SysConfigDao sysConfigDao = null;
    /**
     * The five FileScanDao fields are created only when the rule needs compare and stay null
     * otherwise.
     */
    protected FileScanDao succFileDao = null;
    protected FileScanDao failFileDao = null;
    protected FileScanDao objFileDao = null;
    protected FileScanDao newFileDao = null;
    protected FileScanDao difFileDao = null;
    protected FtpFileMesDao ftpFileMesDao =null;
    protected SyncRule rule = null;
    protected PathMappingDao pathMappingDao =null;
    protected ArchiveDao sqlArchiveDao = null;
    protected EsHistoryProcessErrorDao esHisProErrDao = null;
    protected BackupDao sqlBackupDao = null;

    //for merging sync log
    private boolean mergeAll = true;
    /**
     * Epoch millis of the last log merge; it gates the nightly merge to at most one per three
     * hours.
     */
    private long mergeRunTime = 0L;

    /**
     * Null until a fresh start replaces it with an empty map; a resumed run keeps whatever it
     * already holds.
     */
    private Map<String, String> bigDirMap = null;

    /**
     * Leaves status, rule, DAOs and workers all null.
     */
    public SyncTask() {}
    /**
     * 0 selects the batch workers, and any other value selects the real-time workers. The
     * constructor sets it from the upload_cache_data config key.
     */
    private int uploadCacheData = 0;
    public int getUploadCacheData() {
        return uploadCacheData;
    }

    public void setUploadCacheData(int uploadCacheData) {
        this.uploadCacheData = uploadCacheData;
    }

    public SyncTask(SyncRule rule) {
        // Reset before any worker is built, so every worker starts from a clean status.
        status = new SyncTaskStatus();
        status.reset();

        this.rule = rule;

        // Per-rule DAOs are keyed by rule id and the shared ones take no key. The archive DAO is
        // keyed by the system year at construction time and does not change afterwards.
        DaoFactory daoFactory = DtoDaoProvider.getInstnace();
        fmDao = daoFactory.getFileMappingDao(rule.getRuleId());
        tfDao = daoFactory.getTransferDao(rule.getRuleId());
        retryDao = daoFactory.getRetryDao(rule.getRuleId());
        failDao = daoFactory.getFailDao(rule.getRuleId());
        orphanDao = daoFactory.getOrphanDao(rule.getRuleId());
        sysConfigDao = daoFactory.getSysConfigDao();
        ftpFileMesDao = daoFactory.getFtpFileMesDao();
        sqlArchiveDao=daoFactory.getArchiveDao(TimeUtil.getSysYear());
        pathMappingDao = daoFactory.getPathMappingDao();
        esHisProErrDao = daoFactory.getEsHistoryProcessErrorDao();
        sqlBackupDao = daoFactory.getBackupDao();

        // Each compare DAO is keyed by rule id plus a suffix; for rule id "r1" the keys are
        // "r1succ", "r1fail", "r1obj", "r1new" and "r1dif". Zip is turned off for the new and dif
        // collections only.
        if (getRule().isNeedCompare()) {
            succFileDao = daoFactory.getFileScanDao(rule.getRuleId() + "succ");
            failFileDao = daoFactory.getFileScanDao(rule.getRuleId() + "fail");
            objFileDao = daoFactory.getFileScanDao(rule.getRuleId() + "obj");
            newFileDao = daoFactory.getFileScanDao(rule.getRuleId() + "new");
            newFileDao.setAllowZip(false);
            difFileDao = daoFactory.getFileScanDao(rule.getRuleId() + "dif");
            difFileDao.setAllowZip(false);
        }


        scanThread = new ScanThread(this);
        // A missing or empty value keeps 0. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException out of the constructor, so no task is created.
        String upCacheData = SystemConfig.getInstance().getConfigByKey("upload_cache_data");
        if (null != upCacheData && !upCacheData.isEmpty()) {
            uploadCacheData = Integer.parseInt(upCacheData);
            logger.info(getRule().getLogPrefix() + "upCacheData: " + uploadCacheData);
        }
        // Only one pair is built, so the other pair's fields stay null; stop() null-checks each of
        // them for this reason.
        if(uploadCacheData == 0) {
            tranThread = new TranThread(this);
            compareThread = new CompareThread(this);
        } else {
            tranRealTimeThread = new TranRealTimeThread(this);
            compareRealtimeThread = new CompareRealtimeThread(this);
        }
        tranFailThread = new TranFailThread(this);
    }

    /**
     * Launches the fail-retry worker on a new thread. It reloads bandwidth from the rule but
     * leaves stage and stop reason untouched.
     */
    public void tranFailFile(){
        toRun = true;
        getStatus().setDtoBw(new DtoBw(getRule().getBwStr()));
        logger.info(getRule());
        logger.info(getStatus());
        tranFailThread.setToRun(toRun);
        Thread theThread = new Thread(tranFailThread);
        theThread.start();
    }
    public void start() {
        toRun = true;
        getStatus().setDtoBw(new DtoBw(getRule().getBwStr()));
        logger.info(getRule());
        logger.info(getStatus());
        // A run that ends without a user stop or an exception reports FINISH; stop() overwrites
        // this with STOPBYUSER.
        getStatus().setStopReason(SyncTaskStatus.STOP_REASON_FINISH);
        // Resumes once the stage has reached DIRSCAN_FINISHED, provided compare is needed or the
        // stage is no later than TRANSFER_RUNNING or COMPARE_FINISHED. Otherwise it starts over. A
        // resume skips the scan worker and keeps every DAO collection.
        if((rule.isNeedCompare() && status.getStage() >= SyncTaskStatus.STAGE_DIRSCAN_FINISHED)
                || (status.getStage() >= SyncTaskStatus.STAGE_DIRSCAN_FINISHED
                && status.getStage() <= SyncTaskStatus.STAGE_TRANSFER_RUNNING)
                || (status.getStage() >= SyncTaskStatus.STAGE_DIRSCAN_FINISHED
                && status.getStage() <= SyncTaskStatus.STAGE_COMPARE_FINISHED)) {

            logger.info(rule.getLogPrefix() + "***Resume Sync task");
            getStatus().setRunning();
            // The dir map is rebuilt on both paths before any worker runs.
            rule.processDirMap();
            if (rule.isNeedCompare()) {
                if(getUploadCacheData() == 0) {
                    compareThread.setToRun(toRun);
                    new Thread(compareThread).start();
                } else {
                    compareRealtimeThread.setToRun(toRun);
                    new Thread(compareRealtimeThread).start();
                }
            } else {
                if(getUploadCacheData() == 0) {
                    tranThread.setToRun(toRun);
                    new Thread(tranThread).start();
                } else {
                    tranRealTimeThread.setToRun(toRun);
                    new Thread(tranRealTimeThread).start();
                }
            }
            getStatus().setLog_time(Instant.now().toEpochMilli());
        } else {
            logger.info(rule.getLogPrefix() + "***Start Sync task from beginning");
            // A fresh start always begins with an empty big-directory map.
            bigDirMap = new HashMap<>();
            // Clears counters and bits left by the previous run.
            getStatus().reset();
            // For FTP download rules the scan bit is set before any worker exists.
            if(getRule().isFtpDownLoadType()) {
                getStatus().addStatus(SyncTaskStatus.STATUS_SCAN_RUNNING);
            }
            // Each per-rule collection is emptied and its DAO is then rebound to its key. The new
            // and dif collections are rebound but not emptied here; clearResource does empty them.
            tfDao.deleteCollection();
            tfDao.setRuleId(rule.getRuleId());
            retryDao.deleteCollection();
            retryDao.setRuleId(rule.getRuleId());
            failDao.deleteCollection();
            failDao.setRuleId(rule.getRuleId());
            orphanDao.deleteCollection();
            orphanDao.setRuleId(rule.getRuleId());
            if (getRule().isNeedCompare()) {
                succFileDao.deleteCollection();
                succFileDao.setRuleId(rule.getRuleId() + "succ");
                failFileDao.deleteCollection();
                failFileDao.setRuleId(rule.getRuleId() + "fail");
                objFileDao.deleteCollection();
                objFileDao.setRuleId(rule.getRuleId() + "obj");
                newFileDao.setRuleId(rule.getRuleId() + "new");
                difFileDao.setRuleId(rule.getRuleId() + "dif");
            }
            rule.processDirMap();
            logger.info(rule.getLogPrefix() + "***Dir Map:" + rule.getDirMap());
            logger.info(rule.getLogPrefix() + "***Exclude Dir List:" + rule.getExMap());
            // Recorded once here and used for both the status start time and the time point
            // written below.
            long startTime=Instant.now().toEpochMilli();
            getStatus().setStartTime(startTime);

            // True when the rule has a source storage config, or when it needs no compare and
            // destType is "localfs". In either case the history writes below are skipped.
            boolean ruleFlag = ((null != getRule().getSrcStorConfig()) ||
                                    ((!getRule().isNeedCompare()) &&
                                    ("localfs".equals(SyncConfig.getInstance()
                                                    .getConfigByKey("destType")))));
            Map<String, String> map = EsConfig.getEsHistorymap();
            // History writes run only when a history map is configured, ruleFlag is false and the
            // rule is not a compare rule. The run message is added only if the rule code is not
            // blank. Each client is closed right after its single write.
            if (null != map && !ruleFlag && !rule.isCompareRule()) {
                EsTimePointDao esTimeDao = new EsTimePointDao(map);
                esTimeDao.oneProcess(getRule().getRuleId(), String.valueOf(startTime));
                esTimeDao.closeClient();
                if (StringUtils.isNotBlank(getRule().getCode())) {
                    EsRuleRunMessageDao runDao = new EsRuleRunMessageDao(map);
                    runDao.addRunMessage(startTime, getRule().getCode());
                    runDao.closeClient();
                }
            }
            // A fresh compare run launches only the compare worker; no scan worker is started on
            // this path.
            if (rule.isNeedCompare()) {
                if(getUploadCacheData() == 0) {
                    compareThread.setToRun(toRun);
                    new Thread(compareThread).start();
                } else {
                    compareRealtimeThread.setToRun(toRun);
                    new Thread(compareRealtimeThread).start();
                }
            } else {
                // A fresh non-compare start runs scan and transfer concurrently. The scan bit is
                // set here, so the transfer thread waits for a scan that has not begun yet.
                getStatus().addStatus(SyncTaskStatus.STATUS_SCAN_RUNNING);
                scanThread.setToRun(toRun);
                new Thread(scanThread).start();
                if(getUploadCacheData() == 0) {
                    tranThread.setToRun(toRun);
                    new Thread(tranThread).start();
                } else {
                    tranRealTimeThread.setToRun(toRun);
                    new Thread(tranRealTimeThread).start();
                }
            }
            getStatus().setLog_time(Instant.now().toEpochMilli());
        }
        // Cleared on both the resume and the fresh-start path.
        getStatus().setTrafficDone(false);
    }

    /**
     * Builds an UploadResult from the current status and sends it through DtoSqliteLogger. The
     * result is "-1" for an exception stop, "1" for a user stop and "0" otherwise. The end time is
     * the moment of the call, not a time held in status.
     */
    public void uploadResultToCc(){
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
        UploadResult result = new UploadResult();
        result.setUuid(getRule().getRuleId());
        result.setName(getRule().getRuleName());
        result.setWkUuid(SyncConfig.getConfigMap().get("synchost_uuid"));
        if (getStatus().getStopReason() == SyncTaskStatus.STOP_REASON_EXCEPTION) {
             result.setResult("-1");
        } else if (getStatus().getStopReason() == SyncTaskStatus.STOP_REASON_STOPBYUSER) {
            result.setResult("1");
        } else {
            result.setResult("0");
        }
        if (getRule().isNeedCompare()){
            result.setType("DTO_CMP");
        } else {
            result.setType("DTO_BK");
        }

        // Policy type 0 maps to "0"; every other policy type maps to "2".
        if (0 == getRule().getPolicyType()){
            result.setPolicy("0");
        } else {
            result.setPolicy("2");
        }
        result.setSyncObjNum(String.valueOf(getStatus().getTranFileCount()));
        result.setSrcType("FILE");
        result.setSrcSize(String.valueOf(getStatus().getTotalBytes()));
        result.setTransSize(String.valueOf(getStatus().getTranBytes()));
        result.setTransRate(String.valueOf(getStatus().getTransRate()));
        // Occupied size and write size both report transferred bytes.
        result.setOccupiedSize(String.valueOf(getStatus().getTranBytes()));
        result.setWriteSize(String.valueOf(getStatus().getTranBytes()));
        result.setSkipFiles(String.valueOf(getStatus().getSkipFileCount()));
        // Diff count plus miss count, minus transferred files. For example, 5 diff + 3 miss − 6
        // transferred gives 2.
        long errorCount =  getStatus().getDiffFileCount().longValue() + getStatus().getMissFileCount().longValue()
                    - getStatus().getTranFileCount();
        result.setErrnoFiles(String.valueOf(errorCount));
        result.setStartTime(formatter.format(new Date(getStatus().getStartTime())));
        result.setEndTime(formatter.format(new Date(Instant.now().toEpochMilli())));
        String str = DtoSqliteLogger.buildResultStr(result);
        DtoSqliteLogger.sendStatistics(str);
    }

    /**
     * In batch mode the scan worker is launched only while the scan bit is clear. In real-time
     * mode it is launched unconditionally. The local status variable hides the field of the same
     * name.
     */
    public void startScanThread(){
        if(getUploadCacheData() == 0) {
            int status = getStatus().getStatus();
            if ((status & SyncTaskStatus.STATUS_SCAN_RUNNING) == 0) {
                scanThread.setToRun(toRun);
                new Thread(scanThread).start();
            }
        } else {
            scanThread.setToRun(toRun);
            new Thread(scanThread).start();
        }
    }

    /**
     * Clears only the scan worker's flag, and only while the scan bit is set. toRun and the stop
     * reason are left as they are.
     */
    public void stopScanThread() {
        int status = getStatus().getStatus();
        if ((status & SyncTaskStatus.STATUS_SCAN_RUNNING) != 0) {
            scanThread.setToRun(false);
        }
    }
    
    /**
     * Sets the worker flag to true directly rather than copying toRun.
     */
    public void startTranThread(){
        if(getUploadCacheData() == 0) {
            tranThread.setToRun(true);
            new Thread(tranThread).start();
        } else {
            // For a rule whose start value is 2, the scan bit is removed first, so the real-time
            // transfer worker does not see a scan in progress.
            if(getRule().getStart() == 2) {
                getStatus().removeStatus(SyncTaskStatus.STATUS_SCAN_RUNNING);
            }
            tranRealTimeThread.setToRun(true);
            new Thread(tranRealTimeThread).start();
        }
    }

    /**
     * Empties every collection, including new and dif, then clears the rule's log entries. The
     * manager loop calls this on each pass while the task is marked for deletion.
     */
    public void clearResource() {
        tfDao.deleteCollection();
        retryDao.deleteCollection();
        failDao.deleteCollection();
        orphanDao.deleteCollection();
        if (getRule().isNeedCompare()) {
            succFileDao.deleteCollection();
            failFileDao.deleteCollection();
            objFileDao.deleteCollection();
            newFileDao.deleteCollection();
            difFileDao.deleteCollection();
        }
        DtoSqliteLogger.rule_clear(getRule().getRuleId());
    }

    /**
     * Empties succ, fail and obj only; the new and dif collections are kept.
     */
    public void clearScanResource() {
        succFileDao.deleteCollection();
        failFileDao.deleteCollection();
        objFileDao.deleteCollection();
    }

    /**
     * Sets only flags and status; it does not wait for threads to exit. The STOPBYUSER reason is
     * what lets the manager's startTask resume this run later.
     */
    public void stop() {
        toRun = false;
        getStatus().setStopReason(SyncTaskStatus.STOP_REASON_STOPBYUSER);
        if(null != scanThread){
            scanThread.setToRun(toRun);
        }
        if(null != tranThread){
            tranThread.setToRun(toRun);
        }
        if(null != tranFailThread){
            tranFailThread.setToRun(toRun);
        }
        status.stop();
        if (null != compareThread) {
            compareThread.setToRun(toRun);
        }
        if (null != compareRealtimeThread) {
            compareRealtimeThread.setToRun(toRun);
        }
        if (null != tranRealTimeThread) {
            tranRealTimeThread.setToRun(toRun);
        }
    }
   
    public void startOrphanProcessing(){

        // The orphan bit is set before the thread starts, so isStopped() reports running
        // immediately. Each call creates a new worker.
        getStatus().addStatus(SyncTaskStatus.STATUS_ORPHAN_RUNNING);
        CompareOrphanThread orphanThread = new CompareOrphanThread(this);
        orphanThread.setToRun(true);
        Thread theThread = new Thread(orphanThread);
        theThread.start();
    }

    /**
     * The first call merges all days. Later calls merge the previous day only during local hours 0
     * or 1, and only when more than 3 h (10,800,000 ms) have passed since the last merge. Example:
     * after a first merge at 23:00, a call at 00:30 is skipped because only 1.5 h have passed. A
     * call at 02:00 is skipped because of the hour, so that night gets no previous-day merge.
     */
    public void checkMergeRuleLog() {
        if (mergeAll) { //first run, merge for all days
            logger.info(getRule().getLogPrefix() + "Merge rule log for all days...");
            DtoSqliteLogger.rule_log_merge(getRule().getRuleId(), true, 0);
            mergeAll = false;
            mergeRunTime = Instant.now().toEpochMilli();
        } else {
            long now = Instant.now().toEpochMilli();
            Calendar cal = Calendar.getInstance();
            if ((cal.get(Calendar.HOUR_OF_DAY) == 0 || cal.get(Calendar.HOUR_OF_DAY) == 1)
                    && (now - getMergeRunTime()) > 3 * 60 * 60 * 1000L) {
                logger.info(getRule().getLogPrefix() + "Merge rule log for prev day...");
                DtoSqliteLogger.rule_log_merge(getRule().getRuleId(), false, 0);
                mergeRunTime = now;
            }
        }
    }

    /**
     * True when none of the STATUS_ALL_RUNNING bits are set.
     */
    public boolean isStopped() {
        return (getStatus().getStatus() & SyncTaskStatus.STATUS_ALL_RUNNING) == 0;
    }

    /**
     * The base task treats every path as recursive; SyncTaskForChanged overrides this.
     */
    public boolean isRecursive(String path) {
         return true;
    }

    public SyncRule getRule() {
        return rule;
    }

    public void setRule(SyncRule rule) {
        this.rule = rule;
    }

    public SyncTaskStatus getStatus() {
        return status;
    }

    public FileMappingDao getFileMappingDao() {
        return fmDao;
    }

    public TransferDao getTransFileDao() {
        return tfDao;
    }

    public RetryDao getRetryDao() {
        return retryDao;
    }

    public FailDao getFailDao() {
        return failDao;
    }

    public OrphanDao getOrphanDao() {
        return orphanDao;
    }

    public FileScanDao getSuccFileDao() {
        return succFileDao;
    }

    public FileScanDao getFailFileDao() {
        return failFileDao;
    }

    public FileScanDao getObjFileDao() {
        return objFileDao;
    }

    public FileScanDao getNewFileDao() {
        return newFileDao;
    }

    public FileScanDao getDifFileDao() {
        return difFileDao;
    }

    public boolean isToDelete() {
        return toDelete;
    }

    public void setToDelete(boolean toDelete) {
        this.toDelete = toDelete;
    }

    public boolean isMergeAll() {
        return mergeAll;
    }

    public void setMergeAll(boolean mergeAll) {
        this.mergeAll = mergeAll;
    }

    public long getMergeRunTime() {
        return mergeRunTime;
    }

    public void setMergeRunTime(long mergeRunTime) {
        this.mergeRunTime = mergeRunTime;
    }

    /**
     * A task starts only if it is stopped, its rule is enabled and its schedule policy agrees.
     */
    public boolean shouldStart() {
        if (!isStopped())
            return false;
        if (!getRule().isEnable())
            return false;
        else {
            return getRule().getSchedPolicy().shouldStart();
        }
    }

    /**
     * The manager calls this with 0 before a scheduled start and skips the task on that pass when
     * it returns false.
     */
    public boolean tranBytesUpdate(long toAdd) {
        return sysConfigDao.updateTranBytes(toAdd);
    }

    public PathMappingDao getPathMappingDao() {
        return pathMappingDao;
    }

    public void setPathMappingDao(PathMappingDao pathMappingDao) {
        this.pathMappingDao = pathMappingDao;
    }

    public FtpFileMesDao getFtpFileMesDao() {
        return ftpFileMesDao;
    }

    public ArchiveDao getSqlArchiveDao() {
        return sqlArchiveDao;
    }

    public void setSqlArchiveDao(ArchiveDao sqlArchiveDao) {
        this.sqlArchiveDao = sqlArchiveDao;
    }

    public EsHistoryProcessErrorDao getEsHisProErrDao() {
        return esHisProErrDao;
    }

    public void setEsHisProErrDao(EsHistoryProcessErrorDao esHisProErrDao) {
        this.esHisProErrDao = esHisProErrDao;
    }

    public BackupDao getSqlBackupDao() {
        return sqlBackupDao;
    }

    public void setSqlBackupDao(BackupDao sqlBackupDao) {
        this.sqlBackupDao = sqlBackupDao;
    }

    /**
     * Null until the first fresh start.
     */
    public Map<String, String> getBigDirMap() {
        return bigDirMap;
    }

    public void setBigDirMap(Map<String, String> bigDirMap) {
        this.bigDirMap = bigDirMap;
    }
}
