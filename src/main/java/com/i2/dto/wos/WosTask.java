/*
 * Both fields are final and created with the task, so every caller of the getters shares one queue
 * and one status object.
 */
package com.i2.dto.wos;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A WOS transfer task: the queue FileParser fills with the parsed files, and the task counters.
 * The queue is unbounded; FileParser slows itself down when it grows past 4000 entries.
 */
public class WosTask {
    /**
     * A LinkedBlockingQueue, so threads that put and take entries need no extra locking.
     */
    private final BlockingQueue<WosFile> wosFileQueue = new LinkedBlockingQueue<>();
    private final WosTaskStatus status = new WosTaskStatus();

    public BlockingQueue<WosFile> getWosFileQueue() {
        return wosFileQueue;
    }

    public WosTaskStatus getStatus() {
        return status;
    }
}
