/*
 * Tracks the live progress of one download-and-restore task. Worker code bumps the atomic counters
 * and status bits, and most mutators also raise the changed flag. A reporter turns the whole
 * snapshot into a JSON string with getStatusJsonString. Status is a bit set combined under the
 * object lock, while stage and stop reason are plain values set directly. reset returns the
 * counters and running state to a fresh run, and calculteRate derives a rate from downBytes and an
 * elapsed time the caller passes in.
 */
package com.i2.dto.download;

import com.i2.dto.io.DtoIOStatus;
import com.i2.dto.model.DownloadRule;
import com.i2.util.Utils;

import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class DownloadTaskStatus extends DtoIOStatus{
	
	//status
	private volatile int status = DownloadTaskStatus.STATUS_ALL_RUNNING;
	
	//stage
	private int stage =DownloadTaskStatus.STAGE_INIT;
	
	//stop_reasion
	private int stopReason = DownloadTaskStatus.STOP_REASON_NOSTART;
	
	//scanned file count
	private AtomicLong scanFileCount = new AtomicLong(0);
	
	//scanned directory count
	private AtomicLong scanDirCount = new AtomicLong(0);
	
	//current downloading file
	private String downFile;
	
	//downloaded file count
	private AtomicLong downFileCount = new AtomicLong(0);
	//download failed count
	private AtomicLong downFailCount = new AtomicLong(0);
	
	//to download count 
	private AtomicLong toDownFileCount = new AtomicLong(0);
	
	//downloaded Size
	private AtomicLong downBytes = new AtomicLong(0);
	//downloaded size total
	private AtomicLong downBytesTotal = new AtomicLong(0);
	//previous downloaded size total, for calculate rate
	private long downBytesTotalPrev = 0;
	//log printed time, for calculate rate
	private long log_time = 0;
	
	//total Size
	private AtomicLong totalBytes = new AtomicLong(0);
	
	//skip File count
	private AtomicLong skipFileCount = new AtomicLong(0);
	
	//skip Bytes
	private AtomicLong skipBytes = new AtomicLong(0);
	
	//missed File tobackup
	private AtomicLong missFileCount = new AtomicLong(0);
	
	//diff File count
	private AtomicLong diffFileCount = new AtomicLong(0);
	
	//restore count
	private AtomicLong restoreCount = new AtomicLong(0);
	
	//restote total count
	private AtomicLong toRestoreCount = new AtomicLong(0);
	
	
	//ms token
	private String accessToken = "";
	
	private String scanPrefix = "";
	
	/**
	 * DIRSCAN, DOWNLOAD and RESTORE are distinct bits that addStatus and removeStatus combine.
	 * STATUS_ALL_RUNNING is 15, with the low four bits set, and is also the initial status. Values
	 * 64 to 67 are what getStatusJsonString reports in place of a status of 0.
	 */
	public static final int STATUS_STOPPED = 0; //暂停
	public static final int STATUS_DIRSCAN_RUNNING = 1; //目录扫描中
	public static final int STATUS_DOWNLOAD_RUNNING = 2; //下载中
	public static final int STATUS_RESTORE_RUNNING = 8; //還元中
	public static final int STATUS_ALL_RUNNING = 15; //扫描和下载都进行期间
	public static final int STATUS_FINISH = 64; //备份任务正常结束
	public static final int STATUS_IDLE = 65; //未启动
	public static final int STATUS_STOPBYUSER = 66;  //手动停止
	public static final int STATUS_EXCEPTION = 67;  //异常停止
	/**
	 * 128 lies outside the 15 mask, so clearing the running bits with removeStatus(15) leaves it
	 * set.
	 */
	public static final int STATUS_VOLUME_RUNNING = 128;
	
	/**
	 * Stages are sequential values, not bits; they change only through setStage and are put back
	 * to STAGE_INIT by reset.
	 */
	public static final int STAGE_INIT = 0; //初始化状态
	public static final int STAGE_DIRSCAN_RUNNING = 1; //扫描中
	public static final int STAGE_DIRSCAN_FINISHED = 2; //扫描结束
	public static final int STAGE_DOWNLOAD_RUNNING = 3; //下载中
	public static final int STAGE_DOWNLOAD_FINISHED = 4; //下载结束
	public static final int STAGE_RESTORE_RUNNING = 5;  //還元中
	public static final int STAGE_RESTORE_FINISHED = 6; //還元完了
	
	public static final int STAGE_VOLUME_RUNNING = 7;
	public static final int STAGE_VOLUME_FINISHED = 8;
	
	/**
	 * Consulted only when status is 0. Any value other than 1, 2 or 4, including
	 * STOP_REASON_FINISH, is reported as STATUS_FINISH.
	 */
	public static final int STOP_REASON_FINISH = 0; //备份结束
	public static final int STOP_REASON_NOSTART = 1; //未启动
	public static final int STOP_REASON_STOPBYUSER = 2; //手动停止
	public static final int STOP_REASON_EXCEPTION = 4; //异常停止
	//状态是否有更新
	private boolean changed = true;
	
	//start time
	private long startTime;
	
	//downrate
	private long downRate;
	
	public int getStatus() {
		return this.status;
	}

	
	/**
	 * changed is raised only when the value really differs, so setting the same status again
	 * leaves a cleared flag cleared.
	 */
	public synchronized void setStatus(int status) {
		if(this.status != status) {
			this.status = status;
			this.changed = true;
		}
		
		
	}
	/**
	 * The |= is a read-modify-write on a volatile, so it is synchronized with the other status
	 * mutators. Other bits are kept: status 1 with addStatus(8) becomes 9. changed is raised even
	 * if the bits were already set.
	 */
	public synchronized void addStatus(int status) {
		this.status |= status;
		this.changed = true;
	}
	
	/**
	 * Clears only the given bits: 15 with removeStatus(2) becomes 13. Once every bit is cleared
	 * the status is 0, and the JSON reports it through the stop reason.
	 */
	public synchronized void removeStatus(int status) {
		this.status &= ~status;
		this.changed = true;
	}
	
	
	public int getStage() {
		return stage;
	}


	/**
	 * Unlike the counters, a stage change does not raise changed.
	 */
	public void setStage(int stage) {
		this.stage = stage;
	}


	public long getScanFileCount() {
		return scanFileCount.get();
	}
	
	public void scanFileCountAdd(long toAdd) {
		this.scanFileCount.addAndGet(toAdd);
		this.changed = true;
	}
	public void scanFileCountDec() {
		this.scanFileCount.decrementAndGet();
		this.changed = true;
	}

	public long getScanDirCount() {
		return scanDirCount.get();
	}
	
	public void scanDirCountInc() {
		this.scanDirCount.incrementAndGet();
		this.changed = true;
	}

	public String getDownFile() {
		return downFile;
	}

	public void setDownFile(String downFile) {
		this.downFile = downFile;
		this.changed = true;
	}

	public long getDownFileCount() {
		return downFileCount.get();
	}
	
	/**
	 * Increments the count despite the getter-like name.
	 */
	public void downFileCount() {
		this.downFileCount.incrementAndGet();
		this.changed = true;
	}

	
	public long getDownFailCount() {
		return downFailCount.get();
	}

	public void downFailCountInc() {
		this.downFailCount.incrementAndGet();
		this.changed = true;
	}

	
	public long getToDownFileCount() {
		return toDownFileCount.get();
	}

	public void toDownFileCountInc() {
		this.toDownFileCount.incrementAndGet();
		this.changed = true;
	}

	
	/**
	 * Returns the live counter, so callers read or update it directly. setDownBytes swaps in a new
	 * object, and a reference taken before that no longer sees later additions.
	 */
	public AtomicLong getDownBytes() {
		return downBytes;
	}
	
	public void totalBytesAdd(Long toAdd) {
		this.totalBytes.addAndGet(toAdd);
		this.changed = true;
	}
	
	public AtomicLong getTotalBytes() {
		return totalBytes;
	}

	
	
	/**
	 * Neither restore adder raises changed.
	 */
	public void restoreCountAdd(Long add) {
		this.restoreCount.addAndGet(add);
	}
	public void toRestoreCountAdd(Long add) {
		this.toRestoreCount.addAndGet(add);
	}
	
	
	public AtomicLong getRestoreCount() {
		return restoreCount;
	}


	/**
	 * Replaces the counter object rather than setting it. A null argument throws
	 * NullPointerException when it is unboxed.
	 */
	public void setRestoreCount(Long restoreCount) {
		this.restoreCount = new AtomicLong(restoreCount);
	}


	public AtomicLong getToRestoreCount() {
		return toRestoreCount;
	}

	public void setToRestoreCount(Long toRestoreCount) {
		this.toRestoreCount = new AtomicLong(toRestoreCount);
	}

	/**
	 * Feeds both counters. reset zeroes downBytes but not downBytesTotal, so the total keeps
	 * growing across resets while downBytes covers one run.
	 */
	public void downBytesAdd(Long toAdd) {
		this.downBytes.addAndGet(toAdd);
		this.downBytesTotal.addAndGet(toAdd);
		this.changed = true;
	}


	public AtomicLong getMissFileCount() {
		return missFileCount;
	}


	public void missFileCountInc() {
		this.missFileCount.incrementAndGet();
		this.changed = true;
	}

	
	
	public AtomicLong getSkipFileCount() {
		return skipFileCount;
	}


	public void skipFileCountInc() {
		this.skipFileCount.incrementAndGet();
		this.changed = true;
	}
	
	public AtomicLong getSkipBytes() {
		return skipBytes;
	}


	public void skipBytesAdd(Long toAdd) {
		this.skipBytes.addAndGet(toAdd);
		this.changed = true;
	}
	


	public AtomicLong getDiffFileCount() {
		return diffFileCount;
	}


	public void diffFileCountInc() {
		this.diffFileCount.incrementAndGet();
		this.changed = true;
	}

	/**
	 * Lets a consumer clear the flag; the next mutator that raises it marks a fresh change.
	 */
	public void setChanged(boolean _changed) {
		this.changed = _changed;
	}
	
	public boolean isChanged() {
		return this.changed;
	}


	public int getStopReason() {
		return stopReason;
	}


	public void setStopReason(int stopReason) {
		this.stopReason = stopReason;
	}


	public AtomicLong getDownBytesTotal() {
		return downBytesTotal;
	}


	public void setDownBytesTotal(AtomicLong downBytesTotal) {
		this.downBytesTotal = downBytesTotal;
	}


	public long getDownBytesTotalPrev() {
		return downBytesTotalPrev;
	}


	public void setDownBytesTotalPrev(long downBytesTotalPrev) {
		this.downBytesTotalPrev = downBytesTotalPrev;
	}


	public long getLog_time() {
		return log_time;
	}


	public void setLog_time(long log_time) {
		this.log_time = log_time;
	}


	public String getAccessToken() {
		return accessToken;
	}


	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}


	public String getScanPrefix() {
		return scanPrefix;
	}


	public void setScanPrefix(String scanPrefix) {
		this.scanPrefix = scanPrefix;
	}

	/**
	 * Status becomes STATUS_STOPPED (0), not the initial 15, so a reset task reports through its
	 * stop reason until bits are added again. stopReason, downBytesTotal, downBytesTotalPrev,
	 * log_time, startTime and downRate keep their values. running and readBytes are inherited from
	 * DtoIOStatus.
	 */
	public void reset() {
		this.scanFileCount.set(0);
		this.scanDirCount.set(0);
		this.downFileCount.set(0);
		this.downFailCount.set(0);
		this.toDownFileCount.set(0);
		
		this.toRestoreCount.set(0);
		this.restoreCount.set(0);
		this.downBytes.set(0);
		this.totalBytes.set(0);
		this.missFileCount.set(0);
		this.diffFileCount.set(0);
		this.skipFileCount.set(0);
		this.skipBytes.set(0);
		this.status = DownloadTaskStatus.STATUS_STOPPED;
		this.stage = DownloadTaskStatus.STAGE_INIT;
		this.downFile = null;
		
		this.changed = true;
		this.accessToken = "";
		this.scanPrefix = "";
		
		this.running = true;
		this.readBytes.set(0);
	}
	
	@Override
	public String toString() {
		// Reflection lists every field of this object, including the counters' current values.
		return ToStringBuilder.reflectionToString(this,ToStringStyle.SHORT_PREFIX_STYLE);
	}

	/**
	 * Builds the JSON by hand, field by field. Every value, numbers included, is written as a
	 * quoted string. The rule supplies ruleId and restoreType; everything else comes from this
	 * object.
	 */
	public String getStatusJsonString(DownloadRule rule) {
		StringBuilder builder = new StringBuilder();
		DecimalFormat df  = new DecimalFormat("#.00");
		Double progress = 0.0;
		// No scanned files means progress is reported as 0, without dividing. If files were
		// scanned but totalBytes is still 0, the double division yields infinity or NaN instead of
		// throwing.
		if(0 == this.scanFileCount.longValue()){
			progress = 0.0;
		}else{
			// Skipped bytes count as done, so with skipBytes 200, readBytes 300 and totalBytes
			// 1000 progress is 50.0.
			progress = (this.skipBytes.doubleValue() + this.readBytes.doubleValue())*100 / this.totalBytes.doubleValue();
		}
		
		builder.append("{");
		builder.append("\"").append("ruleId").append("\":\"").append(rule.getRuleId()).append("\",");

		// a stopped task is reported by its stop reason
		int reportedStatus = this.status;
		// A stopped task has no running bits, so its stop reason picks the reported code: for
		// example, 4 becomes 67 and 2 becomes 66.
		if(0 == this.status) {
			if(this.stopReason == DownloadTaskStatus.STOP_REASON_EXCEPTION) {
				reportedStatus = DownloadTaskStatus.STATUS_EXCEPTION;
			}else if(this.stopReason == DownloadTaskStatus.STOP_REASON_NOSTART){
				reportedStatus = DownloadTaskStatus.STATUS_IDLE;
			}else if(this.stopReason == DownloadTaskStatus.STOP_REASON_STOPBYUSER) {
				reportedStatus = DownloadTaskStatus.STATUS_STOPBYUSER;
			}else {
				reportedStatus = DownloadTaskStatus.STATUS_FINISH;
			}
		}
		
		// Only the exact value 9, scan plus restore bits, is reported as 8. Other combinations are
		// sent unchanged.
		if(DownloadTaskStatus.STATUS_DIRSCAN_RUNNING + DownloadTaskStatus.STATUS_RESTORE_RUNNING == this.status) {
			reportedStatus = DownloadTaskStatus.STATUS_RESTORE_RUNNING;
		}
		
		builder.append("\"").append("status").append("\":\"").append(reportedStatus).append("\",");
		
		builder.append("\"").append("stage").append("\":\"").append(this.stage).append("\",");

		// Only the free-text file name goes through Utils.string2Json; the counters are appended
		// directly.
		builder.append("\"").append("downFile").append("\":\"").append(Utils.string2Json(this.downFile)).append("\",");
		
		// Appending an AtomicLong writes its current decimal value. Each counter is read
		// separately, so the snapshot is not atomic across fields.
		builder.append("\"").append("scanFileCount").append("\":\"").append(this.scanFileCount).append("\",");
		builder.append("\"").append("scanDirCount").append("\":\"").append(this.scanDirCount).append("\",");

		builder.append("\"").append("downFileCount").append("\":\"").append(this.downFileCount).append("\",");
		builder.append("\"").append("downFailCount").append("\":\"").append(this.downFailCount).append("\",");
		builder.append("\"").append("toDownFileCount").append("\":\"").append(this.toDownFileCount).append("\",");
		builder.append("\"").append("downBytes").append("\":\"").append(this.downBytes).append("\",");
		builder.append("\"").append("totalBytes").append("\":\"").append(this.totalBytes).append("\",");
		builder.append("\"").append("skipFileCount").append("\":\"").append(this.skipFileCount).append("\",");
		builder.append("\"").append("skipBytes").append("\":\"").append(this.skipBytes).append("\",");
		
		builder.append("\"").append("diffFileCount").append("\":\"").append(this.diffFileCount).append("\",");
		builder.append("\"").append("missFileCount").append("\":\"").append(this.missFileCount).append("\",");
		// "#.00" always gives two decimals but no leading zero: 50.0 prints "50.00" and 0.5 prints
		// ".50". A progress of 0 or NaN fails the > 0 test and prints "0.0".
		builder.append("\"").append("progress").append("\":\"").append(progress > 0 ? (Object) df.format(progress) : (Object) Double.valueOf(0.0)).append("\",");
		
		builder.append("\"").append("toRestoreCount").append("\":\"").append(this.toRestoreCount).append("\",");
		builder.append("\"").append("restoreCount").append("\":\"").append(this.restoreCount).append("\",");
		builder.append("\"").append("restoreType").append("\":\"").append(rule.getRestoreType()).append("\",");
		// The last field has no trailing comma, which keeps the object valid JSON.
		builder.append("\"").append("stopReason").append("\":\"").append(this.stopReason).append("\"");
		builder.append("}");

		return builder.toString();
	}


	/**
	 * Like the other Long setters below, this installs a new AtomicLong, so references taken
	 * earlier go stale.
	 */
	public void setScanFileCount(Long scanFileCount) {
		this.scanFileCount = new AtomicLong(scanFileCount);
	}


	public void setScanDirCount(Long scanDirCount) {
		this.scanDirCount = new AtomicLong(scanDirCount);
	}


	public void setDownFileCount(Long downFileCount) {
		this.downFileCount = new AtomicLong(downFileCount);
	}


	public void setDownFailCount(Long downFailCount) {
		this.downFailCount = new AtomicLong(downFailCount);
	}


	public void setToDownFileCount(Long toDownFileCount) {
		this.toDownFileCount = new AtomicLong(toDownFileCount);
	}


	public void setDownBytes(Long downBytes) {
		this.downBytes = new AtomicLong(downBytes);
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


	public long getStartTime() {
		return startTime;
	}


	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}


	public long getDownRate() {
		return downRate;
	}


	public void setDownRate(long downRate) {
		this.downRate = downRate;
	}

	/**
	 * 1000 * bytes / times gives bytes per second when times is in milliseconds. When downBytes is
	 * 0 the previous rate is kept.
	 */
	public void calculteRate(long times) {
		if(0 != this.getDownBytes().longValue()) {
			// For example, 5000 bytes over 2000 gives 2500. A times of 0 with nonzero bytes throws
			// ArithmeticException from long division.
			this.setDownRate(1000*this.getDownBytes().longValue()/times);
		}
	
	}

}
