/*
 * Adapts a Swift account to AbstractStorageOperator. connect builds the account, object() gives
 * the handle for a container and name, and the read, write and metadata methods all go through
 * such handles. listPage pages by name markers because the listing carries no truncation flag, and
 * metadata is written as a separate post after the content.
 */
package com.i2.dtov2.storage.operator;

import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.rule.StorageConfig;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.javaswift.joss.client.factory.AccountConfig;
import org.javaswift.joss.client.factory.AccountFactory;
import org.javaswift.joss.client.factory.AuthenticationMethod;
import org.javaswift.joss.instructions.UploadInstructions;
import org.javaswift.joss.model.Account;
import org.javaswift.joss.model.DirectoryOrObject;
import org.javaswift.joss.model.StoredObject;

/**
 * OpenStack Swift ("swift…"): buckets are containers; the account is built as the v1
 * SwiftOperator builds its own (basic authentication, user name and password as the keys).
 */
public class SwiftStorageOperator extends AbstractStorageOperator {
    /**
     * Built in connect and shared by every call.
     */
    private Account account;

    public SwiftStorageOperator(StorageConfig storageConfig) {
        super(storageConfig);
        connect();
    }

    @Override
    protected void connect() {
        super.connect();
        AccountConfig config = new AccountConfig();
        config.setUsername(storageConfig.getAccesskey());
        config.setPassword(storageConfig.getSecretkey());
        config.setAuthUrl(storageConfig.getEndpoint());
        config.setAuthenticationMethod(AuthenticationMethod.BASIC);
        // Certificate checks are turned off when sslVerify is false.
        config.setDisableSslValidation(!sslVerify());
        account = new AccountFactory(config).createAccount();
    }

    private StoredObject object(String bucket, String path) {
        return account.getContainer(bucket).getObject(path);
    }

    /**
     * A full page may have more behind it, listed after its last name. A large object (its HEAD
     * carries X-Object-Manifest) written by the v1 SwiftOperator keeps its segments under
     * "&lt;name&gt;/": without recursion that is no directory, and the object is listed once, as a file.
     */
    @Override
    protected Page listPage(String bucket, String path, boolean recursion, String marker) {
        String prefix = dirPrefix(path);
        // A null delimiter lists everything below the prefix; '/' lists one level, returning
        // subdirectories as entries that are not objects.
        Collection<DirectoryOrObject> listing = account.getContainer(bucket)
                .listDirectory(prefix, recursion ? null : '/', marker, MAX_KEYS);
        List<I2DtoFileStatus> entries = new ArrayList<>();
        String last = null;
        for (DirectoryOrObject item : listing) {
            // last follows every item, skipped ones included, so the next page starts after the
            // whole of this one.
            last = item.getName();
            if (!item.isObject()) {
                // The directory name without its trailing "/" is the possible large-object name;
                // checking it costs a request per directory entry.
                StoredObject manifest = object(bucket, StringUtils.removeEnd(item.getName(), "/"));
                if (!manifest.exists() || manifest.getManifest() == null) {
                    entries.add(objectStatus(item.getName(), 0, 0, null));
                }
            } else if (!item.getName().equals(prefix)) {
                StoredObject object = item.getAsObject();
                entries.add(objectStatus(item.getName(), object.getContentLength(), object.getLastModifiedAsDate().getTime(), object.getEtag()));
            }
        }
        // A page of exactly MAX_KEYS counts as truncated: if the container holds exactly that
        // many, one more request with last as the marker returns nothing and ends the listing.
        return new Page(entries, listing.size() == MAX_KEYS, last);
    }

    @Override
    protected I2DtoFileStatus stat(String bucket, String path, boolean isReady) {
        StoredObject object = object(bucket, path);
        // A missing object gives null instead of an error.
        if (!object.exists()) {
            return null;
        }
        return objectStatus(path, object.getContentLength(), object.getLastModifiedAsDate().getTime(), object.getEtag());
    }

    @Override
    public OpenRes open(String bucketName, String path) {
        StoredObject object = object(bucketName, path);
        Map<String, String> meta = new HashMap<>();
        // Metadata values are turned into strings for OpenRes.
        object.getMetadata().forEach((key, value) -> meta.put(key, String.valueOf(value)));
        return new OpenRes(object.downloadObjectAsInputStream(), meta, object.getContentType(), object.getContentLength());
    }

    /**
     * One upload, chunked when the length is not known; metadata is posted after it.
     */
    @Override
    protected void put(InputStream in, String bucket, String key, long length, Map<String, String> metaData) {
        StoredObject object = object(bucket, key);
        // A negative length means unknown: -1 sends the content chunked, while 0 or more sends it
        // with that length.
        UploadInstructions instructions = length >= 0 ? new UploadInstructions(in, length) : new UploadInstructions(in);
        object.uploadObject(instructions.setContentType(StorageOperator.getContentType(key)));
        // Skipped for an empty map; metaData must not be null.
        if (!metaData.isEmpty()) {
            object.setMetadata(new HashMap<>(metaData));
        }
    }

    @Override
    public String getUserMetaData(String bucket, String path, String metaKey) {
        Object value = object(bucket, path).getMetadata(metaKey);
        // null when the key is absent.
        return value == null ? null : value.toString();
    }

    /**
     * Posts the object's metadata again with the added key.
     */
    @Override
    public void setUserMetaData(String bucket, String path, String metaKey, String metaValue) {
        StoredObject object = object(bucket, path);
        // Swift replaces an object's whole metadata on a post, so the present entries are copied
        // in first to keep them.
        Map<String, Object> meta = new HashMap<>(object.getMetadata());
        meta.put(metaKey, metaValue);
        object.setMetadata(meta);
    }

    @Override
    public String getContentType(String bucket, String path) {
        return object(bucket, path).getContentType();
    }
}
