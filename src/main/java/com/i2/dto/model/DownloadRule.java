/*
 * Holds one download rule's settings and answers rule questions for the transfer code: directory
 * mappings, excluded paths and files, the compare mode, suffix filtering, thread counts, schedule
 * policy and recovery or volume options. setDirMap must run before compileExList, because
 * exclusions are only kept under a mapped source prefix; matchExcludedir and matchExclude then
 * read what compileExList built. Per-file transfer records are buffered through getMapInstance and
 * putFileLog. fileLogRecording flushes them in batches of 1000 as one growing JSON array in a
 * per-rule file under the install logs directory.
 */
package com.i2.dto.model;

import com.google.common.collect.Maps;
import com.i2.dto.SchedulePolicy;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DownloadRule {
    
 private static final Logger logger = LogManager.getLogger(DownloadRule.class.getName());
    
	/**
	 * isEnable treats any nonzero value as enabled, not just 1.
	 */
	private int enable = 0;
	private String ruleId;
	private String ruleName;

    /**
     * Until setDirMap runs this uses natural string order; setDirMap swaps in a map ordered by key
     * length, which findDirMap relies on.
     */
    private Map<String, String> dirMap = new TreeMap<String, String>();//目录映射规则
    private Map<String, String> realMap = new TreeMap<String, String>();//实际源目录与目的目录的映射map
    
    private List<String> exList = new ArrayList<>();//排除目录
    private final List<String> exListPath = new ArrayList<>();//排除目录对应的完整路径
    /**
     * For example, excluding "/data/logs/a.txt" stores key "/data/logs/" with "a.txt" in its set,
     * so matchExclude can drop the file when listing that directory.
     */
    private final Map<String, Set<String>> exFileMap = new TreeMap<String, Set<String>>();//排除文件的完整路径到key为该文件目录路径 value为文件名的映射

	/**
	 * Only 0, 1, 2 and 4 have predicates below; any other value makes isSizeCompare,
	 * isStrictCompare, isSizeOnlyCompare and isSkipExistence all false.
	 */
	private int compareType = 0;//对比方式,0:校验文件大小和修改时间，1：严格校验,2仅校验文件大小,4:跳过存在
	private int tranThreadNum = 1;
    private int objScanThreadNum = 1;
	
	private int filterType = 0;//0:不过滤,1:指定后缀过滤,2:排除指定后缀
	private String filterStr	= "";//后缀，用逗号分隔
	
	private StorageConfig srcStorConfig;
    private int uncompress = 0;
    private String code = "";
    private String bwStr = "";
    public String getBwStr() {
        return bwStr;
    }

    public void setBwStr(String bwStr) {
        this.bwStr = bwStr;
    }

    private SchedulePolicy schedPolicy = new SchedulePolicy();
    
    //filter指定后缀过滤文件
    public static final int FILTER_TYPE_INCLUDE = 1;
    //filter排除后缀过滤文件
    public static final int FILTER_TYPE_EXCLUDE = 2;
    
    private int recoveryType = 0;             // 恢复类型，1为历史规则，2为复制恢复，3为卷规则
    private long timePoint;                   // 选择恢复的时间点
    private int validDays;
    private int restoreType;                  // 卷恢复类型
    private String volumeUuid;                // CIFS-Target规则卷的uuid
    private String volumeName;                // CIFS-Target规则卷名
    private String mountPoint;                // CIFS-Target规则卷挂载点
    private String snapshotTaskId;            // 快照任务ID
    private String lastTime = "init";         //上次执行的时间，默认init

    
    private String volumeUser;                // CIFS-Target规则卷对应的凭证用户名
    private String volumePassword;            // CIFS-Target规则卷对应的凭证密码
    
    private ConcurrentMap<String, LocalDateTime> snapshotTimeOutMap = Maps.newConcurrentMap();// 本地快照过期时间

	public DownloadRule() {
		//no-op
	}
	
	public DownloadRule(String ruleId, String ruleName) {
		this.ruleId 	= ruleId;
		this.ruleName	= ruleName;
	}

	private int fileRecord = 0;    //记录文件运行过程记录

	private Map<String, FileLogRecord> fileLogMap = null;

	/**
	 * Creates the buffer on first use. Call it before putFileLog, which locks on the map and does
	 * not create it.
	 */
	public Map<String, FileLogRecord> getMapInstance(){
		if(fileLogMap == null){
			fileLogMap = new HashMap<String, FileLogRecord>();
		}
		return fileLogMap;
	}

	/**
	 * Buffers one record per file name under the map's own lock, so a later record for the same
	 * name replaces the earlier one.
	 */
	public void putFileLog(String fullFileName, FileLogRecord fileLogRecord){
		synchronized (fileLogMap){
			// The 1001st distinct record finds 1000 buffered: those 1000 are written out and
			// cleared first, and the new record starts the next batch.
			if(fileLogMap.size() == 1000){
				fileLogRecording();
				fileLogMap.clear();
				fileLogMap.put(fullFileName, fileLogRecord);
			}else{
				fileLogMap.put(fullFileName, fileLogRecord);
			}
		}
	}

	public  void fileLogRecording(){
		FileOutputStream out = null;
		RandomAccessFile randomFile = null;
		try {
			// Each rule gets one file, named from its id, so batches from every flush of this rule
			// go to the same JSON array.
			File file = new File(Utils.getInstallPath() + "logs" + File.separator + this.getRuleId() + "_filemessage.txt");
			boolean isExist = file.exists();
			// A new file gets "[" plus the records plus "]", which makes a complete array.
			if (!isExist){
				out = new FileOutputStream(file);
				out.write(getFileLogMapJsonString(isExist).getBytes(StandardCharsets.UTF_8));
			}else{
				randomFile = new RandomAccessFile(file, "rw");
				// An existing file ends with "]". Writing from its last byte overwrites that
				// bracket with "," and the new records, then closes the array again.
				randomFile.seek(file.length() - 1);
				randomFile.write(getFileLogMapJsonString(isExist).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			logger.info("file message record failed !");
			logger.error(I2ExceptionUtils.filterExceptionMsg(e,DownloadRule.class.getName()));
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					logger.error(I2ExceptionUtils.filterExceptionMsg(e,DownloadRule.class.getName()));
				}
			}
			if (randomFile != null) {
				try {
					randomFile.close();
				} catch (IOException e) {
					logger.error(I2ExceptionUtils.filterExceptionMsg(e,DownloadRule.class.getName()));
				}
			}
		}
	}

	public int getFileRecord() {
		return fileRecord;
	}

	public void setFileRecord(int fileRecord) {
		this.fileRecord = fileRecord;
	}

	/**
	 * Turns the buffered records into JSON array text, opening with "[" for a new file or "," when
	 * appending to one. An empty or absent buffer yields "[]".
	 */
	public String getFileLogMapJsonString(boolean isExist) {
		StringBuilder builder = new StringBuilder();
		if (fileLogMap != null && !fileLogMap.isEmpty()) {
			 if (!isExist){
			 	builder.append("[");
			 }else{
			 	builder.append(",");
			 }
			Iterator<Entry<String, FileLogRecord>> it = fileLogMap.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, FileLogRecord> entry = it.next();
				String fileName = entry.getKey();
				FileLogRecord fileLogRecord = entry.getValue();
				builder.append("{");
				builder.append("\"").append("fileName").append("\":").append("\"").append(Utils.string2Json(fileName)).append("\"")
						.append(",");
				builder.append("\"").append("endTranTime").append("\":").append("\"")
						.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(fileLogRecord.getTranFinishTime())))
						.append("\"").append(",");
				builder.append("\"").append("tranTime").append("\":").append("\"")
						.append(fileLogRecord.getTranTime() / 1000.0).append("s\"").append(",");
				// The modify times are epoch milliseconds held as strings; a missing or
				// non-numeric value makes parseLong throw.
				builder.append("\"").append("srcModifyTime").append("\":").append("\"")
						.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
								.format(new Date(Long.parseLong(fileLogRecord.getSrcFileMessage().get("srcModifyTime")))))
						.append("\"").append(",");
				builder.append("\"").append("srcFileSize").append("\":").append("\"")
						.append(fileLogRecord.getSrcFileMessage().get("srcFileSize")).append("B\"").append(",");
				builder.append("\"").append("srcEtag").append("\":").append("\"")
						.append(fileLogRecord.getSrcFileMessage().get("srcEtag")).append("\"").append(",");
				builder.append("\"").append("destModifyTime").append("\":").append("\"")
						.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(
								Long.parseLong(fileLogRecord.getDestFileMessage().get("destModifyTime")))))
						.append("\"").append(",");
				builder.append("\"").append("destFileSize").append("\":").append("\"")
						.append(fileLogRecord.getDestFileMessage().get("destFileSize")).append("B\"")
						.append(",");
				builder.append("\"").append("destMD5").append("\":").append("\"").append(fileLogRecord.getDestFileMessage().get("destMD5"))
				.append("\"").append(",");
				// Removes the comma after the last field so the object closes cleanly.
				builder.delete(builder.length() - 1, builder.length());
				builder.append("}").append(",");
			}
			// Removes the comma after the last object before closing the array.
			builder.delete(builder.length() - 1, builder.length());
			builder.append("]");

			return builder.toString();
		}
		return "[]";
	}

	public Map<String, String> getDirMap() {
		return dirMap;
	}

	/**
	 * Orders keys shortest first, breaking ties in string order, e.g. "/a/" before "/a/b/" before
	 * "/a/c/".
	 */
	public void setDirMap(Map<String, String> dirMap) {
		//用TreeMap更新dirMap to 根据字符串长度排序
		this.dirMap = new TreeMap<String, String>(new Comparator<String>(){
			public int compare(String key1, String key2){
				if(key1.length()>key2.length()){
					return 1;
				}else if(key1.length()<key2.length()){
					return -1;
				}else{
					return key1.compareTo(key2);
				}
			}
		});
		
		// Copies each entry into the new map, so later changes to the caller's map do not reach
		// this rule.
		Set<Entry<String, String>> entrySet = dirMap.entrySet();
		for(Entry<String, String> entry : entrySet) {
			String key = entry.getKey();
			String val = entry.getValue();
			this.dirMap.put(key, val);
		}
	}

	public String getLogPrefix() {
		// Yields "id:name, " for prefixing log lines.
		return this.ruleId + ":" + this.ruleName + ", ";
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

	
	public void setCompareType(int compareType){
		this.compareType = compareType;
	}
	
	public boolean isSizeCompare(){
		if (compareType == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isStrictCompare(){
		if (compareType == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isSizeOnlyCompare(){
		if (compareType == 2) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isSkipExistence() {
	    if (compareType == 4) {
	        return true;
	    } else {
	        return false;
	    }
	}

	public boolean isEnable() {
		return enable != 0;
	}
	
	public void setEnable(int enable){
		this.enable = enable;
	}

	public int getTranThreadNum() {
		return tranThreadNum;
	}

	public void setTranThreadNum(int tranThreadNum) {
		this.tranThreadNum = tranThreadNum;
	}

	public int getObjScanThreadNum() {
		return objScanThreadNum;
	}

	public void setObjScanThreadNum(int objScanThreadNum) {
		this.objScanThreadNum = objScanThreadNum;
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

    public int getUncompress() {
        return uncompress;
    }

    public void setUncompress(int uncompress) {
        this.uncompress = uncompress;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
    
    public boolean needDecrypt() {
        // A null or empty code means no decryption.
        if (code != null && !code.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    public long getTimePoint() {
		return timePoint;
	}
	public void setTimePoint(long timePoint) {
		this.timePoint = timePoint;
	}

    public boolean isRecoveryHistoryRule() {
        if (1 == recoveryType) {
            return true;
        } else {
            return false;
        }
    }
    public boolean isRestoreRule() {
        if (2 == recoveryType) {
            return true;
        } else {
            return false;
        }
    }
    public boolean isVolumeRule() {
        if (3 == recoveryType) {
            return true;
        } else {
            return false;
        }
    }

    public int getTranThreadNumForBigFile() {
        // Caps threads for big files at 5, e.g. 8 configured threads give 5 and 3 give 3.
        return Math.min(tranThreadNum, 5);
    }
    public int getValidDays() {
		return validDays;
	}
	public void setValidDays(int validDays) {
		this.validDays = validDays;
	}
	public int getRecoveryType() {
		return recoveryType;
	}
	public void setRecoveryType(int recoveryType) {
		this.recoveryType = recoveryType;
	}
	public int getRestoreType() {
		return restoreType;
	}
	public void setRestoreType(int restoreType) {
		this.restoreType = restoreType;
	}
	public String getVolumeUuid() {
        return volumeUuid;
    }
    public void setVolumeUuid(String volumeUuid) {
        this.volumeUuid = volumeUuid;
    }
    public String getVolumeName() {
		return volumeName;
	}
	public void setVolumeName(String volumeName) {
		this.volumeName = volumeName;
	}
	public String getVolumeUser() {
        return volumeUser;
    }
    public void setVolumeUser(String volumeUser) {
        this.volumeUser = volumeUser;
    }
    public String getVolumePassword() {
        return volumePassword;
    }
    public void setVolumePassword(String volumePassword) {
        this.volumePassword = volumePassword;
    }
    public String getMountPoint() {
        return mountPoint;
    }
    public void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
    }
    public String getSnapshotTaskId() {
        return snapshotTaskId;
    }
    public void setSnapshotTaskId(String snapshotTaskId) {
        this.snapshotTaskId = snapshotTaskId;
    }

    public String getLastTime() {
        return lastTime;
    }

    public void setLastTime(String lastTime) {
        this.lastTime = lastTime;
    }


    public ConcurrentMap<String, LocalDateTime> getSnapshotTimeOutMap() {
        return snapshotTimeOutMap;
    }

    public void setSnapshotTimeOutMap(ConcurrentMap<String, LocalDateTime> snapshotTimeOutMap) {
        this.snapshotTimeOutMap = snapshotTimeOutMap;
    }

    public Map<String, String> getRealMap() {
        return realMap;
    }

    public void setRealMap(Map<String, String> realMap) {
        this.realMap = realMap;
    }

    /**
     * Keeps each excluded path that starts with a mapped source key, in exList and in exListPath.
     * Paths without a trailing "/" are also recorded as file exclusions. A null or empty list
     * returns early and leaves the previous exclusions in place. exListPath is appended to and
     * never cleared, so repeated calls accumulate. A path that matches several keys is added once
     * per matching key.
     */
    public void compileExList(List<String> excludeList){
    	if(excludeList == null || excludeList.isEmpty()){
    		return;
    	}
    	List<String> myList = new ArrayList<>();
    	for(String exDir : excludeList){
    		for(Map.Entry<String, String> entry : dirMap.entrySet()){
    			String incDir = entry.getKey();
    			if(exDir.startsWith(incDir)){
    				myList.add(exDir);
    				exListPath.add(exDir);
    			}
    			// A path without a trailing "/" is treated as a file. "/d/x/f.log" splits at the
    			// last "/" into directory "/d/x/" and name "f.log". The TreeSet keeps the name
    			// once even though this runs once per dirMap key.
    			if(exDir.endsWith("/") == false){
    				String theDir = exDir.substring(0, exDir.lastIndexOf("/")+1);
    				Set<String> fileSet = exFileMap.get(theDir);
    				if(fileSet == null){
    					fileSet = new TreeSet<String>();
    					exFileMap.put(theDir, fileSet);
    				}
    				fileSet.add(exDir.substring(exDir.lastIndexOf("/")+1));
    			}
    		}

    	}
    	// exList holds only the exclusions found under a mapped directory; getJsonString prints
    	// it.
    	exList = myList;
    }
    
    public List<String> getExList(){
    	return this.exList;
    }

    
    /*
     * 这里是遍历exListPath，比较排除目录是否在参数path里
     */
    public boolean matchExcludedir(String path){
    	// Adding the slash lets "/d/x" match the excluded directory "/d/x/" and keeps "/d/xy/"
    	// from matching it. It also makes an excluded file path such as "/d/f.log" match
    	// "/d/f.log/".
    	if(path.endsWith("/") == false){
    		path += "/";
    	}
    	for(final String exPath : exListPath){
    		if(path.startsWith(exPath)){
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Removes excluded files from a listed directory in place and keeps its byte total in step.
     * The directory path is normalised with a trailing "/" to match the keys compileExList builds.
     */
    public void matchExclude(DtoDir dtoDir){
    	String dirPath = dtoDir.getDirPath();
    	if(dirPath.endsWith("/") == false){
    		dirPath = dirPath+"/";
    	}
    	if(exFileMap.get(dirPath) == null || dtoDir.getFileList() == null || dtoDir.getFileList().isEmpty()){
    		return ;
    	}
    	Set<String> fileSet = exFileMap.get(dirPath);
    	Iterator<DtoFile> it = dtoDir.getFileList().iterator();
    	while(it.hasNext()){
    		DtoFile dtoFile = it.next();
    		for(String fileName : fileSet){
    			if(fileName.equals(dtoFile.getFilename())){				
    				// Subtracts the file's size before removing it, so the directory's byte count
    				// covers only the files that remain.
    				dtoDir.addBytes(-dtoFile.getFilesize());
    				it.remove();
    			}
    		}
        }
    }
    
	/*
	 * 找出dirPath被哪个对照规则mapEntry，返回该对照规则mapEntry值，
	 * 如果没有则返回null
	 */
	public Entry<String, String> findDirMap(String dirPath){
		// With the ordering from setDirMap, the shortest matching key wins: for "/a/b/c" with keys
		// "/a/" and "/a/b/", the "/a/" entry is returned.
		for(Entry<String,String> entry: dirMap.entrySet()){
			if(dirPath.startsWith(entry.getKey())){
				return entry;
			}
		}
		return null;
	}

	@Override
	public String toString(){
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

	/**
	 * Builds the rule summary JSON by hand. Every scalar is written as a quoted string, and dirMap
	 * becomes an array of one-pair objects.
	 */
	public String getJsonString(){
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		builder.append("\"").append("ruleId").append("\":").append("\"").append(ruleId).append("\"").append(",");
		builder.append("\"").append("enable").append("\":").append("\"").append(enable).append("\"").append(",");
		builder.append("\"").append("ruleName").append("\":").append("\"").append(ruleName).append("\"").append(",");
		builder.append("\"").append("compareType").append("\":").append("\"").append(compareType).append("\"").append(",");
		builder.append("\"").append("tranThreadNum").append("\":").append("\"").append(tranThreadNum).append("\"").append(",");
		builder.append("\"").append("objScanThreadNum").append("\":").append("\"").append(objScanThreadNum).append("\"").append(",");
		builder.append("\"").append("filterType").append("\":").append("\"").append(filterType).append("\"").append(",");
		builder.append("\"").append("filterStr").append("\":").append("\"").append(filterStr).append("\"").append(",");
		builder.append("\"").append("policyType").append("\":").append("\"").append(schedPolicy.getPolicyType()).append("\"").append(",");
		builder.append("\"").append("policyStr").append("\":").append("\"").append(schedPolicy.getPolicyStr()).append("\"").append(",");
		builder.append("\"").append("dirMap").append("\":").append("[");
		for (Entry<String, String> dirEntry : dirMap.entrySet()) {
			builder.append("{").append("\"").append(dirEntry.getKey()).append("\":").append("\"").append(dirEntry.getValue()).append("\"").append("}").append(",");
		}
		builder.delete(builder.length() -1, builder.length());
		builder.append("]").append(",");
		// The exclusions are joined with commas into one quoted string.
		if(exList != null && !exList.isEmpty()){
			builder.append("\"").append("exList").append("\":").append("\"");
			for(String exDir : exList){
				builder.append(exDir).append(",");
			}
			builder.delete(builder.length() -1, builder.length());
			builder.append("\"").append(",");
		}
		// This drops the last "," in the output, whether it follows the dirMap array or the
		// exList value.
		builder.delete(builder.length() -1, builder.length());
		builder.append("}");
		return builder.toString();
	}

    //FILTER_TYPE_INCLUDE,FILTER_TYPE_EXCLUDE,
    public boolean filter(String filePath){
    	if(!filterStr.isEmpty()){
    		String extName = "";
    		// The trailing comma lets each suffix be found as "suffix," even when it is the last
    		// in the list.
    		String filterList = filterStr + ",";
    		int dotIndex = filePath.lastIndexOf('.');
    		if(dotIndex < 0){
    			if(filterType == FILTER_TYPE_INCLUDE){
    				return false;
    			}    			
    		}else{
    			// The suffix includes the dot: "a/b.txt" gives ".txt".
    			extName = filePath.substring(dotIndex);
    		}
    			
    		// With filterStr ".txt,.log", ".log" is found in ".txt,.log,". Include mode then
    		// passes the file and exclude mode rejects it; a ".csv" file is not found, so it is
    		// rejected in include mode and passed in exclude mode.
    		int extIndex = filterList.indexOf(extName +",");
    		if(extIndex < 0){
    			if(filterType == FILTER_TYPE_INCLUDE){
    				return false;
    			}else{
    				return true;
    			}
    		}
    		if(filterType == FILTER_TYPE_EXCLUDE){
    			//处理无后缀情况
    			if(dotIndex < 0){
    				return true;
    			}
    			return false;
    		}else{
    			return true;
    		}			
    	}
    	return true;
    }
}
