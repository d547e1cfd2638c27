/*
 * Keeps idle StorageOperator instances in per-storage FIFO queues so they can be reused instead of
 * rebuilt. A borrower takes one with getStorageOperator, which falls back to the factory when the
 * queue is empty, and hands it back with putStorageOperator, which stamps the return time. A
 * single daemon thread, started once with the singleton, closes entries idle for more than ten
 * minutes. removeStorageOperatorFromCache closes and drops every idle operator for one storage.
 */
package com.i2.dtov2.storage.operator;

import com.i2.dtov2.mode.rule.StorageConfig;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageOperatorPool {

    private static final Logger logger = LoggerFactory.getLogger(StorageOperatorPool.class);

    /**
     * Static and shared by all callers: it maps a storage uuid to its queue of idle operators,
     * with the oldest return at the head.
     */
    private static final ConcurrentHashMap<String, ConcurrentLinkedQueue<PoolEntity>> CACHE_MAP = new ConcurrentHashMap<>();

    /**
     * Ten minutes in milliseconds (600000). With the one-minute sweep, an operator is closed
     * between ten and about eleven minutes after it was returned.
     */
    private static final long EXPIRED_TIME = 10 * 60 * 1000L;

    private static volatile StorageOperatorPool instances;

    private StorageOperatorPool() {
        // 后台线程定期关闭闲置超时的操作对象
        Runnable expireChecker = () -> {
            logger.info("operator-pool-expire-checker start");
            while (true) {
                long now = System.currentTimeMillis();
                CACHE_MAP.values().forEach(queue -> {
                    if (queue != null) {
                        while (!queue.isEmpty()) {
                            PoolEntity head = queue.peek();
                            // Entries are appended in return order, so the first head that is
                            // still fresh ends the scan of that queue.
                            if (head != null && now - head.getTime() > EXPIRED_TIME) {
                                // remove fails if a borrower polled the same entry in the
                                // meantime. Only the thread that removed the entry closes it, so
                                // this sweep never closes an operator that has been handed out.
                                if (queue.remove(head)) {
                                    head.getOperator().close();
                                }
                            } else {
                                break;
                            }
                        }
                    }
                });
                try {
                    Thread.sleep(60 * 1000L);
                } catch (InterruptedException e) {
                    // An interrupt ends the checker thread, and after that nothing expires idle
                    // operators.
                    throw new RuntimeException(e);
                }
            }
        };
        Thread thread = new Thread(expireChecker);
        thread.setName("operator-pool-expire-checker");
        // As a daemon thread, the endless loop does not keep the JVM alive on shutdown.
        thread.setDaemon(true);
        thread.start();
    }

    public static StorageOperatorPool getInstance() {
        // Double-checked locking on the volatile field builds the pool only once, so the checker
        // thread also starts only once.
        if (instances == null) {
            synchronized (StorageOperatorPool.class) {
                if (instances == null) {
                    instances = new StorageOperatorPool();
                }
            }
        }
        return instances;
    }

    public StorageOperator getStorageOperator(StorageConfig storageConfig) {
        String uuid = storageConfig.getStoUuid();
        if (CACHE_MAP.get(uuid) == null) {
            addNewQueueToCache(uuid);
        }
        ConcurrentLinkedQueue<PoolEntity> queue = CACHE_MAP.get(uuid);
        // A polled operator belongs to the caller until it is put back. An empty queue means the
        // caller gets a brand-new operator from the factory.
        PoolEntity poolEntity = queue.poll();
        if (poolEntity == null) {
            return StorageOperatorFactory.getStorageOperator(storageConfig);
        }
        return poolEntity.getOperator();
    }

    public void putStorageOperator(StorageOperator... operators) {
        for (StorageOperator operator : operators) {
            if (operator != null) {
                // The return key is the operator's own getStorageUuid, so it lands in the queue it
                // was taken from only if that value equals the config's getStoUuid.
                String uuid = operator.getStorageUuid();
                if (CACHE_MAP.get(uuid) == null) {
                    addNewQueueToCache(uuid);
                }
                ConcurrentLinkedQueue<PoolEntity> queue = CACHE_MAP.get(uuid);
                queue.add(new PoolEntity(operator, System.currentTimeMillis()));
            }
        }
    }

    public void removeStorageOperatorFromCache(String uuid) {
        if (CACHE_MAP.containsKey(uuid)) {
            ConcurrentLinkedQueue<PoolEntity> poolEntities = CACHE_MAP.get(uuid);
            PoolEntity poolEntity;
            while ((poolEntity = poolEntities.poll()) != null) {
                poolEntity.getOperator().close();
            }
            CACHE_MAP.remove(uuid);
        }
    }

    /**
     * The synchronized re-check stops two threads that both saw no queue from each putting one,
     * which would drop entries already added to the first queue.
     */
    private synchronized void addNewQueueToCache(String uuid) {
        if (CACHE_MAP.get(uuid) == null) {
            CACHE_MAP.put(uuid, new ConcurrentLinkedQueue<>());
        }
    }

    private static class PoolEntity {
        private final StorageOperator operator;
        private final long time;

        private PoolEntity(StorageOperator operator, long time) {
            this.operator = operator;
            this.time = time;
        }

        public StorageOperator getOperator() {
            return operator;
        }

        public long getTime() {
            return time;
        }
    }
}
