/*
 * Implements the data-operator calls for a plain file system target: destination paths are built
 * by swapping a mapping's source prefix for its target prefix, copies and deletes go through
 * FileUtil, and storage-only calls such as bucket listing and listing scans return empty or
 * failure values. The two-argument upload copies through a DtoInputStream tied to the task status,
 * then records the destination's MD5 checksum on the file record.
 */
package com.i2.dto.sync;

import com.i2.dto.Constants;
import com.i2.dto.io.DtoInputStream;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dto.model.ObjectDescriptor;
import com.i2.util.FileUtil;
import com.i2.util.I2ExceptionUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileSystemOperator extends DataOperator {
	private static final Logger logger = LogManager.getLogger(ScanThread.class.getName());
	
	public FileSystemOperator() {
	}
	
	public void setBucket(String bucketName) {
		//DO nothing
	}

	//List buckets for object storage
	@Override
	public Set<String> listBuckets() {
		Set<String> buckSet = new HashSet<String>();

		return buckSet;
	}
	
	@Override
	public String getDestFilePath(Map.Entry<String, String> configEntry, String srcDir, String filename) {
		// The mapping key is the source prefix and its value the target prefix; a key or srcDir
		// naming an existing file is cut back to its parent, e.g. key /src, value /dst, srcDir
		// /src/a/b and filename x.txt give /dst/a/b/x.txt before processTargetPath.
		String key = configEntry.getKey();
		if (new File(key).isFile()) {
			key = key.substring(0, key.lastIndexOf(File.separator));
		}
		if (new File(srcDir).isFile()) {
			srcDir = srcDir.substring(0, srcDir.lastIndexOf(File.separator));
		}
		String dest = "";
		// A null or empty filename yields the directory's target path.
		if (filename != null && !filename.isEmpty()) {
			dest = configEntry.getValue() + srcDir.substring(key.length())
					+ File.separator + filename;
		} else {
			dest = configEntry.getValue() + srcDir.substring(key.length());
		}
		return processTargetPath(dest);
	}

	@Override
	public String getDestFilePath(String parent, String filename) {
		String path = "";

		// Avoids a doubled separator when parent already ends with one.
		if (parent.endsWith(File.separator)) {
			path = parent + filename;
		} else {
			path = parent + File.separator +  filename;
		}

		return processTargetPath(path);
	}

	@Override
	public int upload(ObjectDescriptor descriptor, String dirPath, DtoFile tFile) {
		// The descriptor-based upload is not supported here and always returns the failure code.
		return Constants.ERROR_UPLOAD_FILE;		//not applicable
	}
	
	@Override
	public ObjectDescriptor getSourceDescriptor(String dirPath, DtoFile tFile) {
		return null;		//not applicable
	}

	@Override
	public int upload(String dirPath, DtoFile tFile) {
		int ret = 0;

		String srcFile = tFile.getFullPath(dirPath);
		String destFile = tFile.getDstPath();
		// try-with-resources closes the source stream even when the copy throws.
		try (InputStream ins = new DtoInputStream(Files.newInputStream(Paths.get(srcFile)), syncTask.getStatus())) {
			boolean result=FileUtil.copyFile(ins, destFile);
			if(!result){
				logger.error("Failure of uploading file in FileSystem, srcFile="+srcFile+", destFile="+destFile);
				ret = Constants.ERROR_UPLOAD_FILE;
			}
			
			// The checksum is read from the destination whatever copyFile returned; a false result
			// is carried only by ret.
			String checksum = FileUtil.getFileMD5(destFile);
			tFile.setDstPath(destFile);
			tFile.setChecksum(checksum);
		} catch (Exception e) {
			logger.error("Exception of uploading file in FileSystem, srcFile="+srcFile+", destFile="+destFile);
			logger.error(I2ExceptionUtils.filterExceptionMsg(e,FileSystemOperator.class.getName()));
			ret = Constants.ERROR_UPLOAD_FILE;
		}
		
		return ret;
	}
	
	@Override
	public int download(String srcPath, String destPath) {
		int ret = 0;
		
		try{
			// Returns 0 on success and ERROR_DOWNLOAD_FILE on a false result or an exception.
			boolean result=FileUtil.copyFile(srcPath, destPath);
			if(!result){
				logger.error("Failure of downloading file in FileSystem, srcPath="+srcPath+", destPath="+destPath);
				ret =Constants.ERROR_DOWNLOAD_FILE;
			}
		}catch(Exception e){
			logger.error(I2ExceptionUtils.filterExceptionMsg(e,FileSystemOperator.class.getName()));
			ret =Constants.ERROR_DOWNLOAD_FILE;
		}
		return ret;
	}

	@Override
	public int delete(String destFile) {
		int ret = 0;
		
		try{
			// Returns 0 on success and ERROR_DELETE_FILE on a false result or an exception.
			boolean result=FileUtil.deleteFile(destFile);
			if(!result){
				logger.error("Failure of deleting file in FileSystem, destFile="+destFile);
				ret =Constants.ERROR_DELETE_FILE;
			}
		}catch(Exception e){
			logger.error("Exception of deleting file in FileSystem, destFile="+destFile);
			logger.error(I2ExceptionUtils.filterExceptionMsg(e,FileSystemOperator.class.getName()));
			ret =Constants.ERROR_DELETE_FILE;
		}
		return ret;
	}

	@Override
	public int dirScanStart(String prefix, boolean recursively) {
		return 0;
	}

	@Override
	public boolean dirHasMore() {
		return false;
	}

	@Override
	public List<DtoDir> dirGet() {
		return new ArrayList<>();
	}
	
	@Override
	public boolean doesSupportUserMeta(String destPath) {
		return false;
	}

	@Override
	public boolean doesObjectExist(String destPath) {
		// True for an existing directory as well as a file.
		File file = new File(destPath);
		return file.exists();
	}
}
