/*
 * Runs one full scan pass for a rule, on either the source or the target side. It first fills a
 * shared work deque with starting entries, taken from the configured prefixes or the bucket-log
 * location, or it resubmits entries cached by an earlier stopped pass. The main loop then polls
 * that deque, chooses a worker type for each entry and submits it to the scan pool. Every worker
 * receives the same deque, running counters, exclusion map and suffix set. If the rule was
 * stopped, the entries left in the deque are saved for a later continue start. The rule is always
 * marked scan-complete at the end.
 */
package com.i2.dtov2.scan;

import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.common.Utils;
import com.i2.dtov2.data.dao.ExecResultDao;
import com.i2.dtov2.data.meta.MetaUtils;
import com.i2.dtov2.mode.ExecResult;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.SyncPathMapper;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.dtov2.mode.rule.SyncRule;
import com.i2.dtov2.queue.MemoryQueueManager;
import com.i2.dtov2.queue.QueueManager;
import com.i2.dtov2.storage.operator.StorageOperator;
import com.i2.dtov2.storage.operator.StorageOperatorPool;
import com.i2.dtov2.tran.RuleDbInsertThread;
import com.i2.util.SystemConfig;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 控制单次完全扫描
 * 每次扫描会完整走完完整目录树，并将比较结果添加到比较队列中
 */
public class ScanThread implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(ScanThread.class);

    /**
     * 扫描所属的规则
     */
    private final BaseRule rule;
    /**
     * 全局内存队列管理器
     */
    private final QueueManager queueManager;
    /**
     * 是否扫描源端（否则扫描目标端）
     */
    private final boolean isSrcScan;
    /**
     * 排除路径
     */
    private final Map<String, List<String>> exMap;
    /**
     * 排除格式
     */
    private final Set<String> suffixFilter;
    /**
     * 扫描过滤对象标记（0:不过滤;1:白名单;2:黑名单）
     */
    private final int filterType;
    /**
     * 存档标记
     */
    private final boolean archiveFlag;
    /**
     * 扫描线程池
     */
    private volatile ThreadPoolExecutor scanPool;
    /**
     * 枚举list线程池
     */
    private volatile ThreadPoolExecutor scanListingPool;

    /**
     * Execution id, passed only to orphan-file scan tasks.
     */
    private final Long execId;
    /**
     * 1：重新扫描
     * 2：从上次缓存继续扫描
     * 3：不扫描
     */
    private final int startFlag;
    /**
     * 任务执行信息入库线程
     */
    private final RuleDbInsertThread dbInserter;
    /**
     * bucket log time
     */
    private final AtomicLong scanFinishTime = new AtomicLong(0);
    /**
     * 比较更新时间
     */
    private boolean compareUpdateTime = false;
    /**
     * 孤儿文件检索和比较线程池
     */
    private volatile ThreadPoolExecutor orphanComparePool;

    /**
     * The constructor only captures settings. The exclusion map and suffix set start empty and are
     * filled inside run, and compareUpdateTime stays false until run reads the config. archiveFlag
     * is true only for a SyncRule whose archive flag is 1.
     */
    public ScanThread(BaseRule rule, boolean isSrcScan, Long execId, int startFlag,
        RuleDbInsertThread dbInserter) {
        exMap = new HashMap<>();
        suffixFilter = new HashSet<>();
        queueManager = MemoryQueueManager.getInstance();
        this.isSrcScan = isSrcScan;
        this.rule = rule;
        this.filterType = rule.getFilterType();
        this.execId = execId;
        if (rule instanceof SyncRule) {
            this.archiveFlag = ((SyncRule) rule).getArchiveFlag() == 1;
        } else {
            this.archiveFlag = false;
        }
        this.startFlag = startFlag;
        this.dbInserter = dbInserter;
        this.orphanComparePool = null;
    }

    /**
     * 构建排除map
     */
    private void initExMapAndFilter() {
        // For a non-localfs source each entry reads "bucket:path" and is grouped by bucket. For
        // example, "bkt:a/b" gives {"bkt": ["a/b"]}. An entry with no colon, or nothing after
        // it, registers the bucket with an empty list. Everything after the first colon is kept
        // as the path.
        if (rule.getExList() != null) {
            rule.getExList().forEach(exPath -> {
                if (!rule.getSrcStorage().getStorageType().equalsIgnoreCase("localfs")) {
                    String[] split = exPath.split(":", 2);
                    List<String> paths = exMap.computeIfAbsent(split[0], k -> new ArrayList<>());
                    if (split.length > 1 && !split[1].isEmpty()) {
                        paths.add(split[1]);
                    }
                } else {
                    // Local filesystem sources ignore colons and store every entry, unchanged,
                    // under the single key LOCAL_BUCKET.
                    List<String> paths = exMap.computeIfAbsent("LOCAL_BUCKET", k -> new ArrayList<>());
                    paths.add(exPath);
                }
            });
        }
        // The filter string is comma-separated, and each item containing a dot contributes
        // whatever follows its first dot. So "*.txt,a.tar.gz,pdf" yields {"txt", "tar.gz"}, and
        // "pdf" is dropped.
        if (StringUtils.isNoneBlank(rule.getFilterStr())) {
            String filterStr = rule.getFilterStr();
            String[] split = filterStr.split(",");
            for (String s : split) {
                if (StringUtils.isNoneBlank(s) && s.contains(".")) {
                    String suffix = s.substring(s.indexOf(".") + 1);
                    suffixFilter.add(suffix);
                }
            }
        }
    }

    @Override
    public void run() {
        StorageOperator storageOperator = null;
        boolean recoverOperator = true;
        try {
            // Returning here still runs the finally block, so the rule is marked scan-complete
            // even though no pool was created; the null checks in finally allow for this.
            if (startFlag == DtoConstant.START_FLAG_RETRY) {
                return;
            }
            // Update-time comparison is enabled only when compare_update_time parses to 1. An
            // empty value keeps it false, and a non-numeric value throws into the outer catch.
            if (!SystemConfig.getInstance().getConfigByKey("compare_update_time").isEmpty()) {
                compareUpdateTime = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("compare_update_time")) == 1;
            }
            logger.info("{}Scan thread start, compare_update_time = {}", rule.getLogPrefix(), compareUpdateTime);
            // 初始化相关线程池
            initPool();
            // 构建排除map和后缀过滤set
            initExMapAndFilter();
            // 正在进行比较或扫描的线程数
            AtomicInteger runningThreadCount = new AtomicInteger(0);
            // 正在进行孤儿文件检索的线程数
            AtomicInteger orphanCompareThreadCount = new AtomicInteger(0);
            List<String> source = rule.getSource();
            List<String> dest = rule.getDest();
            ConcurrentLinkedDeque<I2DtoFileStatus> needScanQueue = new ConcurrentLinkedDeque<>();
            // 重新扫描或 listing 类型任务：从配置的各个前缀开始扫描
            if (startFlag == DtoConstant.START_FLAG_START
                || (rule instanceof SyncRule && (((SyncRule) rule).getRuleType() == DtoConstant.RULE_TYPE_LISTING))) {
                //config各个前缀
                for (int i = 0; i < source.size(); i++) {
                    SyncPathMapper pathMapper;
                    // Listing rules read from the listing storage instead of the source storage.
                    // Target paths come from dest at the same index, so dest must have at least as
                    // many entries as source.
                    if (rule instanceof SyncRule && ((SyncRule) rule).getRuleType() == DtoConstant.RULE_TYPE_LISTING) {
                        pathMapper = new SyncPathMapper(
                            ((SyncRule) rule).getListingStorage(),
                            rule.getTargetStorage(),
                            source.get(i),
                            dest.get(i)
                        );
                    } else {
                        pathMapper = new SyncPathMapper(
                            rule.getSrcStorage(),
                            rule.getTargetStorage(),
                            source.get(i),
                            dest.get(i)
                        );
                    }
                    I2DtoFileStatus dtoFileStatus = new I2DtoFileStatus();
                    if (isSrcScan) {
                        // A source scan with a bucket log path starts from the log location, not
                        // the configured prefix. For example, "logbkt:/logs/" splits on ":/" into
                        // bucket "logbkt" and path "logs/". A value without ":/" becomes the
                        // bucket name with an empty path.
                        if (StringUtils.isNotBlank(rule.getBucketLogPath())) {
                            String srcPath = rule.getBucketLogPath();
                            String[] split = srcPath.split(":/");
                            String bucketName = split[0];
                            String objectName;
                            if (split.length > 1) {
                                objectName = split[1];
                            } else {
                                objectName = "";
                            }
                            dtoFileStatus.setName(bucketName);
                            dtoFileStatus.setPath(objectName);
                        } else {
                            dtoFileStatus.setPath(pathMapper.getSrcPath());
                        }
                    } else {
                        String targetPath = pathMapper.getTargetPath();
                        dtoFileStatus.setPath(targetPath);
                    }
                    dtoFileStatus.setPathMapper(pathMapper);
                    needScanQueue.add(dtoFileStatus);
                }
            } else if (startFlag == DtoConstant.START_FLAG_CONTINUE) {
                // 获取上一次未比较缓存
                try {
                    // On resume, each cached entry is resubmitted directly as a ScanSubThread with
                    // its saved marker. The scanned-file count and byte totals are restored from
                    // the execution result returned by getPenultimateResultByRuleId, when one
                    // exists.
                    List<MetaUtils.ScanFile> scanFiles = MetaUtils.readScanFile(rule.getRuleId());
                    ExecResult execResult = ExecResultDao.getInstance().getPenultimateResultByRuleId(rule.getRuleId());
                    if (execResult != null) {
                        rule.getStatus().getScanFileCount().set(execResult.getTotalCount());
                        rule.getStatus().getTotalBytes().set(execResult.getTotalBytes());
                    }
                    boolean finalCompareUpdateTime = compareUpdateTime;
                    scanFiles.forEach(scanFile -> {
                        ScanSubThread scanSubThread = new ScanSubThread(
                            needScanQueue,
                            scanFile.getFileStatus(),
                            rule,
                            queueManager,
                            isSrcScan,
                            runningThreadCount,
                            exMap,
                            suffixFilter,
                            filterType,
                            scanFile.getMarker(),
                            finalCompareUpdateTime);
                        // The counter is raised before execute, so the loop's exit check never
                        // sees zero while a submitted task has not yet started.
                        runningThreadCount.incrementAndGet();
                        scanPool.execute(scanSubThread);
                    });
                } catch (IOException e) {
                    // If the cache read fails and no task was submitted before the failure, the
                    // deque stays empty and the loop below ends at once.
                    logger.error("filed to load continue metadata");
                }
            } else {
                throw new IllegalStateException("Unknown start flag: " + startFlag);
            }
            // Listing rules borrow one storage operator here, which every listing sub-task shares.
            // It is returned to the pool in finally only if no exception occurred.
            if (rule instanceof SyncRule && ((SyncRule) rule).getRuleType() == DtoConstant.RULE_TYPE_LISTING) {
                storageOperator = StorageOperatorPool.getInstance().getStorageOperator(((SyncRule) rule).getListingStorage());
            }
            while (true) {
                // 对于Listing类型storageOperator 会在完成工作后归还，其他类型storage为null，使用后不归还
                if (needScanQueue.isEmpty() && runningThreadCount.get() == 0 && orphanCompareThreadCount.get() == 0) {
                    break;
                }
                I2DtoFileStatus needScanPath = needScanQueue.poll();
                // When the poll finds nothing but tasks are still running, the loop sleeps 100 ms
                // and polls again. An interrupt is only logged, and the loop keeps going.
                if (needScanPath == null) {
                    try {
                        /* 阻塞100ms 等待新的目录加入，避免空转 */
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        logger.error(e.getMessage(), e);
                    }
                    continue;
                }
                // Directories are counted when they are dequeued, before their sub-task runs.
                if (needScanPath.isDirectory()) {
                    rule.getStatus().getScanDirCount().incrementAndGet();
                }
                Runnable subScanThread = getSubScanThread(
                    needScanQueue, needScanPath, storageOperator, runningThreadCount, orphanCompareThreadCount);
                if (subScanThread == null) {
                    continue;
                }
                runningThreadCount.incrementAndGet();
                scanPool.execute(subScanThread);
            }
            // The scan time is stored only if some task set it; zero means it was never set during
            // this pass.
            if (scanFinishTime.get() > 0) {
                rule.getStatus().setBucketLogScanTime(scanFinishTime.get());
            }
            // The old cache is deleted first. It is rewritten from the entries left in the deque
            // only if the rule was stopped, so a later continue start resumes from them, and a
            // normal finish leaves no cache behind.
            MetaUtils.cleanupScanMetaFile(rule.getRuleId());
            if (rule.getStatus().getStatus() == DtoConstant.RULE_STATUS_STOP) {
                try {
                    MetaUtils.writeScanFile(rule.getRuleId(), needScanQueue);
                } catch (IOException e) {
                    logger.error("failed to write cache");
                    logger.error(e.getLocalizedMessage(), e);
                }
            }
            scanPool.shutdown();
        } catch (Exception e) {
            // On failure the borrowed operator is not returned to the pool, and the rule records
            // that it stopped because of an exception.
            recoverOperator = false;
            logger.error(e.getLocalizedMessage(), e);
            rule.getStatus().setStopReason(DtoConstant.STOP_REASON_STOP_BECAUSE_OF_EXCEPTION);
        } finally {
            // This runs on every exit path, including the early retry return and exceptions, so
            // the scan-complete flag is always set.
            rule.setScanComplete(true);
            logger.info("{}Scan thread complete", rule.getLogPrefix());
            logger.info("{}Source object storage : empty directory number={}", rule.getLogPrefix(), rule.getStatus().getEmptyDirCount());
            logger.info("{}Source object storage : all directory number={}", rule.getLogPrefix(), rule.getStatus().getAllDirCount());
            if (storageOperator != null && recoverOperator) {
                StorageOperatorPool.getInstance().putStorageOperator(storageOperator);
            }
            // The listing and orphan pools are shut down here whenever they exist; scanPool is
            // shut down only after the loop exits normally.
            if (scanListingPool != null) {
                scanListingPool.shutdown();
            }
            if (orphanComparePool != null) {
                orphanComparePool.shutdown();
            }
        }
    }

    /**
     * Chooses a worker for one entry, and the first match wins. A target-side scan of a SyncRule
     * with orphan deletion (confirm or direct) gets ScanOrphanFileThread, even if the rule is a
     * listing rule. Otherwise a listing rule gets ScanListingSubThread. A rule with a bucket log
     * path and an earlier bucket-log scan time gets ScanBucketLogThread starting at a computed
     * marker. Everything else gets a full ScanSubThread.
     */
    private Runnable getSubScanThread(ConcurrentLinkedDeque<I2DtoFileStatus> needScanQueue,
        I2DtoFileStatus needScanPath, StorageOperator storageOperator,
        AtomicInteger runningThreadCount, AtomicInteger orphanCompareThreadCount) {
        Runnable subScanThread;
        if (rule instanceof SyncRule && !isSrcScan
            && (((SyncRule) rule).getOrphan() == DtoConstant.RULE_ORPHAN_DELETE_CONFIRM || ((SyncRule) rule).getOrphan() == DtoConstant.RULE_ORPHAN_DELETE_DIRECT)) {
            // The orphan pool is created lazily, when the first orphan task is built.
            if (orphanComparePool == null) {
                initOrphanComparePool();
            }
            subScanThread = new ScanOrphanFileThread(
                needScanQueue,
                needScanPath,
                rule,
                runningThreadCount,
                dbInserter,
                execId,
                orphanComparePool,
                orphanCompareThreadCount);
        } else if (rule instanceof SyncRule && ((SyncRule) rule).getRuleType() == DtoConstant.RULE_TYPE_LISTING) {
            subScanThread = new ScanListingSubThread(
                needScanQueue,
                needScanPath,
                rule,
                queueManager,
                runningThreadCount,
                exMap,
                suffixFilter,
                rule.getFilterType(),
                scanListingPool,
                storageOperator);
        } else if (StringUtils.isNotBlank(rule.getBucketLogPath())
            && rule.getStatus().getBucketLogScanTime() > 0) {
            String marker = getBucketLogMarker(needScanPath.getPath(),
                needScanPath.getPathMapper().getSrcBucket());
            subScanThread = new ScanBucketLogThread(
                needScanQueue,
                needScanPath,
                rule,
                queueManager,
                runningThreadCount,
                exMap,
                suffixFilter,
                filterType,
                scanFinishTime,
                marker);
        } else {
            // The first full-scan task records the current time minus 15 minutes (900000 ms) and
            // flags full synchronization. Later tasks leave that value alone because it is already
            // nonzero.
            if (scanFinishTime.get() == 0) {
                long before = 15 * 60 * 1000;
                scanFinishTime.set(Instant.now().toEpochMilli() - before);
                rule.getStatus().setFullSynchronization(true);
            }
            subScanThread = new ScanSubThread(
                needScanQueue,
                needScanPath,
                rule,
                queueManager,
                isSrcScan,
                runningThreadCount,
                exMap,
                suffixFilter,
                filterType,
                compareUpdateTime
            );
        }
        return subScanThread;
    }

    /**
     * Creates each pool only if it does not exist yet. scanPool uses objScanThreadNum for both
     * size arguments and 100 times that for the third. The listing pool uses 10 threads unless
     * scan_listing_thread_count is set, with 10 times the count as the third argument; a setting
     * of 4 gives 4, 4, 40.
     */
    private synchronized void initPool() {
        if (scanPool == null) {
            synchronized (this) {
                if (scanPool == null) {
                    scanPool = Utils.initPool(rule.getObjScanThreadNum(), rule.getObjScanThreadNum(), rule.getObjScanThreadNum() * 100, "scan-pool-" + rule.getRuleId());
                }
            }
        }
        if (scanListingPool == null) {
            synchronized (this) {
                if (scanListingPool == null) {
                    int scanListingNum = 10;
                    if (!SystemConfig.getInstance().getConfigByKey("scan_listing_thread_count").isEmpty()) {
                        // A non-numeric setting throws here, and run's catch handles it.
                        scanListingNum = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("scan_listing_thread_count"));
                    }
                    logger.info("scan listing thread count = {}", scanListingNum);
                    scanListingPool = Utils.initPool(scanListingNum, scanListingNum, scanListingNum * 10, "scan-listing-pool-" + rule.getRuleId());
                }
            }
        }
    }

    /**
     * Sized by the rule's transfer thread count, with 100 times that as the third argument. The
     * pool is created under the lock only if the field is still null.
     */
    private void initOrphanComparePool() {
        if (orphanComparePool == null) {
            synchronized (this) {
                if (orphanComparePool == null) {
                    int compareThreadNum = rule.getTranThreadNum();
                    orphanComparePool = Utils.initPool(compareThreadNum, compareThreadNum, compareThreadNum * 100, "compare-orphan-pool-" + rule.getRuleId());
                }
            }
        }
    }

    /**
     * Builds the start-after key for a bucket-log listing from the rule's last bucket-log scan
     * time. Storage types starting with oss or bos join path, bucket and that time in GMT as
     * yyyy-MM-dd-HH-mm-ss. Types starting with s3 build a date path under the log prefix. Any
     * other type joins path and the GMT stamp.
     */
    private String getBucketLogMarker(String path, String bucket) {
        Date date = new Date(rule.getStatus().getBucketLogScanTime());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String format = sdf.format(date);
        StringBuilder marker = new StringBuilder();
        if (rule.getSrcStorage().getStorageType().startsWith("oss")
            || rule.getSrcStorage().getStorageType().startsWith("bos")) {
            marker.append(path).append(bucket).append(format);
        } else if (rule.getSrcStorage().getStorageType().startsWith("s3")) {
            // Year, month and day come from a Calendar in the JVM default time zone. The month
            // becomes 1-based after the +1 and is padded to two digits.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date.getTime());
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            StringBuilder monthTemp = new StringBuilder();
            if (month < 10) {
                monthTemp = monthTemp.append("0").append(month);
            } else {
                monthTemp = monthTemp.append(month);
            }
            String day = String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
            //start to construct startAfter, like "prefix/yyyy/MM/dd/yyyyMMddHHmm"
            String prefix;
            String bucketLogPath = rule.getBucketLogPath();
            String[] bucketAndPath = bucketLogPath.split(":/");
            if (bucketAndPath.length >= 2) {
                prefix = bucketAndPath[1];
            } else {
                prefix = "";
            }
            // Removing the log prefix leaves only the date levels already descended. With prefix
            // "logs/", path "logs/" leaves "", one blank element, so the marker is "logs/<year>".
            // A path one level down adds "/MM", two levels add "/dd", and three add
            // "/yyyyMMddHHmm" formatted in GMT+8. Any other depth gives an empty marker.
            String datePrefix = path.replace(prefix, "");
            String[] dateArray = datePrefix.split("/");
            sdf = new SimpleDateFormat("yyyyMMddHHmm");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            format = sdf.format(date);
            switch (dateArray.length) {
                case 1:
                    if (StringUtils.isBlank(dateArray[0])) {
                        marker.append(prefix).append(year);
                    } else {
                        marker.append(prefix).append(year).append("/").append(monthTemp);
                    }
                    break;
                case 2:
                    marker.append(prefix).append(year).append("/").append(monthTemp).append("/")
                        .append(day);
                    break;
                case 3:
                    marker.append(prefix).append(year).append("/").append(monthTemp).append("/")
                        .append(day).append("/").append(format);
                    break;
                default:
                    marker.append("");
                    break;
            }
        } else {
            marker.append(path).append(format);
        }
        return marker.toString();
    }
}
