/*
 * Moves files between local disk and Azure Blob Storage containers for the sync framework. init
 * builds a blob client from the configured account values. Each operation then splits its path
 * with processPathForCloudStorage into a container name and a blob name, and reuses the cached
 * container reference unless the name differs from the one last used. Directory scans are
 * stateful: dirScanStart sets the prefix and recursion flag and clears the continuation token,
 * then callers alternate dirHasMore and dirGet, and each dirGet reads one page and stores the next
 * token. The cached container, its name and the scan state are instance fields shared by all
 * methods.
 */
package com.i2.dto.sync;

import com.i2.dto.Constants;
import com.i2.dto.io.DtoInputStream;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dto.model.ObjectDescriptor;
import com.i2.util.I2ExceptionUtils;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.OperationContext;
import com.microsoft.azure.storage.ResultContinuation;
import com.microsoft.azure.storage.ResultSegment;
import com.microsoft.azure.storage.RetryExponentialRetry;
import com.microsoft.azure.storage.RetryPolicy;
import com.microsoft.azure.storage.blob.BlobListingDetails;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlobDirectory;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.blob.ListBlobItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AzureBlobOperator extends DataOperator {
    private static final Logger logger = LogManager.getLogger(AzureBlobOperator.class.getName());

    /**
     * Container reference for shareName; replaced whenever an operation targets a different
     * container.
     */
    private CloudBlobContainer container = null;
    private CloudBlobClient serviceClient = null;
    /**
     * Name of the container that container points to. It starts empty, so any non-empty container
     * name on the first call fetches a reference.
     */
    private String shareName = "";
    /**
     * Cleared when init fails; upload checks it before doing any work.
     */
    private boolean initSuccess = true;
    /**
     * Page size passed to listBlobsSegmented in dirGet.
     */
    private final static int MAX_KEYS = 1000;
    /**
     * Whether the last listed page reported more results; dirScanStart sets it true so the first
     * dirGet runs.
     */
    private boolean dirHasMore = true;
    /**
     * Per-scan options and context, recreated by dirScanStart and passed to every listing call of
     * that scan.
     */
    private BlobRequestOptions requestOptions;
    private OperationContext operationContext;
    /**
     * Blob-name prefix of the current scan; it ends with "/" unless it is empty.
     */
    private String thePrefix;
    /**
     * Whether the current scan lists blobs at every depth; set by dirScanStart.
     */
    private boolean recursive = true;
    /**
     * Continuation token from the last dirGet page; null starts the listing from the beginning.
     */
    private ResultContinuation token = null;

    /**
     * Builds an HTTPS connection string from the account name, key and endpoint suffix. A null
     * argument appears in the string as the text "null".
     */
    private static String getConnectionString(String accessKey, String secret,
            String endPoint) {
        String builder = "DefaultEndpointsProtocol=https" + ";AccountName="
                + accessKey + ";AccountKey=" + secret;
        builder += ";EndpointSuffix=" + endPoint;
        return builder;

    }

    /**
     * Reads the accesskey, secretkey and endpoint entries, parses them into an account and sets
     * default request options on the client. Any failure is logged and leaves initSuccess false.
     */
    @Override
    public void init(Map<String, String> configMap) {
        try {
            String storageConnectionString = getConnectionString(configMap.get("accesskey"),
                                    configMap.get("secretkey"), configMap.get("endpoint")); 
            CloudStorageAccount storageAccount = CloudStorageAccount
                                    .parse(storageConnectionString);
            serviceClient = storageAccount.createCloudBlobClient(); 
            
            BlobRequestOptions options = new BlobRequestOptions();
            // Blobs up to bifFilePartSize bytes go up in a single put, and larger ones are sent in
            // blocks. The cast to int keeps only the low 32 bits of the part size.
            options.setSingleBlobPutThresholdInBytes((int)bifFilePartSize);
            // Failed requests are retried with exponential backoff, capped at 10000 ms between
            // tries and 10 attempts.
            RetryPolicy policy = new RetryExponentialRetry(1000, 2000, 10000, 10);
            options.setRetryPolicyFactory(policy);
            // These are set as client defaults, so every container and blob reference made later
            // inherits them.
            serviceClient.setDefaultRequestOptions(options);
            
        } catch (Exception e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, AzureBlobOperator.class.getName()));
            initSuccess = false;
        }
    }

    @Override
    public Set<String> listBuckets() {
        Set<String> buckSet = new HashSet<String>();
        return buckSet;
    }

    @Override
    public int upload(ObjectDescriptor srcDescriptor, String destPath, DtoFile tDtofile) {
        return Constants.ERROR_UPLOAD_FILE;
    }

    @Override
    public ObjectDescriptor getSourceDescriptor(String anyPath, DtoFile tDtofile) {
        return null;
    }

    

    /**
     * Uploads the local file at tDtofile.getFullPath(srcPath) to the blob named by tDtofile's
     * destination path, streaming it through a DtoInputStream tied to the task status. On success
     * tDtofile's destination becomes the container-relative blob name and 0 is returned. Any
     * exception is logged and gives ERROR_UPLOAD_FILE.
     */
    @Override
    public int upload(String srcPath, DtoFile tDtofile) {
        if(!initSuccess){
            return Constants.ERROR_UPLOAD_FILE;
        }
        int ret = 0;
        String srcFile = tDtofile.getFullPath(srcPath);
        String destFile = tDtofile.getDstPath();
        String myShare = "";
        try {
            // Index 0 is the container and index 1 the blob name inside it. The blob name replaces
            // destFile, so the error log below shows the relative name.
            String[] bucketAndPath = processPathForCloudStorage(destFile);
            myShare = bucketAndPath[0];
            destFile = bucketAndPath[1];
            File file = new File(srcFile);
            CloudBlockBlob blob = null;
            // Reusing the cached container when the name matches avoids a new reference for every
            // file of the same container.
            if (!myShare.equals(this.shareName)) {
                this.container = serviceClient.getContainerReference(myShare);
                this.shareName = myShare;
            }
            blob = container.getBlockBlobReference(destFile);
            // Metadata set before the upload is sent with it, so the file attributes travel as the
            // dtoattrs entry that download reads back.
            if(isAttrSync()){
            	HashMap<String,String> meta = new HashMap<String,String>();
            	meta.put("dtoattrs", getFileAttribute(srcFile));
            	blob.setMetadata(meta);
            }
            // Block size for uploads above the single-put threshold; it is the same
            // bifFilePartSize used in init.
            blob.setStreamWriteSizeInBytes((int)bifFilePartSize);
            // Try-with-resources closes the wrapped stream even when upload throws.
            try (InputStream ins2 = new DtoInputStream(new FileInputStream(file),syncTask.getStatus())) {
                blob.upload(ins2, file.length());
            } 
            String checksum = "";
            if (checksum != null) {
                tDtofile.setDstPath(destFile);
                tDtofile.setChecksum(checksum);
            }
        } catch (Exception e) {
            logger.error("Failure of uploading file to Azure Blob, srcFile=" + srcFile + ", sharename="
                    + myShare + ",  destFile=" + destFile);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, AzureBlobOperator.class.getName()));
            ret = Constants.ERROR_UPLOAD_FILE;
        } 
        return ret;
    }

    /**
     * Downloads the blob to destPath, then applies its dtoattrs metadata to the local file through
     * setFileAttribute. Returns 0, or ERROR_DOWNLOAD_FILE when any step throws, including
     * setFileAttribute.
     */
    @Override
    public int download(String srcPath, String destPath) {
        int ret = 0;
        String myShare = "";
        try {
            String[] bucketAndPath = processPathForCloudStorage(srcPath);
            myShare = bucketAndPath[0];
            srcPath = bucketAndPath[1];
            if (!myShare.equals(this.shareName)) {
                this.container = serviceClient.getContainerReference(myShare);
                this.shareName = myShare;
            }
            CloudBlockBlob blob = container.getBlockBlobReference(srcPath);
            blob.downloadToFile(destPath);
            // If there is no dtoattrs entry, setFileAttribute receives null.
            Map<String,String> meta = blob.getMetadata();
            setFileAttribute(destPath,meta.get("dtoattrs"));
        } catch (Exception e) {
            logger.error("Failure of downloading file from Azure Blob, bucketName={}, srcFile={}, destPath={}",
                    myShare, srcPath, destPath);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, AzureBlobOperator.class.getName()));
            ret = Constants.ERROR_DOWNLOAD_FILE;
        }
        return ret;
    }

    /**
     * Deletes the blob only when it exists, so a missing blob still returns 0. Errors are logged
     * and return ERROR_DELETE_FILE.
     */
    @Override
    public int delete(String destFile) {
        int ret = 0;
        try {
            String[] bucketAndPath = processPathForCloudStorage(destFile);
            String myShare = bucketAndPath[0];
            destFile = bucketAndPath[1];
            CloudBlockBlob cloudFile = null;
            if (!myShare.equals(this.shareName)) {
                this.container = serviceClient.getContainerReference(myShare);
                this.shareName = myShare;
            }
            cloudFile = container.getBlockBlobReference(destFile);
            if (cloudFile.exists()) {
                cloudFile.delete();
            }
        } catch (Exception e) {
            logger.error("Exception of deleting file in Azure, destFile=" + destFile);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, AzureBlobOperator.class.getName()));
            ret = Constants.ERROR_DELETE_FILE;
        }
        return ret;
    }

    /**
     * Blob storage has only name prefixes, so a directory is removed by deleting each blob listed
     * under the prefix and recursing into sub-prefixes. An empty prefix listing returns 0.
     */
    @Override
    public int deleteDirectory(String dirPath) {
        int ret = 0;
        try {
            String[] bucketAndPath = processPathForCloudStorage(dirPath);
            String myShare = bucketAndPath[0];
            dirPath = bucketAndPath[1];
            CloudBlobDirectory cloudDir = null;
            if (!myShare.equals(this.shareName)) {
                this.container = serviceClient.getContainerReference(myShare);
                this.shareName = myShare;
            }
            cloudDir = container.getDirectoryReference(dirPath);
            deleteCloudDirectory(cloudDir);
        } catch (Exception e) {
            logger.error("Exception of deleting directory in Azure, dirPath=" + dirPath);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, AzureBlobOperator.class.getName()));
            ret = Constants.ERROR_DELETE_FILE;
        }
        return ret;
    }

    /**
     * Starts a recursive scan.
     */
    @Override
    public int dirScanStart(String dirPath) {
        return dirScanStart(dirPath,true);
    }
    
    /**
     * Records the recursion flag, switches the cached container if needed, normalises the prefix
     * and resets the token and per-scan options. Returns -1 when the container reference cannot be
     * made, otherwise 0. processPathForCloudStorage runs outside the try, so its exceptions reach
     * the caller.
     */
    @Override
    public int dirScanStart(String dirPath,boolean bRecursive)
     {
        // Reset before anything else, so the next dirGet fetches a page.
        dirHasMore = true;
        this.recursive = bRecursive;
        String myDirPath = dirPath;
        String[] bucketAndPath = processPathForCloudStorage(myDirPath);
        String myShare = bucketAndPath[0];
        myDirPath = bucketAndPath[1];
        if (!myShare.equals(this.shareName)){
            try {
                this.container = serviceClient.getContainerReference(myShare);
            } catch (Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, AzureBlobOperator.class.getName()));
                return -1;
            }
            this.shareName = myShare;
        }
        // The trailing "/" stops a prefix such as "data" from also matching "database/x". An empty
        // prefix lists the whole container.
        if(!myDirPath.isEmpty()&&!myDirPath.endsWith("/"))
            myDirPath = myDirPath+"/";
        this.thePrefix = myDirPath;
        
        this.operationContext = new OperationContext();
        this.requestOptions = new BlobRequestOptions();
        // A null token makes the first dirGet start at the beginning of the listing.
        this.token = null;
        return 0;
    }

    /**
     * Holds the hasMoreResults flag of the last page, and is true between dirScanStart and the
     * first dirGet.
     */
    @Override
    public boolean dirHasMore() {
        return dirHasMore;
    }

    /**
     * Reads one page of at most MAX_KEYS blobs. A recursive scan uses the flat listing, which returns
     * blobs at every depth; otherwise only blobs directly under the prefix are read and directory
     * items give the subdirectories. Blobs are grouped by parent path, and each DtoDir holds that page's
     * files and their total bytes, so one directory can appear on several pages. Failures are
     * rethrown unchecked.
     */
    @Override
    public List<DtoDir> dirGet() {
        try {
            
            // The stored token, options and context let consecutive calls continue one listing.
            // BlobListingDetails.COPY also requests the copy properties.
            ResultSegment<ListBlobItem> result = container.listBlobsSegmented(this.thePrefix, this.recursive, EnumSet.of(BlobListingDetails.COPY), MAX_KEYS, this.token, this.requestOptions, this.operationContext);
            // Storing the new token makes the next dirGet return the following page. Once hasMore
            // is false, dirHasMore ends the caller's loop.
            dirHasMore = result.getHasMoreResults();
            this.token = result.getContinuationToken();
            List<ListBlobItem> summaryList = result.getResults();
            // An empty page gives an empty list rather than null.
            if (summaryList.size() > 0) {
                Map<String, DtoDir> theMap = new HashMap<>();
                for (ListBlobItem summary : summaryList) {
                    if(summary instanceof CloudBlockBlob){
                        CloudBlockBlob blob = (CloudBlockBlob) summary;
                        String key = blob.getName();
                        // getObjectParentPath builds the DtoDir key from the container name and
                        // the blob name, so files of one folder share a single DtoDir within this
                        // page.
                        String dirPath = getObjectParentPath(shareName,key);
                        DtoDir downDir = theMap.get(dirPath);
                        if (downDir == null) {
                            downDir = new DtoDir(dirPath);
                            downDir.setFileList(new HashSet<DtoFile>());
                            theMap.put(dirPath, downDir);
                        }
    
                        // The name is the text after the last "/": "a/b/c.txt" gives "c.txt". A
                        // blob name ending in "/" gives an empty name and is skipped, though its
                        // parent DtoDir is still created.
                        String name = key.lastIndexOf("/") < 0 ? key : key.substring(key.lastIndexOf("/") + 1);
                        if (name.length() > 0) {
                            // Size and last-modified time come from the listing itself; the time
                            // is in epoch milliseconds and the checksum is left empty.
                            DtoFile theFile = new DtoFile(name, blob.getProperties().getLength(),
                            						blob.getProperties().getLastModified().getTime(), "");
                            downDir.getFileList().add(theFile);
                            downDir.addBytes(theFile.getFilesize());
                        }
                    } else if (summary instanceof CloudBlobDirectory) {
                        // Only a non-recursive listing gives directory items. Stripping the
                        // trailing "/" derives parent path and name as for files; for example,
                        // "a/b/c/" gives name "c".
                        String key = ((CloudBlobDirectory) summary).getPrefix();
                        if (key.endsWith("/")) {
                            key = key.substring(0, key.length() - 1);
                        }
                        // A directory item creates a DtoDir for its parent even when no file of
                        // that parent is on this page, so the subdirectory name has a place to go.
                        String dirPath = getObjectParentPath(shareName, key);
                        DtoDir downDir = theMap.get(dirPath);
                        if (downDir == null) {
                            downDir = new DtoDir(dirPath);
                            downDir.setFileList(new HashSet<DtoFile>());
                            theMap.put(dirPath, downDir);
                        }
                        // The sorted, duplicate-free set is created only when the first
                        // subdirectory of that parent appears on this page.
                        if (downDir.getSubDirList() == null) {
                            downDir.setSubDirList(new TreeSet<String>());
                        }
                        downDir.getSubDirList().add(key.lastIndexOf("/") < 0 ? key : key.substring(key.lastIndexOf("/") + 1));
                    }
                }
                // The returned directories follow HashMap order, not name order.
                return new LinkedList<DtoDir>(theMap.values());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return new LinkedList<DtoDir>();

    }
    
    @Override
    public boolean doesSupportUserMeta(String destPath){
        return false;
    }

	/**
	 * Returns whether the block blob exists. Any error is logged and reported as false, the same
	 * as a missing blob.
	 */
	@Override
	public boolean doesObjectExist(String destFile) {
	       String myShare = "";
	       String srcFile = "";
			try {
				String[] bucketAndPath = processPathForCloudStorage(destFile);
				myShare = bucketAndPath[0];
				srcFile = bucketAndPath[1];
				if (!myShare.equals(this.shareName)) {
				    this.container = serviceClient.getContainerReference(myShare);
				    this.shareName = myShare;
				}
				CloudBlockBlob blob = container.getBlockBlobReference(srcFile);
				return blob.exists();
			} catch (Exception e) {
				logger.error("Failure of doesObjectExist, bucketName=" + myShare + ", srcFile=" + srcFile);
				logger.error(I2ExceptionUtils.filterExceptionMsg(e, AzureBlobOperator.class.getName()));
				return false;
			}
	}	
	
    /**
     * listBlobs on a directory lists only one level and returns sub-prefixes as CloudBlobDirectory
     * items, so recursion reaches deeper blobs. The first exception stops the walk, and blobs
     * already deleted stay deleted.
     */
    private void deleteCloudDirectory(CloudBlobDirectory cloudDir) throws Exception{
        Iterator<ListBlobItem> iter = cloudDir.listBlobs().iterator();
        while(iter.hasNext()){
            ListBlobItem item = iter.next();
            boolean isDirectory = (item instanceof CloudBlobDirectory);
            if(isDirectory){
                deleteCloudDirectory((CloudBlobDirectory)item);
            } else {
                ((CloudBlockBlob)item).delete();
            }
        }
    }
    
    /**
     * The backup name comes from tDtofile.getBackupPath applied to the full destination path, not
     * the container-relative one. Returns -1 only when getting the container reference throws.
     */
    @Override
    public int backUpFile(DtoFile tDtofile) {
        int ret = 0;
        String destFile = tDtofile.getDstPath();
        String myShare = "";
        String [] bucketAndPath = processPathForCloudStorage(destFile);
        myShare = bucketAndPath[0];
        String backupFile = tDtofile.getBackupPath(destFile);
        try {
            if (!myShare.equals(this.shareName)) {
                this.container = serviceClient.getContainerReference(myShare);
                this.shareName = myShare;
            }
            container.getBlockBlobReference(backupFile);
        }catch (Exception ex) {
            logger.error("Failed to copy object to backup path");
            ret = -1;
        }
        return ret;
        
        
    }
}
