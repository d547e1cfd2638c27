/*
 * Connects the sync engine to an OpenStack Swift object store through the JOSS client, so files
 * can be uploaded, downloaded, listed, backed up and deleted. init builds the Account that every
 * other method uses, so it must run first. Each operation splits a path into container and key
 * with processPathForCloudStorage, then stores the resolved container in the shared container
 * field. Directory scans are stateful: dirScanStart lists the first page, and each dirGet consumes
 * the held page and prefetches the next one, with dirHasMore saying whether to call again. Object
 * metadata keys dtosmt, dtoattrs and archiveAttrs carry the source mtime, file attributes and
 * archive data across uploads and downloads.
 */
package com.i2.dto.sync;

import com.i2.dto.Constants;
import com.i2.dto.dao.AppDBDataSourceFactory;
import com.i2.dto.io.DtoInputStream;
import com.i2.dto.io.DtoInputStreamException;
import com.i2.dto.io.DtoO2OInputStream;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dto.model.ObjectDescriptor;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SystemConfig;
import com.i2.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.javaswift.joss.client.core.AbstractStoredObject;
import org.javaswift.joss.client.factory.AccountConfig;
import org.javaswift.joss.client.factory.AccountFactory;
import org.javaswift.joss.client.factory.AuthenticationMethod;
import org.javaswift.joss.instructions.UploadInstructions;
import org.javaswift.joss.model.Account;
import org.javaswift.joss.model.Container;
import org.javaswift.joss.model.DirectoryOrObject;
import org.javaswift.joss.model.StoredObject;

public class SwiftOperator extends DataOperator {

    private static final Logger logger = LogManager.getLogger(SwiftOperator.class.getName());

    /**
     * Set only by init. Every other method calls through it, so a call made before init fails.
     */
    private Account account = null;
    /**
     * Reassigned by almost every operation to the container it last resolved. dirGet reads it both
     * to prefix keys with the container name and to fetch the next page, so dirScanStart and the
     * dirGet calls after it expect no other container lookup in between.
     */
    private Container container = null;
    /**
     * Last page read by getFileListByPage; getNextMarker takes its last entry.
     */
    private Collection<DirectoryOrObject> objList;

    /**
     * Stays true until dirGet finds a page shorter than MAX_KEYS.
     */
    private boolean dirHasMore = true;
    /**
     * Page size for every listing call. It is overridden by s3.max_keys in init. A page holding
     * exactly this many entries is taken as a sign that more may follow.
     */
    private int MAX_KEYS = 1000;
    /**
     * The normalized prefix of the running scan, reused for every page after the first.
     */
    private String scanPrefix = null;
    /**
     * Name of the last entry dirGet handled; the next page is listed from after this name.
     */
    private String scanMarker = "";
    /**
     * The page that the next dirGet will consume. dirScanStart loads it and each dirGet replaces
     * it.
     */
    Collection<DirectoryOrObject> objectList = null;

    @Override
    public void init(Map<String, String> configMap) {
        // Credentials and the auth URL come from the accesskey, secretkey and endpoint entries,
        // with basic authentication and SSL validation kept on.
        AccountConfig config = new AccountConfig();
        config.setUsername(configMap.get("accesskey")); // Swift 的用户名
        config.setPassword(configMap.get("secretkey")); // Swift 的密码
        config.setAuthUrl(configMap.get("endpoint")); // Swift 的 auth URL
        config.setAuthenticationMethod(AuthenticationMethod.BASIC);
        config.setDisableSslValidation(false);
        account = new AccountFactory(config).createAccount();
        // The page size shares the s3.max_keys setting; an empty value keeps 1000, and a
        // non-numeric value makes parseInt throw out of init.
        if (!SystemConfig.getInstance().getConfigByKey("s3.max_keys").isEmpty()) {
            MAX_KEYS = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("s3.max_keys"));
        }

        // Runs after the account exists, so the common setup sees a usable operator.
        this.initCommon(configMap);
    }

    @Override
    public Set<String> listBuckets() {

        // A TreeSet gives the container names in sorted order, without duplicates.
        Collection<Container> containers = account.list();
        Set<String> buckSet = new TreeSet<String>();
        for (Container container : containers) {
            buckSet.add(container.getName());
        }
        return buckSet;
    }

    @Override
    public ObjectDescriptor getSourceDescriptor(String dirPath, DtoFile tFile) {
        ObjectDescriptor descriptor = null;
        String fullPath = "";
        // Joins directory and name with exactly one slash: "a" and "f.txt" give "a/f.txt", and so
        // do "a/" and "f.txt".
        if (!dirPath.endsWith("/")) {
            fullPath = dirPath + "/" + tFile.getFilename();
        } else {
            fullPath = dirPath + tFile.getFilename();
        }

        String[] bucketAndPath = this.processPathForCloudStorage(fullPath);
        String myBucket = bucketAndPath[0];
        String fileKey = bucketAndPath[1];
        container = account.getContainer(myBucket);
        StoredObject object = container.getObject(fileKey);
        Map<String, Object> metaMap = object.getMetadata();
        descriptor = new ObjectDescriptor();
        // The download stream is opened here but read later. Wrapping it in DtoO2OInputStream ties
        // reads to the sync task's status, and the upload method that receives the descriptor
        // closes it.
        descriptor.setIns(new DtoO2OInputStream(object.downloadObjectAsInputStream(), this, syncTask.getStatus()));
        DtoFile theFile = new DtoFile();
        theFile.setFilesize(object.getContentLength());
        // The checksum is the object's ETag without quotes, in the same form upload compares
        // against.
        theFile.setChecksum(getCheckSum(object));
        theFile.setMtime(object.getLastModifiedAsDate().getTime());
        // dtosmt holds the source mtime written by upload. A missing or empty value leaves
        // srcMtime unset, while a non-numeric one throws NumberFormatException to the caller,
        // since this method has no catch.
        Object mtObj = metaMap.get("dtosmt");
        if (null != mtObj) {
            if (mtObj.toString().length() > 0) {
                theFile.setSrcMtime(Long.parseLong(mtObj.toString()));
            }
        }
        descriptor.setDtoFile(theFile);

        return descriptor;
    }

    @Override
    public int upload(ObjectDescriptor descriptor, String dirPath, DtoFile tFile) {

        int ret = 0;
        String srcFile = tFile.getFullPathForObjectStorage(dirPath);
        String destFile = tFile.getDstPath();
        String myBucket = "";
        DtoO2OInputStream dataStream = null;
        try {
            String[] bucketAndPath = this.processPathForCloudStorage(destFile);
            myBucket = bucketAndPath[0];
            destFile = bucketAndPath[1];

            container = account.getContainer(myBucket);
            AbstractStoredObject obj = (AbstractStoredObject) container.getObject(destFile);
            Map<String, Object> map = new HashMap<String, Object>();
            // Stores the source mtime so that later scans and fileGet can restore it as srcMtime.
            map.put("dtosmt", tFile.getMtime());
            if (isAttrSync()) {
                map.put("dtoattrs", this.getFileAttribute(srcFile));
            }
            dataStream = descriptor.getIns();
            long fileSize = descriptor.getDtoFile().getFilesize();
            // The data is uploaded first. The checksum is read from the stored object, and only
            // after that are content length and metadata written, as separate calls.
            obj.uploadObject(dataStream);
            String checksum = this.getCheckSum(obj);
            obj.setContentLength(fileSize);
            obj.setMetadata(map);

            // Strict comparison runs only when the rule asks for it, a source checksum exists, and
            // both values are 32 characters long, the length of a hex MD5 digest. Only the Swift
            // side is lowercased, so the source value must already be lowercase. A mismatch
            // throws, and the generic catch turns it into ERROR_UPLOAD_FILE.
            if (this.syncTask.getRule().isStrictCompare()
                    && descriptor.getDtoFile().getChecksum() != null
                    && checksum.length() == 32
                    && descriptor.getDtoFile().getChecksum().length() == 32) {

                checksum = checksum.toLowerCase();
                if (!checksum.equals(descriptor.getDtoFile().getChecksum())) {
                    throw new RuntimeException("File checksum is diff, src=" + descriptor.getDtoFile().getChecksum() + ", target="
                            + checksum);
                }

            }
            // The destination path becomes the key without the container, and the checksum the one
            // Swift reports.
            tFile.setDstPath(destFile);
            tFile.setChecksum(checksum);
        } catch (DtoInputStreamException e) {
            logger.error("Abort uploading file to swift, srcFile=" + srcFile + ", bucket=" + myBucket + ",  destFile=" + destFile);
            ret = Constants.ERROR_UPLOAD_FILE;
        } catch (Exception e) {
            logger.error("Failure of uploading file to swift, srcFile=" + srcFile + ", bucket=" + myBucket + ",  destFile=" + destFile);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SwiftOperator.class.getName()));
            ret = Constants.ERROR_UPLOAD_FILE;
        } finally {
            // The stream is closed on success and on failure; errors while closing are ignored so
            // they cannot replace the return code.
            try {
                if (dataStream != null) {
                    dataStream.close();
                    dataStream = null;
                }
            } catch (Exception e1) {
                //ignore
            }
        }
        return ret;
    }

    @Override
    public int upload(String dirPath, DtoFile tFile) {
        int ret = 0;
        String srcFile = tFile.getFullPathForObjectStorage(dirPath);
        String destFile = tFile.getDstPath();
        String myBucket = "";
        try {
            File file = new File(srcFile);
            // The length is read once before upload and later written as the object's content
            // length. A missing file gives 0 here, and the open of the stream then throws.
            long fileLength = file.length();
            String[] bucketAndPath = this.processPathForCloudStorage(destFile);
            myBucket = bucketAndPath[0];
            destFile = bucketAndPath[1];

            container = account.getContainer(myBucket);
            AbstractStoredObject obj = (AbstractStoredObject) container.getObject(destFile);
            Map<String, Object> map = new HashMap<String, Object>();
            // Here dtosmt is the local file's lastModified, not the mtime recorded in tFile.
            map.put("dtosmt", file.lastModified());
            if (isAttrSync()) {
                map.put("dtoattrs", this.getFileAttribute(srcFile));
            }
            // archiveAttrs is rebuilt on every upload of an archive-flagged file, but only when
            // the target is known to keep user metadata.
            if (tFile.isArchiveFlag() && this.syncTask.getRule().isTargetSupportUserMeta()) {
                //重新设置此字段的值
                map.put("archiveAttrs", this.getArchiveStr(dirPath, tFile));
            }

            try (
                    InputStream ins = new DtoInputStream(Files.newInputStream(file.toPath()), syncTask.getStatus());
            ) {
                // Files at or above bigFileSize go through UploadInstructions, which split the
                // upload into parts of bifFilePartSize. Smaller files go up in one request.
                if (fileLength >= bigFileSize) {
                    UploadInstructions instructions = new UploadInstructions(ins, file.length());
                    instructions.setSegmentationSize(bifFilePartSize);
                    obj.uploadObject(instructions);

                    tFile.setDstPath(destFile);
                    tFile.setChecksum(this.getCheckSum(obj));

                    // Transferred bytes are added to the status here only for the segmented path,
                    // and only when compression and encryption are off.
                    if (!this.syncTask.getRule().isCompressOrEncryptEnabled()) {
                        this.syncTask.getStatus().tranBytesAdd(tFile.getFilesize());
                    }
                } else {
                    obj.uploadObject(ins);
                    String checksum = this.getCheckSum(obj);
                    tFile.setDstPath(destFile);
                    tFile.setChecksum(checksum);
                }
            }

            // Length and metadata are set after the try-with-resources block has closed the input
            // stream.
            obj.setContentLength(fileLength);
            obj.setMetadata(map);
        } catch (Exception e) {
            logger.error("Failure of uploading file to swift, srcFile=" + srcFile + ", bucket=" + myBucket + ",  destFile=" + destFile);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SwiftOperator.class.getName()));
            ret = Constants.ERROR_UPLOAD_FILE;
        }
        return ret;
    }


    @Override
    public int revertFile(String srcPath, String destPath) {
        int ret = 0;
        String myBucket = "";
        try {
            String[] bucketAndPath = this.processPathForCloudStorage(destPath);
            myBucket = bucketAndPath[0];
            String downloadPath = bucketAndPath[1];
            // The parent directory is created first. A srcPath with no File.separator gives index
            // -1, so substring throws and the method returns ERROR_DOWNLOAD_FILE.
            File file = new File(srcPath.substring(0, srcPath.lastIndexOf(File.separator)));
            if (!file.exists()) {
                file.mkdirs();
            }
            file = new File(srcPath);
            container = account.getContainer(myBucket);
            StoredObject object = container.getObject(downloadPath);

            try (
                    InputStream ins = object.downloadObjectAsInputStream();
                    OutputStream out = Files.newOutputStream(file.toPath());
            ) {
                // Copies in 64 KiB chunks until read returns -1; both streams are closed by
                // try-with-resources.
                byte[] buff = new byte[65536];
                int len = -1;
                while ((len = ins.read(buff)) != -1) {
                    out.write(buff, 0, len);
                }
            }
        } catch (Exception ex) {
            logger.error("Failure of downloading file from S3, bucketName=" + myBucket + ", srcFile=" + srcPath
                    + ", destPath=" + destPath);
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SwiftOperator.class.getName()));
            ret = Constants.ERROR_DOWNLOAD_FILE;
        }
        return ret;
    }

    @Override
    public int download(String srcPath, String destPath) {

        int ret = 0;
        String myBucket = "";
        File file = null;
        // Cleared only after both data and attributes are written, so the finally block deletes a
        // partial or attribute-less local file on any failure.
        boolean failed = true;
        try {
            String[] bucketAndPath = this.processPathForCloudStorage(srcPath);
            myBucket = bucketAndPath[0];
            // srcPath now holds only the key, which is what the error logs below show.
            srcPath = bucketAndPath[1];

            file = new File(destPath);
            container = account.getContainer(myBucket);
            StoredObject object = container.getObject(srcPath);
            try (
                    DtoInputStream ins = new DtoInputStream(
                            object.downloadObjectAsInputStream(), downTask.getStatus());
                    OutputStream out = Files.newOutputStream(file.toPath());
            ) {
                byte[] buff = new byte[65536];
                int len = -1;
                while ((len = ins.read(buff)) != -1) {
                    out.write(buff, 0, len);
                }
            }

            // dtoattrs was written by upload when attribute sync was on. If it is absent,
            // setFileAttribute receives null.
            Object obj = object.getMetadata("dtoattrs");
            String metaStr = (null == obj ? null : obj.toString());
            this.setFileAttribute(destPath, metaStr);
            failed = false;
        } catch (DtoInputStreamException e) {
            logger.error("Abort downloading file from swift, bucketName=" + myBucket + ", srcFile=" + srcPath + ", destPath="
                    + destPath);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SwiftOperator.class.getName()));
            ret = Constants.ERROR_DOWNLOAD_FILE;
        } catch (Exception e) {
            logger.error("Failure of downloading file from swift, bucketName=" + myBucket + ", srcFile=" + srcPath + ", destPath="
                    + destPath);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SwiftOperator.class.getName()));
            ret = Constants.ERROR_DOWNLOAD_FILE;
        } finally {
            if (failed && file != null) {
                file.delete();
            }
        }
        return ret;
    }

    @Override
    public int delete(String destFile) {
        int ret = 0;
        String myBucket = "";
        try {
            String[] bucketAndPath = this.processPathForCloudStorage(destFile);
            myBucket = bucketAndPath[0];
            destFile = bucketAndPath[1];
            container = account.getContainer(myBucket);
            StoredObject object = container.getObject(destFile);
            object.delete();
        } catch (Exception e) {
            logger.error("Exception of deleting file in swift, destFile=" + destFile);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SwiftOperator.class.getName()));
            ret = Constants.ERROR_DELETE_FILE;
        }
        return ret;
    }

    @Override
    public DtoFile fileGet(String srcPath) {
        DtoFile dtoFile = null;
        String myBucket = "";
        try {
            String[] bucketAndPath = this.processPathForCloudStorage(srcPath);
            myBucket = bucketAndPath[0];
            srcPath = bucketAndPath[1];
            container = account.getContainer(myBucket);
            StoredObject object = container.getObject(srcPath);
            if (object.exists()) {
                Map<String, Object> map = object.getMetadata();
                dtoFile = new DtoFile();
                // The name is the text after the last slash: "a/b/c.txt" gives "c.txt", and a key
                // without a slash is kept whole.
                dtoFile.setFilename(srcPath.substring(srcPath.lastIndexOf("/") + 1));
                dtoFile.setChecksum(this.getCheckSum(object));
                dtoFile.setFilesize(object.getContentLength());
                dtoFile.setMtime(object.getLastModifiedAsDate().getTime());
                Object srcMtime = map.get("dtosmt");
                if (srcMtime != null) {
                    if (srcMtime.toString().length() > 0) {
                        dtoFile.setSrcMtime(Long.parseLong(srcMtime.toString()));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Failure of get file attribute from swift, bucketName=" + myBucket + ", srcFile=" + srcPath);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SwiftOperator.class.getName()));
        }
        return dtoFile;
    }

    @Override
    public int dirScanStart(String prefix, boolean recursively) {

        String myDirPath = prefix;
        dirHasMore = true;
        this.isRecursive = recursively;
        String[] bucketAndPath = this.processPathForCloudStorage(myDirPath);
        String myBucket = bucketAndPath[0];
        myDirPath = bucketAndPath[1];

        // A non-empty key gets a trailing slash so that only entries inside that folder match:
        // "docs" becomes "docs/". An empty key lists the whole container.
        if (!myDirPath.isEmpty()) {
            if (!myDirPath.endsWith("/")) {
                myDirPath = myDirPath + "/";
            }
        }

        container = account.getContainer(myBucket);

        // With no delimiter every key under the prefix comes back. With '/' deeper keys fold into
        // directory entries one level down.
        Character delimiter = recursively ? null : '/';
        this.scanPrefix = myDirPath;

        // The first page starts with an empty marker; later pages use scanMarker, set by dirGet.
        objectList = container.listDirectory(myDirPath, delimiter, "", MAX_KEYS);

        return 0;
    }

    @Override
    public boolean dirHasMore() {
        return this.dirHasMore;
    }

    @Override
    public List<DtoDir> dirGet() {

        List<DtoDir> dtoList = new LinkedList<>();
        Map<String, DtoDir> theMap = new TreeMap<>();

        if (null != objectList && objectList.size() > 0) {
            for (DirectoryOrObject dirOrObj : objectList) {
                String key = dirOrObj.getName();
                if (null != this.syncTask) {
                    // Filter rules see keys as the container name, a colon and a leading slash,
                    // e.g. "c:/a/f.txt"; a matched entry is skipped.
                    if (this.syncTask.getRule().filterByFiles(container.getName() + ":" + "/" + key)) {
                        continue;
                    }
                }
                if (dirOrObj.isObject()) {
                    String dirPath = this.getObjectParentPath(container.getName(), key);
                    StoredObject obj = dirOrObj.getAsObject();

                    DtoDir downDir = theMap.get(dirPath);
                    if (downDir == null) {
                        downDir = new DtoDir(dirPath);
                        downDir.setFileList(new TreeSet<DtoFile>());
                        theMap.put(dirPath, downDir);
                    }

                    // Keys ending in "/" give an empty name and are not added as files.
                    String name = key.lastIndexOf("/") < 0 ? key : key.substring(key.lastIndexOf("/") + 1);
                    if (name.length() > 0) {
                        DtoFile theFile = new DtoFile(name, obj.getContentLength(), obj.getLastModifiedAsDate().getTime(),
                                this.getCheckSum(obj));

                        Map<String, Object> map = null;
                        // Metadata is read only when source mtimes or archive filtering need it.
                        if (filterArchiveFlag || needGetFileAttr) {
                            map = obj.getMetadata();
                        }
                        if (needGetFileAttr) {
                            if (map == null) {
                                throw new NullPointerException();
                            }
                            Object object = map.get("dtosmt");
                            // A missing or empty dtosmt leaves srcMtime at 0.
                            long smt = 0;
                            if (null != object) {
                                if (object.toString().length() > 0) {
                                    smt = Long.parseLong(object.toString());
                                }
                            }
                            theFile.setSrcMtime(smt);
                        }
                        String archiveStr = null;
                        if (filterArchiveFlag) {
                            if (map == null) {
                                throw new NullPointerException();
                            }
                            Object strObj = map.get("archiveAttrs");
                            if (null != strObj) {
                                archiveStr = strObj.toString();
                            }
                        }

                        // Since && binds tighter than ||, this reads: no archive filter, or
                        // (archive data or an archive-style name) and last-modified after
                        // archiveStamp. With the filter off every file is kept; with it on, a file
                        // with archiveAttrs but modified before archiveStamp is dropped.
                        if (!filterArchiveFlag
                                || (filterArchiveFlag && (StringUtils.isNotBlank(archiveStr) || theFile.isArchiveFileName(name)))
                                        && obj.getLastModifiedAsDate().getTime() > archiveStamp) {
                            if (filterArchiveFlag) {
                                theFile.setArchiveStr(archiveStr);
                            }

                            downDir.getFileList().add(theFile);
                            // Each kept file's size is added to its directory's byte total.
                            downDir.addBytes(theFile.getFilesize());
                        }
                    }
                } else {
                    // Directory entries are recorded only in non-recursive scans; the trailing
                    // slash is dropped first so that parent and name are split correctly, e.g.
                    // "a/b/" gives name "b". "name/" holding the segments of the large object
                    // "name" (X-Object-Manifest, as upload writes it) is no directory.
                    StoredObject manifest = container.getObject(StringUtils.removeEnd(key, "/"));
                    if (!this.isRecursive && (!manifest.exists() || manifest.getManifest() == null)) {
                        if (key.endsWith("/")) {
                            key = key.substring(0, key.length() - 1);
                        }
                        String dirPath = this.getObjectParentPath(container.getName(), key);
                        DtoDir downDir = theMap.get(dirPath);
                        if (downDir == null) {
                            downDir = new DtoDir(dirPath);
                            downDir.setSubDirList(new TreeSet<String>());
                            theMap.put(dirPath, downDir);
                        } else if (downDir.getSubDirList() == null) {
                            downDir.setSubDirList(new TreeSet<String>());
                        }
                        String name = key.lastIndexOf("/") < 0 ? key : key.substring(key.lastIndexOf("/") + 1);
                        downDir.getSubDirList().add(name);
                    }
                }
                // Records the last entry handled so the next page starts after it.
                this.scanMarker = dirOrObj.getName();
            }
            // Leaves an empty list when the page was empty or null.
            dtoList = new LinkedList<DtoDir>(theMap.values());
        }

        // A full page of MAX_KEYS entries triggers fetching the next page now. If the last page
        // holds exactly MAX_KEYS entries, the next call gets an empty page, returns an empty list
        // and sets dirHasMore to false.
        if (null != objectList && objectList.size() == MAX_KEYS) {
            dirHasMore = true;
            objectList = container.listDirectory(this.scanPrefix, this.isRecursive ? null : '/', this.scanMarker, MAX_KEYS);
        } else {
            dirHasMore = false;
        }

        return dtoList;
    }

    /**
     * Strips one pair of surrounding double quotes from the ETag: "\"abc\"" becomes "abc"; an
     * unquoted ETag is returned as is.
     */
    private String getCheckSum(StoredObject obj) {
        String checkSum = obj.getEtag();
        if (checkSum.startsWith("\"") && checkSum.endsWith("\"")) {
            checkSum = checkSum.substring(1, checkSum.length() - 1);
        }
        return checkSum;
    }


    @Override
    public boolean doesSupportUserMeta(String destPath) {
        String testFileName = "i2dtotest.txt";
        String myBucket = "";
        String destFile = "";
        try {
            String[] bucketAndPath = this.processPathForCloudStorage(destPath);
            myBucket = bucketAndPath[0];
            destFile = bucketAndPath[1];
            destFile = destFile + testFileName;
            File testFile = new File(Utils.getTestFile());
            String mtStr = String.valueOf(testFile.lastModified());
            container = account.getContainer(myBucket);

            Map<String, Object> metaMap = new HashMap<>();
            metaMap.put("dtosmt", mtStr);

            StoredObject object = container.getObject(testFileName);
            object.uploadObject(testFile);
            object.setMetadata(metaMap);

            StoredObject obj = container.getObject(testFileName);
            String meta = obj.getMetadata("dtosmt").toString();

            obj.delete();

            if (!mtStr.equals(meta)) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            logger.error("Failure of test doesSupportUserMeta for swift, bucketName=" + myBucket + ", srcFile=" + destFile);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SwiftOperator.class.getName()));
            return false;
        }
    }

    @Override
    public boolean doesObjectExist(String destPath) {
        String myBucket = "";
        String destFile = "";
        try {
            String[] bucketAndPath = this.processPathForCloudStorage(destPath);
            myBucket = bucketAndPath[0];
            destFile = bucketAndPath[1];
            container = account.getContainer(myBucket);

            StoredObject obj = container.getObject(destFile);
            return obj.exists();
        } catch (Exception e) {
            logger.error("Failure of doesObjectExist for swift, bucketName=" + myBucket + ", srcFile=" + destFile);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SwiftOperator.class.getName()));
            return false;
        }
    }


    @Override
    public void getFileListByMarker(Map<String, DtoFile> map, String bucket, String prefix, String mark) {

        container = account.getContainer(bucket);

        Collection<DirectoryOrObject> objList = container.listDirectory(prefix, null, mark, MAX_KEYS);
        if (null != objList && objList.size() > 0) {
            for (DirectoryOrObject dirOrObj : objList) {
                if (dirOrObj.isObject()) {
                    String key = dirOrObj.getName();
                    String name = key.lastIndexOf("/") < 0 ? key : key.substring(key.lastIndexOf("/") + 1);
                    if (name.length() > 0) {
                        StoredObject obj = dirOrObj.getAsObject();
                        Object object = obj.getMetadata().get("dtosmt");
                        long smt = 0;
                        if (null != object) {
                            if (object.toString().length() > 0) {
                                smt = Long.parseLong(object.toString());
                            }
                        }
                        DtoFile theFile = new DtoFile(name, obj.getContentLength(), obj.getLastModifiedAsDate().getTime(),
                                this.getCheckSum(obj));
                        theFile.setSrcMtime(smt);
                        map.put(name, theFile);
                    }
                }
            }
        }
    }

    @Override
    public DtoDir getFileListByPage(String bucket, String prefix, String marker) {

        // dirPath is built before the leading slash is removed: bucket "b" and prefix "/x/" give
        // "b:/x/", while the listing uses "x/".
        String dirPath = bucket + ":" + prefix;
        if (prefix.startsWith("/")) {
            prefix = prefix.substring(1);
        }
        DtoDir downDir = new DtoDir(dirPath);
        downDir.setSubDirList(new TreeSet<String>());
        downDir.setFileList(new TreeSet<DtoFile>());
        try {
            container = account.getContainer(bucket);
            Character delimiter = '/';
            // Stored in the field so getNextMarker can return where this page ended.
            objList = container.listDirectory(prefix, delimiter, marker, MAX_KEYS);

            if (null != objList && objList.size() > 0) {
                for (DirectoryOrObject dirOrObj : objList) {
                    String key = dirOrObj.getName();
                    if (dirOrObj.isObject()) {
                        String name = key.lastIndexOf("/") < 0 ? key : key.substring(key.lastIndexOf("/") + 1);
                        if (name.length() > 0) {
                            StoredObject obj = dirOrObj.getAsObject();
                            // Here mtime is in seconds (divided by 1000), while the other methods
                            // use milliseconds.
                            DtoFile theFile = new DtoFile(name, obj.getContentLength(), obj.getLastModifiedAsDate().getTime() / 1000,
                                    this.getCheckSum(obj));
                            downDir.getFileList().add(theFile);
                        }
                    } else {
                        // A directory entry "x/sub/" becomes a DtoFile named "sub" with the dir
                        // flag set; the subdirectory list stays empty.
                        if (key.endsWith("/")) {
                            key = key.substring(0, key.length() - 1);
                        }
                        String name = key.lastIndexOf("/") < 0 ? key : key.substring(key.lastIndexOf("/") + 1);

                        DtoFile dirFile = new DtoFile();
                        dirFile.setFilename(name);
                        dirFile.setDir(true);

                        downDir.getFileList().add(dirFile);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("get file list by page fail,bucket:" + bucket + ",prefix:" + prefix + ",marker:" + marker);
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SwiftOperator.class.getName()));
        }

        return downDir;
    }

    @Override
    public String getNextMarker() {
        DirectoryOrObject dirOrObj = (DirectoryOrObject) objList.toArray()[objList.size() - 1];
        return dirOrObj.getName();
    }

    @Override
    public int backUpFile(DtoFile tFile) {

        int ret = 0;
        String destFile = tFile.getDstPath();
        String[] sources = this.processPathForCloudStorage(destFile);
        String sourceBucket = sources[0];
        String sourceKey = sources[1];

        String backupPath = tFile.getBackupPath(destFile);
        // The backup key is the text after the first colon, without its first character:
        // "b:/bak/f" gives "bak/f". Any text after a second colon is not part of it.
        String[] dests = backupPath.split(":");

        /*
         * 先使用copy命令尝试备份
         */
        try {
            container = account.getContainer(sourceBucket);
            StoredObject destObject = container.getObject(dests[1].substring(1));
            StoredObject object = container.getObject(sourceKey);
            destObject.copyObject(container, object);
            // Last-modified and length come from tFile, while metadata is taken from the source
            // object.
            destObject.setLastModified(new Date(tFile.getMtime()));
            destObject.setContentLength(tFile.getFilesize());
            destObject.setMetadata(object.getMetadata());
        } catch (Exception ex) {
            logger.error("Failure of uploading file to swift,  bucket=" + sourceBucket + ",  destFile=" + sourceKey);
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SwiftOperator.class.getName()));
        }

        /*
         * 再以upload方式备份
         */
        try {

            container = account.getContainer(sourceBucket);
            StoredObject object = container.getObject(sourceKey);
            StoredObject destObject = container.getObject(dests[1].substring(1));
            destObject.uploadObject(object.downloadObjectAsInputStream());
            destObject.setLastModified(new Date(tFile.getMtime()));
            destObject.setContentLength(tFile.getFilesize());
            destObject.setMetadata(object.getMetadata());

            ret = 0;
        } catch (Exception ex) {
            logger.error("Failure of uploading file to swift,  bucket=" + sourceBucket + ",  destFile=" + sourceKey);
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SwiftOperator.class.getName()));
            ret = -1;
        }

        return ret;
    }

    @Override
    public String getSupportBucket() {
        Set<String> buckets = this.listBuckets();
        String testFileName = "test/i2dtotest.txt";
        File testFile = new File(Utils.getTestFile());
        for (String bucket : buckets) {
            try {
                container = account.getContainer(bucket);
                AbstractStoredObject obj = (AbstractStoredObject) container.getObject(testFileName);
                obj.uploadObject(testFile);

                obj = (AbstractStoredObject) container.getObject(testFileName);
                obj.delete();

                return bucket;
            } catch (Exception ex) {
                logger.error("Failure of test bucket for swift, bucketName=" + bucket + ", srcFile=" + testFileName);
                logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SwiftOperator.class.getName()));
            }
        }
        return "";
    }

    @Override
    public int deleteBackupData(String suffix, String bucketName) {
        int ret = 0;
        try {
            container = account.getContainer(bucketName);
            AbstractStoredObject obj = (AbstractStoredObject) container.getObject(suffix);
            obj.delete();
        } catch (Exception e) {
            logger.error("Exception of deleting file in oss, destFile=" + suffix);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SwiftOperator.class.getName()));
            ret = Constants.ERROR_DELETE_FILE;
        }
        return ret;
    }

    @Override
    public boolean doesDirExistObj(String path) {
        try {
            String[] bucketAndKey = this.processPathForCloudStorage(path);
            String bucket = bucketAndKey[0];
            String prefix = bucketAndKey[1];
            container = account.getContainer(bucket);
            Character delimiter = '/';
            Collection<DirectoryOrObject> objList = container.listDirectory(prefix, delimiter, prefix, MAX_KEYS);
            return null != objList && objList.size() > 0;
        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, AppDBDataSourceFactory.class.getName()));
            return true;
        }
    }
}
