/*
 * Buffers scan results, failed files, orphan files and archive records for one rule in four
 * concurrent sets, and writes them to the database in chunks of 1000. Producers call the insert
 * methods, which add to a set while holding that set's read lock. The run loop polls every 500 ms
 * and, once a set holds more than 1000 entries, swaps it for a new one under the write lock and
 * writes the old contents. The no-argument insertResult sets the stop flag and writes whatever is
 * still buffered, so it is the final call once producers are done.
 */
package com.i2.dtov2.tran;

import com.i2.dto.model.ArchiveRecord;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.data.dao.ArchiveRecordDao;
import com.i2.dtov2.data.dao.DirDao;
import com.i2.dtov2.data.sql.dao.OrphanFileSqlDao;
import com.i2.dtov2.data.sql.dao.ScanResultSqlDao;
import com.i2.dtov2.mode.OrphanFile;
import com.i2.dtov2.mode.ScanResult;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SystemConfig;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.StringUtils;

public class RuleDbInsertThread implements Runnable {

  /**
   * Supplies the status that ends the run loop and the rule id passed with every scan-result and
   * orphan-file insert.
   */
  private final BaseRule rule;

  private Set<ScanResult> insertCache;

  private Set<ScanResult> failFileCache;

  private Set<OrphanFile> orphanFileCache;

  private Set<ArchiveRecord> archiveRecordCache;

  private final ReadWriteLock lock;

  private final ReadWriteLock failFileLock;

  private final ReadWriteLock orphanFileLock;

  private final ReadWriteLock archiveRecordLock;

  /**
   * Set only by the no-argument insertResult; the run loop checks it once per pass.
   */
  private boolean stop;

  private final DirDao dirDao;

  /**
   * Starts true, so adds made before run reads the configuration are still buffered; run may turn
   * it off.
   */
  private boolean recordCompareDetails;

  public RuleDbInsertThread(BaseRule rule) {
    insertCache = ConcurrentHashMap.newKeySet();
    failFileCache = ConcurrentHashMap.newKeySet();
    orphanFileCache = ConcurrentHashMap.newKeySet();
    archiveRecordCache = ConcurrentHashMap.newKeySet();
    lock = new ReentrantReadWriteLock();
    failFileLock = new ReentrantReadWriteLock();
    orphanFileLock = new ReentrantReadWriteLock();
    archiveRecordLock = new ReentrantReadWriteLock();
    recordCompareDetails = true;
    this.rule = rule;
    stop = false;
    dirDao = DirDao.getInstance();
  }

  @Override
  public void run() {
    String compareRecord = SystemConfig.getInstance().getConfigByKey("compare_record");
    if (StringUtils.isNotBlank(compareRecord)) {
      // Recording stays on only when the setting parses to exactly 1; a non-numeric value makes
      // parseInt throw and run exits before the loop.
      recordCompareDetails = Integer.parseInt(compareRecord) == 1;
    }
    // The loop exits when the rule stops, finishes or fails, when stop is set, or at once if
    // recording is off. Nothing here flushes on exit, so leftovers wait for the no-argument
    // insertResult.
    while (rule.getStatus().getStatus() != DtoConstant.RULE_STATUS_STOP
        && rule.getStatus().getStatus() != DtoConstant.RULE_STATUS_FINISH
        && rule.getStatus().getStatus() != DtoConstant.RULE_STATUS_EXCEPTION && !stop
        && recordCompareDetails) {
      // The threshold is strict: 1000 buffered results wait, while 1001 are written as one chunk
      // of 1000 plus one of 1.
      if (insertCache.size() > 1000) {
        List<ScanResult> list = replaceCache(lock, DtoConstant.CACHE_TYPE_INSERT_SCAN_RESULT);
        batchInsertScanResult(list);
      }
      if (failFileCache.size() > 1000) {
        // Pending results are written first, in one unchunked insert call, before the failed
        // entries are marked and written.
        if (insertCache.size() > 0) {
          List<ScanResult> list = replaceCache(lock, DtoConstant.CACHE_TYPE_INSERT_SCAN_RESULT);
          ScanResultSqlDao.getInstance().insert(list, rule.getRuleId());
        }
        List<ScanResult> list = replaceCache(failFileLock, DtoConstant.CACHE_TYPE_UPDATE_FAIL_FILE);
        list.forEach(scanResult -> {
          // Failed files are stored through the same insert as results, distinguished only by this
          // flag.
          scanResult.setFailed(1);
        });
        batchInsertScanResult(list);
      }
      // Same swap as replaceCache, written inline for the orphan-file set.
      if (orphanFileCache.size() > 1000) {
        Set<OrphanFile> needInsert;
        orphanFileLock.writeLock().lock();
        try {
          needInsert = orphanFileCache;
          orphanFileCache = ConcurrentHashMap.newKeySet();
        } finally {
          orphanFileLock.writeLock().unlock();
        }
        List<OrphanFile> list = new ArrayList<>(needInsert.size());
        Collections.addAll(list, needInsert.toArray(new OrphanFile[]{}));
        batchInsertOrphanFile(list);
      }
      if (archiveRecordCache.size() > 1000) {
        List<ArchiveRecord> archiveRecords = replaceArchiveCache(archiveRecordLock);
        batchInsertArchiveRecord(archiveRecords);
      }
      // An interrupt is handed to I2ExceptionUtils and the loop carries on; only the exit
      // conditions above end it.
      try {
        TimeUnit.MILLISECONDS.sleep(500);
      } catch (InterruptedException e) {
        I2ExceptionUtils.filterExceptionMsg(e, RuleDbInsertThread.class.getName());
      }
    }
  }

  // type 1 swaps out the result cache, type 2 the failed-file cache
  private List<ScanResult> replaceCache(ReadWriteLock lock, int type) {
    // With a type other than the two constants, needInsert stays null and the size call below
    // throws a NullPointerException.
    Set<ScanResult> needInsert = null;
    // The write lock waits for every in-progress add, which holds the read lock, so no entry is
    // added to the old set after it has been taken.
    lock.writeLock().lock();
    try {
      switch (type) {
        case DtoConstant.CACHE_TYPE_INSERT_SCAN_RESULT:
          needInsert = insertCache;
          insertCache = ConcurrentHashMap.newKeySet();
          break;
        case DtoConstant.CACHE_TYPE_UPDATE_FAIL_FILE:
          needInsert = failFileCache;
          failFileCache = ConcurrentHashMap.newKeySet();
          break;
        default:
          break;
      }
    } finally {
      lock.writeLock().unlock();
    }
    // Copying into a list lets the batch methods take subList slices; producers no longer reach
    // the old set.
    List<ScanResult> list = new ArrayList<>(needInsert.size());
    Collections.addAll(list, needInsert.toArray(new ScanResult[]{}));
    return list;
  }

  private List<ArchiveRecord> replaceArchiveCache(ReadWriteLock lock) {
    Set<ArchiveRecord> needInsert = null;
    lock.writeLock().lock();
    try {
      needInsert = archiveRecordCache;
      archiveRecordCache = ConcurrentHashMap.newKeySet();
    } finally {
      lock.writeLock().unlock();
    }
    List<ArchiveRecord> list = new ArrayList<>(needInsert.size());
    Collections.addAll(list, needInsert.toArray(new ArchiveRecord[]{}));
    return list;
  }

  /**
   * The read lock is shared, so many producers add at once and block only while a swap is in
   * progress. When recording is off the result is silently dropped.
   */
  public void insertResult(ScanResult result) {
    if (recordCompareDetails) {
      lock.readLock().lock();
      try {
        insertCache.add(result);
      } finally {
        lock.readLock().unlock();
      }
    }
  }

  public void insertFailFile(ScanResult result) {
    if (recordCompareDetails) {
      failFileLock.readLock().lock();
      try {
        failFileCache.add(result);
      } finally {
        failFileLock.readLock().unlock();
      }
    }
  }

  public void insertOrphanFile(OrphanFile orphanFile) {
    if (recordCompareDetails) {
      orphanFileLock.readLock().lock();
      try {
        orphanFileCache.add(orphanFile);
      } finally {
        orphanFileLock.readLock().unlock();
      }
    }
  }

  public void insertArchiveRecord(ArchiveRecord archiveRecord) {
    if (recordCompareDetails) {
      archiveRecordLock.readLock().lock();
      try {
        archiveRecordCache.add(archiveRecord);
      } finally {
        archiveRecordLock.readLock().unlock();
      }
    }
  }

  /**
   * Drains every non-empty buffer regardless of the 1000 threshold, using the same swaps as the
   * run loop.
   */
  public void insertResult() {
    stop = true;
    if (insertCache.size() > 0) {
      List<ScanResult> list = replaceCache(lock, DtoConstant.CACHE_TYPE_INSERT_SCAN_RESULT);
      batchInsertScanResult(list);
    }
    if (failFileCache.size() > 0) {
      List<ScanResult> scanResults = replaceCache(failFileLock, DtoConstant.CACHE_TYPE_UPDATE_FAIL_FILE);
      if (scanResults.size() > 0) {
        // Copies the already separate list again before marking each entry failed.
        List<ScanResult> list = new ArrayList<>(scanResults.size());
        Collections.addAll(list, scanResults.toArray(new ScanResult[]{}));
        list.forEach(scanResult -> {
          scanResult.setFailed(1);
        });
        batchInsertScanResult(list);
      }
    }
    if (orphanFileCache.size() > 0) {
      Set<OrphanFile> needInsert;
      orphanFileLock.writeLock().lock();
      try {
        needInsert = orphanFileCache;
        orphanFileCache = ConcurrentHashMap.newKeySet();
      } finally {
        orphanFileLock.writeLock().unlock();
      }
      List<OrphanFile> list = new ArrayList<>(needInsert.size());
      Collections.addAll(list, needInsert.toArray(new OrphanFile[]{}));
      batchInsertOrphanFile(list);
    }
    if (archiveRecordCache.size() > 0) {
      List<ArchiveRecord> list = replaceArchiveCache(archiveRecordLock);
      batchInsertArchiveRecord(list);
    }
  }

  private void batchInsertScanResult(List<ScanResult> list) {
    // Splits into full chunks of 1000 plus a remainder. For 2500 entries count is 2: slices
    // [0,1000) and [1000,2000), then [2000,2500) on the last pass. For exactly 2000 the last pass
    // finds nothing left and inserts nothing; an empty list makes no call.
    int count = list.size() / 1000;
    for (int i = 0; i <= count; i++) {
      if (i != count) {
        List<ScanResult> scanResults = list.subList(i * 1000, i * 1000 + 1000);
        ScanResultSqlDao.getInstance().insert(scanResults, rule.getRuleId());
      } else {
        if (list.size() > i * 1000) {
          List<ScanResult> scanResults = list.subList(i * 1000, list.size());
          ScanResultSqlDao.getInstance().insert(scanResults, rule.getRuleId());
        }
        break;
      }
    }
  }

  /**
   * Same chunking as batchInsertScanResult, but through the orphan-file DAO.
   */
  private void batchInsertOrphanFile(List<OrphanFile> list) {
    int count = list.size() / 1000;
    for (int i = 0; i <= count; i++) {
      if (i != count) {
        List<OrphanFile> scanResults = list.subList(i * 1000, i * 1000 + 1000);
        OrphanFileSqlDao.getInstance().batchInsert(scanResults, rule.getRuleId());
      } else {
        if (list.size() > i * 1000) {
          List<OrphanFile> scanResults = list.subList(i * 1000, list.size());
          OrphanFileSqlDao.getInstance().batchInsert(scanResults, rule.getRuleId());
        }
        break;
      }
    }
  }

  /**
   * Same chunking; the current year is read again for each chunk and passed as the first argument
   * to batchAddRecord.
   */
  private void batchInsertArchiveRecord(List<ArchiveRecord> list) {
    int count = list.size() / 1000;
    for (int i = 0; i <= count; i++) {
      if (i != count) {
        List<ArchiveRecord> archiveRecords = list.subList(i * 1000, i * 1000 + 1000);
        ArchiveRecordDao.getInstance().batchAddRecord(
            String.valueOf(LocalDateTime.now().getYear()),
            archiveRecords);
      } else {
        if (list.size() > i * 1000) {
          List<ArchiveRecord> archiveRecords = list.subList(i * 1000, list.size());
          ArchiveRecordDao.getInstance().batchAddRecord(
              String.valueOf(LocalDateTime.now().getYear()),
              archiveRecords);
        }
        break;
      }
    }
  }

  /**
   * Fills in any missing source or destination directory id with the value dirDao.insert returns
   * for that directory under this rule; ids already set are left alone.
   */
  private void insetDir(List<ScanResult> list) {
    list.forEach(scanResult -> {
      if (scanResult.getSrcDirId() == null) {
        scanResult.setSrcDirId(dirDao.insert(scanResult.getSrcDir(), rule.getRuleId()));
      }
      if (scanResult.getDestDirId() == null) {
        scanResult.setDestDirId(dirDao.insert(scanResult.getDestDir(), rule.getRuleId()));
      }
    });
  }
}
