/*
 * Writes a collection of archive records to ClickHouse in one MyBatis batch, using the archive
 * session factory and ClickHouseArchiveRecordMapper. Failures are logged, not thrown.
 */
package com.i2.dtov2.data.clickhouse.dao;

import com.i2.dtov2.data.clickhouse.ClickHouseMybatisUtils;
import com.i2.dtov2.data.clickhouse.mapper.ClickHouseArchiveRecordMapper;
import com.i2.dtov2.mode.clickhouse.ClickHouseArchiveRecord;

import java.util.Collection;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClickHouseArchiveRecordSqlDao {

    private static final Logger logger = LoggerFactory.getLogger(ClickHouseArchiveRecordSqlDao.class);

    /**
     * An empty collection runs no inserts, and the flush then has nothing to send.
     */
    public static void batchInsert(Collection<ClickHouseArchiveRecord> records) {
        SqlSessionFactory sqlSessionFactory = ClickHouseMybatisUtils.getArchiveSqlSessionFactory();
        // When no archive session factory is available, the method returns and writes nothing,
        // with no log entry.
        if (sqlSessionFactory != null) {
            // The BATCH executor queues each insert instead of running it at once.
            // try-with-resources closes the session on every path.
            try (SqlSession session = sqlSessionFactory.openSession(ExecutorType.BATCH)) {
                ClickHouseArchiveRecordMapper mapper = session.getMapper(ClickHouseArchiveRecordMapper.class);
                for (ClickHouseArchiveRecord record : records) {
                    mapper.insert(record);
                }
                // Sends the queued inserts to the database before the session closes.
                session.flushStatements();
            } catch (Exception e) {
                // Any exception is logged and swallowed, so the caller cannot tell whether the
                // records were written.
                logger.error(e.getLocalizedMessage(), e);
            }
        }
    }

}
