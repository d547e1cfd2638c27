/*
 * Declares a store of directory records keyed by directory path. FileMappingDao and TransferDao
 * extend it. Records can be saved through cache methods or directly, read by path, as
 * subdirectories or in pages, counted, moved to a new path and deleted. It also has init, exit and
 * rename operations.
 */
package com.i2.dto.dao;

import com.i2.dto.model.DtoDir;

import java.util.List;

public interface Dao {
	public boolean saveCacheToDB();
	
	public boolean saveToCache(DtoDir dir, boolean isUpdate);
	
	public void exit(boolean immediately);
	
	public void init();
	
	public boolean saveOrMerge(DtoDir dir, boolean merge);
	
	public boolean saveOrUpdate(DtoDir dir, boolean update);
	
	public DtoDir getDtoDirByPath(String path);
	
	public boolean deleteByPath(String path);
	
	public List<DtoDir> getDtoDirList(int limit);
	
	public List<DtoDir> getDtoDirList(int offset, int limit);
	
	public long getCount();
	
	public List<DtoDir> getSubdirsOfDir(String dirPath, boolean recursive, boolean cacheOnly, int breakCount);

	public boolean updatePath(String oldPath, DtoDir dir);
	
	public List<String> getDirPathList(int limit);
	
	public boolean renameTo(String newName);

	public long getDirCountByPath(String dirPath);

	/**
	 * Returns one page of dirs under dirPath: up to rows dirs, skipping the first firstRow.
	 */
	public List<DtoDir> getDtoDirsByPath(String dirPath, int firstRow, int rows);
}
