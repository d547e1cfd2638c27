/*
 * Keeps two in-memory maps of bounded blocking queues of file status records, one for the source
 * side and one for the destination side, each keyed by a string id, behind one lazily created
 * shared instance. Adders create a key's queue on first use and block while it is full. Pollers,
 * size checks and emptiness checks treat a missing queue as empty. Clearing empties the queue and
 * drops the key, so a later add starts a fresh queue. All state lives in the instance returned by
 * getInstance, so every caller sharing it sees the same queues.
 */
package com.i2.dtov2.queue;

import com.i2.dtov2.mode.I2DtoFileStatus;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件详细描述: 基于JDK内存队列实现的缓存队列管理器
 **/
public class MemoryQueueManager implements QueueManager {
    private static final Logger logger = LoggerFactory.getLogger(MemoryQueueManager.class);

    /**
     * Source-side queues, one per id; an entry exists from the first addSrc for that id until
     * clearSrc removes it.
     */
    private final ConcurrentHashMap<String, LinkedBlockingQueue<I2DtoFileStatus>> SRC_QUEUE = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<String, LinkedBlockingQueue<I2DtoFileStatus>> DST_QUEUE = new ConcurrentHashMap<>();

    /**
     * volatile so the double-checked creation in getInstance publishes a fully built object to
     * threads that skip the lock.
     */
    private static volatile MemoryQueueManager instance = null;

    private MemoryQueueManager() {
    }

    public static MemoryQueueManager getInstance() {
        if (instance == null) {
            synchronized (MemoryQueueManager.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (instance == null) {
                    instance = new MemoryQueueManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void addSrc(String uuid, I2DtoFileStatus fileStatus) {
        LinkedBlockingQueue<I2DtoFileStatus> queue = SRC_QUEUE.get(uuid);
        if (queue == null) {
            synchronized (MemoryQueueManager.class) {
                // computeIfAbsent builds at most one queue per id, even when several threads saw
                // null, so all of them put into the same queue; each queue holds up to 100000
                // entries.
                queue = SRC_QUEUE.computeIfAbsent(uuid, v -> new LinkedBlockingQueue<>(100000));
            }
        }
        try {
            // put blocks the caller while the queue holds 100000 items, until a poller frees
            // space; if the caller is interrupted, the record is not queued and only the message
            // is logged.
            queue.put(fileStatus);
        } catch (InterruptedException e) {
            logger.error(e.getMessage());
        }
    }

    @Override
    public void addDst(String uuid, I2DtoFileStatus fileStatus) {
        LinkedBlockingQueue<I2DtoFileStatus> queue = DST_QUEUE.get(uuid);
        if (queue == null) {
            synchronized (MemoryQueueManager.class) {
                queue = DST_QUEUE.computeIfAbsent(uuid, v -> new LinkedBlockingQueue<>(100000));
            }
        }
        try {
            queue.put(fileStatus);
        } catch (InterruptedException e) {
            logger.error(e.getMessage());
        }
    }

    @Override
    public I2DtoFileStatus pollSrc(String uuid) {
        LinkedBlockingQueue<I2DtoFileStatus> queue = SRC_QUEUE.get(uuid);
        I2DtoFileStatus fileStatus = null;
        if (queue != null && !queue.isEmpty()) {
            // poll does not wait; the method returns null when no queue exists for the id or the
            // queue is empty.
            fileStatus = queue.poll();
        }
        return fileStatus;
    }

    @Override
    public I2DtoFileStatus pollDst(String uuid) {
        LinkedBlockingQueue<I2DtoFileStatus> queue = DST_QUEUE.get(uuid);
        I2DtoFileStatus fileStatus = null;
        if (queue != null && !queue.isEmpty()) {
            fileStatus = queue.poll();
        }
        return fileStatus;
    }
    @Override
    public int getQueueSizeSrc(String uuid) {
        LinkedBlockingQueue<I2DtoFileStatus> queue = SRC_QUEUE.get(uuid);
        // An unknown id reports 0 instead of failing.
        return (queue != null && !queue.isEmpty()) ? queue.size() : 0;
    }

    @Override
    public int getQueueSizeDst(String uuid) {
        LinkedBlockingQueue<I2DtoFileStatus> queue = DST_QUEUE.get(uuid);
        return (queue != null && !queue.isEmpty()) ? queue.size() : 0;
    }

    @Override
    public void clearSrc(String uuid) {
        LinkedBlockingQueue<I2DtoFileStatus> queue = SRC_QUEUE.get(uuid);
        if (queue != null) {
            queue.clear();
            // Removing the key means getSrcQueue returns null and the next addSrc creates a new
            // queue.
            SRC_QUEUE.remove(uuid);
        }
    }

    @Override
    public void clearDst(String uuid) {
        LinkedBlockingQueue<I2DtoFileStatus> queue = DST_QUEUE.get(uuid);
        if (queue != null) {
            queue.clear();
            DST_QUEUE.remove(uuid);
        }
    }

    @Override
    public boolean srcQueueIsEmpty(String uuid) {
        LinkedBlockingQueue<I2DtoFileStatus> queue = SRC_QUEUE.get(uuid);
        if (queue != null) {
            return queue.isEmpty();
        }
        // An id with no queue counts as empty.
        return true;
    }
    @Override
    public boolean dstQueueIsEmpty(String uuid) {
        LinkedBlockingQueue<I2DtoFileStatus> queue = DST_QUEUE.get(uuid);
        if (queue != null) {
            return queue.isEmpty();
        }
        return true;
    }

    @Override
    public Collection<I2DtoFileStatus> getSrcQueue(String uuid) {
        // Returns the managed queue itself, or null for an unknown id, so changes made through it
        // affect what pollSrc later returns.
        return SRC_QUEUE.get(uuid);
    }
}
