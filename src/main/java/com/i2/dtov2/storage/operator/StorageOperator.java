/*
 * Defines the contract every storage backend implements: listing buckets and objects, opening and
 * writing streams, per-object status, user metadata and ACL strings, plus request counters fed in
 * by the caller. The optional archive, storage-class and lifecycle operations, and both listing
 * loaders, throw UnsupportedOperationException by default, so a backend only overrides what it
 * supports. Reads return an OpenRes that holds the stream together with its metadata, content type
 * and size. A static helper guesses a MIME type from a path alone.
 */
package com.i2.dtov2.storage.operator;

import com.i2.dtov2.mode.BucketLifecycleRule;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.PageListFileRes;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.SyncPathMapper;
import com.i2.dtov2.mode.WriteParams;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.queue.QueueManager;
import com.i2.dtov2.storage.iterator.I2DtoIterator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.activation.MimetypesFileTypeMap;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public interface StorageOperator {
    void init(StorageConfig storageConfig) throws Exception;

    /**
     * 获取文件列表
     *
     * @param bucket
     * @param path
     * @param recursion
     * @return
     */
    default I2DtoIterator listFiles(String bucket, String path, boolean recursion) throws Exception {
        // Passes an empty marker, which per the four-argument form means the walk starts from the
        // beginning; recursion is passed through unchanged.
        return listFiles(bucket, path, recursion, "");
    }

    /**
     * @param bucket
     * @param path
     * @param recursion
     * @param marker    嵌套目录下,按照比较值(一般增加一个'/'来忽略不限层级目录下的文件或者目录本身),不指定从头开始遍历
     * @return
     * @throws Exception
     */
    I2DtoIterator listFiles(String bucket, String path, boolean recursion, String marker) throws Exception;

    Set<String> listBuckets();

    String getStorageUuid();

    void write(InputStream inputStream, String bucket, String path, long fileSize, Map<String, String> metaData, RuleStatus ruleStatus, WriteParams writeParams) throws Exception;

    default void write(InputStream inputStream, String bucket, String path, long fileSize, RuleStatus ruleStatus) throws Exception {
        // Fills in null metadata and a fresh WriteParams, so an implementation of the full write
        // must cope with a null metaData map when it is reached through this shortcut.
        write(inputStream, bucket, path, fileSize, null, ruleStatus, new WriteParams());
    }

    /**
     * Returns the opened stream bundled with its metadata, its content type and, when the backend
     * supplies it, its size; see OpenRes.
     */
    OpenRes open(String bucketName, String path) throws Exception;

    /**
     * 获取单个文件的描述信息
     *
     * @param bucket
     * @param path
     * @param isReady: 是否需要检查文件是否ready
     * @return
     */
    I2DtoFileStatus getFileStatus(String bucket, String path, boolean isReady);

    PageListFileRes listObjectByPage(String bucket, String prefix, String marker);

    List<String> getAllBucket();

    void deleteFile(String bucket, String path) throws Exception;

    boolean doesObjectExist(String bucket, String key);

    int revertFile(String bucket, String path, String versionId, String savePath, StorageOperator operatorV2);

    /**
     * 判断是否支持用户自定义元信息
     *
     * @return
     */
    boolean supportUserMetaData(String bucket);

    /**
     * 获取文件指定的用户自定义元数据
     *
     * @param bucket
     * @param path
     * @param metaKey
     * @return 没有返回null
     */
    String getUserMetaData(String bucket, String path, String metaKey);

    /**
     * 设置文件用户自定义元数据
     * @param bucket
     * @param path
     * @param metaKey
     * @param metaValue
     */
    void setUserMetaData(String bucket, String path, String metaKey, String metaValue);

    String getContentType(String bucket, String path);

    void createEmptyDir(StorageConfig storageConfig, String srcBucket, String targetBucket,String dirPath) throws Exception;

    /**
     * 释放连接池
     */
    void close();

    /**
     * 恢复归档存储的对象
     *
     * @param RestoreType 恢复类型
     * @param days        归档存储临时副本保存的天数
     */
    default int restoreObject(String bucket, String key, int RestoreType, int days) throws IOException {
        // This method and the capability methods after it throw UnsupportedOperationException
        // unless a backend overrides them, so a call to a backend without archive or lifecycle
        // support fails when it runs, not when it compiles.
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * 检查是否恢复完成
     */
    default boolean checkRestoreCompleted(String bucket, String key) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * 设置存储类型
     */
    default void setStorageClass(String bucket, String key, String targetType) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * 获取桶级别是否支持归档存储可读
     */
    default boolean getBucketDirectColdAccess(String bucketName) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * 设置桶是否支持归档存储可读
     */
    default void setBucketDirectColdAccess(String bucketName, boolean access) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * 获取桶的生命周期规则
     */
    default List<BucketLifecycleRule> getBucketLifecycleRules(String bucketName) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * 设置桶的生命周期规则
     */
    default void setBucketLifecycleRule(BucketLifecycleRule lifecycleRule, String bucketName, boolean createOrUpdate) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * 开启或关闭桶的生命周期规则
     */
    default void enableBucketLifecycleRule(String bucketName, List<String> ruleId, boolean enable) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * 删除桶的生命周期规则
     */
    default void deleteLifecycleRule(String bucketName, List<String> ruleId) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Immutable result of open: all four fields are final and are only set by the constructors.
     */
    class OpenRes {
        private final InputStream inputStream;
        private final Map<String, String> metaData;
        private final String contentType;
        private final long fileSize;

        public OpenRes(InputStream inputStream, Map<String, String> metaData, String contentType) {
            this.inputStream = inputStream;
            this.metaData = metaData;
            this.contentType = contentType;
            // The size is fixed at 0 here, so getFileSize returns 0 both for an empty object and
            // for one whose size was not given; use the four-argument constructor when the size is
            // known.
            this.fileSize = 0L;
        }

        // 指定文件大小
        public OpenRes(InputStream inputStream, Map<String, String> metaData, String contentType, long fileSize) {
            this.inputStream = inputStream;
            this.metaData = metaData;
            this.contentType = contentType;
            this.fileSize = fileSize;
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        public Map<String, String> getMetaData() {
            return metaData;
        }

        public String getContentType() {
            return contentType;
        }

        public  long getFileSize() {
            return fileSize;
        }
    }


    //将同步目录下的所有文件列表写到路径文件
    public default  void loadFileListing(String bucket, String path, SyncPathMapper pathMapper,  QueueManager queueManager,String taskUuid, RuleStatus ruleStatus, StorageOperator srcStorageOperator) {
        // Both listing loaders throw UnsupportedOperationException by default, so any backend used
        // as a listing source has to override them.
        throw new UnsupportedOperationException("Not supported");
    }
    // 获取指定目录下有的所有文件，并将文件信息封装到FileInfo对象，将FileInfo对象的hash值汇中到set集合中
    public default  Set<String> loadFileListing(String bucket, String path) {
        throw new UnsupportedOperationException("Not supported");
    }

    // 源文件状态
    public void setSrcFileStatus(I2DtoFileStatus srcFileStatus);

    public  void setQuestCount(AtomicLong questCount, AtomicLong questFailCount);

    //增加完成的请求数量计数
    public void increaseQuestCount();
    //增加失败的请求数量计数
    public void increaseQuestFailCount();

    //从log中获取目录或文件状态
    public I2DtoFileStatus getFileStatusFromLog(String key, SyncPathMapper pathMapper);

    public String getObjectAclString(String bucket, String key);

    public void setAclByObjectAclString(I2DtoFileStatus fileStatus, String bucket, String acl);

    public String getFileAclString(String bucket, String filePath);

    public void setAclByFileAclString(String bucket, String filePath, String aclString);

     /**
      * Derives a MIME type from the path's file name without reading the file. The fixed table for
      * rpm, crt and cer is tried first, then Files.probeContentType, then MimetypesFileTypeMap,
      * then a lowercase retry of both, with application/octet-stream as the last fallback, so the
      * result is never null or blank.
      */
     @NotNull
     static String getContentType(String path){
        String content = null;
        File f = new File(path);
        // With no dot, lastIndexOf gives -1 and +1 makes it 0, so the suffix is the whole name
        // (README gives README). A name ending in a dot gives an empty suffix, which skips the
        // table.
        String suffix = f.getName().substring(f.getName().lastIndexOf(".") + 1);
        try {
            if (!suffix.isEmpty()) {
                // The switch compares case-sensitively, so pkg.RPM misses the table, and the
                // lowercase retry below does not come back to it.
                switch (suffix) {
                    case "rpm":
                        // application/x-rpm:火狐浏览器默认的,但application/x-redhat-package-manager可以在谷歌、火狐两个浏览器都识别
                        content = "application/x-redhat-package-manager";
                        break;
                    case "crt":
                        content = "application/x-x509-ca-cert";
                        break;
                    case "cer":
                        content = "application/pkix-cert";
                        break;
                }
            }
            if (content == null) {
                // Any exception from probing lands in the empty catch. That keeps whatever content
                // was set so far and falls through to the blank check.
                content = Files.probeContentType(f.toPath());
                if (content == null) {
                    content = new MimetypesFileTypeMap().getContentType(f);
                }
            }
            // 未识别时按小写文件名重试
            if (content == null || content.equals("application/octet-stream")) {
                // MimetypesFileTypeMap answers application/octet-stream for names it does not
                // know, so this retry runs for that answer as well as for null. The whole path is
                // lowercased, so a/Photo.JPG becomes a/photo.jpg.
                f = new File(f.getPath().toLowerCase());
                content = Files.probeContentType(f.toPath());
                if (content == null) {
                    content = new MimetypesFileTypeMap().getContentType(f);
                }
            }
        } catch (Exception e) {
        }
        // Covers a null left by the lookups or by an exception, so the @NotNull promise holds.
        if(StringUtils.isBlank(content)){
            content = "application/octet-stream";
        }
        return content;
    }
}
