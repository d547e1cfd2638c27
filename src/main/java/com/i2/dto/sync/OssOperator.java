/*
 * Moves files between the local disk and Alibaba Cloud OSS buckets and lists, inspects, backs up
 * and deletes objects for the sync and download tasks of DataOperator. Every path is first split
 * by processPathForCloudStorage into a bucket (index 0) and an object key (index 1). Small files
 * go up with one putObject call. Files of at least bigFileSize go up as a multipart upload:
 * PartUploader runnables on uploadService each send one part, while the calling thread polls their
 * ThreadStatus flags and then completes the upload. Directory scans keep paging state in fields,
 * so dirScanStart must run before dirHasMore/dirGet, and getFileListByPage must run before
 * getNextMarker.
 */
package com.i2.dto.sync;

import com.aliyun.oss.ClientBuilderConfiguration;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.Bucket;
import com.aliyun.oss.model.CompleteMultipartUploadRequest;
import com.aliyun.oss.model.CompleteMultipartUploadResult;
import com.aliyun.oss.model.CopyObjectRequest;
import com.aliyun.oss.model.GenericRequest;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.InitiateMultipartUploadRequest;
import com.aliyun.oss.model.InitiateMultipartUploadResult;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PartETag;
import com.aliyun.oss.model.PutObjectRequest;
import com.aliyun.oss.model.PutObjectResult;
import com.aliyun.oss.model.UploadPartRequest;
import com.aliyun.oss.model.UploadPartResult;
import com.i2.dto.Constants;
import com.i2.dto.io.DtoInputStream;
import com.i2.dto.io.DtoInputStreamException;
import com.i2.dto.io.DtoO2OInputStream;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dto.model.ObjectDescriptor;
import com.i2.dto.model.ThreadStatus;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SystemConfig;
import com.i2.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OssOperator extends DataOperator
{
	private static final Logger logger = LogManager.getLogger(OssOperator.class.getName());
	/**
	 * Built in init; every other method needs it, and closeClient shuts it down.
	 */
	private OSS ossclient;
	/**
	 * Page size for dirGet listings; the other listing methods pass 1000 directly.
	 */
	private static final int MAX_KEYS=1000;

	/**
	 * One request per scan, reused across dirGet calls so that the marker set after each page
	 * carries on to the next page.
	 */
	private ListObjectsRequest dirListRequest = null;
	private ObjectListing listObjects = null;// 遍历下一页辅助查询用
	/**
	 * Starts true so that the first dirHasMore check after dirScanStart lets one dirGet run; after
	 * that it mirrors the last page's truncated flag.
	 */
	private boolean dirHasMore=true;

	/**
	 * Must run before any other method. The client enables CNAME support when the endpoint is
	 * blank or ends with "aliyuncs.com". SSL verification is on unless the ssl_verify setting is
	 * non-empty and parses to something other than "true". initCommon runs after the client is
	 * built.
	 */
	public void init(Map<String,String> configMap) {
		ClientBuilderConfiguration conf=new ClientBuilderConfiguration();
		conf.setSupportCname(!StringUtils.isNotBlank(configMap.get("endpoint")) || configMap.get("endpoint").endsWith("aliyuncs.com"));
		boolean validate=true;
		if(!SystemConfig.getInstance().getConfigByKey("ssl_verify").isEmpty()){
			validate= Boolean.parseBoolean(SystemConfig.getInstance().getConfigByKey("ssl_verify"));
		}
		conf.setVerifySSLEnable(validate);
		ossclient = new OSSClientBuilder().build(configMap.get("endpoint"), configMap.get("accesskey"), configMap.get("secretkey"),conf);
		initCommon(configMap);
	}

	/**
	 * Names come back sorted and without duplicates because of the TreeSet, and getSupportBucket
	 * tries them in that order.
	 */
	public Set<String> listBuckets(){
		List<Bucket> buckList=ossclient.listBuckets();
		Set<String> buckSet=new TreeSet<String>();
		for(Bucket bucket: buckList)
		{
			buckSet.add(bucket.getName());
		}
		return buckSet;
	}

	/**
	 * Opens the source object for a copy from one object store to another. The returned descriptor
	 * holds the live content stream, wrapped so that reads count toward the sync task's status.
	 * The stream stays open, and the upload overload that takes a descriptor closes it.
	 */
	public ObjectDescriptor getSourceDescriptor(String dirPath, DtoFile tFile) {

		ObjectDescriptor descriptor=null;
		String fullPath="";
		// Puts exactly one "/" between the directory and the file name, so "dir" and "dir/" with
		// "a.txt" both give "dir/a.txt".
		if (!dirPath.endsWith("/")) {
			fullPath = dirPath + "/" + tFile.getFilename();
		} else {
			fullPath = dirPath + tFile.getFilename();
		}

		String[] bucketAndPath = processPathForCloudStorage(fullPath);
		String myBucket = bucketAndPath[0];
		String fileKey = bucketAndPath[1];

		OSSObject ossObject = ossclient.getObject(new GetObjectRequest(myBucket, fileKey));
		ObjectMetadata meta=ossObject.getObjectMetadata();
		descriptor=new ObjectDescriptor();
		descriptor.setIns(new DtoO2OInputStream(ossObject.getObjectContent(),this,this.syncTask.getStatus()));
		DtoFile theFile=new DtoFile();
		theFile.setFilesize(meta.getContentLength());
		theFile.setChecksum(meta.getETag());

		descriptor.setContentType(meta.getContentType());
		descriptor.setUserMetaMap(meta.getUserMetadata());
		descriptor.setDtoFile(theFile);
		descriptor.setOperator(this);
		return descriptor;
	}

	/**
	 * Streams an object opened by getSourceDescriptor into the target key taken from tFile's
	 * destination path, copying its length, content type and user metadata. Returns 0 on success
	 * or ERROR_UPLOAD_FILE. On any failure it subtracts the bytes this stream has read from the
	 * task's read counter, so aborted copies are not counted.
	 */
	public int upload(ObjectDescriptor descriptor, String dirPath, DtoFile tFile) {
		int ret = 0;
		String srcFile=tFile.getFullPath(dirPath);
		String destFile = tFile.getDstPath();
		String myBucket = "";

		DtoO2OInputStream dataStream = null;
		try {

			String[] bucketAndPath = processPathForCloudStorage(destFile);
			myBucket = bucketAndPath[0];
			destFile = bucketAndPath[1];

			ObjectMetadata metaObject = new ObjectMetadata();
			metaObject.setContentLength(descriptor.getDtoFile().getFilesize());
			metaObject.setContentType(descriptor.getContentType());
			if (null != descriptor.getUserMetaMap()) {
				metaObject.setUserMetadata(descriptor.getUserMetaMap());
			}
			dataStream = descriptor.getIns();
			PutObjectRequest request = new PutObjectRequest(myBucket, destFile, dataStream, metaObject);
			PutObjectResult result = ossclient.putObject(request);
			String checksum = result.getETag();
			// Strict comparison is done only when both ETags are 32 characters long, that is plain
			// MD5 hex values; only the target value is lower-cased before the comparison. Any
			// other shape, such as an ETag from a multipart upload, skips the check.
			if (syncTask.getRule().isStrictCompare() && checksum != null && descriptor.getDtoFile().getChecksum() != null && checksum.length() == 32 && descriptor.getDtoFile().getChecksum().length() == 32) {
				checksum = checksum.toLowerCase();
				if (!checksum.equals(descriptor.getDtoFile().getChecksum())) {
					throw new RuntimeException("File checksum is diff, src=" + descriptor.getDtoFile().getChecksum() + ", target=" + checksum);
				}
			}
			// A null ETag is the only failure signal here; tFile is updated with the bare key and
			// checksum only on success.
			if (checksum != null) {
				tFile.setDstPath(destFile);
				tFile.setChecksum(checksum);
			} else {
				ret = Constants.ERROR_UPLOAD_FILE;
			}

			if (ret == 0) {
				//上传文件成功后，更新用户自定义的源文件最后修改时间属性
				try {
					ObjectMetadata meta = ossclient.getObjectMetadata(myBucket, destFile);
					// When both ETags are 32-character values, no dtosmt header is written.
					// Otherwise the source modification time is stored by copying the object onto
					// itself with replaced metadata. A failure in this step is only logged and
					// does not change the result.
					if (descriptor.getDtoFile().getChecksum() == null || descriptor.getDtoFile().getChecksum().length() != 32 || meta.getETag() == null || meta.getETag().length() != 32) {
						meta.addUserMetadata("dtosmt", String.valueOf(tFile.getMtime()));
						CopyObjectRequest copyRequest = new CopyObjectRequest(myBucket, destFile, myBucket, destFile);
						copyRequest.setNewObjectMetadata(meta);
						ossclient.copyObject(copyRequest);
					}
				} catch (Exception e) {
					logger.error("Upload succeeds, but failed to upload user defined attr dtosmt for:" + destFile);
				}

			}
		} catch (DtoInputStreamException e) {
			// Undoes the read-byte accounting of the aborted stream; the general handler below
			// does the same.
			if (null != dataStream) {
				this.syncTask.getStatus().readBytesAdd(-dataStream.getFileReadBytes().longValue());
			}
			logger.error("Abort uploading file to oss, srcFile=" + srcFile + ", bucket=" + myBucket + ",  destFile=" + destFile);
			ret = Constants.ERROR_UPLOAD_FILE;
		} catch (Exception e) {
			if (null != dataStream) {
				this.syncTask.getStatus().readBytesAdd(-dataStream.getFileReadBytes().longValue());
			}
			logger.error("Failure of uploading file to oss, srcFile=" + srcFile + ", bucket=" + myBucket + ",  destFile=" + destFile);
			logger.error(I2ExceptionUtils.filterExceptionMsg(e,OssOperator.class.getName()));
			ret = Constants.ERROR_UPLOAD_FILE;
		} finally {
			// Closes the source stream in every case, because the descriptor handed over its
			// ownership.
			try {
				if (dataStream != null) {
					dataStream.close();
				}
			} catch (Exception ignored) {
			}
		}
		return ret;
	}

	/**
	 * Uploads a local file, storing its mtime as dtosmt, its attributes as dtoattrs when attribute
	 * sync is on, and archive info when the rule allows user metadata. Returns 0 on success or
	 * ERROR_UPLOAD_FILE.
	 */
	public int upload(String dirPath, DtoFile tFile) {

		int ret = 0;
		String srcFile=tFile.getFullPathForObjectStorage(dirPath);
		String destFile = tFile.getDstPath();
		String myBucket = "";

		DtoInputStream ins = null;
		// Counts bytes of parts that have finished. If the upload as a whole fails, this total is
		// taken back off both the read and transferred counters.
		AtomicLong tempBytes=new AtomicLong(0); //只用于分块上传时缓存已上传成功文件的字节数，用于统计失败时将已上传的字节数减回
		try {
			File file = new File(srcFile);
			long fileLength = file.length();

			String[] bucketAndPath = processPathForCloudStorage(destFile);
			myBucket = bucketAndPath[0];
			destFile = bucketAndPath[1];

			String contentType = Files.probeContentType(file.toPath());
			if (StringUtils.isBlank(contentType)) {
				contentType = "application/octet-stream";
			}
            ObjectMetadata meta=new ObjectMetadata();
			meta.addUserMetadata("dtosmt", String.valueOf(tFile.getMtime()));
			meta.setContentLength(fileLength);
			meta.setContentType(contentType);
			if(isAttrSync()) {
				meta.addUserMetadata("dtoattrs", getFileAttribute(srcFile));
			}
			if(tFile.isArchiveFlag() && syncTask.getRule().isTargetSupportUserMeta()){
				meta.addUserMetadata("archiveAttrs",getArchiveStr(dirPath,tFile));
			}

			if (fileLength >= bigFileSize) {
				// Recreates the shared pool when an earlier stalled upload shut it down.
				if (uploadService==null || uploadService.isShutdown()){
					uploadService=null;
					initUploadThreadPool();
				}
				// Filled concurrently by the part threads, so it is a synchronized list.
				List<PartETag> partETags=Collections.synchronizedList(new ArrayList<PartETag>());
				// Ceiling division: with a length of 250 and a part size of 100, 250/100 = 2 and
				// the remainder 50 adds one part, giving 3 parts. The last part starts at 200 and
				// is 50 long.
				int partCount = (int) (fileLength / bifFilePartSize);
				if (fileLength % bifFilePartSize != 0) {
					partCount++;
				}
                ThreadStatus[] thdStatusArray=new ThreadStatus[partCount];
				logger.info("Big File=" + file.getPath() + ", length=" + fileLength + ", threads=" + this.syncTask.getRule().getTranThreadNum() + ", part count=" + partCount + ", partsize=" + bifFilePartSize);
				// The file is rejected when it would need more than 10000 parts, before any
				// multipart upload is started.
				if (partCount > 10000) {
					logger.error("Failure of uploading file to oss: file is too big, srcFile=" + srcFile + ", size=" + fileLength);
					ret = Constants.ERROR_UPLOAD_FILE;
				} else {
					InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(myBucket, destFile, meta);
					InitiateMultipartUploadResult result = ossclient.initiateMultipartUpload(request);
					String uploadId = result.getUploadId();
					// Part numbers are 1-based, and each part gets its own ThreadStatus that the
					// polling loop below reads.
					for (int partIndex = 0; partIndex < partCount; partIndex++) {
						thdStatusArray[partIndex]=new ThreadStatus();
						long startPos = partIndex * bifFilePartSize;
						long curPartSize = (partIndex + 1 == partCount) ? (fileLength - startPos) : bifFilePartSize;
						uploadService.execute(new PartUploader(ossclient, myBucket, destFile, file, startPos, curPartSize, partIndex + 1, uploadId, partETags, this.syncTask,thdStatusArray[partIndex],tempBytes));
					}

					boolean finished=true;
					int unitCount=0;
					long priorTempBytes=0;
					// Polls every 5 seconds until every part reports finished. unitCount goes back
					// to zero whenever tempBytes grows, so only a long run of polls without
					// progress stops the pool. After shutdownNow, the remaining parts are never
					// added, and the size check below fails the upload.
					for(;;){
						finished=true;
						for(int i=0;i<partCount;i++){
							if(!thdStatusArray[i].isFinished()){
								finished=false;
								break;
							}
						}
						if(finished){
							break;
						}

						if(tempBytes.longValue()!=priorTempBytes){
							priorTempBytes=tempBytes.longValue();
							unitCount=0;
						}else{
							if(unitCount>12*60){//连续720次(约一小时)无进度则强制终结
								try {
									uploadService.shutdownNow();
									break;
								}catch (Exception ex){
									uploadService=null;
									logger.error(I2ExceptionUtils.filterExceptionMsg(ex,OssOperator.class.getName()));
									break;
								}
							}
							unitCount++;
						}

						// Also leaves the loop if another upload on the shared pool shut it down.
						if(uploadService.isShutdown() || uploadService.isTerminated()) {
							break;
						}

						TimeUnit.SECONDS.sleep(5);
					}

					// 排序后检查已经上传的块数和拆分的块数是否一致，等于则认为业务层的多线程上传已经完成
					Collections.sort(partETags, new Comparator<PartETag>() {
						public int compare(PartETag p1, PartETag p2) {
							return p1.getPartNumber() - p2.getPartNumber();
						}
					});
					// A part that failed three times still marks itself finished, so a missing
					// ETag is the only sign of failure here.
					if (partETags.size() != partCount) {
						ret = Constants.ERROR_UPLOAD_FILE;
						logger.error("Upload multiparts fail due to some parts are not finished yet for " + file.getPath() + "real part count=" + partETags.size() + ", but expected count=" + partCount);
						if(tempBytes.longValue()>0){
							this.syncTask.getStatus().readBytesAdd(-tempBytes.longValue());
							this.syncTask.getStatus().tranBytesAdd(-tempBytes.longValue());
							tempBytes.set(0);
						}
					} else {
						// Completion needs the part list in ascending part-number order, which is
						// why the list is sorted above.
						CompleteMultipartUploadRequest completeMultipartUploadRequest = new CompleteMultipartUploadRequest(myBucket, destFile, uploadId, partETags);
						CompleteMultipartUploadResult multiResult = ossclient.completeMultipartUpload(completeMultipartUploadRequest);
						String checksum = multiResult.getETag();
						tFile.setChecksum(checksum);
					}
				}
			} else {
				// Below bigFileSize the whole file is sent in one request through a counting
				// stream.
				ins = new DtoInputStream(new FileInputStream(file), this.syncTask.getStatus());
				PutObjectRequest request = new PutObjectRequest(myBucket, destFile, ins, meta);
				PutObjectResult result = ossclient.putObject(request);
				String checksum = result.getETag();
				if (checksum != null) {
					tFile.setChecksum(checksum);
				} else {
					logger.info("upload failed="+tFile.getFilename());
					ret = Constants.ERROR_UPLOAD_FILE;
				}
			}
		} catch (Exception e) {
			// Takes back whatever the single-request stream or the finished parts had added to the
			// counters.
			if (null != ins) {
				this.syncTask.getStatus().readBytesAdd(-ins.getFileReadBytes().longValue());
			}
			if(tempBytes.longValue()>0){
				this.syncTask.getStatus().readBytesAdd(-tempBytes.longValue());
				this.syncTask.getStatus().tranBytesAdd(-tempBytes.longValue());
				tempBytes.set(0);
			}
			logger.error("Failure of uploading file to oss, srcFile=" + srcFile + ", bucket=" + myBucket + ",  destFile=" + destFile);
			logger.error(I2ExceptionUtils.filterExceptionMsg(e,OssOperator.class.getName()));
			ret = Constants.ERROR_UPLOAD_FILE;
		} finally {
			try {
				if (ins != null) {
					ins.close();
				}
			} catch (Exception ignored) {
			}
		}
		return ret;
	}

	/**
	 * Uploads one part of a multipart upload with up to three attempts. Each attempt reopens the
	 * file and skips to startPos. It always sets its ThreadStatus to finished at the end, whether
	 * the part succeeded or not.
	 */
	private static class PartUploader implements Runnable{

		private final File localFile;
		private final long startPos;
		private final long partSize;
		private final int partNumber;
		private final String uploadId;
		private final String key;
		private final String bucketName;
		private final List<PartETag> partETags;
		private final SyncTask syncTask;
		private final OSS ossclient;
		private final ThreadStatus thdStatus;
		private final AtomicLong tempBytes;

		public PartUploader(OSS ossclient, String bucket, String key, File localFile, long startPos, long partSize, int partNumber, String uploadId, List<PartETag> partETags, SyncTask syncTask, ThreadStatus thdStatus,AtomicLong tempBytes){
			this.ossclient=ossclient;
			this.bucketName=bucket;
			this.key=key;
			this.localFile=localFile;
			this.startPos=startPos;
			this.partSize = partSize;
			this.partNumber=partNumber;
			this.uploadId = uploadId;
			this.partETags=partETags;
			this.syncTask=syncTask;
			this.thdStatus=thdStatus;
			this.tempBytes=tempBytes;
		}

		@Override
		public void run() {
			DtoInputStream instream=null;
			int tryCount=0;
			// tryCount goes from 0 to 3 with post-increment, so the body runs at most three times.
			while(tryCount++<3) {
				try {
					instream = new DtoInputStream(new FileInputStream(localFile), this.syncTask.getStatus());
					instream.skip(startPos);
					UploadPartRequest uploadPartRequest = new UploadPartRequest();
					uploadPartRequest.setBucketName(bucketName);
					uploadPartRequest.setKey(key);
					uploadPartRequest.setUploadId(uploadId);
					uploadPartRequest.setInputStream(instream);
					uploadPartRequest.setPartSize(partSize);
					uploadPartRequest.setPartNumber(partNumber);
					UploadPartResult uploadPartResult = ossclient.uploadPart(uploadPartRequest);
					// With compression or encryption enabled, transferred bytes are not added
					// here.
					if (!this.syncTask.getRule().isCompressOrEncryptEnabled()) {
						this.syncTask.getStatus().tranBytesAdd(uploadPartRequest.getPartSize());
					}
					// The list is already synchronized; this block also keeps each add atomic with
					// any other code that locks on it.
					synchronized (partETags) {
						partETags.add(uploadPartResult.getPartETag());
					}
					// Added only after the part's ETag is stored, so tempBytes counts only
					// confirmed parts.
					tempBytes.addAndGet(partSize);
					break;
				} catch (Exception e) {
					// Takes back the bytes this attempt read before the next attempt reads them
					// again.
					if (instream != null) {
						this.syncTask.getStatus().readBytesAdd(-instream.getFileReadBytes().longValue());
					}
					logger.error("Failed to upload partNum=" + partNumber + ", " + I2ExceptionUtils.filterExceptionMsg(e,OssOperator.class.getName()));
					logger.error(I2ExceptionUtils.filterExceptionMsg(e,OssOperator.class.getName()));
				} finally {
					if (instream != null) {
						try {
							instream.close();
							// Set to null so that a failed open in the next attempt does not
							// subtract or close the previous stream again.
							instream = null;
						} catch (IOException e) {
							logger.error(I2ExceptionUtils.filterExceptionMsg(e,OssOperator.class.getName()));
						}
					}
				}
			}
			thdStatus.setFinished(true);
		}
	}

	/**
	 * Restores an object to the local path srcPath, creating its parent directories. srcPath must
	 * contain File.separator; otherwise substring(0, -1) throws, and the method returns
	 * ERROR_DOWNLOAD_FILE like any other failure. Unlike download, bytes are not counted, and a
	 * partial file is kept on failure.
	 */
	public int revertFile(String srcPath, String destPath) {
		int ret = 0;
		String myBucket = "";
		try {
			String[] bucketAndPath = processPathForCloudStorage(destPath);
			myBucket = bucketAndPath[0];
			String downloadPath = bucketAndPath[1];
			File parentDir=new File(srcPath.substring(0,srcPath.lastIndexOf(File.separator)));
			if(!parentDir.exists()){
				parentDir.mkdirs();
			}
			File file = new File(srcPath);
			try (OSSObject ossObject = ossclient.getObject(myBucket, downloadPath); InputStream ins = ossObject.getObjectContent(); OutputStream out = Files.newOutputStream(file.toPath())) {
				byte[] buff = new byte[64 * 1024];
				int len = 0;
				while ((len = ins.read(buff)) != -1) {
					out.write(buff, 0, len);
				}
			}
		} catch (Exception ex) {
			logger.error("Failure of downloading file from S3, bucketName=" + myBucket + ", srcFile=" + srcPath + ", destPath=" + destPath);
			logger.error(I2ExceptionUtils.filterExceptionMsg(ex,OssOperator.class.getName()));
			ret = Constants.ERROR_DOWNLOAD_FILE;
		}
		return ret;
	}

	/**
	 * Downloads an object into destPath, counting bytes on the download task's status, then
	 * applies the dtoattrs metadata as file attributes. Any Throwable, including an error in the
	 * attribute step, makes it delete the partial file and return ERROR_DOWNLOAD_FILE.
	 */
	public int download(String srcPath, String destPath) {
		int ret = 0;
		boolean failed = true;
		String myBucket = "";
		File file=null;
		try {
			String[] bucketAndPath = processPathForCloudStorage(srcPath);
			myBucket = bucketAndPath[0];
			srcPath = bucketAndPath[1];

			file = new File(destPath);
			OSSObject ossObject = ossclient.getObject(myBucket, srcPath);
			try (DtoInputStream ins=new DtoInputStream(ossObject.getObjectContent(),this.downTask.getStatus());
				  OutputStream out=Files.newOutputStream(file.toPath())) {

				byte[] buff = new byte[64 * 1024];
				int len = 0;
				while ((len = ins.read(buff)) != -1) {
					out.write(buff, 0, len);
				}
			}

			ObjectMetadata metaObject=ossObject.getObjectMetadata();
			setFileAttribute(destPath,metaObject.getUserMetadata().get("dtoattrs"));
			// Cleared only after the attributes are applied, so the finally block keeps the file
			// only on full success.
			failed = false;
			ossObject.close();
		} catch (Throwable ex) {
			logger.error("Failure of downloading file from oss, bucketName=" + myBucket + ", srcFile=" + srcPath + ", destPath=" + destPath);
			logger.error(I2ExceptionUtils.filterExceptionMsg(ex,OssOperator.class.getName()));
			ret = Constants.ERROR_DOWNLOAD_FILE;
		} finally {
			if (failed && file != null) {
				file.delete();
			}
		}
		return ret;
	}

	/**
	 * Returns 0 on success or ERROR_DELETE_FILE.
	 */
	public int delete(String destFile) {
		int ret = 0;
		try {
			String[] bucketAndPath = processPathForCloudStorage(destFile);
			String myBucket = bucketAndPath[0];
			destFile = bucketAndPath[1];
			ossclient.deleteObject(new GenericRequest(myBucket, destFile));
		} catch (Exception e) {
			logger.error("Exception of deleting file in oss, destFile=" + destFile);
			logger.error(I2ExceptionUtils.filterExceptionMsg(e,OssOperator.class.getName()));
			ret = Constants.ERROR_DELETE_FILE;
		}
		return ret;
	}

	/**
	 * Returns a DtoFile from the object's metadata, or null on any error. srcMtime is filled from
	 * dtosmt when present; a non-numeric value throws, which leaves the result null.
	 */
	public DtoFile fileGet(String srcPath) {
		DtoFile dtoFile = null;
		String myBucket = "";
		try {
			String[] bucketAndPath = processPathForCloudStorage(srcPath);
			myBucket = bucketAndPath[0];
			srcPath = bucketAndPath[1];
			OSSObject theObject = ossclient.getObject(new GetObjectRequest(myBucket, srcPath));

			if (theObject != null) {
				ObjectMetadata meta = theObject.getObjectMetadata();
				// Only the metadata is needed, so the content stream is dropped without reading
				// the body.
				theObject.forcedClose();
				dtoFile = new DtoFile();
				dtoFile.setFilename(srcPath.substring(srcPath.lastIndexOf("/") + 1));
				dtoFile.setChecksum(meta.getETag());
				dtoFile.setFilesize(meta.getContentLength());
				dtoFile.setMtime(meta.getLastModified().getTime());
				String srcMtime=meta.getUserMetadata().get("dtosmt");
				if (srcMtime != null && srcMtime.length() > 0) {
					dtoFile.setSrcMtime(Long.parseLong(srcMtime));
				}
			}
		} catch (Exception e) {
			logger.error("Failure of get file attribute from oss, bucketName=" + myBucket + ", srcFile=" + srcPath);
			logger.error(I2ExceptionUtils.filterExceptionMsg(e,OssOperator.class.getName()));
		}
		return dtoFile;
	}

	/**
	 * Resets the scan state for a new listing. A non-empty key gets a trailing "/", so the prefix
	 * "a/b" lists only keys under "a/b/" and not "a/bc". Without recursion the "/" delimiter makes
	 * sub-folders come back as common prefixes.
	 */
	public int dirScanStart(String prefix,boolean recursively) {
      dirHasMore=true;
		isRecursive=recursively;
		dirListRequest = new ListObjectsRequest(); //每次use一个新的
		String myDirPath=prefix;
		String[] bucketAndPath = processPathForCloudStorage(myDirPath);
		String myBucket = bucketAndPath[0];
		myDirPath = bucketAndPath[1];
		if(!myDirPath.isEmpty() && !myDirPath.endsWith("/")){
			myDirPath+="/";
		}
		dirListRequest.setBucketName(myBucket);
		dirListRequest.setPrefix(myDirPath);
		dirListRequest.setMaxKeys(MAX_KEYS);
		if(!recursively) {
			dirListRequest.setDelimiter("/");
		}
		return 0;
	}

	public boolean dirHasMore() {
		return dirHasMore;
	}

	/**
	 * Fetches one page of up to MAX_KEYS keys and moves the marker forward for the next call.
	 * Entries are grouped by parent path in a TreeMap, so the returned directories are sorted by
	 * path.
	 */
	public List<DtoDir> dirGet() {
		ObjectListing result = ossclient.listObjects(dirListRequest);
		dirHasMore = result.isTruncated();
		dirListRequest.setMarker(result.getNextMarker());
		List<OSSObjectSummary> summaryList = result.getObjectSummaries();
		Map<String, DtoDir> theMap = new TreeMap<String, DtoDir>();
		if (summaryList.size() > 0) {
			for (OSSObjectSummary summary : summaryList) {
				String key = summary.getKey();
				// The file filter sees paths in the form bucket:/key.
				if(null!=syncTask && syncTask.getRule().filterByFiles(result.getBucketName()+":"+"/"+key)){
					continue;
				}
				String dirPath = getObjectParentPath(result.getBucketName(), key);
				DtoDir downDir = theMap.get(dirPath);
				if (downDir == null) {
					downDir = new DtoDir(dirPath);
					downDir.setFileList(new TreeSet<DtoFile>());
					theMap.put(dirPath, downDir);
				}

				// Keys ending in "/" give an empty name and add no file, but their parent DtoDir
				// entry has already been created.
				String name = key.lastIndexOf("/") < 0 ? key : key.substring(key.lastIndexOf("/") + 1);
				if (name.length() > 0) {
					DtoFile theFile = new DtoFile(name, summary.getSize(), summary.getLastModified().getTime(), summary.getETag());

					//获取用户元数据
					ObjectMetadata metadata=null;
					// This makes one extra metadata request per listed object when either flag is
					// set.
					if(filterArchiveFlag || needGetFileAttr) {
						metadata = ossclient.getObjectMetadata(result.getBucketName(), key);
					}

					if (needGetFileAttr) {
						if(metadata==null){
							throw new NullPointerException();
						}
						String srcMt = metadata.getUserMetadata().get("dtosmt");
						if (srcMt != null && !srcMt.isEmpty()) {
							theFile.setSrcMtime(Long.parseLong(srcMt));
						}
					}

					String archiveStr=null;
					if(filterArchiveFlag && archiveStr==null) {
						if(metadata==null){
							throw new NullPointerException();
						}
						archiveStr = metadata.getUserMetadata().get("archiveAttrs");
					}

					// With the archive filter on, a file is kept only if it has archiveAttrs
					// metadata or an archive file name, and its last-modified time is later than
					// archiveStamp.
					if(filterArchiveFlag && !(filterArchiveFlag &&(StringUtils.isNotBlank(archiveStr) || theFile.isArchiveFileName(name)) && summary.getLastModified().getTime()>archiveStamp)){
						continue;
					}

					if(filterArchiveFlag) {
						theFile.setArchiveStr(archiveStr);
					}
					downDir.getFileList().add(theFile);
					downDir.addBytes(theFile.getFilesize());
				}
			}
		}

		// Only non-recursive scans return common prefixes. A prefix such as "data/logs/" is
		// trimmed to "data/logs" and is recorded as sub-directory "logs" under the parent path of
		// that key.
		if(!isRecursive){
			for (String key:result.getCommonPrefixes()) {
				if (key.endsWith("/")) {
					key = key.substring(0, key.length() - 1);
				}
				String dirPath = getObjectParentPath(result.getBucketName(), key);
				DtoDir downDir = theMap.get(dirPath);
				if (downDir == null) {
					downDir = new DtoDir(dirPath);
					downDir.setSubDirList(new TreeSet<String>());
					theMap.put(dirPath, downDir);
				}else {
					if(downDir.getSubDirList()==null)
						downDir.setSubDirList(new TreeSet<String>());
				}

				String name = key.lastIndexOf("/") < 0 ? key : key.substring(key.lastIndexOf("/") + 1);
				downDir.getSubDirList().add(name);
			}
		}

		List<DtoDir> dtoList = new LinkedList<DtoDir>(theMap.values());
		return dtoList;
	}

	/**
	 * Checks whether the target keeps user metadata. It uploads a test file, copies it onto itself
	 * with a dtosmt value, reads the value back, deletes the test object and compares the two
	 * values. The file name is appended to the key without a separator, so destPath is expected to
	 * end in "/". Returns false on any error.
	 */
	public boolean doesSupportUserMeta(String destPath) {
		String testFileName="i2dtotest.txt";
		String myBucket = "";
		String destFile="";
		try {
			String[] bucketAndPath = processPathForCloudStorage(destPath);
			myBucket = bucketAndPath[0];
			destFile = bucketAndPath[1];
			destFile+=testFileName;

			File testFile=new File(Utils.getTestFile());

			PutObjectRequest request = new PutObjectRequest(myBucket, destFile, testFile);
			PutObjectResult result = ossclient.putObject(request);
			String checksum = result.getETag();
			if (checksum != null) {
				ObjectMetadata meta=ossclient.getObjectMetadata(myBucket, destFile);
				String mtStr=String.valueOf(testFile.lastModified());
				meta.addUserMetadata("dtosmt", mtStr);
				CopyObjectRequest copyRequest = new CopyObjectRequest(myBucket, destFile, myBucket, destFile);
				copyRequest.setNewObjectMetadata(meta);
				ossclient.copyObject(copyRequest);

				meta=ossclient.getObjectMetadata(myBucket, destFile);
				delete(destPath+testFileName);
				if(!mtStr.equals(meta.getUserMetadata().get("dtosmt"))){
					return false;
				}
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			logger.error("Failure of test doesSupportUserMeta for Oss, bucketName=" + myBucket + ", srcFile=" + destFile);
			logger.error(I2ExceptionUtils.filterExceptionMsg(e,OssOperator.class.getName()));
			return false;
		}
	}

	/**
	 * Returns the first bucket, in sorted order, where a test object can be both written and
	 * deleted, or "" if there is none. Failures are logged and the next bucket is tried.
	 */
	public String getSupportBucket(){
		Set<String> buckets=this.listBuckets();
		String testFileName="test/i2dtotest.txt";
		File testFile=new File(Utils.getTestFile());
		for(String bucket:buckets){
			try {
				PutObjectRequest request = new PutObjectRequest(bucket, testFileName, testFile);
				 ossclient.putObject(request);
				 ossclient.deleteObject(bucket,testFileName);
				return bucket;
			}catch(Exception ex){
				logger.error("Failure of test doesSupportUserMeta for s3, bucketName=" + bucket + ", srcFile=" + testFileName);
				logger.error(I2ExceptionUtils.filterExceptionMsg(ex,OssOperator.class.getName()));
			}
		}
		return "";
	}

	/**
	 * Any error is reported as "does not exist".
	 */
	public boolean doesObjectExist(String destPath) {
		String myBucket = "";
		String destFile = "";
		try {
			String[] bucketAndPath = processPathForCloudStorage(destPath);
			myBucket = bucketAndPath[0];
			destFile = bucketAndPath[1];
			return ossclient.doesObjectExist(myBucket, destFile);
		} catch (Exception e) {
			logger.error("Failure of doesObjectExist, bucketName=" + myBucket + ", srcFile=" + destFile);
			logger.error(I2ExceptionUtils.filterExceptionMsg(e,OssOperator.class.getName()));
			return false;
		}
	}

	/**
	 * Adds the files from one page of up to 1000 keys directly under the prefix to map, keyed by
	 * name; a later entry with the same name replaces an earlier one. Sub-directories are not
	 * added. dtosmt is read only when needGetFileAttr is set, with one metadata request per file.
	 */
	@Override
	public void getFileListByMarker(Map<String,DtoFile> map, String bucket, String prefix, String mark){
		ObjectListing result= ossclient.listObjects(new ListObjectsRequest(bucket, prefix,mark,"/",1000));
		List<OSSObjectSummary> summaryList=result.getObjectSummaries();
		if (summaryList.size() > 0) {
			for (OSSObjectSummary summary : summaryList) {
				String key=summary.getKey();
				String name=key.lastIndexOf("/")<0?key:key.substring(key.lastIndexOf("/")+1);
				if(name.length()>0) {
					DtoFile theFile = new DtoFile(name,summary.getSize(),summary.getLastModified().getTime(),summary.getETag());
					if(needGetFileAttr){
						ObjectMetadata metadata=ossclient.getObjectMetadata(result.getBucketName(), key);
						String srcMt=metadata.getUserMetadata().get("dtosmt");
						if(srcMt!=null && !srcMt.isEmpty()){
							theFile.setSrcMtime(Long.parseLong(srcMt));
						}
					}
					map.put(name,theFile);
				}
			}
		}
		return;
	}

	@Override
	public DtoDir getFileListByPage(String bucket, String prefix, String marker){
		String dirPath=bucket+":"+prefix;
		prefix=prefix.substring(1);

		DtoDir downDir = new DtoDir(dirPath);
		downDir.setSubDirList(new TreeSet<String>());
		downDir.setFileList(new TreeSet<DtoFile>());
		try {
			//从Object中获取分页获取对象
			listObjects = ossclient.listObjects(new ListObjectsRequest(bucket, prefix, marker, "/", 1000));
			List<OSSObjectSummary> summaryList = listObjects.getObjectSummaries();
			for (OSSObjectSummary summary : summaryList) {
				String key = summary.getKey();
				String name = key.lastIndexOf("/") < 0 ? key : key.substring(key.lastIndexOf("/") + 1);

				if (name.length() > 0) {
					DtoFile theFile = new DtoFile(name,summary.getSize(),summary.getLastModified().getTime()/1000,summary.getETag());
					downDir.getFileList().add(theFile);
				}
			}
			for (String key : listObjects.getCommonPrefixes()) {
				// Skips a common prefix equal to the requested prefix, so the directory does not
				// list itself.
				if (key.equals(listObjects.getPrefix()))
					continue;

				if (key.endsWith("/")) {
					key = key.substring(0, key.length() - 1);
				}
				String name = key.lastIndexOf("/") < 0 ? key : key.substring(key.lastIndexOf("/") + 1);

				// set is directory
				DtoFile dirFile = new DtoFile();
				dirFile.setFilename(name);
				dirFile.setDir(true);
				downDir.getFileList().add(dirFile);
			}
		} catch (Exception ex) {
			logger.error("get file list by page fail,bucket:" + bucket + ",prefix:" + prefix + ",marker:" + marker);
			logger.error(I2ExceptionUtils.filterExceptionMsg(ex,OssOperator.class.getName()));
		}
		return downDir;
	}

	@Override
	public String getNextMarker() {
		return listObjects.getNextMarker();
	}

	@Override
	public int deleteBackupData(String suffix, String bucketName) {
		int ret = 0;
		try {
			ossclient.deleteObject(bucketName, suffix);
		} catch (Exception e) {
			logger.error("Exception of deleting file in oss, destFile=" + suffix);
			logger.error(I2ExceptionUtils.filterExceptionMsg(e,OssOperator.class.getName()));
			ret = Constants.ERROR_DELETE_FILE;
		}
		return ret;
	}

	@Override
	public int backUpFile(DtoFile tFile){
		int ret=0;
		String destFile = tFile.getDstPath();
		String[] sources = processPathForCloudStorage(destFile);
		String backPath = tFile.getBackupPath(destFile);
		String[] dests = backPath.split(":");
		try {
			CopyObjectRequest copyRequest = new CopyObjectRequest(sources[0], sources[1], sources[0], dests[1].substring(1));
			ossclient.copyObject(copyRequest);
		} catch (Exception ex) {
			logger.error("Failure of copy file to oss, srcFile=" + tFile.getFilename() + ", bucket=" + sources[0] + ",  destFile=" + sources[1]);
			logger.error(I2ExceptionUtils.filterExceptionMsg(ex, OssOperator.class.getName()));
			ret = -1;
			try (OSSObject ossObject = ossclient.getObject(new GetObjectRequest(sources[0], sources[1])); InputStream inputStream = ossObject.getObjectContent()) {
				ObjectMetadata ossObjectObjectMetadata = ossObject.getObjectMetadata();
				ObjectMetadata objectMetadata = new ObjectMetadata();
				objectMetadata.setContentLength(ossObjectObjectMetadata.getContentLength());
				objectMetadata.setContentType(ossObjectObjectMetadata.getContentType());
				objectMetadata.setUserMetadata(ossObjectObjectMetadata.getUserMetadata());
				PutObjectRequest request = new PutObjectRequest(sources[0], dests[1].substring(1), inputStream, objectMetadata);
				ossclient.putObject(request);
				ret = 0;
			} catch (Exception ex1) {
				logger.error("Failure of copy file to oss, srcFile=" + tFile.getFilename() + ", bucket=" + sources[0] + ",  destFile=" + sources[1]);
				logger.error(I2ExceptionUtils.filterExceptionMsg(ex1, OssOperator.class.getName()));
				ret = -1;
			}
		}
		return ret;
	}

	@Override
	public void closeClient() {
		ossclient.shutdown();
	}

	/**
	 * Returns true when at least one object or common prefix exists under the key used as the
	 * prefix. No trailing "/" is added, so "a/b" also matches "a/bc". Errors are logged and
	 * reported as true.
	 */
	public boolean doesDirExistObj(String path) {
		try {
			String[] bucketAndKey = processPathForCloudStorage(path);
			String bucket = bucketAndKey[0];
			String prefix = bucketAndKey[1];
			ListObjectsRequest request = new ListObjectsRequest();
			request.setBucketName(bucket);
			request.setPrefix(prefix);
			request.setDelimiter("/");
			ObjectListing objListing = ossclient.listObjects(request);
			List<OSSObjectSummary> objs = objListing.getObjectSummaries();
			List<String> dirs = objListing.getCommonPrefixes();
			if ((null != objs && objs.size() > 0)
					|| (null != dirs && dirs.size() > 0)) {
				return true;
			}
			return false;
		} catch (Exception ex) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(ex, OssOperator.class.getName()));
			return true;
		}
	}

	/**
	 * Returns only the size and ETag of the object, or null when the object cannot be read; the
	 * error is logged as a warning.
	 */
	public DtoFile getFileInfo(String file) {
		DtoFile theFile = null;
		try {
			String[] bucketAndPath = processPathForCloudStorage(file);
			String bucket = bucketAndPath[0];
			String key = bucketAndPath[1];
			OSSObject s3Object = ossclient.getObject(new GetObjectRequest(bucket, key));
			if (null == s3Object)
				return theFile;
			ObjectMetadata meta = s3Object.getObjectMetadata();
			theFile = new DtoFile();
			theFile.setFilesize(meta.getContentLength());
			theFile.setChecksum(meta.getETag());
			s3Object.close();
		} catch (Exception e) {
			logger.warn(file + ":" + e.getLocalizedMessage());
		}
		return theFile;
	}
}
