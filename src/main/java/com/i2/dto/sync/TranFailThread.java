/*
 * Retries the files listed in a sync task's fail store, then records a summary of the retry. When
 * the rule needs comparison and is not an FTP download, run builds a source reader and a target
 * writer from the rule's storage configs. It then keeps pulling batches of failed directory paths,
 * uploads each listed file, and either rewrites or deletes each directory's fail record depending
 * on what is left. Afterwards it closes the clients, stores a CompareResult with counts and byte
 * deltas, trims old results, and sets the task's stop reason and stage. setToRun(true) must be
 * called before run, and setToRun(false) from another thread stops it between files.
 */
package com.i2.dto.sync;

import com.i2.dto.Constants;
import com.i2.dto.dao.CompareDao;
import com.i2.dto.dao.DaoFactory;
import com.i2.dto.dao.DtoDaoProvider;
import com.i2.dto.model.CompareResult;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dto.model.ObjectDescriptor;
import com.i2.util.DtoSqliteLogger;
import com.i2.util.I2ExceptionUtils;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TranFailThread implements Runnable {

  private static final Logger logger = LogManager.getLogger(TranFailThread.class.getName());
  /**
   * Starts false, so a run begun without setToRun(true) leaves the loop at once with the stop
   * reason set to stopped by user; volatile so a change from another thread is seen between files.
   */
  private volatile boolean toRun = false;
  private SyncTask syncTask = null;

  DataOperator transfers[] = null;
  DataOperator downloaders[] = null;

  /**
   * Used as a set of directory paths already taken in this run, each mapped to itself; cleared
   * when run ends.
   */
  private final Map<String, String> transferringDirs = Collections.synchronizedMap(new HashMap<>());

  public TranFailThread(SyncTask syncTask) {
    this.syncTask = syncTask;
  }

  public void setToRun(boolean toRun) {
    this.toRun = toRun;
  }

  /**
   * 重新传输失败记录中的文件
   */
  public void run() {

    logger.info(syncTask.rule.getLogPrefix() + "***Start tran fail file");
    long startTime = Instant.now().toEpochMilli();
    long startTranBytes = syncTask.getStatus().getTranBytes().get();
    long startTranCount = syncTask.getStatus().getTranFileCount();
    long totalFile = 0;
    long failCount = 0;

    syncTask.getStatus().addStatus(SyncTaskStatus.STATUS_TRANS_RUNNING);
    syncTask.getStatus().setStage(SyncTaskStatus.STAGE_TRANSFER_RUNNING);
    syncTask.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_FINISH);

    DataOperator downloader = null;
    DataOperator transfer = null;
    // Operators are only built in this case; otherwise transfer stays null and the first file
    // reached throws at the null check, which the outer catch turns into an exception stop.
    if (syncTask.getRule().isNeedCompare() && !syncTask.getRule().isFtpDownLoadType()) {
      if (syncTask.getRule().getSrcStorConfig() != null &&
          !syncTask.getRule().isFtpDownLoadType()) {
        downloader = DataTransferFactory
            .getDataOperator(syncTask.getRule().getSrcStorConfig().getConfigMap());
        downloader.setSyncTask(syncTask);
      }
      if (syncTask.getRule().getTargetStorConfig() != null) {
        transfer = DataTransferFactory
            .getDataOperator(syncTask.getRule().getTargetStorConfig().getConfigMap());
        transfer.setSyncTask(syncTask);
      }
    }
    try {
      while (true) {
        // 获取失败目录列表
        List<String> strList = syncTask.getFailDao().getDirPathList(1000);
        if (strList == null) {
          break;
        }
        Iterator<String> i = strList.iterator();
        while (i.hasNext()) {
          String tmp = i.next();
          // Paths taken earlier in this run are dropped, including one skipped for an empty file
          // list, so a directory is not retried twice; when every returned path is filtered out,
          // the loop ends.
          if (transferringDirs.get(tmp) != null) {
            i.remove();
          }
        }

        if (strList.isEmpty()) {
          break;
        }

        // 遍历文件，执行传输操作
        for (String path : strList) {

          if (!toRun) {
            break;
          }
          // Marked before the record is read, so the path is excluded from later batches even if
          // it is skipped just below.
          transferringDirs.put(path, path);
          DtoDir dtoDir = syncTask.getFailDao().getDtoDirByPath(path);
          if (null == dtoDir.getFileList() || 0 == dtoDir.getFileList().size()) {
            continue;
          }
          dtoDir.setDirPath(dtoDir.getActualPathAndSetPage());
          // Same set object as the directory's file list, so removeAll below edits the record's
          // list in place.
          Set<DtoFile> orgFileset = dtoDir.getFileList();
          Set<DtoFile> tranList = new TreeSet<>();
          for (DtoFile file : dtoDir.getFileList()) {
            if (!toRun) {
              break;
            }
            totalFile++;
            // Defaults to an error code, so a failed or thrown upload leaves the file in the
            // record; only a return of 0 counts as success.
            int r = Constants.ERROR_UPLOAD_FILE;
            if (transfer == null) {
              throw new NullPointerException();
            }
            file.setDstPath(transfer.getDestFilePath(dtoDir.getDestPath(), file.getFilename()));
            if (null != downloader) {
              try {
                if (syncTask.getRule().skipExistence() && transfer
                    .doesObjectExist(transfer.getDestFilePath(dtoDir.getDestPath(),
                        file.getFilename())) ) {
                  // A file skipped because the destination already has it never reaches tranList,
                  // so it stays in the fail record and in failCount.
                  continue;
                } else {
                  String destPath = dtoDir.getDirPathForSkipExistence();
                  ObjectDescriptor descriptor = downloader.getSourceDescriptor(destPath, file);
                  syncTask.getStatus().setTranFile(file.getFullPath(dtoDir.getDirPath()));
                  r = transfer.upload(descriptor, dtoDir.getDirPath(), file);
                }
              } catch (Exception ex) {
                logger.error("upload error srcPath:" + dtoDir.getDirPath() + ",destpath:" + file
                    .getDstPath());
                logger.error(syncTask.getRule().getLogPrefix() + I2ExceptionUtils
                    .filterExceptionMsg(ex, TranFailThread.class.getName()));
              }
            } else {
              if (syncTask.getRule().skipExistence()) {
                String dsFileName = transfer.getDestFilePath(dtoDir.getDestPath(), file.getFilename());
                if (transfer.doesObjectExist(dsFileName) ) {
                  continue;
                }
              }

              r = transfer.upload(dtoDir.getDirPath(), file);
            }

            if (0 == r) {
              syncTask.getStatus().tranFileCountInc();
              syncTask.getStatus().tranBytesAdd(file.getFilesize());
              tranList.add(file);
            }

          }

          dtoDir.setDirPathForSkipExistence(dtoDir.getPage());
          // Whatever was not uploaded, including files left after a stop request, is what stays
          // failed. Example: 5 files with 3 uploaded leaves 2, which are saved back and added to
          // failCount.
          orgFileset.removeAll(tranList);
          if (orgFileset.size() > 0) {
            // 这里只更新剩下的列表，全部传输完成的就删除了
            dtoDir.setFileList(orgFileset);
            failCount += orgFileset.size();
            syncTask.getFailDao().saveOrUpdate(dtoDir, true);
          } else {
            syncTask.getFailDao().deleteByPath(dtoDir.getDirPath());
          }
        }
        // Checked after each batch; otherwise the outer loop fetches the next batch from the fail
        // store.
        if (!toRun) {
          syncTask.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_STOPBYUSER);
          break;
        }

      }

    } catch (Exception ex) {
      logger.error(syncTask.getRule().getLogPrefix() + I2ExceptionUtils
          .filterExceptionMsg(ex, TranFailThread.class.getName()));
      syncTask.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);
      // Cleared so the stop state matches the exception stop reason.
      toRun = false;
    }
    if( null != transfer) {
      transfer.closeClient();
    }
    if( null != downloader ) {
      downloader.closeClient();
    }
    DaoFactory daoFactory = DtoDaoProvider.getInstnace();
    CompareDao compareDao = daoFactory.getCompareDao();
    // Seconds, matching startTime, which is taken in milliseconds and divided at the setter.
    long finishTime = Instant.now().toEpochMilli() / 1000;
    CompareResult cmpResult = new CompareResult(0, totalFile, 0, totalFile);
    cmpResult.setFailCount(failCount);
    // The status counters are cumulative for the task, so only the change since the start snapshot
    // is stored. Example: 500 bytes at start and 1700 at the end gives 1200.
    cmpResult.setTranCount(syncTask.getStatus().getTranFileCount() - startTranCount);
    cmpResult.setTranBytes(syncTask.getStatus().getTranBytes().get() - startTranBytes);
    cmpResult.setStartTime(startTime / 1000);
    cmpResult.setFinishTime(finishTime);
    cmpResult.setStopReason(syncTask.getStatus().getStopReason());
    cmpResult.setJsonStr(syncTask.getRule().getJsonStr());
    cmpResult.setRuleId(syncTask.getRule().getRuleId());
    cmpResult.setDetailUuid(syncTask.getRule().getRuleId());
    cmpResult.setDirMapStr(syncTask.getRule().getDirMap().toString());
    List<String> excludeList = new LinkedList<>();
    // All exclude lists across every key are flattened into one string.
    for (List<String> val : syncTask.getRule().getExMap().values()) {
      excludeList.addAll(val);
    }
    cmpResult.setExDirStr(excludeList.toString());
    compareDao.insert(cmpResult);
    // 比较结果超过保留数量时删除较早的记录
    long cmpResultNum = compareDao.getCount(syncTask.getRule().getRuleId());
    if (cmpResultNum > syncTask.getRule().getKeepCmpResultNum()) {
      List<CompareResult> list = compareDao.getList(syncTask.getRule().getRuleId(), null);
      // Excess above the keep limit picks the cutoff entry. Example: 12 stored results with a
      // limit of 10 gives delNum 2, so the start time of the entry at index 2 of getList's result
      // is passed to deleteBefore.
      int delNum = (int) (cmpResultNum - syncTask.getRule().getKeepCmpResultNum());
      CompareResult tmpResult = list.get(delNum);
      compareDao.deleteBefore(syncTask.getRule().getRuleId(), tmpResult.getStartTime());
    }

    logger.info(syncTask.getRule().getLogPrefix()
        + " add license bytes {}, startTranBytes={}, endBytes={},",
        syncTask.getStatus().getTranBytes().get() - startTranBytes,
        startTranBytes, syncTask.getStatus().getTranBytes().get());
    // Reports only the bytes sent during this run, the same delta that was logged.
    syncTask.tranBytesUpdate(syncTask.getStatus().getTranBytes().get() - startTranBytes);
    syncTask.getStatus().removeStatus(SyncTaskStatus.STATUS_TRANS_RUNNING);
    // Even after a normal finish, remaining fail records turn the stop reason into an exception; a
    // user stop keeps its own reason.
    if (SyncTaskStatus.STOP_REASON_STOPBYUSER != syncTask.getStatus().getStopReason()
        && syncTask.getFailDao().getCount() > 0) {
      syncTask.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);
    }
    // The stage is marked finished only when the run ended neither by exception nor by the user.
    if (SyncTaskStatus.STOP_REASON_EXCEPTION != syncTask.getStatus().getStopReason()
        && SyncTaskStatus.STOP_REASON_STOPBYUSER != syncTask.getStatus().getStopReason()) {
      syncTask.getStatus().setStage(SyncTaskStatus.STAGE_TRANSFER_FINISHED);
    }
    // Cleared so a later run on this object can take the same directories again.
    transferringDirs.clear();
    logger.info(syncTask.getRule().getLogPrefix() + "Status=" + syncTask.getStatus());
    DtoSqliteLogger.log(syncTask.getRule().getRuleId(), 2,
        "tranThread stopped:" + syncTask.getStatus());
    DtoSqliteLogger.rule_status(syncTask.getRule().getRuleId(), syncTask.getStatus());
  }
}
