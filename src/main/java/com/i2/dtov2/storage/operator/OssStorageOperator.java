/*
 * Adapts an OSS client to the storage operator contract of AbstractStorageOperator. The
 * constructor builds the client; listPage, stat and open read objects; put writes them whole or in
 * parts through uploadInParts; and the metadata methods read or rewrite user metadata. Every
 * method shares the one client built in connect, which close shuts down after the superclass has
 * closed.
 */
package com.i2.dtov2.storage.operator;

import com.aliyun.oss.ClientBuilderConfiguration;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.OSSErrorCode;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.AbortMultipartUploadRequest;
import com.aliyun.oss.model.CompleteMultipartUploadRequest;
import com.aliyun.oss.model.CopyObjectRequest;
import com.aliyun.oss.model.InitiateMultipartUploadRequest;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PartETag;
import com.aliyun.oss.model.UploadPartRequest;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.rule.StorageConfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Aliyun OSS ("oss…"), with a client built as the v1 OssOperator builds its own.
 */
public class OssStorageOperator extends AbstractStorageOperator {
    /**
     * Set by connect and used by every call; close shuts it down.
     */
    private OSS ossClient;

    public OssStorageOperator(StorageConfig storageConfig) {
        super(storageConfig);
        // connect runs here, after the superclass constructor, because it reads storageConfig and
        // fills ossClient.
        connect();
    }

    /**
     * CNAME support is on for a blank endpoint or one ending with aliyuncs.com, as in v1.
     */
    @Override
    protected void connect() {
        super.connect();
        String endpoint = storageConfig.getEndpoint();
        ClientBuilderConfiguration conf = new ClientBuilderConfiguration();
        conf.setSupportCname(StringUtils.isBlank(endpoint) || endpoint.endsWith("aliyuncs.com"));
        // Certificate checking follows the superclass's sslVerify setting.
        conf.setVerifySSLEnable(sslVerify());
        ossClient = new OSSClientBuilder().build(endpoint, storageConfig.getAccesskey(), storageConfig.getSecretkey(), conf);
    }

    @Override
    protected Page listPage(String bucket, String path, boolean recursion, String marker) {
        // dirPrefix turns path into the listing prefix; an object whose key equals that prefix is
        // the directory's own object and is dropped below.
        String prefix = dirPrefix(path);
        // A null delimiter lists every key below the prefix, while "/" stops at the next level and
        // returns deeper levels as common prefixes; at most MAX_KEYS entries come back, continuing
        // after marker.
        ObjectListing listing = ossClient.listObjects(new ListObjectsRequest(bucket, prefix, marker, recursion ? null : "/", MAX_KEYS));
        List<I2DtoFileStatus> entries = new ArrayList<>();
        for (OSSObjectSummary summary : listing.getObjectSummaries()) {
            if (!summary.getKey().equals(prefix)) {
                entries.add(objectStatus(summary.getKey(), summary.getSize(), summary.getLastModified().getTime(), summary.getETag()));
            }
        }
        // Common prefixes are subdirectories; they carry size 0, time 0 and no ETag.
        for (String dir : listing.getCommonPrefixes()) {
            entries.add(objectStatus(dir, 0, 0, null));
        }
        // The truncation flag and next marker let the caller ask for the following page.
        return new Page(entries, listing.isTruncated(), listing.getNextMarker());
    }

    @Override
    protected I2DtoFileStatus stat(String bucket, String path, boolean isReady) {
        try {
            // A metadata request only; no content is read.
            ObjectMetadata meta = ossClient.getObjectMetadata(bucket, path);
            return objectStatus(path, meta.getContentLength(), meta.getLastModified().getTime(), meta.getETag());
        } catch (OSSException e) {
            // Only a missing key means no file; any other error, such as a denied request, goes to
            // the caller.
            if (OSSErrorCode.NO_SUCH_KEY.equals(e.getErrorCode())) {
                return null;
            }
            throw e;
        }
    }

    @Override
    public OpenRes open(String bucketName, String path) {
        // The caller owns the returned content stream and must close it to free the connection.
        OSSObject object = ossClient.getObject(bucketName, path);
        ObjectMetadata meta = object.getObjectMetadata();
        return new OpenRes(object.getObjectContent(), meta.getUserMetadata(), meta.getContentType(), meta.getContentLength());
    }

    @Override
    protected void put(InputStream in, String bucket, String key, long length, Map<String, String> metaData) throws Exception {
        // One metadata object serves both the single put and the multipart initiation, so both
        // carry the same user metadata and content type.
        ObjectMetadata meta = new ObjectMetadata();
        meta.setUserMetadata(metaData);
        meta.setContentType(StorageOperator.getContentType(key));
        // uploadInParts drives these callbacks: putWhole for data held in one buffer, or initiate,
        // one numbered uploadPart per part, complete with the collected part ETags, and abort with
        // the upload id.
        uploadInParts(in, new PartUploader<PartETag>() {
            @Override
            public void putWhole(byte[] data) {
                // The length is known here because the whole content is in the buffer.
                meta.setContentLength(data.length);
                ossClient.putObject(bucket, key, new ByteArrayInputStream(data), meta);
            }

            @Override
            public String initiate() {
                return ossClient.initiateMultipartUpload(new InitiateMultipartUploadRequest(bucket, key, meta)).getUploadId();
            }

            @Override
            public PartETag uploadPart(String uploadId, int partNumber, byte[] data) {
                return ossClient.uploadPart(new UploadPartRequest(bucket, key, uploadId, partNumber,
                        new ByteArrayInputStream(data), data.length)).getPartETag();
            }

            @Override
            public void complete(String uploadId, List<PartETag> parts) {
                ossClient.completeMultipartUpload(new CompleteMultipartUploadRequest(bucket, key, uploadId, parts));
            }

            @Override
            public void abort(String uploadId) {
                ossClient.abortMultipartUpload(new AbortMultipartUploadRequest(bucket, key, uploadId));
            }
        });
    }

    @Override
    public String getUserMetaData(String bucket, String path, String metaKey) {
        // One metadata request per call; null when the key is not in the user metadata.
        return ossClient.getObjectMetadata(bucket, path).getUserMetadata().get(metaKey);
    }

    /**
     * Copies the object onto itself with the added metadata.
     */
    @Override
    public void setUserMetaData(String bucket, String path, String metaKey, String metaValue) {
        // The fetched metadata holds the existing user entries and content type, so the copy keeps
        // them and only adds metaKey, overwriting any earlier value of it.
        ObjectMetadata meta = ossClient.getObjectMetadata(bucket, path);
        meta.addUserMetadata(metaKey, metaValue);
        CopyObjectRequest request = new CopyObjectRequest(bucket, path, bucket, path);
        request.setNewObjectMetadata(meta);
        ossClient.copyObject(request);
    }

    @Override
    public String getContentType(String bucket, String path) {
        return ossClient.getObjectMetadata(bucket, path).getContentType();
    }

    @Override
    public void close() {
        // The superclass closes first, then the client is shut down.
        super.close();
        ossClient.shutdown();
    }
}
