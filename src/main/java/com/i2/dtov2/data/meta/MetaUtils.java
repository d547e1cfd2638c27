/*
 * Persists per-rule migration progress under Utils.getMetaPath()/<ruleUuid>/ as LZ4-framed text
 * files with one compact Gson JSON record per line. There is one file per kind (scan, tran, error,
 * objects, listing), plus numbered retry files in a retry subdirectory. Two concurrent in-memory
 * caches collect scan and tran entries between writes; writeScanFile and writeNeedTranFile remove
 * a rule's cached set and merge in the passed collection before writing it out. After scan, tran
 * and error writes, insertIntoDb may copy the file into MetaDao and delete it. Readers return
 * empty results when a file is absent, and getStartFlag and continueScanListing decide resume
 * behaviour from file existence alone.
 */
package com.i2.dtov2.data.meta;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.i2.dtov2.data.dao.MetaDao;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.RetryFile;
import com.i2.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.compress.compressors.lz4.FramedLZ4CompressorInputStream;
import org.apache.commons.compress.compressors.lz4.FramedLZ4CompressorOutputStream;
import org.apache.commons.io.FileUtils;

public class MetaUtils {
    /**
     * 迁移失败
     */
    public static final String FILE_TYPE_ERROR="error.dat";
    /**
     * 待传输
     */
    public static final String FILE_TYPE_TRAN="tran.dat";
    /**
     * 待扫描
     */
    public static final String FILE_TYPE_SCAN="scan.dat";
    /**
     * 海量小文件未上传完成对象
     */
    public static final String FILE_TYPE_OBJECTS="objects.dat";
    /**
     * 海量小文件未list完成对象
     */
    public static final String FILE_TYPE_LISTING="listing.dat";

    /**
     * Format pattern for one retry file; a suffix of 3 yields "retry_3.dat".
     */
    public static final String FILE_TYPE_RETRY = "retry_%d.dat";
    /**
     * Subdirectory under the rule's meta directory that holds all numbered retry files, so they
     * can be cleared together.
     */
    public static final String DIR_NAME_RETRY = "retry";

    /**
     * 缓存扫描进来的待传输文件
     */
    private static final ConcurrentHashMap<String, Set<ScanFile>> SCAN_FILES_CACHE = new ConcurrentHashMap<>();

    /**
     * 缓存待传输文件
     */
    private static final ConcurrentHashMap<String,Set<I2DtoFileStatus>> TRAN_FILES_CACHE = new ConcurrentHashMap<>();

    /**
     * HTML escaping is off, so characters such as <, > and & in paths are written literally.
     * Gson's compact output escapes newlines inside strings, which keeps each record on exactly
     * one line and lets readers parse per line.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * A null marker is stored as "", so every cached ScanFile carries a non-null marker. The entry
     * stays in the rule's set until writeScanFile removes that set.
     */
    public static void addScanningFileToCache(String ruleUuid, I2DtoFileStatus fileStatus,String marker){
        marker = marker == null ? "" : marker;
        ScanFile scanFile = new ScanFile(fileStatus,marker);
        // The add runs inside compute, so it cannot land in a set that a writer has already
        // taken out of the map; the first add for a rule creates the set.
        SCAN_FILES_CACHE.compute(ruleUuid, (k, v) -> {
            Set<ScanFile> set = v == null ? ConcurrentHashMap.newKeySet() : v;
            set.add(scanFile);
            return set;
        });
    }

    /**
     * Collects tran entries per rule in a concurrent set until writeNeedTranFile removes the set
     * and writes it together with the passed statuses.
     */
    public static void addTranFileToCache(String ruleUuid, I2DtoFileStatus fileStatus){
        TRAN_FILES_CACHE.compute(ruleUuid, (k, v) -> {
            Set<I2DtoFileStatus> set = v == null ? ConcurrentHashMap.newKeySet() : v;
            set.add(fileStatus);
            return set;
        });
    }

    /**
     * Reads scan.dat back line by line in file order; when the file does not exist the result is
     * an empty list.
     */
    public static List<ScanFile> readScanFile(String ruleUuid) throws IOException {
        File file = new File(Utils.getMetaPath() + File.separator + ruleUuid + File.separator + FILE_TYPE_SCAN);
        List<ScanFile> files = new ArrayList<>();
        if (file.exists() && file.exists()){
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FramedLZ4CompressorInputStream(Files.newInputStream(file.toPath()))))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    files.add(GSON.fromJson(line, ScanFile.class));
                }
            }
        }
        return files;
    }

    /**
     * The remove takes the rule's cached set atomically, so scans added after it start a fresh set
     * and reach the next write instead of being lost. Unlike writeNeedTranFile, fileStatuses must
     * not be null here.
     */
    public static void writeScanFile(String ruleUuid,Collection<I2DtoFileStatus> fileStatuses) throws IOException {
        Set<ScanFile> fileSet = SCAN_FILES_CACHE.remove(ruleUuid);
        // Nothing was cached for the rule, so a plain set sized to the input is enough; it is used
        // only by this thread.
        if (fileSet == null){
            fileSet = new HashSet<>(fileStatuses.size());
        }
        for (I2DtoFileStatus fileStatus : fileStatuses) {
            // Statuses passed in directly get an empty marker, while cached entries keep the
            // marker given to addScanningFileToCache.
            fileSet.add(new ScanFile(fileStatus,""));
        }
        File file = new File(Utils.getMetaPath() + File.separator + ruleUuid + File.separator + FILE_TYPE_SCAN);
        // mkdirs creates the rule directory on the first write. Files.newOutputStream truncates an
        // existing file, so each call replaces the previous content entirely.
        file.getParentFile().mkdirs();
        // Closing the writer finishes the LZ4 frame. It must close before insertIntoDb reads the
        // file, or the stored copy would hold an incomplete frame.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FramedLZ4CompressorOutputStream(Files.newOutputStream(file.toPath()))))) {
            Iterator<ScanFile> iterator = fileSet.iterator();
            while (iterator.hasNext()){
                ScanFile scanFile = iterator.next();
                writer.write(GSON.toJson(scanFile));
                writer.newLine();
            }
        }
        //插入到DB
        insertIntoDb(file, ruleUuid, 1);
    }

    /**
     * A null collection becomes empty, so the file is still rewritten, possibly as an empty frame.
     * When a cached set exists, the caller's statuses are added into it and the merged set is
     * written; otherwise the caller's collection is written as is.
     */
    public static void writeNeedTranFile(String ruleUuid,Collection<I2DtoFileStatus> fileStatuses)throws IOException{
        fileStatuses = fileStatuses == null ? new ArrayList<>() : fileStatuses;
        Collection<I2DtoFileStatus> cache = TRAN_FILES_CACHE.remove(ruleUuid);
        if (cache == null) {
            cache = fileStatuses;
        } else {
            cache.addAll(fileStatuses);
        }
        File file = new File(Utils.getMetaPath() + File.separator + ruleUuid + File.separator + FILE_TYPE_TRAN);
        file.getParentFile().mkdirs();
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FramedLZ4CompressorOutputStream(Files.newOutputStream(file.toPath()))))) {
            Iterator<I2DtoFileStatus> iterator = cache.iterator();
            while (iterator.hasNext()){
                I2DtoFileStatus needScanFiles = iterator.next();
                writer.write(GSON.toJson(needScanFiles));
                writer.newLine();
            }
        }
        //插入到DB
        insertIntoDb(file, ruleUuid, 2);
    }

    /**
     * Same format as the tran write. A missing file yields an empty list, which is also the case
     * after insertIntoDb removed it in cluster mode.
     */
    public static List<I2DtoFileStatus> readNeedTranFile(String ruleUuid)throws IOException{
        File file = new File(Utils.getMetaPath() + File.separator + ruleUuid + File.separator + FILE_TYPE_TRAN);
        return readFileStatusFromFile(file);
    }

    /**
     * Error statuses bypass the caches; each call overwrites error.dat with exactly the given
     * collection and then stores it under type code 3.
     */
    public static void writeErrorFile(String ruleUuid,Collection<I2DtoFileStatus> fileStatuses)throws IOException{
        fileStatuses = fileStatuses == null ? new ArrayList<>() : fileStatuses;
        File file = new File(Utils.getMetaPath() + File.separator + ruleUuid + File.separator + FILE_TYPE_ERROR);
        file.getParentFile().mkdirs();
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FramedLZ4CompressorOutputStream(Files.newOutputStream(file.toPath()))))) {
            Iterator<I2DtoFileStatus> iterator = fileStatuses.iterator();
            while (iterator.hasNext()){
                I2DtoFileStatus needScanFiles = iterator.next();
                writer.write(GSON.toJson(needScanFiles));
                writer.newLine();
            }
        }
        //插入到DB
        insertIntoDb(file, ruleUuid, 3);
    }
    
    public static List<I2DtoFileStatus> readErrorFile(String ruleUuid) throws IOException{
        File file = new File(Utils.getMetaPath() + File.separator + ruleUuid + File.separator + FILE_TYPE_ERROR);
        return readFileStatusFromFile(file);
    }

    /**
     * Shared reader for tran and error files: each line becomes one I2DtoFileStatus, in the order
     * written.
     */
    private static List<I2DtoFileStatus> readFileStatusFromFile(File file) throws IOException {
        List<I2DtoFileStatus> res = new ArrayList<>();
        if (file.exists()){
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FramedLZ4CompressorInputStream(Files.newInputStream(file.toPath()))))) {
                String line;
                while ((line = reader.readLine()) != null){
                    res.add(GSON.fromJson(line,I2DtoFileStatus.class));
                }
            }
        }
        return res;
    }

    /**
     * 根据meta文件获取同步开始标识
     * 1:scan和tran文件均不存在
     * 2:存在scan或tran文件
     */
    public static int getStartFlag(String ruleId){
        File scanFile = new File(Utils.getMetaPath() + File.separator + ruleId + File.separator + FILE_TYPE_SCAN);
        File tranFile = new File(Utils.getMetaPath() + File.separator + ruleId + File.separator + FILE_TYPE_TRAN);
        // Either file alone is enough for 2; for example, with only tran.dat present the rule
        // resumes with flag 2.
        if (!scanFile.exists() && !tranFile.exists()){
            return 1;
        }else {
            return 2;
        }
    }

    /**
     * Deletes the whole rule directory, including the retry subdirectory and the listing files.
     * deleteQuietly suppresses failures, so nothing is reported if deletion fails.
     */
    public static void cleanupAllMetaFile(String ruleUuid){
        File file = new File(Utils.getMetaPath() + File.separator + ruleUuid);
        if (file.exists()){
            FileUtils.deleteQuietly(file);
        }
    }

    public static void cleanupTranMetaFile(String ruleUuid){
        cleanupMetaFile(ruleUuid,FILE_TYPE_TRAN);
    }

    public static void cleanupScanMetaFile(String ruleUuid){
        cleanupMetaFile(ruleUuid,FILE_TYPE_SCAN);
    }

    public static void cleanupErrorMetaFile(String ruleUuid){
        cleanupMetaFile(ruleUuid,FILE_TYPE_ERROR);
    }

    /**
     * fileType may contain a sub-path, as cleanupRetryFile passes "retry/retry_N.dat", which
     * resolves inside the rule directory.
     */
    private static void cleanupMetaFile(String ruleUuid,String fileType) {
        File file = new File(Utils.getMetaPath() + File.separator + ruleUuid + File.separator + fileType);
        if (file.exists()){
            FileUtils.deleteQuietly(file);
        }
    }

    /**
     * Both files are always rewritten, and an empty set produces a file that still exists. Each
     * string is JSON-quoted so that embedded line breaks cannot split a record. These files are
     * never passed to insertIntoDb, so they stay local.
     */
    public static void writeNeedScanListing(String ruleUuid, Set<String> needScanObjects,Set<String> needScanListing) throws IOException {
        File objectsFile = new File(Utils.getMetaPath() + File.separator + ruleUuid + File.separator + FILE_TYPE_OBJECTS);
        File listingFile = new File(Utils.getMetaPath() + File.separator + ruleUuid + File.separator + FILE_TYPE_LISTING);
        objectsFile.getParentFile().mkdirs();
        // Both files share the same parent, so this second mkdirs has nothing left to create.
        listingFile.getParentFile().mkdirs();
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FramedLZ4CompressorOutputStream(Files.newOutputStream(objectsFile.toPath()))))) {
            Iterator<String> iterator = needScanObjects.iterator();
            while (iterator.hasNext()) {
                String object = iterator.next();
                writer.write(GSON.toJson(object));
                writer.newLine();
            }
        }
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FramedLZ4CompressorOutputStream(Files.newOutputStream(listingFile.toPath()))))) {
            Iterator<String> iterator = needScanListing.iterator();
            while (iterator.hasNext()){
                String object = iterator.next();
                writer.write(GSON.toJson(object));
                writer.newLine();
            }
        }

    }

    /**
     * Fills the caller's sets instead of returning new ones, so existing contents are kept and
     * repeated strings collapse. A missing file leaves its set unchanged.
     */
    public static void readNeedScanListing(String ruleUuid, Set<String> needScanObjects,Set<String> needScanListing) throws IOException {
        File objectsFile = new File(Utils.getMetaPath() + File.separator + ruleUuid + File.separator + FILE_TYPE_OBJECTS);
        File listingFile = new File(Utils.getMetaPath() + File.separator + ruleUuid + File.separator + FILE_TYPE_LISTING);

        if (objectsFile.exists()){
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FramedLZ4CompressorInputStream(Files.newInputStream(objectsFile.toPath()))))) {
                String line;
                while ((line = reader.readLine()) != null){
                    needScanObjects.add(GSON.fromJson(line,String.class));
                }
            }
        }

        if (listingFile.exists()){
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FramedLZ4CompressorInputStream(Files.newInputStream(listingFile.toPath()))))){
                String line;
                while ((line = reader.readLine()) != null){
                    needScanListing.add(GSON.fromJson(line,String.class));
                }
            }
        }

    }

    /**
     * Existence alone decides: a present but empty objects.dat or listing.dat still makes this
     * return true.
     */
    public static boolean continueScanListing(String ruleUuid) {
        File objectsFile = new File(Utils.getMetaPath() + File.separator + ruleUuid + File.separator + FILE_TYPE_OBJECTS);
        File listingFile = new File(Utils.getMetaPath() + File.separator + ruleUuid + File.separator + FILE_TYPE_LISTING);
        if (!objectsFile.exists() && !listingFile.exists()){
            return false;
        }
        return true;
    }

    public static void cleanupListingMetaFile(String uuid) {
        cleanupMetaFile(uuid,FILE_TYPE_OBJECTS);
        cleanupMetaFile(uuid,FILE_TYPE_LISTING);
    }

    /**
     * Runs only when Utils.isCluster() is true; otherwise the local file stays and this does
     * nothing. The file must already be closed by the caller.
     */
    public static void insertIntoDb(File file, String ruleUuid, int type) throws IOException {
        if (Utils.isCluster()) {
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                // The whole file is read into memory in 1024-byte chunks. For example, a 3000-byte
                // file takes reads of 1024, 1024 and 952 bytes and encodes to 4000 Base64
                // characters.
                try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
                    int bufSize = 1024;
                    byte[] buffer = new byte[bufSize];
                    int len = 0;
                    while ((len = in.read(buffer, 0, bufSize)) != -1) {
                        bos.write(buffer, 0, len);
                    }
                    byte[] bytes = bos.toByteArray();
                    String encode = Base64.getEncoder().encodeToString(bytes);
                    // type is 1 for scan, 2 for tran and 3 for error, as passed by the three
                    // writers.
                    MetaDao.getInstance().insert(ruleUuid, type, encode);
                }
            }
            // Deletion follows the insert, so if the insert throws, the local file remains.
            // FileUtils.delete throws an IOException when deletion fails, unlike the deleteQuietly
            // used elsewhere.
            FileUtils.delete(file);
        }
    }

    /**
     * 写入重试文件
     * @param ruleUuid 规则ID
     * @param suffix 文件尾缀
     * @param retryFiles 所有文件
     * @throws IOException IOException
     */
    public static void writeRetryFile(String ruleUuid, int suffix, Collection<RetryFile> retryFiles) throws IOException{
        // A null collection still writes the file, leaving an empty retry file for this suffix.
        if (retryFiles == null) {
            retryFiles = new ArrayList<>();
        }
        // With suffix 2, the path is <meta>/<ruleUuid>/retry/retry_2.dat. Retry files are never
        // passed to insertIntoDb.
        String retryFilePath = Utils.getMetaPath() + File.separator + ruleUuid + File.separator + DIR_NAME_RETRY + File.separator + String.format(FILE_TYPE_RETRY, suffix);
        File file = new File(retryFilePath);
        file.getParentFile().mkdirs();
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FramedLZ4CompressorOutputStream(Files.newOutputStream(file.toPath()))))) {
            Iterator<RetryFile> iterator = retryFiles.iterator();
            while (iterator.hasNext()){
                RetryFile retryFile = iterator.next();
                writer.write(GSON.toJson(retryFile));
                writer.newLine();
            }
        }
    }

    /**
     * 读取重试文件
     * @param ruleUuid 规则ID
     * @param suffix 文件尾缀
     * @return 重试文件列表
     * @throws IOException IOException
     */
    public static Set<RetryFile> readRetryFile(String ruleUuid, int suffix) throws IOException {
        // Builds the same path as writeRetryFile, so the suffix must match the one used when
        // writing.
        String retryFilePath = Utils.getMetaPath() + File.separator + ruleUuid + File.separator + DIR_NAME_RETRY + File.separator + String.format(FILE_TYPE_RETRY, suffix);
        File file = new File(retryFilePath);
        // A missing file for this suffix gives an empty set rather than an error.
        Set<RetryFile> retryFiles = new HashSet<>();
        if (file.exists()){
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FramedLZ4CompressorInputStream(Files.newInputStream(file.toPath()))))) {
                String line;
                while ((line = reader.readLine()) != null){
                    retryFiles.add(GSON.fromJson(line,RetryFile.class));
                }
            }
        }
        return retryFiles;
    }

    /**
     * 清除重试元数据文件
     * @param ruleUuid 规则ID
     */
    public static void cleanupRetryFile(String ruleUuid, int suffix) {
        // Removes only the one numbered file; the retry directory and other suffixes stay in
        // place.
        cleanupMetaFile(ruleUuid, DIR_NAME_RETRY + File.separator + String.format(FILE_TYPE_RETRY, suffix));
    }

    /**
     * 清除所有重试元数据文件
     * @param ruleUuid 规则ID
     */
    public static void cleanupAllRetryFile(String ruleUuid){
        // Removes the retry directory with every numbered file in it, leaving the scan, tran and
        // error files untouched.
        File file = new File(Utils.getMetaPath() + File.separator + ruleUuid + File.separator + DIR_NAME_RETRY);
        if (file.exists()){
            FileUtils.deleteQuietly(file);
        }
    }

    /**
     * 获取重试文件所在文件夹路径
     * @param ruleUuid 规则ID
     * @return 文件夹路径
     */
    public static String getRetryFilePath(String ruleUuid){
        // Ends with a separator, so callers can append a retry file name directly.
        return Utils.getMetaPath() + File.separator + ruleUuid + File.separator + MetaUtils.DIR_NAME_RETRY + File.separator;
    }

    /**
     * Pairs a scanned status with the marker it was cached with. Gson writes both fields as the
     * keys "fileStatus" and "marker" and sets them reflectively when reading a line back.
     */
    public static class ScanFile{
        private I2DtoFileStatus fileStatus;
        private String marker;

        public ScanFile(I2DtoFileStatus fileStatus,String marker){
            this.fileStatus = fileStatus;
            this.marker = marker;
        }

        public I2DtoFileStatus getFileStatus() {
            return fileStatus;
        }

        public void setFileStatus(I2DtoFileStatus fileStatus) {
            this.fileStatus = fileStatus;
        }

        public String getMarker() {
            return marker;
        }

        public void setMarker(String marker) {
            this.marker = marker;
        }
    }
}
