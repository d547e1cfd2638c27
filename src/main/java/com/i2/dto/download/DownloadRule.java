/*
 * Holds one download rule (source-to-destination directory pairs, exclude paths, an extension
 * filter, compare mode, thread count, recovery mode and a schedule policy) and answers per-path
 * questions against them. Call setDirMap before compileExList, because the exclude list keeps only
 * paths under a mapped source. matchExclude, findDirMap and filter then decide for each path
 * whether it is skipped, which mapping it falls under and whether its extension passes.
 * getJsonString and toString render the settings as text.
 */
package com.i2.dto.download;

import com.i2.dto.SchedulePolicy;
import com.i2.dto.model.StorageConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class DownloadRule {
	// dto download rule
	private int enable = 0;
	private String ruleId;
	private String ruleName;
	
	// <sourceDir, destDir>
	private Map<String, String> dirMap = new TreeMap<String, String>();
	/**
	 * Exclude path prefixes, filled only by compileExList and read by matchExclude and
	 * getJsonString.
	 */
	private List<String> exList = new ArrayList<String>();
	
	// sync check rule
	private int compareType = 0; // 0 : size compare; 1 : strict compare
	
	private int tranThreadNum = 1;
	public static final int FILTER_TYPE_INCLUDE = 1;
	public static final int FILTER_TYPE_EXCLUDE = 2;
	/**
	 * A value of 0 matches neither constant, so filter keeps every file while it stays 0.
	 */
	private int filterType = 0;
	private String filterStr = "";
	
	private StorageConfig srcStorConfig;
	
	// recovery policy type
	// 0 : recovery latest files 
	// 1 : recovery historical files
	private int recoveryType = 0;
	private long timePoint = 0; // time point recovering to
	
	/**
	 * The policy type and string accessors below read and write through this object, so replacing
	 * it with setSchedPolicy also changes what they return.
	 */
	private SchedulePolicy schedPolicy = new SchedulePolicy();
	
	public DownloadRule() {
		
	}
	
	public DownloadRule(String ruleId, String ruleName) {
		this.ruleId = ruleId;
		this.ruleName = ruleName;
	}

	public Map<String, String> getDirMap() {
		return dirMap;
	}


	public void setDirMap(Map<String, String> dirMap) {
		// Copies the entries into a new map ordered by key length, then lexicographically, so
		// shorter source directories come first; the caller's map is not kept. Example: "/data/"
		// sorts before "/data/a/".
		this.dirMap = new TreeMap<> (new Comparator<String>() {
			@Override
			public int compare(String key1, String key2) {
				// order by key length first, then lexicographically
				if (key1.length() > key2.length()) {
					return 1;
				} else if (key1.length() < key2.length()) {
					return -1;
				}
				return key1.compareTo(key2);
			}
		});
		this.dirMap.putAll(dirMap);		
	}

	public String getRuleId() {
		return ruleId;
	}
	
	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}
	
	public String getRuleName() {
		return ruleName;
	}
	
	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}
	
	public void setCompareType(int compareType) {
		this.compareType = compareType;
	}

	public boolean isSizeCompare() {
		return compareType == 0;
	}

	public boolean isStrictCompare() {
		return compareType == 1;
	}
	/**
	 * Any nonzero value counts as enabled.
	 */
	public boolean isEnable() {
		return enable != 0;
	}

	public void setEnable(int enable) {
		this.enable = enable;
	}
	
	public int getTranThreadNum() {
		return tranThreadNum;
	}
	
	public void setTranThreadNum(int tranThreadNum) {
		this.tranThreadNum = tranThreadNum;
	}
	
	public int getFilterType() {
		return filterType;
	}

	public void setFilterType(int filterType) {
		this.filterType = filterType;
	}

	public String getFilterStr() {
		return filterStr;
	}

	public void setFilterStr(String filterStr) {
		this.filterStr = filterStr;
	}

	public int getPolicyType() {
		return schedPolicy.getPolicyType();
	}

	public void setPolicyType(int policyType) {
		schedPolicy.setPolicyType(policyType);
	}

	public String getPolicyStr() {
		return schedPolicy.getPolicyStr();
	}

	public void setPolicyStr(String policyStr) {
		schedPolicy.setPolicyStr(policyStr);
	}
	
	public SchedulePolicy getSchedPolicy() {
		return schedPolicy;
	}

	public void setSchedPolicy(SchedulePolicy schedPolicy) {
		this.schedPolicy = schedPolicy;
	}
	
	
	public StorageConfig getSrcStorConfig() {
		return srcStorConfig;
	}

	public void setSrcStorConfig(StorageConfig storConfig) {
		this.srcStorConfig = storConfig;
	}
	
	public int getRecoveryType() {
		return recoveryType;
	}

	public void setRecoveryType(int recoveryType) {
		this.recoveryType = recoveryType;
	}

	public long getTimePoint() {
		return timePoint;
	}

	public void setTimePoint(long timePoint) {
		this.timePoint = timePoint;
	}
	
	public boolean isRecoveryHistoryType() {
		return 1 == recoveryType;
	}
	
	/**
	 * Keeps each exclude path that starts with some mapped source directory, so a path under two
	 * mapped sources is added twice. A null or empty argument returns early and leaves the
	 * previous exList in place.
	 */
	public void compileExList(List<String> excludeList) {
		
		if (excludeList == null || excludeList.isEmpty()) {
			return;
		}
		
		List<String> myList = new ArrayList<String>();
		for (String exDir : excludeList) {
			for (Map.Entry<String, String> entry : dirMap.entrySet()) {
				String incDir = entry.getKey();
				if (exDir.startsWith(incDir)) {
					myList.add(exDir);
				}
			}
		}
		
		exList = myList;
	}
	
	/**
	 * String prefix test where the first hit wins; a null or empty list means nothing is excluded.
	 */
	public boolean matchExclude(String filePath) {
		boolean ret = false;
		if (exList == null || exList.isEmpty()) {
			return ret;
		}
		
		for (String exDir : exList) {
			if (filePath.startsWith(exDir)) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Returns the first entry in map order whose source key prefixes dirPath, or null. After
	 * setDirMap this is the shortest matching key: "/data/" and "/data/a/" both prefix
	 * "/data/a/x", and "/data/" is returned.
	 */
	public Map.Entry<String, String> findDirMap(String dirPath) {
		for (Map.Entry<String, String> entry : dirMap.entrySet()) {
			if (dirPath.startsWith(entry.getKey())) {
				return entry;
			}
		}
		return null;
	}
	
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
	
	/**
	 * Builds the JSON by hand with every scalar quoted as a string. dirMap becomes an array of
	 * one-key objects, and exList becomes a single comma-joined string that is omitted when empty.
	 */
	public String getJsonString() {
		
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		
		builder.append("\"").append("ruleId").append("\":\"").append(ruleId).append("\",");
		builder.append("\"").append("enable").append("\":\"").append(enable).append("\",");
		builder.append("\"").append("ruleName").append("\":\"").append(ruleName).append("\",");
		builder.append("\"").append("compareType").append("\":\"").append(compareType).append("\",");
		builder.append("\"").append("tranThreadNum").append("\":\"").append(tranThreadNum).append("\",");
		builder.append("\"").append("filterType").append("\":\"").append(filterType).append("\",");
		builder.append("\"").append("filterStr").append("\":\"").append(filterStr).append("\",");
		builder.append("\"").append("policyType").append("\":\"").append(schedPolicy.getPolicyType()).append("\",");
		builder.append("\"").append("policyStr").append("\":\"").append(schedPolicy.getPolicyStr()).append("\",");
		
		builder.append("\"").append("dirMap").append("\":[");
		
		for (Map.Entry<String, String> dirEntry : dirMap.entrySet()) {
			builder.append("{\"").append(dirEntry.getKey()).append("\":\"").append(dirEntry.getValue()).append("\"},");
		}
		
		// Drops the comma after the last dirMap object so the array closes cleanly.
		if (!dirMap.isEmpty()) {
			builder.delete(builder.length()-1, builder.length());
		}
		builder.append("],");

		if (exList != null && !exList.isEmpty()) {
			builder.append("\"").append("exList").append("\":\"");
			for (String exDir : exList) {				
				builder.append(exDir).append(",");
			}
			builder.delete(builder.length()-1, builder.length());
			builder.append("\",");
		}
		// Removes the trailing comma left by either "]," or the exList field, then closes the
		// object.
		builder.delete(builder.length()-1, builder.length());

		builder.append("}");
		
		return builder.toString();
	}
	
	
	/**
	 * Returns true to keep the file. The extension runs from the last dot, dot included, and is
	 * looked up as "ext," in filterStr plus a trailing comma. Example: with filterStr ".log,.tmp"
	 * and type EXCLUDE, "a/b.log" finds ".log," and returns false. With type INCLUDE the same path
	 * returns true and "a/b.txt" returns false.
	 */
	public boolean filter(String filePath) {
		boolean ret = true;
		
		if (filterStr.isEmpty()) {
			return ret;
		}
		
		String extName = "";
		String filterList = filterStr + ",";
		int dotIndex = filePath.lastIndexOf('.');
		// A path without a dot passes unless the filter is include-only.
		if (dotIndex < 0) {
			if (filterType == FILTER_TYPE_INCLUDE) {
				// no extension name in the file path
				return false;
			}
			return true;
		} else {
			extName = filePath.substring(dotIndex);
		}
		
		int extIndex = filterList.indexOf(extName + ",");
		if (extIndex < 0) {			
			ret = filterType != FILTER_TYPE_INCLUDE;
		} else {
			ret = filterType != FILTER_TYPE_EXCLUDE;
		}
		return ret;
	}	
}
