/*
 * Node of a doubly linked list carrying a time value and a marker string. Nothing here keeps next
 * and previous in step, so whoever links two nodes must set both directions.
 */
package com.i2.dto.model;

public class StorageNode {
    private long mTime;
    private String marker;

    private StorageNode next;
    private StorageNode previous;

    /**
     * Neighbours are stored as given, and null is accepted for either.
     */
    public StorageNode(long mTime, String marker, StorageNode next, StorageNode previous) {
        this.mTime = mTime;
        this.marker = marker;
        this.next = next;
        this.previous = previous;
    }

    public long getmTime() {
        return mTime;
    }

    public void setmTime(long mTime) {
        this.mTime = mTime;
    }

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    public StorageNode getNext() {
        return next;
    }

    public void setNext(StorageNode next) {
        this.next = next;
    }

    public StorageNode getPrevious() {
        return previous;
    }

    public void setPrevious(StorageNode previous) {
        this.previous = previous;
    }
}
