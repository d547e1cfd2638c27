/*
 * Reads and writes Baidu BOS objects with a BosClient that connect builds from the config's keys
 * and endpoint. Listings page through ListObjects with the service's own markers, and folders show
 * up as common prefixes only when the listing is not recursive. Uploads hand uploadInParts a
 * PartUploader whose callbacks all share one ObjectMetadata, so a single put and a multipart
 * upload give the object the same content type and user metadata. Changing metadata copies the
 * object onto itself, and close shuts the client down after the base class closes.
 */
package com.i2.dtov2.storage.operator;

import com.baidubce.BceServiceException;
import com.baidubce.auth.DefaultBceCredentials;
import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.BosClientConfiguration;
import com.baidubce.services.bos.model.AbortMultipartUploadRequest;
import com.baidubce.services.bos.model.BosObject;
import com.baidubce.services.bos.model.BosObjectSummary;
import com.baidubce.services.bos.model.CompleteMultipartUploadRequest;
import com.baidubce.services.bos.model.CopyObjectRequest;
import com.baidubce.services.bos.model.InitiateMultipartUploadRequest;
import com.baidubce.services.bos.model.ListObjectsRequest;
import com.baidubce.services.bos.model.ListObjectsResponse;
import com.baidubce.services.bos.model.ObjectMetadata;
import com.baidubce.services.bos.model.PartETag;
import com.baidubce.services.bos.model.UploadPartRequest;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.rule.StorageConfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Baidu BOS ("bos…"), with a client built as the v1 BosOperator builds its own.
 */
public class BosStorageOperator extends AbstractStorageOperator {
    private BosClient bosClient;

    public BosStorageOperator(StorageConfig storageConfig) {
        super(storageConfig);
        connect();
    }

    @Override
    protected void connect() {
        super.connect();
        BosClientConfiguration config = new BosClientConfiguration();
        config.setCredentials(new DefaultBceCredentials(storageConfig.getAccesskey(), storageConfig.getSecretkey()));
        config.setEndpoint(storageConfig.getEndpoint());
        // Path-style access puts the bucket in the request path rather than in the host name.
        config.setPathStyleAccessEnable(true);
        bosClient = new BosClient(config);
    }

    @Override
    protected Page listPage(String bucket, String path, boolean recursion, String marker) {
        String prefix = dirPrefix(path);
        ListObjectsRequest request = new ListObjectsRequest(bucket, prefix);
        // The marker is passed on unchanged, so a null marker starts at the first key.
        request.setMarker(marker);
        request.setMaxKeys(MAX_KEYS);
        if (!recursion) {
            // Without a delimiter the service returns every key below the prefix; with "/" it
            // folds deeper keys into common prefixes.
            request.setDelimiter("/");
        }
        ListObjectsResponse listing = bosClient.listObjects(request);
        List<I2DtoFileStatus> entries = new ArrayList<>();
        for (BosObjectSummary summary : listing.getContents()) {
            // A key equal to the prefix is the directory's own placeholder object, for example
            // "a/" when listing "a", so it is left out.
            if (!summary.getKey().equals(prefix)) {
                entries.add(objectStatus(summary.getKey(), summary.getSize(), summary.getLastModified().getTime(), summary.getETag()));
            }
        }
        if (!recursion) {
            for (String dir : listing.getCommonPrefixes()) {
                // Common prefixes become directory entries with zero length, zero time and no
                // etag.
                entries.add(objectStatus(dir, 0, 0, null));
            }
        }
        // The page hands on the response's truncation flag and next marker as they come.
        return new Page(entries, listing.isTruncated(), listing.getNextMarker());
    }

    @Override
    protected I2DtoFileStatus stat(String bucket, String path, boolean isReady) {
        try {
            ObjectMetadata meta = bosClient.getObjectMetadata(bucket, path);
            return objectStatus(path, meta.getContentLength(), meta.getLastModified().getTime(), meta.getETag());
        } catch (BceServiceException e) {
            // Only a missing object counts as absent; other service errors are rethrown.
            if (e.getStatusCode() == 404) {
                return null;
            }
            throw e;
        }
    }

    @Override
    public OpenRes open(String bucketName, String path) {
        BosObject object = bosClient.getObject(bucketName, path);
        ObjectMetadata meta = object.getObjectMetadata();
        return new OpenRes(object.getObjectContent(), meta.getUserMetadata(), meta.getContentType(), meta.getContentLength());
    }

    @Override
    protected void put(InputStream in, String bucket, String key, long length, Map<String, String> metaData) throws Exception {
        ObjectMetadata meta = new ObjectMetadata();
        // The same meta object is used by every callback below, so user metadata and content type
        // reach both the single and the multipart upload.
        meta.setUserMetadata(metaData);
        meta.setContentType(StorageOperator.getContentType(key));
        uploadInParts(in, new PartUploader<PartETag>() {
            @Override
            public void putWhole(byte[] data) {
                // The length is taken from the bytes actually buffered for a single upload.
                meta.setContentLength(data.length);
                bosClient.putObject(bucket, key, new ByteArrayInputStream(data), meta);
            }

            @Override
            public String initiate() {
                InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(bucket, key);
                // The metadata is given when the multipart upload starts, because that is where a
                // multipart object gets it.
                request.setObjectMetadata(meta);
                return bosClient.initiateMultipartUpload(request).getUploadId();
            }

            @Override
            public PartETag uploadPart(String uploadId, int partNumber, byte[] data) {
                // Each part is sent from its own buffer with its length, and the part's etag is
                // returned for the later complete call.
                return bosClient.uploadPart(new UploadPartRequest(bucket, key, uploadId, partNumber, data.length,
                        new ByteArrayInputStream(data))).getPartETag();
            }

            @Override
            public void complete(String uploadId, List<PartETag> parts) {
                bosClient.completeMultipartUpload(new CompleteMultipartUploadRequest(bucket, key, uploadId, parts));
            }

            @Override
            public void abort(String uploadId) {
                bosClient.abortMultipartUpload(new AbortMultipartUploadRequest(bucket, key, uploadId));
            }
        });
    }

    @Override
    public String getUserMetaData(String bucket, String path, String metaKey) {
        // One metadata request; returns null when metaKey is not among the user metadata.
        return bosClient.getObjectMetadata(bucket, path).getUserMetadata().get(metaKey);
    }

    /**
     * Copies the object onto itself with the added metadata.
     */
    @Override
    public void setUserMetaData(String bucket, String path, String metaKey, String metaValue) {
        // The current metadata is fetched first so the copy keeps the existing entries and the
        // content type along with the new one.
        ObjectMetadata meta = bosClient.getObjectMetadata(bucket, path);
        meta.addUserMetadata(metaKey, metaValue);
        CopyObjectRequest request = new CopyObjectRequest(bucket, path, bucket, path);
        request.setNewObjectMetadata(meta);
        bosClient.copyObject(request);
    }

    @Override
    public String getContentType(String bucket, String path) {
        return bosClient.getObjectMetadata(bucket, path).getContentType();
    }

    @Override
    public void close() {
        super.close();
        // The base class is closed before the client is shut down.
        bosClient.shutdown();
    }
}
