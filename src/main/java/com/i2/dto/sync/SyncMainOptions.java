/*
 * Runs one-off startup steps for the sync host through one shared instance. It probes the Es
 * backends from EsConfig and, when a history map exists, starts a Quartz job and marks the JVM
 * with a system property. It sets AWS SDK system properties from configuration. It fetches sync
 * rules from the web server over HTTPS, retrying and then falling back to plain HTTP, and loads
 * the storage list on a background thread. The methods share no instance fields, only system
 * properties and the config singletons, and loadRulesAndStorage already starts the same storage
 * load that loadAllStorage performs.
 */
package com.i2.dto.sync;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.i2.dto.dao.es.EsBackUpHistoryDao;
import com.i2.dto.dao.es.EsBackUpRecordDao;
import com.i2.dto.dao.es.EsRuleRunMessageDao;
import com.i2.dto.dao.es.EsTimePointDao;
import com.i2.dto.download.DownloadManager;
import com.i2.dto.download.DownloadTask;
import com.i2.dto.quartz.BackupFileJob;
import com.i2.dtov2.common.Utils;
import com.i2.util.DtoSqliteLogger;
import com.i2.util.EsConfig;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SimpleHttpClient;
import com.i2.util.SyncConfig;
import com.i2.util.SystemConfig;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class SyncMainOptions {
     
    private SyncMainOptions() {
    }
    /**
     * Eagerly built at class load, so getInstance always returns this one object; it holds no
     * fields, so callers share no state through it.
     */
    private static final SyncMainOptions INSTANCE = new SyncMainOptions();
    public static SyncMainOptions getInstance() {
        return INSTANCE;
    }
    
    /**
     * Each DAO is built from the config map, initialised with true and closed at once, so no
     * client stays open afterwards. A null map skips its branch with an info log instead of
     * failing.
     */
    public void testEs(){
         Map<String, String> map = EsConfig.getEsMap();
        if(null == map) {
            logger.info("System is not support backup record");
        } else {
            EsBackUpRecordDao es = new EsBackUpRecordDao(map);
            es.init(true);
            es.closeClient();
        }
       
        Map<String, String> historyMap = EsConfig.getEsHistorymap();
        boolean esHistoryFlag = false;
        if(null == historyMap) {
            logger.info("System is not support history backup record");
        } else {
            
            // The scheduler runs BackupFileJob on the cron 0/2 * * * * ?, every two seconds from
            // second zero, and keeps running after this method returns. A failure here is only
            // logged, and the DAO setup below still runs.
            SchedulerFactory schedulerFactory = new StdSchedulerFactory();
            Scheduler scheduler = null;
            try {
                scheduler = schedulerFactory.getScheduler();
                JobDetail jobDetail = JobBuilder.newJob(BackupFileJob.class).withIdentity("backupJob").build();
                Trigger trigger = TriggerBuilder.newTrigger().withIdentity("triggerBackup").withSchedule(CronScheduleBuilder.cronSchedule("0/2 * * * * ?")).build();
                scheduler.scheduleJob(jobDetail, trigger);
                scheduler.start();
            } catch(Exception ex){
                logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SyncMain.class.getName()));
            }
            
            EsBackUpHistoryDao esDao = new EsBackUpHistoryDao(historyMap);
            esDao.init(true, null);
            esDao.closeClient();
            
            EsTimePointDao pointDao = new EsTimePointDao(historyMap, true);
            pointDao.closeClient();
            
            EsRuleRunMessageDao messageDao = new EsRuleRunMessageDao(historyMap, true);
            messageDao.closeClient();
            
            // Reached only when the history map was non-null, so the esHistory property is present
            // exactly when a history map was configured.
            esHistoryFlag = true;
            if(esHistoryFlag){
                System.setProperty("esHistory", "esHistory");
            }
        }
    }

    // 解决aws s3 日志报错问题
    public void setParameter() {
        // trust_all must be exactly "true" to turn off certificate checking; a missing or
        // different value leaves checking on.
        String trustAll = SystemConfig.getInstance().getConfigByKey("trust_all");
        if("true".equals(trustAll)) {
            System.setProperty("com.amazonaws.sdk.disableCertChecking","true");
        }
        //解决警告信息：SdkClientException: Unable to verify integrity of data upload. Client calculated content hash (contentMD5: uEi75xMLCsFZ6fB7o8gQsw== in base 64) didn't match hash
        // (etag: "8af25d2e95b8553e6aeafecb8ed8c83c" in hex) calculated by Amazon S3.  You may need to enable the padding chunk when uploading using PutObjectRequest.setEnablePaddingChunk(true).
        //or, to turn off integrity checking, YOU NEED TO SET JVM PROPERTY. com.amazonaws.services.s3.disableGetObjectMD5Validation, com.amazonaws.services.s3.disablePutObjectMD5Validation
        String trustMD5 = SystemConfig.getInstance().getConfigByKey("trust_md5");
        // Unlike trust_all, a missing or blank trust_md5 counts as true, so S3 get and put MD5
        // validation is off by default and stays on only when the key holds some other value.
        if(StringUtils.isBlank(trustMD5) || "true".equals(trustMD5)) {
            
            System.setProperty("com.amazonaws.services.s3.disableGetObjectMD5Validation", "true");
            System.setProperty("com.amazonaws.services.s3.disablePutObjectMD5Validation", "true");
        }
    }
    
    public void loadRulesAndStorage(){
        // load rules
        String host_uuid = SyncConfig.getInstance().getConfigByKey("synchost_uuid");
        // With no synchost_uuid nothing is requested and no thread starts.
        if(host_uuid != null && !host_uuid.isEmpty()){
            String webserver = SystemConfig.getInstance().getConfigByKey("web_server");
            // The address falls back from web_server to cc_address and then to localhost, and
            // passes through Utils.processIPV6 before going into the URL.
            if(webserver==null || webserver.isEmpty()) webserver = SyncConfig.getInstance().getConfigByKey("cc_address");
            
            if(webserver == null) webserver = "localhost";
            
            webserver = Utils.processIPV6(webserver);
            
            String port = SystemConfig.getInstance().getConfigByKey("web_port");
            if(port == null || port.isEmpty()) port = "58086";
            
            String getSyncRuleUrl = "https://"+webserver+":"+port+"/api/dto/host/"+ host_uuid+"/load_rules";
            String result = SimpleHttpClient.httpsGet(getSyncRuleUrl);
            //{"code":0,"msg":"","data":{"fail_list":[]}}
            JSONArray failList = "error".equals(result) ? null : JSONObject.parseObject(result).getJSONObject("data").getJSONArray("fail_list");
            
            // While the response parses to a non-empty data.fail_list, the request is repeated
            // three seconds apart, at most three more times; after the third retry the loop stops
            // whatever the list holds. A result of "error" gives a null list, so it never retries.
            int count = 0;
            while (failList != null && !failList.isEmpty() && count < 3) {
                count++;
                logger.info("load rules fail, fail count = {}, retry load rules, times = {}", failList.size(), count);
                try {
                    // An interrupt is only logged and the next request follows at once.
                    TimeUnit.SECONDS.sleep(3);
                } catch (InterruptedException e) {
                    logger.error(e.getMessage());
                }
                result = SimpleHttpClient.httpsGet(getSyncRuleUrl);
                failList = "error".equals(result) ? null : JSONObject.parseObject(result).getJSONObject("data").getJSONArray("fail_list");
            }
            
            logger.info("Load Sync Rules from syncdb_host:"+getSyncRuleUrl+", result:"+result);
            
            String storageScheme = "https://";
            // Only an "error" result switches to plain HTTP on port 58090. The scheme and port
            // chosen here also build the storage URL, so storage uses the same transport the rules
            // ended on.
            if("error".equals(result)){
                port = "58090";
                storageScheme = "http://";
                getSyncRuleUrl = "http://"+webserver+":"+port+"/api/dto/host/"+ host_uuid+"/load_rules";
                result = SimpleHttpClient.httGet(getSyncRuleUrl);
                logger.info("Load Sync Rules from syncdb_host:"+getSyncRuleUrl+", result:"+result);
            }
            
            //load rules before loading storage
            final String loadStorageUrl =  storageScheme+webserver+":"+port+"/api/client/get_dto_storage_list";
            // Started only after every rules request above has returned, so rules load before
            // storage as the comment above requires, while this method returns without waiting for
            // storage.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SimpleHttpClient.loadAllStorage(loadStorageUrl);
                }
            }).start();
        }
    }
    /**
     * Resolves the address and port the same way as loadRulesAndStorage, but always uses HTTPS
     * with no fallback and requests only the storage list, again on its own thread.
     */
    public void loadAllStorage() {
        // load storage
        String host_uuid = SyncConfig.getInstance().getConfigByKey("synchost_uuid");
        if(host_uuid != null && !host_uuid.isEmpty()){
            String webserver = SystemConfig.getInstance().getConfigByKey("web_server");
            if(webserver==null || webserver.isEmpty()) webserver = SyncConfig.getInstance().getConfigByKey("cc_address");
            if(webserver == null) webserver = "localhost";
            webserver = Utils.processIPV6(webserver);
            
            String port = SystemConfig.getInstance().getConfigByKey("web_port");
            if(port == null || port.isEmpty()) port = "58086";
            
            final String loadStorageUrl =  "https://"+webserver+":"+port+"/api/client/get_dto_storage_list";
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SimpleHttpClient.loadAllStorage(loadStorageUrl);
                }
            }).start();
        }
    }

    /**
     * Passes each sync task's status, then each download task's status, keyed by its rule id, to
     * DtoSqliteLogger.load_status; empty collections make no calls.
     */
    public void loadRuleStatus() {
        Collection<SyncTask> list = SyncTaskManager.getInstance().getTasks();
        for(SyncTask task : list){
            DtoSqliteLogger.load_status(task.getRule().getRuleId(),task.getStatus());
        }

        Collection<DownloadTask> downList = DownloadManager.getInstance().getTasks();
        for(DownloadTask downTask : downList){
            DtoSqliteLogger.load_status(downTask.getRule().getRuleId(),downTask.getStatus());
        }
    }
    /**
     * Declared after INSTANCE, so it is still null while the constructor runs; the constructor
     * does not use it.
     */
    private static final Logger logger = LogManager.getLogger(SyncMainOptions.class.getName());
    
}
