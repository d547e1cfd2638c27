/*
 * Picks SQLite or MySQL storage from dtoreg.conf and hands out MyBatis session factories,
 * connection pools and per-path locks, all held in static maps keyed by a database path or, under
 * MySQL, by the configured database name. The init methods build the schemas. Under SQLite, each
 * rule, archive year, revert year and system area gets its own file, migrated by Flyway while
 * holding that path's lock. Under MySQL, DAO classes create suffixed tables in one shared
 * database. The MySQL name is read from config only when a pool is first built, so pool creation
 * should come before the name is relied on.
 */
package com.i2.dtov2.data.sql;

import com.alibaba.druid.pool.DruidDataSource;
import com.i2.dto.security.AESTools;
import com.i2.dtov2.data.dao.ArchiveRecordDao;
import com.i2.dtov2.data.dao.DirDao;
import com.i2.dtov2.data.dao.ExecResultDao;
import com.i2.dtov2.data.dao.MetaDao;
import com.i2.dtov2.data.dao.OrphanFileDao;
import com.i2.dtov2.data.dao.RevertRecordDao;
import com.i2.dtov2.data.dao.ScanResultDao;
import com.i2.dtov2.data.dao.SourceDateDao;
import com.i2.util.Utils;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.TransactionFactory;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.flywaydb.core.Flyway;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

public class MybatisUtil {

    /**
     * Session factories, one per SQLite file path or one per MySQL database name; entries are
     * never removed.
     */
    private static final Map<String, SqlSessionFactory> sessionFactoryMap = new ConcurrentHashMap<>();

    /**
     * One lock per path, shared by every caller that asks for that path, so Flyway migrations on
     * the same database never overlap.
     */
    private static final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    /**
     * Resolved once by getDatabaseType and never reloaded; it holds only "mysql" or "sqlite" after
     * resolution.
     */
    private static String databaseType = null;

    /**
     * Starts as "i2dto" and is replaced by syncdb_name whenever a MySQL pool is built, or by
     * setMysqlDatabaseName.
     */
    private static String mysqlDatabaseName = "i2dto";

    /**
     * Pools keyed by the path they were built for; under MySQL, "" and the database name map to
     * different pools.
     */
    private static final Map<String, DataSource> dataSourceCache = new ConcurrentHashMap<>();

    /**
     * Returns "mysql" only when syncdb_type equals it ignoring case, so "MySQL" gives "mysql". A
     * missing file, a missing or blank key, or any other value such as "postgres" gives "sqlite".
     */
    public static String getDatabaseType() {
        if (databaseType == null) {
            synchronized (MybatisUtil.class) {
                if (databaseType == null) {
                    String type = null;
                    File syncHostFile = new File(Utils.getConfPath() + "dtoreg.conf");
                    if (syncHostFile.exists()) {
                        Properties properties = Utils.loadConf(Utils.getConfPath() + "dtoreg.conf");
                        if (properties.containsKey("syncdb_type")) {
                            type = properties.getProperty("syncdb_type");
                        }
                    }
                    if (StringUtils.isNotBlank(type)) {
                        type = type.toLowerCase();
                        if ("mysql".equals(type)) {
                            databaseType = "mysql";
                        } else {
                            databaseType = "sqlite";
                        }
                    } else {
                        databaseType = "sqlite";
                    }
                }
            }
        }
        return databaseType;
    }

    /**
     * Under MySQL the outer lookup uses the caller's path and misses, so the locked re-check under
     * the database name returns the one shared factory. The factory is built with its database id
     * set to the type, so mappers can carry per-type SQL.
     */
    public static SqlSessionFactory getSqlSessionFactory(String dataBasePath) {
        // 缓存
        SqlSessionFactory sqlSessionFactory = sessionFactoryMap.get(dataBasePath);
        // 取得数据库类型然后判断，如果是mysql就把dtoreg里面的库名当缓存键
        if ("mysql".equals(MybatisUtil.getDatabaseType())) {
            // Every MySQL caller shares one factory keyed by the database name, whatever path it
            // passed.
            dataBasePath = mysqlDatabaseName;
        }
        if (sqlSessionFactory == null) {
            synchronized (MybatisUtil.class) {
                sqlSessionFactory = sessionFactoryMap.get(dataBasePath);
                if (sqlSessionFactory == null) {
                    TransactionFactory transactionFactory = new JdbcTransactionFactory();
                    Environment environment = new Environment("environment", transactionFactory, MybatisUtil.getDataSource(dataBasePath));
                    Configuration configuration = new Configuration(environment);

                    configuration.setDatabaseId(MybatisUtil.getDatabaseType());
                    configuration.setLazyLoadingEnabled(true);
                    configuration.addMappers("com.i2.dtov2.data.sql.mapper");
                    configuration.setMapUnderscoreToCamelCase(true);
                    sqlSessionFactory = new SqlSessionFactoryBuilder().build(configuration);

                    // 缓存全局变量
                    sessionFactoryMap.put(dataBasePath, sqlSessionFactory);
                }
            }
        }
        return sqlSessionFactory;
    }

    /**
     * Creation happens under the class monitor, so two threads racing on a new path still get the
     * same lock object.
     */
    public static ReentrantLock getLock(String databasePath) {

        ReentrantLock lock = locks.get(databasePath);
        if (lock == null) {
            synchronized (MybatisUtil.class) {

                if ((lock = locks.get(databasePath)) == null) {
                    lock = new ReentrantLock();
                    locks.put(databasePath, lock);

                }
            }
        }
        return lock;
    }


    /**
     * Returns the cached pool first. Otherwise it returns a MySQL pool when that type is
     * configured, and falls back to a SQLite file source.
     */
    private static DataSource getDataSource(String databasePath) {

        if (dataSourceCache.containsKey(databasePath)) {
            return dataSourceCache.get(databasePath);
        }

        DataSource designatedDataSource = getDesignatedDataSource(databasePath);
        if (designatedDataSource != null) {
            dataSourceCache.put(databasePath, designatedDataSource);
            return designatedDataSource;
        }

        SQLiteDataSource dataSource = new SQLiteDataSource();
        dataSource.setUrl("jdbc:sqlite:" + databasePath);
        // TRUNCATE keeps the rollback journal as a ".db-journal" file beside the database, which
        // is the file deleteRuleDb removes.
        dataSource.setJournalMode(SQLiteConfig.JournalMode.TRUNCATE.getValue());
        dataSource.setCaseSensitiveLike(true);

        dataSourceCache.put(databasePath, dataSource);

        return dataSource;
    }

    /**
     * Returns null under SQLite, which tells getDataSource to build a file source. Under MySQL it
     * uses the given path as the database part of the URL, so "" gives a connection without a
     * database selected.
     */
    private static DataSource getDesignatedDataSource(String databasePath) {
        String databaseType = getDatabaseType();
        if ("mysql".equals(databaseType)) {
            DruidDataSource dataSource = new DruidDataSource();
            Properties properties = Utils.loadConf(Utils.getConfPath() + "dtoreg.conf");
            dataSource.setDriverClassName("org.mariadb.jdbc.Driver");
            dataSource.setUsername(properties.getProperty("syncdb_username"));

            byte[] bytes = AESTools.decryptAES256(properties.getProperty("syncdb_password"));

            // The decrypted bytes are zeroed once the password string exists, so the byte copy
            // does not outlive this call.
            dataSource.setPassword(new String(bytes));
            Arrays.fill(bytes, (byte) 0);
            dataSource.setUrl("jdbc:mysql" + "://" + properties.getProperty("syncdb_host")
                    + ":" + properties.getProperty("syncdb_port") + "/" + databasePath);
            // 从配置中读取mysql库名
            mysqlDatabaseName = properties.getProperty("syncdb_name");

            // 连接池配置
            dataSource.setMaxActive(300);
            // Pool limits: up to 300 connections, a 60000 ms (60 s) wait for a free one, and 3
            // retries before acquisition stops. Idle connections are checked with SELECT 1.
            dataSource.setMaxWait(60000L);
            dataSource.setConnectionErrorRetryAttempts(3);
            dataSource.setBreakAfterAcquireFailure(true);
            dataSource.setValidationQuery("SELECT 1");
            dataSource.setTestWhileIdle(true);
            return dataSource;
        }
        return null;
    }

    /**
     * Under SQLite it migrates the rule's own file while holding its lock. Under MySQL it strips
     * hyphens from the id, so "ab-cd" gives suffix "abcd", and has five DAOs create their tables
     * with that suffix.
     */
    public static void initRuleDatabase(String ruleId) {
        // sqlite流程
        if ("sqlite".equals(getDatabaseType())) {

            String dbPath = buildRuleDbPath(ruleId);
            ReentrantLock lock = getLock(dbPath);
            lock.lock();
            try {
                DataSource dataSource = getDataSource(dbPath);
                Flyway flyway = Flyway.configure()
                    .locations("classpath:/db/rule/" + getDatabaseType())
                    .dataSource(dataSource)
                    .load();

                flyway.baseline();
                flyway.migrate();
            } finally {
                lock.unlock();
            }
        } else if ("mysql".equals(getDatabaseType())){
            //mysql 流程
            String suffix = ruleId.replace("-","");
            //建表
            MetaDao.getInstance().createTable(suffix);
            DirDao.getInstance().createTable(suffix);
            ExecResultDao.getInstance().createTable(suffix);
            ScanResultDao.getInstance().createTable(suffix);
            OrphanFileDao.getInstance().createTable(suffix);
        }
    }

    /**
     * Under MySQL it first connects through the "" pool, which has no database in its URL, so the
     * configured database can be created before anything connects to it. Under SQLite it migrates
     * the three system files and creates the source-date table. Either way the sysconfig store
     * then gets the system migrations for its type.
     */
    public static void initSysConfigDB() throws SQLException {
        String sysConfDbPath = getSysConfDbPath(false);
        if ("mysql".equals(getDatabaseType())) {
            //创建mysql数据库
            try (Connection connection = getDataSource("").getConnection();
                 Statement statement = connection.createStatement()) {
                // mysqlDatabaseName is already updated from config here, because building the ""
                // pool read syncdb_name.
                statement.executeUpdate("CREATE DATABASE IF NOT EXISTS " + mysqlDatabaseName + " CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci");
            }
            // From here on the sysconfig store is the named MySQL database, which gets its own
            // pool keyed by that name.
            sysConfDbPath = mysqlDatabaseName;
        } else {
            //sqlite流程
            initDB(getSysConfDbPath(false), "classpath:/db/system/sqlite");
            initDB(getStorageMessageDbPath(), "classpath:/db/storageMessage");
            initDB(getBucketMessageDbPath(), "classpath:/db/bucketMessage");
            SourceDateDao.getInstance().createTable();
        }


        DataSource dataSource = getDataSource(sysConfDbPath);
        ReentrantLock lock = getLock(sysConfDbPath);
        lock.lock();
        try {
            Flyway flyway = Flyway.configure()
                    .locations("classpath:/db/system/" + getDatabaseType())
                    .dataSource(dataSource)
                    .load();
            flyway.baseline();
            flyway.migrate();
        } finally {
            lock.unlock();
        }


    }

    /**
     * Under SQLite each year gets its own archive_record_ file. The else branch covers MySQL,
     * where the DAO creates a table for the year.
     */
    public static void initArchiveDB(String year) {
        if ("sqlite".equals(getDatabaseType())) {
            initDB(getArchiveDbPath(year), "classpath:/db/archive/sqlite");
        } else {
            ArchiveRecordDao.getInstance().createTable(year);
        }
    }

    public static void initRevertDB(String year) {
        if ("sqlite".equals(getDatabaseType())) {
            initDB(getRevertDbPath(year), "classpath:/db/revert");
        } else  {
            RevertRecordDao.getInstance().createTable(year);
        }
    }

    /**
     * Holds the path's lock while Flyway runs, so two threads initializing the same file migrate
     * it one after the other.
     */
    private static void initDB(String path, String locations) {
        ReentrantLock lock = getLock(path);
        lock.lock();
        try {
            DataSource dataSource = getDataSource(path);
            Flyway flyway = Flyway.configure()
                    .locations(locations)
                    .dataSource(dataSource)
                    .load();
            flyway.baseline();
            flyway.migrate();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Under MySQL every rule shares the database name. Under SQLite the path is the save directory
     * plus ruleId plus ".db".
     */
    public static String buildRuleDbPath(String ruleId) {
        String databaseType = getDatabaseType();
        if (StringUtils.isNotBlank(databaseType) && "mysql".equals(databaseType)) {
            return mysqlDatabaseName;
        }
        return com.i2.dtov2.common.Utils.getDbSavePath() + ruleId + ".db";
    }

    /**
     * Always a file path, even under MySQL, matching the journal that TRUNCATE mode leaves next to
     * the rule file.
     */
    public static String buildRuleDbJournalPath(String ruleId) {
        return com.i2.dtov2.common.Utils.getDbSavePath() + ruleId + ".db-journal";
    }

    /**
     * libDir gives a path relative to the process working directory instead of the configured save
     * directory.
     */
    public static String getSysConfDbPath(boolean libDir) {
        if ("mysql".equals(getDatabaseType())) {
            return mysqlDatabaseName;
        }
        if (libDir) {
            return "../data/db/sysconfig";
        }
        return com.i2.dtov2.common.Utils.getDbSavePath() + "sysconfig";
    }

    public static String getStorageMessageDbPath() {
        return com.i2.dtov2.common.Utils.getDbSavePath() + "storage_message";
    }

    public static String getBucketMessageDbPath() {
        return com.i2.dtov2.common.Utils.getDbSavePath() + "bucket_message";
    }

    public static String getArchiveDbPath(String year) {
        String DATABASE_TEMPLATE = "archive_record_%s";
        return com.i2.dtov2.common.Utils.getDbSavePath() + String.format(DATABASE_TEMPLATE, year);
    }

    public static String getRevertDbPath(String year) {
        String DATABASE_TEMPLATE = "revert_record_%s";
        return com.i2.dtov2.common.Utils.getDbSavePath() + String.format(DATABASE_TEMPLATE, year);
    }

    /**
     * Under SQLite it removes the rule file and its journal, ignoring whether each delete
     * succeeds. The default branch is never reached, since getDatabaseType yields only the two
     * handled values.
     */
    public static void deleteRuleDb(String ruleId) throws SQLException {
        String dbPath = buildRuleDbPath(ruleId);
        switch (getDatabaseType()) {
            case "sqlite":
                String dbJournalPath = buildRuleDbJournalPath(ruleId);
                File dbFile = new File(dbPath);
                if (dbFile.exists()) {
                    dbFile.delete();
                }
                File dbJournalFile = new File(dbJournalPath);
                if (dbJournalFile.exists()) {
                    dbJournalFile.delete();
                }
                break;
            case "mysql":
                // 反引号转义，防止表名注入
                String replaceRuleId = ruleId.replace("-", "").replace("`", "``");
                // dbPath is the database name here, so the drops run through the pool bound to
                // that database.
                try (Connection connection = getDataSource(dbPath).getConnection();
                     Statement statement = connection.createStatement()) {
                    statement.executeUpdate("DROP TABLE IF EXISTS `t_dir_"+replaceRuleId + "`");
                    statement.executeUpdate("DROP TABLE IF EXISTS `t_meta_"+replaceRuleId + "`");
                    statement.executeUpdate("DROP TABLE IF EXISTS `t_exec_result_"+replaceRuleId + "`");
                    statement.executeUpdate("DROP TABLE IF EXISTS `t_orphan_file_"+replaceRuleId + "`");
                    statement.executeUpdate("DROP TABLE IF EXISTS `t_scan_result_"+replaceRuleId + "`");
                }
                break;
            default:
                break;
        }
    }

    /**
     * A later MySQL pool creation overwrites this with syncdb_name. Caches keyed by the old name
     * stay as they are.
     */
    public static void setMysqlDatabaseName(String name) {
        mysqlDatabaseName = name;
    }

    public static String getMysqlDatabaseName() {
        return mysqlDatabaseName;
    }

    /**
     * Under MySQL, prefix "t_meta_" with id "ab-cd" gives "t_meta_abcd". Under SQLite the prefix
     * is ignored and the raw ruleId is returned.
     */
    public static String getTableName(String prefix, String ruleId) {
        if ("mysql".equals(getDatabaseType())) {
            return prefix + ruleId.replace("-", "");
        }
        return ruleId;
    }
}
