/*
 * Declares the operations on per-id source and destination caches of file status records: adding,
 * non-blocking polling, size and emptiness checks, clearing, and direct access to a source queue.
 */
package com.i2.dtov2.queue;

import com.i2.dtov2.mode.I2DtoFileStatus;

import java.util.Collection;

/**
 * 文件详细描述: 缓存队列管理器，用于管理文件列表缓存
 **/
public interface QueueManager {
    void addSrc(String uuid, I2DtoFileStatus fileStatus);

    void addDst(String uuid, I2DtoFileStatus fileStatus);

    I2DtoFileStatus pollSrc(String uuid);

    I2DtoFileStatus pollDst(String uuid);

    int getQueueSizeSrc(String uuid);

    int getQueueSizeDst(String uuid);

    void clearSrc(String uuid);

    void clearDst(String uuid);

    boolean srcQueueIsEmpty(String uuid);

    boolean dstQueueIsEmpty(String uuid);

    Collection<I2DtoFileStatus> getSrcQueue(String uuid);
}
