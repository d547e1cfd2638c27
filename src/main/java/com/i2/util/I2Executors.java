package com.i2.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class I2Executors {

    /*
    Creates a thread pool with a fixed number of threads operating
    off a shared queue that holds at most 5000 waiting tasks.
    Tasks submitted while all threads are busy wait in the queue;
    once the queue is full, further submissions are rejected.
     */
    public static ExecutorService newFixedThreadPool(int nThreads) {
        // Core and maximum sizes are equal, so the zero keep-alive has no effect. With the default
        // handler, submitting while 5000 tasks are queued throws RejectedExecutionException.
        return new ThreadPoolExecutor(nThreads, nThreads, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(5000));
    }
}
