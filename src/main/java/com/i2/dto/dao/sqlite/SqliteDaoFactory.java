/*
 * Singleton factory that hands out SQLite-backed DAOs. Per-rule and per-host DAOs are built lazily
 * in synchronized getters and cached in a map keyed by id, so repeated calls with the same id
 * return the same object. The single shared DAOs are built when the singleton is constructed,
 * which for SqliteCompareDao also creates its table if missing. A few getters create a new object
 * on every call. getDaoByType maps a type name onto the cached getters.
 */
package com.i2.dto.dao.sqlite;

import com.i2.dto.dao.ArchiveDao;
import com.i2.dto.dao.BackupDao;
import com.i2.dto.dao.BucketMessageDao;
import com.i2.dto.dao.CompareDao;
import com.i2.dto.dao.Dao;
import com.i2.dto.dao.DaoFactory;
import com.i2.dto.dao.DownloadDao;
import com.i2.dto.dao.EsHistoryProcessErrorDao;
import com.i2.dto.dao.FailDao;
import com.i2.dto.dao.FileMappingDao;
import com.i2.dto.dao.FileScanDao;
import com.i2.dto.dao.FtpFileMesDao;
import com.i2.dto.dao.OrphanDao;
import com.i2.dto.dao.PathMappingDao;
import com.i2.dto.dao.RetryDao;
import com.i2.dto.dao.RevertRecordDao;
import com.i2.dto.dao.SourceDateDao;
import com.i2.dto.dao.StorageDao;
import com.i2.dto.dao.SysConfigDao;
import com.i2.dto.dao.TransferDao;
import com.i2.dto.dao.WatchDao;

import java.util.HashMap;
import java.util.Map;

public class SqliteDaoFactory implements DaoFactory {

    /**
     * Plain HashMaps; they are only touched inside synchronized getters on the single instance,
     * which keeps lookups and inserts consistent.
     */
    private Map<String, FileMappingDao> mappingDaoList = new HashMap<String, FileMappingDao>();
    private Map<String, TransferDao> tranDaoList = new HashMap<String, TransferDao>();
    private Map<String, FailDao> failDaoList = new HashMap<String, FailDao>();
    private Map<String, RetryDao> retryDaoList = new HashMap<String, RetryDao>();
    private Map<String, OrphanDao> orpDaoList = new HashMap<String, OrphanDao>();
    private Map<String, DownloadDao> downDaoList = new HashMap<String, DownloadDao>();
    private Map<String, FileScanDao> fscanDaoList = new HashMap<String, FileScanDao>();
    private Map<String, WatchDao> watchDaoList = new HashMap<String, WatchDao>();
    /**
     * Built eagerly while INSTANCE is constructed, so their table setup runs when this class is
     * first initialised.
     */
    private SysConfigDao sysConfigDao = new SqliteSysConfigDao();
    private CompareDao compareDao = new SqliteCompareDao();
    private SourceDateDao sourceDateDao = new SqliteSourceDateDao();
    private EsHistoryProcessErrorDao esHisProErrDao = new SqliteEsHistoryProcessErrorDao();
    private BackupDao backupDao = new SqliteBackupDao();
    private StorageDao storageDao = new SqliteStorageDao();
    private BucketMessageDao bucketMessageDao = new SqliteBucketMessageDao();
    /**
     * Stays null until getRevertRecordDao is called and then holds only the most recently created
     * DAO.
     */
    private RevertRecordDao revertRecordDao = null;

    private SqliteDaoFactory() {
    }

    /**
     * Returns the one instance; the private constructor prevents others.
     */
    public static DaoFactory getInstnace() {
        return INSTANCE;
    }

    @Override
    public boolean configFactory(String conf1, Map<String, String> conf2) {
        return true;
    }

    @Override
    public synchronized FileMappingDao getFileMappingDao(String id) {
        // Lookup and put happen under the same monitor, so two threads asking for a new id get one
        // shared DAO.
        FileMappingDao dao = mappingDaoList.get(id);
        if (null == dao) {
            dao = new SqliteFileMappingDao();
            // This getter and getWatchDao pass the id to setSynchostId; the per-rule getters use
            // setRuleId.
            dao.setSynchostId(id);
            mappingDaoList.put(id, dao);
        }
        return dao;
    }

    @Override
    public synchronized TransferDao getTransferDao(String id) {
        TransferDao dao = tranDaoList.get(id);
        if (null == dao) {
            dao = new SqliteTransferDao();
            dao.setRuleId(id);
            tranDaoList.put(id, dao);
        }
        return dao;
    }

    @Override
    public synchronized RetryDao getRetryDao(String id) {
        RetryDao dao = retryDaoList.get(id);
        if (null == dao) {
            dao = new SqliteRetryDao();
            dao.setRuleId(id);
            retryDaoList.put(id, dao);
        }
        return dao;
    }

    @Override
    public synchronized FailDao getFailDao(String id) {
        FailDao dao = failDaoList.get(id);
        if (null == dao) {
            dao = new SqliteFailDao();
            dao.setRuleId(id);
            failDaoList.put(id, dao);
        }
        return dao;
    }

    @Override
    public synchronized OrphanDao getOrphanDao(String id) {
        OrphanDao dao = orpDaoList.get(id);
        if (null == dao) {
            dao = new SqliteOrphanDao();
            dao.setRuleId(id);
            orpDaoList.put(id, dao);
        }
        return dao;
    }

    @Override
    public synchronized DownloadDao getDownloadDao(String id) {
        DownloadDao dao = downDaoList.get(id);
        if (null == dao) {
            dao = new SqliteDownloadDao();
            // For SqliteDownloadDao this picks the table name "down" plus the id.
            dao.setRuleId(id);
            downDaoList.put(id, dao);
        }
        return dao;
    }

    @Override
    public synchronized FileScanDao getFileScanDao(String id) {
        FileScanDao dao = fscanDaoList.get(id);
        if (null == dao) {
            dao = new SqliteFileScanDao();
            dao.setRuleId(id);
            fscanDaoList.put(id, dao);
        }
        return dao;
    }

    @Override
    public synchronized WatchDao getWatchDao(String id) {
        WatchDao dao = watchDaoList.get(id);
        if (null == dao) {
            dao = new SqliteWatchDao();
            dao.setSynchostId(id);
            watchDaoList.put(id, dao);
        }
        return dao;
    }

    @Override
    public SysConfigDao getSysConfigDao() {
        return sysConfigDao;
    }

    @Override
    public CompareDao getCompareDao() {
        return compareDao;
    }

    @Override
    public Dao getDaoByType(String name, String id) {
        // A null name throws NullPointerException here; unrecognised names return null.
        if (name.equals("orphan")) {
            return getOrphanDao(id);
        } else if (name.equals("fail")) {
            return getFailDao(id);
        } else if (name.equals("diff")) {
            // Shares the FileScanDao cache under suffixed keys: id "r7" maps to "r7dif" here and
            // "r7new" for miss, both distinct from getFileScanDao("r7").
            return getFileScanDao(id+"dif");
        } else if (name.equals("miss")) {
            return getFileScanDao(id+"new");
        }

        return null;
    }

    @Override
    public FtpFileMesDao getFtpFileMesDao() {
        // A new, uncached instance on each call.
        return new SqliteFtpFileMesDao();
    }

    @Override
    public ArchiveDao getArchiveDao(String table) {
        return new SqliteArchiveRecordDao(table);
    }

    @Override
    public PathMappingDao getPathMappingDao() {
        return new SqlitePathMappingDao();
    }

    @Override
    public SourceDateDao getSourceDateDao() {
        return sourceDateDao;
    }

    @Override
    public EsHistoryProcessErrorDao getEsHistoryProcessErrorDao() {
        return esHisProErrDao;
    }

    @Override
    public BackupDao getBackupDao() {
        return backupDao;
    }

    @Override
    public StorageDao getStorageDao() {
        return storageDao;
    }

    @Override
    public BucketMessageDao getBucketMessageDao() {
        return bucketMessageDao;
    }

    @Override
    public RevertRecordDao getRevertRecordDao(String table) {
        // Creates a new DAO on every call and overwrites the field without synchronization.
        revertRecordDao = new SqliteRevertRecordDao(table);
        return revertRecordDao;
    }

    /**
     * Declared last but still assigned during class initialisation; its constructor runs the
     * instance field initialisers, so every eagerly built DAO exists before getInstnace can
     * return.
     */
    private static final SqliteDaoFactory INSTANCE = new SqliteDaoFactory();
}
