/*
 * Builds and caches one JDBC DataSource per supported database type. On first use it reads the
 * connection settings from a properties file under conf/, relative to the working directory.
 * Oracle gets a UCP connection pool sized by that file, and SQL Server gets a plain driver
 * DataSource.
 */
package com.i2.dto.dao;

import com.i2.util.I2ExceptionUtils;
import com.microsoft.sqlserver.jdbc.SQLServerDataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppDBDataSourceFactory {
	private final static Logger logger = LogManager.getLogger(AppDBDataSourceFactory.class.getName());
	
	/**
	 * Lazily filled caches: once one is set, later calls return the same object without rereading
	 * the file.
	 */
	private static PoolDataSource oracleDS = null;
	private static SQLServerDataSource sqlserverDS = null;
	
	/**
	 * Type names are matched exactly and case-sensitively, so anything else, such as oracle, gets
	 * null. A null dbType throws NullPointerException.
	 */
	public static DataSource getDataSourceByType(String dbType) {
		if (dbType.equals("Oracle")) {
			return getOracleDataSource();
		} else if (dbType.equals("SQLServer")) {
			return getSqlServerDataSource();
		}
		return null;
	}
	
	private static DataSource getOracleDataSource() {
		if (oracleDS != null) {
			return oracleDS;
		}
		
		Properties props = new Properties();
		PoolDataSource pds = null;
		try {
			pds = PoolDataSourceFactory.getPoolDataSource();
			try (FileInputStream fis = new FileInputStream("conf/Oracle.properties");) {
				props.load(fis);

				pds.setConnectionFactoryClassName("oracle.jdbc.pool.OracleDataSource");
				pds.setURL(props.getProperty("ORACLE_DB_URL"));
				pds.setUser(props.getProperty("ORACLE_DB_USERNAME"));
				pds.setPassword(props.getProperty("ORACLE_DB_PASSWORD"));
				// Pool sizes must be integer text. A missing or non-numeric value makes parseInt
				// throw NumberFormatException, which escapes the catch below.
				pds.setMinPoolSize(Integer.parseInt(props.getProperty("ORACLE_MinPoolSize")));
				pds.setMaxPoolSize(Integer.parseInt(props.getProperty("ORACLE_MaxPoolSize")));
			}
		}catch(IOException|SQLException e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
		}
		// Set whenever getPoolDataSource succeeded, even if the file could not be read, and later
		// calls then reuse it without rereading.
		oracleDS = pds;
		return oracleDS;
	}
	
	private static DataSource getSqlServerDataSource() {
		if (sqlserverDS != null) {
			return sqlserverDS;
		}
		Properties props = new Properties();
		SQLServerDataSource pds = null;
		
		try(FileInputStream fis = new FileInputStream("conf/SQLServer.properties");){
			pds = new SQLServerDataSource();
			props.load(fis);
			pds.setURL(props.getProperty("SQLServer_DB_URL"));
			pds.setUser(props.getProperty("SQLServer_DB_USERNAME"));
			pds.setPassword(props.getProperty("SQLServer_DB_PASSWORD"));
		}catch(Exception e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
		}
		// If the driver DataSource could not be created, this caches null, and the null check
		// above then retries on the next call.
		sqlserverDS = pds;
		return sqlserverDS;
	}
}
