/*
 * Wraps an input stream so every byte read is throttled by BandwidthLimiter under the given uuid,
 * added to the traffic counter of the RuleStatus and, when needGetMd5 is set, fed into an MD5
 * digest. Single-byte reads are charged in batches of 256. Bulk reads are charged after the
 * underlying read returns, so the wait delays the next call rather than the bytes just delivered.
 * The remaining InputStream methods pass straight to the wrapped stream.
 */
package com.i2.dtov2.tran.bandwidth;

import com.i2.dtov2.mode.RuleStatus;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

public class BandwidthLimitedInputStream extends InputStream {

    private final InputStream in;
    private final String uuid;
    /**
     * Single-byte reads since the last charge; reset to 0 each time a batch of 256 is paid for.
     */
    private int byteCount = 0;
    private boolean needGetMd5;
    /**
     * Null unless needGetMd5 is true; every read method checks needGetMd5 before touching it.
     */
    private MessageDigest md5Digest;

    private final RuleStatus ruleStatus;

    /**
     * Caches the hex string because MessageDigest.digest() resets the digest, so computing it a
     * second time would hash nothing.
     */
    private String md5 = null;

    public BandwidthLimitedInputStream(InputStream in, String uuid, boolean needGetMd5,
                                       RuleStatus ruleStatus) throws NoSuchAlgorithmException {
        this.in = in;
        this.uuid = uuid;
        this.needGetMd5 = needGetMd5;
        this.ruleStatus = ruleStatus;
        if (needGetMd5) {
            md5Digest = MessageDigest.getInstance("md5");
        }
    }

    @Override
    public int read() throws IOException {
        // The check runs before counting, so the first 256 calls pass freely and the 257th pays
        // for them: getPermission(uuid, 256) costs 256 >> 8 = 1 permit.
        if (byteCount >= 256) {
            BandwidthLimiter.getPermission(uuid, 256);
            byteCount = 0;
        }
        byteCount++;

        int read = in.read();
        if (needGetMd5 && read != -1) {
            md5Digest.update((byte) read);
        }
        if (read != -1) {
            ruleStatus.getTraffic().incrementAndGet();
        }
        return read;
    }

    @Override
    public int read(byte[] b) throws IOException {
        int readBytes = in.read(b);
        if (needGetMd5 && readBytes != -1) {
            md5Digest.update(b, 0, readBytes);
        }
        // A 4096-byte read is charged 4096 >> 8 = 16 permits once the data is already in b.
        BandwidthLimiter.getPermission(uuid, readBytes);
        if (readBytes != -1) {
            ruleStatus.getTraffic().addAndGet(readBytes);
        }
        return readBytes;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int readBytes = in.read(b, off, len);
        if (needGetMd5 && readBytes != -1) {
            // Only the bytes actually returned, starting at off, are hashed; len is merely the
            // upper bound.
            md5Digest.update(b, off, readBytes);
        }
        BandwidthLimiter.getPermission(uuid, readBytes);
        if (readBytes != -1) {
            ruleStatus.getTraffic().addAndGet(readBytes);
        }
        return readBytes;
    }

    @Override
    public long skip(long n) throws IOException {
        return in.skip(n);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        in.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        in.reset();
    }

    @Override
    public boolean markSupported() {
        return in.markSupported();
    }

    /**
     * the md5 of the data read; this call must be after read the input stream completely
     *
     * @return md5, or an empty string when no md5 is computed
     */
    public String getMd5() {
        if (needGetMd5) {
            if (md5 == null) {
                md5 = Hex.encodeHexString(md5Digest.digest());
            }
            return md5;
        }
        return "";
    }
}
