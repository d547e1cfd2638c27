/*
 * Scans one side of a sync task, either the source or the target storage, and saves the
 * directories and file lists it finds through the task's DAO objects. run starts a fixed pool of
 * workers, each with its own DataOperator built from storConfig, and then calls prepareScan on the
 * calling thread, which fills scanDataQueue with ScanData jobs (source path, destination path,
 * recursive flag) derived from the rule's directory map and exclusion map. Workers poll the queue,
 * list each job with dirScanStart, dirHasMore and dirGet, filter and page the results and store
 * them; on the target side they also queue the subdirectories of configured roots. The volatile
 * flags toRun and bWaitPrepareScan coordinate the threads: workers wait while preparation runs,
 * and failed listings or failed file-list saves clear toRun to stop them all. exitCode reports the
 * outcome: 0 while running, 1 after a normal finish, 2 after an error.
 */
package com.i2.dto.sync;

import com.i2.dto.dao.FileScanDao;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dto.model.StorageConfig;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.I2Executors;
import com.i2.util.LockUtils;
import com.i2.util.SystemConfig;

import java.io.File;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Scan one storage, and save the file list to database
 */
public class StorageScanThread implements Runnable {
    private static final Logger logger = LogManager.getLogger(StorageScanThread.class.getName());

    /**
     * The task supplies the rule (directory map, exclusion map, compare flags), the transfer and
     * new-file DAOs, the big-directory map and the status counters used throughout the scan.
     */
    private final SyncTask task;
    /**
     * Configuration of the storage the worker operators list; prepareScan builds its own operators
     * from the rule's source and target configs instead.
     */
    private StorageConfig storConfig;
    /**
     * Gates every worker loop and the listing loop inside it; it starts false, and it is cleared
     * when a listing or a file-list save fails so that all workers stop.
     */
    private volatile boolean toRun = false;
    // data operators to scan object storage
    private DataOperator[] operators = null;
    // indicate scan thread already exited.
    private volatile int exitCode = 0;
    // true for source, false for target
    private boolean scanSource = true;
    // file number
    private final AtomicLong fileNum = new AtomicLong(0);
    /**
     * Total bytes of the file lists that were saved, counted after the filename filter removed
     * rejected files.
     */
    private final AtomicLong scanBytes = new AtomicLong(0);
    // save the DtoDir to DB
    private FileScanDao scanFileDao = null;
    /**
     * Single files named directly in the rule, grouped by parent path; filled by addSingleDtoFile
     * during prepareScan on the source side and saved at the end of prepareScan.
     */
    private final Map<String, DtoDir> dirMap = new HashMap<>();
    /**
     * Per-directory page counter shared by all workers; recreated at each run and updated under
     * its own monitor so two batches of one directory never get the same page.
     */
    private Map<String, Integer> objMap = null;
    // page size
    private int bigDirPageSize = 500;
    // waits for prepare scan dir
    private volatile boolean bWaitPrepareScan = true;

    // Scan directories and files based on the prepareScan results
    Queue<ScanData> scanDataQueue = new LinkedBlockingQueue<>();


    public StorageScanThread(StorageConfig storConfig, SyncTask task) {
        this.storConfig = storConfig;
        this.task = task;
    }

    public StorageConfig getStorConfig() {
        return storConfig;
    }

    public void setStorConfig(StorageConfig storConfig) {
        this.storConfig = storConfig;
    }

    public boolean isScanSource() {
        return scanSource;
    }

    public void setScanSource(boolean scanSource) {
        this.scanSource = scanSource;
    }

    public void setScanFileDao(FileScanDao scanFileDao) {
        this.scanFileDao = scanFileDao;
    }

    /**
     * Must be set to true before run, otherwise every worker skips its loop and the scan ends at
     * once with nothing listed; setting it to false stops workers at their next check.
     */
    public void setToRun(boolean toRun) {
        this.toRun = toRun;
    }

    /**
     * Also true before run has started, since exitCode begins at 0 and becomes 1 or 2 only when
     * the scan stops.
     */
    public boolean isRunning() {
        return exitCode == 0;
    }

    /**
     * Returns the live counter, so callers can read progress while workers are still adding to it.
     */
    public AtomicLong getFileNum() {
        return fileNum;
    }

    public void fileNumAdd(long toAdd) {
        this.fileNum.addAndGet(toAdd);
    }

    public AtomicLong getScanBytes() {
        return scanBytes;
    }

    public void scanBytesAdd(long toAdd) {
        scanBytes.addAndGet(toAdd);
    }

    public int getExitCode() {
        return exitCode;
    }

    /**
     * Changes only exitCode, not toRun, so workers keep going until the flag is cleared
     * separately; run resets exitCode to 0 when it starts.
     */
    public void setExitCodeNormal() {
        this.exitCode = 1; // normal stop.
    }

    /**
     * 单个文件逻辑相关处理
     */
    public void addSingleDtoFile(Map.Entry<String, String> entry, DtoFile tFile) {
        String path = entry.getKey();
        // The key is cut at its last '/', e.g. '/data/in/a.txt' becomes '/data/in', so several
        // configured files in one folder share one DtoDir; a key without '/' makes substring
        // throw.
        path = path.substring(0, path.lastIndexOf("/"));
        // Folder already recorded: the file and its size are added, and the destination path set
        // by the first file of this folder is kept.
        if (dirMap.containsKey(path)) {
            dirMap.get(path).getFileList().add(tFile);
            dirMap.get(path).addBytes(tFile.getFilesize());
        } else {
            // First file of this folder: the entry's value becomes the destination path, and the
            // file list is a sorted TreeSet.
            DtoDir dtoDir = new DtoDir(path);
            dtoDir.setDestPath(entry.getValue());
            Set<DtoFile> fileList = new TreeSet<>();
            fileList.add(tFile);
            dtoDir.setFileList(fileList);
            dirMap.put(path, dtoDir);
            dtoDir.addBytes(tFile.getFilesize());
        }
    }

    /**
     * 搜集迁移的所有路径
     *
     * @param srcOperator 源端操作器
     */
    private void prepareScan(DataOperator srcOperator) {
        // Set again here so that workers already started by run keep sleeping on an empty queue
        // until this method has queued all its jobs.
        bWaitPrepareScan = true;
        try {
            // Two strategies: with an empty exclusion map the configured roots are queued whole or
            // split one level deep; otherwise roots that have exclusions are walked as a tree so
            // the excluded directories are never queued.
            if (task.getRule().getExMap().isEmpty()) {
                // 全量会获取源数据目录全部计入
                DataOperator targetOperator = DataTransferFactory.getDataOperator(task.getRule().getTargetStorConfig().getConfigMap());
                targetOperator.setSyncTask(task);
                // With at least as many roots as transfer threads each root already gives a worker
                // its own job, so every root is queued once with recursion on; e.g. 8 roots and 4
                // threads take this path.
                if (task.getRule().getDirMap().size() >= task.getRule().getTranThreadNum()) {
                    //就按一级目录开始迁移
                    for (Map.Entry<String, String> dirEntry : task.getRule().getDirMap().entrySet()) {
                        // On the source side a configured entry may name a file: when fileGet
                        // finds it, it is stored through addSingleDtoFile instead of being
                        // scanned; a null result falls through and the path is queued as a
                        // directory.
                        if (isScanSource() && task.getRule().getConfigDirMap().containsKey(dirEntry.getKey())) {
                            //处理配置单文件逻辑
                            DtoFile dtoFile = srcOperator.fileGet(dirEntry.getKey());
                            if (null != dtoFile) {
                                addSingleDtoFile(dirEntry, dtoFile);
                                continue;
                            }
                        }
                        scanDataQueue.add(new ScanData(dirEntry.getKey(), targetOperator.getDestFilePath(dirEntry, dirEntry.getKey(), null), true));
                    }
                } else {
                    //正常递归扫描子目录
                    //判断是否本地为源
                    if (task.getRule().getSrcStorConfig() == null) {
                        // Fewer roots than threads and a local source (null source config): each
                        // root is split into first-level subdirectories so that more workers can
                        // run in parallel.
                        for (Map.Entry<String, String> dirEntry : task.getRule().getDirMap().entrySet()) {
                            //本地为源
                            File theDir = new File(dirEntry.getKey());
                            // A root missing on local disk is skipped and never queued.
                            if (!theDir.exists()) {
                                continue;
                            }
                            //分析并保存一级目录的结果
                            List<String> dirList = getFirstDepthMkdir(dirEntry.getKey());
                            //推入扫描队列
                            if (dirList.size() > 1) {
                                // Entries from index 1 on are queued with recursion on, one job
                                // per subtree, and empty paths are dropped; index 0 is skipped and
                                // the root is queued separately below.
                                for (int i = 1; i < dirList.size(); i++) {
                                    if (dirList.get(i).isEmpty()) {
                                        continue;
                                    }
                                    scanDataQueue.add(new ScanData(dirList.get(i), targetOperator.getDestFilePath(dirEntry, dirList.get(i), null), true));
                                }
                            }
                            // The root is queued without recursion so only its direct contents are
                            // listed, since the recursive jobs queued above cover the levels below
                            // it.
                            scanDataQueue.add(new ScanData(dirEntry.getKey(), targetOperator.getDestFilePath(dirEntry, dirEntry.getKey(), null), false));
                            getOrphanScanDir(targetOperator, dirEntry.getValue());
                        }
                    } else {
                        //源不是本地
                        srcOperator = DataTransferFactory.getDataOperator(task.getRule().getSrcStorConfig().getConfigMap());
                        srcOperator.setSyncTask(task);
                        //分析并保存一级目录的结果
                        for (Map.Entry<String, String> dirEntry : task.getRule().getDirMap().entrySet()) {
                            //处理配置单文件逻辑
                            if (isScanSource() && task.getRule().getConfigDirMap().containsKey(dirEntry.getKey())) {
                                // The file name is the text after the last '/'; a configured file
                                // rejected by the rule's filename filter is dropped entirely,
                                // neither saved nor scanned.
                                String fileName = dirEntry.getKey().substring(dirEntry.getKey().lastIndexOf("/") + 1);
                                if (!task.getRule().filterByFilename(fileName)) {
                                    continue;
                                }
                                DtoFile dtoFile = srcOperator.fileGet(dirEntry.getKey());
                                if (null != dtoFile) {
                                    addSingleDtoFile(dirEntry, dtoFile);
                                    continue;
                                }
                            }
                            try {
                                List<DtoDir> list = null;
                                String parentPath = dirEntry.getKey();
                                //非递归，仅扫描一级目录
                                srcOperator.dirScanStart(parentPath, false, false);
                                scanDataQueue.add(new ScanData(dirEntry.getKey(), targetOperator.getDestFilePath(dirEntry,dirEntry.getKey(), null), false));
                                while (srcOperator.dirHasMore()) {
                                    list = srcOperator.dirGet();
                                    for (DtoDir theDir : list) {
                                        // Subdirectory names are joined to the root with '/', e.g.
                                        // root 'bucket/data' and name 'logs' give the recursive
                                        // job 'bucket/data/logs'; the first DtoDir of a batch
                                        // without subdirectories ends that batch.
                                        if (theDir.getSubDirList() != null && !theDir.getSubDirList().isEmpty()) {
                                            for (String tmpSubDir : theDir.getSubDirList()) {
                                                if (tmpSubDir.isEmpty()) {
                                                    continue;
                                                }
                                                String tmpDirPath = dirEntry.getKey() + "/" + tmpSubDir;
                                                scanDataQueue.add(new ScanData(tmpDirPath, targetOperator.getDestFilePath(dirEntry, tmpDirPath, null), true));
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                }
                                getOrphanScanDir(targetOperator, dirEntry.getValue());
                            } catch (Exception e) {
                                // A failure on one root is only logged, so the remaining roots are
                                // still prepared.
                                logger.error(I2ExceptionUtils.filterExceptionMsg(e, StorageScanThread.class.getName()));
                            }
                        }
                    }
                }
            } else {
                //增量扫描需要看看排除目标
                DataOperator targetOperator = DataTransferFactory.getDataOperator(task.getRule().getTargetStorConfig().getConfigMap());
                targetOperator.setSyncTask(task);
                //判断是否本地为源
                if (task.getRule().getSrcStorConfig() == null) {
                    for (Map.Entry<String, String> dirEntry : task.getRule().getDirMap().entrySet()) {
                        List<String> exList = null;
                        // A root with no exclusion list is queued whole with recursion on; only
                        // roots that have exclusions are split into a tree.
                        if (task.getRule().getExMap().get(dirEntry.getKey()) == null) {
                            scanDataQueue.add(new ScanData(dirEntry.getKey(), targetOperator.getDestFilePath(dirEntry, dirEntry.getKey(), null), true));
                            continue;
                        }
                        exList = task.getRule().getExMap().get(dirEntry.getKey());
                        //建树
                        //目录如果直接是文件名，后面的for循环会跳过
                        scanDataQueue.add(new ScanData(dirEntry.getKey(), targetOperator.getDestFilePath(dirEntry, dirEntry.getKey(), null), false));
                        getOrphanScanDir(targetOperator, dirEntry.getValue());
                        // Tree nodes are the directories on the way from the root to each excluded
                        // directory, each mapped to its children on that way; every node is then
                        // listed one level deep.
                        Map<String, Set<String>> subDirMap = buildDirTree(dirEntry.getKey(), exList, File.separator);
                        // The TreeMap gives keys in sorted order, and a path sorts before any
                        // longer path it is a prefix of, so a parent node is always handled before
                        // its descendants.
                        for (Map.Entry<String, Set<String>> oneSubEntry : subDirMap.entrySet()) {
                            String parentPath = oneSubEntry.getKey();
                            File theDir = new File(parentPath);
                            if (!theDir.exists()) {
                                continue;
                            }
                            // The root was already queued without recursion above, so only deeper
                            // nodes are queued here; File normalises a trailing separator, so
                            // '/data/' and '/data' compare equal.
                            if (!theDir.equals(new File(dirEntry.getKey()))) {
                                scanDataQueue.add(new ScanData(parentPath, targetOperator.getDestFilePath(dirEntry, parentPath, null), false));
                            }
                            //分析并保存子目录的结果
                            List<String> dirList = getFirstDepthMkdir(parentPath);
                            //跳过树中已有的子路径
                            if (dirList.size() > 1) {
                                for (int i = 1; i < dirList.size(); i++) {
                                    // Children that appear in this node's set are skipped: they
                                    // are either later tree nodes or the excluded leaves. E.g.
                                    // root '/data' with exclusion '/data/a/b/': at '/data' every
                                    // child but '/data/a' is queued recursively, at '/data/a'
                                    // every child but '/data/a/b', so '/data/a/b' is never
                                    // scanned.
                                    boolean toAdd = true;
                                    for (String tmpSubPath : oneSubEntry.getValue()) {
                                        if (dirList.get(i).equals(tmpSubPath)) {
                                            toAdd = false;
                                            break;
                                        }
                                    }
                                    if (toAdd) {
                                        scanDataQueue.add(new ScanData(dirList.get(i), targetOperator.getDestFilePath(dirEntry, dirList.get(i), null), true));
                                    }
                                }
                            }
                            getOrphanScanDir(targetOperator, targetOperator.getDestFilePath(dirEntry, parentPath, null));
                        }
                    }
                } else {
                    // run passes null on the target side, so the source operator is created here
                    // when needed.
                    if (srcOperator == null) {
                        srcOperator = DataTransferFactory.getDataOperator(task.getRule().getSrcStorConfig().getConfigMap());
                        srcOperator.setSyncTask(task);
                    }
                    for (Map.Entry<String, String> dirEntry : task.getRule().getDirMap().entrySet()) {
                        List<String> exList = null;
                        //处理配置单文件逻辑
                        if (isScanSource() && task.getRule().getConfigDirMap().containsKey(dirEntry.getKey())) {
                            // A configured file that also has an exclusion entry is skipped
                            // altogether.
                            if (task.getRule().getExMap().get(dirEntry.getKey()) != null) {
                                //配置项不可能与exMap有重叠考虑，过滤
                                continue;
                            }
                            DtoFile dtoFile = srcOperator.fileGet(dirEntry.getKey());
                            if (null != dtoFile) {
                                addSingleDtoFile(dirEntry, dtoFile);
                                continue;
                            }
                        }
                        // As in the local case, a root without exclusions becomes a single
                        // recursive job.
                        if (task.getRule().getExMap().get(dirEntry.getKey()) == null) {
                            scanDataQueue.add(new ScanData(dirEntry.getKey(), targetOperator.getDestFilePath(dirEntry, dirEntry.getKey(), null), true));
                            continue;
                        }
                        exList = task.getRule().getExMap().get(dirEntry.getKey());
                        //建树
                        scanDataQueue.add(new ScanData(dirEntry.getKey(), targetOperator.getDestFilePath(dirEntry, dirEntry.getKey(), null), false));
                        getOrphanScanDir(targetOperator, dirEntry.getValue());
                        // Remote paths are always split on '/', while the local branch uses
                        // File.separator.
                        Map<String, Set<String>> subDirMap = buildDirTree(dirEntry.getKey(), exList, "/");
                        for (Map.Entry<String, Set<String>> oneSubEntry : subDirMap.entrySet()) {
                            String subPath = oneSubEntry.getKey();
                            // buildDirTree strips a trailing '/' from the root, so a root
                            // configured as 'bucket/data/' appears as node 'bucket/data'; both
                            // forms are checked so the root is not queued a second time.
                            if (!subPath.equals(dirEntry.getKey()) && !(subPath + "/").equals(dirEntry.getKey())) {
                                scanDataQueue.add(new ScanData(subPath, targetOperator.getDestFilePath(dirEntry, subPath, null), false));
                            }
                            try {
                                List<DtoDir> list = null;
                                // The TreeSet sorts and removes duplicate subdirectory names
                                // gathered across several dirGet batches.
                                Set<String> subDirList = new TreeSet<>();
                                String parentPath = oneSubEntry.getKey();
                                //非递归，仅扫描一级目录
                                srcOperator.dirScanStart(parentPath, false, false);
                                while (srcOperator.dirHasMore()) {
                                    list = srcOperator.dirGet();
                                    for (DtoDir theDir : list) {
                                        if (theDir.getSubDirList() != null && !theDir.getSubDirList().isEmpty()) {
                                            subDirList.addAll(theDir.getSubDirList());
                                        } else {
                                            break;
                                        }
                                    }
                                }
                                // Each name is joined to the node path with '/' and compared with
                                // the node's children in the tree; matches are later nodes or
                                // excluded leaves, every other path becomes a recursive job.
                                for (String subDirName : subDirList) {
                                    if (subDirName.isEmpty()) {
                                        continue;
                                    }
                                    String tmpDirPath = parentPath + "/" + subDirName;
                                    boolean toAdd = true;
                                    for (String tmpSubPath : oneSubEntry.getValue()) {
                                        if (tmpDirPath.equals(tmpSubPath)) {
                                            toAdd = false;
                                            break;
                                        }
                                    }
                                    if (toAdd) {
                                        scanDataQueue.add(new ScanData(tmpDirPath, targetOperator.getDestFilePath(dirEntry, tmpDirPath, null), true));
                                    }
                                }
                                getOrphanScanDir(targetOperator, targetOperator.getDestFilePath(dirEntry, parentPath, null));
                            } catch (Exception e) {
                                logger.error(I2ExceptionUtils.filterExceptionMsg(e, StorageScanThread.class.getName()));
                            }
                        }
                    }
                }
            }
            //如果是源，这里写入
            if (isScanSource() && dirMap.size() > 0) {
                // Single files gathered by addSingleDtoFile are saved here, one record per parent
                // folder; the page from addPage is passed to setDirPathForSkipExistence as in the
                // worker saves.
                for (Map.Entry<String, DtoDir> entry : dirMap.entrySet()) {
                    DtoDir dtoDir = entry.getValue();
                    // 页码递增
                    dtoDir.addPage();
                    // skipExistenceOrTargetNotExist selects the task's transfer-file DAO instead
                    // of scanFileDao, the same choice the workers make.
                    if (task.getRule().skipExistenceOrTargetNotExist()) {
                        dtoDir.setDirPathForSkipExistence(dtoDir.getPage());
                        if (!task.getTransFileDao().saveOrMerge(dtoDir, true)) {
                            logger.error(task.getRule().getLogPrefix() + "Failed to save tran file list");
                            // A failed save stops all workers and fails the scan; the loop ends,
                            // leaving later folders unsaved and uncounted.
                            toRun = false;
                            exitCode = 2;
                            break;
                        }
                    } else {
                        dtoDir.setDirPathForSkipExistence(dtoDir.getPage());
                        if (!scanFileDao.saveOrMerge(dtoDir, true)) {
                            logger.error(task.getRule().getLogPrefix() + "Failed to save tran file list");
                            toRun = false;
                            exitCode = 2;
                            break;
                        }
                    }

                    // Counters are raised only after a successful save.
                    fileNumAdd(dtoDir.getFileList().size());
                    scanBytesAdd(dtoDir.getBytes());
                }
            }

        } catch (Exception e) {
            // Errors not caught per root end preparation as a whole and fail the scan.
            logger.error(task.getRule().getLogPrefix() + I2ExceptionUtils.filterExceptionMsg(e, StorageScanThread.class.getName()));
            toRun = false;
            exitCode = 2;
        }
        // Cleared after the catch so that workers stop waiting even when preparation threw; an
        // error there stops the scan.
        bWaitPrepareScan = false;
    }

    /**
     * Starts the workers first, then prepares the job queue on this thread, then polls once a
     * second until every worker has marked itself finished; workers read the queue while
     * prepareScan is still filling it, which is why they sleep instead of leaving while
     * bWaitPrepareScan is set.
     */
    @Override
    public void run() {
        try {
            // compare_page_size overrides the default threshold of 500 pages at which a target
            // directory is handled as big; a non-numeric value throws NumberFormatException and
            // the run ends with exitCode 2.
            String comparePageSize = SystemConfig.getInstance().getConfigByKey("compare_page_size");
            if (comparePageSize != null && !comparePageSize.isEmpty()) {
                bigDirPageSize = Integer.parseInt(comparePageSize);
                logger.info(task.getRule().getLogPrefix() + "compare pagesize: " + bigDirPageSize);
            }

            // Reset so a reused instance reports running again; objMap is recreated so page
            // numbers start from 1 for this run.
            exitCode = 0;
            objMap = new ConcurrentHashMap<>();
            logger.info(task.getRule().getLogPrefix() + "StorageScanThread to run for storage: " + getStorConfig());
            //创建源端操作器
            DataOperator srcOperator = null;
            // Only the source side builds a source operator here; on the target side null is
            // passed and prepareScan creates one itself where it needs it.
            if (isScanSource()) {
                srcOperator = DataTransferFactory.getDataOperator(task.getRule().getSrcStorConfig().getConfigMap());
                srcOperator.setSyncTask(task);
            }

            // create object storage operator
            int nThread = task.getRule().getObjScanThreadNum();
            logger.info(task.getRule().getLogPrefix() + "Object Scan Thread Num:" + nThread);
            // One worker per operator, and each worker uses only its own operators[i], so no
            // operator is used by two workers.
            ExecutorService threadPool = I2Executors.newFixedThreadPool(nThread);
            int threadIdx = 0;
            // One flag per worker, set to TRUE when that worker leaves its loop; the wait loop
            // below ends when all are TRUE.
            Boolean[] threadStatusArray = new Boolean[nThread];
            operators = new DataOperator[nThread];

            for (threadIdx = 0; threadIdx < nThread; threadIdx++) {
                threadStatusArray[threadIdx] = Boolean.FALSE;
                // create a data operator for object storage
                DataOperator operator = DataTransferFactory.getDataOperator(storConfig.getConfigMap());
                operator.setSyncTask(task);
                operators[threadIdx] = operator;
            }

            // save the scanned directory and its recursive value
            Map<String, Boolean> scanDirMap = new ConcurrentHashMap<>();

            for (threadIdx = 0; threadIdx < nThread; threadIdx++) {
                final int currentIndex = threadIdx;
                final DataOperator operator = operators[currentIndex];
                threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Each pass takes one job; the loop ends when toRun is cleared or the
                            // queue is empty after preparation has finished.
                            while (toRun) {
                                ScanData entry = scanDataQueue.poll();
                                if (entry == null) {
                                    // An empty queue during preparation means more jobs may still
                                    // come, so the worker waits one second and polls again; once
                                    // preparation is over it marks itself finished and leaves.
                                    if (bWaitPrepareScan) {
                                        TimeUnit.SECONDS.sleep(1);
                                        continue;
                                    } else {
                                        threadStatusArray[currentIndex] = Boolean.TRUE; // mark the thread is finished.
                                        break;
                                    }
                                }

                                String scanDir = "";
                                // The source side lists the source path of each job, the target
                                // side its destination path.
                                if (isScanSource()) {
                                    scanDir = entry.getSrc();
                                    logger.info(task.getRule().getLogPrefix() + ">>>recusive : " + entry.isRec() + " src scan:" + scanDir);
                                } else {
                                    scanDir = entry.getDst();
                                    logger.info(task.getRule().getLogPrefix() + ">>>recusive : " + entry.isRec() + " dest scan:" + scanDir);
                                }

                                int scanStartRet = 0;
                                boolean needRecursive = entry.isRec();
                                //目标侧加锁，防止多个线程重复扫描同一目录
                                if (!isScanSource()) {
                                    // On the target one directory can be queued more than once,
                                    // e.g. by prepareScan and by a worker adding subdirectories of
                                    // a root; the per-path lock and scanDirMap let only the first
                                    // request run unless a later one is recursive and the earlier
                                    // was not.
                                    Lock lock = LockUtils.buildLock(scanDir);
                                    lock.lock();
                                    try {
                                        Boolean recursive = scanDirMap.get(scanDir);
                                        if (recursive != null) {
                                            // Skipped when the directory was already scanned
                                            // recursively, or when this request is non-recursive
                                            // and any scan was recorded; continue still runs the
                                            // finally block, so the lock is released.
                                            if (recursive || !needRecursive) {
                                                continue;
                                            }
                                            scanDirMap.put(scanDir, needRecursive);

                                        } else {
                                            scanDirMap.put(scanDir, needRecursive);
                                        }
                                    } finally {
                                        lock.unlock();
                                    }
                                }
                                // At most 10 attempts, 2 seconds apart. A nonzero return from
                                // dirScanStart stops every worker; ten failed attempts also fail
                                // the scan.
                                int tryCount = 10;
                                // tryCount-- leaves 9 after a first-try success and -1 only after
                                // all ten attempts threw, which is how the check below tells
                                // exhaustion apart.
                                while (tryCount-- > 0) {
                                    try {
                                        // Size-only and strict compares use the three-argument
                                        // dirScanStart with false; all other compares use the
                                        // two-argument form.
                                        if (task.getRule().isSizeOnlyCompare() || task.getRule().isStrictCompare()) {
                                            scanStartRet = operator.dirScanStart(scanDir, needRecursive, false);
                                        } else {
                                            scanStartRet = operator.dirScanStart(scanDir, needRecursive);
                                        }
                                    } catch (Exception e) {
                                        logger.error(I2ExceptionUtils.filterExceptionMsg(e, StorageScanThread.class.getName()));
                                        TimeUnit.SECONDS.sleep(2);
                                        continue;
                                    }
                                    break;
                                }

                                // A nonzero return code stops the workers but leaves exitCode
                                // unchanged, so run later reports 1 unless another error set 2;
                                // only exhausted retries set 2 here.
                                if (scanStartRet != 0 || tryCount < 0) {
                                    if (tryCount < 0) {
                                        exitCode = 2;
                                    }
                                    toRun = false;
                                    break; // Error during scan dir
                                }
                                // Collects directory paths from recursive source listings, used
                                // after the listing loop to count subdirectories.
                                HashSet<String> hset = new HashSet<>();
                                while (toRun && operator.dirHasMore()) {
                                    List<DtoDir> list = null;
                                    // Each dirGet batch gets its own ten attempts, 2 seconds
                                    // apart; exhausting them fails the scan.
                                    tryCount = 10;
                                    while (tryCount-- > 0) {
                                        try {
                                            list = operator.dirGet();
                                        } catch (Exception e) {
                                            logger.error(I2ExceptionUtils.filterExceptionMsg(e, StorageScanThread.class.getName()));
                                            TimeUnit.SECONDS.sleep(2);
                                            continue;
                                        }
                                        break;
                                    }

                                    if (tryCount < 0) {
                                        exitCode = 2;
                                        toRun = false;
                                        break;
                                    }
                                    //目标侧把子目录加入扫描队列
                                    if (!isScanSource() && list != null) {
                                        // When the scanned directory equals the destination of a
                                        // configured root, each subdirectory is queued as a
                                        // recursive job with matching paths, e.g. root 'src' to
                                        // 'dst' and subdir 'x' give ('src/x', 'dst/x'); a
                                        // directory that is no configured destination queues
                                        // nothing.
                                        for (DtoDir theDir : list) {
                                            Set<Map.Entry<String, String>> dir = task.getRule().getDirMap().entrySet();
                                            Iterator<Map.Entry<String, String>> iter = dir.iterator();
                                            Map.Entry<String, String> dirEntry = null;
                                            while (iter.hasNext()) {
                                                dirEntry = iter.next();
                                                if (dirEntry.getValue().equals(scanDir)) {
                                                    if (theDir.getSubDirList() != null && !theDir.getSubDirList().isEmpty()) {
                                                        for (String tmpSubDir : theDir.getSubDirList()) {
                                                            if (tmpSubDir.isEmpty()) {
                                                                continue;
                                                            }
                                                            String srcSubDirPath = dirEntry.getKey() + "/" + tmpSubDir;
                                                            String tmpDirPath = scanDir + "/" + tmpSubDir;
                                                            scanDataQueue.add(new ScanData(srcSubDirPath, tmpDirPath, true));
                                                        }
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    //收集文件夹数量
                                    if (list != null && isScanSource() && needRecursive && !list.isEmpty()) {
                                        // Paths are added here before the trailing '/' is stripped
                                        // below, which the directory count relies on.
                                        for (DtoDir theDir : list) {
                                            hset.add(theDir.getDirPath());
                                        }
                                    }
                                    //记录空文件夹,要注意过滤条件
                                    if (isScanSource() && (list == null || list.isEmpty())) {
                                        // On the source a null or empty batch records scanDir
                                        // itself as an empty directory, with an empty file list
                                        // and its mapped destination path.
                                        DtoDir theDir = new DtoDir(scanDir);
                                        theDir.setFileList(new TreeSet<>());
                                        String destPath = operator.getDestFilePath(entry.getSrc(), entry.getDst(),theDir.getDirPath(), null);
                                        theDir.setDestPath(destPath);
                                        task.getStatus().emptyDirCountInc();
                                        if (task.getRule().skipExistenceOrTargetNotExist()) { // 跳过已存在和目标不存在远程获取
                                            task.getTransFileDao().saveOrMerge(theDir, true);
                                        } else {
                                            scanFileDao.saveOrMerge(theDir, true);
                                        }
                                    }
                                    if (list != null) {
                                        for (DtoDir theDir : list) {
                                            // Source records get the destination path on the
                                            // target; target records get the path from
                                            // getSourceFilePath, so each side points to the other.
                                            if (isScanSource()) {
                                                String destPath = operator.getDestFilePath(entry.getSrc(), entry.getDst(),theDir.getDirPath(), null);
                                                theDir.setDestPath(destPath);
                                            } else {
                                                String destPath = operator.getSourceFilePath(theDir.getDirPath());
                                                theDir.setDestPath(destPath);
                                            }
                                            String objPath = theDir.getDirPath();

                                            // remove the last SEPARATOR
                                            if (objPath.endsWith("/")) {
                                                // A trailing '/' such as in 'data/a/' is removed
                                                // before saving; only these paths, when they come
                                                // from a recursive source scan and hold no files,
                                                // are counted and saved as empty directories.
                                                objPath = objPath.substring(0, objPath.length() - 1);
                                                theDir.setDirPath(objPath);
                                                //再根据filelist为空判断，空文件夹数量统计
                                                if (isScanSource() && needRecursive && (theDir.getFileList() == null || theDir.getFileList().isEmpty())) {
                                                    task.getStatus().emptyDirCountInc();
                                                    // 跳过已存在和目标不存在远程获取
                                                    if (task.getRule().skipExistenceOrTargetNotExist()) {
                                                        task.getTransFileDao().saveOrMerge(theDir, true);
                                                    } else {
                                                        scanFileDao.saveOrMerge(theDir, true);
                                                    }
                                                }
                                            }
                                            if (theDir.getFileList() != null) {
                                                long fileNum = theDir.getFileList().size();
                                                // On the source, files rejected by the rule's
                                                // filename filter are removed through the iterator
                                                // and their sizes subtracted, so file and byte
                                                // counts cover only the files kept.
                                                if (fileNum > 0 && isScanSource()) {
                                                    Iterator<DtoFile> iter = theDir.getFileList().iterator();
                                                    while (iter.hasNext()) {
                                                        DtoFile df = iter.next();
                                                        if (!task.getRule().filterByFilename(df.getFilename())) {
                                                            theDir.addBytes(-df.getFilesize());
                                                            iter.remove();
                                                        }
                                                    }
                                                }
                                                fileNum = theDir.getFileList().size();
                                                // A directory left with no files is neither saved
                                                // nor counted here.
                                                if (fileNum > 0) {
                                                    int page = 0;
                                                    // Pages of one path start at 1 and rise by one per
                                                    // batch across all workers, e.g. the third batch of
                                                    // 'data/a' gets page 3; the monitor keeps the read
                                                    // and the put together so no page is handed out
                                                    // twice.
                                                    synchronized (objMap) {
                                                        if (objMap.containsKey(theDir.getDirPath())) {
                                                            page = objMap.get(theDir.getDirPath()) + 1;
                                                        } else {
                                                            page = 1;
                                                        }
                                                        objMap.put(theDir.getDirPath(), page);
                                                    }
                                                    //计数器修改
                                                    // 跳过已存在和目标不存在远程获取
                                                    if (task.getRule().skipExistenceOrTargetNotExist()) {
                                                        // When isTargetExistFlag is false and a compare rule
                                                        // is set, a source batch is also stored through the
                                                        // new-file DAO before the normal save.
                                                        if (isScanSource() && !task.getRule().isTargetExistFlag() && task.getRule().isCompareRule()) {
                                                            if (!task.getNewFileDao().saveOrUpdate(theDir, true)) {
                                                                logger.info(task.getRule().getLogPrefix() + "Failed to save miss file list 1. Stop scan!");
                                                                toRun = false;
                                                                exitCode = 2;
                                                                // break leaves only the loop over this batch; the
                                                                // toRun check after it then ends the listing loop.
                                                                break;
                                                            }
                                                        }
                                                        // Both source branches pass the page to
                                                        // setDirPathForSkipExistence before saving; on the
                                                        // target only big directories do so.
                                                        theDir.setDirPathForSkipExistence(page);
                                                        if (!task.getTransFileDao().saveOrMerge(theDir, true)) {
                                                            logger.error(task.getRule().getLogPrefix() + "Failed to save tran file list");
                                                            toRun = false;
                                                            exitCode = 2;
                                                            break;
                                                        }
                                                    } else if (isScanSource()) {
                                                        theDir.setDirPathForSkipExistence(page);
                                                        if (!scanFileDao.saveOrMerge(theDir, true)) {
                                                            logger.error(task.getRule().getLogPrefix() + "Failed to save tran file list");
                                                            toRun = false;
                                                            exitCode = 2;
                                                            break;
                                                        }
                                                    } else if (objMap.containsKey(theDir.getDirPath()) && page >= bigDirPageSize) {
                                                        // At exactly the threshold the path is registered in
                                                        // the task's big-directory map, the record stored so
                                                        // far under the plain path is read back, this batch
                                                        // is added, and the combined list is re-split into
                                                        // pages of 1000 numbered from 1; e.g. 2500 files
                                                        // give pages 1 and 2 with 1000 files and page 3 with
                                                        // 500.
                                                        if (bigDirPageSize == page) {
                                                            // 初始化 bigDirPath
                                                            task.getBigDirMap().put(theDir.getDirPath(), theDir.getDestPath());
                                                            DtoDir originDir = scanFileDao.getDtoDirByPath(theDir.getDirPath());
                                                            originDir.getFileList().addAll(theDir.getFileList());
                                                            theDir.setFileList(new TreeSet<>());
                                                            // 重新分割原有fileList.
                                                            int currentIndex = 0;
                                                            for (DtoFile theFile : originDir.getFileList()) {
                                                                theDir.getFileList().add(theFile);
                                                                if (1000 == theDir.getFileList().size()) {
                                                                    theDir.setDirPathForSkipExistence(++currentIndex);
                                                                    if (!scanFileDao.saveOrMerge(theDir, true)) {
                                                                        logger.error(task.getRule().getLogPrefix() + "Failed to save object file list");
                                                                        toRun = false;
                                                                        exitCode = 2;
                                                                        break;
                                                                    }
                                                                    theDir.setFileList(new TreeSet<>());
                                                                    // After each full chunk is saved the file list is
                                                                    // replaced and the path is reset through
                                                                    // getActualPathAndSetPage before the next chunk is
                                                                    // filled.
                                                                    theDir.setDirPath(theDir.getActualPathAndSetPage());
                                                                }
                                                            }
                                                            // Files left after the last full chunk are saved
                                                            // under the next page number.
                                                            if (1000 != theDir.getFileList().size()) { // 余数处理
                                                                theDir.setDirPathForSkipExistence(++currentIndex);
                                                                if (!scanFileDao.saveOrMerge(theDir, true)) {
                                                                    logger.error(task.getRule().getLogPrefix() + "Failed to save object file list");
                                                                    toRun = false;
                                                                    exitCode = 2;
                                                                    break;
                                                                }
                                                            }
                                                        } else if (page > bigDirPageSize) {  // 大bigDirPath 持续按page 存储文件
                                                            // Pages after the threshold are saved under their
                                                            // own page number, e.g. page 501 with the default
                                                            // size.
                                                            theDir.setDirPathForSkipExistence(page);
                                                            if (!scanFileDao.saveOrMerge(theDir, true)) {
                                                                logger.error(task.getRule().getLogPrefix() + "Failed to save object file list");
                                                                toRun = false;
                                                                exitCode = 2;
                                                                break;
                                                            }
                                                        }
                                                    } else {    // 目标普通目录
                                                        // Below the threshold a target batch is saved under
                                                        // the plain directory path with no page number.
                                                        if (!scanFileDao.saveOrMerge(theDir, true)) {
                                                            logger.error(task.getRule().getLogPrefix() + "Failed to save object file list");
                                                            toRun = false;
                                                            exitCode = 2;
                                                            break;
                                                        }
                                                    }

                                                    // Counted only after a successful save; the bytes
                                                    // are those left after filtering.
                                                    fileNumAdd(fileNum);
                                                    scanBytesAdd(theDir.getBytes());
                                                }
                                            }
                                        }
                                    } // End of save list to DB
                                    // 控制结束
                                    if (!toRun) {
                                        break;
                                    }
                                }
                                //源端统计目录数量
                                if (isScanSource()) {
                                    // Each collected path is made relative to scanDir and every
                                    // ancestor of it goes into a set, e.g. scanDir 'a' and path
                                    // 'a/b/c/' give 'b/c' and 'b'; the set size is added, plus one
                                    // for scanDir itself. A non-recursive job adds only that one,
                                    // and each path must begin with scanDir or substring fails.
                                    HashSet<String> dset = new HashSet<>();
                                    for (String spath : hset) {
                                        String prefix = "";
                                        if (!scanDir.endsWith("/")) {
                                            prefix = scanDir + "/";
                                        } else {
                                            prefix = scanDir;
                                        }
                                        String dirpath = spath.substring(prefix.length());
                                        int i = dirpath.lastIndexOf("/");
                                        while (i >= 0) {
                                            dirpath = dirpath.substring(0, i);
                                            dset.add(dirpath);
                                            i = dirpath.lastIndexOf("/");
                                        }
                                    }
                                    task.getStatus().allDirCountAdd(dset.size());
                                    task.getStatus().allDirCountInc();
                                }
                                if (!toRun) {
                                    break;
                                }
                            }// end of while loop

                        } catch (Exception e) {
                            // An exception in a worker, including an interrupt during a sleep,
                            // fails the scan but does not clear toRun, so the other workers keep
                            // going.
                            exitCode = 2;
                            logger.error(I2ExceptionUtils.filterExceptionMsg(e, StorageScanThread.class.getName()));
                            threadStatusArray[currentIndex] = Boolean.TRUE; // mark the thread is finished.
                        }
                        // Set after both a normal exit and a caught exception, so the wait loop in
                        // run can end.
                        threadStatusArray[currentIndex] = Boolean.TRUE; // mark the thread is finished.
                    }
                });
            }// end of scan thread

            // 准备扫描路径前准备的所有数据
            prepareScan(srcOperator);

            // wait for the finish of the threads.
            boolean finished = true;
            // prepareScan has returned by now, so it adds no more jobs; the loop only waits for
            // the workers to drain the queue.
            while (true) {
                finished = true;
                for (int i = 0; i < nThread; i++) {
                    if (threadStatusArray[i].equals(Boolean.FALSE)) {
                        finished = false; // some thread is running
                        break;
                    }
                }
                if (finished) {
                    // shutdown only refuses new tasks; every worker has already left its loop at
                    // this point.
                    threadPool.shutdown();
                    //删除已记录在大列表中的path
                    for (String path : task.getBigDirMap().keySet()) {
                        // The plain-path records read back at the big-directory threshold are
                        // deleted by path, once all workers are done.
                        scanFileDao.deleteByPath(path);
                    }
                    logger.info(task.getRule().getLogPrefix() + "****Object storage scan finished****, file number=" + fileNum);
                    if (isScanSource()) {
                        logger.info(task.getRule().getLogPrefix() + "Source object storage : empty directory number=" + task.getStatus().getEmptyDirCount());
                        logger.info(task.getRule().getLogPrefix() + "Source object storage : all directory number=" + task.getStatus().getAllDirCount());
                    }
                    break;
                }
                TimeUnit.SECONDS.sleep(1);  // sleep 1 seconds.
            } // end of while
        } catch (Exception e) {
            logger.error(task.getRule().getLogPrefix() + I2ExceptionUtils.filterExceptionMsg(e, StorageScanThread.class.getName()));
            exitCode = 2;
        }
        // A run without error reports 1; an error anywhere, including in prepareScan, keeps 2.
        if (exitCode == 0) {
            exitCode = 1;
        }
        // scan finished.
        logger.info(task.getRule().getLogPrefix() + "****Object storage scan thread stopped, exitCode=" + exitCode
                + ", for " + task.getRule().getRuleName());
    }    // end of run()


    /**
     * 获取目标下一级文件夹路径列表，包含本身
     */
    private List<String> getFirstDepthMkdir(String path) throws Exception {
        // Walks with maxDepth 2 and no FileVisitOption, so symbolic links are not followed;
        // ScanVisitor decides which paths enter the list, and prepareScan skips index 0.
        List<String> pathList = new ArrayList<>();
        Path startingDir = Paths.get(path);
        ScanVisitor visitor = new ScanVisitor(pathList);
        EnumSet<FileVisitOption> opts = EnumSet.noneOf(FileVisitOption.class);
        Files.walkFileTree(startingDir, opts, 2, visitor);
        return pathList;
    }

    /**
     * 根据文件夹排除列表，构建需要手动递归的树
     *
     * @param path          本地路径
     * @param exList        排除路径
     * @param pathSeparator 在增量时separator数量影响路径结构
     */

    public static Map<String, Set<String>> buildDirTree(String path, List<String> exList, String pathSeparator) {
        // Only a trailing '/' of the root is removed; each exclusion must start with the root
        // followed by one separator character, since the remainder is taken from the root length
        // plus one.
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        //先建树
        Map<String, Set<String>> subDirMap = new TreeMap<>();
        for (String oneExDir : exList) {
            // Entries that do not end in '/' or '\' are ignored and add nothing to the tree.
            if (!oneExDir.endsWith("/") && !oneExDir.endsWith("\\")) {
                //为路径时TAIL为空字符串，非路径直接跳过
                continue;
            }
            //加"/"，方便取子目录实际部分
            StringBuilder parentPath = new StringBuilder(path);
            // rest is the part of the exclusion below the current node; the loop consumes it one
            // segment at a time, creating a child set for each node on the way.
            String rest = oneExDir.substring(parentPath.length() + 1);
            while (rest.length() > 0) {
                Set<String> subdirs = subDirMap.get(parentPath.toString());
                if (subdirs == null) {
                    subdirs = new TreeSet<>();
                    subDirMap.put(parentPath.toString(), subdirs);
                }
                // The next segment ends at the separator; when no separator is left the whole rest
                // is used.
                int nextSepIndex = rest.indexOf(pathSeparator);
                String dirName = rest;
                if (nextSepIndex > 0) {
                    dirName = rest.substring(0, nextSepIndex);
                }

                // Appending the segment makes the next node, recorded as a child of the current
                // one. E.g. root '/data' and exclusion '/data/a/b/': rest 'a/b/' adds '/data/a'
                // under '/data', rest 'b/' adds '/data/a/b' under '/data/a', then rest is ''
                // because the exclusion ends with the separator.
                parentPath.append(pathSeparator).append(dirName);
                subdirs.add(parentPath.toString());
                rest = oneExDir.substring(parentPath.length() + 1);
            }
        }
        return subDirMap;

    }


    /**
     * 目标侧孤立目录扫描的预留入口，目前不做处理。
     */
    private void getOrphanScanDir(DataOperator targetOperator, String targetPath) {
        if (isScanSource() || !task.getRule().isOrphanEnable()) {
            return;
        }
    }
}
