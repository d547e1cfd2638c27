/*
 * Wraps a stream in a `BufferedInputStream` and checks the shared status on each array read. If
 * the status is stopped, it closes the stream, removes this stream's bytes from the shared count
 * and throws `DtoInputStreamException`. Otherwise it waits on the bandwidth limiter, caps the read
 * length through it, and adds the bytes read both to the shared count and to this stream's own
 * count.
 */
package com.i2.dto.io;

import com.i2.dto.model.DtoBw;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

public class DtoInputStream extends InputStream {

    protected InputStream ins = null;
    protected DtoIOStatus status = null;
    /**
     * Bytes read through this instance only, kept so that a pause can take exactly this stream's
     * share back out of the shared count.
     */
    protected AtomicLong fileReadBytes = new AtomicLong(0L);

    public DtoInputStream(InputStream ins, DtoIOStatus status) {
        this.ins = new BufferedInputStream(ins);
        this.status = status;
    }

    @Override
    public int read() throws IOException {

        // Single-byte reads skip the pause check, the throttling and the byte counting.
        return this.ins.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        if (!status.isRunning()) {
            ins.close();
            ins = null;
            // For example, with a shared count of 1000 of which this stream read 300, the shared
            // count drops to 700 and this stream's count resets to 0.
            status.readBytesAdd(Long.valueOf(-fileReadBytes.longValue()));
            fileReadBytes.set(0L);

            throw new DtoInputStreamException("By pause");
        }
        DtoBw bw = status.getDtoBw();
        try {
            if (bw != null) {
                bw.bwControl();
            } else {
                // With no limiter configured, a fresh `DtoBw(null)` is used only for this call to
                // cap the length and take the update; it is not stored in the status.
                bw = new DtoBw(null);
            }
        } catch (Exception e) {
            // Any failure while waiting on the limiter is rethrown as the unchecked stream
            // exception.
            throw new DtoInputStreamException("By InterrptedException");

        }
        int n = this.ins.read(b, 0, bw.getMaxIO(b.length));
        // At end of stream `n` is -1, which counts as 0 bytes, while `bw.update` still receives
        // the raw -1.
        status.readBytesAdd(n < 0 ? 0 : n);
        bw.update(n);
        fileReadBytes.addAndGet(n < 0 ? 0L : n);
        return n;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (!status.isRunning()) {
            ins.close();
            ins = null;
            status.readBytesAdd(Long.valueOf(-fileReadBytes.longValue()));
            fileReadBytes.set(0L);

            throw new DtoInputStreamException("By pause");
        }
        DtoBw bw = status.getDtoBw();
        try {
            if (bw != null) {
                bw.bwControl();
            } else {
                bw = new DtoBw(null);
            }
        } catch (Exception e) {
            throw new DtoInputStreamException("By InterrptedException");

        }
        len = bw.getMaxIO(len);
        int n = this.ins.read(b, off, len);
        status.readBytesAdd(n < 0 ? 0 : n);
        bw.update(n);
        fileReadBytes.addAndGet(n < 0 ? 0L : n);
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        return this.ins.skip(n);
    }

    @Override
    public int available() throws IOException {
        return this.ins.available();
    }

    @Override
    public void close() throws IOException {
        // `ins` is null after a pause has closed it, so this check stops a second close.
        if (this.ins != null) {
            this.ins.close();
        }
    }

    @Override
    public synchronized void mark(int readlimit) {
        this.ins.mark(readlimit);
    }

    /**
     * Returns false even though `mark` and `reset` delegate to the buffered stream.
     */
    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public synchronized void reset() throws IOException {
        this.ins.reset();
    }

    public InputStream getIns() {
        return ins;
    }

    public void setIns(InputStream ins) {
        this.ins = ins;
    }

    public AtomicLong getFileReadBytes() {
        return fileReadBytes;
    }

    public void setFileReadBytes(AtomicLong fileReadBytes) {
        this.fileReadBytes = fileReadBytes;
    }
}
