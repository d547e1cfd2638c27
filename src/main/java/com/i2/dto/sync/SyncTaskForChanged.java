/*
 * Task for dynamic rules. It uses the base DAOs and workers, plus a watch DAO keyed by sync host
 * id and a ScanThreadForChanged in place of the scan worker. Recursion is decided per path from a
 * caller-supplied map, and the dir-map copy is refreshed whenever the rule is replaced.
 */
package com.i2.dto.sync;

import com.i2.dto.dao.DaoFactory;
import com.i2.dto.dao.DtoDaoProvider;
import com.i2.dto.dao.WatchDao;
import com.i2.dto.model.SyncRule;

import java.util.Map;

public class SyncTaskForChanged extends SyncTask {
    private WatchDao watchDao = null;
    private Map<String, String> mapSetting = null;

    private Map<String, Integer> recursiveMap = null;
    public SyncTaskForChanged(SyncRule rule) {
        super(rule);

        DaoFactory daoFactory = DtoDaoProvider.getInstnace();

        watchDao = daoFactory.getWatchDao(rule.getSynchostId());
        // Forces the status to STATUS_STOPPED after the base reset.
        getStatus().setStatus(SyncTaskStatus.STATUS_STOPPED);
        mapSetting = rule.getDirMap();
        scanThread = new ScanThreadForChanged(this);
    }

    public WatchDao getWatchDao() {
        return watchDao;
    }

    public void setWatchDao(WatchDao watchDao) {
        this.watchDao = watchDao;
    }

    public Map<String, String> getMapSetting() {
        return mapSetting;
    }

    public void setRecursiveMap(Map<String, Integer> recursiveMap) {
        this.recursiveMap = recursiveMap;
    }

    @Override
    public void setRule(SyncRule rule) {
        // Refreshes the dir-map copy before the base swaps the rule.
        mapSetting = rule.getDirMap();
        super.setRule(rule);
    }

    @Override
    public boolean isRecursive(String path) {
        if(null != recursiveMap && null != recursiveMap.get(path)) {
            return true;
        } else {
            return false;
        }
    }

    public void setMapSetting(Map<String, String> mapSetting) {
        this.mapSetting = mapSetting;
    }
}
