/*
 * Keeps one Guava RateLimiter per uuid in static maps, so all streams sharing a uuid draw from the
 * same budget. One permit stands for 256 bytes: a speed becomes speed >> 8 permits per second and
 * getPermission asks for byteCount >> 8 permits, at least one. A speed of 0 pauses the uuid
 * instead, and a uuid with no limiter passes freely.
 */
package com.i2.dtov2.tran.bandwidth;

import com.google.common.util.concurrent.RateLimiter;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * this class is a utility class , this class is for the
 * sending/downloading input/output stream rate limiting
 */
public class BandwidthLimiter {

    private static final Map<String, RateLimiter> UUID_LIMITER_MAP = new ConcurrentHashMap<>();
    private static final Set<String> ZERO_SPEED_RULE = ConcurrentHashMap.newKeySet();

    public static void addLimiter(String uuid, long speed) {
        if (speed == 0) {
            ZERO_SPEED_RULE.add(uuid);
            return;
        }
        if (speed > 0) {
            // For example 1048576 gives 4096 permits per second; any speed under 256 shifts to 0
            // and is raised to 1, the lowest rate.
            long l = speed >> 8;
            if (l == 0) {
                l = 1;
            }
            RateLimiter rateLimiter = RateLimiter.create(l);
            UUID_LIMITER_MAP.put(uuid, rateLimiter);
        }
    }

    public static void removeLimiter(String uuid) {
        ZERO_SPEED_RULE.remove(uuid);
        UUID_LIMITER_MAP.remove(uuid);
    }

    /**
     * update the rate limiter
     *
     * @param uuid  the job uuid
     * @param speed the speed
     */
    public static void updateLimiter(String uuid, long speed) {

        if (speed == 0) {
            ZERO_SPEED_RULE.add(uuid);
            return;
        }

        ZERO_SPEED_RULE.remove(uuid);
        // speed is non-zero here, so this branch only creates a limiter for a positive speed; a
        // negative speed drops the limiter and leaves the uuid unlimited, while a pause set above
        // keeps any existing limiter for when it ends.
        if (!UUID_LIMITER_MAP.containsKey(uuid) && speed >= 0) {
            addLimiter(uuid, speed);
        } else if (speed < 0) {
            UUID_LIMITER_MAP.remove(uuid);
        } else {
            RateLimiter rateLimiter = UUID_LIMITER_MAP.get(uuid);
            rateLimiter.setRate(Math.max(1, speed >> 8));
        }
    }

    private static RateLimiter getLimiter(String uuid) {
        return UUID_LIMITER_MAP.get(uuid);
    }

    /**
     * the method will block if
     * ZERO_SPEED_RULE.contains(uuid) or RateLimiter.acquire (if the limiter is limiting)
     * a same uuid of RateLimiter will access concurrently
     *
     * @param uuid      the uuid of RateLimiter
     * @param byteCount the number of bytes
     */
    public static void getPermission(String uuid, int byteCount) {
        // Polls once a second while the uuid is paused; an interrupt ends the wait with a
        // RuntimeException.
        while (ZERO_SPEED_RULE.contains(uuid)) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        RateLimiter limiter = getLimiter(uuid);
        if (limiter != null) {
            // A 1000-byte request costs 1000 >> 8 = 3 permits; anything under 512 bytes costs 1.
            limiter.acquire(Math.max(1, byteCount >> 8));
        }
    }

}
