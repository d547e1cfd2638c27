/*
 * Declares watched-file storage for a synchost id. Entries can be saved or updated and deleted by
 * path, and all entries, or those before an end time, can be listed and counted.
 */
package com.i2.dto.dao;

import com.i2.dto.model.WatchFile;

import java.util.List;

public interface WatchDao {
	public void setSynchostId(String synchostId);
	
	public boolean saveOrUpdate(WatchFile watchFile);
	
	public boolean deleteByPath(String watchPath);
	
	public List<WatchFile> getWatchList(int breakCount);
	
    public long getCount();

	public List<WatchFile> getWatchListBeforeTime(long endTime, int size);

    long getCountBeforeTime(long endTime);
}
