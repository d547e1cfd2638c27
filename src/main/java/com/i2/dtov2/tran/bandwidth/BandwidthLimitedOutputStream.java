/*
 * Wraps an output stream so writes are throttled by BandwidthLimiter under the given uuid before
 * they reach the wrapped stream; unlike the input wrapper it keeps no traffic count or digest.
 */
package com.i2.dtov2.tran.bandwidth;

import java.io.IOException;
import java.io.OutputStream;

public class BandwidthLimitedOutputStream extends OutputStream {

    private final OutputStream originalOutPutStream;
    private final String uuid;

    private int byteCount = 0;

    public BandwidthLimitedOutputStream(OutputStream os, String uuid) {
        originalOutPutStream = os;
        this.uuid = uuid;
    }

    @Override
    public void write(int b) throws IOException {
        // Same batching as the input side: 256 single-byte writes pass, then the next one first
        // pays one permit for them.
        if (byteCount >= 256) {
            BandwidthLimiter.getPermission(uuid, 256);
            byteCount = 0;
        }
        originalOutPutStream.write(b);
        byteCount++;
    }

    @Override
    public void write(byte[] b) throws IOException {
        BandwidthLimiter.getPermission(uuid, b.length);
        // Writes directly rather than through write(b, 0, len) here, so the array is charged only
        // once.
        originalOutPutStream.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        BandwidthLimiter.getPermission(uuid, len);
        originalOutPutStream.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        originalOutPutStream.flush();
    }

    @Override
    public void close() throws IOException {
        originalOutPutStream.close();
    }

    /**
     * Writes made through the returned stream are not throttled.
     */
    public OutputStream getOriginalOutPutStream() {
        return originalOutPutStream;
    }
}
