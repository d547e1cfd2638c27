/*
 * Adapts an S3 client to AbstractStorageOperator. The client comes from the superclass's
 * dataOperator once connect has run, with destType s3 added to the settings in v1Config. listPage,
 * stat and open read objects, put writes them whole or in parts through uploadInParts, and the
 * metadata methods read or rewrite user metadata. getObjectAclString and setAclByObjectAclString
 * form a pair: the first turns an object's ACL into JSON, and the second rebuilds an ACL from that
 * JSON on another object, mapping the source owner to the target owner.
 */
package com.i2.dtov2.storage.operator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CanonicalGrantee;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.EmailAddressGrantee;
import com.amazonaws.services.s3.model.Grant;
import com.amazonaws.services.s3.model.Grantee;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.Owner;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.Permission;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.S3AclConverter;
import com.i2.dtov2.mode.S3AclGrantWithGranteeType;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.util.SystemConfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * S3-compatible storage ("s3…"), through the client of the v1 S3Operator.
 */
public class S3OStorageOperator extends AbstractStorageOperator {
    /**
     * Shared by every call; taken from dataOperator in connect.
     */
    protected AmazonS3 client;

    /**
     * system.conf "encoding" for listings: "null" unsets the encoding type, "url" also decodes
     * the keys.
     */
    private String encodingType;

    public S3OStorageOperator(StorageConfig storageConfig) {
        super(storageConfig);
        // Runs after the superclass constructor because it needs storageConfig and the
        // superclass's connection.
        connect();
    }

    @Override
    protected Map<String, String> v1Config() {
        Map<String, String> map = super.v1Config();
        map.put("destType", "s3");
        return map;
    }

    @Override
    protected void connect() {
        super.connect();
        // dataOperator is read only after super.connect has run.
        client = dataOperator.getClient();
        // trimToNull turns a blank or missing setting into null, which leaves the request's
        // encoding type alone; the value is read at each connect, not per listing.
        encodingType = StringUtils.trimToNull(SystemConfig.getInstance().getConfigByKey("encoding"));
    }

    @Override
    protected Page listPage(String bucket, String path, boolean recursion, String marker) {
        String prefix = dirPrefix(path);
        ListObjectsRequest request = new ListObjectsRequest().withBucketName(bucket).withPrefix(prefix)
                .withMarker(marker).withMaxKeys(MAX_KEYS);
        // Without recursion, "/" groups deeper keys into common prefixes.
        if (!recursion) {
            request.setDelimiter("/");
        }
        // For example, "url" asks the server to URL-encode keys in the reply, which decode
        // reverses; "null" clears the type on the request; any other value is sent as set, and
        // keys are then not decoded.
        if (encodingType != null) {
            request.setEncodingType("null".equals(encodingType) ? null : encodingType);
        }
        ObjectListing listing = client.listObjects(request);
        List<I2DtoFileStatus> entries = new ArrayList<>();
        for (S3ObjectSummary summary : listing.getObjectSummaries()) {
            // The key is decoded before the prefix comparison because prefix is plain text; an
            // encoded "a%20b/" would otherwise not match "a b/".
            String key = decode(summary.getKey());
            if (!key.equals(prefix)) {
                entries.add(objectStatus(key, summary.getSize(), summary.getLastModified().getTime(), summary.getETag()));
            }
        }
        for (String dir : listing.getCommonPrefixes()) {
            entries.add(objectStatus(decode(dir), 0, 0, null));
        }
        // The next marker is decoded as well, so the following request sends it as plain text,
        // like the prefix.
        return new Page(entries, listing.isTruncated(), decode(listing.getNextMarker()));
    }

    private String decode(String key) {
        // Only the "url" setting decodes; null stays null, so a missing next marker passes
        // through.
        return "url".equals(encodingType) && key != null ? URLDecoder.decode(key, StandardCharsets.UTF_8) : key;
    }

    @Override
    protected I2DtoFileStatus stat(String bucket, String path, boolean isReady) {
        try {
            ObjectMetadata meta = client.getObjectMetadata(bucket, path);
            return objectStatus(path, meta.getContentLength(), meta.getLastModified().getTime(), meta.getETag());
        } catch (AmazonS3Exception e) {
            // Only a 404 means no file; other failures, such as a 403, go to the caller.
            if (e.getStatusCode() == 404) {
                return null;
            }
            throw e;
        }
    }

    @Override
    public OpenRes open(String bucketName, String path) {
        // The caller owns the content stream and must close it to free the connection.
        S3Object object = client.getObject(bucketName, path);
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
        // numbered uploadPart calls, complete with the part ETags, and abort with the upload id.
        uploadInParts(in, new PartUploader<PartETag>() {
            @Override
            public void putWhole(byte[] data) {
                // Setting the length keeps the client from buffering the stream to learn its size.
                meta.setContentLength(data.length);
                client.putObject(bucket, key, new ByteArrayInputStream(data), meta);
            }

            @Override
            public String initiate() {
                return client.initiateMultipartUpload(new InitiateMultipartUploadRequest(bucket, key, meta)).getUploadId();
            }

            @Override
            public PartETag uploadPart(String uploadId, int partNumber, byte[] data) {
                return client.uploadPart(new UploadPartRequest().withBucketName(bucket).withKey(key).withUploadId(uploadId)
                        .withPartNumber(partNumber).withInputStream(new ByteArrayInputStream(data)).withPartSize(data.length))
                        .getPartETag();
            }

            @Override
            public void complete(String uploadId, List<PartETag> parts) {
                client.completeMultipartUpload(new CompleteMultipartUploadRequest(bucket, key, uploadId, parts));
            }

            @Override
            public void abort(String uploadId) {
                client.abortMultipartUpload(new AbortMultipartUploadRequest(bucket, key, uploadId));
            }
        });
    }

    @Override
    public String getUserMetaData(String bucket, String path, String metaKey) {
        return client.getObjectMetadata(bucket, path).getUserMetaDataOf(metaKey);
    }

    /**
     * Copies the object onto itself with the added metadata.
     */
    @Override
    public void setUserMetaData(String bucket, String path, String metaKey, String metaValue) {
        // The fetched metadata keeps the existing user entries and content type; a copy with new
        // metadata replaces the stored set, so they must be included.
        ObjectMetadata meta = client.getObjectMetadata(bucket, path);
        meta.addUserMetadata(metaKey, metaValue);
        client.copyObject(new CopyObjectRequest(bucket, path, bucket, path).withNewObjectMetadata(meta));
    }

    @Override
    public String getContentType(String bucket, String path) {
        return client.getObjectMetadata(bucket, path).getContentType();
    }

    /**
     * The object's ACL as S3AclConverter JSON, each grant with its grantee's type identifier.
     */
    @Override
    public String getObjectAclString(String bucket, String key) {
        // One ACL request per object.
        AccessControlList acl = client.getObjectAcl(bucket, key);
        List<S3AclGrantWithGranteeType> grants = new ArrayList<>();
        for (Grant grant : acl.getGrantsAsList()) {
            // The type identifier ("id", "uri" or "emailAddress" in the S3 client) is what
            // setAclByObjectAclString switches on to rebuild the grantee.
            grants.add(new S3AclGrantWithGranteeType(grant, grant.getGrantee().getTypeIdentifier()));
        }
        // The owner and the requester-charged flag go along; setAclByObjectAclString reads the
        // owner only to map its grants.
        return JSON.toJSONString(new S3AclConverter(grants, acl.getOwner(), acl.isRequesterCharged()));
    }

    /**
     * Sets an ACL of getObjectAclString on fileStatus's object. The object keeps its own owner,
     * and grants of the source owner go to it, as v1 S3Operator does across accounts.
     */
    @Override
    public void setAclByObjectAclString(I2DtoFileStatus fileStatus, String bucket, String acl) {
        JSONObject json = JSON.parseObject(acl);
        // The target keeps the owner its current ACL reports, which costs one extra ACL request.
        Owner owner = client.getObjectAcl(bucket, fileStatus.getPath()).getOwner();
        JSONObject srcOwner = json.getJSONObject("owner");
        AccessControlList target = new AccessControlList();
        target.setOwner(owner);
        // A missing requesterCharged reads as false.
        target.setRequesterCharged(json.getBooleanValue("requesterCharged"));
        for (Object item : json.getJSONArray("grants")) {
            JSONObject grant = ((JSONObject) item).getJSONObject("grant");
            Object grantee = grant.get("grantee");
            Grantee targetGrantee;
            switch (((JSONObject) item).getString("granteeType")) {
                case "uri":
                    // A group grantee is held as a text value and parsed back by
                    // GroupGrantee.valueOf.
                    targetGrantee = GroupGrantee.valueOf(grantee.toString());
                    break;
                case "emailAddress":
                    // An email grantee keeps its address as the identifier.
                    targetGrantee = new EmailAddressGrantee(((JSONObject) grantee).getString("identifier"));
                    break;
                default:
                    String id = ((JSONObject) grantee).getString("identifier");
                    // A canonical grantee equal to the source owner's id becomes the target owner:
                    // if source owner "A" holds FULL_CONTROL on its own object, the target owner
                    // gets FULL_CONTROL; grants to other ids are copied as they are.
                    boolean ofOwner = srcOwner != null && id.equals(srcOwner.getString("id"));
                    targetGrantee = new CanonicalGrantee(ofOwner ? owner.getId() : id);
                    break;
            }
            // Permission.valueOf needs the enum constant name as written in the JSON.
            target.grantPermission(targetGrantee, Permission.valueOf(grant.getString("permission")));
        }
        // The built list replaces the object's whole ACL.
        client.setObjectAcl(bucket, fileStatus.getPath(), target);
    }
}
