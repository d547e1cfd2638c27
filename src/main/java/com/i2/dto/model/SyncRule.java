/*
 * Holds the settings of one sync rule and answers the engine's per-path questions: which source
 * directory maps to which target, which paths are excluded, which files pass the extension filter
 * or the archive conditions, and how comparison and orphan handling behave. Raw mappings in
 * configDirMap and the exclude list set by compileExMap are turned by processDirMap into the
 * length-ordered dirMap and the per-directory exMap, which the find*DirMap lookups and
 * getExcludeListByPath then read. Per-file transfer records gather in fileLogMap and are flushed
 * in batches as one growing JSON array in a per-rule file. getMapInstance must create that map
 * before putFileLog, which locks on it. toString masks credential fields found in the stored JSON.
 */
package com.i2.dto.model;

import com.i2.dto.SchedulePolicy;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.TimeUtil;
import com.i2.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SyncRule {
    private static final Logger logger = LogManager
            .getLogger(SyncRule.class.getName());

    /**
     * ruleId also names the record file written by fileLogRecording and starts getLogPrefix.
     */
    private String ruleId,ruleName;

    private int ruleType = RULE_TYPE_STATIC;

    /**
     * Any non-zero value counts as enabled in isEnable.
     */
    private int enable = 0;
    /**
     * Read by the predicates below: 0 is off, 1 deletes orphans after confirmation, 2 deletes them
     * directly; other non-zero values only make isOrphanEnable true.
     */
    private int orphan = 0;
    /**
     * Mapped by the is*Compare predicates: 0 attributes, 1 strict, 2 size only, 3 object, 4 skips
     * the existence check.
     */
    private int compareType = 0;
    private int keepCmpResultNum = 10;
    private int attrSync = 0;

    private int start = 0;

    /**
     * 1 asks for upper-case target names and 2 for lower-case; other values match neither
     * predicate.
     */
    private int targetNameOption = 0;
    /**
     * Big-file transfers use at most 5 of these threads, see getTranThreadNumForBigFile.
     */
    private int tranThreadNum = 2;
    private int objScanThreadNum = 2;
    private int cmpThreadNum = 2;

    /**
     * FILTER_TYPE_INCLUDE or FILTER_TYPE_EXCLUDE decides how filterByFilename treats a match in
     * the comma-separated extensions of filterStr.
     */
    private int filterType = 0;
    private String filterStr = "";

    /**
     * Source directory to target directory, with trailing separators removed. processDirMap and
     * setDirMap replace it with a TreeMap ordered by key length, so lookups that stop at the first
     * prefix match pick the shortest matching key.
     */
    private Map<String, String> dirMap = new TreeMap<String, String>();
    /**
     * Mappings as configured; processDirMap derives dirMap from it without changing it.
     */
    private Map<String, String> configDirMap = new TreeMap<String, String>();
    /**
     * For each dirMap key, the exclude paths that lie under it, rebuilt by processDirMap.
     */
    private Map<String,List<String>> exMap = new HashMap<String,List<String>>();
    /**
     * Exclude entries without a trailing separator, kept as exact file paths for filterByFiles;
     * stays null until compileExMap meets such an entry.
     */
    private Map<String,String> exFiles = null;
    private List<String> exList=null;
    /**
     * The value 2 selects the big-directory algorithm in isAlgorithmForBigDir.
     */
    private int cmpAlgorithm = 2;

    private int compress = 0;
    /**
     * A non-empty code turns on encryption in needEncrypt.
     */
    private String code = "";

    /**
     * archiveFlag 1 enables archiving; archiveType 1 then means archive only.
     */
    private int archiveFlag;
    private int archiveDays;
    private int archiveType;
    private int continueFlag=0;
    private int scanObjFlag = 1;
    /**
     * Bit mask for isArchiveFile: 8 create, 4 modify, 2 access time; an odd value needs all
     * checked times old enough, an even one any. The default 13 is 8 + 4 + 1, so both create and
     * modify time must pass.
     */
    private int timeType = 13;
    /**
     * A regular expression that a whole file or directory name must match; blank means every name
     * matches.
     */
    private String nameFeature;
    /**
     * Comma-separated suffixes with their dots, checked by matcherSuffix.
     */
    private String fileType;
    private boolean targetExistFlag = false;
    private boolean targetSupportUserMeta;

    private int appDBUpEnable = 0;
    private String appDBType;
    private String appDBUpSql;

    private String synchostId;
    private StorageConfig srcStorConfig;
    private StorageConfig targetStorConfig;
    /**
     * Final, so the policy getters and setters always act on this one SchedulePolicy.
     */
    private final SchedulePolicy schedPolicy = new SchedulePolicy();
    /**
     * The rule as received in JSON; toString prints it with credential values masked.
     */
    private String jsonStr;
    private String bwStr = "";

    public static final int FILTER_TYPE_INCLUDE = 1;
    public static final int FILTER_TYPE_EXCLUDE = 2;

    public static final int RULE_TYPE_STATIC = 1;
    public static final int RULE_TYPE_DYNAMIC = 2;
    public static final int RULE_TYPE_COMPARE = 3;
    public static final int RULE_TYPE_MIRROR = 4;
    public static final int RULE_TYPE_FTP = 5;

    public static final int TIME_TYPE_CREATE = 8;
    public static final int TIME_TYPE_MODIFY = 4;
    public static final int TIME_TYPE_ACCESS = 2;

    private int fileRecord = 0;
    /**
     * Null until getMapInstance runs; putFileLog synchronises on this map.
     */
    private Map<String, FileLogRecord> fileLogMap = null;

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    /**
     * Creates the record map on first call and then keeps returning the same instance, so it has
     * to be called before putFileLog locks on the map.
     */
    public Map<String, FileLogRecord> getMapInstance() {
        if (fileLogMap == null) {
            fileLogMap = new HashMap<String, FileLogRecord>();
        }
        return fileLogMap;
    }
    /**
     * Records collect until the map already holds 1000 entries; the next put flushes those 1000 to
     * disk, clears the map and then stores the new record, so a flush always happens with the lock
     * held and other writers wait for it. A repeated file name replaces its entry without raising
     * the count, and records below the threshold stay in memory until fileLogRecording is called
     * again.
     */
    public void putFileLog(String fullFileName, FileLogRecord fileLogRecord) {
        synchronized (fileLogMap) {
            if (fileLogMap.size() == 1000) {
                fileLogRecording();
                fileLogMap.clear();
                fileLogMap.put(fullFileName, fileLogRecord);
            } else {
                fileLogMap.put(fullFileName, fileLogRecord);
            }
        }

    }
    /**
     * Writes the buffered records to logs/<ruleId>_filemessage.txt under the install path. A new
     * file receives a complete array "[...]". For an existing file the text starts with a comma
     * and ends with "]", so the array keeps growing. Failures are logged and not rethrown, and
     * fileLogMap is not cleared here.
     */
    public void fileLogRecording() {
        FileOutputStream out = null;
        RandomAccessFile randomFile = null;
        try {
            File file = new File(Utils.getInstallPath()+"logs"
                    + File.separator + this.getRuleId() + "_filemessage.txt");
            // The existence check also chooses the prefix produced by getFileLogMapJsonString, "["
            // for a new file and "," for an existing one.
            boolean isExist=file.exists();
            if (!isExist) {
                out = new FileOutputStream(file);
                out.write(getFileLogMapJsonString(isExist).getBytes(StandardCharsets.UTF_8));
            }else {
                randomFile = new RandomAccessFile(file, "rw");
                // overwrite the closing bracket so the new records extend the existing array
                randomFile.seek(file.length() - 1);
                randomFile.write(getFileLogMapJsonString(isExist).getBytes(StandardCharsets.UTF_8));
            }

        } catch (Exception e) {
            logger.info("file message record failed !");
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SyncRule.class.getName()));
        } finally {
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.error(I2ExceptionUtils.filterExceptionMsg(e, SyncRule.class.getName()));
                }
            }
            if (null != randomFile) {
                try {
                    randomFile.close();
                } catch (IOException e) {
                    logger.error(I2ExceptionUtils.filterExceptionMsg(e,SyncRule.class.getName()));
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
     * Builds one JSON object per record from the fields of FileLogRecord and returns "[]" when the
     * map is null or empty. For two records the result is "[{...},{...}]", or ",{...},{...}]" when
     * isExist is true so it can replace the final bracket of the file. Only fileName passes
     * through Utils.string2Json; the other values are inserted as they are.
     */
    public String getFileLogMapJsonString(boolean isExist) {
        StringBuilder builder = new StringBuilder();
        if (fileLogMap != null && !fileLogMap.isEmpty()) {
            if (!isExist){
                builder.append("[");
            }else {
                builder.append(",");
            }
            Iterator<Entry<String, FileLogRecord>> iterator = fileLogMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, FileLogRecord> next = iterator.next();
                String fileName = next.getKey();
                FileLogRecord fileLogRecord = next.getValue();
                builder.append("{");
                builder.append("\"").append("fileName").append("\":").append("\"")
                        .append(Utils.string2Json(fileName)).append("\",");
                builder.append("\"").append("endTranTime").append("\":").append("\"")
                        .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(fileLogRecord.getTranFinishTime()))).append("\",");
                builder.append("\"").append("tranTime").append("\":").append("\"")
                        .append(fileLogRecord.getTranTime() / 1000.0).append("s\",");
                // The stored modify time must be a decimal epoch-millisecond string; a missing or
                // non-numeric value throws, which fileLogRecording catches and logs.
                builder.append("\"").append("srcModifyTime").append("\":").append("\"")
                        .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").
                                format(new Date(Long.parseLong(fileLogRecord.getSrcFileMessage()
                                        .get("srcModifyTime"))))).append("\",");
                builder.append("\"").append("srcFileSize").append("\":").append("\"")
                        .append(fileLogRecord.getSrcFileMessage().get("srcFileSize")).append("B\",");
                // With a storage configuration on the source side the source is described by its
                // etag, otherwise by its MD5.
                if (getSrcStorConfig() != null) {
                    builder.append("\"").append("srcEtag").append("\":").append("\"")
                            .append(fileLogRecord.getSrcFileMessage().get("srcEtag")).append("\",");
                } else {
                    builder.append("\"").append("srcMD5").append("\":").append("\"")
                            .append(fileLogRecord.getSrcFileMessage().get("srcMD5")).append("\",");
                }
                builder.append("\"").append("destModifyTime").append("\":").append("\"")
                        .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                .format(new Date(Long.parseLong(fileLogRecord.getDestFileMessage()
                                        .get("destModifyTime"))))).append("\",");
                builder.append("\"").append("destFileSize").append("\":").append("\"")
                        .append(fileLogRecord.getDestFileMessage().get("destFileSize")).append("B\",");
                builder.append("\"").append("destEtag").append("\":").append("\"")
                        .append(fileLogRecord.getDestFileMessage().get("destEtag")).append("\",");

                // Every field above ends with a comma, so the last one is removed before the
                // object is closed.
                builder.delete(builder.length() - 1, builder.length());
                builder.append("},");
            }

            // Drops the comma after the last object before the closing bracket.
            builder.delete(builder.length() - 1, builder.length());
            builder.append("]");
            return builder.toString();
        }
        return "[]";
    }

    public SyncRule(){
    }

    public SyncRule(String ruleId, String ruleName) {
        this.ruleId = ruleId;
        this.ruleName = ruleName;
    }

    /**
     * Rebuilds the maps only when dirMap is null; otherwise it returns the current map.
     */
    public Map<String, String> getDirMap() {
        if (dirMap == null) {
            processDirMap();
        }
        return dirMap;
    }

    /**
     * Rebuilds dirMap and exMap from configDirMap and exList; it has to run again after either of
     * them changes, because the lookups read only the derived maps.
     */
    public void processDirMap(){
        Map<String, String> theMap = new TreeMap<String, String>(
                new Comparator<String>() {
                    @Override
                    public int compare(String key1, String key2) {
                        // Orders keys by length and then lexicographically, so "/a" comes before
                        // "/ab" and "/ab" before "/a/b"; a parent directory always precedes its
                        // children.
                        if (key1.length() > key2.length()) {
                            return 1;
                        } else if (key1.length() < key2.length()) {
                            return -1;
                        }

                        return key1.compareTo(key2);
                    }
                });

        for (Map.Entry<String, String> entry : configDirMap.entrySet()) {
            String key = entry.getKey();
            String val = entry.getValue();

            // A single trailing slash or backslash is removed, so "/data/" and "/data" give the
            // same key.
            if (key.endsWith("/") || key.endsWith("\\")) {
                key=key.substring(0, key.length() - 1);
            }
            if (val.endsWith("/") || val.endsWith("\\")) {
                val=val.substring(0, val.length() - 1);
            }

            // Only a placeholder after the first character is expanded; the segment from the
            // separator before it to the end of the key is filled with today's date and appended
            // to the target too. For example "/data/[[yyyy]]" mapped to "/bak" becomes "/data/"
            // plus the year mapped to "/bak/" plus the year.
            int wildIndex = key.indexOf("[[");
            if (wildIndex > 0) {
                int startIndex = key.lastIndexOf(File.separator, wildIndex);
                // On a platform whose separator is not "/", a forward slash is also accepted
                // before the placeholder; with neither present the configuration is rejected.
                if (startIndex < 0 && !File.separator.equals("/")) {
                    startIndex = key.lastIndexOf("/", wildIndex);
                }
                if (startIndex < 0) {
                    throw new RuntimeException("Wrong Dir configure:" + entry);
                }

                String wildStr = processWild(key.substring(startIndex));
                key = key.substring(0, startIndex) + wildStr;
                // Target paths use forward slashes, so backslashes in the expanded segment are
                // converted before it is appended to the value.
                wildStr = wildStr.replaceAll("\\\\", "/");
                val = val + wildStr;
            }

            theMap.put(key, val);
        }
        dirMap = theMap;
        // The old map is emptied in place, so a map obtained earlier from getExMap is empty from
        // now on.
        exMap.clear();
        Map<String,List<String>> theExMap = new HashMap<String,List<String>>();

        if (null != exList && ! exList.isEmpty()) {
            List<String> myList = new LinkedList<String>();
            // Sorts exList in place so that a directory comes before the paths inside it; an
            // expanded exclude that starts with one already kept is then dropped, so "/a/x/" and
            // "/a/x/y/" leave only "/a/x/".
            Collections.sort(exList);
            for (String exDir : exList) {
                boolean toAdd = true;
                String realDir = processWild(exDir);
                for (String addedDir : myList) {
                    if (realDir.startsWith(addedDir)) {
                        toAdd = false;
                        break;
                    }
                }

                if (toAdd) {
                    myList.add(realDir);
                }
            }

            // Each kept exclude is filed under every dirMap key that is a string prefix of it, so
            // with nested keys it can appear in several lists.
            for (Entry<String, String> entry : dirMap.entrySet()) {
                List<String> oneExList = new ArrayList<String>();
                for (String exDir : myList) {
                    if (exDir.startsWith(entry.getKey()) ) {
                        oneExList.add(exDir);
                    }
                }
                if (! oneExList.isEmpty()) {
                    theExMap.put(entry.getKey(), oneExList);
                }
            }
            exMap = theExMap;
        } else {
            exMap = theExMap;
        }
    }

    /**
     * Moves each exclude under a mapped source directory to the target side by swapping the key
     * prefix for its value, so "/src/tmp/" with "/src" mapped to "/dst" gives "/dst/tmp/". The raw
     * exList is used without date expansion, and null is returned when there are no excludes, not
     * an empty list.
     */
    public List<String> getTargetExMap(){
        List<String> exTargetList = new ArrayList<String>();
        if(null != exList && exList.size() >= 1){
            for(String exStr : exList){
                for(Map.Entry<String,String> dirEntry : dirMap.entrySet()){
                    if(exStr.startsWith(dirEntry.getKey())){
                        String key = dirEntry.getValue() + exStr.substring(dirEntry.getKey().length());

                        exTargetList.add(key);
                    }
                }
            }
        }else{
            return null;
        }
        return exTargetList;
    }

    public List<String> getSrcExList(){
        return exList;
    }

    /**
     * Replaces dirMap directly from the given mappings, without date expansion and without
     * rebuilding exMap. A key lying under an already added key whose recursiveMap value is 1 is
     * skipped and its own entry is removed from the caller's recursiveMap. Only keys added earlier
     * are checked, so a child is dropped only when the input iterates its parent first.
     */
    public void setDirMap(Map<String, String> dirMap,Map<String,Integer> recursiveMap) {
        this.dirMap = new TreeMap<String, String>(
                new Comparator<String>() {
                    @Override
                    public int compare(String key1, String key2) {
                        if (key1.length() > key2.length()) {
                            return 1;
                        } else if (key1.length() < key2.length()) {
                            return -1;
                        }

                        return key1.compareTo(key2);
                    }
                });

        for (Map.Entry<String, String> entry : dirMap.entrySet()) {
            String key = entry.getKey();
            String val = entry.getValue();

            if (key.endsWith("/") || key.endsWith("\\")) {
                key=key.substring(0, key.length() - 1);
            }
            if (val.endsWith("/") || val.endsWith("\\")) {
                val=val.substring(0, val.length() - 1);
            }
			boolean needAdd=true;
            for(Map.Entry<String, String> dirEntry: this.dirMap.entrySet()){
                if(key.startsWith(dirEntry.getKey()+File.separator)){
                    if(recursiveMap.get(dirEntry.getKey())!=null && recursiveMap.get(dirEntry.getKey())==1){
                        needAdd=false;
                        recursiveMap.remove(entry.getKey());
                        break;
                    }
                }
            }
            if(needAdd){
                this.dirMap.put(key, val);
            }

        }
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

    public boolean isAttrCompare(){
        return compareType==0;
    }

    public boolean isStrictCompare() {
        return compareType==1;
    }

    public boolean isSizeOnlyCompare() {
        return compareType==2;
    }

    public boolean isObjectCompare() {
        return compareType==3;
    }

    public boolean skipExistence() {
        return compareType==4;
    }
    /**
     * True when compareType is 4 or targetExistFlag is false.
     */
    public boolean skipExistenceOrTargetNotExist() {
        return skipExistence()||!targetExistFlag;
    }
    /**
     * Returns targetExistFlag unchanged, so true means the flag is set.
     */
    public boolean targetNotExist(){
        return this.targetExistFlag;
    }

    /**
     * With archiving on and no name pattern every directory qualifies; otherwise the path is split
     * on slashes and backslashes and one segment must match nameFeature as a whole. With "tmp.*",
     * "/data/tmp1/a" qualifies through "tmp1".
     */
    public boolean isArchiveDir(String dirPath){
        if (!isArchiveEnable()){
            return false;
        }
        if (StringUtils.isBlank(nameFeature)){
            return true;
        }
        String splitSymbol = "/|\\\\";
        String[] dirs= dirPath.split(splitSymbol);
        for (String dir:dirs){
            if (matcherRule(dir)){
                return true;
            }
        }
        return false;
    }

    /**
     * With timeType below 2 no time is checked, and when name and type filters are also blank
     * nothing is archived. Otherwise each selected time is tested with TimeUtil.timeOutLimitDate
     * against archiveDays. An odd type leaves unselected times true and needs all selected ones;
     * an even type starts from false and needs any, so 10 (8 + 2) passes on an old create or
     * access time. The name test is skipped when the directory already matched, and the suffix
     * test always applies.
     */
    public boolean isArchiveFile(long cTime, long mTime, long aTime, String fileName, boolean archiveDirFlag) {
        boolean flag =false;
        if (!isArchiveEnable()){
            return flag;
        }
        if (timeType < 2 && StringUtils.isBlank(nameFeature) && StringUtils.isBlank(fileType)) {
            return false;
        }

        boolean timeFlag = true;
        boolean createTimeFlag=true;
        boolean modifyTimeFlag=true;
        boolean accessTimeFlag=true;
        boolean nameFlag = true;
        boolean typeFlag = true;

        // an even time type means any checked time may match, an odd one means all must match
        if (timeType % 2 == 0){
            createTimeFlag=false;
            modifyTimeFlag=false;
            accessTimeFlag=false;
        }

        if ((timeType & TIME_TYPE_CREATE) == TIME_TYPE_CREATE){
            createTimeFlag=TimeUtil.timeOutLimitDate(cTime,archiveDays);
        }
        if ((timeType & TIME_TYPE_MODIFY) == TIME_TYPE_MODIFY){
            modifyTimeFlag=TimeUtil.timeOutLimitDate(mTime,archiveDays);
        }
        if ((timeType & TIME_TYPE_ACCESS) == TIME_TYPE_ACCESS){
            accessTimeFlag=TimeUtil.timeOutLimitDate(aTime,archiveDays);
        }
        if (this.timeType % 2 == 0){
            timeFlag = createTimeFlag || modifyTimeFlag || accessTimeFlag;
        }else {
            timeFlag = createTimeFlag && modifyTimeFlag && accessTimeFlag;
        }
        if (timeType < 2){
            timeFlag = true;
        }
        nameFlag = archiveDirFlag || matcherRule(fileName);
        typeFlag = matcherSuffix(fileName);

        return timeFlag && nameFlag && typeFlag ;
    }
    /**
     * The pattern is compiled on every call and must match the whole string; an invalid expression
     * throws PatternSyntaxException.
     */
    public boolean matcherRule(String str){
        if(StringUtils.isBlank(nameFeature)){
            return true;
        }
        Pattern pattern = Pattern.compile(nameFeature);
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    public boolean matcherSuffix(String fileName){
        if(StringUtils.isBlank(fileType)){ return true;}
        if (!fileName.contains(".")){ return false;}
        // The suffix keeps its dot and must equal one of the comma-separated entries of fileType.
        // For example, fileType ".txt,.log" accepts "a.log" but not "a.lo". A name without a dot
        // never passes once fileType is set.
        String suffix=fileName.substring(fileName.lastIndexOf("."));
        return Arrays.asList(fileType.split(",")).contains(suffix);
    }

    /**
     * True only when archiving is enabled and archiveType is 1.
     */
    public boolean isOnlyArchive(){
        return isArchiveEnable() && 1 == archiveType;
    }

    public boolean isArchiveEnable(){
        return 1 == archiveFlag;
    }

    public int getCompareType() {
        return compareType;
    }

    public boolean isEnable() {
        return enable!=0;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public Map<String, List<String>> getExMap() {
        return exMap;
    }


    public int getOrphan() {
        return orphan;
    }

    public boolean isOrphanEnable() {
        return orphan!=0;
    }

    public boolean isOrphanDeleteByConfirm() {
        return orphan==1;
    }

    public boolean isOrphanDeleteDirectly() {
        return orphan==2;
    }

    public void setOrphan(int orphan) {
        this.orphan = orphan;
    }

    public boolean isUpperTargetName() {
        return targetNameOption==1;
    }
    public boolean isLowerTargetName() {
        return targetNameOption==2;
    }

    public void setTargetNameOption(int targetNameOption) {
        this.targetNameOption = targetNameOption;
    }

    public int getTranThreadNum() {
        return tranThreadNum;
    }

    /**
     * Caps the thread count at 5, so 8 gives 5 and 3 stays 3.
     */
    public int getTranThreadNumForBigFile() {
        return (tranThreadNum<=5)? tranThreadNum:5;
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

    public int getAppDBUpEnable() {
        return appDBUpEnable;
    }

    public boolean isAppDBUpEnable() {
        return appDBUpEnable==1;
    }

    public void setAppDBUpEnable(int appDBUpEnable) {
        this.appDBUpEnable = appDBUpEnable;
    }

    public String getAppDBType() {
        return appDBType;
    }

    public void setAppDBType(String appDBType) {
        this.appDBType = appDBType;
    }

    public String getAppDBUpSql() {
        return appDBUpSql;
    }

    public void setAppDBUpSql(String appDBUpSql) {
        this.appDBUpSql = appDBUpSql;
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

    public String getSynchostId() {
        return synchostId;
    }

    public void setSynchostId(String synchostId) {
        this.synchostId = synchostId;
    }

    public int getRuleType() {
        return ruleType;
    }

    public void setRuleType(int ruleType) {
        this.ruleType = ruleType;
    }

    public StorageConfig getSrcStorConfig() {
        return srcStorConfig;
    }

    public void setSrcStorConfig(StorageConfig srcStorConfig) {
        this.srcStorConfig = srcStorConfig;
    }

    public StorageConfig getTargetStorConfig() {
        return targetStorConfig;
    }

    public void setTargetStorConfig(StorageConfig targetStorConfig) {
        this.targetStorConfig = targetStorConfig;
    }

    public boolean isDynamicRule() {
        return ruleType == RULE_TYPE_DYNAMIC;
    }

    public boolean isCompareRule() {
        return ruleType == RULE_TYPE_COMPARE;
    }

    public boolean isNeedCompare(){
        return ruleType == RULE_TYPE_MIRROR || ruleType == RULE_TYPE_COMPARE || ruleType == RULE_TYPE_FTP;
    }

    public boolean isFtpDownLoadType(){return ruleType == RULE_TYPE_FTP;}

    public boolean isMirrorRule() {
        return ruleType == RULE_TYPE_MIRROR;
    }

    public int getAttrSync() {
        return attrSync;
    }

    public void setAttrSync(int attrSync) {
        this.attrSync = attrSync;
    }

    public String getJsonStr() {
        return jsonStr;
    }

    public void setJsonStr(String jsonStr) {
        this.jsonStr = jsonStr;
    }

    public int getKeepCmpResultNum() {
        return keepCmpResultNum;
    }

    public void setKeepCmpResultNum(int keepCmpResultNum) {
        this.keepCmpResultNum = keepCmpResultNum;
    }

    public String getBwStr() {
        return bwStr;
    }

    public void setBwStr(String dtoBwStr) {
        this.bwStr = dtoBwStr;
    }

    public int getObjScanThreadNum() {
        return objScanThreadNum;
    }

    public void setObjScanThreadNum(int objScanThreadNum) {
        this.objScanThreadNum = objScanThreadNum;
    }

    public int getCmpThreadNum() {
        return cmpThreadNum;
    }

    public void setCmpThreadNum(int cmpThreadNum) {
        this.cmpThreadNum = cmpThreadNum;
    }

    public int getCmpAlgorithm() {
        return cmpAlgorithm;
    }

    public void setCmpAlgorithm(int cmpAlgorithm) {
        this.cmpAlgorithm = cmpAlgorithm;
    }

    public boolean isAlgorithmForBigDir() {
        return cmpAlgorithm==2;
    }

    /**
     * Keeps the list itself, not a copy, as exList. Entries without a trailing slash or backslash
     * are also recorded as exact file paths in exFiles, which is never cleared, so entries from
     * earlier calls remain. exMap changes only when processDirMap runs afterwards.
     */
    public void compileExMap(List<String> excludeList){
        this.exList=excludeList;
        for (String path :excludeList) {
            if(!path.endsWith("\\") && !path.endsWith("/")){
                if(null == exFiles){
                    exFiles = new HashMap<String, String>();
                }
                exFiles.put(path,"");
            }
        }
    }

    public int getCompress() {
        return compress;
    }

    public void setCompress(int compress) {
        this.compress = compress;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean needEncrypt(){ return code != null && !code.isEmpty();}

    /**
     * True when any compression level above 0 is set or an encryption code is present.
     */
    public boolean isCompressOrEncryptEnabled(){
        return compress > 0 || needEncrypt();
    }

    public int getArchiveFlag() {
        return archiveFlag;
    }

    public void setArchiveFlag(int archiveFlag) {
        this.archiveFlag = archiveFlag;
    }

    public int getArchiveDays() {
        return archiveDays;
    }

    public void setArchiveDays(int archiveDays) {
        this.archiveDays = archiveDays;
    }

    public int getArchiveType() {
        return archiveType;
    }

    public void setArchiveType(int archiveType) {
        this.archiveType = archiveType;
    }

    public int getContinueFlag() {
        return continueFlag;
    }

    public void setContinueFlag(int continueFlag) {
        this.continueFlag = continueFlag;
    }

    public int getScanObjFlag() {
        return scanObjFlag;
    }

    public void setScanObjFlag(int scanObjFlag) {
        this.scanObjFlag = scanObjFlag;
    }

    public int getTimeType() {
        return timeType;
    }

    public void setTimeType(int timeType) {
        this.timeType = timeType;
    }

    public String getNameFeature() {
        return nameFeature;
    }

    public void setNameFeature(String nameFeature) {
        this.nameFeature = nameFeature;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * Collects, from every exMap key that starts the path, the exclude paths that also start it; a
     * non-empty result means the path lies inside an excluded directory. With {"/a": ["/a/tmp/"]},
     * "/a/tmp/x" gives ["/a/tmp/"]. The tests compare strings only, without checking separators.
     */
    public List<String> getExcludeListByPath(String path){
        List<String> exList = new LinkedList<String>();
        for (Entry<String, List<String>> entry : exMap.entrySet()) {
            String dirPath=entry.getKey();
            List<String> oneExList = entry.getValue();
            if(path.startsWith(dirPath)){
                for(String exPath : oneExList){
                    if(path.startsWith(exPath)){
                        exList.add(exPath);
                    }
                }
            }
        }

        return exList;
    }

    /**
     * The extension keeps its dot and is looked up followed by a comma in filterStr plus a comma.
     * With ".txt,.log" in include mode "a.log" passes and "a.lo" does not, because ".lo," is not
     * found. A name without a dot fails include mode; in other modes the whole name is looked up.
     * A filterType other than 1 or 2 lets every name pass.
     */
    public boolean filterByFilename(String filename){
        if(filterStr==null || filterStr.isEmpty()){
            return true;
        }

        String theFilterStr=filterStr+",";
        String extName=filename;
        int dotIndex=extName.lastIndexOf('.');
        if(dotIndex<0){
            if(getFilterType()==FILTER_TYPE_INCLUDE){
                return false;
            }
        }else{
            extName=extName.substring(dotIndex);
        }

        int extIndex=theFilterStr.indexOf(extName+",");
        if(extIndex<0){
            return getFilterType()!=FILTER_TYPE_INCLUDE;
        } else{
            return getFilterType()!=FILTER_TYPE_EXCLUDE;
        }
    }

    /**
     * Exact lookup among the file excludes from compileExMap; false when none were recorded.
     */
    public boolean filterByFiles(String filePath){
        if(null == exFiles){
            return false;
        }
        return exFiles.containsKey(filePath);
    }

    /**
     * Appends the separator ("/" for a storage source, else the platform one) before the prefix
     * test, so "/a/tmp" matches the exclude "/a/tmp/" while "/a/tmpx" does not.
     */
    public boolean matchExclude(List<String> exList,String filePath){
        boolean ret=false;

        if(exList==null || exList.isEmpty()){
            return ret;
        }
        String separator = File.separator;
        if(getSrcStorConfig()!=null){
            separator = "/";
        }
        if (!filePath.endsWith(separator)) {
            filePath += separator;
        }
        for(String exDir: exList){
            if(filePath.startsWith(exDir)){
                ret=true;
                break;
            }
        }
        return ret;
    }

    /**
     * Compares target values with "/" on both sides and returns every matching entry, in dirMap
     * order, with the shortest source key first.
     */
    public List<Entry<String, String>> findDirMapByDestpath(String destPath){
        String separator = "/";
        List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();

        for(Entry<String, String> entry: dirMap.entrySet()){
            String configDirPath = entry.getValue();
            String scanPath = destPath;
            if (!configDirPath.endsWith(separator)) {
                configDirPath += separator;
            }
            if (!scanPath.endsWith(separator)) {
                scanPath += separator;
            }

            if(scanPath.startsWith(configDirPath)){
                list.add(entry);
            }
        }

        return list;
    }

    /**
     * Returns the first entry, shortest key first, whose source key contains dirPath, or null.
     * When a key names an existing local regular file, its directory must equal dirPath exactly.
     * The separator is "/" with a storage source and the platform separator otherwise.
     */
    public Entry<String, String> findDirMap(String dirPath) {
        String separator = "/";
        if(srcStorConfig == null){
            separator = File.separator;
        }
        for (Entry<String, String> entry : dirMap.entrySet()) {
            String configPath = entry.getKey();
            File file = new File(configPath);
            if(file.isFile()){
                 configPath = configPath.substring(0,configPath.lastIndexOf(File.separator));
            }
            String scanPath = dirPath;
            if (!configPath.endsWith(separator)) {
                configPath += separator;
            }
            if (!scanPath.endsWith(separator)) {
                scanPath += separator;
            }

            if(file.isFile()){
                if(scanPath.equals(configPath)){
                    return entry;
                }
            } else{
                if(scanPath.startsWith(configPath)){
                    return entry;
                }
            }
        }

        return null;
    }

    /**
     * Matches dirPath against the keys of dirMap using the platform separator and returns the
     * first hit or null.
     */
    public Entry<String, String> findTargetDirMap(String dirPath) {
        String separator = File.separator;
        for (Entry<String, String> entry : dirMap.entrySet()) {
            String configPath = entry.getKey();

            String scanPath = dirPath;
            if (!configPath.endsWith(separator)) {
                configPath += separator;
            }
            if (!scanPath.endsWith(separator)) {
                scanPath += separator;
            }

            if(scanPath.startsWith(configPath)){
                return entry;
            }
        }

        return null;
    }

    /**
     * Matches dirPath against the values of dirMap using the platform separator and returns the
     * first hit or null.
     */
    public Entry<String, String> findSrcDirMap(String dirPath) {
        String separator = File.separator;
        for (Entry<String, String> entry : dirMap.entrySet()) {
            String configPath = entry.getValue();
            String scanPath = dirPath;
            if (!configPath.endsWith(separator)) {
                configPath += separator;
            }
            if (!scanPath.endsWith(separator)) {
                scanPath += separator;
            }
            if(scanPath.startsWith(configPath)){
                return entry;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        // Each listed credential pair is replaced in both name and value, so "\"token\":\"abc\""
        // becomes "\"******\":\"******\""; an empty value does not match [^"]+ and stays
        // unchanged.
        String json = jsonStr.replaceAll("\"accesskey\":\"[^\"]+\"","\"******\":\"******\"");
        json=json.replaceAll("\"secretkey\":\"[^\"]+\"","\"******\":\"******\"");
        json=json.replaceAll("\"ctrl_secret_key\":\"[^\"]+\"","\"******\":\"******\"");
        json=json.replaceAll("\"token\":\"[^\"]+\"","\"******\":\"******\"");
        json=json.replaceAll("\"secret\":\"[^\"]+\"","\"******\":\"******\"");
        json=json.replaceAll("\"username\":\"[^\"]+\"","\"******\":\"******\"");
        json=json.replaceAll("\"ctrl_access_key\":\"[^\"]+\"","\"******\":\"******\"");

        return "SyncRule{" +
                "appDBType='" + appDBType + '\'' +
                ", appDBUpEnable=" + appDBUpEnable +
                ", appDBUpSql='" + appDBUpSql + '\'' +
                ", archiveDays=" + archiveDays +
                ", archiveFlag=" + archiveFlag +
                ", archiveType=" + archiveType +
                ", attrSync=" + attrSync +
                ", bwStr='" + bwStr + '\'' +
                ", cmpAlgorithm=" + cmpAlgorithm +
                ", cmpThreadNum=" + cmpThreadNum +
                ", compareType=" + compareType +
                ", compress=" + compress +
                ", configDirMap=" + configDirMap +
                ", continueFlag=" + continueFlag +
                ", dirMap=" + dirMap +
                ", enable=" + enable +
                ", exFiles=" + exFiles +
                ", exList=" + exList +
                ", exMap=" + exMap +
                ", fileLogMap=" + fileLogMap +
                ", fileRecord=" + fileRecord +
                ", fileType='" + fileType + '\'' +
                ", filterStr='" + filterStr + '\'' +
                ", filterType=" + filterType +
                ", jsonStr='" + json + '\'' +
                ", keepCmpResultNum=" + keepCmpResultNum +
                ", nameFeature='" + nameFeature + '\'' +
                ", objScanThreadNum=" + objScanThreadNum +
                ", orphan=" + orphan +
                ", password='" + "******" + '\'' +
                ", ruleId='" + ruleId + '\'' +
                ", ruleName='" + ruleName + '\'' +
                ", ruleType=" + ruleType +
                ", scanObjFlag=" + scanObjFlag +
                ", schedPolicy=" + schedPolicy +
                ", srcStorConfig=" + srcStorConfig +
                ", start=" + start +
                ", synchostId='" + synchostId + '\'' +
                ", targetExistFlag=" + targetExistFlag +
                ", targetNameOption=" + targetNameOption +
                ", targetStorConfig=" + targetStorConfig +
                ", targetSupportUserMeta=" + targetSupportUserMeta +
                ", timeType=" + timeType +
                ", tranThreadNum=" + tranThreadNum +
                '}';
    }

    public String getJsonString(){
        return jsonStr;
    }

    /**
     * For example id "r1" and name "daily" give "r1:daily, ".
     */
    public String getLogPrefix(){
        return ruleId + ":" + ruleName + ", ";
    }

    // replaces the [[yyyy]], [[m]], [[mm]], [[d]] and [[dd]] placeholders with today's date
    private String  processWild(String wildStr){
        if(wildStr.indexOf("[[")<0){
            return wildStr;
        }

        // Uses the current default-zone date; the month is zero-based in Calendar, hence the +1,
        // and for month 3 [[m]] gives "3" and [[mm]] gives "03". Placeholders not listed here stay
        // unchanged.
        Calendar today = Calendar.getInstance();
        String yearStr = String.valueOf(today.get(Calendar.YEAR));
        String monthStr1 = String.valueOf(today.get(Calendar.MONTH) + 1);
        String monthStr2 = monthStr1;
        if(monthStr2.length()==1){
            monthStr2="0"+monthStr2;
        }
        String dayStr1 = String.valueOf(today.get(Calendar.DAY_OF_MONTH));
        String dayStr2 = dayStr1;
        if(dayStr2.length()==1){
            dayStr2="0"+dayStr2;
        }

        if (wildStr.contains("[[yyyy]]")) {
            wildStr = wildStr.replace("[[yyyy]]", yearStr);
        }

        if (wildStr.contains("[[m]]")) {
            wildStr = wildStr.replace("[[m]]", monthStr1);
        }

        if (wildStr.contains("[[mm]]")) {
            wildStr = wildStr.replace("[[mm]]", monthStr2);
        }

        if (wildStr.contains("[[d]]")) {
            wildStr = wildStr.replace("[[d]]", dayStr1);
        }

        if (wildStr.contains("[[dd]]")) {
            wildStr = wildStr.replace("[[dd]]", dayStr2);
        }

        return wildStr;
    }

    /**
     * Swaps the target prefix for the source key and converts forward slashes to the platform
     * separator, so "/dst/a/b.txt" with "/src" mapped to "/dst" gives "/src/a/b.txt". destPath has
     * to start with the entry's value, as entries from findDirMapByDestpath do.
     */
    public String getDirFilePath(Map.Entry<String, String> configEntry, String destPath) {
        String srcPath = configEntry.getKey()
                + destPath.substring(configEntry.getValue().length());
        srcPath = srcPath.replace("/", File.separator);

        return srcPath;
    }

    /**
     * Any scanObjFlag other than 1 means storage objects are not scanned.
     */
    public boolean isNotScanStorage() {
        return 1 != scanObjFlag;
    }

    public boolean isTargetSupportUserMeta() {
        return targetSupportUserMeta;
    }

    public void setTargetSupportUserMeta(boolean targetSupportUserMeta) {
        this.targetSupportUserMeta = targetSupportUserMeta;
    }

    public boolean isTargetExistFlag() {
        return targetExistFlag;
    }

    public void setTargetExistFlag(boolean targetExistFlag) {
        this.targetExistFlag = targetExistFlag;
    }

    /**
     * Returns the live map; changes reach dirMap only after processDirMap runs.
     */
    public Map<String, String> getConfigDirMap() {
        return configDirMap;
    }

    /**
     * Replaces the raw mappings without rebuilding dirMap or exMap, so processDirMap has to
     * follow.
     */
    public void setConfigDirMap(Map<String, String> configDirMap) {
        this.configDirMap = configDirMap;
    }
}
