/*
 * Hands out one ReentrantLock per path string, so callers locking the same path share it. Weak
 * values let unused locks be collected.
 */
package com.i2.util;

import com.google.common.collect.MapMaker;

import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LockUtils {
    private LockUtils() {
    }

    private static final Map<String, Lock> LOCK_MAP = new MapMaker().weakValues().makeMap();

    public static synchronized Lock buildLock(String path) {
        return LOCK_MAP.computeIfAbsent(path, k -> new ReentrantLock());
    }
}
