/*
 * Connects to a ClickHouse archive database described by SyncConfig keys and brings its schema up
 * to date. getArchiveSqlSessionFactory builds and caches a MyBatis session factory over a Druid
 * pool. initArchiveDatabase uses that factory to read the server time zone into a fixed
 * millisecond offset. It then runs each bundled V*.sql script whose version prefix sorts after the
 * latest recorded version, logging every run in a schema-version table. The factory, the init flag
 * and the offset are shared static state; reset clears the first two so the next calls rebuild
 * them.
 */
package com.i2.dtov2.data.clickhouse;

import com.alibaba.druid.pool.DruidDataSource;
import com.clickhouse.jdbc.ClickHouseDriver;
import com.i2.dto.security.AESTools;
import com.i2.dtov2.data.clickhouse.mapper.ClickHouseSchemaVersionMapper;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.util.SyncConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.TransactionFactory;
import org.apache.ibatis.transaction.managed.ManagedTransactionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClickHouseMybatisUtils {

  /**
   * The leading slash makes getResource resolve from the classpath root; it is stripped when
   * matching jar entry names, which have no leading slash.
   */
  public final static String RESOURCE_PATH = "/db/archive/clickhouse";

  private static final Logger logger = LoggerFactory.getLogger(ClickHouseMybatisUtils.class);

  /**
   * Set only after the whole migration pass finishes without an exception, so repeated calls skip
   * the work until reset.
   */
  private static boolean init = false;

  private static String timezone;

  /**
   * Milliseconds added to UTC in the server zone, for example 28,800,000 for UTC+8. It stays 0
   * until the time zone step of initArchiveDatabase runs.
   */
  private static long timezoneOffset = 0;

  private static final String TIMEZONE_SQL = "SELECT timezone() AS timezone;";

  private static SqlSessionFactory archiveSqlSessionFactory;

  /**
   * When the archive database is disabled this returns null and caches nothing, so a later call
   * checks the configuration again.
   */
  public static synchronized SqlSessionFactory getArchiveSqlSessionFactory() {
    if (archiveSqlSessionFactory != null) {
      return archiveSqlSessionFactory;
    }
    DruidDataSource dataSource = getArchiveDataSource();
    if (dataSource == null) {
      return null;
    }
    // With ManagedTransactionFactory, MyBatis issues no commit or rollback itself.
    TransactionFactory transactionFactory = new ManagedTransactionFactory();
    Environment environment =
        new Environment("archiveEnv", transactionFactory, dataSource);
    Configuration configuration = new Configuration(environment);
    configuration.setLazyLoadingEnabled(true);
    configuration.addMappers("com.i2.dtov2.data.clickhouse.mapper");
    // Lets snake_case column names fill camelCase properties in the mapper results.
    configuration.setMapUnderscoreToCamelCase(true);
    archiveSqlSessionFactory = new SqlSessionFactoryBuilder().build(configuration);
    return archiveSqlSessionFactory;
  }

  private static DruidDataSource getArchiveDataSource() {
    if (archiveDbEnable()) {
      String host = SyncConfig.getInstance().getConfigByKey("archive_db_host");
      String port = SyncConfig.getInstance().getConfigByKey("archive_db_port");
      String database = SyncConfig.getInstance().getConfigByKey("archive_db_name");
      String username = SyncConfig.getInstance().getConfigByKey("archive_db_user");
      String password = SyncConfig.getInstance().getConfigByKey("archive_db_password");
      // The stored password is AES-encrypted. The decrypted bytes are zeroed once they have been
      // copied into the String.
      if (StringUtils.isNotBlank(password)) {
        byte[] decryptBytes = AESTools.decryptAES256(password);
        password = new String(decryptBytes, StandardCharsets.UTF_8);
        Arrays.fill(decryptBytes, (byte)0);
      }
      if (StringUtils.isBlank(database)) {
        database = "default";
      }
      final String url = String.format("jdbc:clickhouse://%s:%s/%s", host, port, database);
      DruidDataSource dataSource = new DruidDataSource();
      dataSource.setUrl(url);
      dataSource.setDriver(new ClickHouseDriver());
      dataSource.setValidationQuery("SELECT 1");
      // Credentials are set only when non-blank; otherwise they stay unset on the pool.
      if (StringUtils.isNotBlank(username)) {
        dataSource.setUsername(username);
      }
      if (StringUtils.isNotBlank(password)) {
        dataSource.setPassword(password);
      }
      return dataSource;
    } else {
      return null;
    }
  }

  /**
   * Only the exact value "1" enables the archive database; null or any other text disables it.
   */
  public static boolean archiveDbEnable() {
    String enable = SyncConfig.getInstance().getConfigByKey("archive_db_type");
    return "1".equals(enable);
  }

  public static synchronized void initArchiveDatabase()
      throws SQLException, IOException, URISyntaxException {
    if (!archiveDbEnable()) {
      return;
    }
    if (init) {
      return;
    }
    SqlSessionFactory sqlSessionFactory = getArchiveSqlSessionFactory();
    if (sqlSessionFactory == null) {
      return;
    }
    // openSession(true) requests auto-commit. The inner try closes the connection before the
    // session closes.
    try (SqlSession session = sqlSessionFactory.openSession(true)) {
      try (Connection connection = session.getConnection()) {
        try (PreparedStatement statement = connection.prepareStatement(TIMEZONE_SQL)) {
          try (
            ResultSet rs = statement.executeQuery()
          ) {
            // The result of next() is not checked. If there is no row, getString throws, and the
            // catch below falls back to the JVM zone.
            rs.next();
            timezone = rs.getString("timezone");
            if (StringUtils.isBlank(timezone)) {
              timezone = TimeZone.getDefault().getID();
            }
          }
        } catch (Exception e) {
          logger.warn(e.getLocalizedMessage(), e);
          logger.warn("failed to get timezone from clickhouse. using the jvm default time zone.");
          timezone = TimeZone.getDefault().getID();
        }
        TimeZone timeZone = TimeZone.getTimeZone(timezone);
        // The offset is taken at the current instant and captured once, so a later daylight-saving
        // shift is not reflected until the next initialization.
        timezoneOffset = timeZone.getOffset(Instant.now().toEpochMilli());
        ClickHouseSchemaVersionMapper mapper =
            session.getMapper(ClickHouseSchemaVersionMapper.class);
        // On a fresh database the table is created, and currentVersion stays "" so every versioned
        // script runs.
        boolean tableExist = mapper.checkTableExists();
        if (!tableExist) {
          mapper.createSchemaVersionTable();
        }
        String currentVersion = "";
        if (tableExist) {
          String version = mapper.selectLatestSchemaVersion();
          if (version != null) {
            currentVersion = version;
          }
        }
        // If the directory is absent, no scripts run, but init is still set to true.
        URL resource = MybatisUtil.class.getResource(RESOURCE_PATH);
        if (resource != null) {
          Map<String, String> sqlContentMap = new HashMap<>();
          boolean inJar = "jar".equals(resource.getProtocol());
          String path = RESOURCE_PATH.substring(1);
          if (inJar) {
            JarURLConnection jarURLConnection = (JarURLConnection) resource.openConnection();
            try (JarFile jarFile = jarURLConnection.getJarFile()) {
              Enumeration<JarEntry> entries = jarFile.entries();
              while (entries.hasMoreElements()) {
                JarEntry jarEntry = entries.nextElement();
                //verify directory
                String name = jarEntry.getName();
                // entryName is the text after the last slash. An entry is kept only when it lies
                // under the script path and its file name starts with V and ends with .sql.
                String entryName = name.substring(name.lastIndexOf("/") + 1);
                if (!(name.startsWith(path) || name.startsWith(RESOURCE_PATH))
                    || !entryName.endsWith(".sql") || !entryName.startsWith("V")) {
                  continue;
                }
                StringBuilder content = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(jarFile.getInputStream(jarEntry)))) {
                  String line;
                  while ((line = reader.readLine()) != null) {
                    content.append(line).append("\n");
                  }
                } catch (Exception e) {
                  // After a read error, whatever content was read so far is still stored under the
                  // entry name.
                  logger.error(e.getLocalizedMessage(), e);
                }
                // Scripts are keyed by bare file name, so two entries with the same name keep only
                // the last one read.
                sqlContentMap.put(entryName, content.toString());
              }
            }
          } else {
            // Files.list is not recursive, so only scripts directly in the directory are found.
            Path resPath = Paths.get(resource.toURI());
            try (Stream<Path> scripts = Files.list(resPath)) {
              scripts.filter(p -> {
                String name = p.getFileName().toString();
                return name.startsWith("V") && name.endsWith(".sql");
              }).forEach(p -> {
                try (BufferedReader reader = Files.newBufferedReader(p)) {
                  StringBuilder content = new StringBuilder();
                  String line;
                  while ((line = reader.readLine()) != null) {
                    content.append(line).append("\n");
                  }
                  sqlContentMap.put(p.getFileName().toString(), content.toString());
                } catch (IOException e) {
                  logger.error(e.getLocalizedMessage(), e);
                }
              });
            }
          }
          // Order is plain string order. For example, V1__a.sql, V10__b.sql and V2__c.sql run as
          // V1, V10, V2.
          List<String> sortedKeyList = sqlContentMap.keySet()
              .stream().sorted().collect(Collectors.toList());
          for (String key : sortedKeyList) {
            // Names without "__" are ignored. For "V3__add_col.sql" the version is "V3".
            if (key.startsWith("V") && key.contains("__") && key.endsWith(".sql")) {
              String v = key.split("__")[0];
              // The comparison is also by string. After "V2" has been recorded,
              // "V2".compareTo("V10") is positive, so V10 would be skipped.
              if (currentVersion.compareTo(v) < 0) {
                // Each script's whole text goes to a single execute call on the session's
                // connection. The version record, stamped in epoch seconds, is written only after
                // that call succeeds.
                try (Statement stmt = connection.createStatement()) {
                  String sql = sqlContentMap.get(key);
                  stmt.execute(sql);
                  currentVersion = v;
                  mapper.insertSchemaExecRecord(v, key, Instant.now().toEpochMilli() / 1000, true);
                } catch (Exception e) {
                  logger.error("Failed to initialize the archive database, failed version: {}", v);
                  // Rethrowing stops later scripts and leaves init false. Versions already
                  // recorded stay in the table, so a retry resumes after them.
                  throw e;
                }
              }
            }
          }
        }
        init = true;
      }
    } catch (Exception e) {
      // Logs, then rethrows to the caller. The try-with-resources blocks have already closed the
      // connection and the session.
      logger.error("Failed to initialize the archive database!");
      throw e;
    }
  }

  /**
   * The next factory request builds a new pool from the current configuration, and the next
   * initArchiveDatabase repeats the time zone lookup and the migration pass. timezoneOffset keeps
   * its previous value until then.
   */
  public static void reset() {
    archiveSqlSessionFactory = null;
    init = false;
  }

  /**
   * The offset is set before migrations run, so it is available even if a script later fails. It
   * is 0 before any initialization.
   */
  public static long getTimezoneOffset() {
    return timezoneOffset;
  }
}
