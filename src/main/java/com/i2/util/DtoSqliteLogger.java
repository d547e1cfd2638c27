/*
 * A static facade that records task log lines and task status through a SQLite-backed LogDao, and
 * builds and sends traffic, statistics and result payloads to the control center. init must run
 * and succeed first. Until both index setups return true, the status writers fall back to log4j
 * info output and the other DAO calls do nothing. The traffic builders turn sync or download tasks
 * into Base64-encoded JSON and move each task's traffic baseline forward as a side effect.
 */
package com.i2.util;

import com.alibaba.fastjson.JSONObject;
import com.i2.dto.dao.LogDao;
import com.i2.dto.dao.sqlite.SqliteLogDao;
import com.i2.dto.download.DownloadTask;
import com.i2.dto.download.DownloadTaskStatus;
import com.i2.dto.model.UploadResult;
import com.i2.dto.sync.SyncTask;
import com.i2.dto.sync.SyncTaskStatus;

import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcCommonsTransportFactory;

/*
 * Sqlite log 
 * 
 */
public class DtoSqliteLogger {
	
	/**
	 * Values for the level argument of log. log passes the number on unchanged.
	 */
	public static final int LOG_LEVEL_DEBUG = 1;
	public static final int LOG_LEVEL_INFO = 2;
	public static final int LOG_LEVEL_ERROR = 3;
	
	//logger
	private static final Logger logger = LogManager.getLogger(DtoSqliteLogger.class.getName());
	
	//logDao
	private static final LogDao logDao = new SqliteLogDao();
	
	/**
	 * Set only by init and never cleared. Every method below checks it before touching logDao.
	 */
	private static boolean isInit = false;
	
	private DtoSqliteLogger() {
		//forbid instantiation
	}
	
	/**
	 * Because of the short-circuit &&, rule_setIndex is not attempted when log_setIndex returns
	 * false. A failed call after an earlier success still returns true, because the flag is never
	 * reset.
	 */
	public static boolean init() {
		if (logDao.log_setIndex() && logDao.rule_setIndex()) {
			isInit = true;
		}
		return isInit;
	}
	
	public static void clearSyncRuleCollections() {
		if(isInit) {
		}
	}
	
	/**
	 * Before init, the message goes to the text logger at info level instead of the database.
	 */
	public static void log(String uuid, int level, String msg) {
		if(isInit) {
			logDao.log(uuid, level, new Date(), msg);
		}else {
			logger.info("uuid=" + uuid + ", level=" + level + ", msg=" + msg);
		}
		
	}
	
	/**
	 * new task save to db, update after upload job done
	 */
	public synchronized static void rule_status(String uuid, SyncTaskStatus status) {
		// synchronized on the class, so the rule_status and save_status writes for both task kinds
		// run one at a time against each other.
		if(isInit) {
			logDao.rule_status(uuid, new Date(), status);
		}else {
			logger.info("uuid=" + uuid + ", status=" + status);
		}
	}
	
	public synchronized static void save_status(String uuid, SyncTaskStatus status) {
		if(isInit) {
			// This differs from rule_status only in the extra argument 1 passed to the DAO
			// overload.
			logDao.rule_status(uuid, new Date(), status, 1);
		}else {
			logger.info("uuid=" + uuid + ", status=" + status);
		}
	}
	
	/**
	 * Unlike the status writers, this method, rule_log_merge, rule_clear and the download
	 * load_status are skipped silently before init, with no fallback log line.
	 */
	public static void load_status(String uuid, SyncTaskStatus status) {
		if(isInit) {
			logDao.load_status(uuid, status);
		}
	}
	
	public static void rule_log_merge(String uuid, boolean checkall, int type) {
		if(isInit) {
			logDao.rule_log_merge(uuid, checkall, type);
		}
	}
	
	public static void rule_clear(String uuid) {
		if(isInit) {
			logDao.rule_clear(uuid);
		}
	}
	
	public static void load_status(String ruleId, DownloadTaskStatus status) {
		if(isInit) {
			logDao.load_status(ruleId, status);
		}
	}
	
	/**
	 * update task status, task has been created, new job has been started or done
	 */
	public synchronized static void rule_status(
			String uuid, 
			DownloadTaskStatus status
			) {
		if(isInit) {
			logDao.rule_status(uuid, new Date(), status);
		}else {
			logger.info("uuid=" + uuid + ", status=" + status);
		}
	}
	
	public synchronized static void save_status(String uuid, DownloadTaskStatus status) {
		if(isInit) {
			logDao.rule_status(uuid, new Date(), status, 1);
		}else {
			logger.info("uuid=" + uuid + ", status=" + status);
		}
	}
	
	/**
	 * sent traffic to control center
	 */
	public static void sentTraffic(String traffic){
		// The address from the sync config is passed through processIPV6 before it is placed into
		// the HTTPS URL.
		String ip = SyncConfig.getInstance().getConfigByKey("cc_address");
		ip = com.i2.dtov2.common.Utils.processIPV6(ip);
		String url="https://" + ip + ":58086/api/client/rest_rpc/log";
		try {
			String host_uuid = SyncConfig.getInstance().getConfigByKey("synchost_uuid");
			String ccid = SyncConfig.getInstance().getConfigByKey("cc_uuid");
	        // method selects the server-side handler. cc_uuid and node_uuid come from the sync
	        // config. content carries the caller's string unchanged.
	        JSONObject param=new JSONObject();
	        param.put("method", "collect_traffic");
	        param.put("cc_uuid", ccid);
	        param.put("node_uuid", host_uuid);
	        param.put("content", traffic);
	        // Any exception from the post or the config lookups is logged and not rethrown, so a
	        // failed send is dropped.
	        SimpleHttpClient.httpsPost(url, param);
		} catch (Exception ex) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(ex, DtoSqliteLogger.class.getName()));
		}
	}
	
	/**
	 * send statistics to control center
	 */
	public static void sendStatistics(String statistics){
		String ip = SyncConfig.getInstance().getConfigByKey("cc_address");
		ip = com.i2.dtov2.common.Utils.processIPV6(ip);
		String url="https://" + ip + ":58086/api/client/rest_rpc/log";
        try {
			String host_uuid = SyncConfig.getInstance().getConfigByKey("synchost_uuid");
			String ccid = SyncConfig.getInstance().getConfigByKey("cc_uuid");
	        JSONObject param=new JSONObject();
	        // The only difference from sentTraffic is this method value.
	        param.put("method", "collect_statistics");
	        param.put("cc_uuid", ccid);
	        param.put("node_uuid", host_uuid);
	        param.put("content", statistics);
	        SimpleHttpClient.httpsPost(url, param);
		} catch (Exception ex) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(ex, DtoSqliteLogger.class.getName()));
		}
	}
	
	public static String buildResultStr(UploadResult result) {
		String resultStr = null;
		try {
	        Base64 base64 = new Base64();
	        // Side effect: the caller's UploadResult gets its name replaced by the Base64 of its
	        // UTF-8 bytes, for example "a" becomes "YQ==".
	        byte[] nameByte = result.getName().getBytes("UTF-8");
	        result.setName(base64.encodeToString(nameByte));
	       
			// Builds {"logs":[{"detail": ...}]}, where detail holds the result's JSON as a string.
			// The whole map is then serialized and Base64-encoded.
			Map<String, Object> map=new HashMap<String, Object>();
			Map<String, Object> logsMap=new HashMap<String, Object>();
			logsMap.put("detail", JSONObject.toJSONString(result));
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			list.add(logsMap);
			map.put("logs", list);
			resultStr = JSONObject.toJSONString(map);
			
			byte[] strByte = resultStr.getBytes("UTF-8");
			resultStr = base64.encodeToString(strByte);
		}catch (Exception ex) {
			// If result or its name is null, the exception is logged and null is returned.
			logger.error(I2ExceptionUtils.filterExceptionMsg(ex, DtoSqliteLogger.class.getName()));
		}
		return resultStr;
	}
	
	public static String buildTrafficStr(Collection<SyncTask> list) {
		String trafficStr = "";
		try {
			TrafficContent content = new TrafficContent();
			// A null or empty collection returns "" without reading the config. An exception later
			// on also leaves "" as the result.
			if(null == list ||
					0 == list.size()) {
				return "";
			}
			content.setNode(SyncConfig.getInstance().getConfigByKey("synchost_uuid"));
			List<TrafficRule> trafficRulelist = new ArrayList<TrafficRule>();
			for(SyncTask task : list) {
				// Each getTrafficRule call moves the task's baseline forward, so building twice in
				// a row reports zero traffic the second time.
				trafficRulelist.add(getTrafficRule(task));
			}
			content.setRep(trafficRulelist);
			String json = JSONObject.toJSONString(content);
			Base64 base64 = new Base64();
			byte[] strByte = json.getBytes("UTF-8");
			trafficStr = base64.encodeToString(strByte);
		}catch (Exception ex) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(ex, DtoSqliteLogger.class.getName()));
		}
		return trafficStr;
	}
	
	public static TrafficRule getTrafficRule(SyncTask syncTask) {
		TrafficRule trafficRule = new TrafficRule();
		TrafficData trafficData = new TrafficData();
		// The timestamp is in epoch seconds as a string, so 12345678 ms gives "12345".
		trafficData.setSt(String.valueOf(Instant.now().toEpochMilli()/1000));
		// Traffic since the last report: readBytes 5000 with baseline 3000 gives 2000, and the
		// baseline becomes 5000. If readBytes has fallen to 100, below the baseline, the result is
		// clamped to 0 and the baseline resets to 100.
		long traf = syncTask.getStatus().getReadBytes().get() - syncTask.getStatus().getUploadTrafficPrev();
		if(traf < 0) traf = 0;
		syncTask.getStatus().setUploadTrafficPrev(syncTask.getStatus().getReadBytes().get());
		trafficData.setTraf(String.valueOf(traf));
		trafficRule.setUuid(syncTask.getRule().getRuleId());
		trafficRule.setTraffic(trafficData);
		return trafficRule;
	}
	
	public static String buildDownTrafficStr(Collection<DownloadTask> list) {
		String trafficStr = "";
		try {
			TrafficContent content = new TrafficContent();
			if(null == list ||
					0 == list.size()) {
				return "";
			}
			content.setNode(SyncConfig.getInstance().getConfigByKey("synchost_uuid"));
			List<TrafficRule> trafficRulelist = new ArrayList<TrafficRule>();
			for(DownloadTask task : list) {
				trafficRulelist.add(getDownTrafficRule(task));
			}
			content.setRep(trafficRulelist);
			String json = JSONObject.toJSONString(content);
			Base64 base64 = new Base64();
			byte[] strByte = json.getBytes("UTF-8");
			trafficStr = base64.encodeToString(strByte);
		}catch (Exception ex) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(ex, DtoSqliteLogger.class.getName()));
		}
		return trafficStr;
	}
	
	/**
	 * Mirrors getTrafficRule for download tasks, using the same baseline field on the download
	 * status.
	 */
	public static TrafficRule getDownTrafficRule(DownloadTask task) {
		TrafficRule trafficRule = new TrafficRule();
		TrafficData trafficData = new TrafficData();
		trafficData.setSt(String.valueOf(Instant.now().toEpochMilli()/1000));
		long traf = task.getStatus().getReadBytes().get() - task.getStatus().getUploadTrafficPrev();
		if(traf < 0) traf = 0;
		task.getStatus().setUploadTrafficPrev(task.getStatus().getReadBytes().get());
		trafficData.setTraf(String.valueOf(traf));
		trafficRule.setUuid(task.getRule().getRuleId());
		trafficRule.setTraffic(trafficData);
		return trafficRule;
	}
	
	@SuppressWarnings("unchecked")
	public static void invokeRpc(String content, String method){
		String ip = SyncConfig.getInstance().getConfigByKey("cc_address");
		// A plain HTTP XML-RPC endpoint. Unlike the HTTPS senders, the address here is not passed
		// through processIPV6.
		String url="http://" + ip + ":58080/i2/i2/log_server.php";
        try {
        	XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
            config.setServerURL(new URL(url));
            config.setEnabledForExtensions(true);
            // Connection and reply are each limited to 10000 ms.
            config.setConnectionTimeout(10000);
            config.setReplyTimeout(10000);
            XmlRpcClient client = new XmlRpcClient();
            client.setTransportFactory(new XmlRpcCommonsTransportFactory(client));
            client.setConfig(config);

            String host_uuid = SyncConfig.getInstance().getConfigByKey("synchost_uuid");
			// The list becomes the positional parameters of log_server in this order: method,
			// cc_uuid, content, host uuid. Reordering it changes what each position carries.
			List<String> list=new ArrayList<String>();
			list.add(method);
			list.add(SyncConfig.getInstance().getConfigByKey("cc_uuid"));
			list.add(content);
			list.add(host_uuid);
            client.execute("log_server", list);        
		} catch (Exception ex) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(ex, DtoSqliteLogger.class.getName()));
		}
	}
}
