/*
 * Entry point of a tool that renames every object under configured bucket paths to an all-upper or
 * all-lower-case key. It loads settings, resolving the endpoint and keys from transform_* settings
 * or the sync configuration. It then starts one scanner and thread_num rename workers that share a
 * bounded queue and atomic counters. The main thread checks progress every second, logging as
 * counts pass multiples of 5000. It stops once the scan flag is set and every worker's flag is
 * non-zero. processPathForCloudStorage splits the "bucket:path" strings for both kinds of thread.
 */
package com.i2.dto.tools;

import com.i2.dto.RunRole;
import com.i2.dto.dao.AppDBDataSourceFactory;
import com.i2.dto.model.StorageConfig;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SyncConfig;
import com.i2.util.SystemConfig;
import com.i2.util.Utils;

import java.time.Instant;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpperPath {
	static Logger logger = LogManager.getLogger(UpperPath.class.getName());
	/**
	 * This is the page size for object listings. main may overwrite it from transform_max_keys
	 * before any thread is started.
	 */
	static int MAX_KEYS = 1000;

	public static void main(String[] args) {
		try {
			logger.info("DTO UpperPath started version=9.1.2-2507301539");
			// These set 30-second default connect and read timeouts, given in milliseconds, for
			// JDK URL connections.
			System.setProperty("sun.net.client.defaultConnectTimeout",String.valueOf(30*1000));
			System.setProperty("sun.net.client.defaultReadTimeout", String.valueOf(30*1000));
			RunRole.updateRole(1);
			Utils.setInstallPath();
			logger.info("CURRENT DIR=" + Utils.getInstallPath());
			Utils.getTestFile();
			// System properties must be loaded before the getConfigByKey calls below read them.
			SystemConfig.loadSystemProperty();
			long startTime = Instant.now().toEpochMilli();

			// The default of 300 workers applies when transform_thread_num is empty. A non-numeric
			// value throws and is logged by the outer catch, so nothing starts.
			int thread_num = 300;
			if(!SystemConfig.getInstance().getConfigByKey("transform_thread_num").isEmpty()) {
				thread_num = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("transform_thread_num"));
			}
			if(!SystemConfig.getInstance().getConfigByKey("transform_max_keys").isEmpty()) {
				MAX_KEYS = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("transform_max_keys"));
			}	
			// A non-empty transform_* setting takes precedence over the sync configuration, and
			// the same applies to the access and secret keys.
			String endpoint = SystemConfig.getInstance().getConfigByKey("transform_endpoint");
			Map<String, String> syncConfigMap = SyncConfig.getConfigMap();
			if(endpoint.isEmpty()) {
				endpoint = syncConfigMap.get("endpoint");
			}
			String accesskey = SystemConfig.getInstance().getConfigByKey("transform_accesskey");
			if(accesskey.isEmpty()) {
				accesskey = syncConfigMap.get("accesskey");
			}
			String secretkey = SystemConfig.getInstance().getConfigByKey("transform_secretkey");
			if(secretkey.isEmpty()) {
				secretkey = syncConfigMap.get("secretkey");
			}
			// The storage type is always "s3_emc", so both thread kinds use path-style access and
			// the signer override.
			StorageConfig storConfig = new StorageConfig("s3_emc", accesskey, secretkey, endpoint);

			String transformPath = SystemConfig.getInstance().getConfigByKey("transform_path");
			String transformTo = SystemConfig.getInstance().getConfigByKey("transform_to");
			// Any transform_to value other than "upper", for example "lower" or "UPPER", selects
			// lower case.
			boolean upper = false;
			if(transformTo == null || transformTo.isEmpty()) {
				logger.info("Please set transform_to param to action!");
				return;				 
			}else {
				if(transformTo.equals("upper")) {
					upper = true;
				}				
			}
			logger.info("Storage Info: " + storConfig);
			logger.info("transform_path="+transformPath+", thread_num="+thread_num + ", max_keys="+MAX_KEYS);
	
			// A comma-separated value such as "bkt1:/a,bkt2:b" gives two scan paths.
			String[] pathArray = transformPath.split(",");
			AtomicLong scannedFileCount = new AtomicLong(0);
			AtomicLong renamedFileCount = new AtomicLong(0);
			AtomicLong failedCount = new AtomicLong(0);
			AtomicLong notProcessCount = new AtomicLong(0);
			AtomicLong scanFinishFlag = new AtomicLong(0);

			// Each worker gets its own flag, so the main loop can tell which workers have left
			// their loop.
			AtomicLong[] renameFlags = new AtomicLong[thread_num];
			// The capacity is 100,000,000 entries; the scanner blocks on put once it is reached.
			BlockingQueue<String> queue = new LinkedBlockingQueue<String>(100000000);
			
			ScanThread scanRunnable = new ScanThread(Arrays.asList(pathArray), storConfig, queue, scannedFileCount, scanFinishFlag);
			new Thread(scanRunnable).start();
			for (int i = 0; i < thread_num; i++) {
				AtomicLong flag = new AtomicLong(0);
				renameFlags[i] = flag;
				RenameThread renameRunnable = new RenameThread(storConfig, queue, upper, renamedFileCount, 
						failedCount, notProcessCount, scanFinishFlag,flag);
				new Thread(renameRunnable).start();
			}
			long scanPrintLoop = 0;
			long renamePrintLoop=0;
			boolean scanFinishedPrint = false;
			while (true) {
				boolean finished = true;
				// Integer division makes this log only when the count crosses a multiple of 5000.
				// For example, moving from 4999 to 5003 changes the quotient from 0 to 1.
				if(scannedFileCount.get()/5000 != scanPrintLoop) {
					scanPrintLoop = scannedFileCount.get()/5000;
					logger.info("SCAN:scannedFileCount="+scannedFileCount+", renamedFileCount="+renamedFileCount+", failedFileCount="+failedCount + ", notProcessCount=" + notProcessCount);
				}
				// scanFinishFlag becomes non-zero once the scanner has ended, after queuing every
				// object or on an error.
				if(scanFinishFlag.get()!=0) {
					if(renamedFileCount.get()/5000 != renamePrintLoop) {
						renamePrintLoop = renamedFileCount.get()/5000;
						logger.info("RENAME:scannedFileCount="+scannedFileCount+", renamedFileCount="+renamedFileCount+", failedFileCount="+failedCount + ", notProcessCount=" + notProcessCount);
					}
					if(!scanFinishedPrint) {
						scanFinishedPrint = true;
						logger.info("SCANFINISH:scannedFileCount="+scannedFileCount+", renamedFileCount="+renamedFileCount+", failedFileCount="+failedCount + ", notProcessCount=" + notProcessCount);						
					}
					
					// Even after the scan ends, the run is not finished while any worker's flag is
					// still 0, because that worker may still be copying.
					for (int i = 0; i < thread_num; i++) {
						if (renameFlags[i].get() == 0) {
							finished = false;
							break;
						}
					}
				}else {
					finished = false;
				}

				if (finished) {
					for (int i = 0; i < thread_num; i++) {
						if (renameFlags[i].get() == 0) {
							finished = false;
							break;
						}
					}	
				}
				
				if (finished) {
					break;
				}
				TimeUnit.SECONDS.sleep(1);
			}
			logger.info("DTO UpperPath finished, scannedFileCount="+scannedFileCount+", renamedFileCount="+renamedFileCount+", failedFileCount="+failedCount + ", notProcessCount=" + notProcessCount);
			// Integer division truncates the run time, so 1999 ms is reported as 1 second.
			logger.info("Total run time: " + (Instant.now().toEpochMilli() - startTime)/1000 + " seconds");
			
		} catch (Exception e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
		}
	}
	
	/**
	 * Splits "bucket:path" into the bucket and a key without its leading slash. For example,
	 * "bkt:/a/b" gives ["bkt", "a/b"].
	 */
	public static String[] processPathForCloudStorage(String path) {
		String[] ret = new String[2];
		ret[0] = "";
		ret[1] = path;
		int tempPos = path.indexOf(":");
		// Only the first colon counts, and only when it sits at an index above 1. So "a:/x", whose
		// colon is at index 1, or a path with no colon leaves the bucket empty and throws below.
		if(tempPos >1) {
			ret[0] = path.substring(0, tempPos);
			ret[1] = path.substring(tempPos +1);
		}
		if(ret[1].startsWith("/")) {
			ret[1] = ret[1].substring(1);
		}
		if(ret[0] == null || ret[0].isEmpty()) {
			throw new RuntimeException("Bucket or path is empty. Orignal path=" + path);			
		}
		return ret;
	}

}
