/*
 * Moves files between local disk and an OBS object store, and from one store to another, as a
 * DataOperator backend. Every other method relies on the ObsClient that init builds. Paths arrive
 * in a combined bucket-and-key form that processPathForCloudStorage splits into bucket and key.
 * Uploads and downloads read through counting streams so the task's byte totals stay right, and a
 * failed transfer subtracts the bytes it had read. Large local files go up as parallel parts run
 * by PartUploader. Directory scans page through listings with dirScanStart, then dirHasMore and
 * dirGet in a loop, sharing listing state kept in fields. Cold-class objects get their restore
 * state checked before being read, and bucket lifecycle and cold-access settings are managed here
 * too.
 */
package com.i2.dto.sync;

import com.i2.dto.Constants;
import com.i2.dto.io.DtoInputStream;
import com.i2.dto.io.DtoInputStreamException;
import com.i2.dto.io.DtoO2OInputStream;
import com.i2.dto.model.BucketMessage;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dto.model.ObjectDescriptor;
import com.i2.dto.model.ThreadStatus;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SystemConfig;
import com.i2.util.Utils;
import com.obs.services.ObsClient;
import com.obs.services.ObsConfiguration;
import com.obs.services.exception.ObsException;
import com.obs.services.model.BaseBucketRequest;
import com.obs.services.model.BucketDirectColdAccess;
import com.obs.services.model.BucketMetadataInfoRequest;
import com.obs.services.model.BucketMetadataInfoResult;
import com.obs.services.model.BucketStorageInfo;
import com.obs.services.model.BucketStoragePolicyConfiguration;
import com.obs.services.model.CompleteMultipartUploadRequest;
import com.obs.services.model.CompleteMultipartUploadResult;
import com.obs.services.model.CopyObjectRequest;
import com.obs.services.model.DeleteObjectRequest;
import com.obs.services.model.DownloadFileRequest;
import com.obs.services.model.GetObjectMetadataRequest;
import com.obs.services.model.GetObjectRequest;
import com.obs.services.model.InitiateMultipartUploadRequest;
import com.obs.services.model.InitiateMultipartUploadResult;
import com.obs.services.model.LifecycleConfiguration;
import com.obs.services.model.ListBucketsRequest;
import com.obs.services.model.ListObjectsRequest;
import com.obs.services.model.ObjectListing;
import com.obs.services.model.ObjectMetadata;
import com.obs.services.model.ObsBucket;
import com.obs.services.model.ObsObject;
import com.obs.services.model.PartEtag;
import com.obs.services.model.PutObjectRequest;
import com.obs.services.model.PutObjectResult;
import com.obs.services.model.RestoreObjectRequest;
import com.obs.services.model.RestoreObjectsRequest;
import com.obs.services.model.RestoreTierEnum;
import com.obs.services.model.RuleStatusEnum;
import com.obs.services.model.SetObjectMetadataRequest;
import com.obs.services.model.StorageClassEnum;
import com.obs.services.model.UploadPartRequest;
import com.obs.services.model.UploadPartResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObsOperator extends DataOperator {

	private static final Logger logger = LogManager
			.getLogger(ObsOperator.class.getName());
	/**
	 * Compared with DtoFile's storage class string in getFileListByPage; it equals the name() of
	 * StorageClassEnum.COLD.
	 */
	private static final String COLD = "COLD";
	/**
	 * Built by init; every other method dereferences it, so init must run first.
	 */
	ObsClient obsClient = null;

	/**
	 * Set true by dirScanStart and cleared by dirGet once the last listing page has been returned.
	 */
	private boolean dirHasMore = true;
	/**
	 * Maximum number of keys asked for in each listing call.
	 */
	private final int MAX_KEY = 1000;

	/**
	 * Current listing page, shared by several methods. dirGet reads it and replaces it with the
	 * next page, getFileListByPage overwrites it, and getNextMarker reads its marker. The marker
	 * therefore reflects whichever of those methods ran last.
	 */
	private ObjectListing listObjects = null;
	/**
	 * Kept between dirGet calls so its marker can be advanced page by page; set to null once the
	 * listing is exhausted.
	 */
	ListObjectsRequest listObjectsRequest = null;

	@Override
	public void init(Map<String, String> configMap) {
		ObsConfiguration config = new ObsConfiguration();
		config.setEndPoint(configMap.get("endpoint"));
		boolean validate = true;
		// An empty ssl_verify keeps certificate validation on. Otherwise Boolean.parseBoolean
		// keeps it on only for "true" in any letter case; any other text turns it off.
		if(!SystemConfig.getInstance().getConfigByKey("ssl_verify").isEmpty()){
			validate = Boolean.parseBoolean(SystemConfig.getInstance().getConfigByKey("ssl_verify"));
		}
		config.setValidateCertificate(validate);
		obsClient = new ObsClient(configMap.get("accesskey"),
				configMap.get("secretkey"), config);
		// initCommon runs after the client exists, so shared setup can rely on it.
		initCommon(configMap);
	}

	@Override
	public List<BucketMessage> listBucketsMessage() {
		// Stays null when the account has no buckets, so callers get null rather than an empty
		// list.
		List<BucketMessage> buckets = null;
		ListBucketsRequest request = new ListBucketsRequest();
		request.setQueryLocation(true);
		List<ObsBucket> lists = obsClient.listBuckets(request);
		if(null == lists || lists.size() < 1) {
			return buckets;
		}

		buckets = new ArrayList<>();
		for (ObsBucket bucket : lists) {
			BucketMessage bucketMessage = new BucketMessage();
			// The colon suffix gives each bucket name the same "bucket:" form that
			// getFileListByPage builds for directory paths.
			bucketMessage.setName(bucket.getBucketName() + ":");
			// This default stays in place when the metadata lookup below throws.
			bucketMessage.setStorageClass("STANDARD");
			BucketStorageInfo storageInfo = null;
			BucketMetadataInfoResult result = null;
			// Both lookups share one try block, so a metadata failure also skips the storage-info
			// call, and the size then falls back to 0.
			try {
				BucketMetadataInfoRequest metaReq = new BucketMetadataInfoRequest(bucket.getBucketName());
				result = obsClient.getBucketMetadata(metaReq);
				bucketMessage.setStorageClass(result.getBucketStorageClass().getCode());
				BaseBucketRequest req = new BaseBucketRequest(bucket.getBucketName());
				storageInfo = obsClient.getBucketStorageInfo(req);
			} catch (Exception ex) {
				logger.error(I2ExceptionUtils.filterExceptionMsg(ex, ObsOperator.class.getName()));
			}
			bucketMessage.setSize(null != storageInfo ? storageInfo.getSize() : 0L);
			// Creation time is stored in seconds, not milliseconds.
			bucketMessage.setCtime(bucket.getCreationDate().getTime()/1000);
			bucketMessage.setDir(true);
			buckets.add(bucketMessage);
		}
		return buckets;
	}

	@Override
	public Set<String> listBuckets() {
		// Returns bare bucket names without the colon suffix that listBucketsMessage adds.
		ListBucketsRequest request = new ListBucketsRequest();
		request.setQueryLocation(true);
		List<ObsBucket> lists = obsClient.listBuckets(request);
		Set<String> buckets = new HashSet<>();
		for (ObsBucket bucket : lists) {
			buckets.add(bucket.getBucketName());
		}
		return buckets;
	}

	@Override
	public ObjectDescriptor getSourceDescriptor(String dirPath, DtoFile tFile) {
		String fullPath = "";
		// Joins the directory and the file name with exactly one slash: both "dir" and "dir/" with
		// "a.txt" give "dir/a.txt".
		if (!dirPath.endsWith("/")) {
			fullPath = dirPath + "/" + tFile.getFilename();
		} else {
			fullPath = dirPath + tFile.getFilename();
		}
		String[] bucketAndPath = processPathForCloudStorage(fullPath);
		String myBucket = bucketAndPath[0];
		String fileKey = bucketAndPath[1];
		ObsObject obj = obsClient.getObject(myBucket, fileKey);
		// add retry
		if (null == obj) {
			obj = obsClient.getObject(myBucket, fileKey);
		}
		ObjectMetadata meta = obj.getMetadata();

		ObjectDescriptor descriptor = new ObjectDescriptor();
		// The content is wrapped so each read counts against the sync task's status. upload closes
		// this stream and, on failure, subtracts its read bytes.
		descriptor.setIns(new DtoO2OInputStream(obj.getObjectContent(), this, syncTask.getStatus()));
		DtoFile theFile = new DtoFile();
		theFile.setFilesize(meta.getContentLength());
		// The surrounding quote characters are stripped from the ETag so it can be compared with
		// plain hexadecimal checksums.
		theFile.setChecksum(removeStrSymbol(meta.getEtag()));
		descriptor.setContentType(meta.getContentType());
		descriptor.setDtoFile(theFile);
		descriptor.setOperator(this);
		return descriptor;
	}

	@Override
	public int upload(ObjectDescriptor descriptor, String dirPath, DtoFile tFile) {

		// Copies an object opened by getSourceDescriptor to the destination store and returns 0 or
		// Constants.ERROR_UPLOAD_FILE. On success tFile's destination path becomes the bare key
		// and its checksum becomes the new ETag.
		int ret = 0;

		String srcFile = tFile.getFullPathForObjectStorage(dirPath);

		String destFile = tFile.getDstPath();

		String myBucket = "";
		DtoO2OInputStream dataStream = null;
		try {
			String[] bucketAndPath = processPathForCloudStorage(destFile);
			myBucket = bucketAndPath[0];
			destFile = bucketAndPath[1];
			ObjectMetadata metaObject = new ObjectMetadata();
			// The size comes from the source descriptor, so the put knows the length before
			// streaming begins.
			metaObject.setContentLength(descriptor.getDtoFile().getFilesize());
			metaObject.setContentType(descriptor.getContentType());
			dataStream = descriptor.getIns();
			PutObjectRequest request = new PutObjectRequest(myBucket, destFile);
			request.setInput(dataStream);
			request.setMetadata(metaObject);
			PutObjectResult result = obsClient.putObject(request);
			String checksum = result.getEtag();
			// The checksums are compared only in strict mode and only when both are exactly 32
			// characters long. The target ETag is lowercased first. A mismatch throws, and the
			// generic catch turns it into an upload error.
			if (syncTask.getRule().isStrictCompare() && checksum != null
					&& descriptor.getDtoFile().getChecksum() != null
					&& checksum.length() == 32
					&& descriptor.getDtoFile().getChecksum().length() == 32) {
				checksum = checksum.toLowerCase();
				if (!checksum.equals(descriptor.getDtoFile().getChecksum())) {
					throw new RuntimeException("File checksum is diff, src="
							+ descriptor.getDtoFile().getChecksum() + ", target="
							+ checksum);
				}
			}

			if (checksum != null) {
				tFile.setDstPath(destFile);
				tFile.setChecksum(checksum);
			} else
				ret = Constants.ERROR_UPLOAD_FILE;

			// The metadata step runs only after a successful put. A failure there is just logged
			// and ret stays 0, because the object itself is already written.
			if (ret == 0) {
				// 设置用户自定义属性dtosmt
				try {
					ObjectMetadata meta = obsClient.getObjectMetadata(myBucket, destFile);
					// 仅当源或目标的校验值不是32位MD5时，才再次设置文件属性
					if (descriptor.getDtoFile()
							.getChecksum() == null
							|| descriptor.getDtoFile()
							.getChecksum().length() != 32
							|| meta.getEtag() == null
							|| removeStrSymbol(meta.getEtag()).length() != 32
							) {
						SetObjectMetadataRequest metaReq = new SetObjectMetadataRequest();
						metaReq.setBucketName(myBucket);
						metaReq.setObjectKey(destFile);
						metaReq.addUserMetadata("dtosmt",
								String.valueOf(tFile.getMtime()));

						obsClient.setObjectMetadata(metaReq);
					}
				} catch (Exception ex2) {
					logger.error(
							"Upload succeeds, but failed to upload user defined attr dtosmt for:"
									+ destFile);
				}
			}
		} catch (DtoInputStreamException e) {
			// Both catch blocks take this stream's read bytes back out of the task's read total,
			// so a failed transfer adds nothing to it.
			if (null != dataStream) {
				syncTask.getStatus().readBytesAdd(
						-dataStream.getFileReadBytes().longValue());
			}
			logger.error("Abort uploading file to obs, srcFile=" + srcFile
					+ ", bucket=" + myBucket + ",  destFile=" + destFile);
			// A DtoInputStreamException is reported as an abort, without the filtered stack detail
			// logged for other failures.
			ret = Constants.ERROR_UPLOAD_FILE;
		} catch (Exception e) {
			if (null != dataStream) {
				syncTask.getStatus().readBytesAdd(
						-dataStream.getFileReadBytes().longValue());
			}
			logger.error("Failure of uploading file to obs, srcFile=" + srcFile
					+ ", bucket=" + myBucket + ",  destFile=" + destFile);
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, ObsOperator.class.getName()));
			ret = Constants.ERROR_UPLOAD_FILE;
		} finally {
			try {
				// The stream is closed on every path; errors from closing are ignored.
				if (dataStream != null) {
					dataStream.close();
					dataStream = null;
				}
			} catch (Exception ex) {
				;
			}
		}
		return ret;
	}

	@Override
	public int upload(String dirPath, DtoFile tFile) {

		int ret = 0;

		// Uploads a local file under tFile's destination path and returns 0 or
		// Constants.ERROR_UPLOAD_FILE, storing the resulting ETag in tFile on success.
		String srcFile = tFile.getFullPath(dirPath);
		String destFile = tFile.getDstPath();

		String myBucket = "";
		DtoInputStream ins = null;
		try {
			File file = new File(srcFile);

			long fileLength = file.length();


			String[] bucketAndPath = processPathForCloudStorage(destFile);
			myBucket = bucketAndPath[0];
			destFile = bucketAndPath[1];
			// probeContentType may return null or blank, and the generic binary type is used then.
			String contentType = Files.probeContentType(file.toPath());
			if (StringUtils.isBlank(contentType)) {
				contentType = "application/octet-stream";
			}

			ObjectMetadata meta = new ObjectMetadata();

			// dtosmt carries the source modification time. fileGet, dirGet and getFileListByMarker
			// read it back into srcMtime.
			meta.addUserMetadata("dtosmt",
					String.valueOf(tFile.getMtime()));

			meta.setContentLength(fileLength);
			meta.setContentType(contentType);

			if(isAttrSync()){
				meta.addUserMetadata("dtoattrs", getFileAttribute(srcFile));
			}
			if(tFile.isArchiveFlag() && syncTask.getRule().isTargetSupportUserMeta()){
				meta.addUserMetadata("archiveAttrs", getArchiveStr(dirPath, tFile));
			}
			// Files at or above bigFileSize take the multipart path. The worker pool is created
			// lazily the first time such a file appears.
			if (fileLength >= bigFileSize) {
				if (uploadService == null) {
					initUploadThreadPool();
				}
				List<PartEtag> partETags = Collections.synchronizedList(new ArrayList<PartEtag>());
				// Ceiling division. With a file length of 250 and a part size of 100, the quotient
				// is 2 and the remainder is 50, so there are 3 parts and the last holds 50 bytes.
				int partCount = (int) (fileLength / bifFilePartSize);
				if (fileLength % bifFilePartSize != 0) {
					partCount++;
				}

				ThreadStatus[] thdStatusArray = new ThreadStatus[partCount];

				logger.info("Big File=" + file.getPath() + ", length="
						+ fileLength + ", threads="
						+ syncTask.getRule().getTranThreadNum() + ", part count="
						+ partCount + ", partsize=" + bifFilePartSize);
				// A file needing more than 10000 parts is rejected before the multipart upload is
				// initiated, so no upload id is created for it.
				if (partCount > 10000) {
					logger.error("Failure of uploading file to S3: file is too big, srcFile="
							+ srcFile + ", size=" + fileLength);
					ret = Constants.ERROR_UPLOAD_FILE;
					return ret;
				}

				InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(
						myBucket, destFile);
				// Metadata is attached at initiation, so the assembled object carries dtosmt and
				// the other user attributes.
				request.setMetadata(meta);
				InitiateMultipartUploadResult result = obsClient
						.initiateMultipartUpload(request);
				String uploadId = result.getUploadId();

				int partIndex = 0;
				// Part numbers passed to the uploaders are 1-based (partIndex + 1), while status
				// slots are 0-based. Each task gets its own ThreadStatus.
				for (; partIndex < partCount; partIndex++) {
					thdStatusArray[partIndex] = new ThreadStatus();

					// With a part size of 100, index 2 starts at byte 200. Only the last part
					// takes the remaining length.
					long startPos = partIndex * bifFilePartSize;
					long curPartSize = (partIndex + 1 == partCount) ? (fileLength - startPos)
							: bifFilePartSize;
					uploadService
					.execute(new PartUploader(obsClient, myBucket,
							destFile, file, startPos, curPartSize,
							partIndex + 1, uploadId, partETags, syncTask,
							thdStatusArray[partIndex]));
				}

				// 等待所有线程结束
				boolean finished = true;
				// Polls every five seconds until every slot reports finished. PartUploader marks
				// its slot finished even when all its attempts fail, so this loop ends either way,
				// and failures show up as missing ETags.
				while (true) {
					finished = true;
					for (int i = 0; i < partCount; i++) {
						if (!thdStatusArray[i].isFinished()) {
							finished = false;
							break;
						}
					}

					if (finished) {
						break;
					}
					TimeUnit.SECONDS.sleep(5);
				}

				// Parts finish in any order, and completing the upload needs the list in ascending
				// part-number order.
				Collections.sort(partETags, new Comparator<PartEtag>() {
					@Override
					public int compare(PartEtag p1, PartEtag p2) {
						return (p1.getPartNumber().intValue() - p2
								.getPartNumber().intValue());
					}
				});

				// Fewer ETags than parts means some uploaders gave up after their attempts.
				if (partETags.size() < partCount) {
					logger.info("Finished part count=" + partETags.size()
							+ ", unfinished=" + (partCount - partETags.size()));

					// Indexed by part number with slot 0 unused, so a zero marks a missing part.
					// For 3 parts with ETags for parts 1 and 3, the array becomes [0,1,0,3] and
					// only part 2 is sent again.
					int[] partNumArray = new int[partCount + 1];
					for (int i = 1; i <= partCount; i++) {
						partNumArray[i] = 0;
					}

					Iterator<PartEtag> iter = partETags.iterator();
					while (iter.hasNext()) {
						PartEtag eTag = iter.next();
						partNumArray[eTag.getPartNumber().intValue()] = eTag
								.getPartNumber().intValue();
					}

					for (int i = 1; i <= partCount; i++) {
						long startPos = (i - 1) * bifFilePartSize;
						long curPartSize = (i == partCount) ? (fileLength - startPos)
								: bifFilePartSize;

						if (partNumArray[i] == 0) {
							logger.info("Reupload part=" + i);
							// 分段号从1开始，状态数组下标从0开始
							thdStatusArray[i - 1].setFinished(false);
							uploadService.execute(new PartUploader(obsClient,
									myBucket, destFile, file, startPos,
									curPartSize, i, uploadId, partETags,
									syncTask, thdStatusArray[i - 1]));
						}
					}

					// 上传失败的再等待一次
					while (true) {
						// This is the only retry round; parts still missing after it make the
						// whole upload fail below.
						finished = true;
						for (int i = 0; i < partCount; i++) {
							if (!thdStatusArray[i].isFinished()) {
								finished = false;
								break;
							}
						}

						if (finished) {
							break;
						}

						TimeUnit.SECONDS.sleep(5);
					}

					// 等待完成再重新排序一次
					Collections.sort(partETags, new Comparator<PartEtag>() {
						@Override
						public int compare(PartEtag p1, PartEtag p2) {
							return (p1.getPartNumber().intValue() - p2
									.getPartNumber().intValue());
						}
					});
				}

				// The multipart upload is completed only when every part has an ETag; otherwise
				// the method returns an error.
				if (partETags.size() == partCount) {
					CompleteMultipartUploadRequest req = new CompleteMultipartUploadRequest(
							myBucket, destFile, uploadId, partETags);
					CompleteMultipartUploadResult r = obsClient
							.completeMultipartUpload(req);
					String checksum = r.getEtag();
					// The checksum is the ETag returned by the completion call, stored as
					// returned.
					tFile.setChecksum(checksum);
				} else {
					ret = Constants.ERROR_UPLOAD_FILE;
					logger.error("Upload multiparts fail due to some parts are not finished yet for "
							+ file.getPath()
							+ "real part count="
							+ partETags.size()
							+ ", but expected count="
							+ partCount);
				}
			} else {
				// The small-file path counts bytes through this stream. The multipart path counts
				// inside each PartUploader, so ins stays null there.
				ins = new DtoInputStream(new FileInputStream(file), syncTask.getStatus());
				PutObjectRequest request = new PutObjectRequest(myBucket, destFile);
				request.setMetadata(meta);
				request.setInput(ins);
				PutObjectResult result = obsClient.putObject(request);
				String checksum = result.getEtag();
				if (checksum != null) {
					tFile.setChecksum(checksum);
				} else
					ret = Constants.ERROR_UPLOAD_FILE;
			}

		} catch (Exception e) {
			// Bytes read by the failed single put are subtracted so the task's read total stays
			// accurate.
			if (null != ins) {
				syncTask.getStatus().readBytesAdd(
						-ins.getFileReadBytes().longValue());
			}
			logger.error("Failure of uploading file to S3, srcFile=" + srcFile
					+ ", bucket=" + myBucket + ",  destFile=" + destFile);
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, ObsOperator.class.getName()));

			ret = Constants.ERROR_UPLOAD_FILE;
		} finally {
			try {
				if (ins != null) {
					ins.close();
				}
			} catch (Exception ex) {
				;
			}
		}
		return ret;
	}

	// obs分段上传方式，负责上传某个段
	private static class PartUploader implements Runnable {
		/**
		 * One uploader sends one byte range of the local file, from startPos for partSize bytes,
		 * as part partNumber of the multipart upload identified by uploadId.
		 */
		private final File localFile;

		private final long startPos;

		private final long partSize;

		private final int partNumber;

		private final String uploadId;

		private final String key;

		private final String bucketName;

		/**
		 * Shared by every uploader of the same file and by upload, which counts and sorts it.
		 * Additions are synchronized on the list itself.
		 */
		private final List<PartEtag> partETags;

		private final SyncTask syncTask;
		private final ObsClient obsClient;

		/**
		 * Slot in upload's status array. It is set finished when run ends, whether or not the part
		 * succeeded.
		 */
		private final ThreadStatus thdStatus;

		public PartUploader(ObsClient obsClient, String bucket, String key,
				File localFile, long startPos, long partSize, int partNumber,
				String uploadId, List<PartEtag> partETags, SyncTask syncTask,
				ThreadStatus thdStatus) {
			super();
			this.obsClient = obsClient;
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
		}

		@Override
		public void run() {
			// Makes up to three attempts. Each attempt opens a fresh stream at the file's start
			// and skips to startPos, so a failed attempt resends its whole range.
			InputStream instream = null;

			int tryCount = 0;

			while (tryCount++ < 3) {
				try {
					instream = new DtoInputStream(new FileInputStream(localFile), syncTask.getStatus());
					// 跳到本分段的起始位置
					instream.skip(startPos);

					UploadPartRequest uploadPartRequest = new UploadPartRequest(
							bucketName, key);
					uploadPartRequest.setUploadId(uploadId);
					uploadPartRequest.setInput(instream);
					uploadPartRequest.setPartSize(partSize);
					uploadPartRequest.setPartNumber(partNumber);

					UploadPartResult uploadPartResult = obsClient
							.uploadPart(uploadPartRequest);

					// 未开启压缩和加密时，在上传时更新文件流量
					if(!syncTask.getRule().isCompressOrEncryptEnabled()){
						syncTask.getStatus().tranBytesAdd(uploadPartRequest.getPartSize());
					}
					// The ETag is recorded only after the part has uploaded, so the number of
					// entries equals the number of successful parts.
					synchronized (partETags) {
						partETags.add(new PartEtag(uploadPartResult.getEtag(),
								Integer.valueOf(partNumber)));
					}
				} catch (Exception e) {
					// A failed attempt's read bytes are subtracted so retries do not count the
					// same range twice.
					if (instream != null) {
						syncTask.getStatus().readBytesAdd(-((DtoInputStream)instream).getFileReadBytes().longValue());
					}
					logger.error("Failed to upload partNum=" + partNumber + ", "
							+ I2ExceptionUtils.filterExceptionMsg(e, ObsOperator.class.getName()));
					// continue skips the break and starts the next attempt; the finally block
					// still closes this attempt's stream.
					continue;
				} finally {
					try {
						if (instream != null) {
							instream.close();
							instream = null;
						}
					} catch (IOException e) {
						logger.error(I2ExceptionUtils.filterExceptionMsg(e, ObsOperator.class.getName()));
					}
				}
				break;
			}

			// Set even after three failed attempts; upload detects the missing part from the ETag
			// count.
			thdStatus.setFinished(true);
		}
	}

	private String removeStrSymbol(String etag) {
		// Drops the first and last characters, so "\"abc\"" becomes "abc". The input must be at
		// least two characters long.
		return etag.substring(1, etag.length() - 1);
	}

	@Override
	public boolean doesDirExistObj(String path) {
		// With the "/" delimiter, the path counts as existing when the listing returns any object
		// or common prefix. Prefix matching is raw, so "d" also matches a key like "dx.txt".
		try {
			String[] bucketAndKey = processPathForCloudStorage(path);
			String bucket = bucketAndKey[0];
			String prefix = bucketAndKey[1];
			ListObjectsRequest request = new ListObjectsRequest(bucket);
			request.setPrefix(prefix);
			request.setDelimiter("/");
			ObjectListing lists = obsClient.listObjects(request);
			List<ObsObject> obs = lists.getObjects();
			List<String> dirs = lists.getCommonPrefixes();
			return ((null != obs && obs.size() > 0)
					|| (null != dirs && dirs.size() > 0));
		} catch (Exception e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, ObsOperator.class.getName()));
		}
		// When an exception is logged, the method reports true.
		return true;
	}

	@Override
	public DtoFile getFileInfo(String file) {
		// Returns null when the metadata lookup fails. Unlike fileGet, the ETag is kept with its
		// quote characters.
		DtoFile theFile = null;
		try {
			String[] bucketAndPath = processPathForCloudStorage(file);
			String bucket = bucketAndPath[0];
			String key = bucketAndPath[1];
			ObjectMetadata meta = obsClient.getObjectMetadata(bucket, key);
			theFile = new DtoFile();
			theFile.setFilesize(meta.getContentLength());
			theFile.setChecksum(meta.getEtag());
		} catch (Exception e) {
			logger.warn(file + ":" + e.getLocalizedMessage());

		}

		return theFile;
	}

	private boolean restoreComplete(String bucket, String key) {
		// Requests the single byte at offset 0. Success means the object's data can be read, and
		// any exception yields false. fileGet and dirGet use this to decide whether a cold object
		// can be read.
		try {
			// range get check cold file
			GetObjectRequest getObjectRequest = new GetObjectRequest();
			getObjectRequest.setBucketName(bucket);
			getObjectRequest.setObjectKey(key);
			getObjectRequest.setRangeStart(0L);
			getObjectRequest.setRangeEnd(0L);

			ObsObject object = obsClient.getObject(getObjectRequest);
			// Closing the content stream releases the connection held by the ranged GET.
			object.getObjectContent().close();
			return true;
		} catch (Exception e) {
		}
		return false;
	}

    @Override
    public DtoFile fileGet(String srcPath) {
        DtoFile dtoFile = null;
        String myBucket = "";
        try {
            String[] bucketAndPath = processPathForCloudStorage(srcPath);
            myBucket = bucketAndPath[0];
            srcPath = bucketAndPath[1];

            ObjectMetadata meta = obsClient.getObjectMetadata(new GetObjectMetadataRequest(myBucket, srcPath));

            if (meta != null) {
            	// Unless the download task runs a restore rule, a cold object is returned only if
            	// restoreComplete succeeds. An unreadable cold object yields null, the same as a
            	// lookup failure.
            	if(downTask == null || !downTask.getRule().isRestoreRule()){
            		StorageClassEnum sc = meta.getObjectStorageClass();
                	if (StorageClassEnum.COLD.equals(sc)) {
                		if (!restoreComplete(myBucket, srcPath)) {
                			return null;
                		}
                	}
            	}
                dtoFile = new DtoFile();
                // The name is the part after the last slash; a key with no slash is used whole.
                dtoFile.setFilename(srcPath.substring(srcPath.lastIndexOf("/") + 1));
                dtoFile.setChecksum(removeStrSymbol(meta.getEtag()));
                dtoFile.setFilesize(meta.getContentLength());
                dtoFile.setMtime(meta.getLastModified().getTime());
                Object srcMtime = meta.getUserMetadata("dtosmt");
                if (srcMtime != null) {
                    // A non-numeric dtosmt throws into the catch, which logs it, yet the dtoFile
                    // already filled in is still returned.
                    dtoFile.setSrcMtime(Long.parseLong(srcMtime.toString()));
                }
            }
        } catch (Exception e) {
            logger.error("Failure of get file attribute from s3, bucketName=" + myBucket + ", srcFile=" + srcPath);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, ObsOperator.class.getName()));
        }
        return dtoFile;
    }

    @Override
    public DtoFile getRestoreObject(String key) {
        // Reads the same fields as fileGet but skips the cold-storage check, so it also works for
        // objects not yet restored.
        DtoFile dtoFile = null;
        String myBucket = "";
        try {
            String[] bucketAndPath = processPathForCloudStorage(key);
            myBucket = bucketAndPath[0];
            key = bucketAndPath[1];

            ObjectMetadata meta = obsClient.getObjectMetadata(new GetObjectMetadataRequest(myBucket, key));

            if (meta != null) {
                dtoFile = new DtoFile();
                dtoFile.setFilename(key.substring(key.lastIndexOf("/") + 1));
                dtoFile.setChecksum(removeStrSymbol(meta.getEtag()));
                dtoFile.setFilesize(meta.getContentLength());
                dtoFile.setMtime(meta.getLastModified().getTime());
                Object srcMtime = meta.getUserMetadata("dtosmt");
                if (srcMtime != null) {
                    dtoFile.setSrcMtime(Long.parseLong(srcMtime.toString()));
                }
            }
        } catch (Exception e) {
            logger.error("Failure of get file attribute from s3, bucketName=" + myBucket + ", srcFile=" + key);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, ObsOperator.class.getName()));
        }
        return dtoFile;
    }

	@Override
	public int dirScanStart(String prefix, boolean recursively) {
		// Resets paging state and fetches the first page immediately. It always returns 0, and a
		// listing failure propagates to the caller.
		String myDirPath = prefix;
		dirHasMore = true;
		isRecursive = recursively;
		String[] bucketAndPath = processPathForCloudStorage(myDirPath);
		String myBucket = bucketAndPath[0];
		myDirPath = bucketAndPath[1];
		// A slash is appended so "dir" lists only keys under "dir/". An empty key lists the whole
		// bucket.
		if (!myDirPath.isEmpty() && !myDirPath.endsWith("/")) {
			myDirPath += '/';
		}
		listObjectsRequest = new ListObjectsRequest(myBucket);
		listObjectsRequest.setPrefix(myDirPath);
		listObjectsRequest.setMaxKeys(MAX_KEY);
		// Without a delimiter every key under the prefix comes back flat. With "/" only direct
		// children come back, plus common prefixes for subdirectories.
		if (!recursively) {
			listObjectsRequest.setDelimiter("/");
		}
		listObjects = obsClient.listObjects(listObjectsRequest);
		return 0;
	}

	@Override
	public boolean dirHasMore() {
		return dirHasMore;
	}

	@Override
	public List<DtoDir> dirGet() {
		// Turns the current page into DtoDir entries, one per parent path and sorted by path
		// through the TreeMap. It then fetches the next page ahead, so the following call has data
		// ready.
		List<ObsObject> list = listObjects.getObjects();
		Map<String, DtoDir> theMap = new TreeMap<>();

		if (null != list && list.size() > 0) {
			for (ObsObject obsObject : list) {
				String key = obsObject.getObjectKey();
				String dirPath = getObjectParentPath(obsObject.getBucketName(), key);

				DtoDir downDir = theMap.get(dirPath);
				if (downDir == null) {
					downDir = new DtoDir(dirPath);
					downDir.setFileList(new TreeSet<DtoFile>());
					theMap.put(dirPath, downDir);
				}

				String name = (key.lastIndexOf("/") < 0) ? key : key
						.substring(key.lastIndexOf("/") + 1);
				// A key ending in "/" gives an empty name. It still creates its parent's DtoDir
				// but adds no file.
				if (name.length() > 0) {
					ObjectMetadata meta = obsObject.getMetadata();
					StorageClassEnum sc = meta.getObjectStorageClass();
					// A file is included when the task runs a restore rule, when it is not cold,
					// or when restoreComplete can read it. That costs one ranged GET per cold
					// object.
					if((downTask != null && downTask.getRule().isRestoreRule()) || 
							!StorageClassEnum.COLD.equals(sc) || 
							restoreComplete(obsObject.getBucketName(), obsObject.getObjectKey())){
						DtoFile theFile;
						// Modification time stays in milliseconds here, while getFileListByPage
						// uses seconds.
						theFile = new DtoFile(name, meta.getContentLength().longValue(),
								meta.getLastModified().getTime(),
								removeStrSymbol(meta.getEtag()));
						theFile.setStorageClass(sc.name());
						if(needGetFileAttr) {
							Object srcMt = meta.getUserMetadata("dtosmt");
							if(null != srcMt) {
								theFile.setSrcMtime(Long.parseLong(srcMt.toString()));
							}
						}
						String archiveStr = null;
						if(filterArchiveFlag){
							Object archive = meta.getUserMetadata("archiveAttrs");
							if(null != archive) {
								archiveStr = archive.toString();
							}
						}
						// With the archive filter on, a file passes only if it has archiveAttrs or
						// an archive-style name, and was also modified after archiveStamp. With
						// the filter off, every file passes.
						if(!filterArchiveFlag || (filterArchiveFlag && ((StringUtils.isNotBlank(archiveStr) || theFile.isArchiveFileName(name)) &&
								meta.getLastModified().getTime() > archiveStamp))){
							if(filterArchiveFlag){
								theFile.setArchiveStr(archiveStr);
							}
							downDir.getFileList().add(theFile);
							downDir.addBytes(theFile.getFilesize());
						}
					}
				}
			}
		}

		// In a non-recursive scan, common prefixes become subdirectory names under their parent.
		// The listing's own prefix is skipped so a directory is not listed as its own child.
		if (!isRecursive) {
			for (String key : listObjects.getCommonPrefixes()) {
				if (key.equals(listObjects.getPrefix())) {
					continue;
				}
				if(key.endsWith("/")){
					// The trailing slash is removed so the parent and the last segment are
					// computed as for files: "a/b/" gives parent of "a/b" and name "b".
					key = key.substring(0, key.length() - 1);
				}

				String dirPath = getObjectParentPath(listObjects.getBucketName(), key);
				DtoDir downDir = theMap.get(dirPath);
				if(downDir == null){
					downDir = new DtoDir(dirPath);
					downDir.setSubDirList(new TreeSet<String>());
					theMap.put(dirPath, downDir);
				} else if(downDir.getSubDirList() == null){
					downDir.setSubDirList(new TreeSet<String>());
				}
				String name = key.lastIndexOf("/") < 0 ? key : key.substring(key.lastIndexOf("/") + 1);
				downDir.getSubDirList().add(name);
			}
		}

		List<DtoDir> dtoList = new LinkedList<>(theMap.values());

		// The next page is fetched here and becomes the listing for the next dirGet call. A
		// failure in that fetch propagates out of dirGet.
		if (listObjects.isTruncated()) {
			String marker = listObjects.getNextMarker();
			listObjectsRequest.setMarker(marker);
			listObjects = obsClient.listObjects(listObjectsRequest);
			dirHasMore = true;
		} else {
			dirHasMore = false;
			listObjectsRequest = null;
		}

		return dtoList;
	}


	@Override
	public boolean doesSupportUserMeta(String destPath) {
		// Probes the destination by writing a test object, setting dtosmt on it and reading it
		// back. It returns true only when the value read equals the value written; any exception
		// gives false.
		String testFileName = "i2dtotest.txt";
		String myBucket = "";
		String destFile = "";
		try {
			String[] bucketAndPath = processPathForCloudStorage(destPath);
			myBucket = bucketAndPath[0];
			destFile = bucketAndPath[1];
			// The test name is appended directly, so destPath's key must end with "/" for the
			// object to land inside that directory.
			destFile += testFileName;
			File testFile = new File(Utils.getTestFile());
			PutObjectRequest request = new PutObjectRequest(myBucket, destFile, testFile);
			PutObjectResult result = obsClient.putObject(request);
			String checksum = result.getEtag();
			if (null == checksum) {
				return false;
			}
			String mtStr = String.valueOf(testFile.lastModified());
			// 设置用户自定义属性dtosmt
			SetObjectMetadataRequest req = new SetObjectMetadataRequest(myBucket, destFile);
			req.addUserMetadata("dtosmt", mtStr);

			obsClient.setObjectMetadata(req);
			ObjectMetadata meta = obsClient.getObjectMetadata(new GetObjectMetadataRequest(myBucket, destFile));
			// The test object is deleted before the comparison, and delete only logs its own
			// failures.
			delete(destPath + testFileName);
			if (!mtStr.equals(meta.getUserMetadata("dtosmt"))) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			logger.error("Failure of test doesSupportUserMeta for s3, bucketName=" + myBucket + ", srcFile=" + destFile);
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, ObsOperator.class.getName()));
		}
		return false;
	}

	@Override
	public boolean doesObjectExist(String destPath) {
		String myBucket = "";
		String destFile = "";
		try {
			String[] bucketAndPath = processPathForCloudStorage(destPath);
			myBucket = bucketAndPath[0];
			destFile = bucketAndPath[1];
			return obsClient.doesObjectExist(myBucket, destFile);
		} catch (Exception e) {
			logger.error("Failure of doesObjectExist for s3, bucketName=" + myBucket + ", srcFile=" + destFile);
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, ObsOperator.class.getName()));
		}
		return false;
	}

	@Override
	public int delete(String destFile) {
		// Returns 0 on success or Constants.ERROR_DELETE_FILE when the delete throws.
		int ret = 0;
		String myBucket = "";
		try {
			String[] bucketAndPath = processPathForCloudStorage(destFile);
			myBucket = bucketAndPath[0];
			destFile = bucketAndPath[1];
			obsClient.deleteObject(new DeleteObjectRequest(myBucket, destFile));
		} catch (Exception e) {
			logger.error("Exception of deleting file in OSS, destFile=" + destFile);
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, ObsOperator.class.getName()));
			ret = Constants.ERROR_DELETE_FILE;
		}
		return ret;
	}

	@Override
	public void shutdown() {
		try {
			obsClient.close();
		} catch (Exception ex) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(ex, ObsOperator.class.getName()));
		}
	}

	@Override
	// 从桶中根据marker获取一页文件列表
	public void getFileListByMarker(Map<String, DtoFile> map, String bucket, String prefix, String mark) {
		// Reads one page of up to 1000 keys with no delimiter, so nested keys are included. The
		// map is keyed by the last path segment, so equal names in different subfolders overwrite
		// each other. The listing stays local and the listObjects field is untouched.
		ListObjectsRequest request = new ListObjectsRequest(bucket);
		request.setPrefix(prefix);
		request.setMarker(mark);
		request.setMaxKeys(MAX_KEY);
		ObjectListing listObjects = obsClient.listObjects(request);
		List<ObsObject> list = listObjects.getObjects();

		if (null != list && list.size() > 0) {
			for (ObsObject obsObject : list) {
				String key = obsObject.getObjectKey();

				String name = (key.lastIndexOf("/") < 0) ? key : key.substring(key.lastIndexOf("/") + 1);
				ObjectMetadata meta = obsObject.getMetadata();
				DtoFile theFile = new DtoFile(name, meta.getContentLength().longValue(),
						meta.getLastModified().getTime(), removeStrSymbol(meta.getEtag()));
				if(needGetFileAttr) {
					Object srcMt = meta.getUserMetadata("dtosmt");
					if(null != srcMt) {
						theFile.setSrcMtime(Long.parseLong(srcMt.toString()));
					}
				}
				map.put(name, theFile);
			}
		}
	}

	/**
	 * 获取某个父目录下的对应文件列表，一页1000条
	 */
	@Override
	public DtoDir getFileListByPage(String bucket, String prefix, String marker) {

		// dirPath keeps the prefix as given; only the request prefix has its leading slash
		// removed.
		String dirPath = bucket + ":" + prefix;
		if (prefix.startsWith("/")) {
			prefix = prefix.substring(1);
		}
		DtoDir downDir = new DtoDir(dirPath);
		downDir.setSubDirList(new TreeSet<String>());
		downDir.setFileList(new TreeSet<DtoFile>());

		try {
			// The page is stored in the field so getNextMarker can hand back the marker for the
			// following page.
			listObjects = obsClient.listObjects(new ListObjectsRequest(bucket,
					prefix, marker, "/", MAX_KEY));
			List<ObsObject> list = listObjects.getObjects();
			if (null != list && list.size() > 0) {
				int archiveStatus = 0;
				// One direct-cold-access lookup per page gives every file the same archive status:
				// 1 when the bucket has it enabled, else 0.
				boolean isDirectColdAccess = this.getBucketDirectColdAccess(bucket);
				if(isDirectColdAccess){
					archiveStatus = 1;
				}
				for (ObsObject obsObject : list) {
					String key = obsObject.getObjectKey();
					String name = (key.lastIndexOf("/") < 0) ? key : key
							.substring(key.lastIndexOf("/") + 1);
					if (name.length() > 0) {
						ObjectMetadata meta = obsObject.getMetadata();
						// Modification time is stored in seconds here, unlike dirGet's
						// milliseconds.
						DtoFile theFile = new DtoFile(name,
								meta.getContentLength().longValue(),
								meta.getLastModified().getTime() / 1000,
								removeStrSymbol(meta.getEtag()));
						theFile.setStorageClass(meta.getObjectStorageClass()
								.name());
						theFile.setArchiveStatus(archiveStatus);
						// Non-cold files get 1. A cold file costs an extra metadata request and
						// gets 2 when there is no restore entry, 3 when the entry contains "true",
						// and 4 otherwise.
						int statusCode = 1;
						if (COLD.equals(theFile.getStorageClass())) {
							Map<String,Object> map = obsClient.getObjectMetadata(bucket, key).getMetadata();
							if(!map.containsKey("restore")){
								statusCode = 2;
							}else if(map.get("restore").toString().contains("true")){
								statusCode = 3;
							}else{
								statusCode = 4;
							}
						}
						theFile.setRestoreStatus(statusCode);
						downDir.getFileList().add(theFile);
					}
				}
			}
			// Subdirectories go into the file list as DtoFile entries with the dir flag;
			// subDirList stays empty.
			for (String key : listObjects.getCommonPrefixes()) {
				if (key.equals(listObjects.getPrefix())) {
					continue;
				}

				if (key.endsWith("/")) {
					key = key.substring(0, key.length() - 1);
				}
				String name = (key.lastIndexOf("/") < 0) ? key : key
						.substring(key.lastIndexOf("/") + 1);
				DtoFile dirFile = new DtoFile();
				dirFile.setFilename(name);
				dirFile.setDir(true);
				downDir.getFileList().add(dirFile);
			}
		} catch (Exception ex) {
			// On failure the entries collected so far are still returned, and listObjects keeps
			// whatever page it held before.
			logger.error("get file list by page fail,bucket:" + bucket
					+ ",prefix:" + prefix + ",marker:" + marker);
			logger.error(I2ExceptionUtils.filterExceptionMsg(ex, ObsOperator.class.getName()));
		}

		return downDir;
	}

	/**
	 * 获取下一页的marker
	 */
	@Override
	public String getNextMarker() {
		// Returns the marker of the page last stored by getFileListByPage or dirGet.
		return listObjects.getNextMarker();
	}

	@Override
	public int backUpFile(DtoFile tFile) {
		// Copies the object at tFile's destination path to its backup path. A cold object without
		// a restore entry is skipped and 0 is returned.
		int ret = 0;
		String destFile = tFile.getDstPath();
		String[] sources = processPathForCloudStorage(destFile);
		String sourceBucket = sources[0];
		String sourceKey = sources[1];
		InputStream stream = null;
		String backupPath = tFile.getBackupPath(destFile);
		// The backup path is split at ":" into bucket and rest, and substring(1) drops the rest's
		// first character: "bk:/a/b" gives bucket "bk" and key "a/b".
		String[] dests = backupPath.split(":");
		try {
			ObjectMetadata meta = obsClient.getObjectMetadata(sourceBucket, sourceKey);
			if(StorageClassEnum.COLD.equals(meta.getObjectStorageClass())){
				Map<String, Object> metadata  = meta.getMetadata();
				if(!metadata.containsKey("restore")){
					logger.info("backUpFile, filename: {}", destFile);
					return ret;
				}
			}
			CopyObjectRequest copyReq = new CopyObjectRequest(sourceBucket,sourceKey, dests[0], dests[1].substring(1));
			obsClient.copyObject(copyReq);
		} catch (Exception ex) {
			logger.error(" copy object to backup path failed,fileName:" + destFile);
			logger.error(I2ExceptionUtils.filterExceptionMsg(ex, ObsOperator.class.getName()));
			// When the server-side copy fails, the object is streamed down and put again with its
			// content length, content type and all metadata copied as user metadata. The method
			// returns 0 if this fallback succeeds, or -1 if it fails too.
			try {
				ObsObject obsObject = obsClient.getObject(sourceBucket, sourceKey);
				ObjectMetadata objectMetadata = obsObject.getMetadata();
				ObjectMetadata metadata = new ObjectMetadata();
				metadata.setContentLength(objectMetadata.getContentLength());
				metadata.setContentType(objectMetadata.getContentType());
				metadata.setUserMetadata(objectMetadata.getAllMetadata());
				stream =  obsObject.getObjectContent();
				PutObjectRequest request = new PutObjectRequest(dests[0], dests[1].substring(1));
				request.setInput(stream);
				request.setMetadata(metadata);
				obsClient.putObject(request);
				ret = 0;
			} catch (Exception e) {
				logger.error("Failed to copy object to backup path,fileName:" + destFile);
				logger.error(I2ExceptionUtils.filterExceptionMsg(e, ObsOperator.class.getName()));
				ret = -1;
			}finally {
				if(null != stream) {
					try {
						stream.close();
					}catch (Exception ex2) {
						;
					}
				}
			}
		}

		return ret;
	}



	@Override
	public int revertFile(String srcPath, String destPath) {
		// Downloads the object at destPath into the local file srcPath, the reverse of upload's
		// roles. It returns 0 or Constants.ERROR_DOWNLOAD_FILE.
		int ret = 0;
		String myBucket = "";

		try {
			String[] bucketAndPath = processPathForCloudStorage(destPath);
			myBucket = bucketAndPath[0];
			String  downloadPath = bucketAndPath[1];
			// srcPath must contain File.separator. mkdir creates only the last directory level,
			// not missing ancestors.
			File parentDir = new File(
					srcPath.substring(0, srcPath.lastIndexOf(File.separator)));
			if (!parentDir.exists()) {
				parentDir.mkdir();
			}
			File file = new File(srcPath);
			ObsObject obsObject = obsClient.getObject(new GetObjectRequest(myBucket, downloadPath));
			InputStream ins = obsObject.getObjectContent();
			// Copies in 64 KB chunks without byte counting; the object stream is closed in the
			// finally block.
			try (OutputStream out = Files.newOutputStream(file.toPath())) {
				int len;
				byte[] buff = new byte[64 * 1024];
				while ((len = ins.read(buff)) != -1) {
					out.write(buff, 0, len);
				}
			}finally {
				if (ins != null) {
					ins.close();
				}
			}
		} catch (Exception ex) {
			logger.error("Failure of downloading file from S3, bucketName="
					+ myBucket + ", srcFile=" + srcPath + ", destPath="
					+ destPath);
			logger.error(I2ExceptionUtils.filterExceptionMsg(ex, ObsOperator.class.getName()));
			ret = Constants.ERROR_DOWNLOAD_FILE;
		}

		return ret;
	}

	@Override
	public int download(String srcPath, String destPath) {
		int ret = 0;
		String myBucket = "";
		File file = null;
		boolean failed = true;
		try {
			String[] bucketAndPath = processPathForCloudStorage(srcPath);
			myBucket = bucketAndPath[0];
			srcPath = bucketAndPath[1];
			file = new File(destPath);

			ObjectMetadata meta = obsClient.getObjectMetadata(myBucket, srcPath);
			long size = meta.getContentLength();
			// Below bigFileSize the object is streamed through DtoInputStream, so downTask's
			// status counts bytes as they arrive; downTask must be set.
			if (size < bigFileSize) {
				ObsObject obsObject = obsClient.getObject(myBucket, srcPath);
				try (InputStream ins = new DtoInputStream(obsObject.getObjectContent(), downTask.getStatus());
					 OutputStream out = Files.newOutputStream(file.toPath())) {
					int len;
					byte[] buff = new byte[64 * 1024];
					while ((len = ins.read(buff)) != -1) {
						out.write(buff, 0, len);
					}
				}

			} else {
				// At or above bigFileSize the client's downloadFile runs 10 concurrent tasks over
				// 200 MB parts with a checkpoint. The full size is then added to the read total in
				// one step.
				DownloadFileRequest request = new DownloadFileRequest(myBucket, srcPath);
				request.setDownloadFile(destPath);
				request.setTaskNum(10);
				request.setPartSize(200L * 1024 * 1024);
				request.setEnableCheckpoint(true);

				obsClient.downloadFile(request);
				downTask.getStatus().readBytesAdd(size);
			}
			// dtoattrs written by upload during attribute sync is applied back to the local file.
			Object obj = meta.getUserMetadata("dtoattrs");
			if(null != obj){
				setFileAttribute(destPath, obj.toString());
			}
			failed = false;
		} catch(DtoInputStreamException ex){
			logger.error("Abort downloading file from S3, bucketName="
					+ myBucket + ", srcFile=" + srcPath + ", destPath="
					+ destPath);
			logger.error(I2ExceptionUtils.filterExceptionMsg(ex, ObsOperator.class.getName()));
			ret = Constants.ERROR_DOWNLOAD_FILE;
		}catch (Exception e) {
			logger.error("Failure of downloading file from S3, bucketName="
					+ myBucket + ", srcFile=" + srcPath + ", destPath="
					+ destPath);
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, ObsOperator.class.getName()));
			ret = Constants.ERROR_DOWNLOAD_FILE;
		}finally {
			// Any failure deletes the local destination, so no partial file is left behind.
			if(failed && file != null) {
				file.delete();
			}
		}

		return ret;
	}

    @Override
    public boolean restoreEndOrNo(String srcPath) {
        String bucket = null;
        String name = null;
        try {
			String[] paths = processPathForCloudStorage(srcPath);
			bucket = paths[0];
			name = paths[1];
            Map<String,Object> map = obsClient.getObjectMetadata(bucket, name).getMetadata();
            if (!map.containsKey("restore")) {
                return false;
            }
			return map.get("restore").toString().contains("false");
        } catch (Exception ex) {
            logger.error("Failure of getObject status, bucketName=" + bucket + ", srcFile=" + name);
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, ObsOperator.class.getName()));
            return false;
        }
    }

    @Override
    public int restoreObject(String srcPath, int restoreType, int days) {
        int ret = 0;
        String bucket = null;
        String name = null;
        try {
			String[] paths = processPathForCloudStorage(srcPath);
			bucket = paths[0];
			name = paths[1];
            Map<String,Object> map = obsClient.getObjectMetadata(bucket, name).getMetadata();
            if (map.containsKey("restore")) {
                return ret;
            }
            RestoreObjectRequest request = new RestoreObjectRequest(bucket, name, days);
            if (restoreType > 0) {
                request.setRestoreTier(RestoreTierEnum.STANDARD);
            } else {
                request.setRestoreTier(RestoreTierEnum.EXPEDITED);
            }
            obsClient.restoreObjectV2(request);
        } catch (Exception ex) {
            logger.error("Failure of restore file, bucketName=" + bucket + ", srcFile=" + name);
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, ObsOperator.class.getName()));
            ret = -1;
        }
        return ret;
    }

    @Override
    public void restoreObjectByPrefix(String bucket, String prefix, int restoreType, int days) {
        try {
            RestoreObjectsRequest request = new RestoreObjectsRequest(bucket);
            request.setPrefix(prefix);
            request.setDays(days);
            if (restoreType > 0) {
                request.setRestoreTier(RestoreTierEnum.STANDARD);
            } else {
                request.setRestoreTier(RestoreTierEnum.EXPEDITED);
            }
            obsClient.restoreObjects(request);
        } catch (Exception ex) {
            logger.error("Failure of restore file, bucketName=" + bucket + ", prefix=" + prefix);
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, ObsOperator.class.getName()));
        }
    }

    @Override
    public int modifyStorageType(String bucket, String key, String storageType){
        int ret = 0;
        try {
            if(StringUtils.isBlank(key)){
                BucketStoragePolicyConfiguration storgePolicy = new BucketStoragePolicyConfiguration();
                storgePolicy.setBucketStorageClass(StorageClassEnum.valueOf(storageType));
                obsClient.setBucketStoragePolicy(bucket, storgePolicy);
            }else {
                SetObjectMetadataRequest request = new SetObjectMetadataRequest(bucket, key);
                request.setObjectStorageClass(StorageClassEnum.valueOf(storageType));
                obsClient.setObjectMetadata(request);
            }
        } catch (Exception ex) {
            logger.error("Failure of change storage type, bucketName=" + bucket);
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, ObsOperator.class.getName()));
            ret = -1;
        }
        return ret;
    }

    @Override
    public boolean getBucketDirectColdAccess(String bucketName){
        try {
            BucketDirectColdAccess directCold = obsClient.getBucketDirectColdAccess(bucketName);
            return "Enabled".equals(directCold.getStatus().getCode());
        } catch (Exception ex) {
            logger.error("Failure of get bucket direct cold access, bucketName=" + bucketName);
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, ObsOperator.class.getName()));
        }
        return false;
    }

    @Override
    public LifecycleConfiguration getLifecycleConfig(String bucketName){
        LifecycleConfiguration config = null;
        try {
            config = obsClient.getBucketLifecycle(bucketName);
        }catch (ObsException ex){
			String str = String.valueOf(ex.getResponseCode());
			if(!str.equals("404")){
				logger.error("Failure of get bucket lifecycle config, bucketName=" + bucketName);
				logger.error(I2ExceptionUtils.filterExceptionMsg(ex, ObsOperator.class.getName()));
			}
        }
        return config;
    }

    @Override
    public int deleteLifecycleRule(String bucketName, Map<String, String> ruleIds){
        int ret = 0;
        try{
            LifecycleConfiguration config = getLifecycleConfig(bucketName);
            List<LifecycleConfiguration.Rule> rules = config.getRules();
			Iterator<LifecycleConfiguration.Rule> it = rules.iterator();
			while (it.hasNext()){
				LifecycleConfiguration.Rule rule = it.next();
				if(ruleIds.containsKey(rule.getId())){
					it.remove();
				}
			}
            if(0 == rules.size()){
                obsClient.deleteBucketLifecycle(bucketName);
            }else{
                obsClient.setBucketLifecycle(bucketName, config);
            }
        }catch (Exception ex) {
            logger.error("Failure of delete bucket lifecycle rule, bucketName=" + bucketName);
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, ObsOperator.class.getName()));
            ret = -1;
        }
        return ret;
    }

	@Override
    public int setBucketLifecycleConfiguration(String bucketName, LifecycleConfiguration config){
        int  ret = 0;
        try {
            obsClient.setBucketLifecycle(bucketName, config);
        } catch (Exception ex) {
            logger.error("Failure of get bucket direct cold access, bucketName=" + bucketName);
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, ObsOperator.class.getName()));
            ret = Constants.ERROR_SAVE_LIFECYCLE_RULE;
        }
        return ret;
    }

    @Override
    public List<LifecycleConfiguration.Rule> getBucketlifecycleRules(String bucketName){
        List<LifecycleConfiguration.Rule> list = null;
        try{
            LifecycleConfiguration config = getLifecycleConfig(bucketName);
            if(null != config){
                list = config.getRules();
            }
        }catch (Exception ex) {
            logger.error("Failure of get bucket direct cold access, bucketName=" + bucketName);
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, ObsOperator.class.getName()));
        }
        return list;
    }

    @Override
	public int addBucketLifecycleRule(String bucketName, LifecycleConfiguration.Rule rule) {
		int ret = 0;
		try {
			LifecycleConfiguration config = getLifecycleConfig(bucketName);
			if (null == config) {
				config = new LifecycleConfiguration();
			}
			config.addRule(rule);
			ret = setBucketLifecycleConfiguration(bucketName, config);
		} catch (Exception ex) {
			logger.error("Failure of add bucket lifecycle rule, bucketName=" + bucketName);
			logger.error(I2ExceptionUtils.filterExceptionMsg(ex, ObsOperator.class.getName()));
			ret = Constants.ERROR_SAVE_LIFECYCLE_RULE;
		}
		return ret;
	}

	@Override
    public int setDirectColdAccess(String bucketName, String status){
        int ret = 0;
        try {
            BucketDirectColdAccess access = new BucketDirectColdAccess(RuleStatusEnum.getValueFromCode(status));
            obsClient.setBucketDirectColdAccess(bucketName, access);
        } catch (Exception ex) {
            logger.error("Failure of set direct cold access, bucketName=" + bucketName);
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, ObsOperator.class.getName()));
            ret = -1;
        }
        return ret;
    }
}
