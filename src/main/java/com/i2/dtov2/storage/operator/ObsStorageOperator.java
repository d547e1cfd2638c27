/*
 * Stores objects in Huawei OBS through two clients: an ObsClient built in connect for listing,
 * reading, writing and object metadata, and the ObsOperator held in dataOperator for restore,
 * storage class, direct cold access and lifecycle rules. ObsOperator calls return an int code, and
 * check turns any code but 0 into an IllegalStateException. Listings and stat mark COLD objects
 * with whether their restore has completed, at the cost of one more request per such object.
 * Lifecycle updates read the bucket's whole configuration, change it in memory and write all of it
 * back.
 */
package com.i2.dtov2.storage.operator;

import com.i2.dto.sync.ObsOperator;
import com.i2.dtov2.mode.BucketLifecycleRule;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.obs.services.ObsClient;
import com.obs.services.ObsConfiguration;
import com.obs.services.exception.ObsException;
import com.obs.services.model.AbortMultipartUploadRequest;
import com.obs.services.model.CompleteMultipartUploadRequest;
import com.obs.services.model.InitiateMultipartUploadRequest;
import com.obs.services.model.LifecycleConfiguration;
import com.obs.services.model.ListObjectsRequest;
import com.obs.services.model.ObjectListing;
import com.obs.services.model.ObjectMetadata;
import com.obs.services.model.ObsObject;
import com.obs.services.model.PartEtag;
import com.obs.services.model.SetObjectMetadataRequest;
import com.obs.services.model.StorageClassEnum;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Huawei OBS ("obs…"). Restore, storage class, direct cold access and lifecycle rules go through
 * the v1 ObsOperator; listing, reading and writing use a client built the same way. A COLD object
 * whose restore has not finished is listed with thaw false.
 */
public class ObsStorageOperator extends AbstractStorageOperator {
    private static final Logger logger = LogManager.getLogger(ObsStorageOperator.class);

    private ObsClient obsClient;

    public ObsStorageOperator(StorageConfig storageConfig) {
        super(storageConfig);
        connect();
    }

    @Override
    protected void connect() {
        super.connect();
        ObsConfiguration config = new ObsConfiguration();
        config.setEndPoint(storageConfig.getEndpoint());
        // Certificate validation follows the operator's sslVerify setting.
        config.setValidateCertificate(sslVerify());
        obsClient = new ObsClient(storageConfig.getAccesskey(), storageConfig.getSecretkey(), config);
    }

    private ObsOperator obsOperator() {
        // The cast assumes dataOperator holds an ObsOperator; any other type fails here with
        // ClassCastException.
        return (ObsOperator) dataOperator;
    }

    @Override
    protected Page listPage(String bucket, String path, boolean recursion, String marker) {
        String prefix = dirPrefix(path);
        ListObjectsRequest request = new ListObjectsRequest(bucket);
        request.setPrefix(prefix);
        request.setMarker(marker);
        request.setMaxKeys(MAX_KEYS);
        // Without the delimiter no common prefixes come back, so the loop below adds directories
        // only for flat listings.
        if (!recursion) {
            request.setDelimiter("/");
        }
        ObjectListing listing = obsClient.listObjects(request);
        List<I2DtoFileStatus> entries = new ArrayList<>();
        for (ObsObject object : listing.getObjects()) {
            // A key equal to the prefix is the directory's own placeholder object and is skipped.
            if (!object.getObjectKey().equals(prefix)) {
                // Listed objects always get the thaw check, so each COLD object costs a
                // restore-status request.
                entries.add(status(bucket, object.getObjectKey(), object.getMetadata(), true));
            }
        }
        for (String dir : listing.getCommonPrefixes()) {
            entries.add(objectStatus(dir, 0, 0, null));
        }
        return new Page(entries, listing.isTruncated(), listing.getNextMarker());
    }

    private I2DtoFileStatus status(String bucket, String key, ObjectMetadata meta, boolean checkThaw) {
        I2DtoFileStatus status = objectStatus(key, meta.getContentLength(), meta.getLastModified().getTime(), meta.getEtag());
        if (checkThaw && StorageClassEnum.COLD.equals(meta.getObjectStorageClass())) {
            // thaw is only set for COLD objects when checkThaw is true; other objects keep the
            // value objectStatus gives them.
            status.setThaw(checkRestoreCompleted(bucket, key));
        }
        return status;
    }

    @Override
    protected I2DtoFileStatus stat(String bucket, String path, boolean isReady) {
        try {
            // isReady decides whether a COLD object's restore state is looked up.
            return status(bucket, path, obsClient.getObjectMetadata(bucket, path), isReady);
        } catch (ObsException e) {
            // Only a missing object counts as absent; other errors are rethrown.
            if (e.getResponseCode() == 404) {
                return null;
            }
            throw e;
        }
    }

    @Override
    public OpenRes open(String bucketName, String path) {
        ObsObject object = obsClient.getObject(bucketName, path);
        ObjectMetadata meta = object.getMetadata();
        return new OpenRes(object.getObjectContent(), userMeta(meta), meta.getContentType(), meta.getContentLength());
    }

    private static Map<String, String> userMeta(ObjectMetadata meta) {
        Map<String, String> userMeta = new HashMap<>();
        // Each value goes through String.valueOf, so a null value becomes the string "null".
        meta.getAllMetadata().forEach((key, value) -> userMeta.put(key, String.valueOf(value)));
        return userMeta;
    }

    @Override
    protected void put(InputStream in, String bucket, String key, long length, Map<String, String> metaData) throws Exception {
        ObjectMetadata meta = new ObjectMetadata();
        // Every entry is added as user metadata on the one meta object that both the single and
        // the multipart upload use.
        metaData.forEach(meta::addUserMetadata);
        meta.setContentType(StorageOperator.getContentType(key));
        uploadInParts(in, new PartUploader<PartEtag>() {
            @Override
            public void putWhole(byte[] data) {
                meta.setContentLength((long) data.length);
                obsClient.putObject(bucket, key, new ByteArrayInputStream(data), meta);
            }

            @Override
            public String initiate() {
                InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(bucket, key);
                request.setMetadata(meta);
                return obsClient.initiateMultipartUpload(request).getUploadId();
            }

            @Override
            public PartEtag uploadPart(String uploadId, int partNumber, byte[] data) {
                String etag = obsClient.uploadPart(bucket, key, uploadId, partNumber, new ByteArrayInputStream(data)).getEtag();
                // The etag is paired with its part number so the complete call can place each
                // part.
                return new PartEtag(etag, partNumber);
            }

            @Override
            public void complete(String uploadId, List<PartEtag> parts) {
                obsClient.completeMultipartUpload(new CompleteMultipartUploadRequest(bucket, key, uploadId, parts));
            }

            @Override
            public void abort(String uploadId) {
                obsClient.abortMultipartUpload(new AbortMultipartUploadRequest(bucket, key, uploadId));
            }
        });
    }

    @Override
    public String getUserMetaData(String bucket, String path, String metaKey) {
        Object value = obsClient.getObjectMetadata(bucket, path).getUserMetadata(metaKey);
        // Returns null when metaKey is not set on the object.
        return value == null ? null : value.toString();
    }

    @Override
    public void setUserMetaData(String bucket, String path, String metaKey, String metaValue) {
        SetObjectMetadataRequest request = new SetObjectMetadataRequest(bucket, path);
        request.addUserMetadata(metaKey, metaValue);
        obsClient.setObjectMetadata(request);
    }

    @Override
    public String getContentType(String bucket, String path) {
        return obsClient.getObjectMetadata(bucket, path).getContentType();
    }

    /**
     * 1 when a restore was requested or is running, 0 when the object can be read already.
     */
    @Override
    public int restoreObject(String bucket, String key, int RestoreType, int days) throws IOException {
        // Two requests are made before any restore: a metadata read for the class, then the
        // restore status; a non-COLD or already restored object returns 0 with no restore request.
        if (!StorageClassEnum.COLD.equals(obsClient.getObjectMetadata(bucket, key).getObjectStorageClass())
                || checkRestoreCompleted(bucket, key)) {
            return 0;
        }
        // v1Path joins bucket and key into the path the ObsOperator takes; RestoreType and days
        // are passed through unchanged.
        if (obsOperator().restoreObject(v1Path(bucket, key), RestoreType, days) != 0) {
            throw new IOException("Failed to restore " + bucket + ":" + key);
        }
        return 1;
    }

    @Override
    public boolean checkRestoreCompleted(String bucket, String key) {
        return obsOperator().restoreEndOrNo(v1Path(bucket, key));
    }

    /**
     * A blank key sets the bucket's default class.
     */
    @Override
    public void setStorageClass(String bucket, String key, String targetType) {
        check(obsOperator().modifyStorageType(bucket, key, targetType), "set storage class of " + bucket + ":" + key);
    }

    @Override
    public boolean getBucketDirectColdAccess(String bucketName) {
        return obsOperator().getBucketDirectColdAccess(bucketName);
    }

    @Override
    public void setBucketDirectColdAccess(String bucketName, boolean access) {
        // The boolean is sent as the strings "Enabled" or "Disabled".
        check(obsOperator().setDirectColdAccess(bucketName, access ? "Enabled" : "Disabled"),
                "set direct cold access of " + bucketName);
    }

    @Override
    public List<BucketLifecycleRule> getBucketLifecycleRules(String bucketName) {
        List<BucketLifecycleRule> rules = new ArrayList<>();
        List<LifecycleConfiguration.Rule> obsRules = obsOperator().getBucketlifecycleRules(bucketName);
        // A null rule list from the operator gives an empty result rather than null.
        if (obsRules != null) {
            obsRules.forEach(rule -> rules.add(new BucketLifecycleRule(rule)));
        }
        return rules;
    }

    /**
     * createOrUpdate true adds the rule, false replaces the rule with the same id.
     */
    @Override
    public void setBucketLifecycleRule(BucketLifecycleRule lifecycleRule, String bucketName, boolean createOrUpdate) {
        if (createOrUpdate) {
            // A new rule is built on a fresh LifecycleConfiguration because the SDK's Rule is an
            // inner class and needs an enclosing instance.
            check(obsOperator().addBucketLifecycleRule(bucketName, toObsRule(new LifecycleConfiguration(), lifecycleRule)),
                    "add lifecycle rule to " + bucketName);
            return;
        }
        LifecycleConfiguration config = lifecycleConfig(bucketName);
        List<LifecycleConfiguration.Rule> rules = config.getRules();
        // Rules are replaced in place by matching id; if no rule matches, the configuration is
        // written back unchanged.
        rules.replaceAll(rule -> rule.getId().equals(lifecycleRule.getId()) ? toObsRule(config, lifecycleRule) : rule);
        check(obsOperator().setBucketLifecycleConfiguration(bucketName, config), "update lifecycle rule of " + bucketName);
    }

    @Override
    public void enableBucketLifecycleRule(String bucketName, List<String> ruleId, boolean enable) {
        LifecycleConfiguration config = lifecycleConfig(bucketName);
        // Ids with no matching rule are ignored, and only the listed rules change state.
        config.getRules().stream().filter(rule -> ruleId.contains(rule.getId())).forEach(rule -> rule.setEnabled(enable));
        check(obsOperator().setBucketLifecycleConfiguration(bucketName, config), "enable lifecycle rules of " + bucketName);
    }

    @Override
    public void deleteLifecycleRule(String bucketName, List<String> ruleId) {
        Map<String, String> ids = new HashMap<>();
        // The operator takes a map, so each id is used as both key and value.
        ruleId.forEach(id -> ids.put(id, id));
        check(obsOperator().deleteLifecycleRule(bucketName, ids), "delete lifecycle rules of " + bucketName);
    }

    private LifecycleConfiguration lifecycleConfig(String bucketName) {
        LifecycleConfiguration config = obsOperator().getLifecycleConfig(bucketName);
        if (config == null) {
            // A bucket with no lifecycle configuration cannot be updated or enabled, so the caller
            // gets an exception rather than a silent no-op.
            throw new IllegalStateException("No lifecycle configuration on " + bucketName);
        }
        return config;
    }

    private static LifecycleConfiguration.Rule toObsRule(LifecycleConfiguration config, BucketLifecycleRule rule) {
        LifecycleConfiguration.Rule obsRule = config.new Rule(rule.getId(), rule.getPrefix(), rule.getEnabled());
        if (rule.getExpiration() != null) {
            BucketLifecycleRule.DtoExpiration expiration = rule.getExpiration();
            // A date takes precedence over days when both are present.
            obsRule.setExpiration(expiration.getDate() != null ? config.new Expiration(expiration.getDate())
                    : config.new Expiration(expiration.getDays()));
        }
        if (rule.getNoncurrentVersionExpiration() != null) {
            obsRule.setNoncurrentVersionExpiration(config.new NoncurrentVersionExpiration(rule.getNoncurrentVersionExpiration().getDays()));
        }
        // Each transition is built from a date when it has one, otherwise from days, with the
        // storage class looked up from its code.
        obsRule.setTransitions(map(rule.getTransitions(), transition -> transition.getDate() != null
                ? config.new Transition(transition.getDate(), StorageClassEnum.getValueFromCode(transition.getStorageClass()))
                : config.new Transition(transition.getDays(), StorageClassEnum.getValueFromCode(transition.getStorageClass()))));
        obsRule.setNoncurrentVersionTransitions(map(rule.getNoncurrentVersionTransitions(), transition ->
                config.new NoncurrentVersionTransition(transition.getDays(), StorageClassEnum.getValueFromCode(transition.getStorageClass()))));
        return obsRule;
    }

    private static <S, T> List<T> map(List<S> items, Function<S, T> mapper) {
        List<T> mapped = new ArrayList<>();
        // A null list maps to an empty list, so null transitions clear the rule's transitions
        // instead of failing.
        if (items != null) {
            items.forEach(item -> mapped.add(mapper.apply(item)));
        }
        return mapped;
    }

    private static void check(int ret, String what) {
        if (ret != 0) {
            // For example, a return of 1 from adding a rule to bucket b gives "Failed to add
            // lifecycle rule to b, code 1".
            throw new IllegalStateException("Failed to " + what + ", code " + ret);
        }
    }

    @Override
    public void close() {
        // The base class is closed first, and a failure to close the client is logged rather than
        // thrown so close still completes.
        super.close();
        try {
            obsClient.close();
        } catch (IOException e) {
            logger.error("Failed to close the OBS client", e);
        }
    }
}
