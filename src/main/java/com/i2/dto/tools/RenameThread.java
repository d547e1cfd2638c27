/*
 * Runs as one worker that renames objects under a new upper-case or lower-case key. Each worker
 * builds its own S3 client from the storage settings. It then takes "bucket:/key" strings from a
 * queue shared with the scanner and the other workers. A rename is a server-side copy followed by
 * a delete, and each outcome is counted in shared atomic counters. The worker exits once the queue
 * is empty and the scanner's flag reads 1, marking its own finish flag so the main loop can tell
 * it is done.
 */
package com.i2.dto.tools;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.CopyObjectResult;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.i2.dto.dao.AppDBDataSourceFactory;
import com.i2.dto.model.StorageConfig;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SystemConfig;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class RenameThread implements Runnable {
	static Logger logger = LogManager.getLogger(RenameThread.class.getName());

	private StorageConfig storConfig = null;
	private BlockingQueue<String> queue = null;
	/**
	 * True maps keys to upper case and false to lower case; the same value is shared by every
	 * worker.
	 */
	private boolean upper = true;
	/**
	 * These three counters are shared by all workers and only ever incremented: renamed objects,
	 * failed ones, and ones whose key already had the target case.
	 */
	private AtomicLong renamedFileCount =null;
	private AtomicLong failedCount = null;
	private AtomicLong notProcessCount = null;
	/**
	 * The scanner increments this once when it ends; this worker only treats the value 1 as "no
	 * more input".
	 */
	private AtomicLong scanFlag = null;
	/**
	 * This flag is owned by this worker alone and is incremented when it leaves the loop through
	 * the finished-scan path; the main loop waits for every worker's flag to be non-zero.
	 */
	private AtomicLong finishFlag = null;
	
	
	public RenameThread(StorageConfig storConfig, BlockingQueue<String> queue, boolean upper, AtomicLong renamedFileCount, 
			AtomicLong failedCount, AtomicLong notProcessCount, AtomicLong scanFlag, AtomicLong finishFlag) {
		this.storConfig = storConfig;
		this.queue = queue;
		this.upper = upper;
		this.renamedFileCount = renamedFileCount;
		this.failedCount = failedCount;
		this.notProcessCount = notProcessCount;
		this.scanFlag = scanFlag;
		this.finishFlag = finishFlag;
	}

	@Override
	public void run() {
		try {
			AWSCredentials credentials = new BasicAWSCredentials(
					storConfig.getAccessKey(), storConfig.getSecretKey());
			ClientConfiguration clientConfig = new ClientConfiguration();
	    	// HTTPS is used only when the setting is exactly "true"; a missing value or any other
	    	// value selects HTTP.
	    	if("true".equals(SystemConfig.getInstance().getConfigByKey("s3.https"))){
	    		logger.info("S3 HTTPS is applied!");
	    		clientConfig.setProtocol(Protocol.HTTPS);
	    	}else{
	    		clientConfig.setProtocol(Protocol.HTTP);
	    	}
	    	clientConfig.setSocketBufferSizeHints(64*1024, 64*1024);	
	    	String destType = storConfig.getStorageType(); 
	    	// For these two storage types the signer is overridden here, and path-style addressing
	    	// is turned on after the client is built.
	    	if(destType.equals("s3_emc")|| destType.equals("s3_pathstyle")){
	    		clientConfig.setSignerOverride("S3SignerType");
	    	}
			AmazonS3 s3client = new AmazonS3Client(credentials, clientConfig);
			s3client.setEndpoint(storConfig.getEndpoint());
			if(destType.equals("s3_emc") || destType.equals("s3_pathstyle")){
				S3ClientOptions s3ClientOptions = S3ClientOptions.builder().setPathStyleAccess(true).build();
				s3client.setS3ClientOptions(s3ClientOptions);
			}
			 
			while(true) {				
				// poll does not block and returns null when the queue is momentarily empty.
				String objPath = queue.poll();
				if(objPath == null) {
					// An empty queue alone does not end the worker, because the scanner may still
					// be listing; without a finished scan it sleeps 100 ms and polls again.
					if(scanFlag.get() == 1) {
						finishFlag.incrementAndGet();
						return;
					}else {
						TimeUnit.MILLISECONDS.sleep(100);
					}
				}else {
					// For example, "bkt:/docs/a.txt" yields bucket "bkt" and key "docs/a.txt". A
					// string without a usable bucket throws here, outside the inner try, which
					// ends this worker.
					String[] bucketAndPath = UpperPath.processPathForCloudStorage(objPath);
					String myBucket = bucketAndPath[0];
					String srcKey = bucketAndPath[1];
					String targetKey = srcKey;
					if(upper) {
						targetKey = srcKey.toUpperCase();
					}else {
						targetKey = srcKey.toLowerCase();
					}
					// If the key already has the target case, no request is sent, because copying
					// a key onto itself would be pointless. For example, "DOCS/A.TXT" with upper
					// set is only counted.
					if(srcKey.equals(targetKey)) {
						notProcessCount.incrementAndGet();
					}else {
						try {
							// rename is done as copy to the new key followed by delete of the old key
							CopyObjectRequest copyObjRequest = new CopyObjectRequest(myBucket, srcKey, myBucket, targetKey);
							CopyObjectResult result = s3client.copyObject(copyObjRequest);
							// The source is deleted only after the copy returned a result, so a
							// failed copy leaves the original in place.
							if (result != null) {
								s3client.deleteObject(new DeleteObjectRequest(myBucket, srcKey));
								renamedFileCount.incrementAndGet();
							} else {
								failedCount.incrementAndGet();
							}							
						}catch(Exception e) {
							logger.error("Failed to rename:"+objPath);
							logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
							failedCount.incrementAndGet();
						}
					}
				}				
			}
		} catch (Exception e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
		}

	}

}
