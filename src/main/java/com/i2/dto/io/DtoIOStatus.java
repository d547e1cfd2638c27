/*
 * Holds the state shared between a transfer's input streams and whatever controls the transfer: a
 * volatile run flag that streams check before each read, an atomic count of bytes read, previous
 * snapshots of the byte and upload counts, and an optional bandwidth limiter. A stream adds to
 * `readBytes` as it reads, and `stop` makes its next array read abort.
 */
package com.i2.dto.io;

import com.i2.dto.model.DtoBw;

import java.util.concurrent.atomic.AtomicLong;

public class DtoIOStatus {
    /**
     * Volatile, so a `stop` from another thread is seen by the next `isRunning` check in a reading
     * thread.
     */
    protected volatile boolean running = true;
    protected AtomicLong readBytes = new AtomicLong(0L);
    protected long readBytesPrev = 0L;
    protected long uploadTrafficPrev = 0L;
    protected DtoBw bw = null;
    protected boolean trafficDone = true;
    public void setTrafficDone(boolean tag) {
        trafficDone = tag;
    }
    public boolean isTrafficDone() {
        return trafficDone;
    }

    public boolean isRunning() {
        return running;
    }


    public void stop() {
        this.running = false;
    }
    public void setRunning() {
        this.running = true;
    }

    public void readBytesAdd(Long l) {
        this.readBytes.addAndGet(l);
    }
    public void readBytesAdd(int i) {
        this.readBytes.addAndGet(i);
    }
    public AtomicLong getReadBytes() {
        return readBytes;
    }
    public long getReadBytesPrev() {
        return readBytesPrev;
    }

    public void setReadBytesPrev(long readBytesPrev) {
        this.readBytesPrev = readBytesPrev;
    }
    public long getUploadTrafficPrev() {
        return uploadTrafficPrev;
    }
    public void setUploadTrafficPrev(long uploadTrafficPrev) {
        this.uploadTrafficPrev = uploadTrafficPrev;
    }
    public DtoBw getDtoBw() {
        return bw;
    }

    public void setDtoBw(DtoBw mybw) {
        bw = mybw;
    }
    /**
     * Replaces the counter object instead of setting its value, so a reference taken earlier from
     * `getReadBytes` keeps counting the old object.
     */
    public void setReadBytes(Long l) {
        this.readBytes = new AtomicLong(l);
    }
}
