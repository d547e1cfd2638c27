/*
 * Tracks chains of paging markers for each path so a listing can be resumed from a marker handed
 * out earlier. headMap holds the first node of each path's chain, and nodeMap indexes every node
 * by path and marker joined with a hyphen. addHeadNode starts a chain, and addNode extends it and
 * refreshes the head's time. run, once started on a thread, drops every chain whose head time is
 * more than five minutes old. All access holds the instance monitor, which the sweep also holds
 * while it scans.
 */
package com.i2.dto.sync;

import com.i2.dto.model.StorageNode;
import com.i2.util.I2ExceptionUtils;

import java.time.Instant;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StorageNodeManager implements Runnable{
	static Logger logger = LogManager.getLogger(StorageNodeManager.class.getName());
	/**
	 * 5 * 60 * 1000 = 300000 ms, the idle age after which a path's whole chain is discarded.
	 */
	private static final int WAIT_TIME = 1000*60*5; // (毫秒)
	//key=path; value=对应节点
    private final Map<String, StorageNode> headMap = new HashMap<String, StorageNode>();
    //key=path-marker; value=对应节点
	private final Map<String, StorageNode> nodeMap = new HashMap<String, StorageNode>();
	private static volatile StorageNodeManager instance = null;
	private StorageNodeManager() {
    }
    public static StorageNodeManager getInstance() {
        // Double-checked locking; because instance is volatile, another thread cannot see a partly
        // built object.
        if (null == instance) {
            synchronized (StorageNodeManager.class) {
                if (instance == null) {
                	instance = new StorageNodeManager();
                }
            }
        }
        return instance;
    }
	
	
	public synchronized void addHeadNode(String path, String marker, String nextMarker){
		// Example: path /a, marker m0 and nextMarker m1 give nodes keyed /a-m0 and /a-m1, linked
		// both ways, with m0 as the head.
		StorageNode node = new StorageNode(Instant.now().toEpochMilli(), marker, null, null);
		StorageNode nextNode = new StorageNode(Instant.now().toEpochMilli(), nextMarker, null, node);
		node.setNext(nextNode);
		headMap.put(path, node);
		nodeMap.put(path+"-"+marker, node);
		nodeMap.put(path+"-"+nextMarker, nextNode);
	}
	
	/**
	 * 在path-marker对应的节点后追加nextMarker节点，并更新头节点时间
	 * @param path
	 * @param marker
	 * @param nextMarker
	 */
	public synchronized void addNode(String path, String marker, String nextMarker){
		// A node that the cleanup removed after the caller found it is skipped: its chain has
		// expired, so a request for nextMarker starts again from the first page.
		StorageNode node = nodeMap.get(path+"-"+marker);
		if (null == node) {
			return;
		}
		StorageNode nextNode = new StorageNode(Instant.now().toEpochMilli(), nextMarker, null, node);
		node.setNext(nextNode);
		nodeMap.put(path+"-"+nextMarker, nextNode);
		// Touching the head keeps the whole chain alive, since the sweep judges age only by the
		// head's time.
		setHeadNodeMtime(path, nextNode.getmTime());
	}
	
	public synchronized void setHeadNodeMtime(String key, long mtime){
		StorageNode node = headMap.get(key);
		if (null != node) {
			node.setmTime(mtime);
		}
	}
	
	public synchronized StorageNode getHeadNode(String path){
		return headMap.get(path);
	}
	
	public synchronized StorageNode getNode(String path){
		return nodeMap.get(path);
	}
	
	public synchronized void clearOverTimeNode(String key){
		StorageNode node = headMap.get(key);
		// Walks from the head and cuts the links in both directions at each step, removing each
		// node's nodeMap key on the way.
		while(null != node){
			StorageNode nextNode = node.getNext();
			if(null != nextNode){
				node.setNext(null);
				nextNode.setPrevious(null);
			}
			nodeMap.remove(key+"-"+node.getMarker());
			node=nextNode;
		}
	}
	
	@Override
	public void run() {
		while (SyncMain.isRunning()) {
			try {
				synchronized (this) {
				Iterator<Map.Entry<String, StorageNode>> it = headMap.entrySet().iterator();
				while(it.hasNext()){
					Map.Entry<String, StorageNode> entry = it.next();
					StorageNode node = entry.getValue();
					// The head is removed through the iterator rather than headMap.remove so the
					// iteration does not fail; clearOverTimeNode re-enters this same lock.
					if ((Instant.now().toEpochMilli() - node.getmTime()) > WAIT_TIME) {
						clearOverTimeNode(entry.getKey());
						it.remove();
					}
				}
				}
				TimeUnit.SECONDS.sleep(60);
			} catch (Exception ex) {
				logger.error(I2ExceptionUtils.filterExceptionMsg(ex, StorageNodeManager.class.getName()));
			}
		}
	}
	
	
}
