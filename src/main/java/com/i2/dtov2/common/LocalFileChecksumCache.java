/*
 * Keeps one process-wide cache of file checksums, keyed by path and tagged with the modification
 * time each checksum was computed for. getInstance() creates the instance lazily, using
 * double-checked locking on a volatile field. getChecksum() returns a stored checksum only when
 * the caller's modification time matches the stored one. Guava limits the cache to 100000 entries
 * and drops entries not read for two days.
 */
package com.i2.dtov2.common;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

public class LocalFileChecksumCache {
    private final Cache<String, CacheData> cache;

    /**
     * The field is volatile so that threads passing the unsynchronized first check see a fully
     * constructed instance.
     */
    private static volatile LocalFileChecksumCache instance;


    public static LocalFileChecksumCache getInstance() {
        if (LocalFileChecksumCache.instance == null) {

            synchronized (LocalFileChecksumCache.class) {
                if (LocalFileChecksumCache.instance == null) {
                    LocalFileChecksumCache.instance = new LocalFileChecksumCache();
                }
            }
        }
        return LocalFileChecksumCache.instance;
    }

    private LocalFileChecksumCache() {
        // 配置缓存
        cache = CacheBuilder.newBuilder()
                .maximumSize(100000) // 最大缓存条目数
                .expireAfterAccess(2, TimeUnit.DAYS) // 最后访问后2天过期
                .build();
    }

    public void addCache(String filePath, long modifyTime, String checksum) {
        // Adding an entry for a path that is already cached replaces the earlier entry.
        cache.put(filePath, new CacheData(modifyTime, checksum));
    }

    public String getChecksum(String filePath, long modifyTime) {
        CacheData cacheData = cache.getIfPresent(filePath);
        if (cacheData != null) {
            // 检查修改时间
            if (cacheData.getModifyTime() == modifyTime) {
                // If the stored time is 1000, a call with 1000 returns the checksum. A call with
                // 2000 returns null and removes the entry, so a later call with 1000 also gets
                // null until addCache runs again.
                return cacheData.getChecksum();
            } else {
                // 时间不匹配，使缓存失效
                cache.invalidate(filePath);
            }
        }
        // 缓存中不存在对应数据
        return null;
    }

    private static class CacheData {
        private final long modifyTime;
        private final String checksum;

        public CacheData(long modifyTime, String checksum) {
            this.modifyTime = modifyTime;
            this.checksum = checksum;
        }

        public long getModifyTime() {
            return modifyTime;
        }

        public String getChecksum() {
            return checksum;
        }
    }
}
