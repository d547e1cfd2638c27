/*
 * volatile makes each read and write visible across threads, but a check followed by a set is not
 * atomic.
 */
package com.i2.dto.model;

/**
 * Completion flag of one part of a multipart transfer. The part's worker sets it and the
 * waiting thread polls it, so it is volatile.
 */
public class ThreadStatus {
    private volatile boolean finished = false;

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
