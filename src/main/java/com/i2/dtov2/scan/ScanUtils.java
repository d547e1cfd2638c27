/*
 * Decides, per file, whether it qualifies for archiving, whether its path or suffix excludes it,
 * and whether its modify date matches a date filter. checkArchive runs the archive decision: it
 * fills in a missing create time, then applies checkArchiveTime and then checkNameAndSuffix. Along
 * the way it may overwrite the times stored on the file status it is given. checkExclude and
 * filterByDate are independent checks.
 */
package com.i2.dtov2.scan;

import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.mode.ArchiveObject;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.rule.SyncRule;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanUtils {
    private static final Logger logger = LoggerFactory.getLogger(ScanUtils.class);

    public static boolean checkArchive(I2DtoFileStatus fileStatus, String fileName, SyncRule syncRule) {
        if (syncRule.getArchiveFlag() != 1) {
            return false;
        }
        // 非localfs存储没有创建时间时，使用修改时间代替
        if (fileStatus.getCreateTime() == 0
            && !fileStatus.getPathMapper().getSrcStorage().getStorageType().equals("localfs")) {
            fileStatus.setCreateTime(fileStatus.getModifyTime());
        }
        ArchiveObject archiveObject = syncRule.getArchiveObject();
        int timeType = archiveObject.getTimeType();
        String nameFeature = archiveObject.getNameFeature();
        String fileType = archiveObject.getFileType();
        // A timeType below 2 selects no time field, so with no name pattern and no file type there
        // is nothing to match, and nothing is archived.
        if (timeType < 2 && StringUtils.isBlank(nameFeature) && StringUtils.isBlank(fileType)) {
            return false;
        }
        // 比较时间
        if (!checkArchiveTime(fileStatus, syncRule, timeType)) {
            return false;
        }
        // 比较路径和后缀
        if (!checkNameAndSuffix(fileStatus, fileName, nameFeature, fileType)) {
            return false;
        }
        // If the create time is still 0 here, it is read from the local file's attributes and
        // stays 0 if that read fails.
        if (fileStatus.getCreateTime() == 0) {
            fileStatus.setCreateTime(getCreateTime(fileStatus));
        }
        return true;
    }

    /**
     * 校验存档过滤 路径表达式和文件后缀
     */
    private static boolean checkNameAndSuffix(I2DtoFileStatus fileStatus, String name, String nameFeature, String type) {
        // The name pattern must fully match either the immediate parent directory name or the file
        // name. A match on the parent skips the file-name test.
        if (StringUtils.isNotBlank(nameFeature) && !checkDirectory(fileStatus, nameFeature)) {
            Pattern pattern = Pattern.compile(nameFeature);
            if (!pattern.matcher(name).matches()) {
                return false;
            }
        }
        // File types are a comma list compared exactly, case included, with the suffix including
        // its dot. So ".log,.txt" accepts "a.log" but not "a.LOG". A name without a dot is
        // rejected whenever types are set.
        if (StringUtils.isNotBlank(type)) {
            int pointIndex = name.lastIndexOf(".");
            if (pointIndex != -1) {
                String suffix = name.substring(pointIndex);
                String[] typeArray = type.split(",");
                for (String element : typeArray) {
                    if (element.equals(suffix)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }


    /**
     * 校验上级文件夹
     */
    private static boolean checkDirectory(I2DtoFileStatus fileStatus, String nameFeature) {
        // A path without "/" yields an empty directory. For example, "a/b/c.txt" yields the directory "b".
        String path = fileStatus.getPath();
        String directory = path.substring(0, Math.max(0, path.lastIndexOf("/")));
        directory = directory.substring(directory.lastIndexOf("/") + 1);
        // The match is a whole-name match: "tmp.*" matches the directory "tmp1" but not "old_tmp".
        Pattern pattern = Pattern.compile(nameFeature);
        if (pattern.matcher(directory).matches()) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否超过设定超时时间
     */
    private static boolean checkArchiveTime(I2DtoFileStatus fileStatus, SyncRule syncRule, int timeType) {
        // timeType works as a bit set: 8 tests the create time, 4 the modify time and 2 the access
        // time. The low bit chooses AND when odd and OR when even. Unselected flags start true for
        // AND and false for OR, so they never change the result. For example, 13 (8+4+1) needs
        // both the create and modify times to be older than archiveDays, while 12 needs either
        // one.
        LocalDateTime now = LocalDateTime.now();
        boolean createTimeFlag = true;
        boolean modifyTimeFlag = true;
        boolean accessTimeFlag = true;
        if (timeType % 2 == 0) {
            createTimeFlag = false;
            modifyTimeFlag = false;
            accessTimeFlag = false;
        }
        // For localfs, all three times are first reread from disk, replacing the stored values.
        if ("localfs".equals(syncRule.getSrcStorage().getStorageType())) {
            getFileTimes(fileStatus);
        }
        if ((timeType & 8) == 8) {
            createTimeFlag = checkTimeOut(syncRule.getArchiveDays(), fileStatus.getCreateTime(), now);
        }
        if ((timeType & 4) == 4) {
            modifyTimeFlag = checkTimeOut(syncRule.getArchiveDays(), fileStatus.getModifyTime(), now);
        }
        if ((timeType & 2) == 2) {
            accessTimeFlag = checkTimeOut(syncRule.getArchiveDays(), fileStatus.getAccessTime(), now);
        }
        boolean timeFlag;
        if (timeType % 2 == 0) {
            timeFlag = createTimeFlag || modifyTimeFlag || accessTimeFlag;
        } else {
            timeFlag = createTimeFlag && modifyTimeFlag && accessTimeFlag;
        }
        return timeFlag;
    }

    /**
     * 判断文件时间加上超时天数后是否早于当前时间
     */
    private static boolean checkTimeOut(int timeOut, long time, LocalDateTime now) {
        // The day count is added in the system time zone. With timeOut 30, a file time 40 days ago
        // gives true and one 20 days ago gives false. A time of 0 is the epoch, so it counts as
        // expired.
        LocalDateTime dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault()).plusDays(timeOut);
        return dateTime.isBefore(now);
    }

    /**
     * 获取创建时间
     */
    private static long getCreateTime(I2DtoFileStatus fileStatus) {
        long createTime = 0;
        try {
            // The path is read as a local file; any failure is logged and yields 0.
            BasicFileAttributes attributes = Files.getFileAttributeView(new File(fileStatus.getPath()).toPath(), BasicFileAttributeView.class).readAttributes();
            createTime = attributes.creationTime().toInstant().toEpochMilli();
        } catch (Exception e) {
            logger.warn("cannot get file create time: {}", fileStatus.getPath());
        }
        return createTime;
    }

    /**
     * 获取文件时间
     */
    public static void getFileTimes(I2DtoFileStatus fileStatus) {
        long createTime = 0;
        long modifyTime = 0;
        long accessTime = 0;
        try {
            // All three times are stored only when the read succeeds; on failure the status keeps
            // its previous values.
            BasicFileAttributes attributes = Files.getFileAttributeView(new File(fileStatus.getPath()).toPath(), BasicFileAttributeView.class).readAttributes();
            createTime = attributes.creationTime().toInstant().toEpochMilli();
            modifyTime = attributes.lastModifiedTime().toInstant().toEpochMilli();
            accessTime = attributes.lastAccessTime().toInstant().toEpochMilli();
            fileStatus.setCreateTime(createTime);
            fileStatus.setModifyTime(modifyTime);
            fileStatus.setAccessTime(accessTime);
        } catch (Exception e) {
            logger.warn("cannot get file time: {}", fileStatus.getPath());
        }
    }

    /**
     * 路径和文件的排除
     */
    public static boolean checkExclude(I2DtoFileStatus fileStatus,
        List<String> exList, Set<String> suffixFilter, int filterType) {
        //先比较路径
        if (exList != null) {
            // Directories get a trailing "/", and non-localfs paths get a leading "/". So a
            // directory object "a/b" is compared as "/a/b/". For localfs, backslashes in each
            // entry become "/" before comparing.
            String path;
            if (fileStatus.isDirectory() && !fileStatus.getPath().endsWith("/")) {
                path = fileStatus.getPath() + "/";
            } else {
                path = fileStatus.getPath();
            }
            if (!"localfs".equals(fileStatus.getPathMapper().getSrcStorage().getStorageType())) {
                path = "/" + path;
            }
            for (String s : exList) {
                if ("localfs".equals(fileStatus.getPathMapper().getSrcStorage().getStorageType())) {
                    s = s.replace("\\", "/");
                }
                // An entry ending in "/" is a plain prefix. Any other entry must equal the path or
                // be followed in it by "/", so "/a/b" excludes "/a/b" and "/a/b/c" but not
                // "/a/bc".
                if (s.endsWith("/")) {
                    if (path.startsWith(s)) {
                        return true;
                    }
                } else {
                    if (path.equals(s) || path.startsWith(s + "/")) {
                        return true;
                    }
                }
            }
        }

        //过滤掉文件夹，文件夹一般不带后缀名
        if (fileStatus.isDirectory() || suffixFilter.isEmpty() || filterType == DtoConstant.SUFFIX_FILTER_TYPE_DISABLE) {
            // Directories are never excluded by suffix, and neither is anything when the suffix
            // set is empty or filtering is disabled.
            return false;
        }
        //比较后缀
        String name = fileStatus.getName();
        if (name == null) {
            return false;
        }
        int dotIndex = name.lastIndexOf(".");
        // Include mode keeps only listed suffixes, compared without the dot. With {"txt"}, "a.txt"
        // is kept while "a.log" and the dotless "README" are excluded.
        if (filterType == DtoConstant.SUFFIX_FILTER_TYPE_INCLUDE) {
            //只包含
            if (dotIndex == -1) {
                return true;
            }
            String substring = name.substring(dotIndex + 1);
            return !suffixFilter.contains(substring);
        } else if (filterType == DtoConstant.SUFFIX_FILTER_TYPE_EXCLUDE) {
            //排除
            return suffixFilter.contains(name.substring(dotIndex + 1));
        }
        throw new IllegalArgumentException("Unknown suffix filter type: " + filterType);
    }

    /**
     * Each comma-separated item is a regex that must fully match the modify time formatted as
     * yyyy-MM-dd in the default time zone. With type 1 a match returns false and no match returns
     * true; with type 2 a match returns true and no match returns false. A blank filter or any
     * other type returns false. For example, ".*-12-.*" with type 2 is true only for December
     * dates.
     */
    public static boolean filterByDate(Long lastModifyTime, String dateFilterStr, int dateFilterType) {
        if (StringUtils.isNotBlank(dateFilterStr)) {
            String[] dateFilter = dateFilterStr.split(",");
            for (int i = 0; i < dateFilter.length; i++) {
                Pattern pattern = Pattern.compile(dateFilter[i]);
                Date date = new Date(lastModifyTime);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String formattedDate = sdf.format(date);
                if (pattern.matcher(formattedDate).matches()) {
                    if (dateFilterType == 1) {
                        return false;
                    } else if (dateFilterType == 2) {
                        return true;
                    }
                }
            }
            if (dateFilterType == 1) {
                return true;
            } else if (dateFilterType == 2) {
                return false;
            }
        }
        return false;
    }
}
