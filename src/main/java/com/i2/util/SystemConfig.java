/*
 * Holds the single shared ConfigReader for system.conf. It is built lazily on the first
 * getInstance, or replaced by loadSystemProperty, which also copies its non-empty entries into the
 * JVM system properties.
 */
package com.i2.util;

import com.i2.dto.Constants;

import java.util.Map;

/**
 * System configuration file handler (system.conf): tuning settings such as web_server, s3.*,
 * scan_*, transform_* and snapshot_*, read through getConfigByKey.
 */
public class SystemConfig {
    /**
     * volatile is required so double-checked locking publishes fully built objects.
     */
    private volatile static ConfigReader reader = null;

    //disable default constructor
    private SystemConfig() {
    }

    /**
     * Lazily loads system.conf once, using double-checked locking.
     */
    public static ConfigReader getInstance() {
        if (reader == null) {
            synchronized (SystemConfig.class) {
                if (reader == null) {
                    reader = ConfigReader.init(Constants.SYSTEM_CONFIG_FILE);
                }
            }
        }
        return reader;
    }

    /**
     * Loads system.conf afresh (called at start, after the install path is set) and copies each
     * non-empty setting into the JVM system properties, so library settings kept there take
     * effect too.
     */
    public static void loadSystemProperty() {
        // The assignment takes the same monitor as getInstance, so it never interleaves with a
        // lazy first load; the loop then reads the reader assigned here.
        synchronized (SystemConfig.class) {
            reader = ConfigReader.init(Constants.SYSTEM_CONFIG_FILE);
        }
        for (Map.Entry<String, String> entry : reader.getConfigMap().entrySet()) {
            String value = entry.getValue();
            // Keys and values are trimmed, and a blank value is skipped, so it never clears a
            // property that was set elsewhere.
            if (entry.getKey() != null && value != null && !value.trim().isEmpty()) {
                System.setProperty(entry.getKey().trim(), value.trim());
            }
        }
    }
}
