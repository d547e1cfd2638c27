/*
 * Static, stateless helper that writes one archive run result to ClickHouse through a MyBatis
 * mapper taken from the shared archive session factory.
 */
package com.i2.dtov2.data.clickhouse.dao;

import com.i2.dtov2.data.clickhouse.ClickHouseMybatisUtils;
import com.i2.dtov2.data.clickhouse.mapper.ClickHouseArchiveResultMapper;
import com.i2.dtov2.mode.clickhouse.ClickHouseArchiveExecResult;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;

public class ClickHouseArchiveExecResultDao {

    public static void insert(ClickHouseArchiveExecResult run) {

        // Fetched on every call rather than cached here.
        SqlSessionFactory sqlSessionFactory = ClickHouseMybatisUtils.getArchiveSqlSessionFactory();

        // When no archive session factory is available the result is dropped without any error;
        // otherwise each call opens its own session, which try-with-resources closes.
        if (sqlSessionFactory != null) {
            try (SqlSession session =  sqlSessionFactory.openSession()) {
                ClickHouseArchiveResultMapper mapper = session.getMapper(ClickHouseArchiveResultMapper.class);
                // Mapper exceptions are not caught here; they reach the caller after
                // try-with-resources has closed the session.
                mapper.insert(run);
            }
        }

    }


}
