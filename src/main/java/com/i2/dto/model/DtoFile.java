/*
 * Describes one file entry: name, size, several timestamps, checksum and destination, plus
 * archive, restore and storage fields. Identity is the filename alone: equals, hashCode and
 * compareTo all use it, so sets keep one entry per name, while attrEquals also compares size and
 * mtime and strictEquals the checksum. fastjson annotations rename some fields and exclude others
 * from serialization. Path helpers join a parent path with the name, and getBackupPath derives a
 * backup location from a "prefix:key" destination.
 */
package com.i2.dto.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.File;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 该类用来描述全局 文件的大小 文件名 文件 mtime 、文件校验值 有以上四个属性中的任意组合。
 */
public class DtoFile implements Comparable<DtoFile>
{
	// the name of the file.
	@JSONField(name = "name")
	protected String filename = "";

	// the length of the file.
	@JSONField(name = "size")
	protected long filesize = 0;

	// the mtime of the file.
	protected long mtime = 0;

	// set default 0 when constructed
	protected long ctime = 0;

	// the mtime of the source file.
	@JSONField(serialize = false)
	protected long srcMtime = 0;

	// the checksum of specified file.
	@JSONField(serialize = false)
	protected String checksum = "";

	protected String dstPath = "";

	@JSONField(serialize = false)
	protected String afterName = "";

	@JSONField(serialize = false)
	protected boolean archiveFlag = false;

	/**
	 * Defaults to 1, the same value DtoDir.parseFileJsonString uses when "finish" is absent.
	 */
	@JSONField(serialize = false)
	protected int finish = 1;

	@JSONField(serialize = false)
	protected long atime = 0;
	
	@JSONField(serialize = false)
	protected String archiveStr = "";
	
	public static final String DELETE_FLAG = "%%$DELETE$%%";
	
	/**
	 * Inserted right after the destination prefix by getBackupPath.
	 */
	protected static final String BACKUP_PREFIX = "/backup";
	
	/**
	 * Replaces every "." of the name in the backup folder name that getBackupPath builds.
	 */
	public static final String POINT_SYMBOL = "&#&";
	
	@JSONField(name = "is_dir")
	protected boolean isDir = false;
	
	@JSONField(name = "storage_class")
	protected String storageClass;
	
	@JSONField(name = "restore_status")
	protected int restoreStatus;
	
	@JSONField(name = "mapper_path")
	protected String mapperPath;
	
	@JSONField(name = "archive_status")
	private int archiveStatus;
	
	public DtoFile()
	{
	}

	public DtoFile(String filename)
	{
		this.filename = filename;
	}

	public DtoFile(String filename, long filesize, long mtime)
	{
		this.filename = filename;
		this.filesize = filesize;
		this.mtime = mtime;
	}
	
	public DtoFile(String filename, long filesize, long mtime, long ctime)
	{
		this.filename = filename;
		this.filesize = filesize;
		this.mtime = mtime;
		this.ctime = ctime;
	}

	/**
	 * Size and mtime are 0; the checksum passes through setChecksum.
	 */
	public DtoFile(String filename, String checksum)
	{
		this.filename = filename;
		this.filesize = 0;
		this.mtime = 0;
		setChecksum(checksum);
	}

	public DtoFile(String filename, long filesize, long mtime, String checksum)
	{
		this.filename = filename;
		this.filesize = filesize;
		this.mtime = mtime;
		setChecksum(checksum);
	}

	public DtoFile(String filename, long filesize, long mtime, String checksum, String dstPath)
	{
		this.filename = filename;
		this.filesize = filesize;
		this.mtime = mtime;
		this.dstPath = dstPath;
		setChecksum(checksum);
	}
	
	/**
	 * Copies only name, size, mtime, dstPath, checksum and srcMtime; ctime, atime, finish and the
	 * archive and storage fields keep their defaults.
	 */
	public DtoFile(DtoFile inDtoFile)
	{
		this.filename = inDtoFile.filename;
		this.filesize = inDtoFile.filesize;
		this.mtime = inDtoFile.mtime;
		this.dstPath = inDtoFile.dstPath;
		this.checksum = inDtoFile.checksum;
		this.srcMtime = inDtoFile.srcMtime;
	}
	public String getFilename()
	{
		return filename;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public long getFilesize()
	{
		return filesize;
	}
	
	public void setFilesize(long filesize)
	{
		this.filesize = filesize;
	}

	public long getMtime()
	{
		return mtime;
	}
	
	public void setMtime(long mtime)
	{
		this.mtime = mtime;
	}

	public String getChecksum()
	{
		return checksum;
	}

	/**
	 * Removes every double quote and lowercases, so "\"AB12\"" becomes "ab12"; null is ignored and
	 * the previous value, "" by default, stays.
	 */
	public void setChecksum(String checksum)
	{
		if (checksum != null)
		{
			this.checksum = checksum.replace("\"", "").toLowerCase();
		}
	}

	public String getDstPath()
	{
		return dstPath;
	}

	public void setDstPath(String dstPath)
	{
		this.dstPath = dstPath;
	}

	public long getSrcMtime()
	{
		return srcMtime;
	}

	public void setSrcMtime(long srcMtime)
	{
		this.srcMtime = srcMtime;
	}

	public String getAfterName()
	{
		return afterName;
	}

	public void setAfterName(String afterName)
	{
		this.afterName = afterName;
	}


	public boolean isArchiveFlag()
	{
		return archiveFlag;
	}


	public void setArchiveFlag(boolean archiveFlag)
	{
		this.archiveFlag = archiveFlag;
	}

	/**
	 * Uses the platform separator and adds one only when the parent lacks a trailing one: where it
	 * is "/", parents "/a" and "/a/" both give "/a/f" for a file named f.
	 */
	public String getFullPath(String parentPath)
	{
		if(parentPath.endsWith(File.separator))
		{
			return parentPath + this.filename;
		}
		else
		{
			return parentPath + File.separator + this.filename;
		}
	}
	
	/**
	 * Always joins with "/", whatever the platform separator.
	 */
	public String getFullPathForObjectStorage(String parentPath)
	{
		if(parentPath.endsWith("/"))
		{
			return parentPath + this.filename;
		}
		else
		{
			return parentPath +  "/" + this.filename;
		}
	}
	
	public String getFullPathForObjectStorage(String parentPath, String theName)
	{
		if(parentPath.endsWith("/"))
		{
			return parentPath + theName;
		}
		else
		{
			return parentPath +  "/" + theName;
		}
	}
	
	@Override
	public boolean equals(Object other)
	{
		if (this == other)
			return true;

		if (other == null)
			return false;

		if (!(other instanceof DtoFile))
			return false;

		DtoFile otherFile = (DtoFile) other;

		// Size, times and checksum play no part here; attrEquals and strictEquals add them.
		if (this.filename.equals(otherFile.filename))
			return true;
		else
			return false;
	}

	public boolean attrEquals(Object other)
	{
		if (this == other)
			return true;

		if (other == null)
			return false;

		if (!(other instanceof DtoFile))
			return false;

		DtoFile otherFile = (DtoFile) other;
		if (this.filename.equals(otherFile.filename) 
				&& this.filesize == otherFile.filesize 
				&& this.mtime == otherFile.mtime)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean strictEquals(Object other)
	{
		// The cast is reached only after equals has confirmed a DtoFile; the result is true only
		// when names and checksums both match.
		if(this.equals(other))
		{
			DtoFile otherFile = (DtoFile) other;
			if (this.checksum != null
					&& this.checksum.equals(otherFile.checksum))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Overwrites four fields only; dstPath, srcMtime and the time and archive fields keep this
	 * object's values.
	 */
	public void copy(DtoFile dtoFile)
	{
		this.filename = dtoFile.filename;
		this.filesize = dtoFile.filesize;
		this.mtime = dtoFile.mtime;
		this.checksum = dtoFile.checksum;
	}

	@Override
	public int compareTo(DtoFile otherFile)
	{
		return this.filename.compareTo(otherFile.filename);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(filename);
	}

	@Override
	public String toString()
	{
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	public long getCtime()
	{
		return ctime;
	}

	public void setCtime(long ctime)
	{
		this.ctime = ctime;
	}

	public int getFinish()
	{
		return finish;
	}

	public void setFinish(int finish)
	{
		this.finish = finish;
	}

	public long getAtime()
	{
		return atime;
	}

	public void setAtime(long atime)
	{
		this.atime = atime;
	}
	public String getArchiveStr() {
		return archiveStr;
	}

	public void setArchiveStr(String archiveStr) {
		this.archiveStr = archiveStr;
	}
	
	/**
	 * Splits destPath on ":" and uses only the first two parts; without ":" indexing throws, and a
	 * second part without "/" makes substring throw. Example: "bk:/d/x.txt" with mtime 100 gives
	 * "bk:/backup/d/x&#&txt/100-x.txt".
	 */
	public String getBackupPath(String destPath)
	{
        String [] dests = destPath.split(":");
        String key = dests[1];
        String split = "/";
        String path = key.substring(0, key.lastIndexOf(split));
        String afterName = key.substring(key.lastIndexOf(split)+1);
        String afterDestPath = dests[0]+ ":" + BACKUP_PREFIX + path + split + afterName.replace(".", POINT_SYMBOL) + split + getMtime() + "-" + afterName;
        
        return afterDestPath;
	}
	
	public boolean isArchiveFileName(String name)
	{
		if (name.indexOf("#&#") > 0)
		{
			// True only with at least two "#&#" markers, the first not at the start and the second
			// not directly after the first: "a#&#b#&#c" is true, while "a#&#b" and "#&#a#&#b" are
			// false.
			return name.substring(name.indexOf("#&#") + 3).indexOf("#&#") > 0;
		}
		return false;
	}

	public boolean isDir() {
		return isDir;
	}
	
	public void setDir(boolean isDir) {
		this.isDir = isDir;
	}

	public String getStorageClass() {
		return storageClass;
	}

	public void setStorageClass(String storageClass) {
		this.storageClass = storageClass;
	}

	public int getRestoreStatus() {
		return restoreStatus;
	}

	public void setRestoreStatus(int restoreStatus) {
		this.restoreStatus = restoreStatus;
	}

	public String getMapperPath() {
		return mapperPath;
	}

	public void setMapperPath(String mapperPath) {
		this.mapperPath = mapperPath;
	}

	public void setArchiveStatus(int archiveStatus) {
		this.archiveStatus = archiveStatus;
		
	}
	public int getArchiveStatus() {
		return this.archiveStatus;
	}
}
