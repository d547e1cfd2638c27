/*
 * Holds six mutable values (an int, a flag, a string, two longs and a byte array), each with a
 * plain getter and setter and starting at zero, false, an empty string or null. No method checks
 * or derives anything.
 */
package com.i2.dto.sync;

class TransInfo {
	int point = 0;
	boolean splitMark = false;
	String markStr = "";
	long offset = 0;
	byte[] head = null;
	long offSetPreCount = 0;
	
	
	public int getPoint() {
		return point;
	}
	public void setPoint(int point) {
		this.point = point;
	}
	public boolean isSplitMark() {
		return splitMark;
	}
	public void setSplitMark(boolean splitMark) {
		this.splitMark = splitMark;
	}
	public String getMarkStr() {
		return markStr;
	}
	public void setMarkStr(String markStr) {
		this.markStr = markStr;
	}
	public byte[] getHead() {
		return head;
	}
	/**
	 * The array reference is stored as given and not copied, so later writes to the caller's array
	 * show through getHead.
	 */
	public void setHead(byte[] head) {
		this.head = head;
	}
	public long getOffset() {
		return offset;
	}
	public void setOffset(long offset) {
		this.offset = offset;
	}
	public long getOffSetPreCount() {
		return offSetPreCount;
	}
	public void setOffSetPreCount(long offSetPreCount) {
		this.offSetPreCount = offSetPreCount;
	}
	 
	
}
