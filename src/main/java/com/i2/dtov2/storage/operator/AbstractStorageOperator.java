/*
 * Gives every backend operator one listing, write and status path built on three primitives a
 * subclass supplies: listPage, put and stat. listFiles pulls pages lazily through fetch and drops
 * entries at or before a resume key. write wraps put with encryption, a stop check, the written
 * hook and an ACL step. getFileStatus and fetch count each request in counters that setQuestCount
 * may replace with shared ones. Bucket list, exists, delete and close go to the v1 operator made
 * in connect, so connect must run before them. setSrcFileStatus must come just before the write it
 * describes, since write takes and clears it.
 */
package com.i2.dtov2.storage.operator;

import com.i2.dto.sync.DataOperator;
import com.i2.dto.sync.DataTransferFactory;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.ListFileVO;
import com.i2.dtov2.mode.PageListFileRes;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.SyncPathMapper;
import com.i2.dtov2.mode.WriteParams;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.queue.QueueManager;
import com.i2.dtov2.storage.iterator.I2DtoIterator;
import com.i2.util.EncryptUtils;
import com.i2.util.FileUtil;
import com.i2.util.SystemConfig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * What the nine dtov2 operators share. Each keeps the v1 operator of its backend, built from the
 * same settings through DataTransferFactory, for the calls v1 already makes (bucket list, exists,
 * delete, user-metadata probe, close). A backend lists one page at a time in listPage, from which
 * listFiles and listObjectByPage are built, and stores a stream through put, which write wraps.
 * Listing, open, status and put keep no state between calls, so one operator may serve several
 * threads at once.
 */
public abstract class AbstractStorageOperator implements StorageOperator {
    private static final Logger logger = LogManager.getLogger(AbstractStorageOperator.class);

    /**
     * Entries asked for in one listing request.
     */
    protected static final int MAX_KEYS = 1000;

    /**
     * The request line of a PUT or POST in a bucket access log, e.g. "PUT /bkt/a/b.txt HTTP/1.1".
     */
    private static final Pattern LOG_WRITE_REQUEST = Pattern.compile("\"(?:PUT|POST) /([^ ?\"]*)(\\?[^ \"]*)? HTTP/");

    /**
     * Replaced by init; connect, sslVerify and partSize read it at call time, so they always use
     * the current settings.
     */
    protected StorageConfig storageConfig;

    /**
     * The v1 operator of the same backend.
     */
    protected DataOperator dataOperator;

    /**
     * Source status of the next write; write consumes it.
     */
    protected volatile I2DtoFileStatus srcFileStatus;

    /**
     * Private counters by default; setQuestCount swaps in shared ones, after which fetch and
     * getFileStatus count into those.
     */
    private AtomicLong questCount = new AtomicLong();
    private AtomicLong questFailCount = new AtomicLong();

    /**
     * Does not connect; a subclass constructor calls connect once its own fields can be set, as
     * AzureBlobStorageOperator does.
     */
    protected AbstractStorageOperator(StorageConfig storageConfig) {
        this.storageConfig = storageConfig;
    }

    /**
     * One page of a listing: its entries sorted by path, and the marker of the next page, null
     * after the last one.
     */
    protected static class Page {
        private final List<I2DtoFileStatus> entries;
        /**
         * Null ends the listing in listFiles, and listObjectByPage hands it to the caller
         * unchanged.
         */
        private final String nextMarker;

        /**
         * marker is the backend's marker of the next page; a truncated page without one goes on
         * after its last entry.
         */
        protected Page(List<I2DtoFileStatus> entries, boolean truncated, String marker) {
            // Sorting lets the last entry serve as a resume key and lets listFiles compare paths
            // against startAfter; the list passed in is sorted in place.
            entries.sort(Comparator.comparing(I2DtoFileStatus::getPath));
            this.entries = entries;
            if (truncated && StringUtils.isNotEmpty(marker)) {
                this.nextMarker = marker;
            } else if (truncated && !entries.isEmpty()) {
                // A truncated page ending in "a/c.txt" with no backend marker goes on with marker
                // "a/c.txt", which listPage must then treat as a start-after key.
                this.nextMarker = entries.get(entries.size() - 1).getPath();
            } else {
                // A page that is not truncated is the last one, even when the backend also sent a
                // marker.
                this.nextMarker = null;
            }
        }
    }

    /**
     * Lists one page under path: files and sub-directories, or with recursion every file below it.
     * path itself is not among the entries. marker is a page marker of this backend, or for the
     * first page the path of the last entry already handled.
     */
    protected abstract Page listPage(String bucket, String path, boolean recursion, String marker) throws Exception;

    /**
     * Stores the whole stream as bucket/key with the given user metadata. length is -1 when the
     * size is only known at the end of the stream.
     */
    protected abstract void put(InputStream in, String bucket, String key, long length, Map<String, String> metaData) throws Exception;

    /**
     * Status of one file or object, null when it does not exist. With isReady an archived object
     * tells in thaw whether it can be read.
     */
    protected abstract I2DtoFileStatus stat(String bucket, String path, boolean isReady) throws Exception;

    /**
     * Builds the client: the v1 operator here, a backend adds its own.
     */
    protected void connect() {
        // Replaces dataOperator without closing the old one; init calls close before this.
        dataOperator = DataTransferFactory.getDataOperator(v1Config());
    }

    /**
     * The v1 StorageConfig map of this storage.
     */
    protected Map<String, String> v1Config() {
        // Each key is a name DataTransferFactory reads; "signer" takes its value from getSinger.
        Map<String, String> map = new HashMap<>();
        map.put("destType", storageConfig.getStorageType());
        map.put("accesskey", storageConfig.getAccesskey());
        map.put("secretkey", storageConfig.getSecretkey());
        map.put("endpoint", storageConfig.getEndpoint());
        map.put("partsize", storageConfig.getPartsize());
        map.put("signer", storageConfig.getSinger());
        map.put("region", storageConfig.getRegion());
        map.put("style", storageConfig.getStyle());
        return map;
    }

    /**
     * A path as the v1 operator takes it: "bucket:/key".
     */
    protected String v1Path(String bucket, String key) {
        // v1Path("bkt", "a/b.txt") gives "bkt:/a/b.txt"; supportUserMetaData passes an empty key,
        // giving "bkt:/".
        return bucket + ":/" + key;
    }

    /**
     * Marker of the first page for a scan that resumes after startAfter. Backends whose page
     * markers are not keys start over, and the entries up to startAfter are skipped.
     */
    protected String firstPageMarker(String startAfter) {
        // The default hands startAfter to listPage as the first marker, so the backend itself
        // starts after that key.
        return startAfter;
    }

    @Override
    public void init(StorageConfig storageConfig) throws Exception {
        // The old clients are closed before the new settings are stored; close does nothing when
        // connect never ran.
        close();
        this.storageConfig = storageConfig;
        connect();
    }

    @Override
    public String getStorageUuid() {
        return storageConfig.getStoUuid();
    }

    @Override
    public I2DtoIterator listFiles(String bucket, String path, boolean recursion, String marker) throws Exception {
        // A null marker becomes "" so the filter in hasNext can test isEmpty rather than null.
        String startAfter = StringUtils.defaultString(marker);
        // The first page is fetched now, so a failing first request throws a checked exception
        // from listFiles itself, while later pages fail inside hasNext.
        Page first = fetch(bucket, path, recursion, StringUtils.isEmpty(startAfter) ? null : firstPageMarker(startAfter));
        return new I2DtoIterator() {
            private Page page = first;
            private Iterator<I2DtoFileStatus> entries = first.entries.iterator();
            private I2DtoFileStatus next;

            @Override
            public boolean hasNext() {
                // Loops because a page may be empty or hold only entries at or before startAfter;
                // next is a one-entry look-ahead, so repeated hasNext calls consume nothing.
                while (next == null) {
                    if (entries.hasNext()) {
                        I2DtoFileStatus entry = entries.next();
                        // With startAfter "a/b.txt", entries "a/a.txt" and "a/b.txt" are dropped
                        // and "a/c.txt" is kept; this is what skips the already handled entries
                        // when firstPageMarker returned null and the listing restarted.
                        if (startAfter.isEmpty() || entry.getPath().compareTo(startAfter) > 0) {
                            next = entry;
                        }
                    } else if (page.nextMarker != null) {
                        try {
                            // hasNext cannot throw checked exceptions, so a failed page request is
                            // wrapped below.
                            page = fetch(bucket, path, recursion, page.nextMarker);
                        } catch (Exception e) {
                            throw new IllegalStateException("listing " + bucket + ":" + path + " failed", e);
                        }
                        entries = page.entries.iterator();
                    } else {
                        return false;
                    }
                }
                return true;
            }

            @Override
            public I2DtoFileStatus next() {
                // hasNext fills next, so next works without a prior hasNext call.
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                I2DtoFileStatus entry = next;
                // Cleared so the following hasNext looks for a fresh entry.
                next = null;
                return entry;
            }
        };
    }

    /**
     * listPage with the request counted.
     */
    private Page fetch(String bucket, String path, boolean recursion, String marker) throws Exception {
        // The request counts as done only once listPage returns; a failure is counted once in the
        // fail counter instead and rethrown unchanged.
        try {
            Page page = listPage(bucket, path, recursion, marker);
            increaseQuestCount();
            return page;
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
    }

    /**
     * stat with the request counted; a missing file gives null, any other failure an unchecked
     * exception.
     */
    @Override
    public I2DtoFileStatus getFileStatus(String bucket, String path, boolean isReady) {
        try {
            // A null from stat means the file is missing and still counts as a successful request.
            I2DtoFileStatus status = stat(bucket, path, isReady);
            increaseQuestCount();
            return status;
        } catch (RuntimeException e) {
            increaseQuestFailCount();
            throw e;
        } catch (Exception e) {
            increaseQuestFailCount();
            throw new IllegalStateException("status of " + bucket + ":" + path + " failed", e);
        }
    }

    /**
     * Runs call, any failure of it given as an unchecked exception: "&lt;what&gt; of bucket:path failed".
     */
    protected static <T> T unchecked(String what, String bucket, String path, Callable<T> call) {
        try {
            // Lets subclass lambdas call methods with checked exceptions from interface methods
            // that declare none.
            return call.call();
        } catch (Exception e) {
            throw new IllegalStateException(what + " of " + bucket + ":" + path + " failed", e);
        }
    }

    /**
     * An empty directory object: dirPath with a trailing "/" in targetBucket.
     */
    @Override
    public void createEmptyDir(StorageConfig storageConfig, String srcBucket, String targetBucket, String dirPath) throws Exception {
        // dirPath "a/b" becomes the zero-byte key "a/b/"; storageConfig and srcBucket take no part
        // here.
        put(new ByteArrayInputStream(new byte[0]), targetBucket, dirPrefix(dirPath), 0, new HashMap<>());
    }

    @Override
    public PageListFileRes listObjectByPage(String bucket, String prefix, String marker) {
        try {
            // Non-recursive, so sub-directories appear as entries; an empty marker becomes null so
            // the first page starts from the beginning.
            Page page = fetch(bucket, prefix, false, StringUtils.defaultIfEmpty(marker, null));
            List<ListFileVO> files = new ArrayList<>();
            // Only the name and directory flag of each entry are kept.
            page.entries.forEach(entry -> files.add(new ListFileVO(entry.getName(), entry.isDirectory())));
            PageListFileRes res = new PageListFileRes();
            res.setFiles(files);
            // The next-page marker, null after the last page, is what the caller passes back as
            // marker.
            res.setMarker(page.nextMarker);
            return res;
        } catch (Exception e) {
            throw new IllegalStateException("listing " + bucket + ":" + prefix + " failed", e);
        }
    }

    @Override
    public Set<String> listBuckets() {
        // Like the other dataOperator calls below, this needs connect to have run.
        return dataOperator.listBuckets();
    }

    @Override
    public List<String> getAllBucket() {
        return new ArrayList<>(listBuckets());
    }

    @Override
    public boolean doesObjectExist(String bucket, String key) {
        return dataOperator.doesObjectExist(v1Path(bucket, key));
    }

    @Override
    public void deleteFile(String bucket, String path) throws Exception {
        // The v1 delete reports failure as a non-zero code, turned here into an IOException
        // carrying that code.
        int ret = dataOperator.delete(v1Path(bucket, path));
        if (ret != 0) {
            throw new IOException("Failed to delete " + bucket + ":" + path + ", code " + ret);
        }
    }

    @Override
    public boolean supportUserMetaData(String bucket) {
        return dataOperator.doesSupportUserMeta(v1Path(bucket, ""));
    }

    /**
     * Stores the stream through put. Encryption or decryption follows writeParams (the stored
     * data of an encrypted file starts with its 16-byte IV), a stopped rule (status 0) ends the
     * write with an IOException, and a non-blank aclString is applied to the new file.
     */
    @Override
    public void write(InputStream inputStream, String bucket, String path, long fileSize, Map<String, String> metaData,
            RuleStatus ruleStatus, WriteParams writeParams) throws Exception {
        // The field is read and cleared at once, so a later write never picks up this write's
        // source, even when this one fails.
        I2DtoFileStatus source = srcFileStatus;
        srcFileStatus = null;
        long length = fileSize;
        InputStream in = inputStream;
        if (writeParams.getEncryptMode() == Cipher.ENCRYPT_MODE) {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            InputStream cipher = EncryptUtils.getCipherInputStream(new SequenceInputStream(new ByteArrayInputStream(iv), in), writeParams);
            in = new SequenceInputStream(new ByteArrayInputStream(iv), cipher);
            // PKCS5 padding always adds 1 to 16 bytes
            length = fileSize < 0 ? -1 : iv.length + (fileSize / 16 + 1) * 16;
        } else if (writeParams.getEncryptMode() == Cipher.DECRYPT_MODE) {
            in = EncryptUtils.getCipherInputStream(in, writeParams);
            // The decrypted size is known only at the end of the stream, so put gets -1.
            length = -1;
        }
        // try-with-resources closes the wrapped stream, and through it the caller's stream,
        // whether put returns or throws.
        try (InputStream data = stoppable(in, ruleStatus)) {
            // A null metaData becomes an empty map, so put never receives null.
            put(data, bucket, path, length, metaData == null ? new HashMap<>() : metaData);
        }
        // Runs only after put succeeded; a failed put skips both this and the ACL step.
        written(bucket, path, source);
        if (StringUtils.isNotBlank(writeParams.getAclString())) {
            applyAcl(bucket, path, writeParams.getAclString());
        }
    }

    /**
     * Called after a write with the source status set before it, or null.
     */
    protected void written(String bucket, String path, I2DtoFileStatus source) throws IOException {
    }

    /**
     * Sets an ACL string of getObjectAclString on a written object.
     */
    protected void applyAcl(String bucket, String path, String aclString) {
        // A status holding only the path is all setAclByObjectAclString gets; in this class it
        // only logs that path.
        I2DtoFileStatus status = new I2DtoFileStatus();
        status.setPath(path);
        setAclByObjectAclString(status, bucket, aclString);
    }

    private static InputStream stoppable(InputStream in, RuleStatus ruleStatus) {
        // Without a rule status the stream goes to put unwrapped and the write cannot be stopped.
        if (ruleStatus == null) {
            return in;
        }
        // Both read methods check first, so stopping the rule ends a running upload at its next
        // read; put then fails with the IOException and the stream is still closed.
        return new FilterInputStream(in) {
            @Override
            public int read() throws IOException {
                checkStopped();
                return super.read();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                checkStopped();
                return super.read(b, off, len);
            }

            private void checkStopped() throws IOException {
                if (ruleStatus.getStatus() == DtoConstant.RULE_STATUS_STOP) {
                    throw new IOException("The rule is stopped, write ended");
                }
            }
        };
    }

    /**
     * Parts of a multipart upload, T being the SDK's record of an uploaded part.
     */
    protected interface PartUploader<T> {
        void putWhole(byte[] data) throws Exception;

        String initiate() throws Exception;

        T uploadPart(String uploadId, int partNumber, byte[] data) throws Exception;

        void complete(String uploadId, List<T> parts) throws Exception;

        void abort(String uploadId) throws Exception;
    }

    /**
     * Sends a stream shorter than one part in a single put, a longer one as a multipart upload
     * (aborted on failure), reading one part at a time, so the length need not be known.
     */
    protected <T> void uploadInParts(InputStream in, PartUploader<T> uploader) throws Exception {
        // With the 5 MiB default, a 12 MiB stream goes up as parts 1, 2 and 3 of 5, 5 and 2 MiB; a
        // 4 MiB stream goes in one putWhole.
        int partSize = partSize();
        // readNBytes blocks until partSize bytes are read or the stream ends, so a short array
        // means nothing is left.
        byte[] data = in.readNBytes(partSize);
        // An empty stream also lands here and is stored as zero bytes.
        if (data.length < partSize) {
            uploader.putWhole(data);
            return;
        }
        // A stream of exactly one part still starts a multipart upload: the next read returns zero
        // bytes and complete gets a single part.
        String uploadId = uploader.initiate();
        try {
            List<T> parts = new ArrayList<>();
            while (data.length > 0) {
                // Part numbers start at 1 and follow the list size, so they stay consecutive.
                parts.add(uploader.uploadPart(uploadId, parts.size() + 1, data));
                data = in.readNBytes(partSize);
            }
            uploader.complete(uploadId, parts);
        } catch (Exception e) {
            // Any failure, complete included, aborts the upload; a failing abort is only logged,
            // so the original exception is the one thrown.
            try {
                uploader.abort(uploadId);
            } catch (Exception abortFailure) {
                logger.error("Failed to abort upload {}", uploadId, abortFailure);
            }
            throw e;
        }
    }

    /**
     * Whether the client checks server certificates: the config's sslVerify, else system.conf
     * ssl_verify, else true.
     */
    protected boolean sslVerify() {
        String sslVerify = storageConfig.getSslVerify();
        if (StringUtils.isBlank(sslVerify)) {
            sslVerify = SystemConfig.getInstance().getConfigByKey("ssl_verify");
        }
        // "false" gives false, as does any value parseBoolean does not read as true, such as
        // "yes"; blank in both places gives true.
        return StringUtils.isBlank(sslVerify) || Boolean.parseBoolean(sslVerify.trim());
    }

    /**
     * The config's partsize in MiB, 5 MiB when not set.
     */
    protected int partSize() {
        String partsize = storageConfig.getPartsize();
        // partsize "8" gives 8388608 bytes and blank gives 5242880; a value that is not a number
        // throws NumberFormatException.
        return (StringUtils.isBlank(partsize) ? 5 : Integer.parseInt(partsize.trim())) * 1024 * 1024;
    }

    /**
     * Copies the archived file versionId:savePath of this storage back to bucket:path of
     * operatorV2, or to the local path when operatorV2 is null. The archive thread passes the
     * archive bucket in versionId. Returns 0, or 3005 on failure.
     */
    @Override
    public int revertFile(String bucket, String path, String versionId, String savePath, StorageOperator operatorV2) {
        try {
            // versionId is used as the bucket of this storage.
            OpenRes res = open(versionId, savePath);
            try (InputStream in = res.getInputStream()) {
                if (operatorV2 == null) {
                    FileUtil.writeToLocal(in, path, res.getFileSize(), null);
                } else {
                    // With no rule status the copy cannot be stopped midway; the archived file's
                    // size and metadata go along with it.
                    operatorV2.write(in, bucket, path, res.getFileSize(), res.getMetaData(), null, new WriteParams());
                }
            }
            return 0;
        } catch (Exception e) {
            logger.error("Failed to revert {}:{} to {}:{}", versionId, savePath, bucket, path, e);
            // Every failure, a failing open included, is logged and gives the same code.
            return 3005;
        }
    }

    /**
     * Reads the listing file bucket:path of this storage, UTF-8, one entry a line in the S3
     * Inventory CSV layout: the first two fields, their quotes removed, are the source bucket and
     * the URL-encoded key. Each entry's status comes from srcStorageOperator and is queued for the
     * rule as ScanObjectListingThread does it: a key ending with "/" is a directory, any other is
     * counted in scanFileCount and totalBytes; its path mapper is a copy of pathMapper with that
     * bucket and source path "", so the copy lands at the target path + key. An entry that fails
     * is logged and sets stop reason 67; the others go on.
     */
    @Override
    public void loadFileListing(String bucket, String path, SyncPathMapper pathMapper, QueueManager queueManager,
            String taskUuid, RuleStatus ruleStatus, StorageOperator srcStorageOperator) {
        // open's stream is closed through the reader when reading ends or fails.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(open(bucket, path).getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines, such as a trailing empty line, are skipped.
                if (line.isBlank()) {
                    continue;
                }
                // The line "bkt","a%2Fb%20c.txt" gives source bucket bkt and key "a/b c.txt"; a
                // line with one field gives key "", the bucket root.
                String[] fields = line.split(",");
                String srcBucket = StringUtils.strip(fields[0], "\"");
                String key = fields.length > 1 ? URLDecoder.decode(StringUtils.strip(fields[1], "\""), StandardCharsets.UTF_8) : "";
                try {
                    I2DtoFileStatus fileStatus = srcStorageOperator.getFileStatus(srcBucket, key, false);
                    // Directories are flagged but counted in neither scanFileCount nor totalBytes.
                    if (key.endsWith("/")) {
                        fileStatus.setDirectory(true);
                    } else {
                        ruleStatus.getScanFileCount().incrementAndGet();
                        ruleStatus.getTotalBytes().addAndGet(fileStatus.getLength());
                    }
                    // A new mapper for each entry, since entries may name different buckets and
                    // the shared pathMapper must stay as it is.
                    SyncPathMapper mapper = new SyncPathMapper();
                    mapper.setSrcStorage(pathMapper.getSrcStorage());
                    mapper.setTargetStorage(pathMapper.getTargetStorage());
                    mapper.setTargetBucket(pathMapper.getTargetBucket());
                    mapper.setTargetPath(pathMapper.getTargetPath());
                    mapper.setSrcBucket(srcBucket);
                    mapper.setSrcPath("");
                    fileStatus.setPathMapper(mapper);
                    queueManager.addSrc(taskUuid, fileStatus);
                } catch (Exception e) {
                    logger.error("Listing {}:{}: entry {}:{} failed", bucket, path, srcBucket, key, e);
                    // The failure sets the rule's stop reason, but the loop goes on with the next
                    // line.
                    ruleStatus.setStopReason(DtoConstant.STOP_REASON_STOP_BECAUSE_OF_EXCEPTION);
                }
            }
        } catch (Exception e) {
            // Only failures outside a single entry, such as opening or reading the listing, end
            // the whole load.
            throw new IllegalStateException("reading listing " + bucket + ":" + path + " failed", e);
        }
    }

    /**
     * Reads the object key of a PUT or POST request line of a bucket access log and returns the
     * status of that object when it lies under the mapping's source path, else null. A key that
     * starts with the bucket name (path-style request) loses it; part uploads are skipped.
     */
    @Override
    public I2DtoFileStatus getFileStatusFromLog(String key, SyncPathMapper pathMapper) {
        Matcher matcher = LOG_WRITE_REQUEST.matcher(key);
        // "PUT /bkt/a/b.txt?partNumber=2&uploadId=x HTTP/1.1" matches but has partNumber in its
        // query, so it gives null; a line with no PUT or POST request gives null too.
        if (!matcher.find() || StringUtils.contains(matcher.group(2), "partNumber=")) {
            return null;
        }
        String bucket = pathMapper.getSrcBucket();
        // "+" becomes "%2B" before decoding, so a plus in the key stays a plus instead of turning
        // into a space.
        String objectKey = URLDecoder.decode(matcher.group(1).replace("+", "%2B"), StandardCharsets.UTF_8);
        // With source bucket "bkt", the path-style key "bkt/a/b.txt" becomes "a/b.txt"; "a/b.txt"
        // is left as it is.
        if (objectKey.startsWith(bucket + "/")) {
            objectKey = objectKey.substring(bucket.length() + 1);
        }
        // Empty keys and directory markers are dropped, as are keys that fail a plain
        // string-prefix test against the source path.
        if (objectKey.isEmpty() || objectKey.endsWith("/") || !objectKey.startsWith(pathMapper.getSrcPath())) {
            return null;
        }
        // The status is read now, so an object deleted since the log line gives null.
        I2DtoFileStatus status = getFileStatus(bucket, objectKey, false);
        if (status != null) {
            status.setPathMapper(pathMapper);
        }
        return status;
    }

    /**
     * This backend keeps no ACL in the S3 form of getObjectAclString: null.
     */
    @Override
    public String getObjectAclString(String bucket, String key) {
        return null;
    }

    /**
     * This backend keeps no ACL in the S3 form: the string is not applied.
     */
    @Override
    public void setAclByObjectAclString(I2DtoFileStatus fileStatus, String bucket, String acl) {
        // Only logs at debug level; the ACL is dropped without an error, so the write itself still
        // succeeds.
        logger.debug("{} keeps no object ACL, {} left as it is", storageConfig.getStorageType(), fileStatus.getPath());
    }

    /**
     * Only a local file system has POSIX ACLs: null.
     */
    @Override
    public String getFileAclString(String bucket, String filePath) {
        return null;
    }

    /**
     * Only a local file system has POSIX ACLs: the string is not applied.
     */
    @Override
    public void setAclByFileAclString(String bucket, String filePath, String aclString) {
        logger.debug("{} keeps no file ACL, {} left as it is", storageConfig.getStorageType(), filePath);
    }

    @Override
    public void setSrcFileStatus(I2DtoFileStatus srcFileStatus) {
        // Taken and cleared by the next write on this operator.
        this.srcFileStatus = srcFileStatus;
    }

    @Override
    public void setQuestCount(AtomicLong questCount, AtomicLong questFailCount) {
        // Both counters are replaced; the previous ones keep their counts but receive no more.
        this.questCount = questCount;
        this.questFailCount = questFailCount;
    }

    @Override
    public void increaseQuestCount() {
        questCount.incrementAndGet();
    }

    @Override
    public void increaseQuestFailCount() {
        questFailCount.incrementAndGet();
    }

    /**
     * Closes the v1 operator and its client.
     */
    @Override
    public void close() {
        // Null until connect runs, so init may call close before the first connect.
        if (dataOperator != null) {
            dataOperator.closeClient();
            dataOperator.shutdown();
        }
    }

    /**
     * A listing prefix for path: "" for the root, else path ending with "/".
     */
    protected static String dirPrefix(String path) {
        // null and "" give "", "a/" stays "a/", and "a" becomes "a/".
        if (StringUtils.isEmpty(path) || path.endsWith("/")) {
            return StringUtils.defaultString(path);
        }
        return path + "/";
    }

    /**
     * Status of an object key; a key ending with "/" is a directory named by its last segment.
     */
    protected static I2DtoFileStatus objectStatus(String key, long length, long modifyTime, String etag) {
        I2DtoFileStatus status = new I2DtoFileStatus();
        status.setPath(key);
        status.setDirectory(key.endsWith("/"));
        String name = StringUtils.removeEnd(key, "/");
        // Key "a/b/" gives a directory named "b", "a/b.txt" a file named "b.txt", and "top" with
        // no slash is named "top".
        status.setName(name.substring(name.lastIndexOf('/') + 1));
        status.setLength(length);
        status.setModifyTime(modifyTime);
        // A quoted ETag loses its quotes; a null etag stays null.
        status.setMd5(StringUtils.strip(etag, "\""));
        return status;
    }
}
