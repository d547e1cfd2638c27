/*
 * Reads listing files from the rule's source storage and turns each object named in them into a
 * file status on the rule's source queue, resolving each object's metadata on a per-rule worker
 * pool. run takes listing pairs either from the rule's source and dest lists or, when MetaUtils
 * reports an unfinished earlier scan, from saved metadata through continueScan, and passes every
 * listed object to saveToMemoryQueue. A shared AtomicLong counts submitted tasks that have not
 * finished, and run polls it until it reaches zero before rewriting the metadata file. While the
 * rule is stopped, listings and objects are collected into two concurrent sets instead of being
 * processed, then saved so a later run can resume from them.
 */
package com.i2.dtov2.scan;

import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.common.Utils;
import com.i2.dtov2.data.meta.MetaUtils;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.SyncPathMapper;
import com.i2.dtov2.mode.rule.SyncRule;
import com.i2.dtov2.queue.MemoryQueueManager;
import com.i2.dtov2.queue.QueueManager;
import com.i2.dtov2.storage.operator.StorageOperator;
import com.i2.dtov2.storage.operator.StorageOperatorPool;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 扫描对象列表线程
 */
public class ScanObjectListingThread implements Runnable {

    private static final Logger logger = LogManager.getLogger(ScanObjectListingThread.class);
    /**
     * Shared singleton queue manager; resolved objects are added to it as source entries under the
     * rule's id.
     */
    private final QueueManager queueManager = MemoryQueueManager.getInstance();
    private final SyncRule rule;
    /**
     * Compared with START_FLAG_RETRY at the start of run, which skips the whole scan for that
     * value.
     */
    private final int startFlag;
    /**
     * Joins a source entry and its target in saved strings, for example "bkt:/list.txt ->
     * tbkt:/out"; continueScan splits saved entries on the same text.
     */
    private final String LISTING_SEPARATOR = " -> ";

    public ScanObjectListingThread(SyncRule rule, int startFlag) {
        this.rule = rule;
        this.startFlag = startFlag;
    }

    @Override
    public void run() {
        //源端存储操作对象
        StorageOperator scanStorageOperator = null;
        try {
            // Returning here still runs the finally block, so the rule is marked scan-complete
            // even though nothing was scanned.
            if (startFlag == DtoConstant.START_FLAG_RETRY) {
                return;
            }
            // Concurrent sets because pool tasks add unfinished objects to needScanObjects while
            // this thread is still adding to them.
            Set<String> needScanObjects = ConcurrentHashMap.newKeySet();
            Set<String> needScanListing = ConcurrentHashMap.newKeySet();
            //申请一个源端存储操作对象
            scanStorageOperator = StorageOperatorPool.getInstance().getStorageOperator(rule.getSrcStorage());
            logger.info("loading object listing...");
            //初始化对象扫描线程池
            int objScanThreadNum = rule.getObjScanThreadNum();
            // Core and maximum size are both the configured thread count, with ten times that
            // count as the third argument; for example 4 threads gives initPool(4, 4, 40, "scan-"
            // plus the rule id).
            ThreadPoolExecutor scanPool = Utils.initPool(objScanThreadNum, objScanThreadNum, objScanThreadNum * 10, "scan-" + rule.getRuleId());
            //记录还在跑的扫描对象的线程数量，通过这个变量判断本次listing是否已经扫描完毕
            AtomicLong threadCount = new AtomicLong(0L);
            //加载listing配置的listing源地址，目标地址
            List<String> source;
            List<String> dest;
            // On a resume the two lists start empty and continueScan fills them; saved objects are
            // submitted to the pool inside continueScan, before any listing below is loaded.
            if (MetaUtils.continueScanListing(rule.getRuleId())) {
                source = new ArrayList<>();
                dest = new ArrayList<>();
                //继续上次扫描，从存储在磁盘上的元数据文件中装载对象列表和listing
                continueScan(source, dest, needScanListing, needScanObjects, threadCount, scanPool);
            } else {
                source = rule.getSource();
                dest = rule.getDest();
            }
            // source and dest are paired by index, so dest must hold at least as many entries as
            // source.
            for (int i = 0; i < source.size(); i++) {
                // The stop state is checked once per listing; after a stop every remaining listing
                // is saved as "source -> dest" rather than loaded.
                if (rule.getStatus().getStatus() == DtoConstant.RULE_STATUS_STOP) {
                    //保存需要扫描的listing信息，用于程序重启后继续处理
                    needScanListing.add(source.get(i) + LISTING_SEPARATOR + dest.get(i));
                } else {
                    //加载listing文件中的对象列表
                    SyncPathMapper pathMapper = new SyncPathMapper(rule.getSrcStorage(), rule.getTargetStorage(), source.get(i), dest.get(i));
                    // Each returned string is later parsed by saveToMemoryQueue as "bucket:/key"
                    // with a URL-encoded key.
                    Set<String> objects = scanStorageOperator.loadFileListing(pathMapper.getSrcBucket(), pathMapper.getSrcPath());
                    objects.forEach(object -> saveToMemoryQueue(needScanObjects, object, threadCount, scanPool, pathMapper));
                }
            }
            // Polls every two seconds; because the counter is raised before each submit and
            // lowered in each task's finally, zero means every submitted task has ended.
            while (threadCount.get() > 0) {
                TimeUnit.SECONDS.sleep(2);
            }
            //清理旧的元数据文件，再保存未处理的部分
            MetaUtils.cleanupListingMetaFile(rule.getRuleId());
            if (needScanListing.size() > 0 || needScanObjects.size() > 0) {
                MetaUtils.writeNeedScanListing(rule.getRuleId(), needScanObjects, needScanListing);
            }
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
            // Only the stop reason is recorded here; the rule's status value is not changed.
            rule.getStatus().setStopReason(DtoConstant.STOP_REASON_STOP_BECAUSE_OF_EXCEPTION);
        } finally {
            // Set in every outcome: normal end, exception, or the early retry return.
            rule.setScanComplete(true);
            //归还存储对象
            StorageOperatorPool.getInstance().putStorageOperator(scanStorageOperator);
            logger.info("{}Scan thread complete", rule.getLogPrefix());
        }
    }

    /**
     * 判断是否需要添加到扫描队列
     *
     * @param needScanObjects 需要扫描的对象
     * @param object          对象信息
     * @param threadCount     扫描线程数量
     * @param scanPool        扫描线程池子
     * @param pathMapper      路径映射
     */
    private void saveToMemoryQueue(Set<String> needScanObjects, String object, AtomicLong threadCount, ThreadPoolExecutor scanPool, SyncPathMapper pathMapper) {
        // Checked once before submitting and again inside the task, because the rule can stop
        // while the task is still waiting in the pool; both paths save the entry as object,
        // separator, targetBucket, ":/" and targetPath.
        if (rule.getStatus().getStatus() == DtoConstant.RULE_STATUS_STOP) {
            //添加到待保存集合，关闭后下一轮listing扫描用这个文件来初始化数据
            needScanObjects.add(object + LISTING_SEPARATOR + pathMapper.getTargetBucket() + ":/" + pathMapper.getTargetPath());
        } else {
            //添加到内存队列
            threadCount.incrementAndGet();
            scanPool.execute(() -> {
                StorageOperator storageOperator = null;
                try {
                    if (rule.getStatus().getStatus() == DtoConstant.RULE_STATUS_STOP) {
                        //添加到待保存集合，关闭后下一轮listing扫描用这个文件来初始化数据
                        needScanObjects.add(object + LISTING_SEPARATOR + pathMapper.getTargetBucket() + ":/" + pathMapper.getTargetPath());
                        return;
                    }
                    storageOperator = StorageOperatorPool.getInstance().getStorageOperator(rule.getSrcStorage());
                    // For example "photos:/a%2Fb.jpg" gives bucket "photos" and, after UTF-8 URL
                    // decoding, key "a/b.jpg"; a string without ":/" leaves the key empty.
                    String[] split = object.split(":/");
                    String bucket = split[0];
                    String key = "";
                    if (split.length > 1) {
                        key = URLDecoder.decode(split[1], "UTF-8");
                    }
                    I2DtoFileStatus fileStatus = storageOperator.getFileStatus(bucket, key, false);
                    // Keys ending in "/" are flagged as directories and add nothing to the file
                    // count or total bytes; every other object adds one file and its length.
                    if (key.endsWith("/")) {
                        fileStatus.setDirectory(true);
                    } else {
                        rule.getStatus().getScanFileCount().incrementAndGet();
                        rule.getStatus().getTotalBytes().addAndGet(fileStatus.getLength());
                    }
                    // Each object gets its own copy of the listing's mapper.
                    SyncPathMapper mapper = new SyncPathMapper();
                    mapper.setSrcStorage(pathMapper.getSrcStorage());
                    mapper.setTargetStorage(pathMapper.getTargetStorage());
                    mapper.setTargetBucket(pathMapper.getTargetBucket());
                    mapper.setTargetPath(pathMapper.getTargetPath());
                    //path从bucket名开始，桶名和路径合在一起
                    mapper.setSrcBucket(bucket);
                    mapper.setSrcPath("");
                    fileStatus.setPathMapper(mapper);
                    // The object enters the rule's source queue only after its status and mapper
                    // are both set.
                    queueManager.addSrc(rule.getRuleId(), fileStatus);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    rule.getStatus().setStopReason(DtoConstant.STOP_REASON_STOP_BECAUSE_OF_EXCEPTION);
                } finally {
                    // Lowered in finally so failed tasks and tasks that returned on a stop still
                    // let the wait loop in run finish.
                    threadCount.decrementAndGet();
                    StorageOperatorPool.getInstance().putStorageOperator(storageOperator);
                }

            });
        }
    }

    /**
     * 从元数据文件中装载上次未扫描完的listing和对象
     *
     * @param source          列表源集合
     * @param dest            列表目标集合
     * @param needScanListing 需要扫描的listing集合
     * @param needScanObjects 需要扫描的对象集合
     * @param threadCount     线程数量监控
     * @param scanPool        线程池子
     * @throws IOException            io异常
     */
    private void continueScan(List<String> source, List<String> dest, Set<String> needScanListing, Set<String> needScanObjects, AtomicLong threadCount, ThreadPoolExecutor scanPool) throws IOException {
        // Fills both sets from the rule's saved metadata, holding "object -> target" and "source
        // -> dest" strings.
        MetaUtils.readNeedScanListing(rule.getRuleId(), needScanObjects, needScanListing);
        // The sets are emptied before the replay so that they collect only what this run leaves
        // unfinished.
        List<String> savedListing = new ArrayList<>(needScanListing);
        List<String> savedObjects = new ArrayList<>(needScanObjects);
        needScanListing.clear();
        needScanObjects.clear();
        // Each saved listing becomes one more source and dest pair for the loop in run; entries
        // without the separator are dropped.
        if (savedListing.size() > 0) {
            savedListing.forEach(listing -> {
                String[] paths = listing.split(LISTING_SEPARATOR);
                if (paths.length > 1) {
                    source.add(paths[0]);
                    dest.add(paths[1]);
                }
            });
        }
        if (savedObjects.size() > 0) {
            savedObjects.forEach(object -> {
                String[] paths = object.split(LISTING_SEPARATOR);
                if (paths.length > 1) {
                    // The mapper is built from the saved object and target strings, and
                    // saveToMemoryQueue then reads its target bucket and path; if the rule is
                    // stopped again, the object goes back into the just-cleared needScanObjects.
                    SyncPathMapper pathMapper = new SyncPathMapper(rule.getSrcStorage(), rule.getTargetStorage(), paths[0], paths[1]);
                    saveToMemoryQueue(needScanObjects, paths[0], threadCount, scanPool, pathMapper);
                }
            });
        }
    }
}
