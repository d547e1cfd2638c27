/*
 * Lazily creates one shared instance holding two public HashMaps keyed by string: queues of DtoDir
 * and AtomicLong counters. Callers read and change the maps directly.
 */
package com.i2.dto.sync;

import com.i2.dto.model.DtoDir;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

public class CacheDataManager {
	
	private static CacheDataManager cdm = null;
	public Map<String, ConcurrentLinkedQueue<DtoDir>> transDataMap = new HashMap<>();
	public Map<String, AtomicLong> queueSizeMap = new HashMap<>();
			
	private CacheDataManager() {
		
	}

	public static CacheDataManager GetInstance() {
		if (cdm == null) {
			cdm = new CacheDataManager();
		}
		return cdm;
	}
}
