/*
 * Tracks the live progress of one sync task: a bitmask of running phases, a stop reason, a stage
 * number, and a set of counters kept in AtomicLong so worker threads can bump them without locks.
 * Workers call the Inc/Add methods while scanning, transferring, comparing and handling orphans.
 * reset() zeroes most counters and the status before a new run. getStatusJsonString() turns the
 * state into a flat JSON object, deriving a reported status code and a percentage progress from
 * the counters. calculteRate() derives a byte rate from tranBytes.
 */
package com.i2.dto.sync;

import com.i2.dto.io.DtoIOStatus;
import com.i2.dto.model.SyncRule;
import com.i2.util.Utils;

import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Byte reads, the running flag and upload traffic come from DtoIOStatus; this class adds phase,
 * stage and per-file counters on top.
 */
public class SyncTaskStatus extends DtoIOStatus {
    /**
     * 15 is 0x1|0x2|0x4|0x8, so a fresh instance has the scan, transfer, orphan and download bits
     * set until setStatus or reset replaces the mask.
     */
    private volatile int status = 15;
    /**
     * Starts as NOSTART so that, once status drops to 0, the JSON report maps it to STATUS_IDLE.
     */
    private volatile int stopReason = SyncTaskStatus.STOP_REASON_NOSTART;
    private volatile int stage = SyncTaskStatus.STAGE_INIT;
    
    /**
     * Holds whatever name was last passed to setScanFile; reset puts it back to null.
     */
    private String scanFile = null;
    private AtomicLong scanFileCount = new AtomicLong(0);
    private AtomicLong scanErrorCount = new AtomicLong(0);
    private AtomicLong scanDirCount = new AtomicLong(0);
    private String tranFile;
    private AtomicLong tranFileCount = new AtomicLong(0);
    private AtomicLong toTranFileCount = new AtomicLong(0);
    private AtomicLong tranBytes = new AtomicLong(0);
    
    //记录上报状态信息时刻
    private long log_time = 0;

    
    /**
     * Denominator of the byte-based progress in getStatusJsonString.
     */
    private AtomicLong totalBytes = new AtomicLong(0);
    private AtomicLong retryCount = new AtomicLong(0);
    private AtomicLong skipFileCount = new AtomicLong(0);
    private AtomicLong skipBytes = new AtomicLong(0);
    private AtomicLong missFileCount = new AtomicLong(0);
    private AtomicLong diffFileCount = new AtomicLong(0);
    private AtomicLong archiveFileCount = new AtomicLong(0);//已经成功归档文件数量
    private AtomicLong sameFileArcCount = new AtomicLong(0);//已经上传成功的文件文件数量
    private AtomicLong emptyDirCount = new AtomicLong(0);
    private AtomicLong allDirCount = new AtomicLong(0);

  //目录信息，包括上传的和没有上传的
    public void emptyDirCountInc() {
        this.emptyDirCount.incrementAndGet();
    }
    
    public void emptyDirCountAdd(long toAdd) {
        this.emptyDirCount.addAndGet(toAdd);
    }

    public void setEmptyDirCount(long fileCount) {
        this.emptyDirCount.set(fileCount);
    }

    public void emptyDirCountDec() {
        this.emptyDirCount.decrementAndGet();
    }

    public long getEmptyDirCount() {
        return this.emptyDirCount.longValue();
    }
    
    public void allDirCountInc() {
        this.allDirCount.incrementAndGet();
    }
    
    public void allDirCountAdd(long toAdd) {
        this.allDirCount.addAndGet(toAdd);
    }
    
    public void setAllDirCount(long fileCount) {
        this.allDirCount.set(fileCount);
    }
    
    public long getAllDirCount() {
        return this.allDirCount.longValue();
    }
    
    public void allDirCountDec() {
        this.allDirCount.decrementAndGet();
    }
    
    /**
     * Unlike the long overload, which sets the value inside the existing counter, this swaps in a
     * new AtomicLong. Code still holding the old instance keeps updating a counter that is no
     * longer reported. A null argument throws NullPointerException on unboxing.
     */
    public void setEmptyDirCount(Long emptyDirCount) {
        this.emptyDirCount = new AtomicLong(emptyDirCount);
    }
    
    public void setAllDirCount(Long allDirCount) {
        this.allDirCount = new AtomicLong(allDirCount);
    }
    
    
    //孤儿文件数量
    private AtomicLong orphanTotal = new AtomicLong(0);
    private AtomicLong orphanProcessed = new AtomicLong(0);
    
    private AtomicLong objFileCount = new AtomicLong(0);

    /**启动时间 */
    private long startTime;
    
    /**上传速率*/
    private long transRate;
    
    /**
     * The running values are single bits and combine through addStatus/removeStatus, so several
     * phases can be active at once.
     */
    public static final int STATUS_STOPPED = 0;
    public static final int STATUS_SCAN_RUNNING = 0x1;//目录扫描
    public static final int STATUS_TRANS_RUNNING = 0x2;//数据传输
    public static final int STATUS_ORPHAN_RUNNING = 0x4;//孤儿文件处理。
    public static final int STATUS_DOWNLOAD_RUNNING = 0x8;//下载状态。
    public static final int STATUS_COMPARE_RUNNING = 0x10;//文件对比。
    public static final int STATUS_STORAGE_SCAN_RUNNING = 0x20;//对象存储桶文件扫描。
    /**
     * 0x3F is the OR of all six running bits.
     */
    public static final int STATUS_ALL_RUNNING = 0x3F;
    /**
     * From here on the values are report codes, not bits; getStatusJsonString produces them from
     * status 0 and stopReason.
     */
    public static final int STATUS_FINISH = 0x40;
    public static final int STATUS_IDLE = 0x41;
    public static final int STATUS_STOPBYUSER = 0x42;
    public static final int STATUS_EXCEPTION = 0x43;
    
    /**
     * Only read in getStatusJsonString, where they pick the reported code once status is 0.
     */
    public static final int STOP_REASON_FINISH = 0;
    public static final int STOP_REASON_NOSTART = 1;
    public static final int STOP_REASON_STOPBYUSER = 0x2;
    public static final int STOP_REASON_EXCEPTION = 0x4;
    
    /**
     * Stages are sequential values and are reported as a number alone.
     */
    public static final int STAGE_INIT = 0;
    public static final int STAGE_DIRSCAN_RUNNING = 1;
    public static final int STAGE_DIRSCAN_FINISHED = 2;
    public static final int STAGE_TRANSFER_RUNNING = 3;
    public static final int STAGE_TRANSFER_FINISHED = 4;
    public static final int STAGE_COMPARE_RUNNING = 5;
    public static final int STAGE_COMPARE_FINISHED = 6;

    public int getStatus() {
        return this.status;
    }

    /**
     * Replaces the whole mask, dropping any bits set by addStatus.
     */
    public void setStatus(int status) {
        if (this.status != status) {
            this.status = status;
        }
    }
    
    /**
     * Example: with status 0x1, addStatus(0x2) gives 0x3, which the JSON report shows as 0x2. The
     * OR is a read-then-write on a volatile field.
     */
    public void addStatus(int status) {
        this.status |= status;
    }
    
    /**
     * Example: removeStatus(0x1) on 0x3 leaves 0x2. Once every bit is cleared, status is 0 and the
     * report falls back to stopReason.
     */
    public void removeStatus(int status) {
        this.status &= ~ status;
    }

    public String getScanFile() {
        return this.scanFile;
    }

    public void setScanFile(String scanFile) {
        this.scanFile = scanFile;
    }

    public long getScanFileCount() {
        return this.scanFileCount.get();
    }

    public void scanFileCountInc() {
        this.scanFileCount.incrementAndGet();
    }
    
    public void scanFileCountAdd(long toAdd) {
        this.scanFileCount.addAndGet(toAdd);
    }

    public void setScanFileCount(long fileCount) {
        this.scanFileCount.set(fileCount);
    }

    public void scanFileCountDec() {
        this.scanFileCount.decrementAndGet();
    }

    public long getScanDirCount() {
        return this.scanDirCount.get();
    }

    public void scanDirCountInc() {
        this.scanDirCount.incrementAndGet();
    }

    public String getTranFile() {
        return this.tranFile;
    }

    public void setTranFile(String tranFile) {
        this.tranFile = tranFile;
    }

    public long getTranFileCount() {
        return this.tranFileCount.get();
    }

    public void tranFileCountInc() {
        this.tranFileCount.incrementAndGet();
    }
    
    public void archiveFileCountInc() {
    	this.archiveFileCount.incrementAndGet();
    }
    public long getToTranFileCount() {
        return this.toTranFileCount.get();
    }

    public void toTranFileCountInc() {
        this.toTranFileCount.incrementAndGet();
    }
    
    /**
     * Returns the live counter, so a caller's changes to it change this status directly.
     */
    public AtomicLong getScanErrorCount() {
        return this.scanErrorCount;
    }
    
    public void scanErrorCountInc() {
        this.scanErrorCount.incrementAndGet();
    }
    
    public AtomicLong getRetryCount() {
        return this.retryCount;
    }
    
    public void retryCountInc() {
        this.retryCount.incrementAndGet();
    }
    
    public void retryCountAdd(int toAdd) {
        this.retryCount.addAndGet(toAdd);
    }
    
    /**
     * Subtracts count; a negative count raises the total instead.
     */
    public void retryCountDec(long count) {
        this.retryCount.addAndGet(count * -1);
    }
    
    public AtomicLong getTranBytes() {
        return this.tranBytes;
    }
    
    public void totalBytesAdd(Long toAdd) {
        this.totalBytes.addAndGet(toAdd);
    }
    
    public AtomicLong getTotalBytes() {
        return this.totalBytes;
    }
    
    public void setTotalBytes(long theTotalBytes) {
        this.totalBytes.set(theTotalBytes);
    }
    
    public void tranBytesAdd(Long toAdd) {
        this.tranBytes.addAndGet(toAdd);
    }
    

    /**
     * Shares the caller's instance, so later increments through either reference are seen by both.
     */
    public void setRetryCount(AtomicLong retryCount) {
        this.retryCount = retryCount;
    }
    
    public void setRetryCount(Long retryCount) {
        this.retryCount = new AtomicLong(retryCount);
    }

    public AtomicLong getMissFileCount() {
        return missFileCount;
    }

    public void missFileCountInc() {
        this.missFileCount.incrementAndGet();
    }
    
    public void missFileCountAdd(int toAdd) {
        this.missFileCount.addAndGet(toAdd);
    }

    public AtomicLong getSkipBytes() {
        return skipBytes;
    }

    public void skipBytesAdd(Long toAdd) {
        this.skipBytes.addAndGet(toAdd);
    }

    public AtomicLong getSkipFileCount() {
        return skipFileCount;
    }

    public void skipFileCountInc() {
        this.skipFileCount.incrementAndGet();
    }
    
    public void skipFileCountAdd(int toAdd) {
        this.skipFileCount.addAndGet(toAdd);
    }

    public AtomicLong getDiffFileCount() {
        return diffFileCount;
    }

    public void diffFileCountInc() {
        this.diffFileCount.incrementAndGet();
    }
    
    public void diffFileCountAdd(int toAdd) {
        this.diffFileCount.addAndGet(toAdd);
    }

 
    public void objFileCountAdd(Long toAdd) {
        this.objFileCount.addAndGet(toAdd);
    }
    public void archiveFileCountAdd(int toAdd) {
        this.archiveFileCount.addAndGet(toAdd);
    }
    public void sameFileArcCountAdd(int toAdd) {
        this.sameFileArcCount.addAndGet(toAdd);
    }
    
    public void setObjFileCount(long fileCount) {
        this.objFileCount.set(fileCount);
    }
    
    public AtomicLong getObjFileCount() {
        return this.objFileCount;
    }
    public AtomicLong getOrphanTotal() {
        return this.orphanTotal;
    }
    
    /**
     * Replaces the counter; reset later zeroes whichever instance is held at that time.
     */
    public void setOrphanTotal(Long total) {
        this.orphanTotal = new AtomicLong(total);
    }

    
    public AtomicLong getArchiveFileCount() {
    	return this.archiveFileCount;
    }
    public void setArchiveFileCount(AtomicLong archiveFileCount) {
    	this.archiveFileCount = archiveFileCount;
    }
    public AtomicLong getSameFileArcCount() {
    	return this.sameFileArcCount;
    }
    public void setSameFileArcCount(AtomicLong sameFileArcCount) {
    	this.sameFileArcCount = sameFileArcCount;
    }
    public AtomicLong getOrphanProcessed() {
        return this.orphanProcessed;
    }
    
    public void orphanProcessedInc() {
        this.orphanProcessed.incrementAndGet();
    }

    public int getStopReason() {
        return this.stopReason;
    }

    public void setStopReason(int stopReason) {
        this.stopReason = stopReason;
    }

    public long getLog_time() {
        return this.log_time;
    }

    public void setLog_time(long log_time) {
        this.log_time = log_time;
    }

    public int getStage() {
        return this.stage;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }
    
    public void setScanFileCount(Long scanFileCount) {
        this.scanFileCount = new AtomicLong(scanFileCount);
    }

    public void setScanErrorCount(Long scanErrorCount) {
        this.scanErrorCount = new AtomicLong(scanErrorCount);
    }

    public void setScanDirCount(Long scanDirCount) {
        this.scanDirCount = new AtomicLong(scanDirCount);
    }

    public void setTranFileCount(Long tranFileCount) {
        this.tranFileCount = new AtomicLong(tranFileCount);
    }

    public void setToTranFileCount(Long toTranFileCount) {
        this.toTranFileCount = new AtomicLong(toTranFileCount);
    }

    public void setTranBytes(Long tranBytes) {
        this.tranBytes = new AtomicLong(tranBytes);
    }

    public void setTotalBytes(Long totalBytes) {
        this.totalBytes = new AtomicLong(totalBytes);
    }

    public void setSkipFileCount(Long skipFileCount) {
        this.skipFileCount = new AtomicLong(skipFileCount);
    }

    public void setSkipBytes(Long skipBytes) {
        this.skipBytes = new AtomicLong(skipBytes);
    }

    public void setMissFileCount(Long missFileCount) {
        this.missFileCount = new AtomicLong(missFileCount);
    }

    public void setDiffFileCount(Long diffFileCount) {
        this.diffFileCount = new AtomicLong(diffFileCount);
    }
    
    public void setOrphanProcessed(Long orphanProcessed) {
        this.orphanProcessed = new AtomicLong(orphanProcessed);
    }

    public void setObjFileCount(Long objFileCount) {
        this.objFileCount = new AtomicLong(objFileCount);
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getTransRate() {
        return transRate;
    }

    public void setTransRate(long transRate) {
        this.transRate = transRate;
    }
    
	/**
	 * Zeroes counters in place with set(0), so AtomicLong references handed out earlier stay
	 * attached. scanErrorCount, archiveFileCount, sameFileArcCount, stopReason, startTime and
	 * log_time are left as they are.
	 */
	public void reset() {
		this.scanFileCount.set(0);
		this.scanDirCount.set(0);
		this.tranFileCount.set(0);
		this.toTranFileCount.set(0);
		this.retryCount.set(0);
		this.tranBytes.set(0);
		this.totalBytes.set(0);
		this.missFileCount.set(0);
		this.diffFileCount.set(0);
		this.skipFileCount.set(0);
		this.skipBytes.set(0);
		this.allDirCount.set(0);
		this.emptyDirCount.set(0);
		this.orphanTotal.set(0);
		this.orphanProcessed.set(0);
		this.objFileCount.set(0);
		// Status 0 makes the next report derive its code from the retained stopReason.
		this.status = SyncTaskStatus.STATUS_STOPPED;
		this.stage = SyncTaskStatus.STAGE_INIT;
		this.scanFile = null;
		this.tranFile = null;
		// running and readBytes belong to DtoIOStatus; the task is marked running again with no
		// bytes read.
		this.running = true;
		this.readBytes.set(0);
		this.setTransRate(0);
	    this.setUploadTrafficPrev(0L);
	}

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

	/**
	 * Builds the JSON by hand rather than with a serializer. Every value, numbers included, is
	 * written as a quoted string, so a consumer must parse counts from text.
	 */
	public String getStatusJsonString(SyncRule rule) {
		StringBuilder builder = new StringBuilder();
		DecimalFormat df = new DecimalFormat("#.00");
		Double progress = 0.0;
		
		// Progress stays 0 while only the scan bit is set, or before any file has been scanned;
		// this check also keeps the file-count division below from dividing by zero.
		if (this.status == SyncTaskStatus.STATUS_SCAN_RUNNING || 0 == this.scanFileCount.longValue() ) {
			progress = 0.00d;
		} else {
			// File-count path. Example: scanFileCount 200, skipFileCount 20 and tranFileCount 30
			// give (20+30)*100/200 = 25.0.
			if(rule.isFtpDownLoadType() || rule.isCompressOrEncryptEnabled()) {
				progress = (this.skipFileCount.doubleValue() + this.tranFileCount.doubleValue()) * 100 / this.scanFileCount.doubleValue();
			} else {
				// Byte path, using readBytes from DtoIOStatus. Example: skipBytes 1,000, readBytes
				// 3,000 and totalBytes 8,000 give 50.0.
				progress = (this.skipBytes.doubleValue() + this.readBytes.doubleValue()) *100/this.totalBytes.doubleValue();
			}
		}

		builder.append("{");
		builder.append("\"").append("ruleId").append("\":\"").append(rule.getRuleId()).append("\",");

		// The raw mask is reported unless one of the two cases below applies; the initial 15, for
		// example, goes out as "15".
		int reportedStatus = this.status;
		if (0 == this.status) {
			
			// Exception is checked first, then not-started, then stopped-by-user; any other
			// reason, including STOP_REASON_FINISH, reports STATUS_FINISH.
			if (this.stopReason == SyncTaskStatus.STOP_REASON_EXCEPTION) {
				reportedStatus = SyncTaskStatus.STATUS_EXCEPTION;
			} else if (this.stopReason == SyncTaskStatus.STOP_REASON_NOSTART) {
				reportedStatus = SyncTaskStatus.STATUS_IDLE;
			} else if (this.stopReason == SyncTaskStatus.STOP_REASON_STOPBYUSER) {
				reportedStatus = SyncTaskStatus.STATUS_STOPBYUSER;
			} else {
				reportedStatus = SyncTaskStatus.STATUS_FINISH;
			}

		} else if (SyncTaskStatus.STATUS_SCAN_RUNNING + SyncTaskStatus.STATUS_TRANS_RUNNING == this.status) {
			// Scan and transfer running together, 0x1+0x2 = 0x3, are reported as transfer alone.
			// Any other mix is reported unchanged.
			reportedStatus = SyncTaskStatus.STATUS_TRANS_RUNNING;
		}

		// The reported code may differ from getStatus(), while stopReason is also sent raw at the
		// end.
		builder.append("\"").append("status").append("\":\"").append(reportedStatus).append("\",");
		builder.append("\"").append("stage").append("\":\"").append(this.stage).append("\",");
		// Only the two file names go through Utils.string2Json; all other values are numbers.
		builder.append("\"").append("scanFile").append("\":\"").append(Utils.string2Json(this.scanFile)).append("\",");
		builder.append("\"").append("tranFile").append("\":\"").append(Utils.string2Json(this.tranFile)).append("\",");
		// Appending an AtomicLong writes its current decimal value through toString.
		builder.append("\"").append("scanFileCount").append("\":\"").append(this.scanFileCount).append("\",");
		builder.append("\"").append("scanErrorCount").append("\":\"").append(this.scanErrorCount).append("\",");
		builder.append("\"").append("scanDirCount").append("\":\"").append(this.scanDirCount).append("\",");
		builder.append("\"").append("emptyDirCount").append("\":\"").append(this.emptyDirCount).append("\",");
		builder.append("\"").append("allDirCount").append("\":\"").append(this.allDirCount).append("\",");

		builder.append("\"").append("tranFileCount").append("\":\"").append(this.tranFileCount).append("\",");
		builder.append("\"").append("toTranFileCount").append("\":\"").append(this.toTranFileCount).append("\",");
		builder.append("\"").append("retryCount").append("\":\"").append(this.retryCount).append("\",");
		
		builder.append("\"").append("tranBytes").append("\":\"").append(this.tranBytes).append("\",");
		builder.append("\"").append("totalBytes").append("\":\"").append(this.totalBytes).append("\",");
		builder.append("\"").append("readBytes").append("\":\"").append(this.readBytes).append("\",");
		builder.append("\"").append("skipFileCount").append("\":\"").append(this.skipFileCount).append("\",");
		builder.append("\"").append("skipBytes").append("\":\"").append(this.skipBytes).append("\",");
		builder.append("\"").append("diffFileCount").append("\":\"").append(this.diffFileCount).append("\",");
		builder.append("\"").append("missFileCount").append("\":\"").append(this.missFileCount).append("\",");

		builder.append("\"").append("orphanTotal").append("\":\"").append(this.orphanTotal).append("\",");
		builder.append("\"").append("objFileCount").append("\":\"").append(this.objFileCount).append("\",");
		builder.append("\"").append("orphanProcessed").append("\":\"").append(this.orphanProcessed).append("\",");
		// "#.00" always prints two decimals but may omit a leading zero: 25.0 becomes "25.00", 0.5
		// becomes ".50". Zero, negative or NaN progress is written as 0.0 instead.
		builder.append("\"").append("progress").append("\":\"").append((progress.doubleValue() > 0 ? df.format(progress) : 0.00d)).append("\",");

		// The last pair has no trailing comma, so any new field must go before it or move the
		// comma.
		builder.append("\"").append("stopReason").append("\":\"").append(this.stopReason).append("\"");
		builder.append("}");
		return builder.toString();
	}
    
	/**
	 * Expects times to be nonzero; a zero value with bytes transferred throws ArithmeticException
	 * from long division.
	 */
	public void calculteRate(long times) {
		// With nothing transferred the previous rate is kept rather than overwritten.
		if (0 == tranBytes.longValue()) {
			return;
		}
		// Example: tranBytes 5,000,000 and times 2,000 give 1000*5,000,000/2,000 = 2,500,000. The
		// product is computed first, so the integer division keeps more precision.
		setTransRate(1000*tranBytes.longValue()/times);
		
	}
}
