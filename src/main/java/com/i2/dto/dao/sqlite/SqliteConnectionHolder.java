/*
 * Wraps one SQLite connection with a ReentrantLock that doubles as an occupancy flag. getConn
 * takes the lock and hands out the connection, releaseConn drops it, and isOccupied reports
 * whether any thread holds it. removeDB and renameDb take the same lock, close the connection and
 * then delete or rename the database file. Each getConn must be matched by one releaseConn on the
 * same thread, since ReentrantLock counts holds per thread and throws if a non-owner unlocks.
 */
package com.i2.dto.dao.sqlite;

import java.io.File;
import java.sql.Connection;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class SqliteConnectionHolder {
    static Logger logger = LogManager.getLogger(SqliteConnectionHolder.class.getName());
    private Connection conn = null;
    private final ReentrantLock lock = new ReentrantLock();

    public SqliteConnectionHolder(Connection conn) {
        this.conn = conn;
    }

    public boolean isOccupied() {
        return lock.isLocked();
    }

    public boolean isClosed() {
        try {
            // If the check itself throws, the connection is treated as closed.
            return this.conn.isClosed();
        } catch (Exception e) {
            logger.error("Sqlite Connection is closed");
            return true;
        }
    }

    public Connection getConn() {
        try {
            lock.lock();
            return conn;
        } catch (Exception e) {
            logger.error("Failed to get Connection");
            return null;
        }
    }

    public synchronized void releaseConn() {
        this.lock.unlock();
    }

    public boolean removeDB(String tableName) {
        lock.lock();
        try {
            // Closed before the file is deleted, so this holder's connection cannot be used
            // afterwards.
            this.conn.close();
            File f = new File(SqliteUtils.getInstance().getSqliteDBFile(tableName));
            if (f.delete()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            logger.error("Error occurred when deleting db file");
        } finally {
            lock.unlock();
        }
        return false;
    }

    public boolean renameDb(File temptable, File table) {
        lock.lock();
        try {
            this.conn.close();
            if (temptable.renameTo(table)) {
                return true;
            }
        } catch (Exception e) {
            logger.error("rename fail");
        } finally {
            lock.unlock();
        }
        return false;
    }
}
