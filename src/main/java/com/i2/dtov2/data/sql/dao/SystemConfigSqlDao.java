/*
 * Reads and writes key/value system settings kept in SQLite, behind a lazily created singleton.
 * getValue and insertOrUpdate use MybatisUtil's session factory for the default sysconf path, or
 * for a path the caller gives. getValueFromSQLite instead builds a fresh MyBatis configuration on
 * each call, against the sysconfig file in the database save directory. Every access first takes
 * the ReentrantLock that MybatisUtil returns for the path in use. In insertOrUpdate, the read and
 * the following write happen within a single hold of that lock.
 */
package com.i2.dtov2.data.sql.dao;

import com.i2.dtov2.data.dao.SystemConfigDao;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.data.sql.mapper.SysConfigMapper;

import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.TransactionFactory;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

public class SystemConfigSqlDao implements SystemConfigDao {

    private volatile static SystemConfigSqlDao instance;

    public static SystemConfigSqlDao getInstance() {
        if (instance == null) {
            synchronized (SystemConfigSqlDao.class) {
                if (instance == null) {
                    instance = new SystemConfigSqlDao();
                }
            }
        }
        return instance;
    }

    @Override
    public String getValue(String key) {
        // The same path goes to both getLock and getSqlSessionFactory, so this read waits on the
        // lock taken by writes to the default sysconf database.
        ReentrantLock lock = MybatisUtil.getLock(MybatisUtil.getSysConfDbPath(false));
        lock.lock();
        // A no-argument openSession in MyBatis leaves auto-commit off, and only a read happens
        // here.
        try (SqlSession session = MybatisUtil.getSqlSessionFactory(MybatisUtil.getSysConfDbPath(false)).openSession()) {
            SysConfigMapper mapper = session.getMapper(SysConfigMapper.class);
            String value = mapper.getValue(key);
            return value;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 获取系统配置
     */
    @Override
    public String getValueFromSQLite(String key) {

        // The sqlite sysconfig file of the install dir; the lock is keyed by this path.
        String path = com.i2.dtov2.common.Utils.getDbSavePath() + "sysconfig";
        SqlSession session = null;
        ReentrantLock lock = MybatisUtil.getLock(path);
        lock.lock();
        try {
            // The data source, configuration and factory are rebuilt on every call rather than
            // taken from MybatisUtil.getSqlSessionFactory.
            SQLiteDataSource dataSource = new SQLiteDataSource();
            dataSource.setUrl("jdbc:sqlite:" + path);
            dataSource.setJournalMode(SQLiteConfig.JournalMode.TRUNCATE.getValue());
            dataSource.setCaseSensitiveLike(true);

            TransactionFactory transactionFactory = new JdbcTransactionFactory();
            Environment environment = new Environment("environment", transactionFactory, dataSource);
            Configuration configuration = new Configuration(environment);
            configuration.setDatabaseId("sqlite");
            configuration.setLazyLoadingEnabled(true);
            // Every mapper interface in the package is registered, which is what lets getMapper
            // resolve SysConfigMapper below.
            configuration.addMappers("com.i2.dtov2.data.sql.mapper");//扫描映射文件
            configuration.setMapUnderscoreToCamelCase(true);//自动驼峰命名
            //创建工厂
            SqlSessionFactory sessionFactory = new SqlSessionFactoryBuilder().build(configuration);
            session = sessionFactory.openSession();
            SysConfigMapper mapper = session.getMapper(SysConfigMapper.class);

            return mapper.getValue(key);
        } catch (Exception e) {
            return null;
        } finally {
            lock.unlock();
            if (session != null)
                session.close();
        }
    }

    @Override
    public Integer insertOrUpdate(String key, String value, String path) {

        // A blank path (null, empty or whitespace) falls back to the default sysconf database.
        if (StringUtils.isBlank(path)) {
            path = MybatisUtil.getSysConfDbPath(false);
        }

        ReentrantLock lock = MybatisUtil.getLock(path);

        lock.lock();

        try (SqlSession session = MybatisUtil.getSqlSessionFactory(path).openSession(true)) {
            SysConfigMapper mapper = session.getMapper(SysConfigMapper.class);

            String valueInDb = mapper.getValue(key);
            // A null or blank stored value counts as missing and takes the insert branch. Any
            // non-blank value leads to an update of that key.
            if (StringUtils.isBlank(valueInDb)) {
                return mapper.insert(key, value);
            }
            return mapper.update(key, value);
        } finally {
            lock.unlock();
        }
    }
}
