/*
 * Plain holder pairing a path with a mapping id and a stoUuid string, with getters and setters and
 * no other logic.
 */
package com.i2.dto.model;

public class PathMapping {
	private String path;
	private int mappingId;
	private String stoUuid;
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public int getMappingId() {
		return mappingId;
	}
	public void setMappingId(int mappingId) {
		this.mappingId = mappingId;
	}
	public String getStoUuid() {
		return stoUuid;
	}
	public void setStoUuid(String stoUuid) {
		this.stoUuid = stoUuid;
	}
}
