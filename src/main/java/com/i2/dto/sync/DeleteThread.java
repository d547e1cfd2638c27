/*
 * Deletes the file paths a separate scanner puts on a shared queue. It uses a data operator built
 * from the storage config, and counts successful deletions on the shared status object.
 */
package com.i2.dto.sync;

import com.i2.dto.model.StorageConfig;
import com.i2.util.I2ExceptionUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class DeleteThread implements Runnable{
	private static final Logger logger = LogManager.getLogger(DeleteScanThread.class.getName());
	private final StorageConfig storConfig;
	private final StorageDeleteStatus status;
	private final BlockingQueue<String> queue;

	
	
	public DeleteThread(StorageConfig storConfig, StorageDeleteStatus status, BlockingQueue<String> queue) {
		super();
		this.status = status;
		this.storConfig=storConfig;
		this.queue = queue;
	}

	@Override
	public void run() {
	    try {
	        DataOperator operator=DataTransferFactory.getDataOperator(storConfig.getConfigMap());
	        // The loop sleeps 100 ms on an empty poll while the scan is still running. It exits
	        // only once the scan has stopped and the queue is confirmed empty.
	        while(true){
	            String filePath=queue.poll();
	            if(filePath==null){
	                if(status.isScanRunning()){
	                    TimeUnit.MILLISECONDS.sleep(100);
	                }else if(queue.isEmpty()){
	                    break;
	                }
	            }else{
	                //delete
	                if(operator.delete(filePath)==0){
	                    status.delObjCountAdd();
	                }
	            }
	        }
	    } catch (Exception e) {
	        logger.error(I2ExceptionUtils.filterExceptionMsg(e, StorageDeleteTask.class.getName()));
	    }
	}
}
