/*
 * Reads and manages the source_date SQLite table in the database save directory, behind a lazily
 * created singleton. Both methods take the ReentrantLock that MybatisUtil returns for this path
 * before opening a session and release it in finally, so calls on this database wait on that lock.
 * getSourceDate returns the stored rows, first inserting a row for the current year when the first
 * row's year differs.
 */
package com.i2.dtov2.data.sql.dao;

import com.i2.dto.model.SourceDate;
import com.i2.dtov2.common.Utils;
import com.i2.dtov2.data.dao.SourceDateDao;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.data.sql.mapper.SourceDateMapper;
import com.i2.util.TimeUtil;

import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SourceDateSqlDao implements SourceDateDao {

    private final static Logger logger = LogManager.getLogger(SourceDateSqlDao.class.getName());

    /**
     * Double-checked locking: volatile makes the instance written inside the synchronized block
     * visible to threads that read it without locking.
     */
    private volatile static SourceDateSqlDao instances;

    /**
     * Built once at class load, so the path stays fixed for the life of the process.
     */
    private static final String databasePath = Utils.getDbSavePath() + "source_date";

    public static SourceDateSqlDao getInstance() {
        if (instances == null) {
            synchronized (SourceDateSqlDao.class) {
                if (instances == null) {
                    instances = new SourceDateSqlDao();
                }
            }
        }
        return instances;
    }

    @Override
    public void createTable() {
        ReentrantLock lock = MybatisUtil.getLock(databasePath);
        lock.lock();
        // Opened without auto-commit, so the explicit commit below is what persists the table
        // creation.
        try (SqlSession session = MybatisUtil.getSqlSessionFactory(databasePath).openSession(false)) {
            SourceDateMapper mapper = session.getMapper(SourceDateMapper.class);
            mapper.createTable();
            session.commit();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public List<SourceDate> getSourceDate() {

        ReentrantLock lock = MybatisUtil.getLock(databasePath);

        lock.lock();
        List<SourceDate> sourceDateList = null;

        try (SqlSession session = MybatisUtil.getSqlSessionFactory(databasePath).openSession(true)) {

            SourceDateMapper mapper = session.getMapper(SourceDateMapper.class);

            int nowYear = LocalDateTime.now().getYear();
            boolean updateSystemDate = false;
            sourceDateList = mapper.getSourceDate();
            // Only the first row's year is compared. If the current year is N and the first row
            // holds N-1, updateSystemDate stays false and a row for N is inserted.
            if (sourceDateList !=null && sourceDateList.size()> 0 && String.valueOf(nowYear).equals(sourceDateList.get(0).getYear())) {
                updateSystemDate = true;
            }

            //当前时间为新的一年 或 未设置系统时间
            if (sourceDateList == null  || sourceDateList.size() == 0 || !updateSystemDate) {
                SourceDate date = new SourceDate();
                date.setYear(String.valueOf(nowYear));
                // The begin and end dates come from TimeUtil.getPastYear with 0 and -1. The new
                // row is also appended to the returned list, so the caller sees it without a
                // second query.
                date.setBeginDate(TimeUtil.getPastYear(0));
                date.setEndDate(TimeUtil.getPastYear(-1));
                mapper.insert(date);
                sourceDateList.add(date);
            }

        }catch (Exception e) {
            logger.error(e.getMessage());
            return null;
        }finally {
            lock.unlock();
        }
        return sourceDateList;
    }
}
