/*
 * Implements an operator for S3-compatible object stores using the AWS SDK v1: init builds the
 * client, and each other method splits its path with processPathForCloudStorage into a bucket and
 * a key before calling S3. Files at or above bigFileSize go up as multipart uploads whose parts
 * PartUploader tasks send in parallel, while the caller polls their ThreadStatus flags and a
 * shared AtomicLong for progress. Large downloads fan out to DownBigFile tasks that write into one
 * RandomAccessFile. Directory scans keep state: dirScanStart loads the first listing page into
 * listObjects, and each dirGet or dirGetOnly call consumes it and prefetches the next, with
 * dirHasMore saying whether to call again.
 */
package com.i2.dto.sync;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CanonicalGrantee;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadResult;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.GetBucketAclRequest;
import com.amazonaws.services.s3.model.GetObjectAclRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.Grant;
import com.amazonaws.services.s3.model.Grantee;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;
import com.amazonaws.services.s3.transfer.model.UploadResult;
import com.i2.dto.Constants;
import com.i2.dto.dao.AppDBDataSourceFactory;
import com.i2.dto.download.DownloadTask;
import com.i2.dto.io.DtoInputStream;
import com.i2.dto.io.DtoInputStreamException;
import com.i2.dto.io.DtoO2OInputStream;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dto.model.ObjectDescriptor;
import com.i2.dto.model.ThreadStatus;
import com.i2.util.Decoder;
import com.i2.util.Encoder;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SystemConfig;
import com.i2.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class S3Operator extends DataOperator {
    private static final Logger logger = LogManager.getLogger(S3Operator.class.getName());

    /**
     * The client that every operation uses. The single-request put paths of the descriptor and
     * local-file uploads replace this field with a newly built AmazonS3Client when a put fails
     * with SdkClientException, so the object it refers to can change during a run.
     */
    private AmazonS3 s3client;

    /**
     * Page size for the listing requests in dirScanStart and doesDirExistObj. The field is static,
     * so an init on any instance that sets s3.max_keys changes it for every instance of this
     * class.
     */
    private static int MAX_KEYS = 1000;
    /**
     * Turns on copying ACLs from the source operator's client to this store; init sets it only
     * when s3.sync_acl parses to 1.
     */
    private boolean bSyncAcl = false;

    /**
     * Current listing page, shared by dirScanStart, dirGet, dirGetOnly, getFileListByPage,
     * getNextMarker and doesDirExistObj; whichever of these ran last decides which page the next
     * dirGet reads.
     */
    private ObjectListing listObjects = null;
    /**
     * Stays true until a dirGet or dirGetOnly call finds that the page it consumed was not
     * truncated; dirScanStart resets it to true.
     */
    private boolean dirHasMore = true;
    /**
     * Encoding type sent with listing requests. The literal string "null" means that none is sent,
     * and "url" also makes the listing methods URL-decode the returned keys as UTF-8.
     */
    private String encodingType = null;


    /**
     * Credentials, configuration, endpoint, path-style options and region are kept after init so
     * that a replacement client can be built with the same settings when a request fails.
     */
    private AWSCredentials credentials;
    private ClientConfiguration clientConfig;
    private String endpoint;
    private S3ClientOptions s3ClientOptions;
    private String region;

    /**
     * Every ClientConfiguration setting is applied before the builder's build call, and the same
     * clientConfig object is later reused by the clients rebuilt in the upload paths and in
     * PartUploader. Config values come from two places: the per-store map (accesskey, secretkey,
     * signer, endpoint, region, style) and the global SystemConfig (s3.* keys and encoding).
     */
    @Override
    public void init(Map<String, String> configMap) {

        credentials = new BasicAWSCredentials(configMap.get("accesskey"), configMap.get("secretkey"));

        clientConfig = new ClientConfiguration();
        if ("true".equals(SystemConfig.getInstance().getConfigByKey("s3.https"))) {
            logger.info("S3Operator HTTPS is applied!");
            clientConfig.setProtocol(Protocol.HTTPS);
        } else {
            clientConfig.setProtocol(Protocol.HTTP);
        }
        // s3.max_keys is parsed without a format check, so a non-numeric value throws
        // NumberFormatException out of init before any client is built. The same holds for the
        // s3.sync_acl, s3.socket_timeout and s3.max_error_retry values below.
        if (!SystemConfig.getInstance().getConfigByKey("s3.max_keys").isEmpty()) {
            MAX_KEYS = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("s3.max_keys"));
        }

        if (!SystemConfig.getInstance().getConfigByKey("s3.sync_acl").isEmpty()) {
            // Only the value 1 turns ACL syncing on; any other number, such as 0 or 2, leaves it
            // off.
            bSyncAcl = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("s3.sync_acl")) == 1;
        }

        // Explicitly creates the underlying socket sending and receiving buffer sizes.
        clientConfig.setSocketBufferSizeHints(64 * 1024, 64 * 1024);

        // The names passed are the SDK's registered signer types: v4 selects AWSS3V4SignerType and
        // v2 selects S3SignerType, matched without regard to case. Any other value, or none,
        // leaves the SDK's default signer.
        String signer = configMap.get("signer");
        if (StringUtils.isNotBlank(signer)) {
            if ("v4".equalsIgnoreCase(signer)) {
                clientConfig.setSignerOverride("AWSS3V4SignerType");
            } else if ("v2".equalsIgnoreCase(signer)) {
                clientConfig.setSignerOverride("S3SignerType");
            }
        }

        // The default is 300000 milliseconds, five minutes, for the socket, for a single request
        // and for the whole execution including retries. A set s3.socket_timeout replaces all
        // three with one value.
        clientConfig.setSocketTimeout(300000);
        clientConfig.setRequestTimeout(300000);
        clientConfig.setClientExecutionTimeout(300000);
        String socketTimeout = SystemConfig.getInstance().getConfigByKey("s3.socket_timeout");
        if (!socketTimeout.isEmpty()) {
            int userTimeout = Integer.parseInt(socketTimeout);
            clientConfig.setSocketTimeout(userTimeout);
            clientConfig.setRequestTimeout(userTimeout);
            clientConfig.setClientExecutionTimeout(userTimeout);
        }

        // By default the SDK retries retryable errors five times; s3.max_error_retry overrides
        // this count, and 0 turns SDK retries off.
        clientConfig.setMaxErrorRetry(5);
        String maxErrorRetry = SystemConfig.getInstance().getConfigByKey("s3.max_error_retry");
        if (maxErrorRetry != null && !maxErrorRetry.isEmpty()) {
            clientConfig.setMaxErrorRetry(Integer.parseInt(maxErrorRetry));
        }

        endpoint = configMap.get("endpoint");

        AmazonS3ClientBuilder amazonS3ClientBuilder =
                AmazonS3ClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(credentials))
                        .withClientConfiguration(clientConfig);

        // A blank region is passed to the endpoint configuration as null, so only the endpoint is
        // fixed here; a non-blank region is used as the signing region.
        region = configMap.get("region");
        if (StringUtils.isNotBlank(region)) {
            amazonS3ClientBuilder.setEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region));
        } else {
            amazonS3ClientBuilder.setEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, null));
        }

        // A style of "Path", in any case, turns on path-style addressing, where the bucket goes in
        // the URL path; any other non-blank value turns it off. A blank style leaves the builder
        // default and leaves s3ClientOptions null, so rebuilt clients get no options either.
        String style = configMap.get("style");
        if (StringUtils.isNotBlank(style)) {
            amazonS3ClientBuilder.setPathStyleAccessEnabled("Path".equalsIgnoreCase(style) ? true : false);
            s3ClientOptions = S3ClientOptions.builder().setPathStyleAccess("Path".equalsIgnoreCase(style)).build();
        }

        s3client = amazonS3ClientBuilder.build();

        // encoding is only stored here; dirScanStart applies it to the first listing request, and
        // dirGet and dirGetOnly apply it to each following page and decode keys when it is "url".
        if (StringUtils.isNotBlank(SystemConfig.getInstance().getConfigByKey("encoding"))) {
            encodingType = SystemConfig.getInstance().getConfigByKey("encoding");
        }
        this.initCommon(configMap);

    }

    @Override
    public Set<String> listBuckets() {
        // Names are collected into a TreeSet, so they come back unique and sorted by name;
        // getSupportBucket tries buckets in this order.
        List<Bucket> buckList = s3client.listBuckets();
        Set<String> buckSet = new TreeSet<String>();
        for (Bucket bucket : buckList) {
            buckSet.add(bucket.getName());
        }
        return buckSet;
    }

    /**
     * Joins dirPath and the file name with exactly one '/': "a/b" and "a/b/" both give "a/b/f.txt"
     * for a file named f.txt. The joined path is then split into bucket and key, and the
     * descriptor carries no stream or metadata yet.
     */
    public ObjectDescriptor getBaseDescriptor(String dirPath, DtoFile tFile) {
        ObjectDescriptor descriptor = null;
        String fullPath = "";
        if (!dirPath.endsWith("/")) {
            fullPath = dirPath + "/" + tFile.getFilename();
        } else {
            fullPath = dirPath + tFile.getFilename();
        }
        String pathArray[] = processPathForCloudStorage(fullPath);
        String myBucket = pathArray[0];
        String fileKey = pathArray[1];

        descriptor = new ObjectDescriptor();
        descriptor.setBucket(myBucket);
        descriptor.setKey(fileKey);
        descriptor.setOperator(this);
        return descriptor;
    }

    /**
     * Opens the source object with a full GET and hands its live content stream to the descriptor,
     * wrapped in DtoO2OInputStream; the stream stays open until upload consumes and closes it.
     * Size, ETag, content type and user metadata come from the same response, so no separate
     * metadata request is made. On any failure the error is logged and the descriptor comes back
     * without a stream or DtoFile, so a later upload's getDtoFile().getFilesize() throws and is
     * reported as ERROR_UPLOAD_FILE.
     */
    @Override
    public ObjectDescriptor getSourceDescriptor(String dirPath, DtoFile tFile) {
        ObjectDescriptor descriptor = this.getBaseDescriptor(dirPath, tFile);
        try {
            S3Object s3Object = s3client.getObject(new GetObjectRequest(descriptor.getBucket(), descriptor.getKey()));
            // A null result gets one more identical GET before the metadata is read.
            if (null == s3Object) {
                s3Object = s3client.getObject(new GetObjectRequest(descriptor.getBucket(), descriptor.getKey()));
            }
            ObjectMetadata meta = s3Object.getObjectMetadata();
            descriptor.setIns(new DtoO2OInputStream(s3Object.getObjectContent(), this, syncTask.getStatus()));

            DtoFile theFile = new DtoFile();
            theFile.setFilesize(meta.getContentLength());
            theFile.setChecksum(meta.getETag());
            descriptor.setContentType(meta.getContentType());
            descriptor.setUserMetaMap(meta.getUserMetadata());
            descriptor.setDtoFile(theFile);

        } catch (Exception e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));

        }
        return descriptor;
    }

    /**
     * Represents a directory as a zero-length object whose key is the parsed key plus a trailing
     * '/'. The method returns 0 in every case; failures are only logged.
     */
    public int createEmptyDir(ObjectDescriptor descriptor, String fullFile) {
        int ret = 0;
        try {
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(0);
            InputStream emptyContent = new ByteArrayInputStream(new byte[0]);
            String pathArray[] = processPathForCloudStorage(fullFile);
            String myBucket = pathArray[0];
            String destFile = pathArray[1];

            destFile = destFile + "/";

            // creating an object
            PutObjectRequest putObjectRequest = new PutObjectRequest(myBucket, destFile, emptyContent, metadata);
            DataOperator operator = descriptor.getOperator();
            AccessControlList acl = null;
            // With ACL syncing on, the source bucket's ACL, not an object ACL, is mapped onto this
            // bucket through getAccessControlList. If reading either ACL fails, the marker object
            // is still written, without an explicit ACL.
            if (operator != null && bSyncAcl) {
                try {
                    AccessControlList src =
                            operator.getClient().getBucketAcl(new GetBucketAclRequest(descriptor.getBucket()));
                    AccessControlList dst = s3client.getBucketAcl(myBucket);
                    acl = getAccessControlList(src, dst);
                    putObjectRequest.setAccessControlList(acl);
                } catch (Exception e) {
                    logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
                }
            }

            s3client.putObject(putObjectRequest);
        } catch (Exception e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
        }
        return ret;
    }

    /**
     * Builds a target ACL from the source grants. Each canonical-user grant in src is reassigned
     * to the first canonical grantee found in dst, while group and email grants are copied as they
     * are; the owner comes from dst. Example: src grants canonical A FULL_CONTROL and AllUsers
     * READ, and dst's first canonical grantee is B, so the result grants B FULL_CONTROL and
     * AllUsers READ. If dst has no canonical grantee, src grants are copied unchanged; if src
     * yields no grants, dst's own grants are copied in.
     */
    private AccessControlList getAccessControlList(AccessControlList src, AccessControlList dst) {
        List<Grant> srcList = src.getGrantsAsList();
        AccessControlList ac = new AccessControlList();
        List<Grant> dstList = dst.getGrantsAsList();

        Grantee gt = null;
        for (Grant g : dstList) {
            if (g.getGrantee() instanceof CanonicalGrantee) {
                gt = g.getGrantee();
                break;
            }
        }
        for (Grant g : srcList) {
            if (gt != null && g.getGrantee() instanceof CanonicalGrantee) {
                ac.grantPermission(gt, g.getPermission());
            } else {
                ac.grantPermission(g.getGrantee(), g.getPermission());
            }
        }
        ac.setOwner(dst.getOwner());
        if (ac.getGrantsAsList().isEmpty()) {
            ac.grantAllPermissions(dst.getGrantsAsList().toArray(new Grant[] {}));
        }
        return ac;
    }

    /**
     * @param dirPath root directory
     * @param tFile   the file that need to be uploaded
     */
    @Override
    public int upload(ObjectDescriptor descriptor, String dirPath, DtoFile tFile) {

        // Copies an object read through another operator into this store. Size, content type and
        // user metadata come from the descriptor filled by getSourceDescriptor, not from this
        // store. Below bigFileSize the copy is one PutObject from the descriptor's stream; at or
        // above it, the copy is done either with parallel range-copied parts or with one
        // TransferManager upload. Returns 0 on success or ERROR_UPLOAD_FILE; on failure the bytes
        // already read from the stream are taken back out of the task's read counter.
        int ret = 0;
        String srcFile = tFile.getFullPathForObjectStorage(dirPath);
        String destFile = tFile.getDstPath();
        String myBucket = "";
        DtoO2OInputStream dataStream = null;
        // Counts the bytes of parts that finished uploading. It is shared with every PartUploader,
        // and the caller uses it both to detect progress and to undo the task counters on failure.
        AtomicLong tempBytes = new AtomicLong(0L);

        DataOperator operator = descriptor.getOperator();
        AccessControlList acl = null;
        boolean bigFileFlag = false;
        try {

            String srcBucketAndPath[] = processPathForCloudStorage(srcFile);
            String srcMyBucket = srcBucketAndPath[0];
            srcFile = srcBucketAndPath[1];

            String bucketAndPath[] = processPathForCloudStorage(destFile);
            myBucket = bucketAndPath[0];
            destFile = bucketAndPath[1];

            // creating an object
            ObjectMetadata metaObject = new ObjectMetadata();
            long fileLength = descriptor.getDtoFile().getFilesize();
            metaObject.setContentLength(fileLength);
            metaObject.setContentType(descriptor.getContentType());
            if (null != descriptor.getUserMetaMap()) {
                metaObject.setUserMetadata(descriptor.getUserMetaMap());
            }
            // bigFileSize and bifFilePartSize belong to DataOperator. The comparison is inclusive,
            // so a file exactly bigFileSize bytes long takes the big-file path.
            bigFileFlag = fileLength >= bigFileSize;

            if (bigFileFlag) {

                String checksum = "";
                // Parallel range copies are used only when the file splits into fewer than 50
                // parts at this operator's part size and the source is not an OssOperator. Example
                // with a 10 MiB part size: 400 MiB gives 40 and goes parallel, while 600 MiB gives
                // 60 and falls back to a single TransferManager upload from the source stream.
                if (fileLength / bifFilePartSize < 50 && !(descriptor.getOperator() instanceof OssOperator)) {
                    // The shared upload pool is created on first need. It is also set to null
                    // after a stalled wait, which brings the next big file back here to build a
                    // new one.
                    if (uploadService == null) {
                        this.initUploadThreadPool();
                    }
                    List<PartETag> partETags = Collections.synchronizedList(new ArrayList<PartETag>());
                    // Takes the smaller of the two operators' part sizes, so each range read from
                    // the source fits the source operator's part size. The value is written into
                    // this operator's field before the part count is computed.
                    if (descriptor.getOperator().bifFilePartSize <= bifFilePartSize) {
                        bifFilePartSize = descriptor.getOperator().bifFilePartSize;
                    }
                    // Ceiling division. A 25 MiB file with 10 MiB parts gives 2, plus 1 for the 5
                    // MiB remainder, so 3 parts start at 0, 10 and 20 MiB, and the last one is 5
                    // MiB long.
                    int partCount = (int) (fileLength / bifFilePartSize);
                    if (fileLength % bifFilePartSize != 0) {
                        partCount++;
                    }

                    ThreadStatus[] thdStatusArray = new ThreadStatus[partCount];
                    logger.info("Big File=" + tFile.getFilename() + ", length=" + fileLength + ", threads=" + syncTask
                            .getRule().getTranThreadNum() + ", part count=" + partCount + ", partsize=" + bifFilePartSize);

                    // A file needing more than 10000 parts, the S3 ceiling on part count, is
                    // refused before any multipart upload is initiated, so nothing is started on
                    // the server.
                    if (partCount > 10000) {
                        logger.error("Failure of uploading file to S3: file is too big, srcFile=" + srcFile + ", size="
                                + fileLength);
                        ret = Constants.ERROR_UPLOAD_FILE;
                        return ret;
                    }

                    // Step 2: Initialize
                    InitiateMultipartUploadRequest request =
                            new InitiateMultipartUploadRequest(myBucket, destFile, metaObject);
                    // The upload ID returned here ties every part and the final complete request
                    // together; each PartUploader task receives it.
                    InitiateMultipartUploadResult result = s3client.initiateMultipartUpload(request);
                    String uploadId = result.getUploadId();

                    for (int partIdx = 0; partIdx < partCount; partIdx++) {
                        thdStatusArray[partIdx] = new ThreadStatus();
                        // partIdx is promoted to long when it is multiplied by the long part size,
                        // so offsets past 2 GiB do not overflow.
                        long startPos = partIdx * bifFilePartSize;
                        long curPartSize = (partIdx + 1 == partCount) ? (fileLength - startPos) : bifFilePartSize;

                        // Step 3: Part Uploader
                        uploadService.execute(
                                new PartUploader(srcMyBucket, srcFile, s3client, myBucket, destFile, descriptor,
                                        startPos, curPartSize, partIdx + 1, uploadId, partETags, syncTask,
                                        thdStatusArray[partIdx], tempBytes, bifFilePartSize, endpoint, credentials,
                                        clientConfig, s3ClientOptions));
                    }

                    // Polls every 5 seconds until every part's ThreadStatus reports finished.
                    // Progress means that tempBytes changed, which happens only when a whole part
                    // completes, so unitCount counts consecutive polls in which no part completed,
                    // and any completion resets it to 0.
                    int unitCount = 0;
                    long priorTempBytes = 0L;
                    while (true) {
                        boolean finished = true;
                        for (int part = 0; part < partCount; part++) {
                            if (thdStatusArray[part].isFinished() == false) {
                                finished = false;
                                break;
                            }
                        }
                        if (finished == false) {
                            if (tempBytes.longValue() != priorTempBytes) {
                                unitCount = 0;
                                priorTempBytes = tempBytes.longValue();
                            } else if (unitCount > 720) {
                                // no progress for about an hour: give up waiting
                                try {
                                    // shutdownNow interrupts the part tasks that are still
                                    // running. uploadService is set to null whether or not this
                                    // call throws.
                                    uploadService.shutdownNow();
                                } catch (Exception ex2) {
                                    uploadService = null;
                                    logger.error(I2ExceptionUtils
                                            .filterExceptionMsg(ex2, AppDBDataSourceFactory.class.getName()));
                                }
                                uploadService = null;
                                break;
                            } else {
                                unitCount++;
                            }
                            // The shared pool may also be shut down by another caller; once that
                            // happens no more parts can finish, so the waiting stops.
                            if (uploadService.isShutdown() || uploadService.isTerminated()) {
                                break;
                            }
                            TimeUnit.SECONDS.sleep(5);
                        } else {
                            break;
                        }
                    }

                    // Step 4: Sort the list

                    Collections.sort(partETags, new Comparator<PartETag>() {
                        @Override
                        public int compare(PartETag p1, PartETag p2) {
                            // Plain subtraction cannot overflow here because part numbers run from
                            // 1 to at most 10000. Parts finish in any order, while the complete
                            // request lists them in ascending part-number order.
                            return p1.getPartNumber() - p2.getPartNumber();
                        }
                    });

                    // A part that failed all three tries, or a stalled wait, leaves fewer ETags
                    // than parts. The bytes counted for the finished parts are then subtracted
                    // from both the read and the transferred totals, so they are not counted for a
                    // file that failed.
                    if (partETags.size() != partCount) {
                        ret = Constants.ERROR_UPLOAD_FILE;
                        logger.error("Upload multiparts fail due to some parts are not finished yet for " + tFile
                                .getFilename() + "real part count=" + partETags.size() + ", but expected count="
                                + partCount);
                        if (tempBytes.longValue() > 0) {
                            syncTask.getStatus().readBytesAdd(-tempBytes.longValue());
                            syncTask.getStatus().tranBytesAdd(-tempBytes.longValue());
                            tempBytes.set(0);
                        }
                        return ret;
                    }

                    // Step 5: Complete the upload

                    CompleteMultipartUploadRequest completeMultipartUploadRequest =
                            new CompleteMultipartUploadRequest(myBucket, destFile, uploadId, partETags);
                    CompleteMultipartUploadResult multiResult =
                            s3client.completeMultipartUpload(completeMultipartUploadRequest);
                    // The multipart ETag is stored as the file's checksum. Big files skip the
                    // strict checksum comparison and the dtosmt metadata copy further down.
                    checksum = multiResult.getETag();
                } else {

                    // TransferManager takes the source stream together with the content length set
                    // above, and waitForUploadResult blocks until the upload is done. The
                    // transferred bytes are then added in a single step.
                    dataStream = descriptor.getIns();
                    // Step 1: Upload file to S3
                    TransferManager transferManager = new TransferManager(s3client);
                    Upload upload = transferManager.upload(myBucket, destFile, dataStream, metaObject);
                    UploadResult result = upload.waitForUploadResult();
                    checksum = result.getETag();
                    syncTask.getStatus().tranBytesAdd(fileLength);
                }

                tFile.setChecksum(checksum);
                // For big files the ACL is applied after the upload with setObjectAcl, because the
                // multipart and TransferManager requests here carry none; the source object's ACL,
                // not its bucket's, is the one mapped.
                if (operator != null && bSyncAcl) {
                    try {
                        AccessControlList src = operator.getClient()
                                .getObjectAcl(new GetObjectAclRequest(descriptor.getBucket(), descriptor.getKey()));
                        AccessControlList dst = s3client.getBucketAcl(myBucket);
                        acl = getAccessControlList(src, dst);
                        s3client.setObjectAcl(myBucket, destFile, acl);
                    } catch (Exception e) {
                        logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
                    }

                }

            } else {

                // Small files stream straight from the source descriptor in one PutObject, with
                // the content length already set in the metadata.
                dataStream = descriptor.getIns();

                PutObjectRequest request = new PutObjectRequest(myBucket, destFile, dataStream, metaObject);

                if (operator != null && bSyncAcl) {
                    try {
                        AccessControlList src = operator.getClient()
                                .getObjectAcl(new GetObjectAclRequest(descriptor.getBucket(), descriptor.getKey()));
                        AccessControlList dst = s3client.getBucketAcl(myBucket);
                        acl = getAccessControlList(src, dst);
                        request.setAccessControlList(acl);
                    } catch (Exception e) {
                        logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
                    }

                }

                PutObjectResult result = null;
                try {
                    result = s3client.putObject(request);
                } catch (SdkClientException re) {
                    // rebuild the client and retry once
                    s3client.shutdown();
                    // The replacement client is stored in the field, so every later call on this
                    // operator uses it. It reuses the saved credentials, configuration, endpoint,
                    // region override and path-style options, and then sends the same request once
                    // more.
                    s3client = null;

                    s3client = new AmazonS3Client(credentials, clientConfig);
                    s3client.setEndpoint(endpoint);
                    if (StringUtils.isNotBlank(region)) {
                        ((AmazonS3Client) s3client).setSignerRegionOverride(region);
                    }
                    if (Objects.nonNull(s3ClientOptions)) {
                        s3client.setS3ClientOptions(s3ClientOptions);
                    }
                    result = s3client.putObject(request);
                }

                String checksum = result.getETag();

                // The strict comparison applies only when both ETags are 32 characters long, the
                // length of a single-part MD5 hex digest. The target ETag is lowercased and must
                // equal the source checksum exactly; otherwise the RuntimeException lands in the
                // generic catch below and the upload reports ERROR_UPLOAD_FILE. Any other length
                // on either side skips the check.
                if (syncTask.getRule().isStrictCompare()) {
                    if (null != checksum && null != descriptor.getDtoFile().getChecksum() && checksum.length() == 32
                            && descriptor.getDtoFile().getChecksum().length() == 32) {
                        checksum = checksum.toLowerCase();
                        if (!checksum.equals(descriptor.getDtoFile().getChecksum())) {
                            throw new RuntimeException(
                                    "File checksum is diff, src=" + descriptor.getDtoFile().getChecksum() + ", target="
                                            + checksum);
                        }
                    }
                }

                // A missing ETag counts as a failed upload. On success, the key without its bucket
                // replaces the DtoFile's destination path.
                if (checksum != null) {
                    tFile.setDstPath(destFile);
                    tFile.setChecksum(checksum);
                } else {
                    ret = Constants.ERROR_UPLOAD_FILE;
                }
            }

            // After a successful upload of a non-big file, when either the source checksum or the
            // target ETag is not a 32-character digest, the source mtime is stored as dtosmt user
            // metadata by copying the object onto itself with replaced metadata. The mapped ACL,
            // if any, is sent with the copy. A failure in this step is logged, and the method
            // still returns 0.
            if (ret == 0) {
                try {
                    ObjectMetadata meta = s3client.getObjectMetadata(myBucket, destFile);
                    if (!bigFileFlag && (descriptor.getDtoFile().getChecksum() == null || descriptor.getDtoFile()
                            .getChecksum().length() != 32 || meta.getETag() == null || meta.getETag().length() != 32)) {
                        meta.addUserMetadata("dtosmt", String.valueOf(tFile.getMtime()));
                        final CopyObjectRequest copyRequest =
                                new CopyObjectRequest(myBucket, destFile, myBucket, destFile)
                                        .withSourceBucketName(myBucket).withSourceKey(destFile)
                                        .withNewObjectMetadata(meta).withAccessControlList(acl);
                        s3client.copyObject(copyRequest);
                    }
                } catch (Exception ex1) {
                    logger.error("Upload succeeds, but failed to upload user defined attr dtosmt for:" + destFile);
                }
            }

        } catch (DtoInputStreamException e) {
            // For both exception types the bytes already read from the source stream are
            // subtracted from the task's read counter. This type is logged as an abort, without
            // the exception text.
            if (null != dataStream) {
                syncTask.getStatus().readBytesAdd(-dataStream.getFileReadBytes().longValue());
            }
            logger.error("Abort uploading file to S3, srcFile=" + srcFile + ", bucket=" + myBucket + ",  destFile="
                    + destFile);
            ret = Constants.ERROR_UPLOAD_FILE;
        } catch (Exception e) {
            if (null != dataStream) {
                syncTask.getStatus().readBytesAdd(-dataStream.getFileReadBytes().longValue());
            }
            logger.error("Failure of uploading file to S3, srcFile=" + srcFile + ", bucket=" + myBucket + ",  destFile="
                    + destFile);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, S3Operator.class.getName()));
            ret = Constants.ERROR_UPLOAD_FILE;

        } finally {
            try {
                // Only a stream taken from the descriptor by this method is closed here, and close
                // errors are ignored. In the parallel-part branch dataStream stays null, so
                // nothing is closed at this point.
                if (null != dataStream) {
                    dataStream.close();
                    dataStream = null;
                }
            } catch (Exception ex1) {
            }
        }

        return ret;
    }

    /**
     * Uploads an in-memory byte array to tFile's destination. It succeeds only when the returned
     * ETag equals tFile's checksum exactly, so that checksum must already be set in the form S3
     * returns. An ETag mismatch is not retried, while an exception is retried after a 200 ms
     * pause. tryCount is tested before it is decremented, so the tests see 3, 2 and 1 and then
     * stop at 0: four attempts in all. Any failure, including a mismatch, is returned as
     * ERROR_UPLOAD_FILE.
     */
    @Override
    public int upload(byte data[], DtoFile tFile) {

        int ret = 0;
        String destFile = tFile.getDstPath();
        String myBucket = "";
        InputStream dataStream = new ByteArrayInputStream(data);

        Exception theE = null;
        int tryCount = 3;
        do {
            ret = Constants.ERROR_UPLOAD_FILE;
            try {

                String bucketAndPath[] = processPathForCloudStorage(tFile.getDstPath());
                myBucket = bucketAndPath[0];
                destFile = bucketAndPath[1];

                // creating an object
                ObjectMetadata metaObject = new ObjectMetadata();
                metaObject.setContentLength(data.length);
                // A new stream is made for each attempt, so a retry starts from the first byte
                // instead of where the failed attempt stopped.
                dataStream = new ByteArrayInputStream(data);
                PutObjectRequest request = new PutObjectRequest(myBucket, destFile, dataStream, metaObject);

                PutObjectResult result = s3client.putObject(request);

                String checksum = result.getETag();
                if (null != checksum && checksum.equals(tFile.getChecksum())) {
                    ret = 0;
                } else {
                    ret = -1;
                }

            } catch (Exception e) {
                theE = e;
                try {
                    TimeUnit.MILLISECONDS.sleep(200);
                } catch (Exception ex1) {
                    logger.error(I2ExceptionUtils.filterExceptionMsg(theE, S3Operator.class.getName()));
                }
                if (tryCount-- > 0) {
                    continue;
                }
            }
            break;
        } while (true);

        if (ret != 0) {
            logger.error("Failure of uploading file to S3, bucket=" + myBucket + ",  destFile=" + destFile + ", ret" + ret);
            if (null != theE) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(theE, S3Operator.class.getName()));
            }
            ret = Constants.ERROR_UPLOAD_FILE;
        }

        try {
            if (null != dataStream) {
                dataStream.close();
            }
        } catch (Exception ex1) {
        }

        return ret;
    }

    /**
     * Uploads a local file. The user metadata records the local mtime as dtosmt and, optionally,
     * file attributes as dtoattrs and Base64 archive information as archiveAttrs; both the
     * multipart init and the PutObject carry it. The content type is probed from the file, with
     * application/octet-stream as the fallback. Returns 0 or ERROR_UPLOAD_FILE, and on failure
     * subtracts any counted bytes from the task status.
     */
    @Override
    public int upload(String dirPath, DtoFile tFile) {
        int ret = 0;
        String srcFile = tFile.getFullPath(dirPath);
        String destFile = tFile.getDstPath();

        String myBucket = "";
        DtoInputStream ins = null;
        AtomicLong tempBytes = new AtomicLong(0L);

        try {
            File file = new File(srcFile);
            // File.length returns 0 for a missing file instead of failing, so a missing source
            // fails only later, when the file stream is opened.
            long fileLength = file.length();
            String bucketAndPath[] = processPathForCloudStorage(destFile);
            myBucket = bucketAndPath[0];
            destFile = bucketAndPath[1];

            String contentType = Files.probeContentType(file.toPath());
            if (StringUtils.isBlank(contentType)) {
                contentType = "application/octet-stream";
            }

            // creating an object
            ObjectMetadata meta = new ObjectMetadata();
            meta.addUserMetadata("dtosmt", String.valueOf(tFile.getMtime()));
            meta.setContentLength(fileLength);
            meta.setContentType(contentType);
            if (this.isAttrSync()) {
                meta.addUserMetadata("dtoattrs", this.getFileAttribute(srcFile));
            }
            if (tFile.isArchiveFlag() && syncTask.getRule().isTargetSupportUserMeta()) {
                meta.addUserMetadata("archiveAttrs",
                        Encoder.GetInstance().EncodeBASE64(this.getArchiveStr(dirPath, tFile)));
            }

            if (fileLength >= bigFileSize) {
                if (uploadService == null) {
                    this.initUploadThreadPool();
                }
                List<PartETag> partETags = Collections.synchronizedList(new ArrayList<PartETag>());
                // The same ceiling split as in the descriptor upload, but here it always uses this
                // operator's bifFilePartSize and has no 50-part limit.
                int partCount = (int) (fileLength / bifFilePartSize);
                if (fileLength % bifFilePartSize != 0) {
                    partCount++;
                }

                ThreadStatus[] thdStatusArray = new ThreadStatus[partCount];
                logger.info("Big File=" + file.getPath() + ", length=" + fileLength + ", threads=" + syncTask.getRule()
                        .getTranThreadNum() + ", part count=" + partCount + ", partsize=" + bifFilePartSize);

                if (partCount > 10000) {
                    logger.error(
                            "Failure of uploading file to S3: file is too big, srcFile=" + srcFile + ", size=" + fileLength);
                    ret = Constants.ERROR_UPLOAD_FILE;
                    return ret;
                }

                // Step 2: Initialize
                InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(myBucket, destFile, meta);
                InitiateMultipartUploadResult result = s3client.initiateMultipartUpload(request);
                String uploadId = result.getUploadId();

                for (int partIdx = 0; partIdx < partCount; partIdx++) {
                    thdStatusArray[partIdx] = new ThreadStatus();
                    long startPos = partIdx * bifFilePartSize;
                    long curPartSize = (partIdx + 1 == partCount) ? (fileLength - startPos) : bifFilePartSize;

                    // Step 3: Part Uploader
                    uploadService.execute(
                            new PartUploader(s3client, myBucket, destFile, file, startPos, curPartSize, partIdx + 1,
                                    uploadId, partETags, syncTask, thdStatusArray[partIdx], tempBytes, endpoint,
                                    credentials, clientConfig, s3ClientOptions));
                }

                // The same stall detection as in the descriptor upload: a poll every 5 seconds,
                // with the counter reset whenever a part completes.
                int unitCount = 0;
                long priorTempBytes = 0L;
                while (true) {
                    boolean finished = true;
                    for (int part = 0; part < partCount; part++) {
                        if (thdStatusArray[part].isFinished() == false) {
                            finished = false;
                            break;
                        }
                    }
                    if (finished == false) {
                        if (tempBytes.longValue() != priorTempBytes) {
                            unitCount = 0;
                            priorTempBytes = tempBytes.longValue();
                        } else if (unitCount > 720) {
                            // no progress for about an hour: give up waiting
                            try {
                                uploadService.shutdownNow();
                            } catch (Exception ex2) {
                                uploadService = null;
                                logger.error(I2ExceptionUtils
                                        .filterExceptionMsg(ex2, AppDBDataSourceFactory.class.getName()));
                            }
                            uploadService = null;
                            break;
                        } else {
                            unitCount++;
                        }
                        if (uploadService.isShutdown() || uploadService.isTerminated()) {
                            break;
                        }
                        TimeUnit.SECONDS.sleep(5);
                    } else {
                        break;
                    }
                }

                // Step 4: Sort the list

                Collections.sort(partETags, new Comparator<PartETag>() {
                    @Override
                    public int compare(PartETag p1, PartETag p2) {
                        return p1.getPartNumber() - p2.getPartNumber();
                    }
                });

                if (partETags.size() != partCount) {
                    ret = Constants.ERROR_UPLOAD_FILE;
                    logger.error("Upload multiparts fail due to some parts are not finished yet for " + file.getPath()
                            + "real part count=" + partETags.size() + ", but expected count=" + partCount);
                    if (tempBytes.longValue() > 0) {
                        syncTask.getStatus().readBytesAdd(-tempBytes.longValue());
                        syncTask.getStatus().tranBytesAdd(-tempBytes.longValue());
                        tempBytes.set(0);
                    }
                    return ret;
                }

                // Step 5: Complete the upload

                CompleteMultipartUploadRequest completeMultipartUploadRequest =
                        new CompleteMultipartUploadRequest(myBucket, destFile, uploadId, partETags);
                CompleteMultipartUploadResult multiResult =
                        s3client.completeMultipartUpload(completeMultipartUploadRequest);
                String checksum = multiResult.getETag();
                tFile.setChecksum(checksum);
            } else {
                // The file stream is wrapped with the task status. The 32 MiB read limit lets the
                // SDK mark the stream and rewind up to that many bytes when it retries the request
                // internally.
                ins = new DtoInputStream(new FileInputStream(file), syncTask.getStatus());
                PutObjectRequest request = new PutObjectRequest(myBucket, destFile, ins, meta);
                request.getRequestClientOptions().setReadLimit(32 * 1024 * 1024);

                PutObjectResult result = null;
                try {
                    result = s3client.putObject(request);
                } catch (SdkClientException re) {
                    // rebuild the client and retry once
                    s3client.shutdown();
                    s3client = null;

                    s3client = new AmazonS3Client(credentials, clientConfig);
                    s3client.setEndpoint(endpoint);
                    if (StringUtils.isNotBlank(region)) {
                        ((AmazonS3Client) s3client).setSignerRegionOverride(region);
                    }
                    if (Objects.nonNull(s3ClientOptions)) {
                        s3client.setS3ClientOptions(s3ClientOptions);
                    }
                    result = s3client.putObject(request);
                }
                String checksum = result.getETag();
                if (checksum != null) {
                    tFile.setChecksum(checksum);
                } else {
                    ret = Constants.ERROR_UPLOAD_FILE;
                }
            }
        } catch (Exception e) {
            // Both the single-stream read count and the bytes of completed parts are taken back
            // out of the task totals before the error is logged.
            if (null != ins) {
                syncTask.getStatus().readBytesAdd(-ins.getFileReadBytes().longValue());
            }
            if (tempBytes.longValue() > 0) {
                syncTask.getStatus().readBytesAdd(-tempBytes.longValue());
                syncTask.getStatus().tranBytesAdd(-tempBytes.longValue());
                tempBytes.set(0);
            }
            logger.error("Failure of uploading file to S3, srcFile=" + srcFile + ", bucket=" + myBucket + ",  destFile="
                    + destFile);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, S3Operator.class.getName()));
            ret = Constants.ERROR_UPLOAD_FILE;

        } finally {
            try {
                if (null != ins) {
                    ins.close();
                }
            } catch (Exception ex1) {
            }
        }

        return ret;
    }

    /**
     * Uploads one part of a multipart upload.
     */
    private static class PartUploader implements Runnable {
        /**
         * Set only by the local-file constructor. A non-null value makes run read the part from
         * disk; otherwise run copies the part from the descriptor's source store.
         */
        private File localFile;
        private final long startPos;
        private final long partSize;
        private final int partNumber;
        private final String uploadId;
        private final String key;
        private final String bucketName;
        private final List<PartETag> partETags;
        private final SyncTask syncTask;
        private final ThreadStatus thdStatus;
        private final AtomicLong tempBytes;

        private final String endpoint;
        private final AWSCredentials credentials;
        private final ClientConfiguration clientConfig;
        private final S3ClientOptions s3ClientOptions;

        /**
         * Starts as the operator's shared client. After a failure, run may replace this task's
         * reference with a client of its own, leaving the shared one untouched.
         */
        private AmazonS3 s3client;
        private ObjectDescriptor descriptor;
        /**
         * Source bucket, key and part size for copy mode. bifFilePartSize sets the size of the
         * in-memory part buffer, so it must be at least partSize.
         */
        private String srcMyBucket, srcFile;
        private long bifFilePartSize;

        public PartUploader(AmazonS3 s3client, String bucket, String key, File localFile, long startPos, long partSize, int partNumber, //1 based
                            String uploadId, List<PartETag> partETags, SyncTask syncTask, ThreadStatus thdStatus, AtomicLong tempBytes,
                            String endpoint, AWSCredentials credentials, ClientConfiguration clientConfig, S3ClientOptions s3ClientOptions) {
            this.s3client = s3client;
            this.bucketName = bucket;
            this.key = key;
            this.localFile = localFile;
            this.startPos = startPos;
            this.partSize = partSize;
            this.partNumber = partNumber;
            this.uploadId = uploadId;
            this.partETags = partETags;
            this.syncTask = syncTask;
            this.thdStatus = thdStatus;
            this.tempBytes = tempBytes;

            this.endpoint = endpoint;
            this.credentials = credentials;
            this.clientConfig = clientConfig;
            this.s3ClientOptions = s3ClientOptions;
        }

        public PartUploader(String srcMyBucket, String srcFile, AmazonS3 s3client, String bucket, String key,
                            ObjectDescriptor descriptor, long startPos, long partSize, int partNumber, //1 based
                            String uploadId, List<PartETag> partETags, SyncTask syncTask, ThreadStatus thdStatus, AtomicLong tempBytes,
                            long bifFilePartSize,
                            String endpoint, AWSCredentials credentials, ClientConfiguration clientConfig, S3ClientOptions s3ClientOptions) {
            this.srcMyBucket = srcMyBucket;
            this.srcFile = srcFile;
            this.s3client = s3client;
            this.bucketName = bucket;
            this.key = key;
            this.descriptor = descriptor;
            this.startPos = startPos;
            this.partSize = partSize;
            this.partNumber = partNumber;
            this.uploadId = uploadId;
            this.partETags = partETags;
            this.syncTask = syncTask;
            this.thdStatus = thdStatus;
            this.tempBytes = tempBytes;
            this.bifFilePartSize = bifFilePartSize;

            this.endpoint = endpoint;
            this.credentials = credentials;
            this.clientConfig = clientConfig;
            this.s3ClientOptions = s3ClientOptions;
        }

        /**
         * Tries the part up to three times, opening a fresh stream on each try: either the local
         * file skipped to startPos, or the source range read fully into memory. thdStatus is set
         * finished at the end whatever the outcome, but an ETag is added to partETags only on
         * success, which is how the waiting caller detects failed parts.
         */
        @Override
        public void run() {
            DtoInputStream instream = null;
            // Remembered so that a replacement client made after a failure can take its region
            // override from it, and so that the shared client is never shut down here.
            AmazonS3 sharedClient = s3client;
            int tryCount = 0;
            boolean flag = false;
            while (tryCount++ < 3) {
                try {
                    if (null != localFile) {
                        instream = new DtoInputStream(Files.newInputStream(localFile.toPath()), syncTask.getStatus());
                        instream.skip(startPos);
                    } else if (null != descriptor) {
                        // S3 range ends are inclusive, so this asks for up to partSize + 1 bytes.
                        // The read loop below stops after exactly partSize bytes, so an extra
                        // byte, if one is returned, is not used.
                        GetObjectRequest rangeObjectRequest = (new GetObjectRequest(srcMyBucket, srcFile)).withRange(startPos, startPos + partSize);
                        try (S3Object srcS3Object = descriptor.getOperator().getClient().getObject(rangeObjectRequest);
                             DtoInputStream ins = new DtoInputStream(srcS3Object.getObjectContent(), syncTask.getStatus());) {
                            // read is called repeatedly because a single network read may return
                            // fewer bytes than requested. For example, a 5 MiB last part delivered
                            // in small chunks takes many calls before len reaches partSize.
                            byte[] buff = new byte[(int) bifFilePartSize];
                            int len = 0;
                            int n;
                            while (len < partSize && (n = ins.read(buff, len, (int) partSize - len)) != -1) {
                                len += n;
                            }
                            // Subtracts the bytes just buffered from the read counter; the buffer
                            // is then wrapped in a new DtoInputStream with the same status for the
                            // upload.
                            syncTask.getStatus().getReadBytes().addAndGet(-len);
                            // A short read, such as a source stream ending early, fails this try
                            // through the generic catch, and the next try makes a new range
                            // request.
                            if (len != partSize) {
                                throw new Exception();
                            }
                            instream = new DtoInputStream(new ByteArrayInputStream(buff), syncTask.getStatus());
                        }
                    }

                    UploadPartRequest uploadPartRequest = new UploadPartRequest();
                    uploadPartRequest.setBucketName(bucketName);
                    uploadPartRequest.setKey(key);
                    uploadPartRequest.setUploadId(uploadId);
                    uploadPartRequest.setInputStream(instream);
                    // setPartSize limits the upload to partSize bytes, which makes the file
                    // stream, opened at startPos, stop at the end of this part.
                    uploadPartRequest.setPartSize(partSize);
                    uploadPartRequest.setPartNumber(partNumber);

                    // after a failed stream reset, raise the read limit so the retry can rewind the whole part
                    if (flag) {
                        logger.info("file:" + this.key + ",readLimit is increase");
                        uploadPartRequest.getRequestClientOptions().setReadLimit((int) partSize);
                    }

                    UploadPartResult uploadPartResult = null;
                    try {
                        uploadPartResult = s3client.uploadPart(uploadPartRequest);
                    } catch (SdkClientException re) {
                        // rebuild the client and retry once
                        if (s3client != sharedClient) {
                            s3client.shutdown();
                        }
                        s3client = null;

                        s3client = new AmazonS3Client(credentials, clientConfig);
                        s3client.setEndpoint(endpoint);
                        ((AmazonS3Client) s3client).setSignerRegionOverride(((AmazonS3Client) sharedClient).getSignerRegionOverride());
                        if (Objects.nonNull(s3ClientOptions)) {
                            s3client.setS3ClientOptions(s3ClientOptions);
                        }
                        uploadPartResult = s3client.uploadPart(uploadPartRequest);
                    }
                    // Transferred bytes are counted per part here only when compression and
                    // encryption are both off.
                    if (!syncTask.getRule().isCompressOrEncryptEnabled()) {
                        syncTask.getStatus().tranBytesAdd(uploadPartRequest.getPartSize());
                    }

                    // tempBytes grows by this part's size only after its ETag is recorded, so the
                    // caller's progress check never sees a part as done before its ETag exists.
                    synchronized (partETags) {
                        partETags.add(uploadPartResult.getPartETag());
                    }
                    tempBytes.addAndGet(partSize);
                    break;
                } catch (Exception e) {
                    if (instream != null) {
                        syncTask.getStatus().readBytesAdd(-instream.getFileReadBytes().longValue());
                        logger.error("Failed to upload partNum=" + partNumber + ", " + I2ExceptionUtils
                                .filterExceptionMsg(e, S3Operator.class.getName()));
                        // The larger read limit is triggered by matching the SDK's exact message
                        // text; any other failure leaves the limit unchanged on the next try.
                        if (e.getMessage().contains("Failed to reset the request input stream")) {
                            flag = true;
                        }

                    } else {
                        // With no stream built, for example when the source range read failed, the
                        // part is marked finished and run ends by throwing, so no further tries
                        // are made and the part's ETag stays missing.
                        thdStatus.setFinished(true);
                        throw new NullPointerException();
                    }
                } finally {
                    if (instream != null) {
                        try {
                            instream.close();
                            instream = null;
                        } catch (IOException e) {
                            logger.error(I2ExceptionUtils
                                    .filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
                        }
                    }
                }
            }
            // Reached after a success or after three failed tries; the caller counts the ETags to
            // tell the two apart.
            thdStatus.setFinished(true);
        }
    }

    /**
     * Downloads one byte range of an object into a shared RandomAccessFile at the range's own
     * offset, so parts may finish in any order. Failures are counted in failPart, and thdStatus is
     * set finished in every case, so the waiting loop in download sees every part end.
     */
    static class DownBigFile implements Runnable {
        private static final Logger logger = LogManager.getLogger(DownBigFile.class.getName());
        private final AmazonS3 s3client;
        private final String bucket;
        private final String srcPath;
        private final long startPos;
        private final long endPos;
        private final RandomAccessFile bigFile;
        private final DownloadTask downloadTask;
        private final ThreadStatus thdStatus;
        private final  AtomicLong failPart;

        public DownBigFile(AmazonS3 s3client, String bucket, String srcPath,
                           long startPos, long endPos, RandomAccessFile bigFile, DownloadTask downloadTask,ThreadStatus thdStatus , AtomicLong failPart) {
            this.s3client = s3client;
            this.bucket = bucket;
            this.srcPath = srcPath;
            this.startPos = startPos;
            this.endPos = endPos;
            this.bigFile = bigFile;
            this.downloadTask = downloadTask;
            this.failPart = failPart;
            this.thdStatus = thdStatus;
        }


        @Override
        public void run() {
            // Range ends are inclusive and endPos equals the next part's start, so neighbouring
            // parts both write that one boundary byte, at the same offset and with the same
            // content.
            GetObjectRequest rangeRequest = new GetObjectRequest(bucket, srcPath).withRange(startPos, endPos);

            try (S3Object s3Object = s3client.getObject(rangeRequest);
                 DtoInputStream ins = new DtoInputStream(s3Object.getObjectContent(), downloadTask.getStatus())) {
                byte[] buff = new byte[65536];
                int len = 0;

                long start = startPos;
                while ((len = ins.read(buff)) != -1) {
                    // seek and write must run as one step, because all part threads share the
                    // single file pointer of bigFile; without the lock, one thread could write at
                    // a position set by another.
                    synchronized (bigFile){
                        bigFile.seek(start);
                        bigFile.write(buff, 0, len);
                        start += len;
                    }
                }
            } catch (Exception e) {
                logger.error("Failure of downloading file from S3, bucketName={}, srcFile={}", bucket, srcPath);
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, S3Operator.class.getName()));
                failPart.getAndIncrement();
            } finally {
                thdStatus.setFinished(true);
            }
        }
    }

    /**
     * @param srcPath  -- the name of file in S3
     * @param destPath -- the name of file in destination
     */
    @Override
    public int download(String srcPath, String destPath) {
        // Downloads an object to a local path. The size comes from a metadata request; big objects
        // are fetched as parallel ranges, and others in one stream. On success the dtoattrs user
        // metadata is applied to the local file through setFileAttribute. Returns 0 or
        // ERROR_DOWNLOAD_FILE, and the finally block deletes the local file whenever failed is
        // still true.
        int ret = 0;
        String myBucket = "";
        File file = null;

        RandomAccessFile bigFile = null;
        boolean failed = true;
        boolean bigFileFlag = false;
        try {

            String bucketAndPath[] = processPathForCloudStorage(srcPath);
            myBucket = bucketAndPath[0];
            srcPath = bucketAndPath[1];

            ObjectMetadata metaObject = s3client.getObjectMetadata(myBucket, srcPath);
            long fileLength = metaObject.getContentLength();

            bigFileFlag = fileLength >= bigFileSize;

            if (bigFileFlag) {
                // Each big download gets its own pool of 10 threads. shutdown, called after all
                // parts are queued, lets the queued parts run to completion while refusing new
                // tasks, so the pool's threads end once every part is done.
                ExecutorService downService = Executors.newFixedThreadPool(10);
                bigFile = new RandomAccessFile(destPath, "rw");
                // setLength sizes the file up front, so each part can seek to its offset no matter
                // which part finishes first.
                bigFile.setLength(fileLength);
                int partCount = (int) (fileLength / bifFilePartSize);
                if (fileLength % bifFilePartSize != 0) {
                    partCount++;
                }
                ThreadStatus[] thdStatusArray = new ThreadStatus[partCount];
                AtomicLong failPart = new AtomicLong(0);
                for (int partIdx = 0; partIdx < partCount; partIdx++) {
                    thdStatusArray[partIdx] = new ThreadStatus();
                    long startPos = partIdx * bifFilePartSize;
                    long curPartSize = (partIdx + 1 == partCount) ? (fileLength - startPos) : bifFilePartSize;
                    long endPos = startPos + curPartSize;
                    downService.execute(new DownBigFile(s3client, myBucket, srcPath, startPos, endPos, bigFile, downTask, thdStatusArray[partIdx],failPart));
                }
                downService.shutdown();
                while (true) {
                    boolean finished = true;
                    for (int part = 0; part < partCount; part++) {
                        if (thdStatusArray[part].isFinished() == false) {
                            finished = false;
                            TimeUnit.SECONDS.sleep(5);
                            break;
                        }
                    }
                    if (finished) {
                        logger.info("last failPart:{}", failPart);
                        // Attributes are set only when no part failed; a failed part leaves failed
                        // true, and the file is deleted in finally.
                        if (failPart.get() == 0) {
                            failed = false;
                            this.setFileAttribute(destPath, metaObject.getUserMetadata().get("dtoattrs"));
                        }
                        break;
                    }
                }
                // The return value is computed before finally runs, so the later assignment to ret
                // does not change it; when failed is true, this expression already yields
                // ERROR_DOWNLOAD_FILE.
                return failed ? Constants.ERROR_DOWNLOAD_FILE : ret;
            }

            file = new File(destPath);
            // The single-stream path reads its metadata from the GET response itself, not from the
            // earlier metadata request.
            S3Object s3Object = s3client.getObject(new GetObjectRequest(myBucket, srcPath));
            ObjectMetadata meta = s3Object.getObjectMetadata();
            try (DtoInputStream ins = new DtoInputStream(s3Object.getObjectContent(), downTask.getStatus());
                 OutputStream out = Files.newOutputStream(file.toPath());) {
                byte[] buff = new byte[65536];
                int len = 0;
                while ((len = ins.read(buff)) != -1) {
                    out.write(buff, 0, len);
                }
            }
            failed = false;
            this.setFileAttribute(destPath, meta.getUserMetadata().get("dtoattrs"));
            s3Object.close();
        } catch (DtoInputStreamException e) {
            logger.error("Abort downloading file from S3, bucketName=" + myBucket + ", srcFile=" + srcPath + ", destPath=" + destPath);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, S3Operator.class.getName()));
            ret = Constants.ERROR_DOWNLOAD_FILE;
        } catch (Exception e) {
            logger.error("Failure of downloading file from S3, bucketName=" + myBucket + ", srcFile=" + srcPath + ", destPath=" + destPath);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, S3Operator.class.getName()));
            ret = Constants.ERROR_DOWNLOAD_FILE;
        } finally {
            try {
                if (bigFile != null) {
                    bigFile.close();
                }
                if(failed && bigFileFlag){
                    File errorFile = new File(destPath);
                    errorFile.delete();
                    ret = Constants.ERROR_DOWNLOAD_FILE;
                }else if (failed && null != file) {
                    file.delete();
                }
            } catch (Exception ex1) {
            }
        }
        return ret;
    }

    /**
     * @param srcPath  -- the name of the local file to restore
     * @param destPath -- the name of file in S3
     */
    @Override
    public int revertFile(String srcPath, String destPath) {
        // Restores an object from this store to a local path, creating any missing parent
        // directories first. A srcPath without File.separator makes substring throw, and that is
        // logged and returned as ERROR_DOWNLOAD_FILE. Unlike download, this method updates no task
        // counters and applies no attributes.
        int ret = 0;
        String myBucket = "";
        try {
            String bucketAndPath[] = processPathForCloudStorage(destPath);
            myBucket = bucketAndPath[0];
            String downloadPath = bucketAndPath[1];

            File parentDir = new File(srcPath.substring(0, srcPath.lastIndexOf(File.separator)));
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }

            File file = new File(srcPath);
            try (S3Object s3Object = s3client.getObject(new GetObjectRequest(myBucket, downloadPath));
                 InputStream ins = s3Object.getObjectContent();
                 OutputStream out = Files.newOutputStream(file.toPath());) {
                byte[] buff = new byte[65536];
                int len = 0;
                while ((len = ins.read(buff)) != -1) {
                    out.write(buff, 0, len);
                }
            }
        } catch (Exception ex) {
            logger.error((new StringBuilder()).append("Failure of downloading file from S3, bucketName=").append(myBucket)
                    .append(", srcFile=").append(srcPath).append(", destPath=").append(destPath).toString());
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, S3Operator.class.getName()));
            ret = Constants.ERROR_DOWNLOAD_FILE;
        }
        return ret;
    }


    /**
     * @param destFile -- the name of file in S3
     */
    @Override
    public int delete(String destFile) {
        // Deletes the object at the parsed bucket and key and returns ERROR_DELETE_FILE on
        // failure; S3 does not report a missing key as an error.
        int ret = 0;
        String myBucket = "";
        try {
            String bucketAndPath[] = processPathForCloudStorage(destFile);
            myBucket = bucketAndPath[0];
            destFile = bucketAndPath[1];
            s3client.deleteObject(new DeleteObjectRequest(myBucket, destFile));
        } catch (Exception e) {
            logger.error("Exception of deleting file in OSS, destFile=" + destFile);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, S3Operator.class.getName()));
            ret = Constants.ERROR_DELETE_FILE;
        }
        return ret;
    }

    @Override
    public DtoFile fileGet(String srcPath) {
        // Reads metadata through a full GET and closes the object right away, without reading its
        // content. mtime is the store's last-modified time in milliseconds. srcMtime is set only
        // when dtosmt user metadata is present, and a non-numeric dtosmt makes parseLong throw,
        // which returns null just as any other failure does.
        DtoFile dtoFile = null;
        String myBucket = "";
        try {
            String pathArray[] = processPathForCloudStorage(srcPath);
            myBucket = pathArray[0];
            srcPath = pathArray[1];

            S3Object theObject = s3client.getObject(new GetObjectRequest(myBucket, srcPath));
            if ((theObject != null)) {
                ObjectMetadata meta = theObject.getObjectMetadata();
                theObject.close();

                dtoFile = new DtoFile();
                dtoFile.setFilename(srcPath.substring(srcPath.lastIndexOf("/") + 1));
                dtoFile.setChecksum(meta.getETag());
                dtoFile.setFilesize(meta.getContentLength());
                dtoFile.setMtime(meta.getLastModified().getTime());
                String srcMtime = meta.getUserMetaDataOf("dtosmt");
                if (null != srcMtime && srcMtime.length() > 0) {
                    dtoFile.setSrcMtime(Long.parseLong(srcMtime));
                }
            }
        } catch (Exception e) {
            logger.error(
                    "Failure of get file attribute from s3, bucketName=" + myBucket + ", srcFile=" + srcPath);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, S3Operator.class.getName()));
        }
        return dtoFile;
    }

    /**
     * Must be called before dirGet or dirGetOnly: it loads the first listing page into listObjects
     * and resets dirHasMore. A non-empty prefix gets a trailing '/', so scanning "logs" lists
     * "logs/..." and not "logs2"; an empty prefix lists the whole bucket. Without recursion, the
     * '/' delimiter makes S3 return direct children as objects and deeper paths as common
     * prefixes. Returns 0 on every normal exit, and listing errors propagate as exceptions.
     */
    @Override
    public int dirScanStart(String prefix, boolean recursively) {
        String myDirPath = prefix;
        dirHasMore = true;
        isRecursive = recursively;

        String pathArray[] = processPathForCloudStorage(myDirPath);
        String myBucket = pathArray[0];
        myDirPath = pathArray[1];

        if (!myDirPath.isEmpty() && !myDirPath.endsWith("/")) {
            myDirPath += "/";
        }

        final ListObjectsRequest listObjectsRequest =
                new ListObjectsRequest().withBucketName(myBucket).withPrefix(myDirPath);
        listObjectsRequest.setMaxKeys(S3Operator.MAX_KEYS);

        if (!recursively) {
            listObjectsRequest.setDelimiter("/");
        }

        if (StringUtils.isNotBlank(this.encodingType)) {
            if ("null".equals(encodingType)) {
                listObjectsRequest.setEncodingType(null);
            } else {
                listObjectsRequest.setEncodingType(this.encodingType);
            }
        }

        listObjects = s3client.listObjects(listObjectsRequest);
        return 0;
    }

    @Override
    public boolean dirHasMore() {
        return dirHasMore;
    }

    /**
     * Converts the current page into DtoDir entries grouped by parent path and sorted by path
     * through the TreeMap, then fetches the next page if this one was truncated. A key ending in
     * '/' creates only the directory entry, because its name part is empty.
     */
    @Override
    public List<DtoDir> dirGet() {
        List<S3ObjectSummary> summaryList = listObjects.getObjectSummaries();
        Map<String, DtoDir> theMap = new TreeMap<>();
        if (summaryList.size() > 0) {
            for (S3ObjectSummary summary : summaryList) {
                String key = summary.getKey();
                // The rule is checked against bucket:/key built from the raw key, before any URL
                // decoding, and a matching object is skipped.
                if (null != syncTask && syncTask.getRule()
                        .filterByFiles(listObjects.getBucketName() + ":" + "/" + key)) {
                    continue;
                }
                if ("url".equals(encodingType)) {
                    try {
                        key = URLDecoder.decode(key, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
                    }
                }
                String dirPath = this.getObjectParentPath(listObjects.getBucketName(), key);
                DtoDir downDir = theMap.get(dirPath);
                if (downDir == null) {
                    downDir = new DtoDir(dirPath);
                    downDir.setFileList(new TreeSet<>());
                    theMap.put(dirPath, downDir);
                }
                String name = (key.lastIndexOf("/") < 0) ? key : key.substring(key.lastIndexOf("/") + 1);
                if (name.length() > 0) {
                    // Size, last-modified time in milliseconds and ETag come straight from the
                    // listing, with no per-object request.
                    DtoFile theFile = new DtoFile(name, summary.getSize(), summary.getLastModified().getTime(), summary.getETag());

                    ObjectMetadata metadata = null;
                    // One extra metadata request per object is made only when archive filtering or
                    // source-mtime reading needs user metadata; the two checks share the result.
                    if (filterArchiveFlag || needGetFileAttr) {
                        metadata = s3client.getObjectMetadata(listObjects.getBucketName(), key);
                    }

                    if (needGetFileAttr) {
                        if (metadata == null) {
                            throw new NullPointerException();
                        } else {
                            String srcMt = metadata.getUserMetaDataOf("dtosmt");
                            if (null != srcMt && !srcMt.isEmpty()) {
                                theFile.setSrcMtime(Long.parseLong(srcMt));
                            }
                        }
                    }

                    //start filter case
                    String archiveStr = null;

                    if (filterArchiveFlag) {
                        if (metadata == null) {
                            throw new NullPointerException();
                        } else {
                            archiveStr = metadata.getUserMetaDataOf("archiveAttrs");
                            if (StringUtils.isNotBlank(archiveStr)) {
                                archiveStr = Decoder.GetInstance().DecodeBASE64(archiveStr);
                            }
                        }
                    }

                    // With archive filtering on, a file is kept only if it has archiveAttrs or an
                    // archive-style name and was modified after archiveStamp. A file modified
                    // exactly at archiveStamp is dropped, because the test is strictly greater.
                    if (!filterArchiveFlag || ((StringUtils.isNotBlank(archiveStr) || theFile
                            .isArchiveFileName(name)) && (summary.getLastModified().getTime() > archiveStamp))) {

                        if (filterArchiveFlag) {
                            theFile.setArchiveStr(archiveStr);
                        }

                        downDir.getFileList().add(theFile);
                        downDir.addBytes(theFile.getFilesize());
                    } else {
                        continue;
                    }

                }
            }
        }

        // In non-recursive mode, each common prefix, without its trailing '/', becomes a
        // subdirectory name under its parent entry. The listing's own prefix is skipped, so a
        // directory is not listed inside itself.
        if (!this.isRecursive) {
            for (String key : listObjects.getCommonPrefixes()) {
                if (key.equals(listObjects.getPrefix())) {
                    continue;
                }
                if ("url".equals(encodingType)) {
                    try {
                        key = URLDecoder.decode(key, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
                    }
                }
                if (key.endsWith("/")) {
                    key = key.substring(0, (key.length() - 1));
                }
                String dirPath = this.getObjectParentPath(listObjects.getBucketName(), key);
                DtoDir downDir = theMap.get(dirPath);
                if (downDir == null) {
                    downDir = new DtoDir(dirPath);
                    downDir.setSubDirList(new TreeSet<>());
                    theMap.put(dirPath, downDir);
                } else if (downDir.getSubDirList() == null) {
                    downDir.setSubDirList(new TreeSet<>());
                }
                String name = (key.lastIndexOf("/") < 0) ? key : key.substring(key.lastIndexOf("/") + 1);
                downDir.getSubDirList().add(name);
            }
        }

        List<DtoDir> dtoList = new LinkedList<>(theMap.values());

        // The next page is fetched now instead of on the next call, so dirHasMore is already
        // correct when the caller checks it. The encoding type is set on the listing again before
        // listNextBatchOfObjects builds the next request from it.
        if (listObjects.isTruncated()) {
            if (StringUtils.isNotBlank(this.encodingType)) {
                if ("null".equals(encodingType)) {
                    listObjects.setEncodingType(null);
                } else {
                    listObjects.setEncodingType(this.encodingType);
                }
            }
            listObjects = s3client.listNextBatchOfObjects(listObjects);
            dirHasMore = true;
        } else {
            dirHasMore = false;
        }
        return dtoList;
    }

    /**
     * Lists only the sub-directories of the current batch, without the files.
     */
    @Override
    public List<DtoDir> dirGetOnly() {
        Map<String, DtoDir> theMap = new TreeMap<>();
        if (!this.isRecursive) {
            for (String key : listObjects.getCommonPrefixes()) {
                if (key.equals(listObjects.getPrefix())) {
                    continue;
                }
                if ("url".equals(encodingType)) {
                    try {
                        key = URLDecoder.decode(key, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
                    }
                }
                if (key.endsWith("/")) {
                    key = key.substring(0, (key.length() - 1));
                }
                String dirPath = this.getObjectParentPath(listObjects.getBucketName(), key);
                DtoDir downDir = theMap.get(dirPath);
                if (downDir == null) {
                    downDir = new DtoDir(dirPath);
                    downDir.setSubDirList(new TreeSet<>());
                    theMap.put(dirPath, downDir);
                } else if (downDir.getSubDirList() == null) {
                    downDir.setSubDirList(new TreeSet<>());
                }
                String name = (key.lastIndexOf("/") < 0) ? key : key.substring(key.lastIndexOf("/") + 1);
                downDir.getSubDirList().add(name);
            }
        }
        List<DtoDir> dtoList = new LinkedList<>(theMap.values());
        if (listObjects.isTruncated()) {
            if (StringUtils.isNotBlank(this.encodingType)) {
                if ("null".equals(encodingType)) {
                    listObjects.setEncodingType(null);
                } else {
                    listObjects.setEncodingType(this.encodingType);
                }
            }
            listObjects = s3client.listNextBatchOfObjects(listObjects);
            dirHasMore = true;
        } else {
            dirHasMore = false;
        }
        return dtoList;
    }

    /**
     * Probes whether the target keeps user metadata: it uploads a test file, copies it onto itself
     * with a dtosmt value, reads the metadata back and compares. testFileName is appended to the
     * key directly, so destPath needs a trailing '/' for the test object to land inside that
     * directory. The test object is deleted before the comparison, and any exception gives false.
     */
    @Override
    public boolean doesSupportUserMeta(String destPath) {
        String testFileName = "i2dtotest.txt";
        String myBucket = "";
        String destFile = "";
        try {
            String bucketAndPath[] = processPathForCloudStorage(destPath);
            myBucket = bucketAndPath[0];
            destFile = bucketAndPath[1];
            destFile += testFileName;
            File testFile = new File(Utils.getTestFile());
            PutObjectRequest request = new PutObjectRequest(myBucket, destFile, testFile);
            PutObjectResult result = s3client.putObject(request);
            String checksum = result.getETag();
            if (null == checksum) {
                return false;
            }

            //直接将时间进行写入
            ObjectMetadata meta = s3client.getObjectMetadata(myBucket, destFile);
            String mtStr = String.valueOf(testFile.lastModified());
            meta.addUserMetadata("dtosmt", mtStr);

            final CopyObjectRequest copyRequest =
                    new CopyObjectRequest(myBucket, destFile, myBucket, destFile).withSourceBucketName(myBucket)
                            .withSourceKey(destFile).withNewObjectMetadata(meta);
            s3client.copyObject(copyRequest);

            //检查能否读取
            meta = s3client.getObjectMetadata(myBucket, destFile);

            this.delete(destPath + testFileName);
            if (!mtStr.equals(meta.getUserMetaDataOf("dtosmt"))) {
                return false;
            }
        } catch (Exception e) {
            logger.error("Failure of test doesSupportUserMeta for s3, bucketName=" + myBucket + ", srcFile=" + destFile);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, S3Operator.class.getName()));
            return false;
        }
        return true;
    }

    /**
     * Returns the first bucket, in sorted name order, where a test object can be written and then
     * deleted. A failure on one bucket is logged and the next is tried; an empty string means that
     * no bucket worked.
     */
    @Override
    public String getSupportBucket() {
        Set<String> buckets = this.listBuckets();
        String testFileName = "test/i2dtotest.txt";
        File testFile = new File(Utils.getTestFile());
        for (String bucket : buckets) {
            try {
                PutObjectRequest request = new PutObjectRequest(bucket, testFileName, testFile);
                s3client.putObject(request);
                s3client.deleteObject(bucket, testFileName);
                return bucket;
            } catch (Exception ex1) {
                logger.error("Failure of test bucket for s3, bucketName=" + bucket + ", srcFile=" + testFileName);
                logger.error(I2ExceptionUtils.filterExceptionMsg(ex1, S3Operator.class.getName()));
            }
        }
        return "";
    }

    /**
     * Any error, including a path that cannot be parsed, yields false, the same answer as for a
     * missing object.
     */
    @Override
    public boolean doesObjectExist(String destPath) {
        String myBucket = "";
        String destFile = "";
        try {
            String bucketAndPath[] = processPathForCloudStorage(destPath);
            myBucket = bucketAndPath[0];
            destFile = bucketAndPath[1];
            return s3client.doesObjectExist(myBucket, destFile);
        } catch (Exception e) {
            logger.error("Failure of doesObjectExist for s3, bucketName=" + myBucket + ", srcFile=" + destFile);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, S3Operator.class.getName()));
            return false;
        }
    }

    /**
     * Fetches one page of up to 1000 keys after mark, with an empty delimiter, so keys in deeper
     * paths are included too. The map is keyed by file name alone, so two keys with the same last
     * segment in different subpaths leave only the later one. listObjects is not touched, so a
     * scan in progress is unaffected.
     */
    @Override
    public void getFileListByMarker(Map<String, DtoFile> map, String bucket, String prefix, String mark) {
        ObjectListing objs =
                s3client.listObjects(new ListObjectsRequest(bucket, prefix, mark, "", Integer.valueOf(1000)));
        List<S3ObjectSummary> summaryList = objs.getObjectSummaries();
        if (summaryList.size() < 1) {
            return;
        }
        for (S3ObjectSummary summary : summaryList) {
            String key = summary.getKey();
            if ("url".equals(encodingType)) {
                try {
                    key = URLDecoder.decode(key, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
                }
            }

            String name = (key.lastIndexOf("/") < 0) ? key : key.substring(key.lastIndexOf("/") + 1);
            if (name.length() > 0) {
                DtoFile theFile = new DtoFile(name, summary.getSize(), summary.getLastModified().getTime(), summary.getETag());
                if (this.needGetFileAttr) {
                    ObjectMetadata metadata = s3client.getObjectMetadata(bucket, key);
                    String srcMt = metadata.getUserMetaDataOf("dtosmt");
                    if (null != srcMt && !srcMt.isEmpty()) {
                        theFile.setSrcMtime(Long.parseLong(srcMt));
                    }
                }
                map.put(name, theFile);
            }
        }
    }

    /**
     * dirPath is built from the prefix before its leading '/' is removed. After stripping, a
     * prefix of one character or less is sent as empty, which lists the bucket root. File times
     * here are in seconds, unlike the milliseconds used in dirGet, and common prefixes appear in
     * the same file list as DtoFile entries with the dir flag. The page is kept in listObjects so
     * that getNextMarker can supply the marker for the following call.
     */
    @Override
    public DtoDir getFileListByPage(String bucket, String prefix, String marker) {
        String dirPath = bucket + ":" + prefix;
        if (prefix.startsWith("/")) {
            prefix = prefix.substring(1);
        }
        DtoDir downDir = new DtoDir(dirPath);
        downDir.setSubDirList(new TreeSet<>());
        downDir.setFileList(new TreeSet<>());
        try {
            listObjects = s3client.listObjects(
                    new ListObjectsRequest(bucket, (prefix.length() > 1) ? prefix : "", marker, "/", 1000));
            List<S3ObjectSummary> summaryList = listObjects.getObjectSummaries();
            for (S3ObjectSummary summary : summaryList) {
                String key = summary.getKey();
                if ("url".equals(encodingType)) {
                    try {
                        key = URLDecoder.decode(key, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
                    }
                }
                String name = (key.lastIndexOf("/") < 0) ? key : key.substring(key.lastIndexOf("/") + 1);
                if (name.length() > 0) {
                    DtoFile theFile = new DtoFile(name, summary.getSize(), summary.getLastModified().getTime() / 1000,
                            summary.getETag());
                    downDir.getFileList().add(theFile);
                }
            }
            for (String key : listObjects.getCommonPrefixes()) {
                if (key.equals(listObjects.getPrefix())) {
                    continue;
                }
                if ("url".equals(encodingType)) {
                    try {
                        key = URLDecoder.decode(key, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
                    }
                }
                if (key.endsWith("/")) {
                    key = key.substring(0, (key.length() - 1));
                }
                String name = (key.lastIndexOf("/") < 0) ? key : key.substring(key.lastIndexOf("/") + 1);
                DtoFile dirFile = new DtoFile();
                dirFile.setFilename(name);
                dirFile.setDir(true);
                downDir.getFileList().add(dirFile);
            }
        } catch (Exception ex) {
            logger.error("get file list by page fail,bucket:" + bucket + ",prefix:" + prefix + ",marker:" + marker);
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, S3Operator.class.getName()));
        }
        return downDir;
    }

    /**
     * S3 returns a next marker only for truncated listings sent with a delimiter, as
     * getFileListByPage's are; after a page that was not truncated, the value may be null.
     */
    @Override
    public String getNextMarker() {
        return listObjects.getNextMarker();
    }

    /**
     * suffix is used as the key unchanged, with no path parsing; returns ERROR_DELETE_FILE on
     * failure.
     */
    @Override
    public int deleteBackupData(String suffix, String bucketName) {
        int ret = 0;
        try {
            s3client.deleteObject(new DeleteObjectRequest(bucketName, suffix));
        } catch (Exception e) {
            logger.error("Exception of deleting file in s3, destFile=" + suffix);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, S3Operator.class.getName()));
            ret = Constants.ERROR_DELETE_FILE;
        }
        return ret;
    }

    /**
     * Copies the destination object to its backup path, which is split at ':' into a bucket and a
     * path whose first character is dropped. A server-side copy is tried first and returns 0 at
     * once on success. Only if it fails is the object streamed down and put again, with its
     * length, content type and user metadata; -1 means the fallback failed too.
     */
    @Override
    public int backUpFile(DtoFile tFile) {
        int ret = 0;
        String destFile = tFile.getDstPath();
        String sources[] = processPathForCloudStorage(destFile);
        String sourceBucket = sources[0];
        String sourceKey = sources[1];
        String backupPath = tFile.getBackupPath(destFile);
        String dests[] = backupPath.split(":");
        try {
            CopyObjectRequest copyObjectRequest =
                    new CopyObjectRequest(sourceBucket, sourceKey, dests[0], dests[1].substring(1));
            s3client.copyObject(copyObjectRequest);
            return ret;
        } catch (Exception ex) {
            logger.error(" copy object to backup path failed,fileName:" + destFile);
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, S3Operator.class.getName()));
        }
        try (S3Object obj = s3client.getObject(sourceBucket, sourceKey);
             InputStream stream = obj.getObjectContent();) {
            ObjectMetadata objectMetadata = obj.getObjectMetadata();
            final ObjectMetadata metadata = new ObjectMetadata();
            //设置内容长度
            metadata.setContentLength(objectMetadata.getContentLength());
            //设置内容类型
            metadata.setContentType(objectMetadata.getContentType());
            //设置用户元信息
            metadata.setUserMetadata(objectMetadata.getUserMetadata());
            PutObjectRequest request =
                    new PutObjectRequest(dests[0], dests[1].substring(1), stream, metadata);
            s3client.putObject(request);
            ret = 0;
        } catch (Exception ex1) {
            logger.error("Failed to copy object to backup path,fileName:" + destFile);
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex1, S3Operator.class.getName()));
            ret = -1;
        }
        return ret;
    }

    /**
     * Exposes the current client, which may be a rebuilt one after an upload retry; other
     * operators' upload paths call getClient on their source operator to read ACLs and byte
     * ranges.
     */
    @Override
    public AmazonS3 getClient() {
        return this.s3client;
    }

    /**
     * After shutdown the client can no longer send requests, and nothing in this class builds a
     * new one except the retry paths in upload.
     */
    @Override
    public void closeClient() {
        s3client.shutdown();
    }

    /**
     * Checks one page, with delimiter '/', for any object or subprefix under the prefix as given.
     * The page is stored in listObjects, replacing the page that a running dirGet would read next.
     * Errors are logged and answered with true.
     */
    @Override
    public boolean doesDirExistObj(String path) {
        try {
            String[] bucketAndKey = processPathForCloudStorage(path);
            String bucket = bucketAndKey[0];
            String prefix = bucketAndKey[1];

            final ListObjectsRequest listObjectsRequest =
                    new ListObjectsRequest().withBucketName(bucket).withPrefix(prefix);
            listObjectsRequest.setMaxKeys(S3Operator.MAX_KEYS);
            listObjectsRequest.setDelimiter("/");
            listObjects = s3client.listObjects(listObjectsRequest);

            final List<S3ObjectSummary> objects = listObjects.getObjectSummaries();
            final List<String> dirs = listObjects.getCommonPrefixes();
            return ((null != objects && objects.size() > 0) || (null != dirs && dirs.size() > 0));
        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, AppDBDataSourceFactory.class.getName()));
        }
        return true;
    }

    /**
     * Returns size and ETag from a full GET, closing the object without reading its content. The
     * result is null when the GET returns null or when any exception occurs; exceptions are
     * swallowed without logging.
     */
    @Override
    public DtoFile getFileInfo(String file) {
        DtoFile theFile = null;
        try {
            String[] bucketAndPath = processPathForCloudStorage(file);
            String bucket = bucketAndPath[0];
            String key = bucketAndPath[1];
            S3Object s3Object = s3client.getObject(new GetObjectRequest(bucket, key));
            if (null == s3Object) {
                return theFile;
            }
            ObjectMetadata meta = s3Object.getObjectMetadata();
            theFile = new DtoFile();
            theFile.setFilesize(meta.getContentLength());
            theFile.setChecksum(meta.getETag());
            s3Object.close();
        } catch (Exception e) {
        }
        return theFile;
    }

}
