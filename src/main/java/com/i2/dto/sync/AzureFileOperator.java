/*
 * Uploads, deletes and checks files in an Azure Files share for the sync framework. init builds a
 * file client that sends and stores content MD5 for uploads. Each operation splits its path with
 * processPathForCloudStorage into a share name and a path inside the share, and reuses the cached
 * root directory until a different share name appears. upload creates any missing parent
 * directories before writing, and deleteDirectory removes a tree bottom-up because a share
 * directory must be empty before it is deleted. Directory scanning is refused: dirScanStart
 * returns -1 and dirGet returns an empty list.
 */
package com.i2.dto.sync;

import com.i2.dto.Constants;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dto.model.ObjectDescriptor;
import com.i2.util.I2ExceptionUtils;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.file.CloudFile;
import com.microsoft.azure.storage.file.CloudFileClient;
import com.microsoft.azure.storage.file.CloudFileDirectory;
import com.microsoft.azure.storage.file.CloudFileShare;
import com.microsoft.azure.storage.file.FileRequestOptions;
import com.microsoft.azure.storage.file.ListFileItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AzureFileOperator extends DataOperator {
    private static final Logger logger = LogManager.getLogger(AzureFileOperator.class.getName());
    /**
     * Root directory of the share named by shareName; replaced when an operation targets another
     * share.
     */
    private CloudFileDirectory rootDirectory = null;
    private CloudFileClient serviceClient = null;
    /**
     * It starts empty, so any non-empty share name on the first call fetches a share reference.
     */
    private String shareName = "";
    /**
     * upload is the only method here that reads this flag; init sets it on both outcomes.
     */
    private boolean initSuccess = true;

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
     * Reads the accesskey, secretkey and endpoint entries into a file client. A failure is logged
     * and clears initSuccess, and the completion message is logged either way.
     */
    @Override
    public void init(Map<String, String> configMap) {
        try {
            String storageConnectionString = getConnectionString(configMap.get("accesskey"),
                                    configMap.get("secretkey"), configMap.get("endpoint")); 
            CloudStorageAccount storageAccount = CloudStorageAccount
                                    .parse(storageConnectionString);
            serviceClient = storageAccount.createCloudFileClient(); 
            
            //Send and store content MD5 for uploaded files
            FileRequestOptions options = serviceClient.getDefaultRequestOptions();
            // With transactional MD5 the service checks each request's content hash. The stored
            // MD5 is kept as a property of the uploaded file.
            options.setUseTransactionalContentMD5(true);
            options.setStoreFileContentMD5(true);
            initSuccess = true;
 
        } catch (Exception e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, AzureFileOperator.class.getName()));
            initSuccess = false;
        }
        logger.info("Initializing Azure is finished");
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
     * Uploads the local file to its path in the share, creating any missing parent directories
     * first. Returns 0 on success and sets tDtofile's destination to the share-relative path.
     * Returns ERROR_UPLOAD_FILE when init failed or any step throws.
     */
    @Override
    public int upload(String srcPath, DtoFile tDtofile) {
        if(!initSuccess){
            return Constants.ERROR_UPLOAD_FILE;
        }
        int ret = 0;
        String srcFile = tDtofile.getFullPath(srcPath);
        String destFile = tDtofile.getDstPath();
        InputStream ins = null;
        String myShare = ""; 
        try {
            String [] bucketAndPath = processPathForCloudStorage(destFile);
            myShare = bucketAndPath[0];
            destFile = bucketAndPath[1];
            File file = new File(srcFile);
            CloudFile cloudFile = null;
            if (!myShare.equals(this.shareName)) {
                CloudFileShare fileShare = serviceClient.getShareReference(myShare);
                this.rootDirectory = fileShare.getRootDirectoryReference();
                this.shareName = myShare;
            }
            
            // A path without "/" names a file directly in the share root.
            int tempPos = destFile.lastIndexOf("/");
            if(tempPos<0){
                cloudFile = rootDirectory.getFileReference(destFile);
            }else {
                String parentPath = destFile.substring(0,tempPos);
                String fileName = destFile.substring(tempPos+1);
                CloudFileDirectory parentDir = rootDirectory.getDirectoryReference(parentPath);
                if(!parentDir.exists()){
                    // Find the deepest existing ancestor, then create the missing levels below it
                    tempPos = parentPath.length();
                    // For parentPath "a/b/c" this checks "a/b" and then "a", stopping at the first
                    // one that exists. If none exists, tempPos ends at -1.
                    while((tempPos=parentPath.lastIndexOf("/", tempPos-1))>0){
                        String tempStr = parentPath.substring(0,tempPos);
                        parentDir = rootDirectory.getDirectoryReference(tempStr);
                        if(parentDir.exists()){
                            break;
                        }
                    }
                    
                    // No ancestor exists, so creation starts at the first "/": for "a/b/c" tempPos
                    // becomes 1.
                    if(tempPos<0){
                        tempPos = parentPath.indexOf("/");
                    }
                    // Creates each prefix up to the next "/", for example "a" then "a/b".
                    // createIfNotExists lets the ancestor that already exists pass without error.
                    while(tempPos>0){
                        parentDir = rootDirectory.getDirectoryReference(parentPath.substring(0,tempPos));
                        parentDir.createIfNotExists();
                        tempPos = parentPath.indexOf("/", tempPos+1);
                    }
                    // The loop stops before the last segment, so the full parent path is created
                    // here. A one-level parent such as "a" goes only through this step.
                    parentDir = rootDirectory.getDirectoryReference(parentPath);
                    parentDir.createIfNotExists();
                }
                
                cloudFile = parentDir.getFileReference(fileName);
            }
            // The stream is opened before the size check and closed in finally, including on the
            // empty-file path.
            ins =  new FileInputStream(file);
            if (isAttrSync()) {
                HashMap<String, String> meta = new HashMap<String, String>();

                meta.put("dtoattrs", getFileAttribute(srcFile));
                // Metadata set on the reference is sent when the file is created or uploaded, and
                // stores the attributes under dtoattrs.
                cloudFile.setMetadata(meta);
            }
            // The size test uses the size recorded in tDtofile, while upload uses the current
            // local file length.
            if( tDtofile.getFilesize()==0 ){
                // Empty files are created instead of uploaded
                cloudFile.create(0);
            }else {
                cloudFile.upload(ins, file.length());
            }
            String checksum = "";
            if (checksum != null) {
                tDtofile.setDstPath(destFile);
                tDtofile.setChecksum(checksum);
            }
        } catch (Exception e) {
            logger.error("Failure of uploading file to Azure, srcFile=" + srcFile + ", sharename="
                    + myShare + ",  destFile=" + destFile);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, AzureFileOperator.class.getName()));
            ret = Constants.ERROR_UPLOAD_FILE;
        } finally{
            try{
                if(null!=ins){
                    ins.close();
                }
            }catch(Exception ee){
                //Do nothing
            }
        }
        return ret;
    }

    @Override
    public int download(String srcPath, String destPath) {
        return 0;
    }

    /**
     * The whole share-relative path is resolved against the root, so a nested path such as "a/b/f"
     * is addressed directly. A missing file returns 0.
     */
    @Override
    public int delete(String destFile) {
        int ret = 0;
        try {
            CloudFile cloudFile = null;
            String [] bucketAndPath = processPathForCloudStorage(destFile);
            String myShare = bucketAndPath[0];
            destFile = bucketAndPath[1];
            if (!myShare.equals(this.shareName)) {
                CloudFileShare fileShare = serviceClient.getShareReference(myShare);
                this.rootDirectory = fileShare.getRootDirectoryReference();
                this.shareName = myShare;
            }
            cloudFile = rootDirectory.getFileReference(destFile);
            if (cloudFile.exists()) {
                cloudFile.delete();
            }
        } catch (Exception e) {
            logger.error("Exception of deleting file in Azure, destFile=" + destFile);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, AzureFileOperator.class.getName()));
            ret = Constants.ERROR_DELETE_FILE;
        }
        return ret;
    }

    /**
     * Deletes the directory and everything under it only when it exists; a missing directory
     * returns 0. Errors return ERROR_DELETE_FILE.
     */
    @Override
    public int deleteDirectory(String dirPath) {
        int ret = 0;
        try {
            CloudFileDirectory cloudDir = null;
            String [] bucketAndPath = processPathForCloudStorage(dirPath);
            String myShare = bucketAndPath[0];
            dirPath = bucketAndPath[1];
            if (!myShare.equals(this.shareName)) {
                CloudFileShare fileShare = serviceClient.getShareReference(myShare);
                this.rootDirectory = fileShare.getRootDirectoryReference();
                this.shareName = myShare;
            }
            cloudDir = rootDirectory.getDirectoryReference(dirPath);
            if (cloudDir.exists()) {
                deleteCloudDirectory(cloudDir);
            }
        } catch (Exception e) {
            logger.error("Exception of deleting directory in Azure, dirPaht=" + dirPath);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, AzureFileOperator.class.getName()));
            ret = Constants.ERROR_DELETE_FILE;
        }
        return ret;
    }

    @Override
    public int dirScanStart(String dirPath) {
        return dirScanStart(dirPath,true);
    }
    
    /**
     * Scanning is refused with a warning and -1, for recursive and flat scans alike.
     */
    @Override
    public int dirScanStart(String prefix,boolean recursively) {
        logger.warn("***WARNING***: Download(Recovery) dosn't support Azure File!!!");
        return -1;
    }

    @Override
    public boolean dirHasMore() {
        return true;
    }

    @Override
    public List<DtoDir> dirGet() { 
        return new LinkedList<DtoDir>();
    }
    
    @Override
    public boolean doesSupportUserMeta(String destPath){
        return false;
    }

	/**
	 * Errors are logged and reported as false, the same as a missing file.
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
					CloudFileShare fileShare = serviceClient.getShareReference(myShare);
					this.rootDirectory = fileShare.getRootDirectoryReference();
					this.shareName = myShare;
				}
				CloudFile cloudFile = rootDirectory.getFileReference(srcFile); 
				return cloudFile.exists();
			} catch (Exception e) {
				logger.error("Failure of doesObjectExist, bucketName=" + myShare + ", srcFile=" + srcFile);
				logger.error(I2ExceptionUtils.filterExceptionMsg(e, AzureFileOperator.class.getName()));
				return false;
			}
	}	
	
    /**
     * Walks depth-first, one listing level at a time, and deletes the children before the
     * directory itself, because a share directory must be empty to be deleted. The first exception
     * stops the walk, and anything already removed stays deleted.
     */
    private void deleteCloudDirectory(CloudFileDirectory cloudDir) throws StorageException, URISyntaxException{
        Iterator<ListFileItem> iter = cloudDir.listFilesAndDirectories().iterator();
        while(iter.hasNext()){
            ListFileItem item = iter.next();
            boolean isDirectory = (item instanceof CloudFileDirectory);
            if(isDirectory){
                deleteCloudDirectory((CloudFileDirectory)item);
            } else {
                ((CloudFile)item).delete(); 
            }
        }
        cloudDir.delete();
    }
}
