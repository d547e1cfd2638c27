/*
 * Runs the transfer stage of a sync task. A fixed pool of workers each takes directory paths from
 * the task's pending-transfer store and sends every file of a directory through its own
 * DataOperator pair. For FTP-download rules the files are downloaded instead. Each worker then
 * records the file mapping, saves failures to the retry store and removes finished paths. Once
 * every worker has set its flag, the calling thread closes those operators, re-sends the retry
 * store one file at a time with a fresh operator pair, and moves files that still fail to the fail
 * store. The worker loops and getToTranDir only proceed while toRun is true, so it must be set
 * before run is called.
 */
package com.i2.dto.sync;

import com.alibaba.fastjson.JSONObject;
import com.i2.dto.Constants;
import com.i2.dto.dao.AppDBOperator;
import com.i2.dto.dao.es.EsBackUpHistoryDao;
import com.i2.dto.dao.es.EsBackUpRecordDao;
import com.i2.dto.dao.es.EsTimePointDao;
import com.i2.dto.model.ArchiveRecord;
import com.i2.dto.model.BackupHistoryRecord;
import com.i2.dto.model.BackupRecord;
import com.i2.dto.model.CompressFile;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dto.model.FileLogRecord;
import com.i2.dto.model.FtpFile;
import com.i2.dto.model.ObjectDescriptor;
import com.i2.dto.model.PathMapping;
import com.i2.util.DtoSqliteLogger;
import com.i2.util.Encoder;
import com.i2.util.EsConfig;
import com.i2.util.FileUtil;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.I2Executors;
import com.i2.util.LockUtils;
import com.i2.util.SyncConfig;
import com.i2.util.SystemConfig;
import com.i2.util.TimeUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One instance serves one SyncTask. Its fields are shared by the coordinating thread that calls
 * run and by all pool workers that run creates.
 */
public class TranThread implements Runnable {

    /**
     * Volatile because any worker, the coordinator or setToRun may clear it. The other workers
     * must see that write so their loops end after the current directory or file.
     */
    private volatile boolean toRun = false;
    private SyncTask syncTask = null;
    private ExecutorService pool = null;
    /**
     * Both arrays hold one slot per worker, indexed by the worker's thread index, and a worker
     * only ever replaces its own slot after a failure. downloaders stays null unless the rule
     * compares against a source storage that is not of the FTP-download type.
     */
    DataOperator transfers[] = null, downloaders[] = null;
    /**
     * Batch of directory paths read from the pending-transfer store. It is only read or replaced
     * inside the synchronized getToTranDir, so workers never race on it.
     */
    private BlockingQueue<String> dirQueue = null;
    /**
     * Result code from a transfer that is neither counted toward the retry total nor put into the
     * fail list. Such a file ends up in neither list for its directory.
     */
    private static final int DOWN_PAUSE = 99;
    /**
     * Cleared in run when the rule has a source storage, or when it has no target storage but
     * compares, and also when the destination is localfs. transferFileList reads it to decide
     * whether to write backup records to ES.
     */
    private boolean esFlag = false;
    /**
     * Gated the same way as esFlag. When true, each successful file gets an SQL backup record and
     * an ES history record.
     */
    private boolean historyFlag = false;
    /**
     * Only set when archiving is enabled and the config value is a positive integer. It makes
     * archive names carry the mtime and the encoded source directory when the target lacks user
     * metadata.
     */
    private boolean saveArchiveAttrsByName = false;
    /**
     * Connection settings from EsConfig. A null map disables the matching flag in run.
     */
    private Map<String, String> esMap;
    private Map<String, String> historyMap;
    /**
     * Read from s3.sync_acl in run. Only the value 1 enables recreating empty directories between
     * two S3 operators.
     */
    private boolean bSyncAcl = false;
    /**
     * Paths handed to a worker that are not yet done. getToTranDir drops them from fresh listings
     * because the pending-transfer store keeps listing a path until its worker deletes or rewrites
     * it.
     */
    private final Map<String, String> transferringDirs = Collections.synchronizedMap(new HashMap<String, String>());

    private static final Logger logger = LogManager.getLogger(TranThread.class
            .getName());

    public TranThread(SyncTask task) {
        this.syncTask = task;
    }

    public boolean isToRun() {
        return toRun;
    }

    /**
     * Transfers receive the new flag through shutdown(boolean), while downloaders always get the
     * no-argument shutdown whatever the value. Before run has built the arrays, this call only
     * sets the flag.
     */
    public void setToRun(boolean toRun) {
        this.toRun = toRun;
        if (transfers != null) {
            for (DataOperator transfer : transfers) {
                transfer.shutdown(toRun);
            }
        }

        if (downloaders != null) {
            for (DataOperator downloader : downloaders) {
                downloader.shutdown();
            }
        }
    }

    @Override
    public void run() {

        // The same call is made again inside each worker, and each worker pairs it with
        // delCompressThreadDir when it exits. Compressed temporaries therefore have a directory on
        // whichever thread produces them.
        FileUtil.makeCompressThreadDir();
        syncTask.getStatus().setStage(SyncTaskStatus.STAGE_TRANSFER_RUNNING);
        // A blank value leaves ACL sync off. Any other value goes through Integer.parseInt, so a
        // non-numeric value throws out of run before any worker starts.
        if (!(SystemConfig.getInstance().getConfigByKey("s3.sync_acl").isEmpty())) {
            bSyncAcl = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("s3.sync_acl")) == 1;
        }

        // The setting is read only when archiving is enabled. For example, "2" turns it on, while
        // "0" or a blank value leaves it off.
        if (syncTask.getRule().isArchiveEnable()) {
            String archiveAttrsValue = SystemConfig.getInstance().getConfigByKey("saveArchiveAttrsByName");
            if (StringUtils.isNotBlank(archiveAttrsValue)
                    && Integer.parseInt(archiveAttrsValue) > 0) {
                this.saveArchiveAttrsByName = true;
            }
        }
        // Cleared so no path left over from an earlier run on this instance is treated as busy and
        // skipped by getToTranDir.
        this.transferringDirs.clear();
        esMap = EsConfig.getEsMap();
        esFlag = null != esMap ? true : false;
        // ruleFlag is true when the rule has a source storage config, or has no target config but
        // still compares. Example: a storage-to-storage rule with a source config gives true, so
        // both ES features are switched off even when their maps are configured.
        boolean ruleFlag = (null != syncTask.getRule().getSrcStorConfig() || (null == syncTask.getRule()
                .getTargetStorConfig() && syncTask.getRule().isNeedCompare())) ? true : false;
        if (esFlag && ruleFlag) {
            esFlag = false;
        }
        historyMap = EsConfig.getEsHistorymap();
        historyFlag = null != historyMap ? true : false;
        if (historyFlag && ruleFlag) {
            historyFlag = false;
        }
        // No start time yet: continue from the latest recorded time point
        if (historyFlag && syncTask.getStatus().getStartTime() == 0L) {
            // The client is opened only to read the rule's latest time point and is closed right
            // away. transferFileList later uses the start time as the timePoint of every history
            // record.
            EsTimePointDao timePointDao = new EsTimePointDao(historyMap);
            long timePoint = timePointDao.getLatestTimePoint(syncTask.getRule().getRuleId());
            syncTask.getStatus().setStartTime(timePoint);
            timePointDao.closeClient();
        }

        // The same tranThreadNum sizes the pool, both operator arrays and the finish-flag array,
        // so worker index i always owns slot i.
        pool = I2Executors.newFixedThreadPool(syncTask.getRule()
                .getTranThreadNum());

        syncTask.getStatus().addStatus(SyncTaskStatus.STATUS_TRANS_RUNNING);

        if (!syncTask.getRule().skipExistenceOrTargetNotExist()
                && syncTask.getRule().isNeedCompare()) {
            syncTask.getStatus().setStage(SyncTaskStatus.STAGE_TRANSFER_RUNNING);
        }

        logger.info(syncTask.getRule().getLogPrefix()
                + "tranThread to run, thread number="
                + syncTask.getRule().getTranThreadNum());

        DtoSqliteLogger.log(syncTask.getRule().getRuleId(), 2,
                "tranThread to run:" + syncTask.getStatus()
        );

        transfers = new DataOperator[syncTask.getRule().getTranThreadNum()];
        // Snapshot of the cumulative byte counter. The difference from the end value is what
        // tranBytesUpdate receives after the stage.
        long startTranBytes = syncTask.getStatus().getTranBytes().get();

        if (syncTask.getRule().getFileRecord() == 1) {
            // Called only for its effect when per-file logging is on; the returned map is not used
            // here.
            syncTask.getRule().getMapInstance();
        }

        // In compare mode the operators come from the rule's own storage configs. Otherwise every
        // slot uses the global SyncConfig destination. For FTP-download rules no downloader is
        // built and the transfer slot holds a source-side operator, which transferFileList drives
        // through download or blockDownload.
        if (syncTask.getRule().isNeedCompare()) {
            if (syncTask.getRule().getSrcStorConfig() != null && !syncTask.getRule().isFtpDownLoadType()) {
                downloaders = new DataOperator[syncTask.getRule()
                        .getTranThreadNum()];

                for (int i = 0; i < syncTask.getRule().getTranThreadNum(); i++) {
                    downloaders[i] = DataTransferFactory
                            .getDataOperator(syncTask.getRule()
                                    .getSrcStorConfig().getConfigMap());
                    downloaders[i].setSyncTask(syncTask);
                }
            }
            if (syncTask.getRule().getTargetStorConfig() != null) {
                for (int i = 0; i < syncTask.getRule().getTranThreadNum(); i++) {
                    transfers[i] = DataTransferFactory
                            .getDataOperator(syncTask.getRule()
                                    .getTargetStorConfig().getConfigMap());
                }
            }

            if (syncTask.getRule().isFtpDownLoadType()) {
                for (int i = 0; i < syncTask.getRule().getTranThreadNum(); i++) {
                    transfers[i] = DataTransferFactory
                            .getDataOperator(syncTask.getRule()
                                    .getSrcStorConfig().getConfigMap());
                    transfers[i].shutdown(true);
                }

            }

        } else {

            //当迁移目标时本机文件系统时 禁用ES
            if ("localfs".equals(SyncConfig.getInstance().getConfigByKey("destType"))) {
                esFlag = false;
                historyFlag = false;
            }
            for (int i = 0; i < syncTask.getRule().getTranThreadNum(); i++) {
                transfers[i] = DataTransferFactory.getDataOperator(SyncConfig
                        .getConfigMap());
            }
        }

        if (transfers == null || transfers.length == 0) {
            logger.error(syncTask.getRule().getLogPrefix()
                    + "Can't find DataTransfer for dest storage:"
                    + SyncConfig.getInstance().getConfigByKey("destType"));
            return;
        }
        // Every slot must hold an operator by now, because setSyncTask is called on each one
        // without a null check.
        for (int i = 0; i < syncTask.getRule().getTranThreadNum(); i++) {
            transfers[i].setSyncTask(syncTask);
        }

        // Start of the measured interval that calculteRate receives in milliseconds once the stage
        // ends.
        long startTime = Instant.now().toEpochMilli();

        try {
            int nThread = syncTask.getRule().getTranThreadNum();
            int threadIdx = 0;
            // One flag per worker, set to TRUE only as that worker's last act. The coordinator
            // polls these flags and does not start the retry phase until all are TRUE.
            Boolean[] threadStatusArray = new Boolean[nThread];
            for (threadIdx = 0; threadIdx < nThread; threadIdx++) {
                threadStatusArray[threadIdx] = Boolean.FALSE;
            }

            for (threadIdx = 0; threadIdx < nThread; threadIdx++) {
                // Effectively final copy for the anonymous Runnable. It also fixes which transfers
                // and downloaders slot this worker reads and replaces.
                int currentIndex = threadIdx;
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        FileUtil.makeCompressThreadDir();
                        while (toRun) {
                            try {
                                // Returns null once toRun is false, or when no path is pending and
                                // the task's status low bit is clear. The worker then leaves its
                                // loop.
                                String theDirPath = getToTranDir();
                                if (theDirPath == null) {

                                    break;
                                }
                                DtoDir theDir = syncTask.getTransFileDao()
                                        .getDtoDirByPath(theDirPath);
                                // The path was listed but its record is gone, so it is released
                                // from the busy map without any work.
                                if (theDir == null) {
                                    transferringDirs.remove(theDirPath);
                                    continue;
                                }

                                // Keeps the full original set. transferFileList replaces theDir's
                                // list with only the succeeded files, and this reference is later
                                // used to work out which files were left undone after a stop.
                                Set<DtoFile> orgFileset = theDir.getFileList();
                                // failDir collects this directory's failed files for the retry
                                // store. Its path goes through the same getActualPathAndSetPage
                                // normalization that transferFileList applies to theDir when there
                                // is no downloader.
                                DtoDir failDir = new DtoDir(theDir.getDirPath());
                                failDir.setDestPath(theDir.getDestPath());
                                failDir.setDirPath(failDir.getActualPathAndSetPage());
                                DataOperator downloader = null;
                                DataOperator transfer = null;
                                if (transfers != null && transfers[currentIndex] != null) {
                                    transfer = transfers[currentIndex];
                                }

                                if (downloaders != null && downloaders[currentIndex] != null) {
                                    downloader = downloaders[currentIndex];
                                }

                                //s3同步acl开关，1代表开启，0代表关闭
                                if (bSyncAcl && downloader != null
                                        && (orgFileset == null || orgFileset.size() == 0)
                                        && transfer instanceof S3Operator
                                        && downloader instanceof S3Operator) {
                                    // Runs only for a directory with no files when both ends are
                                    // S3 operators. The empty directory is recreated at the
                                    // destination from the source descriptor, using the last path
                                    // segment as the name. For example, "a/b/c" gives the name
                                    // "c".
                                    String destDir = theDir.getDestPath();
                                    String srcDir = theDir.getDirPath();
                                    DtoFile theFile = new DtoFile();
                                    String fileName = srcDir.substring(srcDir.lastIndexOf("/") + 1);
                                    theFile.setFilename(fileName);
                                    ObjectDescriptor descriptor = ((S3Operator) downloader)
                                            .getBaseDescriptor(srcDir, theFile);

                                    if (transfer != null) {
                                        ((S3Operator) transfer).createEmptyDir(descriptor, destDir);
                                    }
                                }
                                transferFileList(theDir, downloader, transfer,
                                        failDir, false, currentIndex);
                                boolean mappingSave = false;
                                // On a user stop, failed files are not kept for retry, and the
                                // retry counter is lowered by their number so it matches the retry
                                // store. Clearing toRun ends this worker and, through the volatile
                                // field, every other worker after its current step.
                                if (syncTask.getStatus().getStopReason() == SyncTaskStatus.STOP_REASON_STOPBYUSER) {
                                    if (failDir.getFileList().size() > 0) {
                                        syncTask.getStatus().retryCountDec(failDir.getFileList()
                                                .size());
                                        failDir.getFileList().clear();
                                    }
                                    toRun = false;
                                }

                                // Snapshot of the succeeded files taken before the mapping calls.
                                // It is put back on theDir below if a user stop is recorded.
                                Set<DtoFile> currentFileset = new TreeSet<DtoFile>();
                                currentFileset.addAll(theDir.getFileList());
                                theDir.setDirPath(theDir.getActualPathAndSetPage());
                                // Per-path lock from LockUtils held around the mapping and retry
                                // writes for this directory. It is released in finally so a
                                // throwing DAO cannot leave it held.
                                Lock lock = LockUtils.buildLock(theDir.getDirPath());
                                lock.lock();
                                try {
                                    // With succeeded files, the Application table is updated
                                    // first. Only outside compare mode is the file mapping then
                                    // merged. With no succeeded files, the Application update is
                                    // skipped but the mapping is still merged outside compare
                                    // mode. Any failure records STOP_REASON_EXCEPTION and clears
                                    // toRun, and mappingSave stays false.
                                    if (theDir.getFileList() != null && !theDir.getFileList().isEmpty()) {
                                        if (AppDBOperator.updateMapping(syncTask.getRule(), theDir)) {
                                            if (!syncTask.getRule().isNeedCompare() &&
                                                    !syncTask.getFileMappingDao().saveOrMerge(
                                                            theDir, true)) {
                                                logger.error(syncTask.getRule().getLogPrefix()
                                                        + "Failed to save mapping for "
                                                        + theDir.getDirPath()
                                                );
                                                syncTask.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);
                                                toRun = false;
                                            } else {
                                                mappingSave = true;
                                            }
                                        } else {
                                            logger.error(syncTask.getRule().getLogPrefix()
                                                    + "Failed to update Application table for "
                                                    + theDir.getDirPath()
                                            );
                                            syncTask.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);
                                            toRun = false;
                                        }
                                    } else {
                                        if (!syncTask.getRule().isNeedCompare()
                                                && !syncTask.getFileMappingDao().saveOrMerge(
                                                        theDir, true)) {
                                            logger.error(syncTask.getRule().getLogPrefix()
                                                    + "Failed to save mapping for "
                                                    + theDir.getDirPath()
                                            );
                                            syncTask.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);
                                            toRun = false;
                                        } else {
                                            mappingSave = true;
                                        }
                                    }
                                    // Failed files are merged into the retry store under the same
                                    // lock. The coordinator's retry phase drains that store once
                                    // all workers finish.
                                    if (failDir.getFileList() != null && !failDir.getFileList().isEmpty()) {
                                        if (!syncTask.getRetryDao().saveOrMerge(failDir, true)) {
                                            logger.error(syncTask.getRule().getLogPrefix()
                                                    + "Failed to save tran fail dir for "
                                                    + theDir.getDirPath()
                                            );
                                            syncTask.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);
                                            toRun = false;
                                        }
                                    }
                                } finally {
                                    lock.unlock();
                                }

                                if (syncTask.getStatus().getStopReason() == SyncTaskStatus.STOP_REASON_STOPBYUSER) {
                                    theDir.setFileList(currentFileset);
                                }

                                theDir.setDirPathForSkipExistence(theDir.getPage());
                                // The pending-transfer entry changes only after the mapping was
                                // saved. If stopped, unfinished = original minus succeeded is
                                // written back so a later run resumes; for example {a,b,c} with
                                // {a} done leaves {b,c}. With nothing originally listed, the entry
                                // is deleted. While running, the entry is deleted, and a failed
                                // delete stops the task.
                                if (mappingSave) {
                                    if (!toRun) {
                                        if (orgFileset != null
                                                && !orgFileset.isEmpty()) {
                                            orgFileset.removeAll(theDir.getFileList());
                                            theDir.setFileList(orgFileset);
                                            syncTask.getTransFileDao()
                                                    .saveOrUpdate(theDir, true);
                                        } else {
                                            syncTask.getTransFileDao()
                                                    .deleteByPath(
                                                            theDir.getDirPath()
                                                    );
                                        }
                                    } else {
                                        if (!syncTask.getTransFileDao().deleteByPath(
                                                theDir.getDirPath())) {
                                            logger.error(syncTask.getRule()
                                                    .getLogPrefix()
                                                    + "Failed to delete tran dir for "
                                                    + theDir.getDirPath());
                                            syncTask.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);
                                            toRun = false;
                                        }
                                    }
                                }

                                // Status is persisted after every directory. The path is released
                                // from the busy map only after its store entry is deleted or
                                // rewritten, so no other worker can take it from a listing that
                                // still shows the old entry.
                                DtoSqliteLogger.save_status(syncTask.getRule().getRuleId(), syncTask.getStatus());
                                transferringDirs.remove(theDirPath);
                            } catch (Exception e) {
                                logger.error(syncTask.getRule().getLogPrefix()
                                        + I2ExceptionUtils.filterExceptionMsg(e, TranThread.class.getName()));
                            }
                        }
                        // Set after the loop ends, whatever the cause, so the coordinator's wait
                        // completes in every case where the loop exits.
                        threadStatusArray[currentIndex] = Boolean.TRUE;
                        FileUtil.delCompressThreadDir();
                    }
                });
            }

            boolean finished = true;

            // The coordinator checks the flags once per second and sleeps in between. The retry
            // phase below runs on this thread once all workers have finished.
            while (true) {
                finished = true;
                for (int i = 0; i < nThread; i++) {
                    if (threadStatusArray[i].equals(Boolean.FALSE)) {
                        finished = false;
                        break;
                    }
                }
                // shutdown is called only if toRun is still true, since a stop through setToRun
                // has already called it. closeClient is called for every operator in either case.
                if (finished) {
                    if (transfers != null) {
                        for (DataOperator transfer : transfers) {
                            if (toRun) {
                                transfer.shutdown();
                            }
                            transfer.closeClient();
                        }
                    }
                    if (downloaders != null) {
                        for (DataOperator downloader : downloaders) {
                            if (toRun) {
                                downloader.shutdown();
                            }
                            downloader.closeClient();
                        }
                    }

                    // The retry phase uses one newly built pair, chosen by the same config rules
                    // as the worker setup. Index 0 is passed to transferFileList, but that index
                    // is only used when isFailedList is false.
                    DataOperator downloader = null, transfer = null;
                    if (syncTask.getRule().isNeedCompare()) {
                        if (syncTask.getRule().getSrcStorConfig() != null && !syncTask.getRule().isFtpDownLoadType()) {
                            downloader = DataTransferFactory
                                    .getDataOperator(syncTask.getRule()
                                            .getSrcStorConfig().getConfigMap());
                        }
                        if (syncTask.getRule().getTargetStorConfig() != null) {
                            transfer = DataTransferFactory
                                    .getDataOperator(syncTask.getRule()
                                            .getTargetStorConfig().getConfigMap());
                        }

                        if (syncTask.getRule().isFtpDownLoadType()) {
                            transfer = DataTransferFactory
                                    .getDataOperator(syncTask.getRule()
                                            .getSrcStorConfig().getConfigMap());
                            transfer.shutdown(true);
                        }

                    } else {
                        transfer = DataTransferFactory
                                .getDataOperator(SyncConfig.getConfigMap());
                    }

                    // A missing transfer throws here. The outer catch turns it into
                    // STOP_REASON_EXCEPTION.
                    if (transfer == null) {
                        throw new NullPointerException();
                    }

                    transfer.setSyncTask(syncTask);
                    if (null != downloader) {
                        downloader.setSyncTask(syncTask);
                    }

                    List<String> retryDirPathList = null;
                    Set<DtoFile> tranList = null;
                    while (true) {
                        // Takes up to 1000 retry directories per round. Each one is deleted from
                        // the retry store as it is handled, so the next round reads new entries.
                        // The loop ends when the store is empty or toRun is false.
                        retryDirPathList = syncTask.getRetryDao().getDirPathList(1000);
                        if (null == retryDirPathList || retryDirPathList.isEmpty()) {
                            break;
                        }

                        for (String dirPath : retryDirPathList) {
                            DtoDir theDir = syncTask.getRetryDao().getDtoDirByPath(dirPath);

                            tranList = null;
                            Set<DtoFile> retryList = new TreeSet<DtoFile>();
                            // Outside compare mode each local file is re-scanned against its
                            // mapping record with ScanThread.scanFile. New or changed files are
                            // queued for transfer. Unchanged files count as skipped and lower the
                            // retry counter. Any other result keeps the file on the retry list,
                            // which ends in the fail store.
                            if (!syncTask.getRule().isNeedCompare()){
                                DtoDir dtoDir = syncTask.getFileMappingDao().getDtoDirByPath(theDir.getDirPath());
                                Map<String, DtoFile> fileMap = null;
                                if(dtoDir==null){
                                    fileMap = new HashMap<String, DtoFile>();
                                }else{
                                    fileMap = dtoDir.getFileMap();
                                }
                                Iterator<DtoFile> iter = theDir.getFileList().iterator();
                                DtoFile dtoFile = null,retryFile = null;
                                File file;
                                int r = 0;
                                tranList = new TreeSet<DtoFile>();
                                while (iter.hasNext()) {
                                    retryFile = iter.next();
                                    // fileMap is empty when the directory has no mapping record,
                                    // so dtoFile is null and scanFile compares against nothing.
                                    dtoFile = fileMap.get(retryFile.getFilename());
                                    file = new File(retryFile.getFullPath(theDir.getDirPath()));
                                    if(file.exists()) {
                                        DtoFile newDtoFile = new DtoFile(file.getName(), file.length(),
                                                file.lastModified(), retryFile.getCtime());
                                        r = ScanThread.scanFile(newDtoFile, file.getPath(), dtoFile, syncTask,false);
                                        if (r == Constants.ERROR_FILE_NEW) {
                                            tranList.add(newDtoFile);
                                            syncTask.getStatus().missFileCountInc();
                                        } else if (r == Constants.ERROR_FILE_UPDATE) {
                                            tranList.add(newDtoFile);
                                            syncTask.getStatus().diffFileCountInc();
                                        } else if (r == Constants.ERROR_FILE_SAME) {
                                            syncTask.getStatus().skipFileCountInc();
                                            syncTask.getStatus().retryCountDec(1L);
                                        } else {
                                            retryList.add(newDtoFile);
                                        }
                                    } else {
                                        // java.io.File reports a length and lastModified of 0 for
                                        // a missing file, so the entry carries zeros and goes
                                        // straight to the retry list.
                                        DtoFile newDtoFile = new DtoFile(file.getName(), file.length(),
                                                file.lastModified());
                                        retryList.add(newDtoFile);
                                    }
                                }
                            }else {
                                // In compare mode the retry list is sent as stored, without
                                // re-checking the source.
                                tranList = theDir.getFileList();
                            }
                            // The retry entry is removed before sending. Files that still fail are
                            // written to the fail store, or back to the pending store on a user
                            // stop, and are never looped through retry again.
                            if (!syncTask.getRetryDao().deleteByPath(theDir.getDirPath())) {
                                logger.error(syncTask.getRule()
                                        .getLogPrefix()
                                        + "Failed to delete retry for "
                                        + theDir.getDirPath()
                                );
                                toRun = false;
                            }

                            // Files are sent one at a time: theDir's list becomes a single-element
                            // set. After the call it holds the file only on success, and failDir
                            // holds it only on failure. If both are empty and toRun is false, the
                            // send loop stopped before the file, so it goes back to the retry
                            // list.
                            if (!tranList.isEmpty()) {
                                DtoDir failDir = new DtoDir();
                                failDir.setDirPath(theDir.getDirPath());
                                Set<DtoFile> tempTranList = new TreeSet<DtoFile>();
                                for (DtoFile tmpFile : tranList) {
                                    tempTranList.clear();
                                    tempTranList.add(tmpFile);
                                    theDir.setFileList(tempTranList);
                                    transferFileList(theDir, downloader, transfer,
                                            failDir, true, 0);
                                    if (!toRun && theDir.getFileList().isEmpty()
                                            && failDir.getFileList().isEmpty()) {
                                        retryList.add(tmpFile);
                                    }

                                    // On success the Application table is updated and the mapping
                                    // is merged in both modes, unlike the worker phase, which
                                    // merges it only outside compare mode. An Application-table
                                    // failure puts the file back on the retry list and ends the
                                    // phase.
                                    if (!theDir.getFileList().isEmpty()) {
                                        if (AppDBOperator.updateMapping(syncTask.getRule(), theDir)) {
                                            if (!syncTask.getFileMappingDao()
                                                    .saveOrMerge(theDir, true)) {
                                                logger.error(syncTask.getRule()
                                                        .getLogPrefix()
                                                        + "Failed to save mapping for "
                                                        + theDir.getDirPath()
                                                );
                                                toRun = false;
                                            }
                                        } else {
                                            retryList.addAll(theDir.getFileList());
                                            logger.error(syncTask.getRule().getLogPrefix()
                                                    + "Failed to update Application table for "
                                                    + theDir.getDirPath()
                                            );
                                            toRun = false;
                                        }
                                    }

                                    // A failed file goes to the retry list and the operators are
                                    // closed and rebuilt, so the next file starts with new
                                    // clients. The rebuild follows the same config rules as the
                                    // initial setup.
                                    if (failDir.getFileList() != null
                                            && !failDir.getFileList().isEmpty()) {
                                        retryList.addAll(failDir.getFileList());
                                        if (syncTask.getRule().isNeedCompare()) {
                                            if (syncTask.getRule().getTargetStorConfig() != null) {
                                                transfer.closeClient();
                                                transfer = DataTransferFactory
                                                        .getDataOperator(syncTask
                                                                .getRule()
                                                                .getTargetStorConfig()
                                                                .getConfigMap());
                                                transfer.setSyncTask(syncTask);
                                            }
                                            if (syncTask.getRule().isFtpDownLoadType()) {
                                                transfer = DataTransferFactory
                                                        .getDataOperator(syncTask
                                                                .getRule()
                                                                .getSrcStorConfig()
                                                                .getConfigMap());
                                                transfer.shutdown(true);
                                                transfer.setSyncTask(syncTask);
                                            }

                                            if (syncTask.getRule().getSrcStorConfig() != null && !syncTask.getRule().isFtpDownLoadType()) {
                                                if (downloader != null) {
                                                    downloader.closeClient();
                                                }
                                                downloader = DataTransferFactory
                                                        .getDataOperator(syncTask
                                                                .getRule()
                                                                .getSrcStorConfig()
                                                                .getConfigMap());
                                                downloader.setSyncTask(syncTask);
                                            }

                                        } else {
                                            transfer.closeClient();
                                            transfer = DataTransferFactory
                                                    .getDataOperator(SyncConfig
                                                            .getConfigMap());
                                            transfer.setSyncTask(syncTask);
                                        }
                                    }
                                }
                            }

                            // On a user stop the leftovers return to the pending-transfer store,
                            // and the retry counter is lowered by their number. Otherwise they are
                            // merged into the fail store, which later marks the run as ended by
                            // exception.
                            if (!retryList.isEmpty()) {
                                theDir.setFileList(retryList);
                                if (!theDir.getFileList().isEmpty()) {
                                    if (!toRun && syncTask.getStatus().getStopReason() == SyncTaskStatus.STOP_REASON_STOPBYUSER) {
                                        if (!syncTask.getTransFileDao().saveOrMerge(theDir, true)) {
                                            logger.error(syncTask.getRule().getLogPrefix()
                                                    + "Failed to save tran for "
                                                    + theDir.getDirPath()
                                            );
                                            toRun = false;
                                        }
                                        syncTask.getStatus().retryCountDec(theDir.getFileList().size());
                                    } else {

                                        if (!syncTask.getFailDao().saveOrMerge(theDir, true)) {
                                            logger.error(syncTask.getRule().getLogPrefix()
                                                    + "Failed to save fail for "
                                                    + theDir.getDirPath()
                                            );
                                            toRun = false;
                                        }
                                    }
                                }

                            }
                            // Status is persisted after each retry directory, whether or not
                            // anything was sent.
                            DtoSqliteLogger.save_status(syncTask.getRule().getRuleId(), syncTask.getStatus());
                        }
                        if (!toRun) {
                            break;
                        }
                    }

                    // Shuts down only the last pair used. Any pair replaced after a failure was
                    // already closed when it was rebuilt.
                    if (downloader != null) {
                        downloader.shutdown();
                    }
                    if (transfer != null) {
                        transfer.shutdown(false);
                    }

                    // The finished stage is set only when no exception and no user stop has been
                    // recorded. Otherwise the stage stays at transfer running.
                    if (syncTask.getStatus().getStopReason() != SyncTaskStatus.STOP_REASON_EXCEPTION &&
                            syncTask.getStatus().getStopReason() != SyncTaskStatus.STOP_REASON_STOPBYUSER) {
                        syncTask.getStatus().setStage(SyncTaskStatus.STAGE_TRANSFER_FINISHED);
                    }
                    break;
                }
                TimeUnit.SECONDS.sleep(1);
            }

        } catch (Exception e) {
            logger.error(syncTask.getRule().getLogPrefix()
                    + I2ExceptionUtils.filterExceptionMsg(e, TranThread.class.getName()));
            syncTask.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);
            toRun = false;
        }

        // Any entry left in the fail store marks the run as ended by exception, even if every step
        // above succeeded. A user stop keeps its own reason.
        if (syncTask.getStatus().getStopReason() != SyncTaskStatus.STOP_REASON_STOPBYUSER
                && syncTask.getFailDao().getCount() > 0) {
            syncTask.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);
        }
        logger.info(syncTask.getRule().getLogPrefix() + " add license bytes {}, startTranBytes={}, endBytes={},",
                syncTask.getStatus().getTranBytes().get() - startTranBytes,
                startTranBytes,
                syncTask.getStatus().getTranBytes().get()
        );

        // Only this run's bytes are passed on. For example, a counter going from 1000 to 5000
        // gives tranBytesUpdate 4000.
        syncTask.tranBytesUpdate(syncTask.getStatus().getTranBytes().get()
                - startTranBytes);
        syncTask.getStatus().removeStatus(SyncTaskStatus.STATUS_TRANS_RUNNING);
        logger.info(syncTask.getRule().getLogPrefix()
                + "tranThread stopped");
        logger.info(syncTask.getRule().getLogPrefix() + "filemapping count="
                + syncTask.getFileMappingDao().getCount());
        logger.info(syncTask.getRule().getLogPrefix() + "tran count="
                + syncTask.getTransFileDao().getCount());
        logger.info(syncTask.getRule().getLogPrefix() + "retry count="
                + syncTask.getRetryDao().getCount());
        logger.info(syncTask.getRule().getLogPrefix() + "Status="
                + syncTask.getStatus());
        // All workers have already set their flags when this point is reached through the normal
        // path, so shutdown only releases idle pool threads.
        pool.shutdown();
        pool = null;

        DtoSqliteLogger.log(syncTask.getRule().getRuleId(), 2, "tranThread stopped:" +
                syncTask.getStatus()
        );
        DtoSqliteLogger.rule_status(syncTask.getRule().getRuleId(), syncTask.getStatus());
        // The elapsed time covers operator setup, all workers and the retry phase.
        syncTask.getStatus().calculteRate(Instant.now().toEpochMilli() - startTime);

        if (!syncTask.getRule().isNeedCompare()) {
            syncTask.uploadResultToCc();
        }

        // Per-file log records are written on a separate thread, so run returns without waiting
        // for them. This only happens outside compare mode with file recording on and at least one
        // record collected.
        if (!syncTask.getRule().isNeedCompare() &&
                syncTask.getRule().getFileRecord() == 1 && syncTask.getRule().getMapInstance() != null &&
                syncTask.getRule().getMapInstance().size() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    syncTask.getRule().fileLogRecording();
                }
            }).start();
        }

    }

    /**
     * Sends each file of tranDir and sorts the outcomes. Afterwards tranDir holds the succeeded
     * files and the first-pass ones skipped because they already exist locally, failedDir holds
     * the failed ones, and in compare mode files new at the target go to the new-file store. ES
     * and history clients are opened per call and closed at the end. isFailedList chooses retry
     * behavior, and currentIndex names the caller's operator slot.
     */
    private void transferFileList(DtoDir tranDir, DataOperator downloader,
                                  DataOperator transfer, DtoDir failedDir, boolean isFailedList, int currentIndex)
            throws Exception {
        Set<DtoFile> failList = new TreeSet<DtoFile>();
        Set<DtoFile> tranList = new TreeSet<DtoFile>();
        Set<DtoFile> newFileSet = new HashSet<DtoFile>();
        // Without a downloader the path is normalized before use. With one, the caller's path is
        // kept, and the source lookup uses getDirPathForSkipExistence instead.
        if (null == downloader) {
            tranDir.setDirPath(tranDir.getActualPathAndSetPage());
        }

        EsBackUpRecordDao esManager = null;
        EsBackUpHistoryDao historyDao = null;
        // ES path ids and history path ids are looked up at the first successful file and then
        // reused for the rest of the directory, since the source and destination paths are fixed
        // for the call.
        long srcId = 0L, destId = 0L;
        String srcPathId = "",destPathId = "";


        // Shared by every history record in this call. run sets it from the latest ES time point
        // when the status start time was 0.
        long timePoint = syncTask.getStatus().getStartTime();

        if (esFlag) {
            esManager = new EsBackUpRecordDao(esMap);
            esManager.init(false);
        }

        if (historyFlag) {
            historyDao = new EsBackUpHistoryDao(historyMap);
            historyDao.init(false,tranDir.getDirPath());
        }

        // Computed once per directory and passed into each per-file archive check.
        boolean archiveDirFlag = syncTask.getRule().isArchiveDir(tranDir.getDirPath());

        int mappingId = 0;
        int destMappingId = 0;
        // Outside compare mode, an existing destination directory sets the rule's target-exist
        // flag. Nothing here sets it back to false, and it decides whether skipped only-archive
        // files count as new.
        if (!syncTask.getRule().isNeedCompare() && transfer.doesDirExistObj(tranDir.getDestPath())) {
            syncTask.getRule().setTargetExistFlag(true);
        }

        for (DtoFile theFile : tranDir.getFileList()) {
            // Checked before every file. Files after a stop appear in neither the success list nor
            // the fail list, and callers treat that as unfinished work.
            if (!toRun) {
                break;
            }

            FileLogRecord fileLogRecord = null;
            long startTranTime = 0;
            if (syncTask.getRule().getFileRecord() == 1) {
                startTranTime = Instant.now().toEpochMilli();
                fileLogRecord = new FileLogRecord();

                fileLogRecord.getSrcFileMessage().put("srcModifyTime", String.valueOf(theFile.getMtime()));
                fileLogRecord.getSrcFileMessage().put("srcFileSize", String.valueOf(theFile.getFilesize()));
                // With a source storage, record its etag instead of a local MD5
                if (downloader != null) {
                    fileLogRecord.getSrcFileMessage().put("srcEtag", String.valueOf(theFile.getChecksum()));
                } else {
                    fileLogRecord.getSrcFileMessage().put("srcMD5",
                            String.valueOf(FileUtil.getFileMD5(tranDir.getDirPath() +
                                    File.separator + theFile.getFilename())));
                }
            }

            // The comparison is strictly greater than. A big file in the first pass is not sent by
            // either branch unless the rule is FTP-download. It keeps ERROR_UPLOAD_FILE, lands in
            // the fail list and is sent in the single-threaded retry phase; for example, a 200 MB
            // file with a 100 MB limit.
            boolean bigFileFlag = theFile.getFilesize() > transfer.bigFileSize ? true : false;

            // An archive flag already set on the file is kept. Otherwise the rule's time and name
            // tests decide, together with the directory-level result.
            if (!theFile.isArchiveFlag() && syncTask.getRule()
                    .isArchiveFile(theFile.getCtime(), theFile.getMtime(),
                            theFile.getAtime(), theFile.getFilename(),
                            archiveDirFlag
                    )
            ) {
                theFile.setArchiveFlag(true);
            }

            // In only-archive mode, non-archive files are counted as skipped bytes and never sent
            // or added to tranList. They are recorded as new only while the target directory is
            // not known to exist.
            if (syncTask.getRule().isOnlyArchive() && !theFile.isArchiveFlag()) {
                syncTask.getStatus().skipBytesAdd(theFile.getFilesize());
                if (!syncTask.getRule().isTargetExistFlag()) {
                    newFileSet.add(theFile);
                }
                continue;
            }

            // Archive copies get the current date appended. With saveArchiveAttrsByName on a
            // target without user metadata, "#&#" separates the name, the mtime and the Base64
            // source directory. The "/" characters of Base64 become "-" so the name does not read
            // as a path, giving "a.txt.<date>#&#<mtime>#&#<encoded>".
            if (theFile.isArchiveFlag()) {
                theFile.setAfterName(theFile.getFilename() + "."
                        + TimeUtil.getCurrentDate());

                if (!syncTask.getRule().isTargetSupportUserMeta()
                        && saveArchiveAttrsByName) {
                    theFile.setAfterName(theFile.getAfterName()
                            + "#&#" + theFile.getMtime()
                            + "#&#" + Encoder.GetInstance().EncodeBASE64(tranDir.getDirPath()).replace("/", "-")
                    );
                }
            } else {
                theFile.setAfterName(theFile.getFilename());
            }

            // dstPath is built before the case change below, so only afterName is converted to
            // upper or lower case.
            theFile.setDstPath(transfer.getDestFilePath(tranDir.getDestPath(), theFile.isArchiveFlag() ? theFile.getAfterName() : theFile.getFilename()));
            //判断是否需要对目的端文件名变为大写/小写
            if (syncTask.getRule().isUpperTargetName()) {
                theFile.setAfterName(theFile.getAfterName().toUpperCase());
            } else if (syncTask.getRule().isLowerTargetName()) {
                theFile.setAfterName(theFile.getAfterName().toLowerCase());
            }
            // Starts as a failure code, so any path that never reaches an upload, such as a
            // deferred big file or an exception, ends in the fail branch.
            int result = Constants.ERROR_UPLOAD_FILE;
            long compressFileLength = 0L;
            if (downloader != null) {
                try {
                    if (isFailedList || !bigFileFlag) {
                        if (syncTask.getRule().skipExistenceOrTargetNotExist()) {
                            // The existence test uses the original file name, not afterName. On
                            // the first pass an existing non-archive file is counted as skipped
                            // and dropped without joining tranList. An existing archive file is
                            // still sent.
                            if (transfer.doesObjectExist(transfer.getDestFilePath(tranDir.getDestPath(), theFile.getFilename()))
                                    && !isFailedList) {
                                syncTask.getStatus().skipFileCountAdd(1);
                                if (!theFile.isArchiveFlag()) {
                                    syncTask.getStatus().skipBytesAdd(theFile.getFilesize());
                                    continue;
                                }
                            } else {
                                // Here (isFailedList || !bigFileFlag) holds, so this test excludes
                                // only small files in the retry pass. Every other file missing at
                                // the target is recorded as new.
                                if (!isFailedList || bigFileFlag) {
                                    if (syncTask.getRule().skipExistence()) {
                                        syncTask.getStatus().missFileCountInc();
                                    }
                                    newFileSet.add(theFile);
                                }
                            }
                        }


                        // The source descriptor is resolved from the skip-existence form of the
                        // path, while upload receives the plain directory path.
                        String destPath = tranDir.getDirPathForSkipExistence();
                        ObjectDescriptor descriptor = downloader.getSourceDescriptor(
                                destPath, theFile);
                        syncTask.getStatus().setTranFile(theFile.getFullPath(tranDir.getDirPath()));
                        result = transfer.upload(descriptor, tranDir.getDirPath(), theFile);
                    }
                } catch (Exception e) {
                    logger.error(syncTask.getRule().getLogPrefix()
                            + I2ExceptionUtils.filterExceptionMsg(e, TranThread.class.getName()));
                }
            } else {
                try {
                    if (isFailedList || !bigFileFlag || syncTask.getRule().isFtpDownLoadType()) {
                        syncTask.getStatus().setTranFile(theFile.getFullPath(tranDir.getDirPath()));

                        if (!syncTask.getRule().isFtpDownLoadType()) {
                            //来源不是ftp才压缩
                            boolean compressFlag = (syncTask.getRule().getCompress() > 0 || syncTask.getRule().needEncrypt());
                            if (compressFlag && !theFile.isArchiveFlag()) {
                                String compressObjectFilename = FileUtil.getCompressedFilename(theFile.getDstPath());
                                // The existence test uses the compressed object name. A match on
                                // the first pass counts as skipped and the file joins tranList, so
                                // it is mapped as done without being sent.
                                if (syncTask.getRule().skipExistenceOrTargetNotExist()) {
                                    if (transfer.doesObjectExist(compressObjectFilename) &&
                                            (!isFailedList || bigFileFlag)) {
                                        syncTask.getStatus().skipFileCountAdd(1);
                                        syncTask.getStatus().skipBytesAdd(theFile.getFilesize());
                                        tranList.add(theFile);
                                        continue;
                                    } else {
                                        if (!isFailedList || bigFileFlag) {
                                            if (syncTask.getRule().skipExistence()) {
                                                syncTask.getStatus().missFileCountInc();
                                            }
                                            newFileSet.add(theFile);
                                        }
                                    }
                                }

                                // afterName and dstPath are taken from the compressed copy so
                                // mapping and records point at the stored object. The compressed
                                // file from compFile is uploaded instead of the source.
                                CompressFile compFile = FileUtil.compressFile(tranDir.getDirPath(), theFile, syncTask.getRule().getCompress(), syncTask.getRule().getCode());
                                theFile.setAfterName(compFile.getDtoFile().getFilename());
                                File file = new File(compFile.getDtoFile().getFullPath(compFile.getDirPath()));
                                compressFileLength = file.length();
                                theFile.setDstPath(compFile.getDtoFile().getDstPath());
                                result = transfer.upload(compFile.getDirPath(), compFile.getDtoFile());
                            } else {
                                // This branch covers archive files and rules with neither
                                // compression nor encryption. The compressed name is still used
                                // for the existence test whenever the flag is set, and an existing
                                // archive file is counted as skipped but still sent.
                                String dsFileName = transfer.getDestFilePath(tranDir.getDestPath(), theFile.getFilename());
                                if (compressFlag) {
                                    dsFileName = FileUtil.getCompressedFilename(dsFileName);
                                }

                                if (syncTask.getRule().skipExistenceOrTargetNotExist()) {
                                    if (transfer.doesObjectExist(dsFileName) &&
                                            (!isFailedList || bigFileFlag)) {
                                        syncTask.getStatus().skipFileCountAdd(1);
                                        if (!theFile.isArchiveFlag()) {
                                            syncTask.getStatus().skipBytesAdd(theFile.getFilesize());
                                            tranList.add(theFile);
                                            continue;
                                        }
                                    } else {
                                        if (!isFailedList || bigFileFlag) {
                                            if (syncTask.getRule().skipExistence()) {
                                                syncTask.getStatus().missFileCountInc();
                                            }
                                            newFileSet.add(theFile);
                                        }
                                    }
                                }
                                result = transfer.upload(tranDir.getDirPath(), theFile);
                            }
                        } else {
                            FtpFile ftpFile = null;
                            boolean flag = false;
                            // A local file at the destination is a partial or earlier download. It
                            // is resumed only when the partial-download record matches its name,
                            // directory and mtime and is not marked finished. Otherwise it is
                            // deleted and fetched from scratch.
                            String nativeFile = tranDir.getDestPath() + File.separator + theFile.getFilename();
                            File file = new File(nativeFile);
                            if (file.exists()) {
                                BasicFileAttributes attrs = getAttrs(nativeFile);
                                ftpFile = syncTask.getFtpFileMesDao().getEntity(tranDir.getDestPath(), theFile.getFilename(), attrs.lastModifiedTime().toMillis());
                                if (null == ftpFile || ftpFile.getFinish() == 1) {  //null不存在   1标识文件完全下载完成
                                    file.delete();
                                } else {
                                    flag = true;
                                }
                            }

                            // Only blockDownload receives the resume flag and record. The plain
                            // download always gets false.
                            if (0 == syncTask.getRule().getContinueFlag()) {
                                //断点续传
                                result = transfer.blockDownload(tranDir, theFile, flag, ftpFile);
                            } else {
                                //非断点续传
                                result = transfer.download(tranDir, theFile, false, ftpFile);
                            }
                        }
                    }
                } catch (Exception ex) {
                    logger.info("transfer file error,dirPath:{},fileName:{}", tranDir.getDirPath(), theFile.getFilename());
                    logger.error(syncTask.getRule().getLogPrefix()
                            + I2ExceptionUtils.filterExceptionMsg(ex, TranThread.class.getName()));
                }
            }

            //多版本管理
            if (result == 0 && historyFlag) {
                // The SQL backup record holds the file as JSON under the storage id of the active
                // destination config. If nothing is inserted, the file's size is taken off the
                // read-byte counter and the file is treated as failed.
                Map<String, String> map = syncTask.getRule().isNeedCompare() ?
                        syncTask.getRule().getTargetStorConfig().getConfigMap() :
                        SyncConfig.getConfigMap();
                int storageId = syncTask.getSqlBackupDao().getStorageId(map);
                if (syncTask.getSqlBackupDao().addBackupRecord(JSONObject.toJSONString(theFile), storageId) < 1) {
                    syncTask.getStatus().readBytesAdd(-theFile.getFilesize());
                    logger.error("backup message insert fail");
                    result = -1;
                }

                if (0 == result) {
                    BackupHistoryRecord historyRecord = new BackupHistoryRecord();

                    if (historyDao == null) {
                        throw new NullPointerException();
                    }

                    srcPathId = StringUtils.isBlank(srcPathId) ? historyDao.getPathMappingId(tranDir.getDirPath(), true) : srcPathId;
                    destPathId = StringUtils.isBlank(destPathId) ? historyDao.getPathMappingId(tranDir.getDestPath(), false) : destPathId;

                    historyRecord.setSrcPath(tranDir.getDirPath());
                    historyRecord.setSrcPathId(srcPathId);
                    historyRecord.setDestPath(tranDir.getDestPath());
                    historyRecord.setDestPathId(destPathId);
                    historyRecord.setFileName(theFile.getFilename());
                    historyRecord.setAfterName(theFile.getAfterName());
                    historyRecord.setDeleteTime(0L);
                    historyRecord.setLatestFlag(1);
                    String versionIds = null;
                    // versionIds joins mtime, size and the checksum when there is one. For
                    // example, mtime 1000, size 20 and checksum "abc" give "1000-20-abc"; without
                    // a checksum it is "1000-20".
                    if (StringUtils.isBlank(theFile.getChecksum())) {
                        versionIds = theFile.getMtime() + "-" + theFile.getFilesize();
                    } else {
                        versionIds = theFile.getMtime() + "-" + theFile.getFilesize()
                                + "-" + theFile.getChecksum();
                    }
                    historyRecord.setVersionIds(versionIds);
                    historyRecord.setBackupTimes(String.valueOf(timePoint));
                    historyRecord.setMinTime(timePoint);
                    historyRecord.setMaxTime(timePoint);
                    historyRecord.setDeleteTime(0L);
                    historyRecord.setLatestFlag(1);
                    if (historyDao == null) {
                        throw new NullPointerException();
                    }

                    // If the ES history insert fails, the record goes to the error table instead.
                    // The file fails only when that fallback also inserts nothing.
                    boolean addRecordFlag = historyDao.addHistoryRecord(historyRecord);
                    if (!addRecordFlag) {
                        // Fall back to the error record table
                        int errorRecordCount = syncTask.getEsHisProErrDao().addHistoryRecord(historyRecord);
                        if (errorRecordCount < 1) {
                            result = -1;
                        }
                    }
                }
            }

            // archive process
            if (0 == result && theFile.isArchiveFlag()) {
                // The local file is re-read before archiving. If its mtime changed since the scan,
                // the uploaded copy is deleted and the archive flag is dropped, but result stays
                // 0, so it counts as an ordinary transfer. Exceptions here are only logged and
                // leave result as it was.
                try {
                    Path path = Paths.get(tranDir.getDirPath() + File.separator + theFile.getFilename());
                    BasicFileAttributeView bv = Files.getFileAttributeView(path, BasicFileAttributeView.class);
                    BasicFileAttributes attrs = bv.readAttributes();

                    if (attrs.lastModifiedTime().toMillis() != theFile.getMtime()) {
                        logger.info("filename:{} modified before archive", theFile.getFilename());
                        theFile.setArchiveFlag(false);
                        transfer.delete(theFile.getDstPath());
                    } else {
                        // Both mapping ids are fetched at the first archived file and reused for
                        // the rest of the directory. The destination id is keyed by path and the
                        // target storage's uuid.
                        if (0 == mappingId) {
                            mappingId = syncTask.getPathMappingDao().getPathMappingId(tranDir.getDirPath());
                        }

                        if (0 == destMappingId) {
                            PathMapping mapping = new PathMapping();

                            mapping.setPath(tranDir.getDestPath());
                            mapping.setStoUuid(syncTask.getRule().getTargetStorConfig().getStoUuid());
                            destMappingId = syncTask.getPathMappingDao().getDestPathMappingId(mapping);
                        }

                        // archiveProcess records the archive and deletes the local source. If it
                        // fails, the uploaded object is removed and the file goes to the fail list
                        // with ERROR_ARCHIVE_RECORD_FAIL.
                        if (!archiveProcess(theFile, tranDir, mappingId, destMappingId)) {
                            // Roll back the upload; the file goes to retry
                            transfer.delete(theFile.getDstPath());
                            result = Constants.ERROR_ARCHIVE_RECORD_FAIL;
                        } else {
                            syncTask.getStatus().archiveFileCountInc();
                        }
                    }
                } catch (Exception ex) {
                    logger.error(I2ExceptionUtils.filterExceptionMsg(ex, TranThread.class.getName()));
                }
            }

            //记录到ES中
            if (0 == result && esFlag) {
                if (esManager == null) {
                    throw new NullPointerException();
                }
                // Path ids are looked up once per call and reused, since every file in the call
                // shares the same source and destination paths.
                srcId = 0 == srcId ? esManager.getPathMappingId(
                        tranDir.getDirPath()) : srcId;
                destId = 0 == destId ? esManager.getPathMappingId(
                        tranDir.getDestPath()) : destId;

                BackupRecord backupRecord = new BackupRecord();
                backupRecord.setCreateTime(theFile.getCtime());
                backupRecord.setModifyTime(theFile.getMtime());
                backupRecord.setSrcId(srcId);
                backupRecord.setDestId(destId);
                backupRecord.setBackupTime(Instant.now().toEpochMilli());
                backupRecord.setFileName(theFile.getFilename());
                backupRecord.setAfterName(theFile.getAfterName());

                if (esManager == null) {
                    throw new NullPointerException();
                }

                // A failed ES insert turns an otherwise complete transfer into a failure, so the
                // file is retried although the data is already at the destination.
                if (!esManager.insertDocument(backupRecord)) {
                    result = Constants.ERROR_ADD_BACKUP_RECORD_FAIL;
                }

            }
            if (0 == result) {
                syncTask.getStatus().tranFileCountInc();

                // Bytes are counted for files below bigFileSize, for any file when compress or
                // encrypt is enabled, and for big files sent to a FileSystemOperator, never for
                // FTP-download rules. A file exactly at bigFileSize counts only when compress or
                // encrypt is on.
                if ((theFile.getFilesize() < transfer.bigFileSize
                        || syncTask.getRule().isCompressOrEncryptEnabled()
                        || (theFile.getFilesize() > transfer.bigFileSize && transfer instanceof FileSystemOperator))
                        && !syncTask.getRule().isFtpDownLoadType()
                ) {
                    syncTask.getStatus().tranBytesAdd(theFile.getFilesize());
                }
                tranList.add(theFile);
                // Success in the retry pass cancels the increment made when the file first failed.
                if (isFailedList) {
                    syncTask.getStatus().retryCountDec(1L);
                }

                if (syncTask.getRule().getFileRecord() == 1) {
                    long endTranTime = Instant.now().toEpochMilli();
                    long tranTime = endTranTime - startTranTime;
                    if (fileLogRecord != null) {
                        fileLogRecord.setTranFinishTime(endTranTime);
                        fileLogRecord.setTranTime(tranTime);

                        // Destination size, mtime and etag are read back from the target using the
                        // original file name. The record is stored under the full source path.
                        DtoFile file = transfer.fileGet(tranDir.getDestPath() + "/" + theFile.getFilename());
                        fileLogRecord.getDestFileMessage().put("destModifyTime", String.valueOf(file.getMtime()));
                        fileLogRecord.getDestFileMessage().put("destFileSize", String.valueOf(file.getFilesize()));
                        fileLogRecord.getDestFileMessage().put("destEtag", file.getChecksum());

                        String fullFileName = tranDir.getDirPath() + File.separator + theFile.getFilename();
                        if (syncTask.getRule().getMapInstance() != null) {
                            syncTask.getRule().putFileLog(fullFileName, fileLogRecord);
                        }
                    } else {
                        throw new NullPointerException();
                    }
                }

                continue;
            } else {
                // Only first-pass failures raise the retry counter, because retry-pass files were
                // already counted. DOWN_PAUSE results touch neither the counter nor the fail list.
                if (!isFailedList && DOWN_PAUSE != result) {
                    syncTask.getStatus().retryCountInc();
                }

                if (DOWN_PAUSE != result) {
                    failList.add(theFile);
                }

                // On a stop, this undoes the miss count added earlier for a file that did not
                // complete.
                if (syncTask.getRule().skipExistence() && !toRun) {
                    syncTask.getStatus().missFileCountAdd(-1);
                }

                // After a first-pass failure the worker closes its operators and builds new ones
                // in its own slot. Both the array and the local variables are updated so later
                // files and directories use the new clients. In the retry pass the caller rebuilds
                // them instead.
                if (!isFailedList) {
                    transfer.closeClient();
                    if (syncTask.getRule().isNeedCompare()) {
                        if (syncTask.getRule().getTargetStorConfig() != null) {
                            transfers[currentIndex] = DataTransferFactory
                                    .getDataOperator(syncTask.getRule()
                                            .getTargetStorConfig()
                                            .getConfigMap());
                            transfers[currentIndex].setSyncTask(syncTask);
                        }
                        if (syncTask.getRule().isFtpDownLoadType()) {
                            transfers[currentIndex] = DataTransferFactory
                                    .getDataOperator(syncTask.getRule()
                                            .getSrcStorConfig().getConfigMap());
                            transfers[currentIndex].shutdown(true);
                            transfers[currentIndex].setSyncTask(syncTask);
                        }

                    } else {
                        transfers[currentIndex] = DataTransferFactory
                                .getDataOperator(SyncConfig.getConfigMap());
                        transfers[currentIndex].setSyncTask(syncTask);
                    }

                    transfer = transfers[currentIndex];

                    if (null != downloader) {
                        downloader.closeClient();
                        if (syncTask.getRule().isNeedCompare() && syncTask.getRule().getSrcStorConfig() != null
                                && !syncTask.getRule().isFtpDownLoadType()) {
                            downloaders[currentIndex] = DataTransferFactory
                                    .getDataOperator(syncTask.getRule()
                                            .getSrcStorConfig().getConfigMap());
                            downloaders[currentIndex].setSyncTask(syncTask);
                        }
                        downloader = downloaders[currentIndex];
                    }
                }
            }
        }

        if (esFlag && esManager != null) {
            esManager.closeClient();
        }

        if (historyFlag && historyDao != null) {
            historyDao.closeClient();
        }

        // The lists are swapped in only after the loop, so the caller's set is not changed while
        // it is being iterated.
        tranDir.setFileList(tranList);
        failedDir.setFileList(failList);
        // New-at-target files are saved only in compare mode, with merge flag false. A failed save
        // stops the task with an exception reason.
        if (newFileSet.size() > 0 && syncTask.getRule().isNeedCompare()) {
            DtoDir newDir = new DtoDir(tranDir.getDirPath(), tranDir.getDestPath());
            newDir.setFileList(newFileSet);
            if (!syncTask.getNewFileDao().saveOrMerge(newDir, false)) {
                logger.info(syncTask.getRule().getLogPrefix()
                        + "Failed to save new file list. Stop compare!");
                toRun = false;
                syncTask.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);
            }
        }

        // Without a downloader the path was normalized at entry. For a paged directory the
        // skip-existence form is restored so the caller sees the same path shape.
        if (null == downloader && tranDir.getPage() > 0) {
            tranDir.setDirPathForSkipExistence(tranDir.getPage());
        }

    }


    /**
     * Returns null for a missing path; otherwise reads the basic attributes through a
     * BasicFileAttributeView.
     */
    private BasicFileAttributes getAttrs(String pathStr) throws Exception {
        File file = new File(pathStr);

        if (!file.exists()) {
            return null;
        }

        Path path = Paths.get(pathStr);
        BasicFileAttributeView bv = Files.getFileAttributeView(path, BasicFileAttributeView.class);
        BasicFileAttributes attrs = bv.readAttributes();
        return attrs;
    }

    /**
     * Returns false without any write when either mapping id is below 1. The local file is deleted
     * only after the archive row is inserted, because && short-circuits. If the delete fails, the
     * inserted row is removed by id so no archive row is left for a file that still exists.
     */
    private boolean archiveProcess(DtoFile theFile, DtoDir tranDir, int mappingId, int destMappingId) throws Exception {
        ArchiveRecord record = new ArchiveRecord();
        if (mappingId < 1 || destMappingId < 1) {
            logger.info("get mappingId failed");
            return false;
        }

        record.setMappingId(mappingId);
        record.setDestMappingId(destMappingId);
        record.setFileName(theFile.getFilename());
        record.setFileDeleteTime(Instant.now().toEpochMilli());
        record.setFileCreateTime(theFile.getCtime());
        record.setFileModifyTime(theFile.getMtime());
        record.setAfterName(theFile.getAfterName());
        if (syncTask.getSqlArchiveDao().insert("", record)
                && FileUtil.deleteFile(tranDir.getDirPath() + File.separator + theFile.getFilename())) {
            return true;
        } else {
            if (record.getId() > 0) {
                syncTask.getSqlArchiveDao().deleteById("", record.getId());
            }
            return false;
        }
    }

    /**
     * Synchronized, so only one worker at a time reads or refills dirQueue and adds to the busy
     * map. While it sleeps waiting for work, the other workers wait on the monitor.
     */
    private synchronized String getToTranDir() throws InterruptedException {
        if (!toRun) {
            return null;
        }

        String theTranDirStr = null;
        // Serves the cached batch first and marks the path busy before returning, so a fresh
        // listing by another worker filters it out.
        if (dirQueue != null && !dirQueue.isEmpty()) {
            theTranDirStr = dirQueue.poll();
            transferringDirs.put(theTranDirStr, theTranDirStr);
            return theTranDirStr;
        }

        List<String> theList = null;
        int runStatus = 0;
        do {
            boolean needSleep = false;
            // Reads up to 1000 pending paths and drops busy ones. For example, with A, B and C
            // pending and A busy, the queue becomes [B, C]: this call returns B and the next
            // returns C.
            theList = this.syncTask.getTransFileDao().getDirPathList(1000);
            if (null != theList && !theList.isEmpty()) {
                Iterator<String> i = theList.iterator();
                while (i.hasNext()) {
                    String tmp = i.next();
                    if (transferringDirs.get(tmp) != null) {
                        i.remove();
                    }
                }
                if (theList.isEmpty()
                ) {
                    needSleep = true;
                } else {
                    break;
                }
            } else {
                needSleep = true;
            }
            // The low bit of the task status is read each round. While it is set and toRun holds,
            // an empty or fully busy listing waits one second and tries again. Once it is clear,
            // the method returns null and the worker ends.
            runStatus = syncTask.getStatus().getStatus();
            if (needSleep && toRun && (runStatus & 1) == 1) {
                TimeUnit.SECONDS.sleep(1);
            }
        } while (toRun && (runStatus & 1) == 1);

        if (theList != null && !theList.isEmpty()) {
            // The fair queue is sized exactly to the filtered list and filled from it, so it is
            // full at creation and only drains through poll.
            dirQueue = new ArrayBlockingQueue<String>(theList.size(), true,
                    theList);
            theTranDirStr = dirQueue.poll();
            transferringDirs.put(theTranDirStr, theTranDirStr);
            return theTranDirStr;
        }

        return null;
    }
}
