/*
 * Runs one sync or compare task from start to end on its own thread: run() calls scanStorage() to
 * wait for the directory scan, compare() when the rule is a compare rule, checkTranFinish() to
 * wait for mirror transfers, then saveResult() to store the counters. compare() starts a fixed
 * pool of workers; each polls the rule's directory queue in CacheDataManager and passes every
 * directory to processCompare(), which sorts its files into missing, different, archived-same or
 * skipped. The threads share state only through the bits and counters of task.getStatus() and
 * through the volatile toRun flag. toRun starts false, so setToRun(true) must come before run();
 * otherwise compare() and checkTranFinish() do nothing and the scan threads are told to stop.
 */
package com.i2.dto.sync;

import com.i2.dto.dao.CompareDao;
import com.i2.dto.dao.DaoFactory;
import com.i2.dto.dao.DtoDaoProvider;
import com.i2.dto.model.CompareResult;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.util.DtoSqliteLogger;
import com.i2.util.FileUtil;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.I2Executors;

import java.time.Instant;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CompareRealtimeThread implements Runnable {

    private static final Logger logger = LogManager.getLogger(CompareRealtimeThread.class.getName());

    // 定义任务引用变量
    private SyncTask task;
    /**
     * Read by the scan wait loop and by every compare worker; setting it to false makes workers
     * stop after their current file and makes scanStorage() stop the scan thread it is waiting on.
     */
    private volatile boolean toRun = false;
    private ExecutorService pool = null;
    /**
     * One target-side operator per pool worker, indexed by worker number, so workers never share
     * an operator.
     */
    DataOperator[] compOperators = null;
    /**
     * Stays null unless a source storage config exists and the rule is not an FTP download; when
     * filled, worker i uses downloaders[i].
     */
    DataOperator[] downloaders = null;
    // 任务开始时间（毫秒）
    private long startTime = 0;

    public CompareRealtimeThread(SyncTask task) {
        super();
        this.task = task;
    }

    public SyncTask getTask() {
        return task;
    }

    public void setTask(SyncTask task) {
        this.task = task;
    }


    public void setToRun(boolean toRun) {
        this.toRun = toRun;
    }

    @Override
    public void run() {
        try {
            // Any exception below is caught at the end of this block. Logging, the rule status
            // write and the final STOPPED status still happen afterwards, so a failed run also
            // ends in STOPPED.
            startTime = task.getStatus().getStartTime();
            // 打印开始执行信息
            logger.info("{}CompareThread to run {}", task.getRule().getLogPrefix(), task.getStatus());
            logger.info("{}Compare maping: {}", task.getRule().getLogPrefix(), task.getRule().getDirMap());
            logger.info("{}Compare exclude mapping: {}", task.getRule().getLogPrefix(), task.getRule().getExMap());

            // 设置Status为正在运行
            task.getStatus().addStatus(SyncTaskStatus.STATUS_SCAN_RUNNING);

            // FTP download rules skip this check. For other rules the flag is set once any mapped
            // target directory exists, and it is never set back to false here.
            if (!task.getRule().isFtpDownLoadType()) {
                DataOperator targetOperator = DataTransferFactory.getDataOperator(task.getRule().getTargetStorConfig().getConfigMap());
                for (String targetPath : task.getRule().getDirMap().values()) {
                    // 路径映射中只要有一个目标路径存在，则设置targetExistFlag
                    if (targetOperator.doesDirExistObj(targetPath)) {
                        task.getRule().setTargetExistFlag(true);
                        break;
                    }
                }
            }

            // if IncCompare, don't start Transfering Thread
            if (!task.getRule().isCompareRule()) task.startTranThread();

            // A start value of 2 skips the scan stage entirely, and the compare workers then read
            // whatever the rule's queue already holds.
            if (task.getRule().getStart() != 2)
            {
                // Scan
                task.getStatus().setStage(SyncTaskStatus.STAGE_DIRSCAN_RUNNING);
                scanStorage();
            }

            // Compare
            if (task.getRule().isCompareRule()) compare();

            // wait for finished
            checkTranFinish();

            // save Result to cmp_result table
            saveResult();
            // Runs only when no step above threw, so a failed run uploads no result.
            task.uploadResultToCc();
        } catch (Exception e) {
            // 线程异常终止时清理扫描资源
            task.clearScanResource();

            // 捕获并记录异常错误
            logger.error(task.getRule().getLogPrefix() + I2ExceptionUtils.filterExceptionMsg(e, CompareRealtimeThread.class.getName()));
            // Marks the run as failed so that callers reading the status can tell it apart from a
            // normal finish or a user stop.
            task.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);

        }

        // 打印线程执行完成信息
        logger.info("{}***Compare Thread finished: {}", task.getRule().getLogPrefix(), task.getStatus());

        // Writes the final status whether the run succeeded or failed.
        DtoSqliteLogger.rule_status(task.getRule().getRuleId(), task.getStatus());

        // File records are written only when recording is on (value 1) and the rule's map has
        // entries.
        if (task.getRule().getFileRecord() == 1 && task.getRule().getMapInstance() != null && task.getRule().getMapInstance().size() > 0) {
            // The thread is not joined, so STOPPED can be set before the recording has finished.
            new Thread(()->{
                task.getRule().fileLogRecording();
            }).start();
        }
        // 结束状态设置为未运行
        task.getStatus().setStatus(SyncTaskStatus.STATUS_STOPPED);
    }

    /**
     * 扫描文件
     *
     * @throws InterruptedException
     */
    public void scanStorage() throws InterruptedException {
        StorageScanRealTimeThread srcThread = null;
        // 获取存储工作执行器
        DataOperator operator = DataTransferFactory.getDataOperator(task.getRule().getTargetStorConfig().getConfigMap());
        operator.setSyncTask(task);


        // 无源存储配置时由任务启动扫描线程
        if (task.getRule().getSrcStorConfig() == null) {
            // 启动扫描线程
            task.startScanThread();
            // With no source config, the task's own scan thread clears this bit when it ends, and
            // the wait loop below watches for that.
            task.getStatus().addStatus(SyncTaskStatus.STATUS_SCAN_RUNNING);
        } else {
            task.getStatus().setStage(SyncTaskStatus.STAGE_DIRSCAN_RUNNING);
            task.getStatus().addStatus(SyncTaskStatus.STATUS_SCAN_RUNNING);

            // With a source config, a dedicated scan thread walks the source storage, and the loop
            // below polls its running flag and exit code.
            srcThread = new StorageScanRealTimeThread(task.getRule().getSrcStorConfig(), task);
            srcThread.setToRun(true);
            new Thread(srcThread).start();

        }

        int waitloop = 0;
        // 是否完成目录遍历
        boolean srcFinished = false;

        // The first check comes only after a 5 second pause; after that the loop polls once a
        // second until the scan ends.
        TimeUnit.SECONDS.sleep(5);
        while (true) {
            waitloop++;

            if (task.getRule().getSrcStorConfig() != null) {
                // 源存储目录遍历线程
                if (srcThread == null) {
                    throw new NullPointerException();
                }
                if (!srcThread.isRunning()) srcFinished = true;
                // Exit codes 0 and 1 are accepted; any larger code aborts the run through the
                // exception handler in run().
                if (srcThread.getExitCode() > 1) {
                    throw new RuntimeException("srcThread.exitCode=" + srcThread.getExitCode());
                }
                // Stopping is passed on to the scan thread and not acted on here. The loop keeps
                // polling until that thread reports it is no longer running.
                if (!toRun) {
                    srcThread.setToRun(false);
                }
            } else {
                // 本地目录遍历线程任务结束
                if ((task.getStatus().getStatus() & SyncTaskStatus.STATUS_SCAN_RUNNING) == 0) srcFinished = true;
                // The task's scan thread reports failure only through the stop reason, so it is
                // checked on every pass.
                if (task.getStatus().getStopReason() == SyncTaskStatus.STOP_REASON_EXCEPTION) {
                    throw new RuntimeException("ScanThread Finished exceptionally");
                }
                if (!toRun) {
                    task.stopScanThread();
                }
            }

            // Both scan bits are cleared before returning, because compare() waits for the
            // scan-running bit to clear before it marks comparing as started.
            if (srcFinished) {
                task.getStatus().removeStatus(SyncTaskStatus.STATUS_SCAN_RUNNING);
                task.getStatus().removeStatus(SyncTaskStatus.STATUS_STORAGE_SCAN_RUNNING);
                // When both mirror conditions hold, the later setStage call wins, so a mirror rule
                // that is still running always ends this method at DIRSCAN_FINISHED.
                if (task.getRule().isMirrorRule() && task.getRule().skipExistenceOrTargetNotExist() && toRun)
                    task.getStatus().setStage(SyncTaskStatus.STAGE_TRANSFER_RUNNING);
                if (task.getRule().isMirrorRule() && toRun)
                    task.getStatus().setStage(SyncTaskStatus.STAGE_DIRSCAN_FINISHED);
                logger.info("{}***Scan finished: {}", task.getRule().getLogPrefix(), task.getStatus());
                return;
            } else {
                TimeUnit.SECONDS.sleep(1);
                if (waitloop % 60 == 0) {
                    waitloop = 0;
                }
            }
        }
    }

    /**
     * 传输文件
     */
    public void trans() throws InterruptedException {
        int waitloop = 0;
        // Because && binds tighter than ||, this reads as (toRun and mirror-or-FTP and skip count
        // differing from scan count) or any archived same files. Example: scan 10, skip 10,
        // archived 0 starts no transfer; archived 1 starts one even when toRun is false.
        if (toRun
                && (((task.getRule().isMirrorRule()) || (task.getRule().isFtpDownLoadType()))
                && (task.getStatus().getSkipFileCount().get() != task.getStatus().getScanFileCount())
                || (task.getStatus().getSameFileArcCount().longValue() > 0))
        ) {
            task.startTranThread();
            // Waits 10 seconds after starting the transfer thread before marking comparing as
            // finished and polling the transfer-running bit.
            TimeUnit.SECONDS.sleep(10);
            task.getStatus().removeStatus(SyncTaskStatus.STATUS_COMPARE_RUNNING);
            task.getStatus().setStage(SyncTaskStatus.STAGE_COMPARE_FINISHED);
            while (true) {
                waitloop++;
                // Returns as soon as the transfer thread clears its running bit; there is no
                // timeout.
                if ((task.getStatus().getStatus() & SyncTaskStatus.STATUS_TRANS_RUNNING) == 0) {
                    return;
                }
                TimeUnit.SECONDS.sleep(5);
                if (waitloop % 12 == 0) {
                    waitloop = 0;
                }
            }
        }
    }

    /**
     * 等待传输完成
     *
     * @throws InterruptedException
     */
    public void checkTranFinish() throws InterruptedException {
        int waitloop = 0;

        // Only mirror rules that are still running wait here; every other rule returns at once.
        if (toRun && (task.getRule().isMirrorRule())) {
            int cnt = 0;
            while (true) {
                waitloop++;
                // Compares the whole status value with STATUS_FINISH, not a single bit, so any
                // other bit still set keeps the loop waiting. There is no timeout.
                if (task.getStatus().getStatus() == SyncTaskStatus.STATUS_FINISH) {
                    return;
                }

                cnt++;
                // Every 20 passes of 5 seconds, so every 100 seconds, the status is saved while
                // waiting.
                if (cnt % 20 == 0) {
                    DtoSqliteLogger.save_status(task.getRule().getRuleId(), task.getStatus());
                    cnt = 0;
                }

                TimeUnit.SECONDS.sleep(5);
                if (waitloop % 12 == 0) {
                    waitloop = 0;
                }
            }
        }
    }

    public void saveResult() {
        DaoFactory daoFactory = DtoDaoProvider.getInstnace();
        CompareDao compareDao = daoFactory.getCompareDao();

        // Only a normal finish checks the counters. Same files are worked out as scan minus
        // different minus missing: scan 100, diff 5, miss 10 gives 85. A skip count of 80 then
        // logs a notice, which happens for example when 5 matching files were counted as archived
        // and not skipped.
        if (task.getStatus().getStopReason() == SyncTaskStatus.STOP_REASON_FINISH) {
            task.getStatus().removeStatus(SyncTaskStatus.STATUS_COMPARE_RUNNING);
            task.getStatus().setStage(SyncTaskStatus.STAGE_COMPARE_FINISHED);

            long skipFileCount = task.getStatus().getSkipFileCount().get();
            long sameFileCount = task.getStatus().getScanFileCount()
                    - task.getStatus().getDiffFileCount().get()
                    - task.getStatus().getMissFileCount().get();
            if (skipFileCount != sameFileCount) {
                logger.info("{}, NOTICE, skipFileCount={}, sameFileCount={}", task.getRule().getLogPrefix(), skipFileCount, sameFileCount);
            }
        }

        // Both stored times are in epoch seconds: this one from the clock, and the start time
        // converted from milliseconds below.
        long finishTime = Instant.now().toEpochMilli() / 1000;
        CompareResult cmpResult = new CompareResult(
                task.getStatus().getDiffFileCount().get(),
                task.getStatus().getMissFileCount().get(),
                task.getStatus().getSkipFileCount().get(),
                task.getStatus().getScanFileCount()
        );

        cmpResult.setFailCount(task.getStatus().getRetryCount().get());
        cmpResult.setTranCount(task.getStatus().getTranFileCount());
        cmpResult.setTranBytes(task.getStatus().getTranBytes().get());
        cmpResult.setStartTime(startTime / 1000);
        cmpResult.setFinishTime(finishTime);
        cmpResult.setStopReason(task.getStatus().getStopReason());
        cmpResult.setJsonStr(task.getRule().getJsonStr());
        cmpResult.setRuleId(task.getRule().getRuleId());
        // The detail id reuses the rule id, so all results of one rule share it.
        cmpResult.setDetailUuid(task.getRule().getRuleId());
        cmpResult.setDirMapStr(task.getRule().getDirMap().toString());
        // All exclude lists are merged into one list, so the stored string no longer shows which
        // mapped directory each exclusion belonged to.
        List<String> excludeList = new LinkedList<>();
        for (List<String> val : task.getRule().getExMap().values()) {
            excludeList.addAll(val);
        }
        cmpResult.setExDirStr(excludeList.toString());


        compareDao.insert(cmpResult);
        long cmpResultNum = compareDao.getCount(task.getRule().getRuleId());
        // Retention: with a keep count of 10 and 13 stored results, delNum is 3, and the start
        // time of the entry at index 3 of getList becomes the cut-off passed to deleteBefore.
        if (cmpResultNum > task.getRule().getKeepCmpResultNum()) {
            List<CompareResult> list = compareDao.getList(task.getRule().getRuleId(), null);
            int delNum = (int) (cmpResultNum - task.getRule().getKeepCmpResultNum());
            CompareResult tmpResult = list.get(delNum);
            compareDao.deleteBefore(task.getRule().getRuleId(), tmpResult.getStartTime());
        }
    }


    /**
     * Compares each file of one scanned directory with its target counterpart through the given
     * target operator. It updates the status counters as it goes, caches missing and different
     * files through the task DAOs, and adds the archived-same count once at the end.
     */
    private void processCompare(DtoDir theDir, DataOperator downloader, DataOperator transfer) {
        // 是否归档
        boolean archiveDirFlag = task.getRule().isArchiveDir(theDir.getDirPath()) && StringUtils.isNotBlank(task.getRule().getNameFeature());

        Set<DtoFile> newFileSet = new HashSet<>();
        Set<DtoFile> diffFileSet = new HashSet<>();
        Set<DtoFile> sameArchSet = new HashSet<>();

        // 没有源端下载器时使用实际路径
        if (null == downloader) {
            // Without a source downloader the directory path is replaced by its actual path, so
            // the sets saved below carry that path and not the scanned one.
            theDir.setDirPath(theDir.getActualPathAndSetPage());
        }
        for (DtoFile localFile : theDir.getFileList()) {
            // Stopping mid-directory leaves later files uncounted, but the sets gathered so far
            // are still saved below.
            if (!toRun) break;

            String objFilename;
            // Lower-case conversion takes precedence when both case options are set.
            if (task.getRule().isLowerTargetName()) {
                objFilename = localFile.getFilename().toLowerCase();
            } else if (task.getRule().isUpperTargetName()) {
                objFilename = localFile.getFilename().toUpperCase();
            } else {
                objFilename = localFile.getFilename();
            }
            // With compression or encryption on, the target name is the compressed file name, so
            // the lookup below uses that name.
            if (task.getRule().isCompressOrEncryptEnabled()) objFilename = FileUtil.getCompressedFilename(objFilename);
            DtoFile dfile = transfer.getFileInfo(transfer.getDestFilePath(theDir.getDestPath(), objFilename));

            // dfile为空说明文件不存在
            if (dfile == null) {
                // A null result from getFileInfo counts as missing at the target; nothing else is
                // checked for such a file.
                task.getStatus().missFileCountAdd(1);
                newFileSet.add(localFile);
                continue;
            }

            // In size-only mode with compression or encryption on, sizes are not compared and the
            // file falls through to continue, so it adds to no counter at all.
            if (task.getRule().isSizeOnlyCompare()) {
                if (!task.getRule().isCompressOrEncryptEnabled()) {
                    // compress file don't check length;
                    if (localFile.getFilesize() != dfile.getFilesize()) {
                        task.getStatus().diffFileCountAdd(1);
                        diffFileSet.add(localFile);
                        continue;
                    }
                    if (task.getRule().isArchiveFile(localFile.getCtime(), localFile.getMtime(),
                            localFile.getAtime(), localFile.getFilename(), archiveDirFlag)) {
                        sameArchSet.add(localFile);
                        continue;
                    }
                    task.getStatus().skipBytesAdd(localFile.getFilesize());
                    // same file counter
                    task.getStatus().skipFileCountAdd(1);
                }
                continue;
            }

            // If the rule is neither size-only, strict nor object compare, an existing target file
            // is not counted in any way.
            if (task.getRule().isStrictCompare() || task.getRule().isObjectCompare()) {

                // When the target name has been case-converted, the checksums decide. A null local
                // checksum always counts as different.
                if (task.getRule().isLowerTargetName() || task.getRule().isUpperTargetName()) {
                    // 目标文件名大小写已转换，按校验和比较
                    if (localFile.getChecksum() == null || !localFile.getChecksum().equals(dfile.getChecksum())) {
                        diffFileSet.add(localFile);
                        task.getStatus().diffFileCountAdd(1);
                        continue;
                    }
                    if (task.getRule().isArchiveFile(localFile.getCtime(), localFile.getMtime(),
                            localFile.getAtime(), localFile.getFilename(), archiveDirFlag)) {
                        sameArchSet.add(localFile);
                        continue;
                    }
                    task.getStatus().skipBytesAdd(localFile.getFilesize());
                    // same file counter
                    task.getStatus().skipFileCountAdd(1);
                    continue;

                } else {
                    // Without case conversion, the file's own strictEquals method decides whether
                    // the two files match.
                    if (!localFile.strictEquals(dfile)) {
                        diffFileSet.add(localFile);
                        task.getStatus().diffFileCountAdd(1);
                        continue;
                    }
                }

                if (task.getRule().isArchiveFile(localFile.getCtime(), localFile.getMtime(),
                        localFile.getAtime(), localFile.getFilename(), archiveDirFlag)) {
                    // Only this branch sets the archive flag on the file; the other archive
                    // branches just add it to the set.
                    localFile.setArchiveFlag(true);
                    sameArchSet.add(localFile);
                    continue;
                }
                task.getStatus().skipBytesAdd(localFile.getFilesize());
                // same file counter
                task.getStatus().skipFileCountAdd(1);

            }
        }

        // 需要比较则需要保存新文件目录和差异文件目录
        if (!newFileSet.isEmpty() && task.getRule().isNeedCompare()) {

            DtoDir newDir = new DtoDir(theDir.getDirPath(), theDir.getDestPath());
            newDir.setFileList(newFileSet);

            task.getNewFileDao().saveToCache(newDir, false);
        }
        if (!diffFileSet.isEmpty() && task.getRule().isNeedCompare()) {
            DtoDir difDir = new DtoDir(theDir.getDirPath(), theDir.getDestPath());
            difDir.setFileList(diffFileSet);

            task.getDifFileDao().saveToCache(difDir, false);
        }
        // Archived files that match are only counted; they are not cached here.
        task.getStatus().sameFileArcCountAdd(sameArchSet.size());
    }

    public void compare() throws InterruptedException {
        if (toRun) {

            // 获取比较线程的数量
            final int nThread = task.getRule().getCmpThreadNum();
            // 打印比较线程的数量
            logger.info("{}Compare Thread Num:{}", task.getRule().getLogPrefix(), nThread);

            // Source downloaders are built only for a source config that is not an FTP download;
            // otherwise processCompare gets a null downloader.
            if (task.getRule().getSrcStorConfig() != null && !task.getRule().isFtpDownLoadType()) {
                downloaders = new DataOperator[nThread];
                for (int i = 0; i < nThread; i++) {
                    downloaders[i] = DataTransferFactory.getDataOperator(task.getRule().getSrcStorConfig().getConfigMap());
                    downloaders[i].setSyncTask(task);
                }

            }

            // Each DAO is set up and then given a background thread that saves its cache to the
            // database while processCompare fills the cache.
            task.getNewFileDao().init();
            new Thread(() -> task.getNewFileDao().saveCacheToDB()).start();

            task.getDifFileDao().init();
            new Thread(() -> task.getDifFileDao().saveCacheToDB()).start();

            // 创建固定大小的线程池
            pool = I2Executors.newFixedThreadPool(nThread);

            compOperators = new DataOperator[nThread];
            // Each worker writes true into its slot when it exits; the poll loop below waits until
            // every slot is true.
            Boolean[] threadStatusArray = new Boolean[nThread];

            for (int i = 0; i < nThread; i++) {
                compOperators[i] = DataTransferFactory.getDataOperator(task.getRule().getTargetStorConfig().getConfigMap());
                compOperators[i].setSyncTask(task);
                threadStatusArray[i] = false;
            }

            for (int i = 0; i < nThread; i++) {
                final int currentIndex = i;
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // 获取数据操作执行器
                        DataOperator theOperator = compOperators[currentIndex];
                        while (toRun) {
                            try {
                                // 当前待同步的目录文件队列
                                ConcurrentLinkedQueue<DtoDir> queue = CacheDataManager.GetInstance().transDataMap.get(task.getRule().getRuleId());
                                if (queue ==  null){
                                    TimeUnit.SECONDS.sleep(2);
                                    continue;
                                }

                                DtoDir theDir = queue.poll();
                                if (theDir != null ) {
                                    // The size counter for this rule is kept in step with the
                                    // queue by hand on every successful poll.
                                    CacheDataManager.GetInstance().queueSizeMap.get(task.getRule().getRuleId()).decrementAndGet();

                                    // 设置正在比较
                                    task.getStatus().setStatus(SyncTaskStatus.STATUS_COMPARE_RUNNING);
                                    task.getStatus().setStage(SyncTaskStatus.STAGE_COMPARE_RUNNING);
                                    DataOperator downloader = null;
                                    if (downloaders != null && downloaders[currentIndex] != null) {
                                        downloader = downloaders[currentIndex];
                                    }
                                    // 比较执行器
                                    processCompare(theDir, downloader, theOperator);
                                    DtoSqliteLogger.save_status(task.getRule().getRuleId(), task.getStatus());
                                    continue;
                                }

                                // A worker exits only when the queue is empty and the status is
                                // exactly COMPARE_RUNNING, or when toRun turns false. After any
                                // worker has handled a directory, the status is exactly that
                                // value, so an empty queue at that moment ends the workers.
                                if (task.getStatus().getStatus() != SyncTaskStatus.STATUS_COMPARE_RUNNING) {
                                    TimeUnit.SECONDS.sleep(2);
                                    continue;
                                }
                                break;

                            } catch (Exception e) {
                                logger.error(task.getRule().getLogPrefix() + I2ExceptionUtils.filterExceptionMsg(e, CompareRealtimeThread.class.getName()));
                            }
                        }
                        threadStatusArray[currentIndex] = true;
                    }
                });
            }

            // Makes sure the compare-running bit and stage are set only once, after a normal stop
            // reason and the end of the scan.
            boolean statusHasSet = false;
            while (true) {

                // 是否完成任务比对
                boolean finished = true;
                for (int i = 0; i < nThread; i++) {
                    if (threadStatusArray[i].equals(Boolean.FALSE)) {
                        finished = false;
                        break;
                    }
                }
                // 记录状态
                if (!statusHasSet){
                    // 如果停止原因为正常，同时扫描已结束则设置比对中
                    if ( task.getStatus().getStopReason() == SyncTaskStatus.STOP_REASON_FINISH && (task.getStatus().getStatus() & SyncTaskStatus.STATUS_SCAN_RUNNING) != SyncTaskStatus.STATUS_SCAN_RUNNING) {
                        task.getStatus().addStatus(SyncTaskStatus.STATUS_COMPARE_RUNNING);
                        task.getStatus().setStage(SyncTaskStatus.STAGE_COMPARE_RUNNING);
                        statusHasSet = true;
                    }
                }

                // Once every worker has marked its slot, the target operators and the pool are
                // shut down. The source downloaders are left as they are.
                if (finished) {
                    if (task.getStatus().getStopReason() == SyncTaskStatus.STOP_REASON_STOPBYUSER) {
                        task.getStatus().setStatus(SyncTaskStatus.STATUS_STOPBYUSER);
                        logger.info("{}Comparing is finished.{}", task.getRule().getLogPrefix(), task.getStatus());
                    }
                    if (task.getStatus().getStopReason() == SyncTaskStatus.STOP_REASON_FINISH) {
                        logger.info("{}Comparing is finished.{}", task.getRule().getLogPrefix(), task.getStatus());
                    }
                    if(compOperators != null) {
                        for (DataOperator transfer: compOperators) {
                            transfer.shutdown();
                        }
                    }
                    pool.shutdown();
                    return;
                }
                // The workers' slots and the status are checked once a second, with no timeout.
                TimeUnit.SECONDS.sleep(1);
            }
        }
    }
}
