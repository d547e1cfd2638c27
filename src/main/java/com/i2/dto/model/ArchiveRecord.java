/*
 * Plain data holder for one archive record, with getters and setters only.
 * V1RuleQuery.archiveNotes reads these from ArchiveDao and then fills the path and storage fields
 * from the path-mapping table.
 */
package com.i2.dto.model;

/**
 * One archived file: a row of archive_record_[year]. The v1 table keeps the source and
 * destination directories as mapping ids (mapping_id, dest_mapping_id); the dtov2 table keeps
 * them as paths with their storage uuids (src_path, dest_path, src_sto_uuid, dest_sto_uuid).
 * Times are epoch milliseconds.
 */
public class ArchiveRecord {
    /**
     * 0 until the row is inserted and its generated key is written back.
     */
    private Long id = 0L;
    /**
     * The source mapping id. archiveNotes resolves it through PathMappingDao into srcPath and
     * srcStoUuid.
     */
    private int mappingId;
    /**
     * The destination mapping id, resolved the same way into destPath and destStoUuid.
     */
    private int destMappingId;
    private String fileName;
    private String afterName;
    private long fileCreateTime;
    private long fileModifyTime;
    private long fileDeleteTime;
    /**
     * Left null by archiveNotes when no path mapping has mappingId.
     */
    private String srcPath;
    /**
     * Left null by archiveNotes when no path mapping has destMappingId.
     */
    private String destPath;
    /**
     * Filled from the same cached mapping as srcPath, so both are null together when the id is
     * unknown.
     */
    private String srcStoUuid;
    private String destStoUuid;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getMappingId() {
        return mappingId;
    }

    public void setMappingId(int mappingId) {
        this.mappingId = mappingId;
    }

    public int getDestMappingId() {
        return destMappingId;
    }

    public void setDestMappingId(int destMappingId) {
        this.destMappingId = destMappingId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getAfterName() {
        return afterName;
    }

    public void setAfterName(String afterName) {
        this.afterName = afterName;
    }

    public long getFileCreateTime() {
        return fileCreateTime;
    }

    public void setFileCreateTime(long fileCreateTime) {
        this.fileCreateTime = fileCreateTime;
    }

    public long getFileModifyTime() {
        return fileModifyTime;
    }

    public void setFileModifyTime(long fileModifyTime) {
        this.fileModifyTime = fileModifyTime;
    }

    public long getFileDeleteTime() {
        return fileDeleteTime;
    }

    public void setFileDeleteTime(long fileDeleteTime) {
        this.fileDeleteTime = fileDeleteTime;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public String getDestPath() {
        return destPath;
    }

    public void setDestPath(String destPath) {
        this.destPath = destPath;
    }

    public String getSrcStoUuid() {
        return srcStoUuid;
    }

    public void setSrcStoUuid(String srcStoUuid) {
        this.srcStoUuid = srcStoUuid;
    }

    public String getDestStoUuid() {
        return destStoUuid;
    }

    public void setDestStoUuid(String destStoUuid) {
        this.destStoUuid = destStoUuid;
    }
}
