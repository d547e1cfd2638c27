/*
 * Lists every object under a set of configured bucket paths and feeds them to the rename workers.
 * It builds an S3 client with the same protocol and addressing rules the workers use. For each
 * path it pages through the listing MAX_KEYS keys at a time. It puts each key into the shared
 * queue as "bucket:/key" and counts it. The finish flag is incremented in a finally block, so
 * workers and the main loop learn the scan ended even when it stopped on an error.
 */
package com.i2.dto.tools;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.i2.dto.dao.AppDBDataSourceFactory;
import com.i2.dto.model.StorageConfig;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SystemConfig;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ScanThread implements Runnable {
	static Logger logger = LogManager.getLogger(ScanThread.class.getName());

	/**
	 * Each entry is a "bucket:path" string, split by UpperPath.processPathForCloudStorage.
	 */
	private List<String> pathList = null;
	private StorageConfig storConfig = null;
	private BlockingQueue<String> queue = null;
	private AtomicLong scannedFileCount = null;
	private volatile  AtomicLong scanFinishFlag = null;
	
	
	
	public ScanThread(List<String> pathList, StorageConfig storConfig, BlockingQueue<String> queue, AtomicLong scannedFileCount, AtomicLong scanFinishFlag) {
		this.pathList = pathList;
		this.storConfig = storConfig;
		this.queue = queue;
		this.scannedFileCount = scannedFileCount;
		this.scanFinishFlag = scanFinishFlag;
	}

	@Override
	public void run() {
		try {
			AWSCredentials credentials = new BasicAWSCredentials(
					storConfig.getAccessKey(), storConfig.getSecretKey());
			ClientConfiguration clientConfig = new ClientConfiguration();
	    	if("true".equals(SystemConfig.getInstance().getConfigByKey("s3.https"))){
	    		logger.info("S3 HTTPS is applied!");
	    		clientConfig.setProtocol(Protocol.HTTPS);
	    	}else{
	    		clientConfig.setProtocol(Protocol.HTTP);
	    	}
	    	clientConfig.setSocketBufferSizeHints(64*1024, 64*1024);	
	    	String destType = storConfig.getStorageType(); 
	    	if(destType.equals("s3_emc")|| destType.equals("s3_pathstyle")){
	    		clientConfig.setSignerOverride("S3SignerType");
	    	}
			AmazonS3 s3client = new AmazonS3Client(credentials, clientConfig);
			s3client.setEndpoint(storConfig.getEndpoint());
			if(destType.equals("s3_emc") || destType.equals("s3_pathstyle")){
				S3ClientOptions s3ClientOptions = S3ClientOptions.builder().setPathStyleAccess(true).build();
				s3client.setS3ClientOptions(s3ClientOptions);
			}
			ListObjectsRequest listObjectsRequest =null;
			ObjectListing listObjects = null;
			// Paths are listed one after another in list order; an exception on any path also
			// skips the paths after it.
			for(String pathItem:pathList) {
				String[] bucketAndPath = UpperPath.processPathForCloudStorage(pathItem);
				String myBucket = bucketAndPath[0];
				String myPath = bucketAndPath[1];
				// The slash makes the prefix match only the contents of that folder. For example,
				// "bkt:/docs" lists prefix "docs/" and not "docs2/x". An empty path stays empty
				// and lists the whole bucket.
				if(!myPath.isEmpty() && !myPath.endsWith("/")) {
					myPath += "/";
				}				
				listObjectsRequest = new ListObjectsRequest().withBucketName(myBucket).withPrefix(myPath);
				// MAX_KEYS is read when the request is built, so UpperPath.main must set it before
				// this thread starts.
				listObjectsRequest.setMaxKeys(UpperPath.MAX_KEYS);
				boolean isFirst = true;
				// The first page comes from listObjects, and each later page is requested from the
				// previous listing until it reports it is not truncated.
				do {
					if(isFirst) {
						listObjects = s3client.listObjects(listObjectsRequest);
						isFirst = false;
					}else {
						listObjects = s3client.listNextBatchOfObjects(listObjects);
					}
					List<S3ObjectSummary> summaryList = listObjects.getObjectSummaries();
					for(S3ObjectSummary theObject:summaryList) {
						// put blocks while the queue is at capacity, which throttles listing to
						// the workers' pace. The ":/" form is what processPathForCloudStorage
						// splits back, for example "bkt" and "docs/a.txt" become
						// "bkt:/docs/a.txt".
						queue.put(myBucket + ":/" + theObject.getKey());
						scannedFileCount.incrementAndGet();
					}
				}while(listObjects.isTruncated());
			}		
		} catch (Exception e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
		} finally {
			// This is reached once the scan ends, whether every path was listed or an exception stopped it.
			scanFinishFlag.incrementAndGet();
		}

	}

}
