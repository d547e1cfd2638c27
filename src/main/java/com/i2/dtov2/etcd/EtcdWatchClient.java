/*
 * Watches every etcd key under "/" and treats each deletion under "/service/dto/" as an instance
 * going offline whose rules must move elsewhere. Each such event starts a thread that waits two
 * seconds, gives up if the key has reappeared, and otherwise takes the distributed lock
 * "/lock/dto" before choosing a takeover instance. The choice is stored under "/load/<instanceId>"
 * on a 60-second lease, so instances that get the lock later read it instead of choosing again.
 * Only the chosen instance, matched by its own synchost id, moves the offline instance's
 * "/synchost_info/" entries to itself and loads or unlocks each rule.
 */
package com.i2.dtov2.etcd;

import com.alibaba.fastjson.JSONObject;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.manager.RuleManager;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.dtov2.mode.rule.DownloadRule;
import com.i2.dtov2.mode.rule.SyncRule;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.Lock;
import io.etcd.jetcd.options.WatchOption;
import io.etcd.jetcd.watch.WatchEvent;

import java.util.AbstractMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EtcdWatchClient {

    private static final Logger logger = LoggerFactory.getLogger(EtcdWatchClient.class);

    /**
     * A rule JSON that contains this key is read as a SyncRule; any other rule JSON is read as a
     * DownloadRule.
     */
    private static final String SYNC_RULE_FLAG = "archiveFlag";

    /**
     * watch and findMinLoadNode use this directly, so it has to be supplied through the
     * one-argument constructor before either runs.
     */
    private Client client = null;

    public EtcdWatchClient() {
    }

    public EtcdWatchClient(Client client) {
        this.client = client;
    }

    public void watch() {
        logger.info("etcd watch client start");
        // The prefix watch on "/" delivers events for every key; narrowing to service deletions
        // happens per event below.
        client.getWatchClient().watch(ByteSequence.from("/".getBytes()), WatchOption.builder().isPrefix(true).build(), response -> {
            List<WatchEvent> events = response.getEvents();
            events.forEach(event -> {
                try {
                    switch (event.getEventType()) {
                        case DELETE:
                            // Only deletions under "/service/dto/" start a takeover; puts and
                            // deletions of other keys are ignored.
                            if(event.getKeyValue().getKey().toString().startsWith("/service/dto/")){
                                startFindThread(event);
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    logger.error("Failed to watch node");
                    logger.error(e.getMessage(), e);
                }
            });
        });
    }

    /**
     * 开始查找新节点，此处必须加锁
     * 且必须睡眠一段时间，处理短暂停机导致的虚假释放锁的情况
     * @param event 失效事件
     */
    private void startFindThread(WatchEvent event) {
        Runnable findRunnable = () -> {
            AbstractMap.SimpleEntry<Lock, String> entry = null;
            try {
                //睡眠一段时间，处理短暂停机导致的虚假释放锁的情况
                TimeUnit.SECONDS.sleep(2 );
                //实例重启后恢复注册，那么就不需要执行下面的操作
                if(EtcdUtils.getKV(event.getKeyValue().getKey().toString()).size() > 0){
                    // The key exists again after the sleep, so the instance has re-registered and
                    // its rules stay where they are.
                    return;
                }

                // If acquiring the lock throws, the inner try never starts and the outer catch
                // only logs; once it is held, the finally releases it even when the search fails.
                entry = EtcdUtils.getDistributedLock("/lock/dto");
                try{
                    //加入分布式锁，查找负载节点并更新负载，因为一个线程处理就行了所以需要加锁
                    findMinLoadNode(getInstanceId(event));
                }finally {
                    EtcdUtils.unlockDistributedLock(entry, "/lock/dto");
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        };
        // A fresh thread per deletion keeps the sleep and the lock wait off the watch callback.
        Thread findThread = new Thread(findRunnable);
        findThread.start();
    }

    /**
     * 获取实例id
     * @param event watch event
     * @return 实例id
     */
    private static String getInstanceId(WatchEvent event) {
        KeyValue keyValue = event.getKeyValue();
        String key = keyValue.getKey().toString();
        // Takes the last path segment, e.g. "/service/dto/node-7" gives "node-7"; a key without
        // "/" is returned whole because lastIndexOf gives -1 and the substring starts at 0.
        String instanceId = key.substring(key.lastIndexOf("/") + 1);
        return instanceId;
    }

    /**
     * 寻找负载最小的节点，过载的实例仅在所有节点都过载时才被选中
     * @param offlineNode 下线的节点
     * @throws ExecutionException execution exception
     * @throws InterruptedException interrupted exception
     */
    private void findMinLoadNode(String offlineNode)
            throws ExecutionException, InterruptedException, TimeoutException {
        //获取负载信息/load/SynchostId
        List<KeyValue> kv = EtcdUtils.getKVByPrefix("/load/" + offlineNode);
        // An existing entry means an instance already chose a takeover node within the lease
        // window; this instance loads the rules only if the first entry's value is its own
        // synchost id.
        if(! kv.isEmpty()){
            //已经由其他线程处理了，直接返回
            if(EtcdUtils.getEtcdConfig().getSynchostId().equals(kv.get(0).getValue().toString())){
                loadOfflineRules(offlineNode);
            }
            return;
        }
        //获取所有dto服务信息
        List<KeyValue> keyValues = EtcdUtils.getKVByPrefix("/service/dto/");
        // Each value here is the synchost id that owns the rule named by the key's last segment;
        // it is used to count rules per instance.
        List<KeyValue> hostInfos = EtcdUtils.getKVByPrefix("/synchost_info/");
        String minLoadNode = "";
        // Starting at 100 lets any non-overloaded instance replace the empty default, since its
        // load is at most 0.4 + 0.15 + 0.3 = 0.85.
        double minLoad = 100;
        String alternateLoadNode = "";
        double alternateLoad = 100;
        for (KeyValue keyValue : keyValues) {
            ByteSequence value = keyValue.getValue();
            JSONObject jsonObject = JSONObject.parseObject(value.toString());
            String instanceId = jsonObject.getString("instanceId");
            JSONObject metadata = jsonObject.getJSONObject("metadata");
            double processLoad = Double.parseDouble(metadata.getString("processLoad"));
            double memoryLoad = Double.parseDouble(metadata.getString("memoryLoad"));
            //50条rule数算1负载
            long ruleCount = hostInfos.stream().filter(info -> instanceId.equals(info.getValue().toString())).count();
            double taskCountLoad = ruleCount / 50.0;

            // Example: 60 rules give 1.2, so the instance is overloaded; 25 rules (0.5) with
            // processLoad 0.3 and memoryLoad 0.5 are not overloaded and give 0.2 + 0.06 + 0.2 =
            // 0.46.
            boolean isOverload = taskCountLoad > 1 || processLoad > 0.75 || memoryLoad > 0.75;
            double load = taskCountLoad * 0.4 + processLoad * 0.2 + memoryLoad * 0.4;
            //判断是否过载
            if(!isOverload){
                // Strict comparison keeps the earlier-listed instance on equal loads.
                if(load < minLoad){
                    minLoad = load;
                    minLoadNode = instanceId;
                }
            }else if(load < alternateLoad){
                alternateLoad = load;
                alternateLoadNode = instanceId;
            }
        }
        //所有节点过载时，选择负载最轻的赋值
        if(StringUtils.isBlank(minLoadNode)){
            minLoadNode = alternateLoadNode;
        }
        //TTL设置为60秒
        long id = client.getLeaseClient().grant(60).get().getID();
        //更新etcd
        EtcdUtils.putKVWithLeaseId("/load/" + offlineNode, minLoadNode, id);
        // Only the chosen instance takes over the rules; every other instance stops after writing
        // the choice.
        if(EtcdUtils.getEtcdConfig().getSynchostId().equals(minLoadNode)){
            loadOfflineRules(offlineNode);
        }
    }

    /**
     * 将宕机的节点上的rule重新分配
     * @param syncHostId 下线的节点
     */
    private void loadOfflineRules(String syncHostId) throws ExecutionException, InterruptedException, TimeoutException {
        List<KeyValue> keyValues = EtcdUtils.getKVByPrefix("/synchost_info/");
        // Every assignment is scanned, but only entries whose value equals the offline id are
        // moved.
        keyValues.forEach(keyValue -> {
            String value = keyValue.getValue().toString();
            if(StringUtils.isNotBlank(value) && value.equals(syncHostId)){
                try{
                    String key = keyValue.getKey().toString();
                    // Ownership is moved to this instance before the rule is read, so the
                    // assignment changes even if loading the rule then fails.
                    EtcdUtils.putKV(key, EtcdUtils.getEtcdConfig().getSynchostId());
                    String ruleId = key.substring(key.lastIndexOf("/") + 1);

                    List<KeyValue> kv = EtcdUtils.getKVByPrefix("/rule/" + ruleId);
                    // Only a warning: the first match is used anyway, and an empty list makes
                    // get(0) throw into the catch below, skipping just this rule.
                    if(kv.size() != 1){
                        logger.warn("rule count error, the number of rules should be unique");
                    }
                    JSONObject jObject = JSONObject.parseObject(kv.get(0).getValue().toString());
                    BaseRule rule;
                    if(jObject.containsKey(SYNC_RULE_FLAG)){
                        rule = jObject.toJavaObject(SyncRule.class);
                    }else{
                        rule = jObject.toJavaObject(DownloadRule.class);
                    }
                    // Manually scheduled rules and stopped rules are released with unlockRule
                    // instead of being cached here.
                    if(rule.getPolicyType() == DtoConstant.SCHEDULER_TYPE_MANUALLY || rule.getStatus().getStatus() == DtoConstant.RULE_STATUS_STOP){
                        //已完成或者删除的不需要，解锁
                        EtcdUtils.unlockRule(ruleId);
                    }else{
                        RuleManager.getInstance().addRuleToCacheOnly(rule, true);
                    }
                }catch (Exception e){
                    logger.error("add rule failed");
                    logger.error(e.getMessage(), e);
                }
            }
        });
    }

}
