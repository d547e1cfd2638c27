/*
 * Holds one directory's path with its set of file entries and its sub directory names, and
 * converts the file set to and from a JSON array with short keys (fn, sz, mt, cs, ct, at, af,
 * finish, smt). A "#&#" suffix on dirPath carries a page index: setDirPathForSkipExistence appends
 * it, and getActualPathAndSetPage strips it and loads it into page. Equality, hashing and ordering
 * use dirPath alone. getSynchronizedMap puts building a name map and removing one entry under the
 * same instance lock.
 */
package com.i2.dto.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds one directory's path, its files and its sub directories.
 */
public class DtoDir implements Comparable<DtoDir>
{
	private static final Logger logger = LogManager.getLogger(DtoDir.class.getName()); 
	
	protected String dirPath = null;
	
	/**
	 * Null until a constructor, setter or parseFileJsonString sets it; addFileList, getFileMap and
	 * the removal branch of getSynchronizedMap need it set first, while getFileJsonString treats
	 * null as empty.
	 */
	protected Set<DtoFile> fileList = null;
	
	/**
	 * Sub directory names; both JSON writers return "[]" when this is null or empty.
	 */
	protected Set<String> subDirList = null;
		
	protected String destPath = null;
	
	/**
	 * Running byte total; addBytes only adds to it and no method here resets it.
	 */
	protected long bytes = 0;
	
	protected int page = 0;
	
	public long getBytes() {
		return bytes;
	}

	public void addBytes(long bytes) {
		this.bytes += bytes;
	}

	public DtoDir()
	{
		super();
	}
	
	public DtoDir(String dirPath)
	{
		super();
		this.dirPath = dirPath;
	}
	
	public DtoDir(String dirPath, String destPath)
	{
		super();
		this.dirPath = dirPath;
		this.destPath = destPath;
	}
	
	public DtoDir(String dirPath, Set<DtoFile> fileList)
	{
		super();
		this.dirPath = dirPath;
		this.fileList = fileList;
	}
	
	public String getDirPath() {
		return dirPath;
	}

	public void setDirPath(String dirPath) {
		this.dirPath = dirPath;
	}

	public Set<DtoFile> getFileList() {
		return fileList;
	}
	
	/**
	 * Tags the path with a page index. For example, "/a" with index 3 becomes "/a#&#3". An index
	 * of 0 or less leaves the path alone. Page is reset to 0 either way when tagged.
	 */
	public void setDirPathForSkipExistence(long index)
	{
		if(index > 0)
		{
			this.dirPath += "#&#" + index;
			page = 0;
		}
	}
	
	/**
	 * Returns the path without the suffix after its last "#&#". For example, "/a#&#3" gives "/a",
	 * and an untagged path comes back unchanged.
	 */
	public String getDirPathForSkipExistence()
	{
		// Uses the last marker, so only one tag is removed: "/a#&#1#&#2" gives "/a#&#1".
		if(dirPath.lastIndexOf("#&#") < 0)
			return dirPath;
		return dirPath.substring(0, dirPath.lastIndexOf("#&#"));
		
		
	}
	
	/**
	 * Strips the "#&#" suffix and loads it into page. "/a#&#3" returns "/a" with page 3. A suffix
	 * that is not a number in int range throws NumberFormatException, even though the tagging
	 * method takes a long.
	 */
	public String getActualPathAndSetPage()
	{
		if(dirPath.lastIndexOf("#&#") < 0)
			return dirPath;
		
		// The +3 skips the three marker characters, so "/a#&#12" parses "12". An untagged path
		// returns early and leaves page as it was.
		page = Integer.parseInt(dirPath.substring(dirPath.lastIndexOf("#&#") + 3));
		return dirPath.substring(0, dirPath.lastIndexOf("#&#"));
		
	}

	public void setFileList(Set<DtoFile> fileList) {
		this.fileList = fileList;
	}
	
	public void addFileList(Set<DtoFile> fileList) {
		this.fileList.addAll(fileList);
	}

	public String getDestPath() {
		return destPath;
	}

	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}

	public Set<String> getSubDirList() {
		return subDirList;
	}

	public void setSubDirList(Set<String> subDirList) {
		this.subDirList = subDirList;
	}
	
	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}
	
	public void addPage() {
		this.page++ ;
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
			return true;

		if (other == null)
			return false;

		if (!(other instanceof DtoDir))
			return false;

		DtoDir otherFile = (DtoDir) other;
		// Only dirPath is compared, so two instances with different file sets but the same path
		// are equal, matching hashCode.
		return this.dirPath.equals(otherFile.dirPath);
	}

	@Override
	public int hashCode()
	{
		return (dirPath == null ? 0 : Objects.hashCode(dirPath));
	}

	@Override
	public int compareTo(DtoDir otherDir)
	{
		// Plain String order on the path, so a TreeSet of DtoDir lists "/a" before "/a/b" before
		// "/b".
		return this.dirPath.compareTo(otherDir.dirPath);
	}

	@Override
	public String toString()
	{
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
	
	/**
	 * Replaces fileList with entries read from a JSON array whose values are all strings, the form
	 * getFileJsonString writes. A missing or non-numeric sz or mt makes Long.parseLong throw,
	 * handled by the second catch. On any failure the entries read so far are kept, the rest are
	 * dropped, and the partial set is still installed.
	 */
	public void parseFileJsonString(String fileJsonStr)
	{
		// TreeSet orders by filename through DtoFile.compareTo; a later element whose name is
		// already present is not added, so the first one wins.
		Set<DtoFile> list = new TreeSet<DtoFile>();
		try
		{
			JSONArray jArray = JSONObject.parseArray(fileJsonStr);
			for(int i = 0; i < jArray.size(); i++)
			{
				JSONObject theObj = jArray.getJSONObject(i);
				DtoFile theFile = new DtoFile(theObj.getString("fn"), Long.parseLong(theObj.getString("sz")), Long.parseLong(theObj.getString("mt")), theObj.getString("cs"));
				if(theObj.containsKey("smt"))
					theFile.setSrcMtime(Long.parseLong(theObj.getString("smt")));
				// Absent optional keys take defaults: ct and at 0, af false, finish 1; smt is set
				// only when present, so srcMtime otherwise stays 0.
				theFile.setCtime(theObj.containsKey("ct") ? Long.parseLong(theObj.getString("ct")) : 0);
				theFile.setAtime(theObj.containsKey("at") ? Long.parseLong(theObj.getString("at")) : 0);
				theFile.setArchiveFlag(theObj.containsKey("af") ? Boolean.parseBoolean(theObj.getString("af")) : false);
				theFile.setFinish(theObj.containsKey("finish") ? Integer.parseInt(theObj.getString("finish")) : 1);
				list.add(theFile);
			}
		}catch(JSONException e)
		{
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, DtoDir.class.getName()));
			// Logs at most 128 * 1024 = 131072 characters of the input.
			if(fileJsonStr.length() <= 128 * 1024)
				logger.error("Failed to parse JSON STRING:{}", fileJsonStr);
			else
				logger.error("Failed to parse JSON STRING, len={}, first 131072 string:{}", fileJsonStr.length(), fileJsonStr.substring(0, 128 * 1024));
		}
		catch(Exception e)
		{
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, DtoDir.class.getName()));
		}
		this.setFileList(list);
	}
	
	/**
	 * Every value, numbers and booleans included, is written as a quoted string, which is what
	 * parseFileJsonString parses back.
	 */
	public String getFileJsonString()
	{
		StringBuilder builder = new StringBuilder();
		if(this.fileList == null || this.fileList.isEmpty())
			return "[]";
		
		builder.append("[");
		for(DtoFile file : fileList)
		{
			builder.append("{");
			builder.append("\"").append("fn").append("\":\"").append(JsonUtil.toJsonString(file.getFilename())).append("\",");
			builder.append("\"").append("sz").append("\":\"").append(file.getFilesize()).append("\",");
			builder.append("\"").append("mt").append("\":\"").append(file.getMtime()).append("\",");
			builder.append("\"").append("cs").append("\":\"").append(file.getChecksum()).append("\",");
			builder.append("\"").append("ct").append("\":\"").append(file.getCtime()).append("\",");
			builder.append("\"").append("af").append("\":\"").append(file.isArchiveFlag()).append("\",");
			builder.append("\"").append("finish").append("\":\"").append(file.getFinish()).append("\",");
			builder.append("\"").append("at").append("\":\"").append(file.getAtime()).append("\",");
			// smt is written only when non-zero, and reading leaves srcMtime at 0 when it is
			// absent, so the round trip keeps the value.
			if(file.getSrcMtime()!=0)
			{
				builder.append("\"").append("smt").append("\":\"").append(file.getSrcMtime()).append("\",");
			}
			builder.delete(builder.length() - 1, builder.length());
			builder.append("},");
		}
		// Drops the comma after the last object; the empty case returned earlier, so at least one
		// "}," is present here.
		builder.delete(builder.length() - 1, builder.length());
		builder.append("]");
		return builder.toString();
	}
	
	public String getSubDirJsonString()
	{
		StringBuilder builder = new StringBuilder();
		if(this.subDirList == null || this.subDirList.isEmpty())
			return "[]";
		
		builder.append("[");
		for(String dirName : subDirList)
		{
			builder.append("{");
			builder.append("\"").append("name").append("\":\"").append(JsonUtil.toJsonString(dirName)).append("\"");
			builder.append("},");
		}
		builder.delete(builder.length() - 1, builder.length());
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * Same output as getSubDirJsonString, except that with backupFlag true an entry named exactly
	 * "backup" is left out.
	 */
	public String getSubDirJsonString(boolean backupFlag)
	{
		StringBuilder builder = new StringBuilder();
		if(this.subDirList == null || this.subDirList.isEmpty())
			return "[]";
		
		builder.append("[");
		for(String dirName : subDirList)
		{
			if(backupFlag && "backup".equals(dirName))
				continue;
			
			builder.append("{");
			builder.append("\"").append("name").append("\":\"").append(JsonUtil.toJsonString(dirName)).append("\"");
			builder.append("},");
		}
		builder.delete(builder.length() - 1, builder.length());
		builder.append("]");
		
		// If every name was skipped, the builder held only "[", the delete emptied it and the
		// append left "]", length 1, so "[]" is returned instead.
		if(builder.length() < 2)
			return "[]";
		return builder.toString();
	}
	
	/**
	 * Maps each filename to its entry, plus a "lastFile" key for the final entry in iteration
	 * order, which for a TreeSet is the greatest name; three files give four keys.
	 */
	public Map<String, DtoFile> getFileMap()
	{
		Map<String, DtoFile> map = new HashMap<String, DtoFile>();
		int i=0;
		for(DtoFile theFile : fileList)
		{
			i++;
			map.put(theFile.getFilename(), theFile);
			if(i == fileList.size())
			{
				map.put("lastFile", theFile);
			}
		}
		return map;
	}
	
	/**
	 * With null, returns a new name map; otherwise removes the entry with the same filename, per
	 * DtoFile.equals, and returns null. Both branches lock this DtoDir, so they never run at once
	 * on the same object.
	 */
	public synchronized Map<String, DtoFile> getSynchronizedMap(DtoFile dtoFile)
	{
		if(null == dtoFile)
		{
			return getFileMap();
		}
		else
		{
			this.fileList.remove(dtoFile);
			return null;
		}	
	}
}
