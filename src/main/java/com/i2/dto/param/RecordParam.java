/*
 * Carries filter and paging input for record queries. It inherits page, rows and the derived
 * offset from Param and adds name and path filters, time ranges, id bounds, an id list, mapping
 * ids and host identifiers. Each is exposed through a plain getter and setter with no validation.
 */
package com.i2.dto.param;

import java.util.List;

public class RecordParam extends Param{
    private String dataSource;
    private String srcPath;
    private String fileName;
    /**
     * Time bounds are primitive longs, so an unset value reads as 0 rather than null, and callers
     * cannot tell an unset bound from an explicit 0.
     */
    private long createBeginTime;
    private long createEndTime;
    private long modifyBeginTime;
    private long modifyEndTime;
    private int mappingId;
    /**
     * Defaults to null. The setter stores the caller's list reference and the getter returns that
     * same reference, so later changes to the list are seen here.
     */
    private List<Integer> idList;
    private int destMappingId;
    /**
     * Both id bounds default to 0, like every other primitive field here.
     */
    private long minId;
    private long maxId;

    /**
     * Kept apart from the inherited page field. Nothing here keeps the two in step, and
     * getPageStart reads only page.
     */
    private int currentPage;
    private String synchostUuid;
    private String ccUuid;

    /**
     * Follows the same 0-means-unset rule as the create and modify ranges.
     */
    private long deleteBeginTime;
    private long deleteEndTime;

    public long getMaxId() {
        return maxId;
    }

    public void setMaxId(long maxId) {
        this.maxId = maxId;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public String getSynchostUuid() {
        return synchostUuid;
    }

    public void setSynchostUuid(String synchostUuid) {
        this.synchostUuid = synchostUuid;
    }

    public String getCcUuid() {
        return ccUuid;
    }

    public void setCcUuid(String ccUuid) {
        this.ccUuid = ccUuid;
    }

    public long getMinId() {
        return minId;
    }

    public void setMinId(long minId) {
        this.minId = minId;
    }

    public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

    public long getCreateBeginTime() {
        return createBeginTime;
    }

    public void setCreateBeginTime(long createBeginTime) {
        this.createBeginTime = createBeginTime;
    }

    public long getCreateEndTime() {
        return createEndTime;
    }

    public void setCreateEndTime(long createEndTime) {
        this.createEndTime = createEndTime;
    }

    public long getModifyBeginTime() {
        return modifyBeginTime;
    }

    public void setModifyBeginTime(long modifyBeginTime) {
        this.modifyBeginTime = modifyBeginTime;
    }

    public long getModifyEndTime() {
        return modifyEndTime;
    }

    public void setModifyEndTime(long modifyEndTime) {
        this.modifyEndTime = modifyEndTime;
    }

    public int getMappingId() {
        return mappingId;
    }

    public void setMappingId(int mappingId) {
        this.mappingId = mappingId;
    }

	/**
	 * Defaults to 0 and is independent of mappingId; neither setter checks the other.
	 */
	public int getDestMappingId() {
		return destMappingId;
	}

	public void setDestMappingId(int destMappingId) {
		this.destMappingId = destMappingId;
	}

    public long getDeleteBeginTime() {
        return deleteBeginTime;
    }

    public void setDeleteBeginTime(long deleteBeginTime) {
        this.deleteBeginTime = deleteBeginTime;
    }

    public long getDeleteEndTime() {
        return deleteEndTime;
    }

    public void setDeleteEndTime(long deleteEndTime) {
        this.deleteEndTime = deleteEndTime;
    }

    public List<Integer> getIdList() {
        return idList;
    }

    public void setIdList(List<Integer> idList) {
        this.idList = idList;
    }
}
