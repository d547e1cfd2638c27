package com.i2.dto.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Outcome of one upload run, serialized with fastjson. Fields marked with JSONField are written
 * under the snake_case name given. The rest use their property name. Every value, including sizes,
 * rates, counts and times, is a plain string, so no unit, number format or time format is enforced
 * here.
 */
public class UploadResult {
	private String uuid;
	private String name;
	@JSONField(name = "wk_uuid")
	private String wkUuid;
	@JSONField(name = "bk_uuid")
	private String bkUuid = "";
	@JSONField(name = "other_uuid")
	private String otherUuid = "";
	@JSONField(name = "time_used_rate")
	private String timeUsedRate = "";
	private String result;
	private String type;
	private String policy;
	@JSONField(name = "sync_obj_num")
	private String syncObjNum;
	@JSONField(name = "src_type")
	private String srcType;
	@JSONField(name = "src_size")
	private String srcSize;
	@JSONField(name = "trans_size")
	private String transSize;
	@JSONField(name = "trans_rate")
	private String transRate;
	@JSONField(name = "occupied_size")
	private String occupiedSize;
	@JSONField(name = "write_size")
	private String writeSize;
	@JSONField(name = "skip_files")
	private String skipFiles;
	@JSONField(name = "errno_files")
	private String errnoFiles;
	@JSONField(name = "start_time")
	private String startTime;
	@JSONField(name = "end_time")
	private String endTime;

	/**
	 * The public no-argument constructor lets fastjson create instances when parsing JSON back
	 * into this type.
	 */
	public UploadResult() {
		super();
	}

	/**
	 * @return the uuid
	 */
	public String getUuid() {
		return uuid;
	}

	/**
	 * @param uuid
	 *            the uuid to set
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the wkUuid
	 */
	public String getWkUuid() {
		return wkUuid;
	}

	/**
	 * @param wkUuid
	 *            the wkUuid to set
	 */
	public void setWkUuid(String wkUuid) {
		this.wkUuid = wkUuid;
	}

	/**
	 * @return the bkUuid
	 */
	public String getBkUuid() {
		return bkUuid;
	}

	/**
	 * @param bkUuid
	 *            the bkUuid to set
	 */
	public void setBkUuid(String bkUuid) {
		this.bkUuid = bkUuid;
	}

	/**
	 * @return the otherUuid
	 */
	public String getOtherUuid() {
		return otherUuid;
	}

	/**
	 * @param otherUuid
	 *            the otherUuid to set
	 */
	public void setOtherUuid(String otherUuid) {
		this.otherUuid = otherUuid;
	}

	/**
	 * @return the timeUsedRate
	 */
	public String getTimeUsedRate() {
		return timeUsedRate;
	}

	/**
	 * @param timeUsedRate
	 *            the timeUsedRate to set
	 */
	public void setTimeUsedRate(String timeUsedRate) {
		this.timeUsedRate = timeUsedRate;
	}

	/**
	 * @return the result
	 */
	public String getResult() {
		return result;
	}

	/**
	 * @param result
	 *            the result to set
	 */
	public void setResult(String result) {
		this.result = result;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the policy
	 */
	public String getPolicy() {
		return policy;
	}

	/**
	 * @param policy
	 *            the policy to set
	 */
	public void setPolicy(String policy) {
		this.policy = policy;
	}

	/**
	 * @return the syncObjNum
	 */
	public String getSyncObjNum() {
		return syncObjNum;
	}

	/**
	 * @param syncObjNum
	 *            the syncObjNum to set
	 */
	public void setSyncObjNum(String syncObjNum) {
		this.syncObjNum = syncObjNum;
	}

	/**
	 * @return the srcType
	 */
	public String getSrcType() {
		return srcType;
	}

	/**
	 * @param srcType
	 *            the srcType to set
	 */
	public void setSrcType(String srcType) {
		this.srcType = srcType;
	}

	/**
	 * @return the srcSize
	 */
	public String getSrcSize() {
		return srcSize;
	}

	/**
	 * @param srcSize
	 *            the srcSize to set
	 */
	public void setSrcSize(String srcSize) {
		this.srcSize = srcSize;
	}

	/**
	 * @return the transSize
	 */
	public String getTransSize() {
		return transSize;
	}

	/**
	 * @param transSize
	 *            the transSize to set
	 */
	public void setTransSize(String transSize) {
		this.transSize = transSize;
	}

	/**
	 * @return the transRate
	 */
	public String getTransRate() {
		return transRate;
	}

	/**
	 * @param transRate
	 *            the transRate to set
	 */
	public void setTransRate(String transRate) {
		this.transRate = transRate;
	}

	/**
	 * @return the occupiedSize
	 */
	public String getOccupiedSize() {
		return occupiedSize;
	}

	/**
	 * @param occupiedSize
	 *            the occupiedSize to set
	 */
	public void setOccupiedSize(String occupiedSize) {
		this.occupiedSize = occupiedSize;
	}

	/**
	 * @return the writeSize
	 */
	public String getWriteSize() {
		return writeSize;
	}

	/**
	 * @param writeSize
	 *            the writeSize to set
	 */
	public void setWriteSize(String writeSize) {
		this.writeSize = writeSize;
	}

	/**
	 * @return the skipFiles
	 */
	public String getSkipFiles() {
		return skipFiles;
	}

	/**
	 * @param skipFiles
	 *            the skipFiles to set
	 */
	public void setSkipFiles(String skipFiles) {
		this.skipFiles = skipFiles;
	}

	/**
	 * @return the errnoFiles
	 */
	public String getErrnoFiles() {
		return errnoFiles;
	}

	/**
	 * @param errnoFiles
	 *            the errnoFiles to set
	 */
	public void setErrnoFiles(String errnoFiles) {
		this.errnoFiles = errnoFiles;
	}

	/**
	 * @return the startTime
	 */
	public String getStartTime() {
		return startTime;
	}

	/**
	 * @param startTime
	 *            the startTime to set
	 */
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	/**
	 * @return the endTime
	 */
	public String getEndTime() {
		return endTime;
	}

	/**
	 * @param endTime
	 *            the endTime to set
	 */
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
}
