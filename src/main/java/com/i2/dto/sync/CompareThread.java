/*
 * Runs one sync task's scan, compare and transfer sequence and records the outcome. run() chooses
 * the path from the rule. It starts the source and target scanners, or the task's own scan thread.
 * Then a pool of compare workers pulls directory paths from the success-file DAO through the
 * synchronized getToCompareDir. Each worker loads the matching target listing and sorts every file
 * into new, diff, fail, same-archive or uncertain sets with dtoCompare, then saves those sets to
 * their DAOs. Huge target directories recorded in the task's big-dir map go through paged
 * processCompareBigDir instead. The volatile toRun flag is shared by every loop and stops them
 * all. Once the workers finish, cached target listings are written back, orphan handling and
 * transfer are started, and saveResult stores a CompareResult.
 */
package com.i2.dto.sync;

import com.i2.dto.dao.CompareDao;
import com.i2.dto.dao.DaoFactory;
import com.i2.dto.dao.DtoDaoProvider;
import com.i2.dto.dao.es.EsBackUpHistoryDao;
import com.i2.dto.model.CompareResult;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.util.DtoSqliteLogger;
import com.i2.util.EsConfig;
import com.i2.util.FileUtil;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.I2Executors;
import com.i2.util.LockUtils;
import com.i2.util.SystemConfig;

import java.io.File;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each instance is bound to one SyncTask and is meant to run once on its own thread; the compare
 * workers, the scan polling and the transfer waits all run inside that call and report through the
 * task's shared status object.
 */
public class CompareThread implements Runnable {
    private static final Logger logger = LogManager.getLogger(CompareThread.class.getName());
    /**
     * The task supplies the rule, the status counters and every DAO this class reads and writes.
     */
    private SyncTask task;
    /**
     * Starts false, so setToRun(true) must be called before run or no compare worker is started.
     * Any worker or save helper that hits a failure sets it false, which ends every loop checking
     * it.
     */
    private volatile boolean toRun = false;
    /**
     * Holds the current batch of directory paths handed out by getToCompareDir; it is replaced
     * whole when it runs empty, and is only touched inside that synchronized method.
     */
    private BlockingQueue<String> dirQueue = null;
    /**
     * Fixed pool of compare workers, created anew on each compare() call and shut down once every
     * worker has reported done.
     */
    private ExecutorService pool = null;
    /**
     * One data operator per worker, indexed by worker number, so workers never share an operator;
     * all of them are shut down together after compare.
     */
    DataOperator[] compOperators = null;
    /**
     * Last bandwidth value seen from the task status. Zero pauses the handing out of directories
     * until a non-zero value is read again.
     */
    private long bandwidth = Long.MAX_VALUE;
    /**
     * Epoch milliseconds of the last bandwidth check. Starting at zero makes the first
     * getToCompareDir call check at once.
     */
    private long bwCheckTime = 0;
    /**
     * Copied from the task status in milliseconds; saveResult divides it by 1000 and history
     * deletion passes it unchanged.
     */
    private long startTime = 0;
    /**
     * Rows per page when reading big-directory target entries; the config key compare_page_size
     * replaces the default of 500 when it is set.
     */
    private int bigDirPageSize = 500;

    /**
     * Paths handed to a worker and not yet finished. getToCompareDir drops them from each refill
     * so that no two workers get the same directory.
     */
    private final Map<String, String> comparingDirs = Collections.synchronizedMap(new HashMap<>());
    /**
     * Cache of target directory listings loaded through getObjDir, keyed by target path. compare()
     * writes each entry back to the object DAO and then clears it.
     */
    private final Map<String, DtoDir> objMap = new ConcurrentHashMap<String, DtoDir>();
    /**
     * Maps a target path to the source directory that was compared against it; deleteHistoryRecord
     * uses it to find the source path for history cleanup.
     */
    private final Map<String, String> targetMap = new ConcurrentHashMap<String, String>();

    public CompareThread(SyncTask task){
        this.task = task;
    }

    public SyncTask getTask() {
        return task;
    }

    public void setTask(SyncTask task) {
        this.task = task;
    }

    /**
     * Also used while running: false stops compare workers, tells scanners to stop and skips
     * transfer start.
     */
    public void setToRun(boolean toRun) {
        this.toRun = toRun;
    }

    /**
     * Steps run in this order: target existence check, scan, compare, orphan handling, transfer,
     * result save. When skip-existence applies or the target is missing, compare is skipped and
     * only scanning and waiting for transfer remain. Any exception clears scan resources and marks
     * the stop reason as exception. The final block always records the status and sets
     * STATUS_STOPPED.
     */
    @Override
    public void run() {
        try {
            // A non-numeric compare_page_size makes parseInt throw, which the outer catch turns
            // into an exception stop.
            String comparePageSize = SystemConfig.getInstance().getConfigByKey("compare_page_size");
            if (comparePageSize != null && !comparePageSize.isEmpty()) {
                bigDirPageSize = Integer.parseInt(comparePageSize);
            }
            startTime = task.getStatus().getStartTime();
            logger.info("{}CompareThread to run{}", task.getRule().getLogPrefix(), task.getStatus());
            logger.info("{}Compare maping:{}", task.getRule().getLogPrefix(), task.getRule().getDirMap());
            logger.info("{}Compare exclude mapping:{}", task.getRule().getLogPrefix(), task.getRule().getExMap());
            task.getStatus().addStatus(SyncTaskStatus.STATUS_SCAN_RUNNING);
            // The target flag is set when any one mapped target directory already exists; the loop
            // stops at the first hit. FTP download rules get the flag unconditionally.
            if(!task.getRule().isFtpDownLoadType()) {
                DataOperator targetOperator = DataTransferFactory.getDataOperator(task.getRule().getTargetStorConfig().getConfigMap());
                for (String targetPath : task.getRule().getDirMap().values()) {
                    if (targetOperator.doesDirExistObj(targetPath)) {
                        task.getRule().setTargetExistFlag(true);
                        break;
                    }
                }
                // The operator is only needed for this check, so it is shut down right away.
                targetOperator.shutdown();
            } else {
                // the FTP branch below scans the local target itself (scanFtpStorage)
                task.getRule().setTargetExistFlag(true);
            }
            // skipExistenceOrTargetNotExist reads the flag just set above, so the existence check
            // must come first.
            if(!task.getRule().skipExistenceOrTargetNotExist()) {
                if(!task.getRule().isFtpDownLoadType()) {
                    // The scan-running bit added above is cleared here because scanStorage sets
                    // its own status bits for the scanners it starts.
                    task.getStatus().removeStatus(SyncTaskStatus.STATUS_SCAN_RUNNING);
                    scanStorage();
                }else{
                    scanFtpStorage();
                }
                // compare() and orphanProcessing() return early themselves when the stage is
                // already compare-finished or transfer-running, which lets a resumed task go
                // straight to transfer.
                compare();
                if(!task.getRule().isFtpDownLoadType()) {
                    // Orphan handling renames the target listing collection, so it runs only after
                    // compare has written the remaining target entries back.
                    orphanProcessing();
                }
                // Scan resources are released only on a normal finish, before transfer starts.
                if(task.getStatus().getStopReason() == SyncTaskStatus.STOP_REASON_FINISH){
                    logger.info(task.getRule().getLogPrefix() + task.getStatus());
                    logger.info("{}***To clear scan resource...",  task.getRule().getLogPrefix());
                    task.clearScanResource();
                }
                // trans() blocks until the transfer thread clears STATUS_TRANS_RUNNING, so
                // saveResult below sees the final transfer counts.
                trans();
            }else {
                // A stage between directory-scan finished and transfer finished means an earlier
                // run already scanned; a mirror rule then only restarts transfer. Any other stage
                // rescans, and scanStorage may start transfer beside the scan.
                if(task.getStatus().getStage() >= SyncTaskStatus.STAGE_DIRSCAN_FINISHED && task.getStatus().getStage() < SyncTaskStatus.STAGE_TRANSFER_FINISHED) {
                    task.getStatus().removeStatus(SyncTaskStatus.STATUS_SCAN_RUNNING);
                    if (task.getRule().isMirrorRule()) {
                        task.startTranThread();
                        task.getStatus().addStatus(SyncTaskStatus.STATUS_TRANS_RUNNING);
                    }
                }else{
                    task.getStatus().removeStatus(SyncTaskStatus.STATUS_SCAN_RUNNING);
                    scanStorage();
                }
                // Waits for any transfer started above; it does nothing unless toRun is set and
                // the rule is a mirror rule.
                checkTranFinish();
            }
            // Results are saved even on a user stop, but the skip count is corrected only when the
            // stop reason is finish.
            saveResult();
            task.uploadResultToCc();
        } catch (Exception e) {
            task.clearScanResource();
            logger.error(task.getRule().getLogPrefix() + I2ExceptionUtils.filterExceptionMsg(e, CompareThread.class.getName()));
            task.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);
        }
        logger.info("{}***Compare Thread finished:{}",  task.getRule().getLogPrefix(), task.getStatus());
        // Recorded on every path, success or failure.
        DtoSqliteLogger.rule_status(task.getRule().getRuleId(),task.getStatus());
        // File log recording runs on its own thread so this thread can set the stopped status
        // without waiting for it.
        if(task.getRule().getFileRecord() == 1 ) {
            if(task.getRule().getMapInstance() != null && task.getRule().getMapInstance().size() > 0) {
                new Thread(() -> task.getRule().fileLogRecording()).start();
            }
        }
        // Set last, so a caller watching the status sees STOPPED only after results and logs are
        // written.
        task.getStatus().setStatus(SyncTaskStatus.STATUS_STOPPED);
    }



    /**
     * FTP download variant of the scan: an FtpScanThread and a ScanDirectoryThread run side by
     * side. This method polls them each second and returns when both have stopped. A stage at or
     * past directory-scan finished skips the whole scan.
     */
    public void scanFtpStorage() throws InterruptedException {
        if(task.getStatus().getStage() >= SyncTaskStatus.STAGE_DIRSCAN_FINISHED) {
            logger.info("{}Skip storage scan!", task.getRule().getLogPrefix());
            return;
        }
        // Both threads are built even when they are not started, so the polling loop below always
        // has objects to read.
        FtpScanThread ftpScanThread = new FtpScanThread(task);
        ScanDirectoryThread scanDirectoryThread = new ScanDirectoryThread(task);

        if(task.getStatus().getStage() < SyncTaskStatus.STAGE_DIRSCAN_FINISHED) {
            // The FTP scanner inherits the current toRun value, so it only runs when this thread
            // was started with toRun true.
            ftpScanThread.setToRun(toRun);
            new Thread(ftpScanThread).start();
            task.getStatus().addStatus(SyncTaskStatus.STATUS_SCAN_RUNNING);
            scanDirectoryThread.setToRun(true);
            new Thread(scanDirectoryThread).start();
        }
        int waitloop = 0;
        boolean srcFinished = false;
        boolean targetFinished = false;
        // The fixed first wait gives the threads time to start before their run flags are read.
        TimeUnit.SECONDS.sleep(5L);
        while (true) {
            srcFinished = false;
            targetFinished = false;
            waitloop = waitloop + 1;
            // The FTP scanner clearing its own run flag counts as finished; an exit code above 1
            // then means it failed, and the exception ends the scan.
            if (!ftpScanThread.toRun) {
                srcFinished = true;
            }
            if (srcFinished && ftpScanThread.getExitCode() > 1) {
                throw new RuntimeException("srcThread.exitCode=" + ftpScanThread.getExitCode());
            }
            // A stop request is passed on to the FTP scanner; the directory thread is left to stop
            // on its own.
            if (!toRun) {
                ftpScanThread.setToRun(false);
            }
            if(! scanDirectoryThread.isToRun()){
                targetFinished = true;
            }
            // The scan-running bit is cleared only once both threads have stopped; otherwise the
            // loop sleeps one second and checks again.
            if (srcFinished && targetFinished) {
                task.getStatus().removeStatus(SyncTaskStatus.STATUS_SCAN_RUNNING);
                logger.info("{}***Scan finished:{}", task.getRule().getLogPrefix(), task.getStatus());
                break;
            } else {
                TimeUnit.SECONDS.sleep(1L);
            }
            if(waitloop % 60 == 0){
                waitloop = 0;
            }

        }
    }

    /**
     * Scans source and target storage and waits for both. With no source config and the big-dir
     * algorithm, the task's scan thread (and a mirror transfer) are only started and the method
     * returns without waiting. Otherwise a StorageScanThread scans the source when a source config
     * exists, else the task's scan thread does. A second StorageScanThread lists the target into
     * the object DAO. Progress is copied into the status every second until both finish; any
     * scanner failure stops the other one and throws.
     */
    public void scanStorage()  throws InterruptedException{
        if(task.getStatus().getStage() >= SyncTaskStatus.STAGE_DIRSCAN_FINISHED) {
            logger.info("{} Skip storage scan!", task.getRule().getLogPrefix());
            return;
        }
        StorageScanThread srcThread = null;
        // This operator is created and given the task here but not used again within this method.
        DataOperator operator = DataTransferFactory.getDataOperator(task.getRule().getTargetStorConfig().getConfigMap());
        operator.setSyncTask(task);
        // Only branch that returns without a wait loop; the caller goes on to compare() while
        // scanning may still be running.
        if (task.getRule().getSrcStorConfig() == null && task.getRule().isAlgorithmForBigDir()) {
            if (task.getStatus().getStage() < SyncTaskStatus.STAGE_DIRSCAN_FINISHED) {
                task.startScanThread();
                task.getStatus().addStatus(SyncTaskStatus.STATUS_SCAN_RUNNING);
            }
            // As below: with a mirror rule and skip-existence, transfer runs beside the scan.
            if (task.getRule().skipExistenceOrTargetNotExist() && task.getRule().isMirrorRule()) {
                task.startTranThread();
                task.getStatus().addStatus(SyncTaskStatus.STATUS_TRANS_RUNNING);
            }
        } else {
            // A source config means the source is remote storage; its file list goes into the
            // success-file DAO that compare later reads from.
            if (task.getRule().getSrcStorConfig() != null) {
                task.getStatus().setStage(SyncTaskStatus.STAGE_DIRSCAN_RUNNING);
                task.getStatus().addStatus(SyncTaskStatus.STATUS_SCAN_RUNNING);
                srcThread = new StorageScanThread(task.getRule().getSrcStorConfig(), task);
                srcThread.setScanSource(true);
                srcThread.setScanFileDao(task.getSuccFileDao());
                srcThread.setToRun(true);
                new Thread(srcThread).start();
            } else {
                // Local source: the task's own scan thread fills the success DAO, and its end is
                // detected through the status bits in the loop below.
                if (task.getStatus().getStage() < SyncTaskStatus.STAGE_DIRSCAN_FINISHED) {
                    task.startScanThread();
                    task.getStatus().addStatus(SyncTaskStatus.STATUS_SCAN_RUNNING);
                }
            }
            // The target scan is skipped when existence checks are off, the target is missing or
            // storage scanning is disabled. setExitCodeNormal then makes the thread look done
            // without ever being started.
            StorageScanThread targetThread = new StorageScanThread(task.getRule().getTargetStorConfig(), task);
            if (task.getRule().skipExistenceOrTargetNotExist() || task.getRule().isNotScanStorage()) {
                targetThread.setExitCodeNormal();
            } else {
                task.getStatus().setStatus(SyncTaskStatus.STATUS_STORAGE_SCAN_RUNNING);
                targetThread.setScanSource(false);
                targetThread.setScanFileDao(task.getObjFileDao());
                targetThread.setToRun(true);
                new Thread(targetThread).start();
            }

            // With skip-existence on a mirror rule nothing needs comparing, so transfer starts at
            // once and runs beside the scan.
            if (task.getRule().skipExistenceOrTargetNotExist() && task.getRule().isMirrorRule()) {
                task.startTranThread();
            }

            int waitloop = 0;
            boolean srcFinished = false;
            boolean targetFinished = false;
            // The first wait lets the scanners start before their state is polled once per second.
            TimeUnit.SECONDS.sleep(5L);
            while (true) {
                srcFinished = false;
                targetFinished = false;
                waitloop = waitloop + 1;
                // srcThread is always set when a source config exists; the null check guards that
                // pairing before it is used.
                if (task.getRule().getSrcStorConfig() != null) {

                    if (srcThread == null) {
                        throw new NullPointerException();
                    }
                    // An exit code above 1 means the source scanner failed; the target scanner is
                    // told to stop before the exception so it does not keep running alone.
                    if (!srcThread.isRunning()) {
                        srcFinished = true;
                    }
                    if (srcThread.getExitCode() > 1) {
                        targetThread.setToRun(false);
                        throw new RuntimeException("srcThread.exitCode=" + srcThread.getExitCode());
                    }
                    // Source scan progress is copied into the task status on each pass so it can
                    // be seen while scanning.
                    task.getStatus().setScanFileCount(srcThread.getFileNum().get());
                    task.getStatus().setTotalBytes(srcThread.getScanBytes().get());
                    if (!toRun) {
                        srcThread.setToRun(false);
                    }


                } else {
                    // Without a remote source, the task's scan thread counts as finished once
                    // STATUS_SCAN_RUNNING is cleared from the status, and an exception stop reason
                    // counts as failure.
                    if ((task.getStatus().getStatus() & SyncTaskStatus.STATUS_SCAN_RUNNING) == 0) {
                        srcFinished = true;
                    }
                    if (task.getStatus().getStopReason() == SyncTaskStatus.STOP_REASON_EXCEPTION) {
                        targetThread.setToRun(false);
                        throw new RuntimeException("ScanThread Finished exceptionally");
                    }
                    if (!toRun) {
                        task.stopScanThread();
                    }
                }
                if (!targetThread.isRunning()) {
                    targetFinished = true;
                }

                // When the target does not exist, every scanned file is missing, so the miss count
                // follows the scan count on each pass. Example: 1200 files scanned so far gives
                // missFileCount 1200.
                if(!task.getRule().isTargetExistFlag() && task.getRule().isNeedCompare() && !task.getRule().skipExistence()) {
                    task.getStatus().setMissFileCount(task.getStatus().getScanFileCount());
                }
                task.getStatus().setObjFileCount(targetThread.getFileNum().get());
                // A target scanner failure stops whichever source scanner is in use, then throws
                // so run() records an exception stop.
                if (targetThread.getExitCode() > 1) {
                    if (task.getRule().getSrcStorConfig() != null) {
                        if (srcThread == null) {
                            throw new NullPointerException();
                        }
                        srcThread.setToRun(false);
                    } else {
                        task.stopScanThread();
                    }
                    throw new RuntimeException("targetThread.exitCode=" + targetThread.getExitCode());
                }
                if (!toRun) {
                    targetThread.setToRun(false);
                }
                // Only when both sides are done are the two scan bits cleared and the loop left.
                if (srcFinished && targetFinished) {
                    task.getStatus().removeStatus(SyncTaskStatus.STATUS_SCAN_RUNNING);
                    task.getStatus().removeStatus(SyncTaskStatus.STATUS_STORAGE_SCAN_RUNNING);
                    // For a mirror rule with toRun set, the stage first becomes transfer-running
                    // and is then overwritten by the next check with directory-scan finished, so
                    // the stage that remains is always DIRSCAN_FINISHED. Non-mirror rules leave
                    // the stage unchanged.
                    if(task.getRule().isMirrorRule() && task.getRule().skipExistenceOrTargetNotExist() && toRun){
                        task.getStatus().setStage(SyncTaskStatus.STAGE_TRANSFER_RUNNING);
                    }
                    if(task.getRule().isMirrorRule() && toRun){
                        task.getStatus().setStage(SyncTaskStatus.STAGE_DIRSCAN_FINISHED);
                    }
                    logger.info("{} ***Scan finished:{}", task.getRule().getLogPrefix(), task.getStatus());

                    break;
                } else {
                    TimeUnit.SECONDS.sleep(1L);
                }
                if (waitloop % 60 == 0) {
                    waitloop = 0;
                }

            }
        }
    }

    /**
     * Compares every scanned source directory with its target listing using a fixed pool of
     * workers. Each worker repeatedly takes a path from getToCompareDir, finds the target path,
     * loads or lists the target files and runs processCompare or processCompareBigDir. This thread
     * polls the workers' done flags each second. Afterwards cached target listings are written
     * back, history records are cleaned when an ES history map is configured, and the shared maps
     * are cleared.
     */
    public void compare() throws InterruptedException {
        // A stage of compare-finished or transfer-running means an earlier run already compared,
        // so nothing is redone.
        if(task.getStatus().getStage() == SyncTaskStatus.STAGE_COMPARE_FINISHED || task.getStatus().getStage() == SyncTaskStatus.STAGE_TRANSFER_RUNNING){
            logger.info("{}Skip storage compare!", task.getRule().getLogPrefix());
            return;
        }
        // The compare-running status is set here only if scanning has already finished normally;
        // otherwise the poll loop below sets it once scanning ends.
        if (task.getStatus().getStopReason() == SyncTaskStatus.STOP_REASON_FINISH && (task.getStatus().getStatus() & SyncTaskStatus.STATUS_SCAN_RUNNING) != SyncTaskStatus.STATUS_SCAN_RUNNING) {
            task.getStatus().addStatus(SyncTaskStatus.STATUS_COMPARE_RUNNING);
            task.getStatus().setStage(SyncTaskStatus.STAGE_COMPARE_RUNNING);
        }
        // With toRun false no workers start, but the cache write-back and map clearing below still
        // run.
        if (toRun) {
            comparingDirs.clear();
            int nThread = task.getRule().getCmpThreadNum();
            logger.info("{}Compare Thread Num:{}", task.getRule().getLogPrefix(), nThread);
            pool = I2Executors.newFixedThreadPool(nThread);

            // FTP download rules compare against the source storage, so their operators come from
            // the source config; every other rule uses the target config.
            compOperators = new DataOperator[nThread];
            int threadIdx = 0;
            Boolean[] threadStatusArray = new Boolean[nThread];
            for (threadIdx = 0; threadIdx < nThread; threadIdx++) {
                if (!task.getRule().isFtpDownLoadType()) {
                    compOperators[threadIdx] = DataTransferFactory.getDataOperator(task.getRule().getTargetStorConfig().getConfigMap());
                } else {
                    compOperators[threadIdx] = DataTransferFactory.getDataOperator(task.getRule().getSrcStorConfig().getConfigMap());
                }
                compOperators[threadIdx].setSyncTask(task);
                threadStatusArray[threadIdx] = Boolean.FALSE;
            }

            // Marks big target directories a worker has already taken, so each big target
            // directory is compared by only one worker during this call.
            Map<String, String> bigDirFlagMap = new ConcurrentHashMap<String, String>();

            for (threadIdx = 0; threadIdx < nThread; threadIdx++) {
                // Copied into an effectively final local so the anonymous Runnable can capture the
                // worker index.
                int currentIndex = threadIdx;
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        DataOperator theOperator = compOperators[currentIndex];
                        // The worker ends when toRun turns false or getToCompareDir returns null,
                        // meaning there is nothing left to compare.
                        while (toRun) {
                            try {
                                // Blocks while bandwidth is zero and may wait for more directories
                                // while scanning is still running.
                                String theDirPath = getToCompareDir();
                                if (theDirPath != null) {
                                    DtoDir theDir = task.getSuccFileDao().getDtoDirByPath(theDirPath);
                                    // A path with no stored entry is released from comparingDirs
                                    // so later refills are not blocked by it.
                                    if (theDir == null){
                                        comparingDirs.remove(theDirPath);
                                        continue;
                                    }
                                    // Stored paths can carry a page suffix;
                                    // getActualPathAndSetPage returns the plain path, and the dir
                                    // object's path is replaced with it before compare.
                                    theDirPath = theDir.getActualPathAndSetPage();
                                    theDir.setDirPath(theDirPath);
                                    DtoDir objDir = null;
                                    // A configured directory mapping turns the source path into
                                    // the target path through the operator; without one the dir's
                                    // stored destination path is used.
                                    Map.Entry<String, String> configEntry = task.getRule().findDirMap(theDirPath);
                                    String objPath = null;
                                    if (null != configEntry) {
                                        objPath = theOperator.getDestFilePath(configEntry, theDirPath, "");
                                    } else {
                                        objPath = theDir.getDestPath();
                                    }

                                    // The lock built from the target path makes the check and the
                                    // put on bigDirFlagMap one step. A worker that finds the flag
                                    // already set releases its entry, using the path-plus-page
                                    // key, and moves on.
                                    if (task.getBigDirMap().containsKey(objPath))
                                    {
                                            Lock lock = LockUtils.buildLock(objPath);
                                            lock.lock();
                                            try {
                                                // a big dir is compared by one thread only
                                                if (bigDirFlagMap.containsKey(objPath))
                                                {
                                                    comparingDirs.remove(theDir.getDirPath() + "#&#" + theDir.getPage());
                                                    continue;
                                                }
                                                bigDirFlagMap.put(objPath, objPath);
                                            } finally {
                                                lock.unlock();
                                            }
                                    }
                                    // Records the source path for this target so
                                    // deleteHistoryRecord can find it later.
                                    targetMap.put(objPath, theDirPath);

                                    // With a local source and the big-dir algorithm, the target is
                                    // listed live through the operator instead of read from the
                                    // object DAO; the TreeSet drops duplicate files across listing
                                    // pages.
                                    if (task.getRule().getSrcStorConfig() == null && task.getRule().isAlgorithmForBigDir()) {
                                        Set<DtoFile> fileset = new TreeSet<>();
                                        List<DtoDir> list = null;
                                        theOperator.dirScanStart(objPath, false, false);
                                        while (theOperator.dirHasMore()) {
                                            list = null;
                                            // Each listing page gets up to 10 tries, two seconds
                                            // apart; if all fail, list stays null, that page adds
                                            // nothing and the loop asks the operator for the next
                                            // page.
                                            int tryCount = 10;
                                            while (tryCount-- > 0) {
                                                try {
                                                    list = theOperator.dirGet();
                                                } catch (Exception e) {
                                                    logger.error(I2ExceptionUtils.filterExceptionMsg(e, CompareThread.class.getName()));
                                                    TimeUnit.SECONDS.sleep(2L);
                                                    continue;
                                                }
                                                break;
                                            }
                                            if (list != null) {
                                                for (DtoDir tmpDir : list) {
                                                    if (tmpDir.getFileList() != null && !tmpDir.getFileList().isEmpty()) {
                                                        for (DtoFile theFile : tmpDir.getFileList()) {
                                                            fileset.add(theFile);
                                                        }
                                                    }
                                                }
                                            }

                                        }
                                        // The listed files become a temporary target dir that is
                                        // not put in the objMap cache.
                                        objDir = new DtoDir(objPath, fileset);
                                    } else {
                                        // Goes through the synchronized cache so several workers
                                        // on the same target path share one loaded listing.
                                        objDir = getObjDir(objPath);
                                    }

                                    // Target paths recorded in the task's big-dir map take the
                                    // paged big-directory path; the map value holds the source
                                    // paths to compare.
                                    if (!task.getBigDirMap().containsKey(objPath)) {
                                        processCompare(theDir, objDir, objPath);
                                    } else {
                                        processCompareBigDir(task.getBigDirMap().get(objPath), objDir, objPath);
                                    }
                                    DtoSqliteLogger.save_status(task.getRule().getRuleId(), task.getStatus());
                                    // The status is saved after each directory, then the path is
                                    // released so it can be handed out again if it reappears.
                                    comparingDirs.remove(theDirPath);
                                } else {
                                    break;
                                }
                            } catch (Exception e) {
                                logger.error(task.getRule().getLogPrefix() + I2ExceptionUtils.filterExceptionMsg(e, CompareThread.class.getName()));
                                toRun = false;
                                task.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);
                            }
                        }
                        // Set on every exit from the loop, including a stop after a failure, so
                        // the monitor loop below can finish.
                        threadStatusArray[currentIndex] = Boolean.TRUE;
                    }
                });
            }

            // Monitor loop: checks every worker's done flag once a second; once all are true it
            // shuts the operators and the pool down.
            boolean finished = true;
            boolean statusHasSet = false;
            while (true) {
                finished = true;
                for (int i = 0; i < nThread; i++) {
                    if (threadStatusArray[i].equals(Boolean.FALSE)) {
                        finished = false;
                        break;
                    }
                }
                // Sets the compare-running status once, as soon as scanning has ended with a
                // finish stop reason.
                if (!statusHasSet && task.getStatus().getStopReason() == SyncTaskStatus.STOP_REASON_FINISH && (task.getStatus().getStatus() & SyncTaskStatus.STATUS_SCAN_RUNNING) != SyncTaskStatus.STATUS_SCAN_RUNNING) {
                    task.getStatus().addStatus(SyncTaskStatus.STATUS_COMPARE_RUNNING);
                    task.getStatus().setStage(SyncTaskStatus.STAGE_COMPARE_RUNNING);
                    statusHasSet = true;
                }
                // A user stop is turned into the stopped-by-user status here; a normal finish is
                // only logged.
                if (finished) {
                    if(task.getStatus().getStopReason() == SyncTaskStatus.STOP_REASON_STOPBYUSER) {
                        task.getStatus().setStatus(SyncTaskStatus.STATUS_STOPBYUSER);
                        logger.info("{}Comparing is finished.{}", task.getRule().getLogPrefix(), task.getStatus());
                    }
                    if(task.getStatus().getStopReason() == SyncTaskStatus.STOP_REASON_FINISH) {
                        logger.info("{}Comparing is finished.{}", task.getRule().getLogPrefix(), task.getStatus());
                    }

                    if (compOperators != null) {
                        for (DataOperator transfer : compOperators) {
                            transfer.shutdown();
                        }
                    }
                    pool.shutdown();

                    break;
                }

                TimeUnit.SECONDS.sleep(1L);
            }
        }
        // Writes the cached target listings back to the object DAO: an entry with no files is
        // deleted, any other entry is saved. The file lists are then emptied to free memory.
        for (Map.Entry<String, DtoDir> entry : objMap.entrySet()) {
            DtoDir dir = entry.getValue();
            if (dir != null) {
                if(dir.getFileList() == null || dir.getFileList().isEmpty())
                {
                    task.getObjFileDao().deleteByPath(dir.getDirPath());
                }else {
                    task.getObjFileDao().saveOrUpdate(dir, true);
                }
                if(null != dir.getFileList()) {
                    entry.getValue().getFileList().clear();
                }
            }
        }
        // History cleanup runs only when an ES history map is configured, and it needs targetMap,
        // so it must run before the maps are cleared below.
        Map<String,String> historyMap = EsConfig.getEsHistorymap();
        if(null != historyMap) {
            deleteHistoryRecord();
        }
        // Cleared so a later compare() call starts with an empty cache and no stale source paths.
        objMap.clear();
        targetMap.clear();
    }
    /**
     * Synchronized so that two workers asking for the same path do not both load it. A null result
     * is not cached, so a missing target is looked up again on each request.
     */
    private synchronized  DtoDir getObjDir(String path) {
        if (objMap.containsKey(path)) {
            return objMap.get(path);
        } else {
            DtoDir objDir = task.getObjFileDao().getDtoDirByPath(path);
            if (null != objDir) {
                objMap.put(path, objDir);
            }
            return objDir;
        }
    }



    /**
     * Removes backup history records in ES for the target directories still in the object DAO,
     * reading them 1000 at a time. A target that was compared in this run has each of its files'
     * records removed. Any other target is mapped back to its source paths, and the whole record
     * set is removed for source paths that no longer exist. Errors are logged rather than thrown,
     * and the ES client is always closed.
     */
    private void deleteHistoryRecord() {
        EsBackUpHistoryDao historyDao = null;
        try {
            historyDao = new EsBackUpHistoryDao(EsConfig.getEsHistorymap());
            int offset = 0;

            // When orphan handling is off, every listed dir is deleted from the DAO below, so
            // reading again at offset 0 yields the next rows. With orphan handling on, rows are
            // kept and the offset moves forward by 1000 instead. The loop ends on an empty or null
            // page.
            while (true) {
                List<DtoDir>  dirList = task.getObjFileDao().getDtoDirList(offset,1000);
                if(null == dirList || dirList.isEmpty()){
                    break;
                }
                for (DtoDir theDir : dirList) {

                    String path = theDir.getDirPath();
                    // Targets compared in this run: history is removed file by file, matched by
                    // source and destination path ids.
                    if (targetMap.containsKey(path)) {
                        String dirPath = targetMap.get(path);
                        historyDao.init(false,dirPath);
                        String srcPathId = historyDao.getPathMappingId(dirPath, true);
                        String destPathId = historyDao.getPathMappingId(path, false);
                        Set<DtoFile> fileList = theDir.getFileList();
                        for (DtoFile dtoFile : fileList) {
                            String afterName = dtoFile.getFilename();
                            // With compression or encryption on, the stored target name is the
                            // compressed filename, so the record is matched on that after-name.
                            if (task.getRule().isCompressOrEncryptEnabled()) {
                                afterName = FileUtil.getCompressedFilename(dtoFile.getFilename());
                            }
                            dtoFile.setAfterName(afterName);
                            // startTime goes to the DAO together with the path ids and names for
                            // each removal.
                            historyDao.delSingleHistoryRecord(srcPathId, destPathId, dtoFile.getFilename(), dtoFile.getAfterName(), startTime);
                        }
                    } else {
                        // Targets not compared in this run are mapped back to every source path
                        // that maps to them.
                        List<Map.Entry<String, String>> list = task.getRule().findDirMapByDestpath(path);
                        if (null != list && !list.isEmpty()) {
                            for (Map.Entry<String, String> entry : list) {
                                String srcPath = task.getRule().getDirFilePath(entry, path);
                                File file=new File(srcPath);
                                // A source path that still exists on the local file system keeps
                                // its history.
                                if(file.exists()){
                                    continue;
                                }
                                String srcPathId = historyDao.getPathMappingId(srcPath, true);
                                String destPathId = historyDao.getPathMappingId(path, false);
                                // Records are removed only when the count for the path pair is
                                // above zero.
                                long count = historyDao.countRecord(srcPathId, destPathId, null);
                                if(0 == count){
                                    continue;
                                }
                                historyDao.delHistoryRecord(srcPathId, destPathId,startTime);
                            }
                        }
                    }
                    // Without orphan handling the target entry is no longer needed once its
                    // history is cleaned.
                    if (!task.getRule().isOrphanEnable()) {
                        task.getObjFileDao().deleteByPath(path);
                    }
                }
                if (task.getRule().isOrphanEnable()) {
                    offset = offset + 1000;
                }
            }
        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex,CompareThread.class.getName()));
        } finally {
            // Closed in finally so the client is released even when a step above throws.
            if(historyDao != null) {
                historyDao.closeClient();
            }
        }
    }

    /**
     * After a normal finish with orphan handling enabled, renames the object DAO's collection to
     * "orphan" plus the rule id. If the rule deletes orphans directly, it starts orphan processing
     * and waits, polling every second, until STATUS_ORPHAN_RUNNING clears. A failed rename throws,
     * which run() records as an exception stop.
     */
    public void orphanProcessing() throws InterruptedException{
        if(task.getStatus().getStage() == SyncTaskStatus.STAGE_COMPARE_FINISHED || task.getStatus().getStage() == SyncTaskStatus.STAGE_TRANSFER_RUNNING){
            logger.info("{}Skip storage orphanProcessing!", task.getRule().getLogPrefix());
            return;
        }
        if (task.getStatus().getStopReason() == SyncTaskStatus.STOP_REASON_FINISH && task.getRule().isOrphanEnable()) {
            String newCollName = "orphan" + task.getRule().getRuleId();
            if (!task.getObjFileDao().renameTo(newCollName)) {
                throw new  RuntimeException("Rename collection failed: to=" + newCollName);
            }
            if (task.getRule().isOrphanDeleteDirectly()) {
                task.getStatus().addStatus(SyncTaskStatus.STATUS_ORPHAN_RUNNING);
                task.startOrphanProcessing();
                while((task.getStatus().getStatus() & SyncTaskStatus.STATUS_ORPHAN_RUNNING) > 0){
                    TimeUnit.SECONDS.sleep(1L);
                }
            }
            logger.info("{}CompareOrphanThread is finished.{}", task.getRule().getLogPrefix(), task.getStatus());
        }
    }

    public void trans() throws InterruptedException{
        // Because && binds tighter than ||, transfer starts when toRun holds and either a mirror
        // or FTP download rule has a skip count different from the scan count, or any same-archive
        // files were found. Example: mirror rule, 100 scanned, 100 skipped and 0 archive files
        // means nothing is transferred.
        if(toRun && ((task.getRule().isMirrorRule() || task.getRule().isFtpDownLoadType()) && task.getStatus().getSkipFileCount().get() != task.getStatus().getScanFileCount() || task.getStatus().getSameFileArcCount().longValue() > 0)) {
            task.startTranThread();
            // The ten-second wait comes before the stage changes to compare-finished.
            TimeUnit.SECONDS.sleep(10L);

            task.getStatus().removeStatus(SyncTaskStatus.STATUS_COMPARE_RUNNING);
            task.getStatus().setStage(SyncTaskStatus.STAGE_COMPARE_FINISHED);
            int waitloop = 0;
            // Waits in five-second steps until the transfer thread clears STATUS_TRANS_RUNNING.
            while(true){
                waitloop = waitloop + 1;
                if((task.getStatus().getStatus() & SyncTaskStatus.STATUS_TRANS_RUNNING) == 0){
                    break;
                }
                TimeUnit.SECONDS.sleep(5L);
                if(waitloop % 12 == 0) {
                    waitloop = 0;
                }
            }
        }
    }

    /**
     * Blocks in five-second steps until STATUS_TRANS_RUNNING clears; only mirror rules with toRun
     * set wait, because only they had transfer started beside the scan.
     */
    public void checkTranFinish() throws InterruptedException{
        int waitloop = 0;
        if(toRun && task.getRule().isMirrorRule()) {
            while (true) {
                waitloop = waitloop + 1;
                if ((task.getStatus().getStatus() & SyncTaskStatus.STATUS_TRANS_RUNNING) == 0) {
                    break;
                }
                TimeUnit.SECONDS.sleep(5L);
                if (waitloop % 12 == 0) {
                    waitloop = 0;
                }
            }
        }
    }

    /**
     * Builds a CompareResult from the status counters and inserts it through the compare DAO. On a
     * normal finish the skip count is first replaced by the derived same-file count, and the
     * compare stage is marked finished. Older results for the rule are then pruned down to the
     * configured number to keep.
     */
    public void saveResult(){
        DaoFactory daoFactory = DtoDaoProvider.getInstnace();
        CompareDao compareDao = daoFactory.getCompareDao();
        if(task.getStatus().getStopReason() == SyncTaskStatus.STOP_REASON_FINISH) {
            task.getStatus().removeStatus(SyncTaskStatus.STATUS_COMPARE_RUNNING);
            task.getStatus().setStage(SyncTaskStatus.STAGE_COMPARE_FINISHED);
            // Same-file count is derived as scanned minus diff minus missing. Example: 100
            // scanned, 5 diff, 10 missing gives 85; if the running skip count was 83, it is logged
            // and replaced with 85.
            long skipFileCount = task.getStatus().getSkipFileCount().get();
            long sameFileCount = task.getStatus().getScanFileCount() -
                    task.getStatus().getDiffFileCount().get() -
                    task.getStatus().getMissFileCount().get();
            if(skipFileCount != sameFileCount){
                logger.info("{}, NOTICE, skipFileCount={}, sameFileCount={}", task.getRule().getLogPrefix(), skipFileCount, sameFileCount);
                task.getStatus().setSkipFileCount(sameFileCount);
            }
        }
        // Epoch seconds, matching startTime, which is stored divided by 1000.
        long finishTime = Instant.now().toEpochMilli()/1000;
        CompareResult cmpResult = new CompareResult(task.getStatus().getDiffFileCount().get(),
                task.getStatus().getMissFileCount().get(), task.getStatus().getSkipFileCount().get(), task.getStatus().getScanFileCount());
        cmpResult.setFailCount(task.getStatus().getRetryCount().get());
        cmpResult.setTranCount(task.getStatus().getTranFileCount());
        cmpResult.setTranBytes(task.getStatus().getTranBytes().get());
        // startTime is held in milliseconds, so it is divided here to match the seconds used for
        // finishTime.
        cmpResult.setStartTime(startTime / 1000);
        cmpResult.setFinishTime(finishTime);
        cmpResult.setStopReason(task.getStatus().getStopReason());
        cmpResult.setJsonStr(task.getRule().getJsonStr());
        cmpResult.setRuleId(task.getRule().getRuleId());
        cmpResult.setDetailUuid(task.getRule().getRuleId());
        cmpResult.setDirMapStr(task.getRule().getDirMap().toString());
        // All exclude lists of the rule are flattened into one list so they can be stored as a
        // single string.
        List<String> excludeList = new LinkedList<String>();
        for(List<String> val : task.getRule().getExMap().values()){
            excludeList.addAll(val);
        }
        cmpResult.setExDirStr(excludeList.toString());
        compareDao.insert(cmpResult);
        // Example: 12 stored results with 10 to keep gives delNum 2; the start time of the entry
        // at index 2 of the returned list becomes the bound for deleteBefore.
        long cmpResultNum = compareDao.getCount(task.getRule().getRuleId());
        if(cmpResultNum > task.getRule().getKeepCmpResultNum()){
            List<CompareResult> list = compareDao.getList(task.getRule().getRuleId(),null);
            int delNum = (int)(cmpResultNum - task.getRule().getKeepCmpResultNum());
            CompareResult tmpResult = list.get(delNum);
            compareDao.deleteBefore(task.getRule().getRuleId(), tmpResult.getStartTime());
        }
    }

    /**
     * Looks up one target object that the prefetched listing did not contain. If it exists, its
     * details are put into the map, and the operator is asked to list entries starting after it
     * into the same map. The prefix is split on ':' into two parts, and the second part joined
     * with the filename becomes the marker. Example: prefix "store:dir/" and file "a.txt" gives
     * marker "dir/a.txt". Returns the map entry for the name, or null when the object is absent.
     */
    private DtoFile getObjFile(Map<String, DtoFile> map, DataOperator operator, String prefix , String fileName) {
        if (operator.doesObjectExist(prefix + fileName)) {
            DtoFile dtoFile = operator.fileGet(prefix + fileName);
            map.put(fileName,dtoFile);
            String[] targetStr = prefix.split(":");
            operator.getFileListByMarker(map,targetStr[0],targetStr[1],targetStr[1] + fileName);

            return map.get(fileName);
        }
        return null;
    }

    /**
     * Sorts each file of a source dir against the target listing and returns five dirs in a fixed
     * order: new, diff, fail, same-archive and uncertain, all with the source dir's paths. Target
     * names are built from the source name with the rule's case change, then the compressed-name
     * form when compression or encryption is on. Missing files are new, or uncertain for big
     * directories when they sort after the recorded last file. Matches are judged by size,
     * modification time, checksum or strictEquals, depending on the rule. A file whose check
     * throws is counted as diff.
     */
    private DtoDir[] dtoCompare(DtoDir localDir, DtoDir objDir, String objPath) {
        DtoDir newDir = new DtoDir(localDir.getDirPath(), localDir.getDestPath());
        DtoDir diffDir = new DtoDir(localDir.getDirPath(), localDir.getDestPath());
        DtoDir failDir = new DtoDir(localDir.getDirPath(), localDir.getDestPath());
        DtoDir sameArchDir = new DtoDir(localDir.getDirPath(), localDir.getDestPath());
        DtoDir uncertainDir = new DtoDir(localDir.getDirPath(), localDir.getDestPath());

        Set<DtoFile> newFileSet = new HashSet<DtoFile>();
        Set<DtoFile> diffFileSet = new HashSet<DtoFile>();
        Set<DtoFile> failFileSet = new HashSet<DtoFile>();
        Set<DtoFile> sameArchSet = new HashSet<DtoFile>();

        Set<DtoFile> uncertainSet = new HashSet<DtoFile>();

        // This local map, keyed by target filename, hides the objMap field for the rest of the
        // method.
        Map<String, DtoFile> objMap = new HashMap<>();

        // When storage scanning is disabled the target was never scanned, so a fresh operator
        // lists the target path live into the map; it is shut down at the end.
        DataOperator comparedOperator = null;
        if(task.getRule().isNotScanStorage()) {
            comparedOperator = DataTransferFactory.getDataOperator(task.getRule().getTargetStorConfig().getConfigMap());
            String[] targetStr = comparedOperator.processPathForCloudStorage(objPath);
            comparedOperator.getFileListByMarker(objMap,targetStr[0],targetStr[1] + "/",null);
        }


        // With no target dir and no live listing, every source file is new and no file-by-file
        // comparison is made.
        if (objDir == null && !(task.getRule().isNotScanStorage() && 0 != objMap.size())) {
            newFileSet.addAll(localDir.getFileList());
        } else {
            // With a scanned target, the name map comes from the target dir itself.
            if(objDir != null && !task.getRule().isNotScanStorage()) {
                objMap = objDir.getSynchronizedMap(null);
            }
            // The archive dir flag is true only when the source dir is an archive dir and the rule
            // has a non-blank name feature; it is passed to every archive check below.
            boolean archiveDirFlag = task.getRule().isArchiveDir(localDir.getDirPath()) && StringUtils.isNotBlank(task.getRule().getNameFeature());
            Set<DtoFile> fileset = localDir.getFileList();
            String filepath = null;
            String lastFileName = null;
            for (DtoFile localFile : fileset) {
                try {
                    String objFilename = "";
                    // Lower-case takes precedence over upper-case when both are set.
                    if (task.getRule().isLowerTargetName()) {
                        objFilename = localFile.getFilename().toLowerCase();
                    } else if (task.getRule().isUpperTargetName()) {
                        objFilename = localFile.getFilename().toUpperCase();
                    } else {
                        objFilename = localFile.getFilename();
                    }
                    if (task.getRule().isCompressOrEncryptEnabled()) {
                        objFilename = FileUtil.getCompressedFilename(objFilename);
                    }
                    DtoFile oldFile;
                    // A name missing from the live listing is looked up on its own through
                    // getObjFile, which also adds later entries to the map for the next names.
                    if (task.getRule().isNotScanStorage()) {
                        if(objMap.containsKey(objFilename)) {
                            oldFile = objMap.get(objFilename);
                        } else {
                            if(comparedOperator == null) {
                                throw new NullPointerException();
                            }
                            // comparedOperator is created whenever isNotScanStorage is true, so
                            // the null check only guards that pairing.
                            oldFile = getObjFile(objMap, comparedOperator, objPath + "/" , objFilename);
                        }
                    } else {
                            oldFile = objMap.get(objFilename);
                    }
                    // For big target directories the name stored under the "lastFile" key marks
                    // the end of the target entries loaded so far. A missing source file that
                    // sorts after it might still appear in a later page, so it is marked uncertain
                    // rather than new. Example: with last file "m.txt", a missing "p.txt" is
                    // uncertain and a missing "c.txt" is new.
                    if (oldFile == null) {
                        if (task.getBigDirMap().containsKey(objPath))
                        {
                            if (StringUtils.isBlank(lastFileName))
                            {
                                if (objMap.get("lastFile") != null)
                                    lastFileName = objMap.get("lastFile").getFilename();
                            }
                            if (lastFileName != null && localFile.getFilename().compareTo(lastFileName) > 0)
                            {
                                uncertainSet.add(localFile);
                            }
                            else
                            {
                                newFileSet.add(localFile);
                            }
                        } else {
                            newFileSet.add(localFile);
                        }
                    } else {
                        // Every rule except FTP download uses this branch; the target name is
                        // removed from the map once matched.
                        if (!task.getRule().isFtpDownLoadType()) {
                            if(!task.getRule().isNotScanStorage() && objDir != null) {
                                objDir.getSynchronizedMap(oldFile);
                                if (!task.getRule().isNotScanStorage()) {
                                    objMap.remove(objFilename);
                                }
                            }

                            // A size difference means diff, except when compression or encryption
                            // is on, because stored sizes then differ anyway.
                            if (!task.getRule().isCompressOrEncryptEnabled() && localFile.getFilesize() != oldFile.getFilesize()) {
                                diffFileSet.add(localFile);
                            } else if (!task.getRule().isStrictCompare() && !task.getRule().isObjectCompare()) {
                                if (task.getRule().isSizeOnlyCompare() && !task.getRule().isCompressOrEncryptEnabled()) {
                                    if (localFile.getFilesize() == oldFile.getFilesize()) {
                                        if (task.getRule().isArchiveFile(localFile.getCtime(), localFile.getMtime(), localFile.getAtime(), localFile.getFilename(), archiveDirFlag)) {
                                            localFile.setArchiveFlag(true);
                                            sameArchSet.add(localFile);
                                        } else {
                                            task.getStatus().skipBytesAdd(localFile.getFilesize());
                                        }
                                    }
                                }
                            } else {
                                // Object compare: a source mtime equal to the target's recorded
                                // source mtime counts as unchanged, and the file skips the
                                // checksum work below.
                                if (task.getRule().isObjectCompare() && localFile.getMtime() == oldFile.getSrcMtime()) {
                                    if (task.getRule().isArchiveFile(localFile.getCtime(), localFile.getMtime(), localFile.getAtime(), localFile.getFilename(), archiveDirFlag)) {
                                        localFile.setArchiveFlag(true);
                                        sameArchSet.add(localFile);
                                    }
                                    task.getStatus().skipBytesAdd(localFile.getFilesize());
                                    continue;
                                }
                                // With a local source the MD5 is computed now from the file on
                                // disk, since the scan did not provide one.
                                if (task.getRule().getSrcStorConfig() == null) {
                                    filepath = localDir.getDirPath() + File.separator + localFile.getFilename();
                                    localFile.setChecksum(FileUtil.getFileMD5(filepath));
                                }
                                // When names were case-changed only the checksums are compared;
                                // otherwise strictEquals decides.
                                if (task.getRule().isLowerTargetName() || task.getRule().isUpperTargetName()) {
                                    if (localFile.getChecksum() != null && localFile.getChecksum().equals(oldFile.getChecksum())) {
                                        if (task.getRule().isArchiveFile(localFile.getCtime(), localFile.getMtime(), localFile.getAtime(), localFile.getFilename(), archiveDirFlag)) {
                                            localFile.setArchiveFlag(true);
                                            sameArchSet.add(localFile);
                                        } else {
                                            task.getStatus().skipBytesAdd(localFile.getFilesize());
                                        }
                                    } else {
                                        diffFileSet.add(localFile);
                                    }
                                } else if (localFile.strictEquals(oldFile)) {
                                    if (task.getRule().isArchiveFile(localFile.getCtime(), localFile.getMtime(), localFile.getAtime(), localFile.getFilename(), archiveDirFlag)) {
                                        localFile.setArchiveFlag(true);
                                        sameArchSet.add(localFile);
                                    } else {
                                        task.getStatus().skipBytesAdd(localFile.getFilesize());
                                    }
                                } else {
                                    diffFileSet.add(localFile);
                                }
                            }
                        } else {
                            // FTP download: a target entry whose finish value is below 1 takes the
                            // target mtime and is queued as diff so it is fetched again.
                            if (task.getRule().isFtpDownLoadType()) {
                                if (objDir != null) {
                                    objDir.getSynchronizedMap(oldFile);
                                    if (oldFile.getFinish() < 1) {
                                        localFile.setMtime(oldFile.getMtime());
                                        diffFileSet.add(localFile);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error(task.getRule().getLogPrefix() + I2ExceptionUtils.filterExceptionMsg(e, CompareThread.class.getName()));
                    diffFileSet.add(localFile);
                }

                // A stop request ends the file loop early; the sets hold only the files handled so
                // far.
                if(!toRun){
                    break;
                }
            }
        }


        newDir.setFileList(newFileSet);
        diffDir.setFileList(diffFileSet);
        failDir.setFileList(failFileSet);
        sameArchDir.setFileList(sameArchSet);
        uncertainDir.setFileList(uncertainSet);
        // Callers index this array by position, so the order new, diff, fail, same-archive,
        // uncertain must not change.
        DtoDir[] retlist = new DtoDir[5];
        retlist[0] = newDir;
        retlist[1] = diffDir;
        retlist[2] = failDir;
        retlist[3] = sameArchDir;
        retlist[4] = uncertainDir;
        // The map is cleared once the sets are built; a live-listing operator is then shut down.
        if (null != objMap) {
            objMap.clear();
        }
        if (comparedOperator != null) {
            comparedOperator.shutdown();
        }
        return retlist;
    }

    /**
     * Hands out the next directory path to compare, or null when nothing is left. Synchronized, so
     * only one worker at a time drains or refills the queue. Bandwidth is rechecked at most every
     * ten seconds, and a zero value blocks here in ten-second steps until it turns non-zero or
     * toRun turns false. The returned path is recorded in comparingDirs.
     */
    private synchronized String getToCompareDir() throws InterruptedException {
        if(!toRun){
            return null;
        }
        String cmpDirStr = null;
        // Example: a last check at 1,000 ms and now 9,000 ms is under 10,000 ms apart, so the
        // stored bandwidth is used unchanged.
        if((Instant.now().toEpochMilli() - bwCheckTime) >= 10000){
            bwCheckTime = Instant.now().toEpochMilli();
            long currentBw = task.getStatus().getDtoBw().getBandWith();
            if(bandwidth != 0 && currentBw == 0){
                bandwidth = currentBw;
                logger.info("***1Bandwith is set 0, stop comparing***");
            }
            if(bandwidth == 0 && currentBw != 0){
                bandwidth = currentBw;
                logger.info("***1Bandwith is set >0, continue comparing***");
            }
        }
        // While bandwidth is zero all other workers wait on this method's lock as well, so every
        // worker is paused.
        while (bandwidth == 0){
            TimeUnit.SECONDS.sleep(10L);
            bwCheckTime = Instant.now().toEpochMilli();
            long currentBw = task.getStatus().getDtoBw().getBandWith();
            if( currentBw != 0 ){
                bandwidth = currentBw;
                logger.info("***2Bandwith is set >0, continue comparing***");
            }
            if(!toRun){
                return null;
            }
        }
        // Queued paths are handed out first; the database is read only when the queue is empty.
        if(dirQueue != null && !dirQueue.isEmpty()) {
            cmpDirStr = dirQueue.poll();
            comparingDirs.put(cmpDirStr, cmpDirStr);
            return cmpDirStr;
        } else {
            List<String> theList = null;
            int runStatus = 0;
            do{
                boolean needSleep = false;

                // Reads up to 1000 paths and removes those already being compared. While scanning
                // can still add paths (the lowest status bit is set) and toRun holds, it sleeps a
                // second and retries; otherwise one attempt is made.
                theList = task.getSuccFileDao().getDirPathList(1000);
                if(null != theList && !theList.isEmpty()) {
                    Iterator<String> i = theList.iterator();
                    while (i.hasNext()) {
                        String tmp = i.next();
                        if (comparingDirs.get(tmp) != null) {
                            i.remove();
                        }
                    }
                    if (!theList.isEmpty()) {
                        break;
                    }
                    needSleep = true;
                }else {
                    needSleep = true;
                }
                runStatus = task.getStatus().getStatus();
                if (needSleep && toRun && (runStatus & 1) == 1) {
                    TimeUnit.SECONDS.sleep(1L);
                }
            }while(toRun && (runStatus & 1) == 1);
            if (theList != null && !theList.isEmpty()) {
                // The fair queue is sized to the batch and filled from it in list order.
                dirQueue = new ArrayBlockingQueue<String>(theList.size(), true, theList);
                cmpDirStr = dirQueue.poll();
                comparingDirs.put(cmpDirStr, cmpDirStr);
                return cmpDirStr;
            }
            return null;
        }
    }

    /**
     * Adds the new files to the miss count, then saves them to the new-file DAO under the lock
     * built from the dir path. Files are saved only while the total miss count stays under 10000;
     * the count itself is always updated. Example: 9,900 missing before and 200 more gives 10,100,
     * so these are counted but not saved. A failed save stops compare with an exception stop
     * reason.
     */
    private void saveNewDir(DtoDir newDir) {
        if (!newDir.getFileList().isEmpty()) {
            task.getStatus().missFileCountAdd(newDir.getFileList().size());
            Lock lock = LockUtils.buildLock(newDir.getDirPath());
            lock.lock();
            try{
                if(task.getStatus().getMissFileCount().get() < 10000) {
                    if (!task.getNewFileDao().saveOrMerge(newDir,false)) {
                        logger.info("{} Failed to save new file list. Stop compare!", task.getRule().getLogPrefix());
                        toRun = false;
                        task.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);
                    }
                }
            }finally {
                lock.unlock();
            }
        }
    }

    /**
     * Same as saveNewDir, for diff files: the diff count always grows, and the list is saved to
     * the diff-file DAO only while the total stays under 10000.
     */
    private void saveDifDir(DtoDir difDir) {
        if (!difDir.getFileList().isEmpty()) {
            task.getStatus().diffFileCountAdd(difDir.getFileList().size());
            Lock lock = LockUtils.buildLock(difDir.getDirPath());
            lock.lock();
            try{
                if(task.getStatus().getDiffFileCount().get() < 10000) {
                    if (!task.getDifFileDao().saveOrMerge(difDir,false)) {
                        logger.info("{} Failed to save diff file list. Stop compare!", task.getRule().getLogPrefix());
                        toRun = false;
                        task.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);
                    }
                }
            }finally {
                lock.unlock();
            }
        }
    }

    /**
     * Counts the failed files as retries and adds them to difDir. processCompare calls this after
     * saveDifDir, so the failed files reach the transfer list but not the saved diff list. The
     * fail list itself is always saved to the fail-file DAO, and a failed save stops compare.
     */
    private void saveFailDir(DtoDir failDir, DtoDir difDir) {
        if (!failDir.getFileList().isEmpty()) {
            logger.info("{}Faile filelist:{}", task.getRule().getLogPrefix(), failDir);
            task.getStatus().retryCountAdd(failDir.getFileList().size());
            difDir.addFileList(failDir.getFileList());
            Lock lock = LockUtils.buildLock(failDir.getDirPath());
            lock.lock();
            try{
                if (!task.getFailFileDao().saveOrUpdate(failDir,true)) {
                    logger.info("{}Failed to save fail file list. Stop compare!", task.getRule().getLogPrefix());
                    toRun = false;
                    task.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);
                }
            }finally {
                lock.unlock();
            }

        }
    }
    /**
     * Same-archive files are only logged and counted here; saveTranDir adds them to the transfer
     * list.
     */
    private void saveArchiveDir(DtoDir archiveDir){
        if(!archiveDir.getFileList().isEmpty()) {
            logger.info("{}same archive filelist:", task.getRule().getLogPrefix() + archiveDir);
            task.getStatus().sameFileArcCountAdd(archiveDir.getFileList().size());
        }
    }
    /**
     * For mirror and FTP download rules, joins new, diff and same-archive files into the result's
     * new dir and saves it to the transfer DAO, using the source dir's page in the stored path.
     * Other rules save nothing.
     */
    private void saveTranDir(DtoDir[] result,DtoDir localDir) {
        if (task.getRule().isMirrorRule() || task.getRule().isFtpDownLoadType()) {
            DtoDir tranDir = result[0];
            tranDir.addFileList(result[1].getFileList());
            tranDir.addFileList(result[3].getFileList());
            tranDir.setDirPathForSkipExistence(localDir.getPage());
            if (!task.getTransFileDao().saveOrUpdate(tranDir, true)) {
                logger.info("{}Failed to save tran list. Stop compare!", task.getRule().getLogPrefix());
                toRun = false;
                task.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);
            }
        }
    }

    /**
     * Compares several source directories against one big target directory stored as numbered
     * target entries under objPath plus "#&#". Target entries are read one page of bigDirPageSize
     * at a time and merged into a single temporary dir. Each source dir's stored entries are
     * compared against it 100 at a time, and each source entry is rewritten to keep only its
     * still-unmatched files for the next target page. The sets are then saved in chunks of 1000.
     * Finally the target pages and all source entries are deleted.
     */
    private void processCompareBigDir(String dirPaths, DtoDir objDir, String objPath)
    {
        // Remote sources use '/' as separator; a local source uses the platform separator.
        String seperator = "/";
        if (task.getRule().getSrcStorConfig() == null)
        {
            seperator = File.separator;
        }

        // The big-dir map value joins several source paths with "#&#"; each is cut back to its
        // parent directory. Example: "/src/a/f1#&#/src/b/f2" with '/' gives "/src/a" and "/src/b".
        String[] dirArray = dirPaths.split("#&#");
        for (int i = 0; i < dirArray.length; i++)
        {
            dirArray[i] = dirArray[i].substring(0, dirArray[i].lastIndexOf(seperator));
        }

        // Per source dir, the five result dirs are keyed by name; the sets below hold the files
        // that fill them at the end.
        Map<String, Map<String, DtoDir>> srcDtoDirs = new HashMap<String, Map<String, DtoDir>>();

        for (String dir : dirArray)
        {
            Map<String, DtoDir> tempDtoDirs = new HashMap<String, DtoDir>();
            DtoDir newDir = new DtoDir(dir, objPath);
            DtoDir diffDir = new DtoDir(dir, objPath);
            DtoDir failDir = new DtoDir(dir, objPath);
            DtoDir sameArchDir = new DtoDir(dir, objPath);

            DtoDir uncertainDir = new DtoDir(dir, objPath);

            tempDtoDirs.put("newDir", newDir);
            tempDtoDirs.put("diffDir", diffDir);
            tempDtoDirs.put("failDir", failDir);
            tempDtoDirs.put("sameArchDir", sameArchDir);
            tempDtoDirs.put("uncertainDir", uncertainDir);
            srcDtoDirs.put(dir, tempDtoDirs);
        }

        Map<String, Map<String, Set<DtoFile>>> srcSets = new HashMap<>();

        for (String dir : dirArray)
        {
            Map<String, Set<DtoFile>> tempSets = new HashMap<String, Set<DtoFile>>();
            Set<DtoFile> newFileSet = new HashSet<DtoFile>();
            Set<DtoFile> diffFileSet = new HashSet<DtoFile>();
            Set<DtoFile> failFileSet = new HashSet<DtoFile>();
            Set<DtoFile> sameArchSet = new HashSet<DtoFile>();
            Set<DtoFile> uncertainSet = new HashSet<DtoFile>();
            tempSets.put("newFileSet", newFileSet);
            tempSets.put("diffFileSet", diffFileSet);
            tempSets.put("failFileSet", failFileSet);
            tempSets.put("sameArchSet", sameArchSet);
            tempSets.put("uncertainSet", uncertainSet);

            srcSets.put(dir, tempSets);
        }

        // page counts target pages from 1; objPage starts at 0 so that the delete loop below
        // covers target entries 1 through objDirCount.
        int page = 1;
        int rows = bigDirPageSize;

        int objPage = 0;
        // Counted before the loop, because the target entries are deleted only after every page
        // has been compared.
        long objDirCount = task.getObjFileDao().getDirCountByPath(objPath + "#&#");
        int srcFileCount = 0;
        while (true)
        {
            boolean finishFlag = false;

            // Example with 500 rows: page 1 reads offsets 0 to 499 and page 2 reads from 500.
            List<DtoDir> objDirs = task.getObjFileDao().getDtoDirsByPath(objPath + "#&#", (page - 1) * rows, rows);
            if (null == objDirs || objDirs.isEmpty())
            {
                break;
            }
            // All files of the page go into one sorted set, and the page's first entry carries
            // them as the target dir for this round.
            Set<DtoFile> files = new TreeSet<DtoFile>();
            for (DtoDir dir : objDirs)
            {
                files.addAll(dir.getFileList());
            }
            logger.info("files.size() {}", files.size());
            objDir = objDirs.get(0);
            objDir.setDirPath(objDir.getActualPathAndSetPage());
            objDir.setFileList(files);

            // While finishFlag is set, uncertain files are moved into the new set after each
            // compare, since no later target page can contain them.
            if (objDirs.size() <= bigDirPageSize)
            {
                finishFlag = true;
            }

            for (String dirPath : dirArray)
            {
                int dirPage = 1;
                // Source entries are read 100 per page within each target page.
                int dirRows = 100;
                while (true)
                {
                    List<DtoDir> dirDirs = task.getSuccFileDao().getDtoDirsByPath(dirPath + "#&#"
                        , (dirPage - 1) * dirRows, dirRows);
                    if (null == dirDirs || dirDirs.isEmpty())
                    {
                        break;
                    }

                    // New and uncertain results are rebuilt for each target page, since only this
                    // page decides them. Diff, fail and same-archive results keep adding up across
                    // pages.
                    if (dirPage == 1)
                    {
                        srcSets.get(dirPath).get("newFileSet").clear();
                        srcSets.get(dirPath).get("uncertainSet").clear();
                    }
                    for (DtoDir dtoDir : dirDirs)
                    {
                        if (dtoDir.getFileList().isEmpty())
                        {
                            continue;
                        }
                        dtoDir.setDirPath(dtoDir.getActualPathAndSetPage());

                        // The source entry is compared after its path is reduced to the plain
                        // path; its stored path with page is restored right after for the save
                        // below.
                        DtoDir[] result = dtoCompare(dtoDir, objDir, objPath);
                        dtoDir.setDirPathForSkipExistence(dtoDir.getPage());
                        // Source files are counted only during the first target page so each file
                        // is counted once.
                        if (page == 1)
                            srcFileCount += dtoDir.getFileList().size();
                        srcSets.get(dirPath).get("newFileSet").addAll(result[0].getFileList());
                        srcSets.get(dirPath).get("diffFileSet").addAll(result[1].getFileList());
                        srcSets.get(dirPath).get("failFileSet").addAll(result[2].getFileList());
                        srcSets.get(dirPath).get("sameArchSet").addAll(result[3].getFileList());
                        srcSets.get(dirPath).get("uncertainSet").addAll(result[4].getFileList());

                        if (finishFlag)
                        {
                            srcSets.get(dirPath).get("newFileSet").addAll(srcSets.get(dirPath).get("uncertainSet"));
                            srcSets.get(dirPath).get("uncertainSet").clear();
                        }

                        // When some files matched this target page, the source entry is rewritten
                        // to hold only its new and uncertain files. Example: 300 files with 120
                        // new, 30 uncertain and 150 matched leaves 150 files for the next target
                        // page.
                        if ((result[0].getFileList().size() + result[4].getFileList().size()) != dtoDir.getFileList().size())
                        {
                            dtoDir.getFileList().clear();
                            dtoDir.getFileList().addAll(result[0].getFileList());
                            dtoDir.getFileList().addAll(result[4].getFileList());

                            task.getSuccFileDao().saveOrUpdate(dtoDir, true);
                        }
                    }
                    // A short page means this source dir has no more entries.
                    if (dirDirs.size() < dirRows)
                    {
                        break;
                    }
                    // A target page with files moves on to the next source page. An empty one ends
                    // the paging after the first target page, but on page 1 the paging continues.
                    if (!objDir.getFileList().isEmpty())
                    {
                        dirPage++;
                        continue;
                    }
                    if (page != 1)
                        break;
                    dirPage++;
                }
                // An empty target page also ends the loop over source dirs after the first one.
                if (objDir.getFileList().isEmpty())
                    break;
            }

            // A short target page is the last one.
            if (objDirs.size() < rows)
            {
               break;
            }
            page++;
        }

        // Deletes target entries objPath#&#1 through objPath#&#objDirCount once all pages are
        // compared.
        if (objPage < objDirCount)
        {
            objPage++;
            for (; objPage <= objDirCount; objPage++)
            {
                task.getObjFileDao().deleteByPath(objPath + "#&#" + objPage);
            }
        }

        int newFileCount = 0;
        int diffFileCount = 0;
        int failFileCount = 0;
        int sameArchFileCount = 0;
        int uncertainFileCount = 0;

        for (String dir : dirArray)
        {
            srcDtoDirs.get(dir).get("newDir").setFileList(srcSets.get(dir).get("newFileSet"));
            srcDtoDirs.get(dir).get("diffDir").setFileList(srcSets.get(dir).get("diffFileSet"));
            srcDtoDirs.get(dir).get("failDir").setFileList(srcSets.get(dir).get("failFileSet"));
            srcDtoDirs.get(dir).get("sameArchDir").setFileList(srcSets.get(dir).get("sameArchSet"));
            srcDtoDirs.get(dir).get("uncertainDir").setFileList(srcSets.get(dir).get("uncertainSet"));


            newFileCount += srcSets.get(dir).get("newFileSet").size();
            diffFileCount += srcSets.get(dir).get("diffFileSet").size();
            failFileCount += srcSets.get(dir).get("failFileSet").size();
            sameArchFileCount += srcSets.get(dir).get("sameArchSet").size();
            uncertainFileCount += srcSets.get(dir).get("uncertainSet").size();
        }

        // Skipped files are the source files that are neither new, diff nor uncertain, floored at
        // zero. Example: 1000 source files, 200 new, 50 diff and 30 uncertain gives 720.
        int iSkip = (srcFileCount - newFileCount - diffFileCount - uncertainFileCount);
        task.getStatus().skipFileCountAdd(iSkip > 0? iSkip: 0);

        if (newFileCount > 0)
        {
            for (String dir : dirArray)
            {
                DtoDir newDir = srcDtoDirs.get(dir).get("newDir");
                // Sets of up to 1000 files are saved in one call; larger ones are split below.
                if (newDir.getFileList().size() <= 1000)
                {
                    task.getNewFileDao().saveOrMerge(newDir, false);
                }
                else
                {
                    // Larger sets are saved in chunks of 1000 into fresh sorted sets, refreshing
                    // the dir path between chunks. Example: 2500 files are saved as 1000, 1000 and
                    // 500. The diff, fail and uncertain blocks below split the same way.
                    Set<DtoFile> newFiles = newDir.getFileList();

                    newDir.setFileList(new TreeSet<>());
                    for (DtoFile dtoFile : newFiles)
                    {
                        newDir.getFileList().add(dtoFile);
                        if (1000 == newDir.getFileList().size()) {
                            task.getNewFileDao().saveOrMerge(newDir, false);

                            newDir.setFileList(new TreeSet<>());
                            newDir.setDirPath(newDir.getActualPathAndSetPage());
                        }
                    }

                    if (!newDir.getFileList().isEmpty())
                    {
                        task.getNewFileDao().saveOrMerge(newDir, false);
                    }
                }
            }
        }

        if (diffFileCount > 0)
        {
            for (String dir : dirArray)
            {
                DtoDir diffDir = srcDtoDirs.get(dir).get("diffDir");
                if (diffDir.getFileList().size() <= 1000)
                {
                    task.getDifFileDao().saveOrMerge(diffDir, false);
                }
                else
                {
                    Set<DtoFile> diffFiles = diffDir.getFileList();

                    diffDir.setFileList(new TreeSet<>());
                    for (DtoFile dtoFile : diffFiles)
                    {
                        diffDir.getFileList().add(dtoFile);
                        if (1000 == diffDir.getFileList().size()) {
                            task.getDifFileDao().saveOrMerge(diffDir, false);

                            diffDir.setFileList(new TreeSet<>());
                            diffDir.setDirPath(diffDir.getActualPathAndSetPage());
                        }
                    }

                    if (!diffDir.getFileList().isEmpty())
                    {
                        task.getDifFileDao().saveOrMerge(diffDir, false);
                    }
                }
            }
        }

        if (failFileCount > 0)
        {
            for (String dir : dirArray)
            {
                DtoDir failDir = srcDtoDirs.get(dir).get("failDir");
                if (failDir.getFileList().size() <= 1000)
                {
                    task.getFailFileDao().saveOrMerge(failDir, false);
                }
                else
                {
                    Set<DtoFile> failFiles = failDir.getFileList();

                    failDir.setFileList(new TreeSet<>());
                    for (DtoFile dtoFile : failFiles)
                    {
                        failDir.getFileList().add(dtoFile);
                        if (1000 == failDir.getFileList().size()) {
                            task.getFailFileDao().saveOrMerge(failDir, false);

                            failDir.setFileList(new TreeSet<>());
                            failDir.setDirPath(failDir.getActualPathAndSetPage());
                        }
                    }

                    if (!failDir.getFileList().isEmpty())
                    {
                        task.getFailFileDao().saveOrMerge(failDir, false);
                    }
                }
            }
        }

        // Same-archive files are only counted, through saveArchiveDir.
        if (sameArchFileCount > 0)
        {
            for (String dir : dirArray)
            {
                DtoDir sameArchDir = srcDtoDirs.get(dir).get("sameArchDir");
                saveArchiveDir(sameArchDir);
            }
        }

        // Uncertain files go back into the success-file DAO, which the compare workers read
        // directory paths from.
        if (uncertainFileCount > 0)
        {
            for (String dir : dirArray)
            {
                DtoDir uncertainDir = srcDtoDirs.get(dir).get("uncertainDir");
                if (uncertainDir.getFileList().size() <= 1000)
                {
                    task.getSuccFileDao().saveOrMerge(uncertainDir, false);
                }
                else
                {
                    Set<DtoFile> uncertainFiles = uncertainDir.getFileList();

                    uncertainDir.setFileList(new TreeSet<>());
                    for (DtoFile dtoFile : uncertainFiles)
                    {
                        uncertainDir.getFileList().add(dtoFile);
                        if (1000 == uncertainDir.getFileList().size()) {
                            task.getSuccFileDao().saveOrMerge(uncertainDir, false);

                            uncertainDir.setFileList(new TreeSet<>());
                            uncertainDir.setDirPath(uncertainDir.getActualPathAndSetPage());
                        }
                    }

                    if (!uncertainDir.getFileList().isEmpty())
                    {
                        task.getSuccFileDao().saveOrMerge(uncertainDir, false);
                    }
                }
            }
        }


        // For mirror and FTP download rules, new, diff and same-archive files form the transfer
        // list, whose pages are numbered from 1 through setDirPathForSkipExistence.
        if (task.getRule().isMirrorRule() || task.getRule().isFtpDownLoadType())
        {
            for (String dir : dirArray)
            {
                DtoDir tranDir = new DtoDir(dir, objPath);
                Set<DtoFile> tranFileSet = new HashSet<DtoFile>();
                tranDir.setFileList(tranFileSet);

                tranDir.addFileList(srcSets.get(dir).get("newFileSet"));
                // Each source dir numbers its transfer pages from 1 again.
                int tranPage = 0;
                tranDir.addFileList(srcSets.get(dir).get("diffFileSet"));
                tranDir.addFileList(srcSets.get(dir).get("sameArchSet"));

                if (tranDir.getFileList().size() <= 1000)
                {
                    tranPage++;
                    tranDir.setDirPathForSkipExistence(tranPage);

                    task.getTransFileDao().saveOrMerge(tranDir, false);
                }
                else
                {
                    Set<DtoFile> tranFiles = tranDir.getFileList();

                    tranDir.setFileList(new TreeSet<>());
                    for (DtoFile dtoFile : tranFiles)
                    {
                        tranDir.getFileList().add(dtoFile);
                        if (1000 == tranDir.getFileList().size()) {
                            // Every full chunk of 1000 gets the next page number before it is
                            // saved; a final partial chunk gets one more.
                            tranPage++;
                            tranDir.setDirPathForSkipExistence(tranPage);

                            task.getTransFileDao().saveOrUpdate(tranDir, false);

                            tranDir.setFileList(new TreeSet<>());
                            tranDir.setDirPath(tranDir.getActualPathAndSetPage());
                        }
                    }

                    if (!tranDir.getFileList().isEmpty())
                    {
                        tranPage++;
                        tranDir.setDirPathForSkipExistence(tranPage);
                        task.getTransFileDao().saveOrUpdate(tranDir, false);
                    }
                }
            }
        }

        // Miss and diff counters are raised only for rules that need a compare.
        if (task.getRule().isNeedCompare())
        {
            task.getStatus().missFileCountAdd(newFileCount);
            task.getStatus().diffFileCountAdd(diffFileCount);
        }


            // Deletes every stored entry of each source dir, from page 0 through its counted
            // number of pages.
            for (String localPath : dirArray)
            {
                long srcDirCount = task.getSuccFileDao().getDirCountByPath(localPath + "#&#");
                for (int i = 0; i <= srcDirCount; i++)
                {
                    task.getSuccFileDao().deleteByPath(localPath + "#&#" + i);
                }
            }
    }

    /**
     * Handles one ordinary directory: compares it, saves new, diff, fail and archive results, adds
     * the skip count, writes the transfer list, then deletes the directory's success-file entry. A
     * failed save or delete sets toRun false and an exception stop reason, which stops all
     * workers.
     */
    private void processCompare(DtoDir localDir, DtoDir objDir, String objPath) {
        // The order of the saves matters: saveFailDir adds the failed files to difDir, so
        // saveTranDir then sees them.
        DtoDir[] result = dtoCompare(localDir, objDir, objPath);
        DtoDir newDir = result[0];
        DtoDir difDir = result[1];
        DtoDir failDir = result[2];
        DtoDir archiveDir = result[3];
        saveNewDir(newDir);
        saveDifDir(difDir);
        saveFailDir(failDir,difDir);
        saveArchiveDir(archiveDir);
        // Skipped means neither new nor diff. Example: 50 files, 5 new and 3 diff (failed files
        // included) gives 42.
        task.getStatus().skipFileCountAdd(localDir.getFileList().size() - newDir.getFileList().size() - difDir.getFileList().size());
        saveTranDir(result,localDir);
        String dirPath = localDir.getDirPath();
        // A paged entry is stored under its plain path plus "#&#" and the page number, so that key
        // is used to delete it.
        if(localDir.getPage() > 0){
            dirPath = localDir.getDirPath() + "#&#" + localDir.getPage();
        }
        if(!task.getSuccFileDao().deleteByPath(dirPath)){
            logger.info("{} Failed to delete success scan file. Stop compare!", task.getRule().getLogPrefix());
            toRun = false;
            task.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);
        }
    }


}
