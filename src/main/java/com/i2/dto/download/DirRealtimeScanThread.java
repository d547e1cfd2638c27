/*
 * Scans a download rule's source storage and feeds batches of directory listings into a per-rule
 * shared transfer queue. run() first resets the rule's entries in CacheDataManager's transDataMap
 * and queueSizeMap, then starts a fixed pool of workers, each with its own DataOperator. It then
 * calls prepareScan on its own thread, which fills scanDataQueue with ScanData jobs while the
 * workers drain it concurrently. Workers fetch single objects or list directories, filter the
 * files and pass each batch to addDataToCache. The bWaitPrepareScan flag and threadStatusArray
 * coordinate shutdown, and toRun must already be true when run() starts, or every worker exits at
 * once.
 */
package com.i2.dto.download;

import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dto.sync.CacheDataManager;
import com.i2.dto.sync.DataOperator;
import com.i2.dto.sync.DataTransferFactory;
import com.i2.dto.sync.ScanData;
import com.i2.dto.sync.StorageScanThread;
import com.i2.util.DtoSqliteLogger;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.I2Executors;
import com.i2.util.SystemConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DirRealtimeScanThread implements Runnable {
  private static final Logger logger = LogManager.getLogger(DirRealtimeScanThread.class.getName());
  private DownloadTask task = null;
  /**
   * Read by every worker on each loop pass. A worker sets it to false when dirScanStart fails,
   * which makes all workers stop at their next check.
   */
  private volatile boolean toRun = false;
  /**
   * Counts listing batches per directory path. merge returns 1, 2, 3 and so on, and that count is
   * passed as the page to setDirPathForSkipExistence. It is recreated on each run().
   */
  private Map<String, Integer> objMap = null;
  /**
   * Work queue filled by prepareScan and scanDir and drained by workers with a non-blocking poll.
   */
  Queue<ScanData> scanDataQueue = new LinkedBlockingQueue<ScanData>();
  private final boolean bScanConcurrency = false;
  /**
   * Throttle threshold for addDataToCache. It defaults to 100000 and is overridden by the
   * scan_queue_size config value.
   */
  private int queueSize = 100000;
  /**
   * Starts true so that workers finding an empty queue before or during prepareScan keep waiting
   * instead of finishing.
   */
  private volatile boolean bWaitPrepareScan = true;


  public DirRealtimeScanThread(DownloadTask task) {
    this.task = task;
  }

  public DownloadTask getTask() {
    return task;
  }

  public void setTask(DownloadTask task) {
    this.task = task;
  }

  /**
   * Must be set to true before run(), because workers loop only while this flag is true; setting
   * it to false stops them.
   */
  public void setToRun(boolean toRun) {
    this.toRun = toRun;
  }

  /**
   * Relies on run() having registered this rule's queue and counter first, otherwise get returns
   * null. Each call appends the batch, adds its file count and bytes to the task status and bumps
   * the shared counter. Once the counter passes queueSize, for example on the 100001st batch with
   * the default, every further call pauses two seconds as back-pressure.
   */
  private void addDataToCache(DtoDir theDir, boolean bscan) {
    ConcurrentLinkedQueue<DtoDir> queue =
        CacheDataManager.GetInstance().transDataMap.get(task.getRule().getRuleId());
    queue.add(theDir);
    task.getStatus().scanFileCountAdd(theDir.getFileList().size());
    task.getStatus().totalBytesAdd(theDir.getBytes());
    long size = CacheDataManager.GetInstance().queueSizeMap.get(task.getRule().getRuleId())
        .incrementAndGet();
    logger.info("scan size: " + size);
    if (size > queueSize) {
      try {
        TimeUnit.SECONDS.sleep(2);
      } catch (InterruptedException e) {
        logger.error(I2ExceptionUtils.filterExceptionMsg(e, DirRealtimeScanThread.class.getName()));
      }
    }
  }

  /**
   * Lists key non-recursively and splits it into more jobs. The key itself is queued as
   * non-recursive, so only its direct files are read, and each immediate subdirectory is queued as
   * a recursive job, so idle workers can take separate subtrees.
   */
  private void scanDir(DataOperator pathOperator, String key, String value) {
    try {
      List<DtoDir> list = null;
      pathOperator.dirScanStart(key, false, false);
      scanDataQueue.add(new ScanData(key, pathOperator.getDestFilePath(key, value, key, null),
          false));
      while (pathOperator.dirHasMore()) {
        list = pathOperator.dirGetOnly();
        for (DtoDir theDir : list) {
          // A listing with no subdirectories ends the inner for loop, and the outer while goes on
          // with the next batch.
          if (theDir.getSubDirList() != null && !theDir.getSubDirList().isEmpty()) {
            for (String tmpSubDir : theDir.getSubDirList()) {
              if (tmpSubDir.isEmpty())
                continue;
              // For example, key "data/" and subdirectory "a" give the job path "data/a/".
              String tmpDirPath = key + tmpSubDir + "/";
              String dstPath = value + tmpSubDir + File.separator;
              scanDataQueue.add(new ScanData(tmpDirPath, pathOperator.getDestFilePath(key, value,
                  tmpDirPath, null), true));
            }
          } else
            break;
        }
      }
    } catch (Exception e) {
      logger.error(I2ExceptionUtils.filterExceptionMsg(e, DirRealtimeScanThread.class.getName()));
    }
  }

  /**
   * Turns the rule's directory mapping into ScanData jobs. Keys without a trailing slash become
   * single-object jobs. Directory keys become whole-tree jobs, are split by scanDir, or, when
   * exclusions apply, are listed one level down so that excluded subtrees are never queued.
   */
  private void prepareScan(DataOperator pathOperator) {
    this.bWaitPrepareScan = true;
    Map.Entry<String, String> dirEntry;
    List<String> exList;
    Map<String, Set<String>> subDirMap;
    Set<String> subDirList;
    String tmpDirPath;
    String parentPath;
    try {
      if (task.getRule().getExList().isEmpty()) {
        // With 4 mappings and 4 threads, each mapping is one recursive job. With 2 mappings and 4
        // threads, directory mappings are split through scanDir to give the threads more work.
        if (task.getRule().getDirMap().size() >= task.getRule().getObjScanThreadNum())
          for (Map.Entry<String, String> tmpEntry : task.getRule().getDirMap().entrySet()) {
            scanDataQueue.add(new ScanData(tmpEntry.getKey(), pathOperator.getDestFilePath(
                tmpEntry, tmpEntry.getKey(), null), true));
          }
        else {

          for (Map.Entry<String, String> tmpEntry : task.getRule().getDirMap().entrySet()) {
            try {
              if (!tmpEntry.getKey().endsWith("/")) {
                scanDataQueue.add(new ScanData(tmpEntry.getKey(), pathOperator.getDestFilePath(
                    tmpEntry, tmpEntry.getKey(), null), false));
              } else
                scanDir(pathOperator, tmpEntry.getKey(), tmpEntry.getValue());
            } catch (Exception e) {
              logger.error(I2ExceptionUtils.filterExceptionMsg(e,
                  DirRealtimeScanThread.class.getName()));
            }
          }
        }
      } else {

        for (Map.Entry<String, String> tmpEntry : task.getRule().getDirMap().entrySet()) {
          dirEntry = tmpEntry;
          if (!dirEntry.getKey().endsWith("/")) {
            scanDataQueue.add(new ScanData(dirEntry.getKey(), pathOperator.getDestFilePath(
                dirEntry, dirEntry.getKey(), null), false));
            continue;
          }
          exList = new ArrayList<>();
          for (String exItem : task.getRule().getExList()) {
            // Only exclusion entries that are directories lying under this mapping are used for
            // pruning here.
            if (exItem.endsWith("/") && exItem.startsWith(dirEntry.getKey()))
              exList.add(exItem);
          }
          if (exList.isEmpty()) {
            scanDataQueue.add(new ScanData(dirEntry.getKey(), pathOperator.getDestFilePath(
                dirEntry, dirEntry.getKey(), null), true));
            continue;
          }
          // Each key of the result is a parent path to list, and its value set holds the excluded
          // child paths compared below.
          subDirMap = StorageScanThread.buildDirTree(dirEntry.getKey(), exList, "/");
          for (Map.Entry<String, Set<String>> oneSubEntry : subDirMap.entrySet()) {
            try {
              subDirList = new TreeSet<String>();
              List<DtoDir> list = null;
              parentPath = oneSubEntry.getKey();
              pathOperator.dirScanStart(parentPath, false, false);
              while (pathOperator.dirHasMore()) {
                list = pathOperator.dirGet();
                for (DtoDir theDir : list) {
                  if (theDir.getSubDirList() != null && !theDir.getSubDirList().isEmpty()) {
                    subDirList.addAll(theDir.getSubDirList());
                  } else
                    break;
                }
              }
              // Parent keys lack the trailing slash. Adding it makes child paths well formed and
              // makes workers treat the job as a directory.
              parentPath += "/";
              // The parent itself is queued as non-recursive, so its own files are still scanned
              // while its subtrees are handled one by one.
              scanDataQueue.add(new ScanData(parentPath, pathOperator.getDestFilePath(dirEntry,
                  parentPath, null), false));
              for (String subDirName : subDirList) {
                tmpDirPath = parentPath + subDirName + "/";
                boolean toAdd = true;
                for (String tmpSubPath : oneSubEntry.getValue()) {
                  // For example, parentPath "data/x/" and subDirName "tmp" give "data/x/tmp/",
                  // which is skipped if the set holds "data/x/tmp".
                  if (tmpDirPath.equals(tmpSubPath + "/")) {
                    toAdd = false;
                    break;
                  }
                }
                if (toAdd) {
                  scanDataQueue.add(new ScanData(tmpDirPath, pathOperator.getDestFilePath(dirEntry,
                      tmpDirPath, null), true));
                }

              }

            } catch (Exception e) {
              logger.error(I2ExceptionUtils.filterExceptionMsg(e,
                  DirRealtimeScanThread.class.getName()));
            }
          }
        }
      }
    } catch (Exception e) {
      logger.error(I2ExceptionUtils.filterExceptionMsg(e, DirRealtimeScanThread.class.getName()));
    }
    // Reached even when scanning threw, because the catches above absorb it, so waiting workers
    // are always released and can finish.
    this.bWaitPrepareScan = false;
  }

  @Override
  public void run() {
    try {

      // The previous queue is cleared and replaced, and the counter is reset, so batches left from
      // an earlier run of this rule are dropped.
      ConcurrentLinkedQueue<DtoDir> clq = new ConcurrentLinkedQueue<DtoDir>();
      ConcurrentLinkedQueue<DtoDir> m =
          CacheDataManager.GetInstance().transDataMap.get(task.getRule().getRuleId());
      if (m != null) {
        m.clear();
        m = null;
      }
      CacheDataManager.GetInstance().transDataMap.put(task.getRule().getRuleId(), clq);
      CacheDataManager.GetInstance().queueSizeMap.put(task.getRule().getRuleId(),
          new AtomicLong(0));
      String qsize = SystemConfig.getInstance().getConfigByKey("scan_queue_size");
      if (qsize != null && !qsize.isEmpty()) {
        // A non-numeric value throws here, and the outer catch ends the run with an exception stop
        // reason before any worker starts.
        queueSize = Integer.parseInt(qsize);
        logger.info(task.getRule().getLogPrefix() + "scan queueSize: " + queueSize);
      }
      this.objMap = new ConcurrentHashMap<String, Integer>();
      logger.info(task.getRule().getRuleName() + ": Download DirScanThead to run"
          + task.getStatus());
      logger.info(task.getRule().getRuleName() + ", download mapping:"
          + task.getRule().getDirMap());
      task.getStatus().addStatus(DownloadTaskStatus.STATUS_DIRSCAN_RUNNING);
      task.getStatus().setStage(DownloadTaskStatus.STAGE_DIRSCAN_RUNNING);
      logger.info(task.getStatus());

      // Used by prepareScan on this thread and by the workers' restoreEndOrNo check.
      DataOperator pathOperator =
          DataTransferFactory.getDataOperator(task.getRule().getSrcStorConfig().getConfigMap());

      int nThread = task.getRule().getObjScanThreadNum();
      ExecutorService threadPool = I2Executors.newFixedThreadPool(nThread);
      int threadIdx = 0;
      // A false slot means the worker is still running. Each worker sets its own slot to true on
      // exit.
      Boolean[] threadStatusArray = new Boolean[nThread];
      // One operator per worker, because a listing is started with dirScanStart and then read
      // through dirHasMore and dirGet on the same operator.
      DataOperator[] operators = new DataOperator[nThread];
      for (threadIdx = 0; threadIdx < nThread; threadIdx++) {
        threadStatusArray[threadIdx] = false;
        operators[threadIdx] =
            DataTransferFactory.getDataOperator(task.getRule().getSrcStorConfig().getConfigMap());
      }
      for (threadIdx = 0; threadIdx < nThread; threadIdx++) {
        final int currentIndex = threadIdx;
        final DataOperator theOperator = operators[currentIndex];
        threadPool.execute(new Runnable() {
          @Override
          public void run() {
            try {
              while (toRun) {
                ScanData entry = scanDataQueue.poll();
                if (null != entry) {
                  String scanDir = entry.getSrc();
                  logger.info(task.getRule().getLogPrefix() + ">>>recusive : " + entry.isRec()
                      + " src scan:" + scanDir);
                  // A path without a trailing slash is one object. Restore rules fetch it through
                  // getRestoreObject.
                  if (!scanDir.endsWith("/")) {
                    DtoFile dtoFile = null;
                    if (task.getRule().isRestoreRule()) {
                      dtoFile = theOperator.getRestoreObject(scanDir);
                    } else
                      dtoFile = theOperator.fileGet(scanDir);
                    if (dtoFile != null) {
                      DtoDir dtoDir = new DtoDir();
                      // For example, "a/b/c.txt" gives the directory path "a/b/".
                      String srcPath = scanDir.substring(0, scanDir.lastIndexOf("/") + 1);
                      dtoDir.setDirPath(srcPath);
                      Set<DtoFile> fileset = new TreeSet<DtoFile>();
                      fileset.add(dtoFile);
                      dtoFile.setDstPath(entry.getDst() + dtoFile.getFilename());
                      dtoDir.setDestPath(entry.getDst());
                      dtoDir.setFileList(fileset);
                      int page = objMap.merge(dtoDir.getDirPath(), 1, Integer::sum);
                      dtoDir.setDirPathForSkipExistence(page);
                      addDataToCache(dtoDir, true);
                      logger.info(dtoDir);
                    }
                    continue;
                  }

                  int scanStartRet = 0;
                  boolean needRecursive = entry.isRec();
                  scanStartRet = theOperator.dirScanStart(scanDir, needRecursive, false);
                  // A failed listing start clears toRun and stops every worker, not just this one.
                  if (0 != scanStartRet) {
                    toRun = false;
                    return;
                  }
                  List<DtoDir> list = null;
                  while (toRun && theOperator.dirHasMore()) {
                    list = theOperator.dirGet();
                    for (DtoDir downDir : list) {
                      // The page is counted before exclusion and filtering, so every batch of a
                      // directory gets its own number.
                      int page = objMap.merge(downDir.getDirPath(), 1, Integer::sum);
                      task.getRule().matchExclude(downDir);


                      if (null == downDir.getFileList())
                        continue;
                      // Taken before the filter loop, so the check before caching uses the count
                      // as listed, before any removals.
                      int newSize = downDir.getFileList().size();
                      Iterator<DtoFile> iter = downDir.getFileList().iterator();
                      while (iter.hasNext()) {
                        DtoFile file = iter.next();
                        String fullPath = downDir.getDirPath() + file.getFilename();
                        // && binds tighter than ||. A file is dropped when it fails the name
                        // filter, or, for restore rules, when restoreEndOrNo reports true for its
                        // path or its storage class is not "COLD".
                        if (!task.getRule().filter(file.getFilename())
                            || task.getRule().isRestoreRule()
                            && (pathOperator.restoreEndOrNo(fullPath) || !("COLD"
                                .equals(file.getStorageClass())))) {
                          iter.remove();
                          continue;
                        }
                      }
                      downDir.setDestPath(theOperator.getDestFilePath(entry.getSrc(),
                          entry.getDst(), downDir.getDirPath(), null));
                      downDir.setDirPathForSkipExistence(page);
                      if (newSize > 0)
                        addDataToCache(downDir, true);
                    }
                  }
                } else {
                  // With an empty queue, the worker waits while prepareScan may still add jobs.
                  // Otherwise it marks itself done and leaves.
                  if (bWaitPrepareScan) {
                    TimeUnit.SECONDS.sleep(1);
                    continue;
                  } else {
                    threadStatusArray[currentIndex] = true;
                    return;
                  }
                }
              }
            } catch (Exception e) {
              logger.error(I2ExceptionUtils.filterExceptionMsg(e,
                  DirRealtimeScanThread.class.getName()));
              task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
            } finally {
              // Runs on every exit path, including the early returns, so the wait loop in run()
              // can always finish.
              threadStatusArray[currentIndex] = true;
            }
          }

        });
      }
      // Runs after the workers start, so they consume jobs while this thread is still producing
      // them.
      this.prepareScan(pathOperator);
      boolean finished = true;
      // Checks every second until all worker slots are true. The finished stage is set only when
      // the run was not stopped by an exception or by the user.
      while (true) {
        finished = true;
        for (int i = 0; i < nThread; i++) {
          if (threadStatusArray[i].equals(false)) {
            finished = false;
            break;
          }
        }
        if (finished) {
          threadPool.shutdown();
          if (task.getStatus().getStopReason() != DownloadTaskStatus.STOP_REASON_EXCEPTION && task.getStatus().getStopReason() != DownloadTaskStatus.STOP_REASON_STOPBYUSER)
            task.getStatus().setStage(DownloadTaskStatus.STAGE_DIRSCAN_FINISHED);
          break;
        }
        TimeUnit.SECONDS.sleep(1);
      }

    } catch (Exception e) {
      logger.error(I2ExceptionUtils.filterExceptionMsg(e, DirRealtimeScanThread.class.getName()));
      task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
    }
    // Runs after success or failure: it clears the running flag and saves the final status through
    // DtoSqliteLogger.
    task.getStatus().removeStatus(DownloadTaskStatus.STATUS_DIRSCAN_RUNNING);
    logger.info(task.getRule().getRuleName() + ": Download DirScanThead Stopped:"
        + task.getStatus());
    DtoSqliteLogger.save_status(task.getRule().getRuleId(), task.getStatus());
  }

}
