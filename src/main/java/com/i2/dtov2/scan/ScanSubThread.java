/*
 * Lists one directory of either the source or the target storage, chosen by isSrcScan, and routes
 * each entry. Subdirectories go back onto the shared scan queue for further instances, files that
 * pass the exclude, date, thaw and archive checks go onto the rule's source or destination queue,
 * and an empty directory is queued as a zero-length directory entry. Listing can resume after a
 * marker; marker moves forward with each fully handled entry so that, if the rule stops, the
 * current directory and marker are cached through MetaUtils for a later resume. Scan counters on
 * the rule's status are updated along the way, and runningThreadCount is lowered once when the
 * task ends.
 */
package com.i2.dtov2.scan;

import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.data.meta.MetaUtils;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.dtov2.mode.rule.SyncRule;
import com.i2.dtov2.queue.QueueManager;
import com.i2.dtov2.storage.iterator.I2DtoIterator;
import com.i2.dtov2.storage.operator.StorageOperator;
import com.i2.dtov2.storage.operator.StorageOperatorPool;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanSubThread implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(ScanSubThread.class);
	private final Queue<I2DtoFileStatus> needScanQueue;
	private final I2DtoFileStatus needScanPath;
	private final BaseRule rule;
	private final QueueManager queueManager;
	private final boolean isSrcScan;
	private final AtomicInteger runningThreadCount;
	/**
	 * Empty means listing starts at the beginning of the directory; the second constructor
	 * supplies a resume point.
	 */
	private String marker = "";
	/**
	 * Exclude lists keyed by bucket name; lookups use the source or target bucket depending on the
	 * scan side.
	 */
	private final Map<String, List<String>> exMap;
	private final Set<String> suffixFilter;
	private final int filterType;
	/**
	 * When true, files modified before the rule's last start time are counted as skipped instead
	 * of being queued.
	 */
	private final boolean compareUpdateTime;

	public ScanSubThread(Queue<I2DtoFileStatus> needScanQueue, I2DtoFileStatus needScanPath, BaseRule rule, QueueManager queueManager, boolean isSrcScan, AtomicInteger runningThreadCount, Map<String, List<String>> exMap, Set<String> suffixFilter, int filterType, boolean compareUpdateTime){
		this.needScanQueue = needScanQueue;
		this.needScanPath = needScanPath;
		this.rule = rule;
		this.queueManager = queueManager;
		this.isSrcScan = isSrcScan;
		this.runningThreadCount = runningThreadCount;
		this.exMap = exMap;
		this.suffixFilter = suffixFilter;
		this.filterType = filterType;
		this.compareUpdateTime = compareUpdateTime;
	}

	public ScanSubThread(Queue<I2DtoFileStatus> needScanQueue, I2DtoFileStatus needScanPath, BaseRule rule, QueueManager queueManager, boolean isSrcScan, AtomicInteger runningThreadCount, Map<String, List<String>> exMap, Set<String> suffixFilter, int filterType, String marker, boolean compareUpdateTime) {
		this(needScanQueue, needScanPath, rule, queueManager, isSrcScan, runningThreadCount, exMap, suffixFilter, filterType, compareUpdateTime);
		this.marker = marker;
	}

	@Override
	public void run() {
		StorageOperator operator = null;
		try {
			if (rule.getStatus().getStatus() == DtoConstant.RULE_STATUS_STOP) {
				return;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Scan start {} ", needScanPath);
			}
			String bucket;
			if (isSrcScan) {
				operator = StorageOperatorPool.getInstance().getStorageOperator(rule.getSrcStorage());
				bucket = needScanPath.getPathMapper().getSrcBucket();
			} else {
				operator = StorageOperatorPool.getInstance().getStorageOperator(rule.getTargetStorage());
				bucket = needScanPath.getPathMapper().getTargetBucket();
			}
			//传入请求计数
			operator.setQuestCount(rule.getStatus().getQuestCount(), rule.getStatus().getQuestFailCount());
			I2DtoIterator iterator = null;
			try {
				//列举失败时重试，最多三次
				iterator = operator.listFiles(bucket, needScanPath.getPath(), false, marker);
			} catch (Exception e1) {
				try {
					iterator = operator.listFiles(bucket, needScanPath.getPath(), false, marker);
				} catch (Exception e2) {
					// If the third attempt also fails, its exception reaches the outer catch and
					// sets the stop reason.
					iterator = operator.listFiles(bucket, needScanPath.getPath(), false, marker);
				}
			}
			// An empty listing of a non-blank path is queued as an empty directory unless the path
			// equals the mapping's source root.
			if (!iterator.hasNext() && StringUtils.isNotBlank(needScanPath.getPath())) {
				if (!needScanPath.getPathMapper().getSrcPath().equals(needScanPath.getPath())) {
					processEmptyDir();
				}
			}
			while (iterator.hasNext()) {
				if (rule.getStatus().getStatus() == DtoConstant.RULE_STATUS_STOP) {
					break;
				}
				I2DtoFileStatus fileStatus = iterator.next();
				if (fileStatus == null) {
					continue;
				}
				// For "localfs" sources with srcEncrypt 4 or 5, the md5 is read from the file's
				// "dto-md5" user attribute; any failure, such as a missing attribute, leaves md5
				// null.
				if ("localfs".equals(rule.getSrcStorage().getStorageType()) && (rule.getSrcEncrypt() == 4 || rule.getSrcEncrypt() == 5)) {
					try {
						UserDefinedFileAttributeView userDefinedFileAttributeView = Files.getFileAttributeView(new File(fileStatus.getPath()).toPath(), UserDefinedFileAttributeView.class);
						int attrSize = userDefinedFileAttributeView.size("dto-md5");
						ByteBuffer attrBuffer = ByteBuffer.allocate(attrSize);
						userDefinedFileAttributeView.read("dto-md5", attrBuffer);
						attrBuffer.flip();
						fileStatus.setMd5(new String(attrBuffer.array()));
					} catch (Exception e) {
						fileStatus.setMd5(null);
					}
				}
				//将任务信息传递下去
				fileStatus.setPathMapper(needScanPath.getPathMapper());
				if (isSrcScan) {
					if (ScanUtils.checkExclude(fileStatus, exMap.get(needScanPath.getPathMapper().getSrcBucket()), suffixFilter, filterType)) {
						continue;
					}
				} else {
					if (ScanUtils.checkExclude(fileStatus, exMap.get(needScanPath.getPathMapper().getTargetBucket()), suffixFilter, filterType)) {
						continue;
					}
				}
				if (fileStatus.isDirectory()) {
					//跳过当前目录自身，子目录加入待扫描队列
					if (!needScanPath.getPath().equals(fileStatus.getPath())) {
						// Counts only subdirectories that are queued, not the listed directory
						// itself.
						rule.getStatus().getAllDirCount().incrementAndGet();
						needScanQueue.add(fileStatus);
					}
				} else {
					//过滤掉不满足规则中的日期条件的文件
					if (ScanUtils.filterByDate(fileStatus.getModifyTime(), rule.getDateFilterStr(), rule.getDateFilterType())) {
						continue;
					}
					//恢复类型不为2时，跳过未解冻的文件
					if (!fileStatus.isThaw() && rule.getRecoveryType() != DtoConstant.RECOVERY_TYPE_RESTORE) {
						continue;
					}
					//将任务信息传递下去
					fileStatus.setPathMapper(needScanPath.getPathMapper());
					// Rules that are not SyncRule never treat files as archives.
					if (rule instanceof SyncRule) {
						fileStatus.setArchive(ScanUtils.checkArchive(fileStatus, fileStatus.getName(), (SyncRule) rule));
						//只同步归档文件
						if (((SyncRule) rule).getArchiveFlag() == 1 && !fileStatus.isArchive()) {
							int archiveType = ((SyncRule) rule).getArchiveType();
							//归档类型为1或2时跳过非归档文件
							if (archiveType == DtoConstant.ARCHIVE_TYPE_SYNC_ARCHIVE_FILE_AND_DELETE || archiveType == DtoConstant.ARCHIVE_TYPE_SYNC_ARCHIVE_FILE_AND_NOT_DELETE) {
								continue;
							}
						}
					} else {
						fileStatus.setArchive(false);
					}
					//比较更新时间时，修改时间早于上次启动时间的非归档文件跳过，不放入队列
					if ((compareUpdateTime && !fileStatus.isArchive() && fileStatus.getModifyTime() < rule.getStatus().getLastStartTime())) {
						//跳过文件
						rule.getStatus().getSkipFileCount().incrementAndGet();
						// In restore mode skipped bytes are not added, matching the total-bytes
						// rule below.
						if (rule.getRecoveryType() != DtoConstant.RECOVERY_TYPE_RESTORE) {
							rule.getStatus().getSkipBytes().addAndGet(fileStatus.getLength());
						}
					} else {
						if (isSrcScan) {
							//添加到源扫描队列要扫描的源路径
							queueManager.addSrc(rule.getRuleId(), fileStatus);
						} else {
							//添加到目标扫描队列要扫描的目标路径
							queueManager.addDst(rule.getRuleId(), fileStatus);
						}
					}
					//跳过的文件也计入扫描统计
					rule.getStatus().getScanFileCount().incrementAndGet();
					if (rule.getRecoveryType() != DtoConstant.RECOVERY_TYPE_RESTORE) {
						rule.getStatus().getTotalBytes().addAndGet(fileStatus.getLength());
					}
				}
				// Entries that hit a continue do not move the marker, so the cached marker is the
				// last path that went through this whole loop body.
				marker = fileStatus.getPath();
			}
		} catch (Exception e) {
			logger.error("{}needScanPath = {}", rule.getLogPrefix(), needScanPath);
			logger.error(e.getMessage(), e);
			rule.getStatus().setStopReason(DtoConstant.STOP_REASON_STOP_BECAUSE_OF_EXCEPTION);
		} finally {
			// Runs in finally, so the directory and marker are cached whether the stop came
			// before, during or after listing.
			if (rule.getStatus().getStatus() == DtoConstant.RULE_STATUS_STOP) {
				//任务停止时缓存当前目录及marker，以便继续扫描
				MetaUtils.addScanningFileToCache(rule.getRuleId(), needScanPath, marker);
			}
			// Null when the task returned on a stop before an operator was taken.
			if (operator != null) {
				StorageOperatorPool.getInstance().putStorageOperator(operator);
			}
			runningThreadCount.decrementAndGet();
		}
	}

	//处理空目录
	private void processEmptyDir() {
		// The new status carries only the path and mapper, so the date filter below sees this
		// object's unset modify time rather than the directory's.
		I2DtoFileStatus fileStatus = new I2DtoFileStatus();
		fileStatus.setPath(needScanPath.getPath());
		//将任务信息传递下去
		fileStatus.setPathMapper(needScanPath.getPathMapper());
		if (isSrcScan) {
			if (ScanUtils.checkExclude(fileStatus, exMap.get(needScanPath.getPathMapper().getSrcBucket()), suffixFilter, filterType)) {
				return;
			}
			//过滤掉不满足规则中的日期条件的目录
			if (ScanUtils.filterByDate(fileStatus.getModifyTime(), rule.getDateFilterStr(), rule.getDateFilterType())) {
				return;
			}
		} else {
			if (ScanUtils.checkExclude(fileStatus, exMap.get(needScanPath.getPathMapper().getTargetBucket()), suffixFilter, filterType)) {
				return;
			}
			//过滤掉不满足规则中的日期条件的目录
			if (ScanUtils.filterByDate(fileStatus.getModifyTime(), rule.getDateFilterStr(), rule.getDateFilterType())) {
				return;
			}
		}
		fileStatus.setDirectory(true);
		fileStatus.setLength(0);
		// Counted only after the exclude and date checks have passed, just before the entry is
		// queued.
		rule.getStatus().getEmptyDirCount().incrementAndGet();
		if (isSrcScan) {
			//添加到源扫描队列要扫描的源路径
			queueManager.addSrc(rule.getRuleId(), fileStatus);
		} else {
			//添加到目标扫描队列要扫描的目标
			queueManager.addDst(rule.getRuleId(), fileStatus);
		}
	}
}
