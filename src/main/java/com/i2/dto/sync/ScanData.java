/*
 * Immutable value: all three fields are final and set only by the constructor, so an instance can
 * be handed to another thread without later changes.
 */
package com.i2.dto.sync;

/**
 * One directory queued for scanning: the source path, the matching destination path, and
 * whether its subdirectories are scanned too (rec) or only its own files.
 */
public class ScanData {
    private final String src;
    private final String dst;
    private final boolean rec;

    /**
     * No checks; null paths are stored as given.
     */
    public ScanData(String src, String dst, boolean rec) {
        this.src = src;
        this.dst = dst;
        this.rec = rec;
    }

    public String getSrc() {
        return src;
    }

    public String getDst() {
        return dst;
    }

    public boolean isRec() {
        return rec;
    }
}
