/*
 * Static helpers for a transfer agent. They compute a part-wise MD5 tag for a file, build thread
 * pools that block callers when full, cache the local db directory, and report rule traffic and
 * end-of-run statistics to the host named by cc_address over HTTPS. buildTrafficStr and
 * buildStatisticsStr read a rule's status counters and return Base64-encoded JSON, and sendLogToCc
 * wraps a content string with the configured identifiers and posts it. buildTrafficStr also
 * changes the rule status: it resets the request counters and advances the traffic baseline and
 * the last-report time, so each call covers only what happened since the previous call. The nested
 * Traffic* classes give the shape of the traffic JSON.
 */
package com.i2.dtov2.common;

import com.alibaba.fastjson.JSONObject;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.i2.dto.model.UploadResult;
import com.i2.dtov2.etcd.EtcdUtils;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.dtov2.mode.rule.DownloadRule;
import com.i2.dtov2.mode.rule.SyncRule;
import com.i2.util.DtoSqliteLogger;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SimpleHttpClient;
import com.i2.util.SyncConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 公用工具方法
 */
public class Utils {
    private static final Logger logger = LoggerFactory.getLogger(com.i2.dtov2.common.Utils.class);
    /**
     * Absolute db directory with a trailing "/", null until getDbSavePath first runs.
     */
    private static String dbPath = null;

    /**
     * 计算文件的md5
     * @param partSize 文件块大小，单位MB
     */
    public static String etagHash(File file, int partSize) {
        // Raw 16-byte digest of each completed part, in file order.
        List<byte[]> partMd5 = new ArrayList<>();
        try (BufferedInputStream inputStream = new BufferedInputStream(Files.newInputStream(file.toPath()))) {
            MessageDigest md5Digest = MessageDigest.getInstance("MD5");
            byte[] buff = new byte[1024*1024];

            // Converts megabytes to bytes, so 8 becomes 8388608. partSize must be positive and
            // below 2048 to keep this int positive; at zero the inner loop never advances.
            int partSizeByte = partSize << 20;
            int hashedLength = 0;
            int length;
            while ((length = inputStream.read(buff)) != -1) {
                // The whole chunk fits in the current part. A part that is filled exactly here is
                // only closed by the zero-length step of the next read's split loop.
                if (length <= partSizeByte - hashedLength) {
                    md5Digest.update(buff, 0, length);
                    hashedLength += length;
                } else {
                    int len;
                    // The chunk crosses a part boundary and is split. With a 1 MB part, 1048000
                    // bytes already hashed and a 1048576-byte read, the first 576 bytes close the
                    // part, then 1048000 bytes start the next part.
                    for (int offset = 0; offset != length; offset += len) {
                        len = Math.min(partSizeByte - hashedLength, length - offset);
                        md5Digest.update(buff, offset, len);
                        hashedLength += len;
                        if (hashedLength == partSizeByte) {
                            partMd5.add(md5Digest.digest());
                            md5Digest.reset();
                            hashedLength = 0;
                        }
                    }
                }
            }
            // Closes the last part. For an empty file, or a file of at most one part, this is the
            // only digest. For a file that is an exact multiple of the part size and longer than
            // one part, it is the digest of zero bytes: a 2 MB file with 1 MB parts ends with
            // "-3".
            partMd5.add(md5Digest.digest());

            if (partMd5.size() == 1) {
                // A single part yields the plain MD5 hex with no count suffix.
                return Hex.encodeHexString(partMd5.get(0));
            }

            // Multipart result: the MD5 of the concatenated raw part digests, plus "-" and the
            // number of parts.
            md5Digest.reset();
            for (byte[] md5 : partMd5) {
                md5Digest.update(md5);
            }

            return Hex.encodeHexString(md5Digest.digest()) + '-' + partMd5.size();
        }catch (Exception e){
            logger.error(e.getMessage(),e);
        }
        // Any read or digest failure is logged and yields null.
        return null;
    }


    /**
     * 初始化线程池
     */
    public static synchronized ThreadPoolExecutor initPool(int coreThread, int maxThread, int queueSize,
                                                           String poolName) {
        // Threads are named poolName-0, poolName-1 and so on.
        ThreadFactory threadFactory = new ThreadFactoryBuilder()
                .setNameFormat(poolName + "-%d")
                .build();
        // Threads above the core count are dropped after 10 idle seconds. The queue is bounded by
        // queueSize.
        return new ThreadPoolExecutor(
                coreThread,
                maxThread,
                10L,
                TimeUnit.SECONDS, new LinkedBlockingQueue(queueSize), threadFactory, (run, threadPool) -> {
            // When the queue is full, the submitting thread is not refused but blocked in put
            // until a slot frees up. Once the pool is shut down, or if the wait is interrupted,
            // the task is dropped without an exception reaching the caller.
            if (!threadPool.isShutdown()) {
                try {
                    threadPool.getQueue().put(run);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static String getDbSavePath() {
        // The install dir's data/db (shared with v1), resolved on first call and cached with a trailing "/".
        if (dbPath == null) {
            // The result of mkdirs is not checked, and the path is cached either way.
            File dbPath1 = new File(com.i2.util.Utils.getDataDbPath());
            if (!dbPath1.exists()) {
                dbPath1.mkdirs();
            }
            dbPath = dbPath1.getAbsolutePath() + "/";
        }
        return dbPath;
    }

    public static void sendTraffic(String content) {
        // The first argument becomes the "method" field of the posted JSON.
        sendLogToCc("collect_traffic", content);
    }

    public static void sendStatistics(String content) {
        sendLogToCc("collect_statistics", content);
    }

    public static void sendLogToCc(String method, String content) {
        // The URL is built from the configured cc_address on each call, so a changed config takes
        // effect on the next send.
        String ip = SyncConfig.getInstance().getConfigByKey("cc_address");
        ip = processIPV6(ip);
        String url = "https://" + ip + ":58086/api/client/rest_rpc/log";
        try {
            String host_uuid = SyncConfig.getInstance().getConfigByKey("synchost_uuid");
            String ccid = SyncConfig.getInstance().getConfigByKey("cc_uuid");
            JSONObject param = new JSONObject();
            param.put("method", method);
            param.put("cc_uuid", ccid);
            // node_uuid is only sent when not in cluster mode.
            if (!com.i2.util.Utils.isCluster()){
                param.put("node_uuid", host_uuid);
            }
            param.put("content", content);
            SimpleHttpClient.httpsPost(url, param);
        } catch (Exception ex) {
            // A failed post is only logged, so reports are lost rather than retried.
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Brackets an IPv6 literal for use in a URL, so "::1" becomes "[::1]". Other values are
     * returned unchanged, and so is the input if the lookup fails.
     */
    public static String processIPV6(String ip){
        final String IPV6_IP_TEMPLATE = "[%s]";
        try {
            InetAddress inetAddress = InetAddress.getByName(ip);
            if(inetAddress instanceof Inet6Address) {
                ip = String.format(IPV6_IP_TEMPLATE,ip);
            }
        }catch (Exception e){
            logger.error(e.getMessage(),e);
        }
        return ip;
    }

    /**
     * 生成任务流量数据
     */
    public static String buildTrafficStr(BaseRule rule) {
        try {
            TrafficContent content = new TrafficContent();
            TrafficRule trafficRule = new TrafficRule();
            TrafficData trafficData = new TrafficData();
            if (com.i2.util.Utils.isCluster()) {
                content.setNode(EtcdUtils.getEtcdConfig().getClusterId());
            } else {
                content.setNode(SyncConfig.getInstance().getConfigByKey("synchost_uuid"));
            }
            // st is sent in whole seconds.
            long startTime = System.currentTimeMillis();
            trafficData.setSt(String.valueOf(startTime / 1000));
            // Cumulative traffic. traf is the growth since the last report, clamped at 0.
            long tranBytes = rule.getStatus().getTraffic().longValue();
            //相对于上次的新增流量
            long uploadTrafficPrev = rule.getStatus().getUploadTrafficPrev();
            // 新增流量不小于0
            long traf = Math.max(0, tranBytes - uploadTrafficPrev);
            //相对于上次上报的间隔时间
            long intervalTime = startTime - rule.getStatus().getLastStatisticsTime();
            //如果间隔时间小于10秒，等待一会再发
            if (intervalTime < 10 * 1000) {
                // Enforces at least 10 s between reports by sleeping the calling thread. If the
                // last report was 4 s ago, it sleeps 6 s and then counts the interval as exactly
                // 10 s. On the first report lastStatisticsTime is 0, so no sleep happens.
                TimeUnit.MILLISECONDS.sleep(10*1000 - intervalTime);
                intervalTime = 10 * 1000;
            }
            // The baseline grows by traf rather than being set to tranBytes, so it does not move
            // down if the cumulative figure drops.
            rule.getStatus().setUploadTrafficPrev(uploadTrafficPrev + traf);
            trafficData.setTraf(String.valueOf(traf));
            // qps and qsr are only filled when requests were counted. Both counters are reset so
            // the next report starts from zero.
            if (rule.getStatus().getQuestCount().get() > 0){
                long questCount = rule.getStatus().getQuestCount().get();
                long questFailCount = rule.getStatus().getQuestFailCount().get();
                rule.getStatus().getQuestCount().set(0);
                rule.getStatus().getQuestFailCount().set(0);
                long qps;
                // On the first report the rate uses the time since the rule started, floored at 1
                // s. With 50 requests over 4500 ms, the divisor is 4 and qps is 12, using integer
                // division.
                if (rule.getStatus().getLastStatisticsTime() == 0){
                    // 第一次上报qps除以任务开始以来的时间
                    long time = startTime - rule.getStatus().getStartTime();
                    if (time < 1000){
                        time = 1000;
                    }
                    qps = questCount / (time / 1000);
                }else{
                    // After the sleep the interval is at least 10 s, so 250 requests over 25 s
                    // give 10.
                    qps = questCount / (intervalTime / 1000);
                }
                trafficData.setQps(String.valueOf(qps));
                // Success percentage, truncated: 200 requests with 5 failures give 97.
                int rate = Math.toIntExact(0 + (questCount - questFailCount) * 100 / questCount);
                trafficData.setQsr(String.valueOf(rate));
            }
            // Stamped after any sleep, so the next interval is measured from here.
            rule.getStatus().setLastStatisticsTime(System.currentTimeMillis());
            trafficRule.setUuid(rule.getRuleId());
            trafficRule.setTraffic(trafficData);
            content.setRep(new ArrayList<>());
            content.getRep().add(trafficRule);
            // fastjson serializes through the getters, producing node, rep and type.
            byte[] data = JSONObject.toJSONString(content).getBytes(StandardCharsets.UTF_8);
            return Base64.getEncoder().encodeToString(data);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Failures return "". Status changes already made before the error stay in place.
            return "";
        }
    }

    /**
     * 生成任务统计数据
     */
    public static String buildStatisticsStr(BaseRule rule) {
        // A new formatter on each call keeps the non-thread-safe SimpleDateFormat unshared.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        UploadResult result = new UploadResult();
        result.setUuid(rule.getRuleId());
        result.setName(rule.getName());
        result.setWkUuid(SyncConfig.getInstance().getConfigMap().get("synchost_uuid"));
        // Result code: "-1" for a stop caused by an exception, "1" for a stop by the user, "0"
        // otherwise.
        if (rule.getStatus().getStopReason() == DtoConstant.STOP_REASON_STOP_BECAUSE_OF_EXCEPTION) {
            result.setResult("-1");
        } else if (rule.getStatus().getStopReason() == DtoConstant.STOP_REASON_STOP_BY_USER) {
            result.setResult("1");
        } else {
            result.setResult("0");
        }

        // DownloadRule maps to DTO_RC. A SyncRule maps to DTO_BK for uploads and DTO_CMP for any
        // other rule type. Other rules get no type.
        if (rule instanceof DownloadRule) {
            result.setType("DTO_RC");
        }
        if (rule instanceof SyncRule) {
            SyncRule syncRule = (SyncRule) rule;
            if (syncRule.getRuleType() != DtoConstant.RULE_TYPE_UPLOAD) {
                result.setType("DTO_CMP");
            } else {
                result.setType("DTO_BK");
            }
        }
        // Policy "0" means manual scheduling; every other scheduler type sends "2".
        if (DtoConstant.SCHEDULER_TYPE_MANUALLY == rule.getPolicyType()) {
            result.setPolicy("0");
        }else{
            result.setPolicy("2");
        }
        result.setSyncObjNum(String.valueOf(rule.getStatus().getTranFileCount()));
        //用于上报日志展示的参数
        result.setSrcType("FILE");
        result.setSrcSize(String.valueOf(rule.getStatus().getTotalBytes().get()));
        result.setTransSize(String.valueOf(rule.getStatus().getTranBytes().get()));
        result.setTransRate(String.valueOf(rule.getStatus().getTransRate()));
        // Occupied size and write size both reuse the transferred byte count.
        result.setOccupiedSize(String.valueOf(rule.getStatus().getTranBytes().get()));
        result.setWriteSize(String.valueOf(rule.getStatus().getTranBytes().get()));

        result.setSkipFiles(String.valueOf(rule.getStatus().getSkipFileCount().get()));
        // Files that differed or were missing, minus those transferred. For example, 10 differing
        // plus 5 missing minus 12 transferred gives 3.
        long errorCount = rule.getStatus().getDiffFileCount().longValue() + rule.getStatus().getMissFileCount().longValue() - rule.getStatus().getTranFileCount().longValue();
        result.setErrnoFiles(String.valueOf(errorCount));
        result.setStartTime(formatter.format(new Date(rule.getStatus().getStartTime())));
        result.setEndTime(formatter.format(new Date(System.currentTimeMillis())));
        String str = null;
        try {
            // A null rule name throws here, is caught, and the method returns null.
            byte[] nameByte = result.getName().getBytes(StandardCharsets.UTF_8);
            result.setName(Base64.getEncoder().encodeToString(nameByte));

            Map<String, Object> map = new HashMap<>();
            Map<String, Object> logsMap = new HashMap<>();
            // detail holds the result as a JSON string nested inside the outer JSON, which is then
            // Base64-encoded as a whole.
            logsMap.put("detail", JSONObject.toJSONString(result));
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(logsMap);
            map.put("logs", list);

            str = JSONObject.toJSONString(map);
            byte[] strByte = str.getBytes(StandardCharsets.UTF_8);
            str = Base64.getEncoder().encodeToString(strByte);

        } catch (Exception ex) {
            // Unlike buildTrafficStr, failure here returns null.
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, DtoSqliteLogger.class.getName()));
        }
        return str;
    }

    /**
     * Each element is Base64-encoded separately and joined with commas, which standard Base64
     * never contains, so base64StrToList can split it back. ["a","bc"] becomes "YQ==,YmM=". An
     * empty list throws IndexOutOfBoundsException.
     */
    public static String listToBase64Str(List<String> list){
        StringBuilder joined = new StringBuilder();
        joined.append(Base64.getEncoder().encodeToString(list.get(0).getBytes(StandardCharsets.UTF_8)));
        for (int i = 1;i < list.size();i++){
            joined.append(",").append(Base64.getEncoder().encodeToString(list.get(i).getBytes(StandardCharsets.UTF_8)));
        }
        return joined.toString();
    }

    /**
     * Inverse of listToBase64Str. An empty input gives a list with one empty string, and trailing
     * empty segments are dropped by split.
     */
    public static List<String> base64StrToList(String base64Str){
        List<String> res = new ArrayList<>();
        String[] split = base64Str.split(",");
        for (String s : split) {
            res.add(new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8));
        }
        return res;
    }

    /**
     * Top-level traffic payload. type defaults to "state", and rep holds one entry per reported
     * rule.
     */
    static class TrafficContent{
        private String node;
        private List<TrafficRule> rep;
        private String type = "state";

        public String getNode() {
            return node;
        }

        public void setNode(String node) {
            this.node = node;
        }

        public List<TrafficRule> getRep() {
            return rep;
        }

        public void setRep(List<TrafficRule> rep) {
            this.rep = rep;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    static class TrafficRule{
        /**
         * Defaults to "REPLICATION" and is never changed by buildTrafficStr.
         */
        private String status = "REPLICATION";
        private String uuid;
        private TrafficData traffic;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public TrafficData getTraffic() {
            return traffic;
        }

        public void setTraffic(TrafficData traffic) {
            this.traffic = traffic;
        }
    }

    static class TrafficData{
        /**
         * iv defaults to "10", the same number of seconds as the minimum interval buildTrafficStr
         * enforces. qps and qsr stay null when no requests were counted, and fastjson omits null
         * fields by default.
         */
        private String iv = "10";
        private String late_status = "UNUSED";
        private String latency = "0";
        private String st;
        private String traf;
        private String qps;
        private String qsr;

        public String getIv() {
            return iv;
        }

        public void setIv(String iv) {
            this.iv = iv;
        }

        public String getLate_status() {
            return late_status;
        }

        public void setLate_status(String late_status) {
            this.late_status = late_status;
        }

        public String getLatency() {
            return latency;
        }

        public void setLatency(String latency) {
            this.latency = latency;
        }

        public String getSt() {
            return st;
        }

        public void setSt(String st) {
            this.st = st;
        }

        public String getTraf() {
            return traf;
        }

        public void setTraf(String traf) {
            this.traf = traf;
        }

        public String getQps() {
            return qps;
        }

        public void setQps(String qps) {
            this.qps = qps;
        }

        public String getQsr() {
            return qsr;
        }

        public void setQsr(String qsr) {
            this.qsr = qsr;
        }
    }
}
