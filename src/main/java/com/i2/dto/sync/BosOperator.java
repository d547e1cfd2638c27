/*
 * Adapts a BOS object-storage account to the DataOperator contract used by sync and download
 * tasks. Every path is split into bucket and key by processPathForCloudStorage before any client
 * call, and failures become Constants error codes, null or false rather than thrown exceptions.
 * init must run first, because it builds the BosClient every other method uses. Uploads store the
 * source mtime as user metadata "dtosmt", which fileGet, dirGet and getFileListByMarker read back.
 * Files at or above bigFileSize go through a multipart upload whose parts run as PartUploader
 * tasks on the shared pool, while the caller polls their ThreadStatus slots. Directory listing is
 * stateful: dirScanStart builds the request, and repeated dirGet calls page through it while
 * dirHasMore reports whether more remains.
 */
package com.i2.dto.sync;

import com.baidubce.auth.DefaultBceCredentials;
import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.BosClientConfiguration;
import com.baidubce.services.bos.BosObjectInputStream;
import com.baidubce.services.bos.model.BosObject;
import com.baidubce.services.bos.model.BosObjectSummary;
import com.baidubce.services.bos.model.BucketSummary;
import com.baidubce.services.bos.model.CompleteMultipartUploadRequest;
import com.baidubce.services.bos.model.CompleteMultipartUploadResponse;
import com.baidubce.services.bos.model.CopyObjectRequest;
import com.baidubce.services.bos.model.DeleteObjectRequest;
import com.baidubce.services.bos.model.GetObjectRequest;
import com.baidubce.services.bos.model.InitiateMultipartUploadRequest;
import com.baidubce.services.bos.model.InitiateMultipartUploadResponse;
import com.baidubce.services.bos.model.ListObjectsRequest;
import com.baidubce.services.bos.model.ListObjectsResponse;
import com.baidubce.services.bos.model.ObjectMetadata;
import com.baidubce.services.bos.model.PartETag;
import com.baidubce.services.bos.model.PutObjectRequest;
import com.baidubce.services.bos.model.PutObjectResponse;
import com.baidubce.services.bos.model.UploadPartRequest;
import com.baidubce.services.bos.model.UploadPartResponse;
import com.i2.dto.Constants;
import com.i2.dto.io.DtoInputStream;
import com.i2.dto.io.DtoInputStreamException;
import com.i2.dto.io.DtoO2OInputStream;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dto.model.ObjectDescriptor;
import com.i2.dto.model.ThreadStatus;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.Utils;

import java.io.File;
import java.io.FileInputStream;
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

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BosOperator extends DataOperator {
	private static final Logger logger = LogManager.getLogger(BosOperator.class.getName());
	/**
	 * Page size for every list request, so one dirGet or getFileListByMarker call yields at most
	 * this many object keys.
	 */
	private static final int MAX_KEYS = 1000;
	/**
	 * Listing request shared by dirScanStart, dirGet and getFileListByMarker; its marker advances
	 * after each page, so only one scan at a time can run on an instance.
	 */
	private ListObjectsRequest dirListRequest = null;
	/**
	 * Set back to true by dirScanStart and updated from the truncation flag of each page that
	 * dirGet fetches.
	 */
	private boolean dirHasMore = true;
	/**
	 * Built in init and released in shutdown; every request in this class goes through it.
	 */
	private BosClient bosclient;

	@Override
	public void init(Map<String, String > configMap) {
		// The keys read from configMap are accesskey, secretkey and endpoint; an absent key passes
		// null into the configuration.
		BosClientConfiguration config = new BosClientConfiguration();
		config.setCredentials(new DefaultBceCredentials(configMap.get("accesskey"), configMap.get("secretkey")));
		config.setEndpoint(configMap.get("endpoint"));
		// Requests go to endpoint/v1/bucket/key: since SDK 0.10.227 the default is bucket.host
		config.setPathStyleAccessEnable(true);
	    bosclient = new BosClient(config);	
		initCommon(configMap);
	}
	
	@Override
	public Set<String> listBuckets() {
		List<BucketSummary> buckList = bosclient.listBuckets().getBuckets();
		// A TreeSet returns the bucket names sorted and without duplicates.
		Set<String> buckSet = new TreeSet<>();
		for (BucketSummary summary : buckList) {
			buckSet.add(summary.getName());
		}
		return buckSet;
	}

	@Override
	public ObjectDescriptor getSourceDescriptor(String dirPath, DtoFile tFile) {
		ObjectDescriptor descriptor = null;
		String fullPath = "";
		// Joins with exactly one slash whether or not dirPath already ends with one, e.g. "b/dir"
		// or "b/dir/" plus "a.txt" both give "b/dir/a.txt".
		if (!dirPath.endsWith("/")) {
			fullPath = dirPath + "/" + tFile.getFilename();
		} else {
			fullPath = dirPath + tFile.getFilename();
		}
		
		String[] bucketAndPath = processPathForCloudStorage(fullPath);
		String myBucket = bucketAndPath[0];
		String fileKey = bucketAndPath[1];

		// The object body is left open here; the returned descriptor owns the stream, and
		// upload(descriptor, ...) closes it when the copy ends.
		BosObject bosObject = bosclient.getObject(new GetObjectRequest(myBucket, fileKey));
		ObjectMetadata meta = bosObject.getObjectMetadata();

		descriptor = new ObjectDescriptor();
		// Wrapping the content with the sync task status lets reads report progress and lets an
		// abort surface as DtoInputStreamException during the put.
		descriptor.setIns(new DtoO2OInputStream(bosObject.getObjectContent(), this, this.syncTask.getStatus()));
		DtoFile theFile = new DtoFile();
		// Only size and ETag are filled in; the upload side uses the size as content length and
		// the ETag for strict comparison.
		theFile.setFilesize(meta.getContentLength());
		theFile.setChecksum(meta.getETag());
		descriptor.setDtoFile(theFile);
		return descriptor;
	} 
	
	@Override
	public int upload(ObjectDescriptor descriptor, String dirPath, DtoFile tFile) {
		// Returns 0 on success and ERROR_UPLOAD_FILE on any failure; no exception leaves this
		// method.
		int ret = 0;
		String srcFile = tFile.getFullPathForObjectStorage(dirPath);
		String destFile = tFile.getDstPath();
		String myBucket = "";
		DtoO2OInputStream dataStream = null;
		
		try {
			String[] bucketAndPath = processPathForCloudStorage(destFile);
			myBucket = bucketAndPath[0];
			destFile = bucketAndPath[1];
			
			// create meta
			ObjectMetadata metaObject = new ObjectMetadata();
			// The body is a stream from another store, not a local file, so its length has to come
			// from the source descriptor.
			metaObject.setContentLength(descriptor.getDtoFile().getFilesize());
			
			dataStream = descriptor.getIns();
			PutObjectRequest request = new PutObjectRequest(myBucket, destFile, dataStream, metaObject);
			PutObjectResponse result = bosclient.putObject(request);
			String checksum = result.getETag();
			// Strict comparison runs only when both ETags are present and exactly 32 characters
			// long; in every other case the upload is accepted without a content check.
			if (this.syncTask.getRule().isStrictCompare() && (checksum != null && descriptor.getDtoFile().getChecksum() != null
					&& checksum.length() == 32 && descriptor.getDtoFile().getChecksum().length() == 32)) {
				// Only the target ETag is lower-cased, so a match needs the source checksum to be
				// lower-case already.
				checksum = checksum.toLowerCase();
				if (!checksum.equals(descriptor.getDtoFile().getChecksum())) {
					// Thrown into the generic catch below, which turns it into ERROR_UPLOAD_FILE;
					// the object already written stays in the bucket.
					throw new RuntimeException("File checksum is diff, src=" + descriptor.getDtoFile().getChecksum() + ", target=" + checksum );
				}
			}
			if (checksum != null) {
				// destFile now holds the key without the bucket, and that key is what gets
				// recorded as the destination path.
				tFile.setDstPath(destFile);
				tFile.setChecksum(checksum);
			} else {
				ret = Constants.ERROR_UPLOAD_FILE;
			}
			if (ret == 0) {
				// The dtosmt stamp is added by copying the object onto itself with new metadata,
				// and only when the ETags cannot be compared as 32-character digests; a failure
				// here is logged but the result stays 0.
				try {
					ObjectMetadata meta = bosclient.getObjectMetadata(myBucket,destFile);
					if (descriptor.getDtoFile().getChecksum() == null || descriptor.getDtoFile().getChecksum().length() != 32 ||
							meta.getETag() == null || meta.getETag().length() != 32) {
						meta.addUserMetadata("dtosmt", String.valueOf(tFile.getMtime()));
						CopyObjectRequest copyRequest = new CopyObjectRequest(myBucket, destFile, myBucket, destFile);
						copyRequest.setNewObjectMetadata(meta);
						bosclient.copyObject(copyRequest);
					}
				} catch (Exception e) {
					logger.error("Upload succeeds, but failed to upload user defined attr dtosmt for:" + destFile);
				}
			}
		} catch (DtoInputStreamException ex) {
			logger.error("Abort uploading file to bos, srcFile=" + srcFile + ", bucket=" +  myBucket + ",  destFile=" + destFile);
			ret = Constants.ERROR_UPLOAD_FILE;
		} catch (Exception ex) {
			logger.error("Failure of uploading file to bos, srcFile=" + srcFile + ", bucket=" +  myBucket + ",  destFile=" + destFile);
			logger.error(I2ExceptionUtils.filterExceptionMsg(ex, BosOperator.class.getName()));
			ret = Constants.ERROR_UPLOAD_FILE;
		} finally {
			try {
				// Closing happens on every outcome so the source connection is released; errors
				// from close are ignored.
				if (dataStream != null) dataStream.close();
			} catch (Exception ex) {
			}
		}
		return ret;
	} // upload(ObjectDescriptor descriptor, String dirPath, DtoFile tFile)

	
	@Override
	public int upload(String dirPath, DtoFile tFile) {
		int ret = 0;
		String srcFile = tFile.getFullPath(dirPath);
		String destFile = tFile.getDstPath();
		String myBucket = "";
		InputStream ins = null;
		 
		try {
			File file = new File(srcFile);
			// File.length() returns 0 for a missing file, so such a file takes the single-put
			// branch and fails when FileInputStream opens it.
			long fileLength = file.length();

			String[] bucketAndPath = processPathForCloudStorage(destFile);
			myBucket = bucketAndPath[0];
			destFile = bucketAndPath[1];
			// create meta
			ObjectMetadata meta = new ObjectMetadata();

			// Storing the local mtime lets later listings recover the source time, since the
			// stored object gets its own last-modified time.
			meta.addUserMetadata("dtosmt", String.valueOf(tFile.getMtime()));
			meta.setContentLength(fileLength);
			if (isAttrSync()) {
				meta.addUserMetadata("dtoattrs", getFileAttribute(srcFile));
			}
			
			if (fileLength >= bigFileSize) {
				// The upload pool is created lazily, on the first file that needs multipart.
				if (uploadService == null)
					this.initUploadThreadPool();
				// Part tasks append from several pool threads, so the list must be synchronized.
				List<PartETag> partETags = Collections.synchronizedList(new ArrayList<PartETag>());
				// Ceiling division: with a file of 25,000,000 bytes and a part size of 10,000,000,
				// the quotient is 2 and the remainder 5,000,000 adds a third part.
				int partCount = (int) (fileLength / bifFilePartSize);
				if (fileLength % bifFilePartSize != 0) {
					partCount += 1;
				}
				ThreadStatus[] thdStatusArray = new ThreadStatus[partCount];
				logger.info("Big File=" + file.getPath()
					+ ", length=" + fileLength + ", threads=" + this.syncTask.getRule().getTranThreadNum()
					+ ", part count=" + partCount + ", partsize=" + bifFilePartSize);
				// More than 10000 parts is rejected before the multipart upload is initiated, so
				// no upload id exists yet for this file.
				if (partCount > 10000) {
					logger.error("Failure of uploading file to BOS: file is too big, srcFile=" + srcFile
							+ ", size=" +  fileLength);
					ret = Constants.ERROR_UPLOAD_FILE;
					return ret;
				}
				InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(myBucket, destFile);
				// Metadata is attached at initiation, so the completed object carries dtosmt and,
				// when enabled, dtoattrs.
				request.setObjectMetadata(meta);
				InitiateMultipartUploadResponse result = bosclient.initiateMultipartUpload(request);
				String uploadId = result.getUploadId();
				for (int partIndex = 0; partIndex < partCount; partIndex++) {
					// upload each part
					thdStatusArray[partIndex] = new ThreadStatus();
					// The long cast comes before the multiply, so an offset such as part 300 at
					// 10,000,000 bytes (3,000,000,000) does not overflow int.
					long startPos = (long) partIndex * bifFilePartSize;
					long curPartSize = 0;
					// Only the last part can be short; in the 25,000,000-byte example it gets
					// 25,000,000 - 20,000,000 = 5,000,000 bytes.
					if (partIndex + 1 == partCount) {
						curPartSize = fileLength - startPos;
					} else {
						curPartSize = bifFilePartSize;
					}
					// Part numbers passed to BOS start at 1, while status slots start at 0.
					uploadService.execute(new PartUploader(this.bosclient, myBucket, destFile, file, startPos,
							curPartSize, partIndex + 1, uploadId, partETags, this.syncTask, thdStatusArray[partIndex]));
				}

				// Polls every 5 seconds until every slot is finished. A PartUploader marks its
				// slot finished even after three failed tries, so finished does not mean
				// succeeded.
				boolean allDone = true;
				while (true) {
					allDone = true;
					for (int i = 0; i < partCount; i++) {
						if (!thdStatusArray[i].isFinished()) {
							allDone = false;
							break;
						}
					}
					if (!allDone) {
						TimeUnit.SECONDS.sleep(5);
						continue;
					} else {
						break;
					}
				}
				
				// Threads append ETags in completion order, so the list is put into ascending
				// part-number order before completion.
				Collections.sort(partETags, new Comparator<PartETag>() {
					@Override
					public int compare(PartETag p1, PartETag p2) {
						return p1.getPartNumber() - p2.getPartNumber();
					}
				});
				
				// Parts without an ETag get one more round of uploads under the same upload id.
				if (partETags.size() < partCount) {
					logger.info("Finished part count=" + partETags.size() + ", unfinished=" + (partCount - partETags.size()));
					// Sized partCount + 1 so that part numbers index it directly; a slot still 0
					// after the ETag pass marks a missing part.
					int partNum[] = new int[(partCount+1)];
					for (int partIndex = 1; partIndex <= partCount; partIndex++) {
						partNum[partIndex] = 0;
					}

					for (PartETag eTag : partETags) {
						partNum[eTag.getPartNumber()] = eTag.getPartNumber();
					}

					for (int partIndex = 1; partIndex <= partCount; partIndex++) {
						long startPos = (long) (partIndex - 1) * bifFilePartSize;
						long curPartSize = 0;
						if (partIndex  == partCount) {
							curPartSize = fileLength - startPos;
						} else {
							curPartSize = bifFilePartSize;
						}

						if (partNum[partIndex] == 0) {
							logger.info("Reupload part=" + partIndex);
							// part numbers start at 1, status slots at 0
							thdStatusArray[partIndex - 1].setFinished(false);
							uploadService.execute(new PartUploader(this.bosclient, myBucket, destFile, file, startPos,
									curPartSize, partIndex, uploadId, partETags, this.syncTask, thdStatusArray[partIndex - 1]));
						}
					}
					
					while (true) {
						allDone = true;
						for (int i = 0; i < partCount; i++) {
							if (!thdStatusArray[i].isFinished()) {
								allDone = false;
								break;
							}
						}
						if (!allDone) {
							TimeUnit.SECONDS.sleep(5);
							continue;
						} else {
							break;
						}
					}
					Collections.sort(partETags, new Comparator<PartETag>() {
						@Override
						public int compare(PartETag p1, PartETag p2) {
							return p1.getPartNumber() - p2.getPartNumber();
						}
					});
				}
				
				// Any part still missing after the retry round fails the whole file, and the
				// multipart upload is left uncompleted.
				if (partETags.size() != partCount) {
					ret = Constants.ERROR_UPLOAD_FILE;
					logger.error("Upload multiparts fail due to some parts are not finished yet for "
							+ file.getPath() + "real part count=" + partETags.size() + ", but expected count=" + partCount );
					return ret;
				}				
				CompleteMultipartUploadRequest completeMultipartUploadRequest = new CompleteMultipartUploadRequest(
						myBucket, destFile, uploadId, partETags);
				CompleteMultipartUploadResponse multiRes = bosclient.completeMultipartUpload(completeMultipartUploadRequest);
				// The ETag of the completed multipart object becomes the recorded checksum.
				String checksum = multiRes.getETag();
				tFile.setDstPath(destFile);
				tFile.setChecksum(checksum);				
			} else {
				// Files below bigFileSize go in one put, with the stream tied to the task status
				// in the same way as the parts.
				ins = new DtoInputStream(new FileInputStream(file), this.syncTask.getStatus());
				PutObjectRequest request = new PutObjectRequest(myBucket, destFile, ins, meta);
				PutObjectResponse result = bosclient.putObject(request);
				String checksum = result.getETag();
				if (checksum != null) {
					tFile.setDstPath(destFile);
					tFile.setChecksum(checksum);
				} else {
					logger.info("upload failed=" + tFile.getFilename());
					ret = Constants.ERROR_UPLOAD_FILE;
				}
			}			
		} catch (Exception ex) {
			logger.error("Failure of uploading file to bos, srcFile=" + srcFile + ", bucket=" +  myBucket + ",  destFile=" + destFile);
			logger.error(I2ExceptionUtils.filterExceptionMsg(ex, BosOperator.class.getName()));
			ret = Constants.ERROR_UPLOAD_FILE; 
		} finally {
			try {
				if (ins != null) ins.close();
			} catch (Exception ex) {
			}
		}
		return ret;
	}
	
	@Override
	public int download(String srcPath, String destPath) {
		int ret = 0;
		String myBucket = "";
		File file = null;
		// Stays true until content and attributes are both written, so the finally block deletes
		// any partial local file.
		boolean failed = true;
		
		try  {
			String[] bucketAndPath = processPathForCloudStorage(srcPath);
			myBucket = bucketAndPath[0];
			srcPath = bucketAndPath[1];

			file = new File(destPath);
			// fetch the object from BOS and write it to the local file
			BosObject bosObject = bosclient.getObject(new GetObjectRequest(myBucket, srcPath)); 
			// Content is copied through a 64 KiB buffer.
			byte[] buff = new byte[65536];
			
			// Try-with-resources closes both streams before the metadata is applied to the local
			// file.
			try (DtoInputStream ins = new DtoInputStream(bosObject.getObjectContent(), this.downTask.getStatus());
				 OutputStream out = Files.newOutputStream(file.toPath())
			) {
				int len;
				while ((len = ins.read(buff)) != -1) {
					out.write(buff, 0, len);
				}
			} 
			ObjectMetadata metaObject = bosObject.getObjectMetadata();
			// Restores the attributes that upload stored under dtoattrs when attribute sync was
			// on.
			setFileAttribute(destPath, metaObject.getUserMetaDataOf("dtoattrs"));
			failed = false;
			bosObject.close();
		} catch (DtoInputStreamException ex) {
			logger.error("Abort downloading file from bos, bucketName=" + myBucket 
					+ ", srcFile=" + srcPath + ", destPath=" + destPath);
			ret = Constants.ERROR_DOWNLOAD_FILE;
		} catch (Exception ex) {
			logger.error("Failure of downloading file from bos, bucketName=" + myBucket 
					+ ", srcFile=" + srcPath + ", destPath=" + destPath);
			logger.error(I2ExceptionUtils.filterExceptionMsg(ex, BosOperator.class.getName()));
			ret = Constants.ERROR_DOWNLOAD_FILE;
		} finally {			
			if (failed) {
				// FileUtils.deleteQuietly accepts null, which covers failures that happen before
				// the File is created.
				FileUtils.deleteQuietly(file);
			}
		}

		return ret;
	}
	
	@Override
	public int deleteDirectory(String dirPath) { 		
		// Makes no request and always returns 0.
		return 0;
	}
	
	@Override
	public int delete(String destFile) {
		int ret = 0;
		String myBucket = "";
		try {
			String[] bucketAndPath = processPathForCloudStorage(destFile);
			myBucket = bucketAndPath[0];
			destFile = bucketAndPath[1];
			// Any failure of the split or the request becomes ERROR_DELETE_FILE; the logged path
			// may already be the key without the bucket.
			bosclient.deleteObject(new DeleteObjectRequest(myBucket, destFile));
		} catch (Exception ex) {
			logger.error("Exception of deleting file in bos, destFile=" + destFile);
			logger.error(I2ExceptionUtils.filterExceptionMsg(ex, BosOperator.class.getName()));
			ret = Constants.ERROR_DELETE_FILE;
		}
		return ret;
	}
	
	@Override
	public DtoFile fileGet(String srcPath) {
		// Stays null on any failure, including a missing object, so callers must treat null as
		// "not available".
		DtoFile dtoFile = null;
		String myBucket = "";
		
		try  {
			String[] bucketAndPath = processPathForCloudStorage(srcPath);
			myBucket = bucketAndPath[0];
			srcPath = bucketAndPath[1];

			// The object is fetched only for its metadata; try-with-resources closes the body
			// without reading it.
			try (BosObject bosObject = bosclient.getObject(new GetObjectRequest(myBucket, srcPath))) {
			if (bosObject != null) {
				ObjectMetadata meta = bosObject.getObjectMetadata();
				dtoFile = new DtoFile();
				// The name is the text after the last slash; with no slash, lastIndexOf gives -1
				// and substring(0) keeps the whole key.
				dtoFile.setFilename(srcPath.substring(srcPath.lastIndexOf("/") + 1));
				dtoFile.setChecksum(meta.getETag());
				dtoFile.setFilesize(meta.getContentLength());
				// mtime is the storage time of the object, while srcMtime is the original local
				// time recovered from dtosmt; a malformed value throws, and the catch then returns
				// null.
				dtoFile.setMtime(meta.getLastModified().getTime());
				String srcMtime = meta.getUserMetadata().get("dtosmt");
				if (srcMtime != null && srcMtime.length() > 0) {
					dtoFile.setSrcMtime(Long.parseLong(srcMtime));
				}
			}
			}
		} catch (Exception ex) {
			logger.error("Failure of get file attribute from bos, bucketName=" + myBucket 
					+ ", srcFile=" + srcPath);
			logger.error(I2ExceptionUtils.filterExceptionMsg(ex, BosOperator.class.getName()));
		} 
		return dtoFile;
	}
		
	@Override
	public int dirScanStart(String prefix) {
		// The one-argument form always scans recursively.
		return dirScanStart(prefix, true);
	}
	
	@Override
	public int dirScanStart(String prefix, boolean recursively) {
		dirHasMore = true;
		String myBucket = "";
		String myDirPath = prefix;
		// Stored on the base class because dirGet reads it later to decide whether common prefixes
		// are turned into subdirectories.
		super.isRecursive = recursively;
		
		String[] bucketAndPath = processPathForCloudStorage(myDirPath);
		myBucket = bucketAndPath[0];
		myDirPath = bucketAndPath[1];
		// A trailing slash stops prefix "photos" from matching keys under "photos2/"; "photos"
		// becomes "photos/", and an empty key lists the whole bucket.
		if (!myDirPath.isEmpty() && !myDirPath.endsWith("/")) {
			myDirPath += "/";
		}
		dirListRequest = new ListObjectsRequest(myBucket);
		dirListRequest.setPrefix(myDirPath);
		dirListRequest.setMaxKeys(MAX_KEYS);
		if (!recursively) {
			// The "/" delimiter makes the listing return only keys one level deep and group deeper
			// keys into common prefixes.
			this.dirListRequest.setDelimiter("/");
		}
		return 0;
	}
	
	
	@Override
	public boolean dirHasMore() {
		return dirHasMore;
	}
	
	@Override
	public List<DtoDir> dirGet() {
		// Must follow dirScanStart, which builds the request; each call fetches the next page.
		ListObjectsResponse result = bosclient.listObjects(dirListRequest);
		dirHasMore = result.isTruncated();
		// Storing the next marker in the shared request is what lets the following call continue
		// where this page ended.
		dirListRequest.setMarker(result.getNextMarker());
		List<BosObjectSummary> summaryList = result.getContents();
		// Objects on a page are grouped by parent path, and TreeMap keeps the groups in path
		// order.
		Map<String, DtoDir> theMap = new TreeMap<>();
		
		if (summaryList.size() > 0) { 
			for (BosObjectSummary summary : summaryList) {
				String key = summary.getKey();
				String dirPath = getObjectParentPath(result.getBucketName(), key);
				DtoDir downDir = theMap.get(dirPath);
				if (downDir == null) {
					downDir = new DtoDir(dirPath);
					downDir.setFileList(new TreeSet<DtoFile>());
					theMap.put(dirPath, downDir);
				}

				String name = (key.lastIndexOf("/") < 0) ? key : key.substring(key.lastIndexOf("/") + 1);
				// A key ending in a slash gives an empty name; its directory entry is still
				// created, but no file is added to it.
				if (name.length() > 0) {
					DtoFile theFile = new DtoFile(name, summary.getSize(), 
							summary.getLastModified().getTime(), summary.getETag());
					// Reading dtosmt costs one extra metadata request per listed object.
					if (this.needGetFileAttr) {
						ObjectMetadata metadata = bosclient.getObjectMetadata(result.getBucketName(), key);
						String srcMt = metadata.getUserMetadata().get("dtosmt");
						if (srcMt != null && !srcMt.isEmpty()) {
							theFile.setSrcMtime(Long.parseLong(srcMt));
						}
					}
					downDir.getFileList().add(theFile);
					// Each directory keeps a running byte total of the files added to it from this
					// page.
					downDir.addBytes(theFile.getFilesize());
				}
			}
		} // if
		
		// Common prefixes are only produced when the delimiter was set, which happens for
		// non-recursive scans.
		if (!isRecursive) {
			for (String key : result.getCommonPrefixes()) {
				if (key.endsWith("/")) {
					// The trailing slash is removed so the parent path and name are derived like a
					// file key, e.g. "a/b/" becomes "a/b" with name "b".
					key = key.substring(0, key.length() - 1);
				}
				String dirPath = getObjectParentPath(result.getBucketName(), key);
				DtoDir downDir = theMap.get(dirPath);
				if (downDir == null) {
					downDir = new DtoDir(dirPath);
					// Entries created here have no file list, and entries created by the file loop
					// have no subdirectory list, so each list is created when first needed.
					downDir.setSubDirList(new TreeSet<String>());
					theMap.put(dirPath, downDir);
				} else {
					if (downDir.getSubDirList() == null) {
						downDir.setSubDirList(new TreeSet<String>());
					}
				}
				
				String name = (key.lastIndexOf("/") < 0) ? key : key.substring(key.lastIndexOf("/") + 1);
				downDir.getSubDirList().add(name);
			}
		}

		List<DtoDir> dtoList = new LinkedList<DtoDir>(theMap.values());
		return dtoList;
	}
	
	@Override
	public void shutdown() {
		// The base class shuts down first, then the client; no request may follow.
		super.shutdown();
		bosclient.shutdown();
	}
	
	@Override
	public boolean doesSupportUserMeta(String destPath) {
		// Probes user-metadata support: it writes a test object, sets dtosmt by copying the object
		// onto itself, reads the value back and deletes the object.
		String testFileName = "i2dtotest.txt";
		String myBucket = "";
		String destFile = "";
		try {
			String[] bucketAndPath = processPathForCloudStorage(destPath);
			myBucket = bucketAndPath[0];
			destFile = bucketAndPath[1];
			// The test name is appended with no separator, so destPath is expected to end with a
			// slash.
			destFile += testFileName;
			
			File testFile = new File(Utils.getTestFile());
			PutObjectRequest request = new PutObjectRequest(myBucket, destFile, testFile);
			
			PutObjectResponse result = bosclient.putObject(request);
			String checksum = result.getETag();			
			if (checksum == null) {
				return false;
			}
			
			ObjectMetadata meta = bosclient.getObjectMetadata(myBucket,destFile);
			
			// The probe value is the mtime of the local test file.
			String mtStr = String.valueOf(testFile.lastModified());
			meta.addUserMetadata("dtosmt", mtStr);
			CopyObjectRequest copyRequest = new CopyObjectRequest(myBucket, destFile, myBucket, destFile);
			copyRequest.setNewObjectMetadata(meta);
			bosclient.copyObject(copyRequest);
			
			meta = bosclient.getObjectMetadata(myBucket,destFile);
			// The probe object is deleted before the comparison, so it does not stay behind on a
			// mismatch; an exception in an earlier step leaves it in place.
			delete(destPath+testFileName); // clean up testing file
			
			if (!mtStr.equals(meta.getUserMetadata().get("dtosmt"))) {
				return false;
			}		
		} catch (Exception ex) {
			logger.error("Failure of test doesSupportUserMeta for BOS, bucketName=" + myBucket 
					+ ", srcFile=" + destFile);
			logger.error(I2ExceptionUtils.filterExceptionMsg(ex, BosOperator.class.getName()));
			return false;
		}
		return true;
	}
	
	@Override
	public boolean doesObjectExist(String destPath) {
		String myBucket = "";
		String destFile = "";
		try {
			String[] bucketAndPath = processPathForCloudStorage(destPath);
			myBucket = bucketAndPath[0];
			destFile = bucketAndPath[1];
			// Any exception, including one for a missing object, is caught and turned into false.
			return bosclient.getObjectMetadata(myBucket, destFile) != null;
		} catch (Exception e) {
			logger.error("Failure of doesObjectExist, bucketName = {}, srcFile={}",
					myBucket, destFile);
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, BosOperator.class.getName()));
			return false;
		}
	}
	
	@Override
	public int backUpFile(DtoFile tFile) {
		int ret = 0;
		String destFile = tFile.getDstPath();
		String[] sources = processPathForCloudStorage(destFile);
		String sourceBucket = sources[0];
		String sourceKey = sources[1];

		String backupPath = tFile.getBackupPath(destFile);
		// The backup path is split at ':' into a bucket and a key whose first character is dropped
		// by substring(1) below.
		String[] dests= backupPath.split(":");
		try {
			// A server-side copy is tried first, since it moves no data through this process.
			CopyObjectRequest request=new CopyObjectRequest(sourceBucket,sourceKey,dests[0],dests[1].substring(1));
			bosclient.copyObject(request);
		}catch (Exception ex){
			logger.error("Failure of copyObject, bucketName= {}, srcFile={}", sourceBucket, destFile);
			logger.error(I2ExceptionUtils.filterExceptionMsg(ex,BosOperator.class.getName()));
			// fall back to reading the object and writing it to the backup location
			try (BosObject bosObject=bosclient.getObject(new GetObjectRequest(sourceBucket,sourceKey));
				 BosObjectInputStream inputStream=bosObject.getObjectContent()){
				// The fallback streams the object back in and keeps its length, content type and
				// user metadata, so dtosmt survives in the backup.
				ObjectMetadata objectMetadata=bosObject.getObjectMetadata();

				ObjectMetadata metadata=new ObjectMetadata();
				metadata.setContentLength(objectMetadata.getContentLength());
				metadata.setContentType(objectMetadata.getContentType());
				metadata.setUserMetadata(objectMetadata.getUserMetadata());

				PutObjectRequest request=new PutObjectRequest(dests[0],dests[1].substring(1),inputStream,metadata);
				bosclient.putObject(request);
			}catch (Exception ex1){
				logger.error("Failure of copyObject, bucketName={}, srcFile={}",sourceBucket,destFile);
				logger.error(I2ExceptionUtils.filterExceptionMsg(ex1,BosOperator.class.getName()));
				// -1 is returned only when both the copy and the fallback fail.
				ret=-1;
			}
		}
		return ret;
	}

	@Override
	public void getFileListByMarker(Map<String, DtoFile> map, String bucket, String prefix, String mark) {
		// Overwrites the shared dirListRequest, so any scan started by dirScanStart loses its
		// position.
		dirListRequest = new ListObjectsRequest(bucket, prefix);
		dirListRequest.setMaxKeys(MAX_KEYS);
		// The delimiter keeps only objects directly under the prefix; the common prefixes in the
		// response are ignored here.
		dirListRequest.setDelimiter("/");
		// Exactly one page is fetched, starting after the marker key, and the next marker is not
		// returned to the caller.
		dirListRequest.setMarker(mark);
		ListObjectsResponse result = bosclient.listObjects(dirListRequest);
		List<BosObjectSummary> summaryList = result.getContents();
		
		if (!summaryList.isEmpty()) {
			for (BosObjectSummary summary : summaryList) {
				String key = summary.getKey();
				String name = (key.lastIndexOf("/") < 0) ? key : key.substring(key.lastIndexOf("/") + 1);
				if (name.length() > 0) {
					DtoFile theFile = new DtoFile(name, summary.getSize(), 
							summary.getLastModified().getTime(), summary.getETag());
					if (this.needGetFileAttr) {
						ObjectMetadata metadata = bosclient.getObjectMetadata(result.getBucketName(), key);
						String srcMt = metadata.getUserMetadata().get("dtosmt");
						if (srcMt != null && !srcMt.isEmpty()) {
							theFile.setSrcMtime(Long.parseLong(srcMt));
						}
					}
					// Entries are keyed by bare name, so a later entry with the same name replaces
					// an earlier one in the caller's map.
					map.put(name, theFile);
				}
			}
		}
	}

	/**
	 * Uploads one byte range of a local file as one numbered part, appending its ETag to the
	 * shared list and marking its status slot when done.
	 */
	private static class PartUploader implements Runnable {
		private final File localFile;
		private final long startPos;
		private final long partSize;
		private final int partNumber;
		private final String uploadId;
		private final String key;
		private final String bucketName;
		private final List<PartETag> partETags;
		private final SyncTask syncTask;
		private final BosClient bosclient;
		private final ThreadStatus thdStatus;

		public PartUploader(BosClient bosclient, String bucket, String key, File localFile, long startPos, long partSize, int partNumber,
				String uploadId, List<PartETag> partETags, SyncTask syncTask, ThreadStatus thdStatus) {
			super();
			this.bosclient = bosclient;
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
			int tryCount = 0; 
			// try each part up to three times
			while (tryCount++ < 3) {
				// Each try reopens the file, so a failed attempt never leaves a half-read stream
				// behind.
				try(InputStream partStream = new DtoInputStream(Files.newInputStream(localFile.toPath()), this.syncTask.getStatus());) {
					// Moves the fresh stream to this part's offset; partSize then bounds how much
					// the request reads from there.
					partStream.skip(startPos); 
					UploadPartRequest uploadPartRequest = new UploadPartRequest();
	                uploadPartRequest.setBucketName(bucketName);
	                uploadPartRequest.setKey(key);
	                uploadPartRequest.setUploadId(uploadId);
	                uploadPartRequest.setInputStream(partStream);
	                uploadPartRequest.setPartSize(partSize);
	                uploadPartRequest.setPartNumber(partNumber);
					UploadPartResponse uploadPartResponse = bosclient.uploadPart(uploadPartRequest);
					// Transferred bytes are counted only after the part request succeeds.
					this.syncTask.getStatus().tranBytesAdd(uploadPartRequest.getPartSize());
					// A synchronizedList uses itself as its lock, so this block is consistent with
					// the list's own guarded methods.
					synchronized (partETags) {
						partETags.add(uploadPartResponse.getPartETag());
					}
					break;
				} catch (Exception e) {
					logger.error(I2ExceptionUtils.filterExceptionMsg(e, BosOperator.class.getName()));
				}
			}
			// Reached after success or after three failures alike; the caller tells them apart by
			// counting ETags.
			this.thdStatus.setFinished(true);
		} // run
	} // PartUploader
	
} // BosOperator
