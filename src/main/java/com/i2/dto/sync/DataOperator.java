/*
 * Base for storage back ends used by sync, download and delete tasks: subclasses implement
 * listing, upload, download, delete and existence checks, and may override the many no-op
 * defaults. Shared helpers split "bucket:key" paths, build target paths from a source-to-target
 * mapping and apply optional upper or lower casing, and pack or restore local file times, owner,
 * group and POSIX mode as one string. A scan runs as dirScanStart, then dirGet while dirHasMore
 * returns true. setSyncTask must be called before initUploadThreadPool or getSourceFilePath, and
 * the rule-reading helpers return false until it is.
 */
package com.i2.dto.sync;

import com.alibaba.fastjson.JSONObject;
import com.amazonaws.services.s3.AmazonS3;
import com.i2.dto.download.DownloadTask;
import com.i2.dto.model.BucketMessage;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dto.model.FtpFile;
import com.i2.dto.model.ObjectDescriptor;
import com.i2.util.I2Executors;
import com.i2.util.Utils;
import com.obs.services.model.LifecycleConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.net.ftp.FTPClient;

public abstract class DataOperator {
    /**
     * Separates bucket name from object key in paths such as "bkt:/dir/file";
     * processPathForCloudStorage and processTargetPath split on its first occurrence.
     */
    protected static final String BUCKET_SPERATOR = ":";
    protected static final String META_KEY = "dtoattrs";
    protected static final String TRACK_KEY = "dtosmt";
    protected static final String ARCHIVE_KEY = "archiveAttrs";

    protected long bigFileSize = 50 * 1024 * 1024L; // 50M for a big file
    protected long bifFilePartSize = 5 * 1024 * 1024L; // part size for multipart upload
    protected boolean isRecursive = true;
    protected boolean needGetFileAttr = true;

    protected ExecutorService uploadService = null;
    protected SyncTask syncTask = null;
    protected DownloadTask downTask = null;
    /**
     * Volatile so a shutdown() call from one thread is seen by workers that poll isShutdown.
     */
    protected volatile boolean shutdown = false;
    /**
     * Set only by the dirScanStart overload that takes a stamp; nothing in this class clears them
     * again.
     */
    protected boolean filterArchiveFlag = false;
    protected long archiveStamp = 0L;

    /**
     * Reads "partsize" in MiB; e.g. "8" gives 8 MiB parts and a 40 MiB big-file threshold, keeping
     * the threshold at five parts. A missing or empty value leaves 5 MiB and 50 MiB, and a
     * non-numeric value throws NumberFormatException from parseLong.
     */
    protected void initCommon(Map<String, String> configMap) {
        String partsizeStr = configMap.get("partsize");
        if (partsizeStr != null && !partsizeStr.isEmpty()) {
            bifFilePartSize = Long.parseLong(partsizeStr) * 1024 * 1024;
            bigFileSize = bifFilePartSize * 5;
        }
    }

    /**
     * Synchronized with the null check so concurrent callers create the pool only once; the pool
     * size comes from the rule's big-file thread count, so the sync task must already be set.
     */
    protected synchronized void initUploadThreadPool() {
        if (uploadService == null) {
            uploadService = I2Executors
                .newFixedThreadPool(syncTask.getRule().getTranThreadNumForBigFile());
        }
    }

    public int download(DtoDir dtoDir, DtoFile dtoFile, boolean continueFlag) {
        return 0;
    }

    /**
     * Splits "bucket:key" into {bucket, key} with one leading slash removed from the key, e.g.
     * "bkt:/a/b.txt" gives {"bkt", "a/b.txt"}. A colon at index 0 or 1, as in "C:/x", or no colon
     * at all leaves the bucket empty and throws.
     */
    protected String[] processPathForCloudStorage(String path) {
        String[] ret = new String[2];
        ret[0] = "";
        ret[1] = path;

        int tempPos = path.indexOf(DataOperator.BUCKET_SPERATOR);
        if (tempPos > 1) { // to allow Linux path with xxx:/yyy/zzz, however it is not allowed
            // to use windows abs path
            ret[0] = path.substring(0, tempPos);
            ret[1] = path.substring(tempPos + 1);
        }
        if (ret[1].startsWith("/")) {
            ret[1] = ret[1].substring(1);
        }

        if (ret[0] == null || ret[0].isEmpty()) {
            throw new RuntimeException("Bucket or path is empty. Orignal path=" + path);
        }

        return ret;
    }

    /**
     * Returns the key's directory as "bucket:/dir/", keeping the trailing slash: ("bkt",
     * "a/b/c.txt") gives "bkt:/a/b/", ("bkt", "/a/c") gives "bkt:/a/", and a key with no slash
     * gives "bkt:/".
     */
    protected String getObjectParentPath(String bucket, String key) {
        String dirPath = "";
        int namePos = key.lastIndexOf("/");
        if (namePos < 0) {
            dirPath = bucket + ":/";
        } else {
            dirPath = key.substring(0, namePos + 1);
            if (!dirPath.startsWith("/")) {
                dirPath = bucket + ":/" + dirPath;
            } else {
                dirPath = bucket + ":" + dirPath;
            }
        }

        return dirPath;
    }

    /**
     * Builds "lin:ctime;atime;mtime;owner:group;mode" with times in epoch milliseconds and a mode
     * such as "644", or on Windows "win:ctime;atime;mtime;owner" with no group or mode;
     * setFileAttribute reads this layout back.
     */
    protected String getFileAttribute(String filePath) throws Exception {
        StringBuilder builder = new StringBuilder();
        if (Utils.isWindows()) {
            builder.append("win:");
        } else {
            builder.append("lin:");
        }

        Path file = Paths.get(filePath);
        BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);

        builder.append(attrs.creationTime().toMillis()).append(";");
        builder.append(attrs.lastAccessTime().toMillis()).append(";");
        builder.append(attrs.lastModifiedTime().toMillis()).append(";");

        UserPrincipal user;
        GroupPrincipal group;
        if (Utils.isWindows()) {
            user = Files.getOwner(file);
            builder.append(user.getName());
        } else {
            PosixFileAttributes posixFileAttributes =
                Files.readAttributes(file, PosixFileAttributes.class);
            user = posixFileAttributes.owner();
            group = posixFileAttributes.group();

            builder.append(user.getName()).append(":").append(group.getName()).append(";");

            builder.append(posixPermissionsToNumber(posixFileAttributes.permissions()));
        }

        return builder.toString();
    }

    /**
     * Applies a string from getFileAttribute. Fewer than three fields does nothing. Only the part
     * before ":" names the owner. An unknown owner or group, or a refused change, keeps the current
     * one. Group and permissions need the fifth field and a non-Windows host. Timestamps are set
     * last, so a failure in setPermissions propagates and skips them.
     */
    protected void setFileAttribute(String filePath, String attrStr) throws Exception {
        if (attrStr == null || attrStr.isEmpty()) {
            return;
        }

        // Drops the four-character "win:" or "lin:" prefix without checking which one it is, so
        // the host check below decides whether group and mode are applied.
        String[] attrs = attrStr.substring(4).split(";");
        if (attrs.length < 3) {
            return;
        }

        Path file = Paths.get(filePath);
        if (attrs.length >= 4) {
            try {
                UserPrincipalLookupService lookupService =
                    file.getFileSystem().getUserPrincipalLookupService();
                UserPrincipal temp;
                String attr = attrs[3];
                if (attr.contains(":")) {
                    temp = lookupService.lookupPrincipalByName(attr.substring(0, attr.indexOf(":")));
                } else {
                    temp = lookupService.lookupPrincipalByName(attr);
                }
                Files.setOwner(file, temp);
            } catch (UserPrincipalNotFoundException | FileSystemException e) {
                // unknown owner or no right to change it: keep the current owner
            }
        }

        if (attrs.length >= 5 && !Utils.isWindows()) {
            Set<PosixFilePermission> posixFilePermissionSet = numberToPosixPermissions(attrs[4]);
            PosixFileAttributeView fileAttributeView =
                Files.getFileAttributeView(file, PosixFileAttributeView.class);
            if (attrs[3].contains(":")) {
                try {
                    fileAttributeView.setGroup(
                        file.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByGroupName(
                            attrs[3].substring(attrs[3].indexOf(":") + 1)));
                } catch (UserPrincipalNotFoundException | FileSystemException e) {
                    // unknown group or no right to change it: keep the current group
                }
            }
            fileAttributeView.setPermissions(posixFilePermissionSet);
        }

        // Fields 0 to 2 must parse as longs; a NumberFormatException here comes after owner, group
        // and mode were already changed, and leaves every time unset.
        Files.setAttribute(file, "basic:creationTime",
            FileTime.fromMillis(Long.parseLong(attrs[0])));
        Files.setAttribute(file, "basic:lastAccessTime",
            FileTime.fromMillis(Long.parseLong(attrs[1])));
        Files.setAttribute(file, "basic:lastModifiedTime",
            FileTime.fromMillis(Long.parseLong(attrs[2])));
    }

    /**
     * Reads the first three characters as digits and peels off 4, 2 and 1 from each; e.g. "750"
     * gives owner read, write and execute, group read and execute, and nothing for others. A
     * string shorter than three characters throws StringIndexOutOfBoundsException.
     */
    private Set<PosixFilePermission> numberToPosixPermissions(String permissionsStr) {
        Set<PosixFilePermission> set = new HashSet<>();

        int ownerPermissions = Integer.parseInt(String.valueOf(permissionsStr.charAt(0)));
        int groupPermissions = Integer.parseInt(String.valueOf(permissionsStr.charAt(1)));
        int otherPermissions = Integer.parseInt(String.valueOf(permissionsStr.charAt(2)));

        if (ownerPermissions >= 4) {
            set.add(PosixFilePermission.OWNER_READ);
            ownerPermissions -= 4;
        }
        if (ownerPermissions >= 2) {
            set.add(PosixFilePermission.OWNER_WRITE);
            ownerPermissions -= 2;
        }
        if (ownerPermissions == 1) {
            set.add(PosixFilePermission.OWNER_EXECUTE);
        }

        if (groupPermissions >= 4) {
            set.add(PosixFilePermission.GROUP_READ);
            groupPermissions -= 4;
        }
        if (groupPermissions >= 2) {
            set.add(PosixFilePermission.GROUP_WRITE);
            groupPermissions -= 2;
        }
        if (groupPermissions == 1) {
            set.add(PosixFilePermission.GROUP_EXECUTE);
        }

        if (otherPermissions >= 4) {
            set.add(PosixFilePermission.OTHERS_READ);
            otherPermissions -= 4;
        }
        if (otherPermissions >= 2) {
            set.add(PosixFilePermission.OTHERS_WRITE);
            otherPermissions -= 2;
        }
        if (otherPermissions == 1) {
            set.add(PosixFilePermission.OTHERS_EXECUTE);
        }

        return set;
    }

    /**
     * Sums decimal place values so the number reads like an octal mode: owner read and write,
     * group read and others read give 400+200+40+4 = 644.
     */
    private String posixPermissionsToNumber(Set<PosixFilePermission> posixFilePermissions)
            throws IOException {

        AtomicInteger permissions = new AtomicInteger();
        posixFilePermissions.forEach(posixFilePermission -> {
            switch (posixFilePermission) {
                case OWNER_READ:
                    permissions.addAndGet(400);
                    break;
                case OWNER_WRITE:
                    permissions.addAndGet(200);
                    break;
                case OWNER_EXECUTE:
                    permissions.addAndGet(100);
                    break;
                case GROUP_READ:
                    permissions.addAndGet(40);
                    break;
                case GROUP_WRITE:
                    permissions.addAndGet(20);
                    break;
                case GROUP_EXECUTE:
                    permissions.addAndGet(10);
                    break;
                case OTHERS_READ:
                    permissions.addAndGet(4);
                    break;
                case OTHERS_WRITE:
                    permissions.addAndGet(2);
                    break;
                case OTHERS_EXECUTE:
                    permissions.addAndGet(1);
                    break;
                default:
                    break;
            }
        });

        // values up to 100 get a leading zero
        String permissionsStr = String.valueOf(permissions.get());
        // So 44 becomes "044" and numberToPosixPermissions still finds owner, group and others in
        // the first three characters.
        return permissions.get() > 100 ? permissionsStr : "0" + permissionsStr;
    }

    /**
     * Without a sync task both case flags are false, so processTargetPath returns paths unchanged.
     */
    public boolean isUpperTargetName() {
        if (syncTask == null) {
            return false;
        }

        return syncTask.getRule().isUpperTargetName();
    }

    public boolean isLowerTargetName() {
        if (syncTask == null) {
            return false;
        }

        return syncTask.getRule().isLowerTargetName();
    }

    public boolean isAttrSync() {
        if (null == syncTask) {
            return false;
        }

        // Attribute sync is on only when the rule's value is exactly 1.
        return syncTask.getRule().getAttrSync() == 1;
    }

    public void setSyncTask(SyncTask syncTask) {
        this.syncTask = syncTask;
    }

    public void setDownloadTask(DownloadTask downTask) {
        this.downTask = downTask;
    }

    public void init(Map<String, String> configMap) {
    }

    public abstract Set<String> listBuckets();

    public List<BucketMessage> listBucketsMessage() {
        return null;

    }

    public abstract int upload(String dir, DtoFile tFile);

    public int backUpFile(DtoFile tFile) {
        return 0;
    }

    public int upload(byte[] srcData, DtoFile tFile) {
        return -1;
    }

    public boolean doesDirExistObj(String dirPath) {
        return true;
    }


    public abstract int upload(ObjectDescriptor srcDesc, String targetDir, DtoFile tFile);

    public abstract ObjectDescriptor getSourceDescriptor(String dir, DtoFile tFile);

    public abstract int download(String srcFile, String dstDir);

    public abstract int delete(String filePath);

    public int download(DtoDir dtoDir, DtoFile dtoFile, boolean continueFlag, FtpFile file) {
        return 0;
    }

    public int blockDownload(DtoDir dtoDir, DtoFile dtoFile, boolean flag, FtpFile file) {
        return 0;
    }

    /**
     * Treats a directory like any other path and hands it to delete; back ends with real
     * directories can override it.
     */
    public int deleteDirectory(String dir) {
        return delete(dir);
    }

    public int revertFile(String localPath, String destPath) {
        return 0;
    }

    public DtoDir getFileListByPage(String bucket, String prefix, String marker) {
        return null;
    }

    public String getNextMarker() {
        return null;
    }

    /**
     * Maps a target path back to its source through the rule's source-to-target map. Each entry
     * whose target, with one trailing separator trimmed, occurs in destPath appends "#&#" plus the
     * source, and a source ending in a separator also gets the rest of destPath after the target's
     * length. E.g. "/src/" to "bkt:/dst/" with "bkt:/dst/a/b.txt" gives "/src/a/b.txt".
     */
    public String getSourceFilePath(String destPath) {
        String sourceSplit = null;
        StringBuilder dirPath = new StringBuilder();
        for (Map.Entry<String, String> dirEntry : syncTask.getRule().getConfigDirMap().entrySet()) {
            String key = dirEntry.getKey();
            String tempKey = key;
            String value = dirEntry.getValue();
            if (key.contains("\\"))
                sourceSplit = "\\";
            else if (key.contains("/")) {
                sourceSplit = "/";
            }
            if ((key.endsWith("\\") || key.endsWith("/")) && key.length() > 1)
                key = key.substring(0, key.length() - 1);
            if ((value.endsWith("\\") || value.endsWith("/")) && value.length() > 1) {
                value = value.substring(0, value.length() - 1);
            }
            if (destPath.contains(value)) {
                if (tempKey.endsWith("\\") || tempKey.endsWith("/")) {
                    dirPath.append("#&#").append(key).append(destPath.substring(value.length()));
                } else {
                    dirPath.append("#&#").append(key);
                }
            }
        }
        // Drops only the first "#&#"; with several matching entries the later sources stay joined
        // by it.
        dirPath = new StringBuilder(dirPath.substring(3));
        // sourceSplit comes from the last entry whose source holds a separator, a backslash
        // winning within one key; for a source such as C:\src\ every "/" in the result becomes a
        // backslash.
        if (!"/".equals(sourceSplit))
            dirPath = new StringBuilder(dirPath.toString().replace("/", sourceSplit));
        return dirPath.toString();
    }

    /**
     * Rebuilds a source path under the target: postfix is path with its leading dir cut off by
     * length, so path must start with dir. E.g. dir "/data", val "bkt:/backup", path "/data/sub",
     * filename "a.txt" gives "bkt:/backup/sub/a.txt". If dir or path names an existing local file,
     * it is first cut to its parent folder at the platform separator.
     */
    public String getDestFilePath(String dir, String val, String path, String filename) {
        if (new File(dir).isFile()) {
            dir = dir.substring(0, dir.lastIndexOf(File.separator));
        }
        if (new File(path).isFile()) {
            path = path.substring(0, path.lastIndexOf(File.separator));
        }

        String prefix = val.replace("\\", "/");
        String postfix = path.substring(dir.length()).replace("\\", "/");
        String dest = prefix + postfix;

        // When path equals dir the postfix is empty, giving the prefix plus "/", which the trim
        // below removes again.
        if (!prefix.endsWith("/") && !postfix.startsWith("/")) {
            dest = prefix + "/" + postfix;
        }
        if (filename != null && !filename.isEmpty()) {
            dest = dest + "/" + filename;
        }

        dest = dest.replace("\\", "/");

        if (dest.endsWith("/")) {
            dest = dest.substring(0, dest.length() - 1);
        }

        return processTargetPath(dest);
    }

    /**
     * Same steps as the four-argument overload, with dir and the target prefix taken from one
     * source-to-target map entry.
     */
    public String getDestFilePath(Map.Entry<String, String> sourceEntry, String path,
            String filename) {
        String dir = sourceEntry.getKey();
        if (new File(dir).isFile()) {
            dir = dir.substring(0, dir.lastIndexOf(File.separator));
        }
        if (new File(path).isFile()) {
            path = path.substring(0, path.lastIndexOf(File.separator));
        }

        String prefix = sourceEntry.getValue().replace("\\", "/");
        String postfix = path.substring(dir.length()).replace("\\", "/");
        String dest = prefix + postfix;

        if (!prefix.endsWith("/") && !postfix.startsWith("/")) {
            dest = prefix + "/" + postfix;
        }
        if (filename != null && !filename.isEmpty()) {
            dest = dest + "/" + filename;
        }

        dest = dest.replace("\\", "/");

        if (dest.endsWith("/")) {
            dest = dest.substring(0, dest.length() - 1);
        }

        return processTargetPath(dest);
    }

    /**
     * Joins with one slash unless dir already ends in one: ("bkt:/a", "x") and ("bkt:/a/", "x")
     * both give "bkt:/a/x".
     */
    public String getDestFilePath(String dir, String filename) {
        String path = "";
        if (dir.endsWith("/")) {
            path = dir + filename;
        } else {
            path = dir + "/" + filename;
        }

        return processTargetPath(path);
    }

    /**
     * Changes the case only from the first colon on, keeping the bucket name as written; upper
     * wins if both flags are set. E.g. lower on "MyBkt:/Dir/F.txt" gives "MyBkt:/dir/f.txt". A
     * colon at index 0 or 1 counts as part of the path, so the whole string is cased.
     */
    public String processTargetPath(String targetPath) {
        if (!isLowerTargetName() && !isUpperTargetName()) {
            return targetPath;
        }

        if (targetPath == null || targetPath.equals("") || targetPath.equals("/")) {
            return targetPath;
        }

        String bucketName = "", path = "";
        int tempPos = targetPath.indexOf(DataOperator.BUCKET_SPERATOR);
        if (tempPos > 1) {
            bucketName = targetPath.substring(0, tempPos);
            path = targetPath.substring(tempPos);
        } else {
            path = targetPath;
        }

        if (isUpperTargetName()) {
            path = path.toUpperCase();
        } else if (isLowerTargetName()) {
            path = path.toLowerCase();
        }

        return bucketName + path;
    }

    public DtoFile getRestoreObject(String key) {
        return null;
    }

    public DtoFile fileGet(String key) {
        return null;
    }

    public void getFileListByMarker(Map<String, DtoFile> map, String bucket, String prefix,
            String mark) {
    }

    /**
     * The one-argument form always scans recursively.
     */
    public int dirScanStart(String dir) {
        return dirScanStart(dir, true);
    }

    public abstract int dirScanStart(String dir, boolean recursively);

    /**
     * needGetFileAttr is kept in the field and stays in effect for later scans that do not pass
     * it.
     */
    public int dirScanStart(String dir, boolean recursively, boolean needGetFileAttr) {
        this.needGetFileAttr = needGetFileAttr;
        return dirScanStart(dir, recursively);
    }

    public int dirScanStart(String dir, boolean recursively, boolean needGetFileAttr,
            long stamp) {
        this.needGetFileAttr = needGetFileAttr;

        // A stamp of zero or less leaves any earlier archive filter as it was.
        if (stamp > 0) {
            archiveStamp = stamp;
            filterArchiveFlag = true;
        }

        return dirScanStart(dir, recursively);
    }

    public abstract boolean dirHasMore();

    public abstract List<DtoDir> dirGet();

    public abstract boolean doesSupportUserMeta(String path);

    public abstract boolean doesObjectExist(String path);

    public String getSupportBucket() {
        return null;
    }

    public void closeClient() {
        return;
    }

    /**
     * Sets the flag and stops the upload pool from taking new tasks; ExecutorService.shutdown lets
     * tasks already submitted finish.
     */
    public void shutdown() {
        shutdown = true;
        if (uploadService != null) {
            uploadService.shutdown();
        }
    }

    /**
     * toRun is ignored here, so both forms act the same unless a subclass overrides this one.
     */
    public void shutdown(boolean toRun) {
        shutdown();
    }

    public boolean isShutdown() {
        return shutdown;
    }

    public DtoDir listDirectory(String pathName, boolean onlyDir) {
        return null;
    }

    public FTPClient getFtp() {
        return null;
    }

    /**
     * Serializes source directory, file name, the current time as "dtime", and the file's mtime
     * and ctime, all as strings, into one JSON object with fastjson.
     */
    public String getArchiveStr(String dirPath, DtoFile tFile) {
        Map<String, String> archiveMap = new HashMap<>();
        archiveMap.put("srcPath", dirPath);
        archiveMap.put("fileName", tFile.getFilename());
        archiveMap.put("dtime", String.valueOf(Instant.now().toEpochMilli()));
        archiveMap.put("mtime", String.valueOf(tFile.getMtime()));
        archiveMap.put("ctime", String.valueOf(tFile.getCtime()));

        return JSONObject.toJSONString(archiveMap);
    }

    public int deleteBackupData(String suffix, String bucketName) {
        return 0;
    }

    public int restoreObject(String srcPath, int restoreType, int days) {
        return 0;
    }

    public void restoreObjectByPrefix(String bucket, String prefix, int restoreType,
            int days) {
    }

    public int modifyStorageType(String bucket, String key, String storageType) {
        return 0;
    }

    public boolean getBucketDirectColdAccess(String bucketName) {
        return false;
    }

    public LifecycleConfiguration getLifecycleConfig(String bucketName) {
        return null;
    }

    public int setBucketLifecycleConfiguration(String bucketName,
            LifecycleConfiguration lifecycleConfig) {
        return 0;
    }

    public List<LifecycleConfiguration.Rule> getBucketlifecycleRules(String bucketName) {
        return null;
    }

    public int addBucketLifecycleRule(String bucketName, LifecycleConfiguration.Rule rule) {
        return 0;
    }

    public int setDirectColdAccess(String bucketName, String status) {
        return 0;
    }

    public int deleteLifecycleRule(String bucketName, Map<String, String> ruleIds) {
        return 0;
    }

    public boolean restoreEndOrNo(String srcPath) {
        return false;
    }

    public AmazonS3 getClient() {
        return null;
    }

    public DtoFile getFileInfo(String file) {
        return null;
    }

    /**
     * Defaults to a normal dirGet; back ends can override it.
     */
    public List<DtoDir> dirGetOnly() {
        return dirGet();
    }

}
