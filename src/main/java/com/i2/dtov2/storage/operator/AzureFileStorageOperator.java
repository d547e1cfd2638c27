/*
 * Stores and lists files in an Azure file share, one share per bucket, through the storage SDK's
 * CloudFileClient. connect builds that client once and sets upload checksums on its default
 * options, and every other method resolves a share reference from it per call. Reads and listings
 * go through file or directory references whose properties must be fetched with downloadAttributes
 * before length, time, etag, content type or metadata can be read. Uploads create any missing
 * parent directories first, and a stream of unknown length goes through a temporary file.
 */
package com.i2.dtov2.storage.operator;

import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.microsoft.azure.storage.ResultContinuation;
import com.microsoft.azure.storage.ResultContinuationType;
import com.microsoft.azure.storage.ResultSegment;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.file.CloudFile;
import com.microsoft.azure.storage.file.CloudFileClient;
import com.microsoft.azure.storage.file.CloudFileDirectory;
import com.microsoft.azure.storage.file.FileRequestOptions;
import com.microsoft.azure.storage.file.ListFileItem;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Azure Files ("azure_file…"): buckets are shares and paths run from the share root; the client
 * is built as the v1 AzureFileOperator builds its own. A listing gives names only, so each listed
 * file's properties are read with one more request. Page markers are the service's opaque
 * continuation markers.
 */
public class AzureFileStorageOperator extends AbstractStorageOperator {
    private CloudFileClient client;

    public AzureFileStorageOperator(StorageConfig storageConfig) {
        super(storageConfig);
        connect();
    }

    /**
     * Content MD5 is sent and stored with every upload, as in v1.
     */
    @Override
    protected void connect() {
        super.connect();
        try {
            // Any failure while building the account or the client, such as bad settings, is
            // rethrown as IllegalStateException, so a constructed operator always has a client.
            client = AzureBlobStorageOperator.account(storageConfig).createCloudFileClient();
        } catch (Exception e) {
            throw new IllegalStateException("Invalid Azure File settings", e);
        }
        // These options belong to the client's defaults, so they apply to every request that
        // passes no options of its own, uploads included.
        FileRequestOptions options = client.getDefaultRequestOptions();
        options.setUseTransactionalContentMD5(true);
        options.setStoreFileContentMD5(true);
    }

    /**
     * The directory path, the share root for "" or "/".
     */
    private CloudFileDirectory directory(String bucket, String path) throws Exception {
        CloudFileDirectory root = client.getShareReference(bucket).getRootDirectoryReference();
        // Slashes are trimmed at both ends, so "/a/b/" becomes "a/b" and "/" becomes "", which
        // picks the root.
        String dir = StringUtils.strip(path, "/");
        return dir.isEmpty() ? root : root.getDirectoryReference(dir);
    }

    private CloudFile file(String bucket, String path) throws Exception {
        // The path is resolved from the share root as given, nested segments included, and no
        // request is made until the reference is used.
        return client.getShareReference(bucket).getRootDirectoryReference().getFileReference(path);
    }

    /**
     * The file with its properties and metadata read.
     */
    private CloudFile fileWithAttributes(String bucket, String path) throws Exception {
        CloudFile file = file(bucket, path);
        // This is a request to the service and fails with a StorageException when the file does
        // not exist.
        file.downloadAttributes();
        return file;
    }

    @Override
    protected String firstPageMarker(String startAfter) {
        // startAfter is not turned into a marker, so every listing starts at the beginning of the
        // directory.
        return null;
    }

    /**
     * With recursion every file below path comes in one page.
     */
    @Override
    protected Page listPage(String bucket, String path, boolean recursion, String marker) throws Exception {
        // Each entry's path is this prefix plus the item's own name, since the service lists names
        // relative to the directory.
        String prefix = dirPrefix(path);
        List<I2DtoFileStatus> entries = new ArrayList<>();
        if (recursion) {
            // The whole tree is read before returning, so the page is reported as the last one
            // whatever its size.
            listAll(directory(bucket, path), prefix, entries);
            return new Page(entries, false, null);
        }
        ResultSegment<ListFileItem> segment = directory(bucket, path).listFilesAndDirectoriesSegmented(MAX_KEYS,
                AzureBlobStorageOperator.continuation(marker, ResultContinuationType.FILE), null, null);
        for (ListFileItem item : segment.getResults()) {
            entries.add(status(item, prefix));
        }
        ResultContinuation next = segment.getContinuationToken();
        // A null continuation token means the service has nothing more, so no marker is handed on.
        return new Page(entries, next != null, next == null ? null : next.getNextMarker());
    }

    /**
     * Walks the tree depth first and adds only files; each directory adds its name and a slash to
     * the prefix, so with prefix "a/" the file c in subdirectory b is listed as "a/b/c".
     */
    private void listAll(CloudFileDirectory dir, String prefix, List<I2DtoFileStatus> entries) throws Exception {
        for (ListFileItem item : dir.listFilesAndDirectories()) {
            if (item instanceof CloudFileDirectory) {
                CloudFileDirectory sub = (CloudFileDirectory) item;
                listAll(sub, prefix + sub.getName() + "/", entries);
            } else {
                entries.add(status(item, prefix));
            }
        }
    }

    private static I2DtoFileStatus status(ListFileItem item, String prefix) throws StorageException {
        if (item instanceof CloudFileDirectory) {
            // A directory is listed with a trailing slash, zero length, zero time and no etag.
            return objectStatus(prefix + ((CloudFileDirectory) item).getName() + "/", 0, 0, null);
        }
        CloudFile file = (CloudFile) item;
        // A listing gives names only, so this costs one extra request per listed file.
        file.downloadAttributes();
        return status(file, prefix + file.getName());
    }

    private static I2DtoFileStatus status(CloudFile file, String path) {
        return objectStatus(path, file.getProperties().getLength(), file.getProperties().getLastModified().getTime(),
                file.getProperties().getEtag());
    }

    @Override
    protected I2DtoFileStatus stat(String bucket, String path, boolean isReady) throws Exception {
        CloudFile file = file(bucket, path);
        try {
            file.downloadAttributes();
        } catch (StorageException e) {
            // Only a missing file counts as absent; any other status is rethrown.
            if (e.getHttpStatusCode() == 404) {
                return null;
            }
            throw e;
        }
        return status(file, path);
    }

    @Override
    public OpenRes open(String bucketName, String path) throws Exception {
        // Attributes are read first so the metadata, content type and length passed to OpenRes are
        // filled in.
        CloudFile file = fileWithAttributes(bucketName, path);
        return new OpenRes(file.openRead(), file.getMetadata(), file.getProperties().getContentType(), file.getProperties().getLength());
    }

    /**
     * Creates missing parent directories first. A file needs its length when it is created, so a
     * stream of unknown length is staged in a temporary file.
     */
    @Override
    protected void put(InputStream in, String bucket, String key, long length, Map<String, String> metaData) throws Exception {
        if (key.contains("/")) {
            // Only the part before the last slash is created, so "a/b/c.txt" makes "a" then "a/b".
            makeDirs(bucket, key.substring(0, key.lastIndexOf('/')));
        }
        CloudFile file = file(bucket, key);
        file.getProperties().setContentType(StorageOperator.getContentType(key));
        // The metadata is copied into a new map before it is set on the file.
        file.setMetadata(new HashMap<>(metaData));
        if (length >= 0) {
            file.upload(in, length);
            return;
        }
        Path staged = Files.createTempFile("azure-file", null);
        try {
            // createTempFile has already made an empty file, so without REPLACE_EXISTING the copy
            // would fail because the target exists.
            Files.copy(in, staged, StandardCopyOption.REPLACE_EXISTING);
            file.uploadFromFile(staged.toString());
        } finally {
            // The staged file is removed whether or not the upload succeeded.
            Files.deleteIfExists(staged);
        }
    }

    private void makeDirs(String bucket, String path) throws Exception {
        CloudFileDirectory dir = client.getShareReference(bucket).getRootDirectoryReference();
        // StringUtils.split drops empty tokens, so leading, trailing or doubled slashes create no
        // empty directory names.
        for (String name : StringUtils.split(path, '/')) {
            dir = dir.getDirectoryReference(name);
            dir.createIfNotExists();
        }
    }

    /**
     * Creates the directory dirPath in the share targetBucket, with its parents.
     */
    @Override
    public void createEmptyDir(StorageConfig storageConfig, String srcBucket, String targetBucket, String dirPath) throws Exception {
        makeDirs(targetBucket, dirPath);
    }

    @Override
    public Set<String> listBuckets() {
        // A TreeSet returns the share names sorted and without duplicates.
        Set<String> shares = new TreeSet<>();
        client.listShares().forEach(share -> shares.add(share.getName()));
        return shares;
    }

    @Override
    public String getUserMetaData(String bucket, String path, String metaKey) {
        // Returns null when the file has no entry for metaKey.
        return unchecked("metadata", bucket, path, () -> fileWithAttributes(bucket, path).getMetadata().get(metaKey));
    }

    @Override
    public void setUserMetaData(String bucket, String path, String metaKey, String metaValue) {
        unchecked("metadata", bucket, path, () -> {
            // The existing metadata is read first so it is uploaded again together with the new
            // entry.
            CloudFile file = fileWithAttributes(bucket, path);
            file.getMetadata().put(metaKey, metaValue);
            file.uploadMetadata();
            return null;
        });
    }

    @Override
    public String getContentType(String bucket, String path) {
        return unchecked("content type", bucket, path, () -> fileWithAttributes(bucket, path).getProperties().getContentType());
    }
}
