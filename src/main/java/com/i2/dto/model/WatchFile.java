/*
 * Records a file path with the time it was seen and an integer action, and compares, equates and
 * orders records by path alone. The path helpers work with the File.separator of the running
 * platform.
 */
package com.i2.dto.model;

import java.io.File;
import java.time.Instant;
import java.util.Objects;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class WatchFile implements Comparable<WatchFile> {
	private String filePath;
	/**
	 * Set to the current epoch milliseconds at construction.
	 */
	private long watchTime;
	private int action;

	public WatchFile() {
		watchTime = Instant.now().toEpochMilli();
	}

	public WatchFile(String filePath) {
		this.filePath = filePath;
		watchTime = Instant.now().toEpochMilli();
	}

	public WatchFile(String filePath, int action) {
		this(filePath);
		this.action = action;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getWatchTime() {
		return watchTime;
	}

	public void setWatchTime(long watchTime) {
		this.watchTime = watchTime;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	/**
	 * 判断是否包含子文件
	 */
	public boolean isParentOf(WatchFile wFile) {
		String myPath = filePath;
		// With "/" as separator, adding it keeps "/a/b" from claiming "/a/bc"; a path equal to
		// this one does not count as a child.
		if (!myPath.endsWith(File.separator)) {
			myPath = myPath + File.separator;
		}
		if (wFile.getFilePath().startsWith(myPath)) {
			return true;
		}
		return false;
	}

	public String getParentDir() {
		String myPath = filePath;
		// One trailing separator is dropped first, so "/a/b/" and "/a/b" both give "/a".
		if (myPath.endsWith(File.separator)) {
			myPath = myPath.substring(0, myPath.length() - 1);
		}

		// With no separator left, lastIndexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		int lastPos = myPath.lastIndexOf(File.separator);
		return myPath.substring(0, lastPos);
	}

	@Override
	public int compareTo(WatchFile o) {
		CompareToBuilder builder = new CompareToBuilder();
		// Only the path takes part, matching equals, so watch time and action never affect order
		// or equality.
		builder.append(filePath, o.filePath);
		return builder.toComparison();
	}

	@Override
	public boolean equals(Object other) {

		boolean equals = false;

		if (other != null && other instanceof WatchFile) {
			final WatchFile otherFile = (WatchFile) other;
			equals = new EqualsBuilder().append(filePath, otherFile.filePath).isEquals();
		}

		return equals;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(new HashCodeBuilder().append(filePath));
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
