/*
 * Builds the download work list for a rule from backup history stored in Elasticsearch, as of the
 * rule's time point. run reads the rule's directory mapping, groups file entries under their
 * parent folders, and puts every configured entry plus each derived folder into a shared queue. A
 * pool of workers drains that queue, each worker holding its own history DAO. A worker pages
 * through the history records for its entry, picks for each file the version in force at the time
 * point, and groups files by destination/source path pair. It saves them to the task's download
 * DAO in pages of at most maxKey files. run polls the workers' done flags every second and marks
 * the scan stage finished unless the task stopped on an error or by the user.
 */
package com.i2.dto.download;

import com.i2.dto.dao.es.EsBackUpHistoryDao;
import com.i2.dto.model.BackupHistoryRecord;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.util.DtoSqliteLogger;
import com.i2.util.EsConfig;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.I2Executors;
import com.i2.util.LockUtils;
import com.i2.util.SystemConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Retrieve and analyze backup history records from Elasticsearch, and get data ready for "download" phase.
 *
 */
public class HistoryDirScanThread implements Runnable {

    private static final Logger logger = LogManager.getLogger(HistoryDirScanThread.class.getName());

    private DownloadTask task = null;
    /**
     * Shared stop flag, volatile so workers see changes. setToRun(true) must be called before run,
     * because workers only loop while it holds. It is cleared by setToRun(false), by a failed page
     * save or by a worker's exception, and each worker checks it before taking the next queue
     * entry.
     */
    private volatile boolean toRun = false;
    /**
     * Page size for saved file lists: a directory's list is flushed as a page when it already
     * holds this many files before the next one is added. A non-numeric configured value throws at
     * the start of run and ends the scan with the exception stop reason.
     */
    private int maxKey = 1000;//Obtains the maximum number of shards from the configuration item s3.max_keys

    public HistoryDirScanThread(DownloadTask task) {
        this.task = task;
    }

    public void setTask(DownloadTask task) {
        this.task = task;
    }

    public void setToRun(boolean toRun) {
        this.toRun = toRun;
    }

    // Each file in each history combination is saved in the downloadDao,
    // so that the file will be restored later in file download phase
    @Override
    public void run() {
        try {
            logger.info(task.getRule().getRuleName() + ": Download DirScanThead to run" + task.getStatus());

            Map<String, String> historyMap = EsConfig.getEsHistorymap();
            // Without the Elasticsearch history settings the method returns here, before the
            // running status is added, so the status cleanup and save at the end of run are
            // skipped as well.
            if (null == historyMap) {
                logger.info("can not get elasticsearch config message");
                return;
            }

            if (StringUtils.isNotBlank(SystemConfig.getInstance().getConfigByKey("s3.max_keys"))) {
                maxKey = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("s3.max_keys"));
            }

            // The running flag added here is removed again at the end of run after normal
            // completion or the outer catch.
            task.getStatus().addStatus(DownloadTaskStatus.STATUS_DIRSCAN_RUNNING);
            task.getStatus().setStage(DownloadTaskStatus.STAGE_DIRSCAN_RUNNING);
            logger.info(task.getStatus());

            int nThread = task.getRule().getObjScanThreadNum();
            ExecutorService threadPool = I2Executors.newFixedThreadPool(nThread);
            int i = 0;
            // Slot i turns TRUE when worker i is done and is read by the polling loop at the end
            // of run; historyDaoArray gives each worker its own DAO so no client is shared between
            // workers.
            Boolean[] threadStatusArray = new Boolean[nThread];
            EsBackUpHistoryDao[] historyDaoArray = new EsBackUpHistoryDao[nThread];
            for (i = 0; i < nThread; i++) {
                threadStatusArray[i] = Boolean.FALSE;
                historyDaoArray[i] = new EsBackUpHistoryDao(historyMap);
            }

            // Configured directory mapping of the rule
            Map<String, String> map = task.getRule().getDirMap();
            Map<String, String> dirMap = new HashMap<String, String>(); // Parent folders of the file entries
            // Maps "folder/=value" to the file names configured under that folder; for example,
            // keys a/b/x.txt and a/b/y.txt both mapped to v give a/b/=v -> [x.txt, y.txt], and
            // workers query such folders by name instead of by parent path.
            Map<String, List<String>> fileMap = new HashMap<String, List<String>>();

            Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                String key = entry.getKey();
                // Only keys not ending in '/' are file entries; a key with no '/' at all is
                // skipped, since no folder can be split off from it.
                if (!key.endsWith("/")) {
                    if (key.lastIndexOf("/") < 0)
                        continue;

                    // For key a/b/x.txt, mapKey is a/b/ and fileName is x.txt.
                    String mapKey = key.substring(0, key.lastIndexOf("/") + 1); // Folder Path
                    String fileName = key.substring(
                            key.lastIndexOf("/") + 1); // File name
                    String fileMapKey = mapKey + "=" + map.get(key);

                    if (fileMap.containsKey(fileMapKey)) {
                        List<String> fileList = fileMap.get(fileMapKey);
                        fileList.add(fileName);
                    } else {
                        List<String> fileList = new ArrayList<String>();
                        fileList.add(fileName);
                        fileMap.put(fileMapKey, fileList);
                        // The folder is put into dirMap only when its first file is seen for that
                        // folder/value pair.
                        dirMap.put(mapKey, entry.getValue());
                    }
                }
            }

            // The queue holds every configured entry plus one entry per derived folder; it is
            // filled before any worker starts and only drained afterward, so an empty poll means
            // no work is left.
            final Queue<Map.Entry<String, String>> scanQueue = new LinkedBlockingQueue<Map.Entry<String, String>>();
            List<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String, String>>(map.entrySet());
            scanQueue.addAll(list);
            list = new ArrayList<Map.Entry<String, String>>(dirMap.entrySet());
            scanQueue.addAll(list);

            // Time point the download restores to; compared with each file's backup times below.
            long point = task.getRule().getTimePoint();
            for (i = 0; i < nThread; i++) {
                final int currentIndex = i;
                final EsBackUpHistoryDao historyDao = historyDaoArray[currentIndex];
                // Each worker drains the shared queue until it is empty or toRun is cleared, and
                // in every case closes its DAO and marks its slot done in finally.
                threadPool.execute(new Runnable() {
                    // Parent directory - Subdirectory page map
                    final Map<String, Integer> dirPathMap = new HashMap<String, Integer>();

                    /**
                     * Save the file list of the directory to the database as the next page, then clear it
                     *
                     * @param dtoDir
                     */
                    public void saveFileListByPage(DtoDir dtoDir){
                        // The rule's exclude match runs on the directory first; a directory left
                        // without a file list is not saved.
                        task.getRule().matchExclude(dtoDir);
                        if (null == dtoDir.getFileList()) {
                            return;
                        }

                        // Page numbers count up per directory path: the first save of a path gets
                        // page 1 and each later save the previous number plus one, passed to the
                        // DtoDir through setDirPathForSkipExistence before saving.
                        Lock lock = LockUtils.buildLock(dtoDir.getDirPath());

                        lock.lock();
                        try {
                            if (dirPathMap.containsKey(dtoDir.getDirPath())) {
                                Integer page = dirPathMap.get(dtoDir.getDirPath())+1;
                                dirPathMap.put(dtoDir.getDirPath(),page);
                                dtoDir.setDirPathForSkipExistence(page);
                            } else {
                                dirPathMap.put(dtoDir.getDirPath(),1);
                                dtoDir.setDirPathForSkipExistence(1L);
                            }
                        }finally {
                            lock.unlock();
                        }

                        // A failed save records the exception stop reason and clears toRun so
                        // other workers stop at their next check, but this call still goes on to
                        // count and clear the list.
                        if (!task.getDownloadDao().saveOrMerge(dtoDir, true)) {
                            logger.error("Failed to save file list");
                            task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
                            toRun = false;
                        }

                        // The saved files and bytes are added to the task totals. The directory's
                        // byte count is then zeroed and its list emptied so it can collect the
                        // next page. Its path is reset from getActualPathAndSetPage before the
                        // next page is numbered.
                        task.getStatus().scanFileCountAdd(dtoDir.getFileList().size());
                        task.getStatus().totalBytesAdd(dtoDir.getBytes());
                        dtoDir.addBytes(-dtoDir.getBytes());
                        dtoDir.getFileList().clear();
                        dtoDir.setDirPath(dtoDir.getActualPathAndSetPage());
                    }

                    @Override
                    public void run() {
                        try {
                            while (toRun) {
                                //Obtain the path that containing the file to be downloaded
                                Map.Entry<String, String> entry = scanQueue.poll();
                                // An empty poll means every entry has been taken; the slot is
                                // marked here and again in finally.
                                if (entry == null) {
                                    threadStatusArray[currentIndex] = Boolean.TRUE;
                                    return;
                                }

                                // Resolve the mapping ids of the source path (value) and the destination path (key)
                                historyDao.init(false, entry.getValue());

                                // The boolean selects source or destination lookup: the entry's
                                // value is resolved as a source path and its key as a destination
                                // path, and both ids filter the history queries below.
                                String srcPathId = historyDao.getPathMappingId(entry.getValue(), true);
                                String destPathId = historyDao.getPathMappingId(entry.getKey(), false);
                                // Shadows the outer dirMap and lives across all pages of one queue
                                // entry, so files of one directory that arrive on different pages
                                // join the same DtoDir.
                                Map<String, DtoDir> dirMap = new HashMap<String, DtoDir>();//directories keyed by dest path id and src path id
                                Map<String,String> srcMap = new HashMap<String,String>();//mapped numerical string and path
                                Map<String,String>destMap = new HashMap<String,String>();//mapped numerical string and path
                                Map<String, Integer> exMap = new HashMap<String, Integer>();//Temporary screen of directories falling into exclude
                                // Record id after which the next parent-path page starts; updated
                                // from the last record of each full page.
                                long recordId = 0;//start from 0

                                // Each pass fetches one page; continue fetches the next, and break
                                // ends this entry after saving what is left.
                                while (true) {
                                    List<BackupHistoryRecord> list = null;

                                    String fileMapKey = entry.getKey() + "=" + entry.getValue();
                                    // Folder entries built from configured files are fetched by
                                    // their file names in one call; every other entry is paged by
                                    // parent path, 1000 records at a time after recordId.
                                    if (fileMap.containsKey(fileMapKey)) {
                                        list = historyDao.getListByNames(srcPathId, destPathId, point,
                                                fileMap.get(fileMapKey));
                                    } else {
                                        list = historyDao.getListByParentPath(srcPathId, destPathId, point, recordId, 1000);
                                    }

                                    // from here on, we deal with each file in each history combination
                                    if (null != list && 0 != list.size()) {
                                        for (BackupHistoryRecord record : list) {
                                            // Records with the same destination and source path
                                            // ids share one DtoDir.
                                            String dirKey = record.getDestPathId() + "-:-" + record.getSrcPathId();

                                            DtoFile dtoFile = new DtoFile();
                                            dtoFile.setFilename(record.getAfterName());

                                            //Matching file name
                                            if (!task.getRule().filter(dtoFile.getFilename())) {
                                                continue;
                                            }
                                            // Get all the versions and their corresponding timestamps
                                            String[] versionIds = record.getVersionIds().split(",");
                                            // versionIds and backupTimes are parallel comma lists,
                                            // and the loop below reads them as ordered from oldest
                                            // to newest backup time.
                                            String[] timePoints = record.getBackupTimes().split(",");

                                            //Obtain the latest version not after the time point
                                            int i = 0;
                                            String versionId = null;
                                            // The first backup time after point selects the
                                            // version before it, and an exact match selects
                                            // itself; with times 100,200,300, point 250 stops at
                                            // 300 and takes the version and ctime at 200, while
                                            // point 200 takes the version at 200.
                                            for (i = 0; i < timePoints.length; i++) {
                                                if (Long.parseLong(timePoints[i]) > point) {
                                                    versionId = versionIds[i - 1];
                                                    dtoFile.setCtime(Long.parseLong(timePoints[i - 1]));
                                                    break;
                                                }else if(Long.parseLong(timePoints[i]) == point){
                                                    versionId = versionIds[i];
                                                    dtoFile.setCtime(Long.parseLong(timePoints[i]));
                                                    break;
                                                }
                                            }

                                            // All backup times are before the time point, use the latest version
                                            if (null == versionId) {
                                                // When no time is later than or equal to point, the
                                                // loop runs out with i equal to the list length, so
                                                // i-1 is the newest entry; for example, point 400
                                                // with times 100,200,300 takes the one at 300.
                                                versionId = versionIds[i - 1];
                                                dtoFile.setCtime(Long.parseLong(timePoints[i - 1]));
                                            }

                                            // A version id splits on '-' into mtime, size and an
                                            // optional checksum; for example, 1600-2048-abc gives
                                            // mtime 1600, size 2048 and checksum abc.
                                            String[] versionMessage = versionId.split("-");
                                            dtoFile.setMtime(Long.parseLong(versionMessage[0]));
                                            dtoFile.setFilesize(Long.parseLong(versionMessage[1]));
                                            if (versionMessage.length > 2) {
                                                dtoFile.setChecksum(versionMessage[2]);
                                            }

                                            // Put dto file into dto dir
                                            if (dirMap.containsKey(dirKey)) {
                                                // The directory is already recorded,
                                                // therefore we need only to update the bytes and fileSet
                                                Set<DtoFile> fileList = dirMap.get(dirKey).getFileList();
                                                // A list that already holds maxKey files is saved as
                                                // a page and emptied before this file is added, so
                                                // no saved page exceeds maxKey.
                                                if (fileList.size() == maxKey) {
                                                    saveFileListByPage(dirMap.get(dirKey));
                                                }
                                                // The TreeSet's comparison decides what counts as
                                                // the same file; a duplicate is logged and neither
                                                // added nor counted in bytes.
                                                if (!fileList.contains(dtoFile)) {
                                                    fileList.add(dtoFile);
                                                    dirMap.get(dirKey).addBytes(dtoFile.getFilesize());
                                                } else {
                                                    logger.error("there are two identical records,fileName:" + dtoFile.getFilename());
                                                }
                                            } else {
                                                String destPath = null;
                                                String srcPath = null;
                                                // Resolve the destination path from its mapping id
                                                if (destMap.containsKey(record.getDestPathId())) {
                                                    destPath = destMap.get(record.getDestPathId());
                                                } else {
                                                    destPath = historyDao.getPathByMappingId(record.getDestPathId(), false);
                                                    destMap.put(record.getDestPathId(), destPath);

                                                }

                                                //If the destination path matches excludedir, the current dir will be ignored
                                                if (exMap.containsKey(destPath) || task.getRule().matchExcludedir(destPath)) {
                                                    // A matched destination path is remembered in exMap
                                                    // so later records of that path skip the rule check;
                                                    // no DtoDir is created for it.
                                                    exMap.put(destPath, 1);
                                                    continue;
                                                }

                                                // Resolve the source path from its mapping id
                                                if (srcMap.containsKey(record.getSrcPathId())) {
                                                    srcPath = srcMap.get(record.getSrcPathId());
                                                } else {
                                                    srcPath = historyDao.getPathByMappingId(record.getSrcPathId(), true);
                                                    srcMap.put(record.getSrcPathId(), srcPath);
                                                }

                                                // dirPath takes the resolved destination path and
                                                // destPath takes the resolved source path.
                                                DtoDir dtoDir = new DtoDir();
                                                dtoDir.setDirPath(destPath);
                                                // Configured and real paths are looked up by the
                                                // queue entry's key.
                                                String sourcePath = task.getRule().getDirMap().get(entry.getKey());
                                                String realPath = task.getRule().getRealMap().get(entry.getKey());
                                                dtoDir.setDestPath(srcPath);

                                                // When the configured path differs from the real path, rebase the source path onto the real path
                                                if (null != sourcePath && !sourcePath.equals(realPath)) {

                                                    // Example: configured /data/a, real /mnt/a and
                                                    // source /data/a/sub give /mnt/a/sub; a source no
                                                    // longer than the configured path becomes /mnt/a.
                                                    if (srcPath.length() > sourcePath.length())
                                                        dtoDir.setDestPath(realPath + srcPath.substring(sourcePath.length()));
                                                    else
                                                        dtoDir.setDestPath(realPath);
                                                }

                                                // Initialize and add a single treeset for parent
                                                Set<DtoFile> fileset = new TreeSet<DtoFile>();
                                                fileset.add(dtoFile);
                                                dtoDir.setFileList(fileset);
                                                dtoDir.addBytes(dtoFile.getFilesize());

                                                dirMap.put(dirKey, dtoDir);
                                            }
                                        }
                                        //Only when the first 1000 items are fetched, may it indicate that there are more "next pages" to be taken later on
                                        if (list.size() >= 1000 && !fileMap.containsKey(fileMapKey)) {
                                            // A full page continues after the id of its last
                                            // record; name queries return in one call and never
                                            // page.
                                            recordId = list.get(list.size() - 1).getRecordId();
                                            continue;
                                        }
                                    }

                                    // Save the remaining files of each directory
                                    for (Map.Entry<String, DtoDir> dirEntry : dirMap.entrySet()) {
                                        DtoDir dirObject = dirEntry.getValue();
                                        saveFileListByPage(dirObject);
                                    }
                                    break;
                                }
                            }

                        } catch (Exception ex) {
                            // An error fails the scan: stop reason 4 keeps the stage from 2, and the
                            // other workers stop at their next loop check.
                            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, HistoryDirScanThread.class.getName()));
                            task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
                            toRun = false;
                        } finally {
                            // Runs after normal exit or an exception, so the DAO client is closed
                            // and the polling loop never waits on an ended worker.
                            historyDao.closeClient();
                            threadStatusArray[currentIndex] = Boolean.TRUE;
                        }
                    }
                });
            }

            boolean finished = true;
            // The main thread checks every second whether every slot is TRUE; only then is the
            // pool shut down.
            while (true) {
                finished = true;
                for (i = 0; i < nThread; i++) {
                    if (threadStatusArray[i].equals(Boolean.FALSE)) {
                        finished = false;
                        break;
                    }
                }

                if (finished) {
                    threadPool.shutdown();
                    // The finished stage is set only when the scan did not stop on an error or by
                    // the user; otherwise the stage is left as it was.
                    if (task.getStatus().getStopReason() != DownloadTaskStatus.STOP_REASON_EXCEPTION && task.getStatus().getStopReason() != DownloadTaskStatus.STOP_REASON_STOPBYUSER) {
                        task.getStatus().setStage(DownloadTaskStatus.STAGE_DIRSCAN_FINISHED);
                    }
                    break;
                }
                TimeUnit.SECONDS.sleep(1);
            }
        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, HistoryDirScanThread.class.getName()));
            task.getStatus().setStopReason(DownloadTaskStatus.STOP_REASON_EXCEPTION);
        }
        // Reached after normal completion and after the outer catch: clears the running flag,
        // logs, and saves the task status for the rule.
        task.getStatus().removeStatus(DownloadTaskStatus.STATUS_DIRSCAN_RUNNING);
        logger.info(task.getRule().getRuleName() + ": Download DirScanThead Stopped:" + task.getStatus());
        if (task.getStatus().getStopReason() != DownloadTaskStatus.STOP_REASON_EXCEPTION && task.getStatus().getStopReason() != DownloadTaskStatus.STOP_REASON_STOPBYUSER) {
        }
        DtoSqliteLogger.save_status(task.getRule().getRuleId(), task.getStatus());
    }
}
