/*
 * Maps the three base-class primitives onto the Azure storage SDK: listPage walks segmented blob
 * listings, stat and open read blob attributes, and put uploads a block blob, all through one
 * CloudBlobClient built in connect beside the v1 operator. A continuation marker cannot be made
 * from a key, so a resumed listFiles scan starts from the first page and relies on the base class
 * to skip entries up to the resume key. The metadata and content-type calls read attributes first
 * and report failures unchecked.
 */
package com.i2.dtov2.storage.operator;

import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.ResultContinuation;
import com.microsoft.azure.storage.ResultContinuationType;
import com.microsoft.azure.storage.ResultSegment;
import com.microsoft.azure.storage.RetryExponentialRetry;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.StorageLocation;
import com.microsoft.azure.storage.blob.BlobListingDetails;
import com.microsoft.azure.storage.blob.BlobProperties;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlobDirectory;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.blob.ListBlobItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Azure Blob storage ("azure_blob…"): buckets are containers, the access key is the account
 * name and the endpoint its suffix; the client is built as the v1 AzureBlobOperator builds its
 * own. Page markers are the service's opaque continuation markers.
 */
public class AzureBlobStorageOperator extends AbstractStorageOperator {
    /**
     * Set in connect, which both the constructor and init call; every call below goes through it.
     */
    private CloudBlobClient client;

    public AzureBlobStorageOperator(StorageConfig storageConfig) {
        super(storageConfig);
        // Runs after super returns, so the subclass is fully constructed when connect overrides
        // the base behaviour.
        connect();
    }

    /**
     * The v1 connection string: https, account name and key, endpoint suffix.
     */
    static CloudStorageAccount account(StorageConfig config) throws Exception {
        // A malformed string makes parse throw, which connect turns into an IllegalStateException.
        return CloudStorageAccount.parse("DefaultEndpointsProtocol=https;AccountName=" + config.getAccesskey()
                + ";AccountKey=" + config.getSecretkey() + ";EndpointSuffix=" + config.getEndpoint());
    }

    /**
     * A continuation token from a page marker, null for none.
     */
    static ResultContinuation continuation(String marker, ResultContinuationType type) {
        // No marker means the first segment.
        if (marker == null) {
            return null;
        }
        ResultContinuation token = new ResultContinuation();
        token.setNextMarker(marker);
        // A page keeps only the marker text, so type and location are filled in again for each
        // request; listPage passes BLOB.
        token.setContinuationType(type);
        token.setTargetLocation(StorageLocation.PRIMARY);
        return token;
    }

    /**
     * Blobs up to one part go in a single put; retries back off exponentially, as in v1.
     */
    @Override
    protected void connect() {
        super.connect();
        try {
            client = account(storageConfig).createCloudBlobClient();
        } catch (Exception e) {
            throw new IllegalStateException("Invalid Azure Blob settings", e);
        }
        BlobRequestOptions options = new BlobRequestOptions();
        // With the default 5 MiB part size, a 3 MiB blob goes up in one request and a 12 MiB blob
        // in blocks.
        options.setSingleBlobPutThresholdInBytes(partSize());
        options.setRetryPolicyFactory(new RetryExponentialRetry(1000, 2000, 10000, 10));
        client.setDefaultRequestOptions(options);
    }

    private CloudBlockBlob blob(String bucket, String path) throws Exception {
        return client.getContainerReference(bucket).getBlockBlobReference(path);
    }

    /**
     * The blob with its properties and metadata read.
     */
    private CloudBlockBlob blobWithAttributes(String bucket, String path) throws Exception {
        CloudBlockBlob blob = blob(bucket, path);
        // downloadAttributes fills properties and metadata from the service; getMetadata and
        // getProperties rely on it.
        blob.downloadAttributes();
        return blob;
    }

    @Override
    protected String firstPageMarker(String startAfter) {
        // A resume key is not a continuation marker, so a resumed scan restarts and listFiles
        // skips the entries up to that key.
        return null;
    }

    @Override
    protected Page listPage(String bucket, String path, boolean recursion, String marker) throws Exception {
        String prefix = dirPrefix(path);
        CloudBlobContainer container = client.getContainerReference(bucket);
        // Without recursion the listing uses the "/" delimiter and returns virtual directories;
        // with it, every blob under the prefix is listed flat.
        ResultSegment<ListBlobItem> segment = container.listBlobsSegmented(prefix, recursion, EnumSet.noneOf(BlobListingDetails.class),
                MAX_KEYS, continuation(marker, ResultContinuationType.BLOB), null, null);
        List<I2DtoFileStatus> entries = new ArrayList<>();
        for (ListBlobItem item : segment.getResults()) {
            if (item instanceof CloudBlobDirectory) {
                // A directory prefix ends with "/", so objectStatus marks it a directory with
                // length and time 0.
                entries.add(objectStatus(((CloudBlobDirectory) item).getPrefix(), 0, 0, null));
            } else if (!((CloudBlob) item).getName().equals(prefix)) {
                entries.add(status((CloudBlob) item));
            }
        }
        ResultContinuation next = segment.getContinuationToken();
        // A non-null token means more segments follow; its marker becomes the page marker.
        return new Page(entries, next != null, next == null ? null : next.getNextMarker());
    }

    private static I2DtoFileStatus status(CloudBlob blob) {
        BlobProperties properties = blob.getProperties();
        return objectStatus(blob.getName(), properties.getLength(), properties.getLastModified().getTime(), properties.getEtag());
    }

    @Override
    protected I2DtoFileStatus stat(String bucket, String path, boolean isReady) throws Exception {
        CloudBlockBlob blob = blob(bucket, path);
        try {
            // A missing blob shows up only here, as a 404.
            blob.downloadAttributes();
        } catch (StorageException e) {
            if (e.getHttpStatusCode() == 404) {
                return null;
            }
            throw e;
        }
        return status(blob);
    }

    @Override
    public OpenRes open(String bucketName, String path) throws Exception {
        CloudBlockBlob blob = blobWithAttributes(bucketName, path);
        return new OpenRes(blob.openInputStream(), blob.getMetadata(), blob.getProperties().getContentType(), blob.getProperties().getLength());
    }

    @Override
    protected void put(InputStream in, String bucket, String key, long length, Map<String, String> metaData) throws Exception {
        CloudBlockBlob blob = blob(bucket, key);
        // The content type is derived from the key alone.
        blob.getProperties().setContentType(StorageOperator.getContentType(key));
        // Copied, so the blob does not hold on to the caller's map.
        blob.setMetadata(new HashMap<>(metaData));
        // length is -1 when write cannot know the size in advance.
        blob.upload(in, length);
    }

    @Override
    public Set<String> listBuckets() {
        // A TreeSet returns the container names sorted and without duplicates.
        Set<String> buckets = new TreeSet<>();
        client.listContainers().forEach(container -> buckets.add(container.getName()));
        return buckets;
    }

    @Override
    public String getUserMetaData(String bucket, String path, String metaKey) {
        return unchecked("metadata", bucket, path, () -> blobWithAttributes(bucket, path).getMetadata().get(metaKey));
    }

    @Override
    public void setUserMetaData(String bucket, String path, String metaKey, String metaValue) {
        unchecked("metadata", bucket, path, () -> {
            CloudBlockBlob blob = blobWithAttributes(bucket, path);
            // Existing metadata is read first and uploadMetadata sends the whole map, so the other
            // keys are kept.
            blob.getMetadata().put(metaKey, metaValue);
            blob.uploadMetadata();
            return null;
        });
    }

    @Override
    public String getContentType(String bucket, String path) {
        return unchecked("content type", bucket, path, () -> blobWithAttributes(bucket, path).getProperties().getContentType());
    }
}
