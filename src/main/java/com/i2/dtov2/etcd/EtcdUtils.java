/*
 * Static gateway to etcd for cluster mode. The configuration and the Client are created lazily,
 * once, and shared by every call, and each key-value call blocks on its future for up to
 * TIMEOUT_SECONDS. Rule ownership uses plain keys, while getDistributedLock and
 * unlockDistributedLock use etcd's lock service on a kept-alive lease, with lockLeases linking
 * each lock to its lease between the two calls. registry publishes this instance on a lease that
 * disappears when renewals stop. Most methods throw the future's checked exceptions; putRule and
 * registry log them instead.
 */
package com.i2.dtov2.etcd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.i2.dto.Constants;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.util.Utils;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.Lock;
import io.etcd.jetcd.options.GetOption;
import io.etcd.jetcd.options.PutOption;
import io.etcd.jetcd.support.CloseableClient;

import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * etcd access of the cluster mode. The settings come from conf/regdto.conf (key=value):
 * <pre>
 * etcd_endpoints=http://127.0.0.1:2379,http://10.0.0.2:2379
 * synchost_id=&lt;id of this instance in the cluster&gt;
 * cluster_id=&lt;id the control centre knows the cluster by&gt;
 * </pre>
 * Keys kept in etcd:
 * <ul>
 * <li>/rule/&lt;ruleId&gt;: the rule as JSON, its name Base64-encoded</li>
 * <li>/synchost_info/&lt;ruleId&gt;: the synchost id of the instance that owns (has locked) the rule</li>
 * <li>/service/dto/&lt;synchostId&gt;: the registration of a live instance, bound to a kept-alive lease</li>
 * </ul>
 */
public class EtcdUtils {

    private static final Logger logger = LogManager.getLogger(EtcdUtils.class.getName());

    /**
     * Seconds to wait for one etcd request.
     */
    private static final long TIMEOUT_SECONDS = 10;

    /**
     * TTL in seconds of the registration lease; keepAlive renews it while the process lives.
     */
    private static final long REGISTRY_TTL = 10;

    /**
     * TTL in seconds of a distributed lock's lease; keepAlive renews it until the unlock.
     */
    private static final long LOCK_TTL = 60;

    /**
     * volatile so the double-checked locking in getEtcdConfig publishes a fully built object; it
     * is assigned only after all three settings are set.
     */
    private static volatile EtcdConfig etcdConfig = null;

    /**
     * Created on the first getClient call and never closed or replaced here, so one Client serves
     * the whole process.
     */
    private static volatile Client client = null;

    /**
     * Number of rules scheduled on this instance.
     */
    private static final AtomicLong ruleCount = new AtomicLong(0);

    /**
     * Lease and keepAlive of each held distributed lock, by lock key.
     */
    private static final Map<String, AbstractMap.SimpleEntry<Long, CloseableClient>> lockLeases = new ConcurrentHashMap<>();

    private EtcdUtils() {
    }

    /**
     * Settings of conf/regdto.conf, read once.
     */
    public static EtcdConfig getEtcdConfig() {
        // The unlocked null test skips the lock once the config exists; the second test inside the
        // lock stops two threads that both saw null from reading the file twice.
        if (etcdConfig == null) {
            synchronized (EtcdUtils.class) {
                if (etcdConfig == null) {
                    Properties pps = Utils.loadConf(Utils.getConfPath() + Constants.ETCD_CONFIG_FILE);
                    EtcdConfig config = new EtcdConfig();
                    // trimToEmpty turns a missing key into an empty string instead of null and
                    // cuts surrounding spaces.
                    config.setEndpoints(StringUtils.trimToEmpty(pps.getProperty("etcd_endpoints")));
                    config.setSynchostId(StringUtils.trimToEmpty(pps.getProperty("synchost_id")));
                    config.setClusterId(StringUtils.trimToEmpty(pps.getProperty("cluster_id")));
                    etcdConfig = config;
                }
            }
        }
        return etcdConfig;
    }

    /**
     * Returns the shared counter itself, so callers change it only through its atomic methods.
     */
    public static AtomicLong getRuleCount() {
        return ruleCount;
    }

    /**
     * Writes the rule to /rule/&lt;ruleId&gt; with its name Base64-encoded; the rule object itself
     * is not changed. The decrypted key of a running rule is left out. Errors are logged.
     * @param lock also take the rule for this instance (lockRule)
     */
    public static void putRule(BaseRule rule, boolean lock) {
        try {
            // JSON.toJSON builds a separate JSONObject, so removing and replacing keys alters only
            // the text that is written.
            JSONObject jsonObject = (JSONObject) JSON.toJSON(rule);
            jsonObject.remove("encryptPassTemp");
            // The name's UTF-8 bytes are Base64-encoded, so "ab" is stored as "YWI="; a null name
            // is left as serialised.
            if (rule.getName() != null) {
                jsonObject.put("name", Base64.getEncoder().encodeToString(rule.getName().getBytes(StandardCharsets.UTF_8)));
            }
            // The rule is written before the owner key: a failed write skips lockRule, and a
            // failed lockRule leaves the rule written with no owner; both failures only reach the
            // log below.
            putKV(DtoConstant.ETCD_RULE_PREFIX + rule.getRuleId(), jsonObject.toJSONString());
            if (lock) {
                lockRule(rule.getRuleId());
            }
        } catch (Exception e) {
            logger.error("failed to put rule " + rule.getRuleId() + " to etcd");
            logger.error(e.getMessage(), e);
        }
    }

    public static void putKV(String key, String value) throws InterruptedException, ExecutionException, TimeoutException {
        // Blocks the caller for up to TIMEOUT_SECONDS; after that, get throws TimeoutException.
        getClient().getKVClient().put(toBytes(key), toBytes(value)).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * The key is deleted by etcd when the lease ends.
     */
    public static void putKVWithLeaseId(String key, String value, long leaseId)
            throws InterruptedException, ExecutionException, TimeoutException {
        // The lease must already exist, as etcd rejects a put on an unknown lease.
        PutOption option = PutOption.builder().withLeaseId(leaseId).build();
        getClient().getKVClient().put(toBytes(key), toBytes(value), option).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * @return the entry of exactly this key, empty when it does not exist
     */
    public static List<KeyValue> getKV(String key) throws InterruptedException, ExecutionException, TimeoutException {
        // Without a prefix option the match is exact, so /rule/1 does not return /rule/10.
        return getClient().getKVClient().get(toBytes(key)).get(TIMEOUT_SECONDS, TimeUnit.SECONDS).getKvs();
    }

    /**
     * @return every entry whose key starts with the prefix
     */
    public static List<KeyValue> getKVByPrefix(String prefix) throws InterruptedException, ExecutionException, TimeoutException {
        // Byte-prefix match: the prefix /rule/1 also returns /rule/10 and /rule/11, so end a
        // prefix with its separator to keep it to one key family.
        GetOption option = GetOption.builder().isPrefix(true).build();
        return getClient().getKVClient().get(toBytes(prefix), option).get(TIMEOUT_SECONDS, TimeUnit.SECONDS).getKvs();
    }

    public static void deleteKV(String key) throws InterruptedException, ExecutionException, TimeoutException {
        getClient().getKVClient().delete(toBytes(key)).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Takes the rule for this instance: /synchost_info/&lt;ruleId&gt; = own synchost id.
     */
    public static void lockRule(String ruleId) throws InterruptedException, ExecutionException, TimeoutException {
        // A plain put with no lease and no comparison: it replaces any owner id already stored,
        // and the key outlives this process until unlockRule deletes it.
        putKV(DtoConstant.ETCD_RULE_SYNCHOST_INFO + ruleId, getEtcdConfig().getSynchostId());
    }

    /**
     * Releases the rule: deletes /synchost_info/&lt;ruleId&gt;.
     */
    public static void unlockRule(String ruleId) throws InterruptedException, ExecutionException, TimeoutException {
        // Deletes whatever owner is stored, not only this instance's id.
        deleteKV(DtoConstant.ETCD_RULE_SYNCHOST_INFO + ruleId);
    }

    /**
     * @return true when some instance owns the rule
     */
    public static boolean checkRuleLockExist(String ruleId) throws InterruptedException, ExecutionException, TimeoutException {
        // Only presence counts; the stored owner is not compared with this instance's id.
        return !getKV(DtoConstant.ETCD_RULE_SYNCHOST_INFO + ruleId).isEmpty();
    }

    /**
     * Waits until the etcd lock of this name is held. The lock lives on a lease that is kept alive
     * until unlockDistributedLock, so it is freed by etcd if this process dies.
     * @return the lock client and the key that owns the lock
     */
    public static AbstractMap.SimpleEntry<Lock, String> getDistributedLock(String lockName)
            throws InterruptedException, ExecutionException, TimeoutException {
        // Each call gets its own LOCK_TTL lease; keepAlive starts before the lock request so the
        // lease cannot expire while this call waits for another holder.
        long leaseId = getClient().getLeaseClient().grant(LOCK_TTL).get(TIMEOUT_SECONDS, TimeUnit.SECONDS).getID();
        CloseableClient keepAlive = getClient().getLeaseClient().keepAlive(leaseId, new KeepAliveStreamObserver(false));
        Lock lockClient = getClient().getLockClient();
        String lockKey;
        try {
            // No timeout: get waits as long as another holder keeps the lock. The key etcd
            // returns, not lockName, identifies this holding and is what unlock takes.
            lockKey = lockClient.lock(toBytes(lockName), leaseId).get().getKey().toString();
        } catch (InterruptedException | ExecutionException e) {
            // On failure the renewal stops and the lease is revoked so it does not outlive the
            // failed attempt; the revoke's result is not awaited.
            keepAlive.close();
            getClient().getLeaseClient().revoke(leaseId);
            throw e;
        }
        // Stored by lock key so unlockDistributedLock, given only the returned entry, can find the
        // lease to stop and revoke.
        lockLeases.put(lockKey, new AbstractMap.SimpleEntry<>(leaseId, keepAlive));
        logger.info("get lock " + lockName);
        return new AbstractMap.SimpleEntry<>(lockClient, lockKey);
    }

    /**
     * Releases a lock taken by getDistributedLock and ends its lease.
     */
    public static void unlockDistributedLock(AbstractMap.SimpleEntry<Lock, String> entry, String lockName)
            throws InterruptedException, ExecutionException, TimeoutException {
        try {
            // The finally ends the lease even when unlock fails or times out; revoking it also
            // frees a lock key still bound to it.
            entry.getKey().unlock(toBytes(entry.getValue())).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } finally {
            AbstractMap.SimpleEntry<Long, CloseableClient> lease = lockLeases.remove(entry.getValue());
            // null when the key was never recorded or has already been released, so a second
            // unlock of the same entry skips the lease step.
            if (lease != null) {
                lease.getValue().close();
                getClient().getLeaseClient().revoke(lease.getKey());
            }
        }
        // Reached only after a successful unlock; on failure the exception propagates once the
        // finally has run.
        logger.info("release lock " + lockName);
    }

    /**
     * Registers this instance under /service/dto/&lt;synchostId&gt; on a lease kept alive by a
     * KeepAliveStreamObserver, which registers again when the lease is lost. The value carries the
     * load read by the other instances when this one goes away. Errors are logged.
     */
    public static void registry() {
        try {
            String synchostId = getEtcdConfig().getSynchostId();
            // A new lease per call with REGISTRY_TTL; the key is bound to it, so etcd drops the
            // registration about ten seconds after renewals stop.
            long leaseId = getClient().getLeaseClient().grant(REGISTRY_TTL).get(TIMEOUT_SECONDS, TimeUnit.SECONDS).getID();
            Monitor monitor = Monitor.getInstance();
            JSONObject metadata = new JSONObject();
            // Load values are read once here and stored as strings; the keepAlive renews the lease
            // but never rewrites them.
            metadata.put("processLoad", String.valueOf(monitor.getProcessorLoad()));
            metadata.put("memoryLoad", String.valueOf(monitor.getMemoryLoad()));
            metadata.put("hostName", monitor.getHostName());
            JSONObject service = new JSONObject();
            service.put("instanceId", synchostId);
            service.put("metadata", metadata);
            // Two instances configured with the same synchost_id write the same key, and the later
            // write replaces the earlier one.
            putKVWithLeaseId(DtoConstant.ETCD_DTO_SERVICE_PREFIX + synchostId, service.toJSONString(), leaseId);
            // Renewal starts only after the put succeeds; if the put fails, the lease is left to
            // expire. The returned handle is not kept, so nothing here stops this renewal.
            getClient().getLeaseClient().keepAlive(leaseId, new KeepAliveStreamObserver(true));
            logger.info("registry to etcd: " + synchostId);
        } catch (Exception e) {
            logger.error("failed to registry to etcd");
            logger.error(e.getMessage(), e);
        }
    }

    public static Client getClient() {
        if (client == null) {
            synchronized (EtcdUtils.class) {
                if (client == null) {
                    // getEtcdConfig takes the same class lock this block already holds; Java
                    // monitors are reentrant, so the nesting does not deadlock. Endpoints are
                    // split on commas and trimmed, so "a, b" gives "a" and "b".
                    String[] endpoints = getEtcdConfig().getEndpoints().split(",");
                    for (int i = 0; i < endpoints.length; i++) {
                        endpoints[i] = endpoints[i].trim();
                    }
                    client = Client.builder().endpoints(endpoints).build();
                }
            }
        }
        return client;
    }

    private static ByteSequence toBytes(String str) {
        // Every key and value in this class passes through here, so all are sent as UTF-8 bytes.
        return ByteSequence.from(str, StandardCharsets.UTF_8);
    }

    /**
     * Settings of conf/regdto.conf.
     */
    public static class EtcdConfig {
        /**
         * etcd_endpoints: comma-separated etcd URLs
         */
        private String endpoints;
        /**
         * synchost_id: this instance's id in the cluster
         */
        private String synchostId;
        /**
         * cluster_id: the cluster's id at the control centre
         */
        private String clusterId;

        public String getEndpoints() {
            return endpoints;
        }

        public void setEndpoints(String endpoints) {
            this.endpoints = endpoints;
        }

        public String getSynchostId() {
            return synchostId;
        }

        public void setSynchostId(String synchostId) {
            this.synchostId = synchostId;
        }

        public String getClusterId() {
            return clusterId;
        }

        public void setClusterId(String clusterId) {
            this.clusterId = clusterId;
        }
    }
}
