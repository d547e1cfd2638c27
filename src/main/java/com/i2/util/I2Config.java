/*
 * Holds key/value settings for npsvr.ini in a concurrent map and writes them back to the file as
 * sorted key=value lines. The constructor runs Init through the inherited ReadCfg, then starts a
 * Monitor thread that watches the file's directory for modifications. Each save sets isSaving, and
 * checkSaving consumes that flag so the watcher skips the change this process made itself.
 * External edits are debounced: a change within 10 seconds of the previous one only moves the
 * timestamp, and otherwise the thread waits until 10 seconds have passed before calling Init
 * again.
 */
package com.i2.util;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class I2Config extends Config {
    private static I2Config config;
    private Map<String, String> configsMap = new ConcurrentHashMap<>();
    private volatile boolean isSaving = false;

    private static final Logger logger = LogManager.getLogger(I2Config.class.getName());

    private I2Config() {
        // OsType 0 means not Windows, so the absolute path is used there. On Windows the path is
        // relative to the working directory.
        super(Utility.OsType() == 0 ? "/etc/npsvr/npsvr.ini" : "etc\\npsvr.ini");
        Init();

        Monitor monitor = new Monitor();
        monitor.start();
    }

    public static synchronized I2Config GetInstance() {
        if (config == null) {
            config = new I2Config();
        }
        return config;
    }

    public void Init() {

        List<String> mcfgLst = new ArrayList<>();

        ReadCfg(mcfgLst);

        process(mcfgLst, configsMap);

        //cc_uuid or cc_ip is "" ,uuid and ip will be set as "".
        if ("".equals(configsMap.get("cc_uuid")) || "".equals(configsMap.get("cc_ip"))) {
            configsMap.put("cc_uuid", "");
            configsMap.put("cc_ip", "");
        }

    }


    /**
     * Reading the flag also clears it, so one save suppresses exactly one later change check.
     */
    public synchronized boolean checkSaving() {
        if (isSaving) {
            isSaving = false;
            return true;
        }
        return false;
    }


    class Monitor extends Thread {
        private WatchService m_wcher;
        private String m_cfg = "npsvr.ini";
        private long lastChangeTime = Instant.now().toEpochMilli();

        public Monitor() {
            setName("config-monitor");
        }

        @Override
        public void run() {
            try {
                // After a 10-second wait, any flag left by saves made during startup is cleared so
                // it cannot hide the first external edit.
                Utility.Sleep(10);
                I2Config.this.checkSaving();
                m_wcher = FileSystems.getDefault().newWatchService();
                // The whole directory is watched, and events are filtered by file name below.
                Paths.get(Utility.OsType() == 0 ?
                        "/etc/npsvr/" :
                        "etc\\").register(m_wcher, StandardWatchEventKinds.ENTRY_MODIFY);

                while (true) {
                    WatchKey key = m_wcher.take();
                    for (WatchEvent<?> evt : key.pollEvents()) {
                        // OVERFLOW events carry no file name, so they are skipped.
                        if (evt.kind() == StandardWatchEventKinds.OVERFLOW)
                            continue;
                        // contains matches any name that includes npsvr.ini, for example
                        // npsvr.ini.bak as well as the file itself.
                        if (evt.context().toString().contains(m_cfg)) {
                            LatenInit();
                        }
                    }
                    // Without reset the key is not queued again and no further events arrive.
                    key.reset();
                }
            } catch (IOException | InterruptedException e) {
                logger.error("An error occurred in the monitoring thread execution");
                logger.error("The monitoring thread exit!");
            }
        }

        /**
         * Example: with the last change at t=0, a change at t=3s only moves lastChangeTime to 3s.
         * A change at t=60s waits until the clock passes t=70s and then reloads.
         */
        private void LatenInit() {
            long currentChangeTime = Instant.now().toEpochMilli();
            if (I2Config.this.checkSaving()) {
                return;
            }
            if (currentChangeTime < lastChangeTime + 10000) {
                lastChangeTime = currentChangeTime;
                return;
            }

            lastChangeTime = currentChangeTime;
            // Sleeps in 5-second steps until more than 10 seconds have passed since
            // lastChangeTime, which is typically after two sleeps.
            do {
                Utility.Sleep(5);
                currentChangeTime = Instant.now().toEpochMilli();
            }
            while (lastChangeTime + 10000 >= currentChangeTime);
            I2Config.this.Init();
        }

    }

    @Override
    public <T> int process(List<String> src, Map<String, T> ret) {
        return 0;
    }

    public String GetCcUuid() {
        return getString("cc_uuid", "");
    }

    /**
     * A missing key is stored with its default and the file is rewritten, so the first lookup of
     * an absent key causes a save.
     */
    private synchronized String  getString(String key, String defaultValue) {
        String value = configsMap.get(key);
        if (value != null) {
            return value;
        }
        updateConfig(key, defaultValue);
        return defaultValue;
    }


    private synchronized void updateConfig(String key, String value) {
        configsMap.put(key, value);
        save();
    }

    /**
     * Sorting gives a stable key order in the file, because ConcurrentHashMap iteration order is
     * unspecified. Setting isSaving after the write lets the watcher skip the modify event that
     * this write triggers.
     */
    public synchronized void save() {
        List<String> lst = new ArrayList<>();
        for (Map.Entry<String, String> entry : configsMap.entrySet()) {
            lst.add(entry.getKey() + "=" + entry.getValue());
        }
        Collections.sort(lst);
        WriteCfg(lst);
        isSaving = true;
    }

}
