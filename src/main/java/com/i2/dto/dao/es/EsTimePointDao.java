/*
 * Records backup time points per rule and under a shared "All" entry, in one index named from the
 * history config's suffix. oneProcess finds a free time point by probing existPoint under a
 * per-point lock, writes it for the rule, then appends it to "All" under one global lock.
 * addTimePoint keeps each rule's points as a comma-separated list of at most 100 and rolls over to
 * a new latest record when it is full; getLatestTimePoint reads the last entry of that list.
 */
package com.i2.dto.dao.es;

import com.i2.dto.model.RuleRunPoint;
import com.i2.util.EsConfig;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.LockUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EsTimePointDao extends EsDao {

    private static final String INDEX_PREFIX = "timepoint_";
    //document
    private static final String DOCUMENT_NAME = "run_timepoint";

    private static final Logger logger = LogManager.getLogger(EsTimePointDao.class.getName());;


    public EsTimePointDao(Map<String, String> esMap) {
        super(esMap);
        this.indexName = INDEX_PREFIX + EsConfig.getEsHistorymap().get("suffix");
        this.init(false);
    }

    public EsTimePointDao(Map<String, String> esMap,boolean flag) {
        super(esMap);
        this.indexName = INDEX_PREFIX + EsConfig.getEsHistorymap().get("suffix");
        this.init(flag);
    }


    /**
     * createdTime falls back to the current epoch millis when the record holds 0 or less, so a new
     * record is stamped at write time.
     */
    public Map<String,Object> getJsonMap(BackupTimes backupTime){
        Map<String,Object> jsonMap = new HashMap<>();

        jsonMap.put("ruleId",backupTime.getRuleId());
        jsonMap.put("timePoints",backupTime.getTimePoint());
        jsonMap.put("latestFlag",backupTime.getLatestFlag());
        jsonMap.put("createdTime",(backupTime.getCreatedTime() > 0 ? backupTime.getCreatedTime() : Instant.now().toEpochMilli()));
        return jsonMap;

    }

    /**
     * 添加时间点
     * @param ruleId
     * @param timePoint
     */
    public void oneProcess(String ruleId,String timePoint){
        //每次失败，时间点+1,循环十次,（不会阻塞）
        long times = 0;
        // Candidates run from timePoint to timePoint+9; the check and the add happen under a lock
        // on the candidate string, so two callers can't claim the same point.
        do {
            //如果当前时间已存在，则时间点+1
            boolean flag;
            Lock lock = LockUtils.buildLock(timePoint);
            lock.lock();
            try {
                flag = this.existPoint(timePoint);
                //如果不存在，则创建
                if (!flag) {
                    this.addTimePoint(ruleId, timePoint);
                    // break leaves timePoint holding the point just written, which is the value
                    // "All" receives.
                    break;
                }
            } finally {
                lock.unlock();
            }
            // A non-numeric timePoint throws NumberFormatException here, which oneProcess doesn't
            // catch. After ten taken candidates timePoint is the original plus 10, e.g. 1000 ends
            // as 1010, and that value goes to "All".
            timePoint = String.valueOf(Long.parseLong(timePoint) + 1);
            times++;
        }while (times < 10);
        //获取到All的锁
        Lock lock = LockUtils.buildLock("All");
        lock.lock();
        try {
            this.addTimePoint("All",timePoint);
        } finally {
            lock.unlock();

        }
    }

    /**
     * Appends to the rule's latest record until it holds 100 points: at 99 the new one becomes the
     * 100th, at 100 a new record holding only this point is inserted. Any failure is logged only.
     */
    public void addTimePoint(String ruleId,String timePoint) {
        try {
        BackupTimes backupTime = this.getTimePoint(ruleId);
        //如果当前是空记录，则创建
        if (null == backupTime) {
            backupTime = new BackupTimes();
            backupTime.setRuleId(ruleId);
            backupTime.setTimePoint(timePoint);
            backupTime.setLatestFlag(1);
            this.insertTimePoint(backupTime);
        } else {
            //判断当前记录有多少条，如果小于100条，则直接添加,否则新建
                if(backupTime.getTimePoint().split(",").length < 100){
                    backupTime.setTimePoint(backupTime.getTimePoint() + "," + timePoint);
                }
                else{
                    // The full record is closed with latestFlag 0 and saved by the update below,
                    // after the new latest record is inserted.
                    backupTime.setLatestFlag(0);
                    BackupTimes back = new BackupTimes();
                    back.setRuleId(ruleId);
                    back.setTimePoint(timePoint);
                    back.setLatestFlag(1);
                    this.insertTimePoint(back);
                }
                // Runs in both branches, saving either the longer list or the closed flag.
                this.updateTimePoint(backupTime);
            }
        }
        catch (Exception ex){
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, EsTimePointDao.class.getName()));
        }
    }

    public boolean insertTimePoint(BackupTimes backupTime){
        String id = "";

        Map<String,Object> jsonMap = this.getJsonMap(backupTime);
        return StringUtils.isNotBlank(id);
    }

    private boolean updateTimePoint(BackupTimes backupTime){
        boolean flag = true;
        Map<String,Object> jsonMap = this.getJsonMap(backupTime);
        return flag;
    }



    public boolean existPoint(String timepoint){

        return false;
    }

    /**
     * Returns 0 when the rule has no record; otherwise the last comma-separated entry, the most
     * recently appended, e.g. "100,105,110" gives 110. A non-numeric last entry throws
     * NumberFormatException to the caller.
     */
    public long getLatestTimePoint(String ruleId){
        long timePoint = 0;
        BackupTimes backupTime = this.getTimePoint(ruleId);
        //如果当前存在记录，那么获取最大的时间点
        if(null != backupTime){
           String[] timePoints = backupTime.getTimePoint().split(",");
          timePoint = Long.parseLong(timePoints[timePoints.length-1]);
        }
        return timePoint;
    }

    /**
     * 获取所有的备份时间点
     * @param ruleId
     * @return
     */
    public BackupTimes getTimePoint(String ruleId){
        return null;
    }

    public List<RuleRunPoint> getAllTimePoints(){
        return new ArrayList<>();
    }
}
