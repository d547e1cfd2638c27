/*
 * Keeps an in-memory registry of sync and download rules keyed by rule id, and drives their
 * lifecycle: add, modify, delete, start, stop and status reporting. Each add or change goes
 * through scheduleRule, which stores the rule in the shared map and then, depending on policy type
 * and current status, hands it to the task scheduler or drops it from the cache again. Before
 * scheduling, getLastResultByRuleId restores counters and status from the rule's last stored
 * execution result. In cluster mode rules are also written to and loaded from etcd, a shared rule
 * counter is kept in step, and per-rule locks are taken or released.
 */
package com.i2.dtov2.manager;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.i2.dtov2.common.AtomicLongJsonAdapter;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.common.exception.RuleNotExistsException;
import com.i2.dtov2.common.exception.RuleStatusException;
import com.i2.dtov2.data.dao.ExecResultDao;
import com.i2.dtov2.data.dao.MetaDao;
import com.i2.dtov2.data.dao.StorageMessageDao;
import com.i2.dtov2.data.meta.MetaUtils;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.data.sql.dao.ExecResultSqlDao;
import com.i2.dtov2.etcd.EtcdUtils;
import com.i2.dtov2.mode.ExecResult;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.dtov2.mode.rule.DownloadRule;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.mode.rule.SyncRule;
import com.i2.dtov2.scheduler.TaskScheduler;
import com.i2.dtov2.storage.operator.StorageOperatorPool;
import com.i2.util.FileUtil;
import com.i2.util.Utils;

import io.etcd.jetcd.KeyValue;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleManager {
	private static final Logger logger = LoggerFactory.getLogger(RuleManager.class);
	/**
	 * Nulls are serialized so absent status fields still appear as keys, and the adapter lets Gson
	 * write the AtomicLong fields that status objects may hold.
	 */
	private static final Gson STATUS_GSON = new GsonBuilder().serializeNulls()
			.registerTypeAdapter(AtomicLong.class, new AtomicLongJsonAdapter()).create();
    /**
     * volatile is required by the double-checked locking in getInstance, so no thread sees a
     * partly built instance.
     */
    private static volatile RuleManager instance = null;

	/**
	 * ConcurrentHashMap lets delAllRule and modifyRulesByStorageUuid iterate while entries are put
	 * or removed, without ConcurrentModificationException.
	 */
	private final Map<String, BaseRule> ruleMap = new ConcurrentHashMap<>();

	private RuleManager() {

	}

    public static RuleManager getInstance() {
        if (instance == null) {
            synchronized (RuleManager.class) {
                // The second check stops two threads that both passed the first check from
                // creating two managers.
                if (instance == null) {
                    instance = new RuleManager();
                }
            }
        }
        return instance;
    }

	/**
	 * 启动任务
	 */
	public void addRule(BaseRule rule) throws SchedulerException, SQLException {
		// A duplicate id is only logged, so an already scheduled rule is neither replaced nor
		// scheduled twice.
		if (ruleMap.containsKey(rule.getRuleId())) {
			logger.warn("The rule id {" + rule.getRuleId() + " } already exists");
			return;
		}
		// The rule's database is prepared before getLastResultByRuleId reads its last result from
		// it.
		MybatisUtil.initRuleDatabase(rule.getRuleId());
        // Restored status decides what scheduleRule does next; for example, only a periodic or
        // cycle rule restored to idle gets scheduled.
        getLastResultByRuleId(rule);
		if (Utils.isCluster()) {
		    EtcdUtils.putRule(rule, true);
		} 
        scheduleRule(rule);

		logger.info("add rule: {}, id: {}", rule.getName(), rule.getRuleId());
	}

	/**
	 * 更新任务 需要先停止任务，在进行添加
	 */
	public void modifyRule(BaseRule rule) throws SchedulerException {
		BaseRule oldRule = getRule(rule.getRuleId());
		// A running rule is refused before any job is cancelled or any metadata cleared.
		if (ruleIsRunning(oldRule)) {
			throw new RuleStatusException(0);
		}
		// Cancelling the current job first keeps scheduleRule below from leaving a second job for
		// the same id.
		TaskScheduler.getInstance().cancelScheduler(rule.getRuleId());
		// 清空当前的规则和元数据缓存
		if (Utils.isCluster()) {
			MetaDao.getInstance().deleteAllMeta(rule.getRuleId());
		} else {
			MetaUtils.cleanupAllMetaFile(rule.getRuleId());
		}
		getLastResultByRuleId(rule);
		if (Utils.isCluster()) {
		    EtcdUtils.putRule(rule, false);
		}
        // The incoming rule object carries its own status, so the old status and stop reason are
        // copied over, replacing what was restored from the last result just above.
        rule.getStatus().setStatus(oldRule.getStatus().getStatus());
        rule.getStatus().setStopReason(oldRule.getStatus().getStopReason());
        // Changing the policy type resets to idle; for example, a manual rule in FINISH switched
        // to periodic would otherwise stay unscheduled, since periodic rules are scheduled only
        // when idle.
        if (rule.getPolicyType() != oldRule.getPolicyType()) {
            rule.getStatus().setStatus(DtoConstant.RULE_STATUS_IDLE);
        }
		// The id is already in the map, so scheduleRule replaces the entry without incrementing
		// the cluster rule counter again.
		scheduleRule(rule);
		logger.info("modify rule: {}, id: {}", rule.getName(), rule.getRuleId());
	}

	/**
	 * 根据规则ID，查询规则
	 */
	public BaseRule getRule(String ruleId) {
		// Returns null for an unknown id.
		return ruleMap.get(ruleId);
	}

	/**
	 * 删除规则
	 */
	public void delRule(String ruleId)
			throws SchedulerException, SQLException, InterruptedException, ExecutionException, TimeoutException, IOException {
		// 规则仍在运行时不允许删除
        BaseRule rule = getRule(ruleId);
        if (ruleIsRunning(rule)) {
            throw new RuleStatusException(0);
        }
		// The job is cancelled before the rule leaves the map, its files and its database.
		TaskScheduler.getInstance().cancelScheduler(ruleId);
		//etcd删除规则
		if (Utils.isCluster()) {
		    // Once the /rule/ key is gone, loadRuleFromEtcdById and getRuleFromEtcdById throw
		    // RuleNotExistsException for this id.
		    EtcdUtils.deleteKV("/rule/" + ruleId);
		}
		// 清空当前的规则和元数据缓存
		ruleMap.remove(ruleId);
		// Local meta files are cleaned in both modes here, whereas modifyRule uses MetaDao in
		// cluster mode.
		MetaUtils.cleanupAllMetaFile(ruleId);
        //clean database
        MybatisUtil.deleteRuleDb(ruleId);
        if (Utils.isCluster()) {
            // The unlock is attempted only when a lock key for the rule exists.
            if (EtcdUtils.checkRuleLockExist(ruleId)) {
                EtcdUtils.unlockRule(ruleId);
            }
        }
		deleteCheckpointFile(ruleId);
        logger.info("del rule {}", ruleId);
	}

	/**
	 * 删除所有规则
	 */
	public void delAllRule() {
		Iterator<Map.Entry<String, BaseRule>> iterator = ruleMap.entrySet().iterator();
		while (iterator.hasNext()) {
			// Removing through the map while iterating is allowed because ConcurrentHashMap
			// iterators are weakly consistent.
			String ruleId = iterator.next().getKey();
			try {
				TaskScheduler.getInstance().cancelScheduler(ruleId);
			} catch (SchedulerException e) {
				// A scheduler failure is only logged so the remaining rules are still removed;
				// etcd, databases and checkpoints are not touched.
				logger.error(e.getMessage(), e);
			}
			ruleMap.remove(ruleId);
			MetaUtils.cleanupAllMetaFile(ruleId);
		}
	}

	/**
	 * 激活或禁用规则
	 */
	public void enableOrDisableRule(String ruleId, int enable) {
		BaseRule rule = getRule(ruleId);
		if (rule == null) {
			throw new RuleNotExistsException("The rule id {" + ruleId + " } not exists");
		}
		// Only the flag changes; no job is cancelled or rescheduled here.
		rule.setEnable(enable);
	}

	// 重置状态信息
	public void resetRuleStatus(String ruleId) {
		BaseRule rule = getRule(ruleId);
		if (rule == null) {
			throw new RuleNotExistsException("The rule id {" + ruleId + " } not exists");
		}
        // A fresh RuleStatus replaces the old one, so counters, status and stop fields return to
        // that class's defaults.
        rule.setStatus(new RuleStatus());
	}

	public void stopRule(String ruleId) throws SchedulerException {
        BaseRule rule = getRule(ruleId);
		if (rule == null) {
			throw new RuleNotExistsException("The rule id {" + ruleId + " } not exists");
		}
        // A manual rule counts as already stopped when stopped, finished or idle; a periodic or
        // cycle rule only when stopped, since stopping an idle one still cancels its pending
        // trigger.
        if (rule.getPolicyType() == DtoConstant.SCHEDULER_TYPE_MANUALLY) {
            if (rule.getStatus().getStatus() == DtoConstant.RULE_STATUS_STOP || rule.getStatus().getStatus() == DtoConstant.RULE_STATUS_FINISH || rule.getStatus().getStatus() == DtoConstant.RULE_STATUS_IDLE) {
                throw new RuleStatusException("The rule {" + ruleId + "} already stopped", 1);
            }
        } else {
            if (rule.getStatus().getStatus() == DtoConstant.RULE_STATUS_STOP) {
                throw new RuleStatusException("The rule {" + ruleId + "} already stopped", 1);
            }
        }
		//修改执行结果的stopReason
        if (rule.getStatus().getStatus() == DtoConstant.RULE_STATUS_IDLE) {
            ExecResultDao execResultDao = ExecResultDao.getInstance();
            if (execResultDao.checkTableExists(ruleId)) {
                ExecResult lastExecResult = ExecResultDao.getInstance().getLastResultByRuleId(ruleId);
                if (lastExecResult != null && lastExecResult.getStopReason() == 0) {
                    ExecResultDao.getInstance().updateStopReason(lastExecResult.getId(), 3, ruleId);
                }
            }
        }
        //停止操作在规则运行时生效
        if (ruleIsRunning(rule)) {
            rule.getStatus().setStopCompletion(false);
            rule.getStatus().setStopStatus(rule.getStatus().getStatus());
        }
        rule.getStatus().setStatus(DtoConstant.RULE_STATUS_STOP);
        rule.getStatus().setStopReason(DtoConstant.STOP_REASON_STOP_BY_USER);
        TaskScheduler.getInstance().cancelScheduler(ruleId);
        // In cluster mode the stopped status is published, the lock released (a failure is only
        // logged so the stop still completes), the rule dropped from the cache whatever its
        // policy, and the shared counter decremented.
        if (Utils.isCluster()) {
            EtcdUtils.putRule(rule, false);
            try {
                EtcdUtils.unlockRule(ruleId);
            } catch (Exception e) {
                logger.error("failed to unlock rule");
                logger.error(e.getLocalizedMessage(), e);
            }
            logger.info("stop rule {}", ruleId);
            getInstance().delRuleFromCacheOnly(ruleId, true);
            EtcdUtils.getRuleCount().decrementAndGet();
        }
	}

	public void startRule(String ruleId, Integer startFlag) throws SchedulerException {
        BaseRule rule = getRule(ruleId);
        if (ruleIsRunning(rule)) {
            throw new RuleStatusException("The rule {" + ruleId + "} already running", 0);
        }
        // With stopCompletion true again, a later STOP status counts as not running and status
        // queries report the live status.
        rule.getStatus().setStopCompletion(true);
		//修改执行结果的stopReason
        ExecResultDao execResultDao = ExecResultDao.getInstance();
        if (execResultDao.checkTableExists(ruleId)) {
            ExecResult lastExecResult = ExecResultDao.getInstance().getLastResultByRuleId(ruleId);
            // Reverses the rewrite made by stopRule on an idle rule's last result.
            if (lastExecResult != null && lastExecResult.getStopReason() == 3) {
                ExecResultDao.getInstance().updateStopReason(lastExecResult.getId(), 0, ruleId);
            }
        }
        if (Utils.isCluster()) {
            // Matches the decrement made by stopRule in cluster mode.
            EtcdUtils.getRuleCount().incrementAndGet();
            if (rule.getPolicyType() == DtoConstant.SCHEDULER_TYPE_PERIODIC || rule.getPolicyType() == DtoConstant.SCHEDULER_TYPE_CYCLE) {
                // Periodic and cycle rules left in STOP or EXCEPTION are reset to idle and
                // republished; manual rules keep their status.
                if (rule.getStatus().getStatus() == DtoConstant.RULE_STATUS_STOP || rule.getStatus().getStatus() == DtoConstant.RULE_STATUS_EXCEPTION) {
                    rule.getStatus().setStatus(DtoConstant.RULE_STATUS_IDLE);
                    EtcdUtils.putRule(rule, false);
                }
            }
        }
        // Only the one-time task for a manual rule receives startFlag; an unknown policy type
        // throws after the status and counter changes above.
        switch (rule.getPolicyType()) {
            case DtoConstant.SCHEDULER_TYPE_MANUALLY:
                TaskScheduler.getInstance().scheduleOneTimeTask(rule, startFlag);
                break;
            case DtoConstant.SCHEDULER_TYPE_PERIODIC:
                TaskScheduler.getInstance().scheduleTask(rule);
                break;
            case DtoConstant.SCHEDULER_TYPE_CYCLE:
                TaskScheduler.getInstance().scheduleCycleTask(rule);
                break;
            default:
                throw new IllegalArgumentException("Unknown scheduler type: " + rule.getPolicyType());
        }
	}

    public String getAllRuleStatusJson(int type) {
        JsonArray jsonArray = new JsonArray();
        ruleMap.values().stream().filter(rule -> {
            // Type 0 selects SyncRule and any other value DownloadRule; for example type 1 returns
            // only download rules.
            return type == 0 ? rule instanceof SyncRule : rule instanceof DownloadRule;
        }).forEach(rule -> {
            RuleStatus status = rule.getStatus();
            JsonElement jsonElement = STATUS_GSON.toJsonTree(status);
            jsonArray.add(jsonElement);
        });
        // With no matching rule the result is an empty JSON array.
        return STATUS_GSON.toJson(jsonArray);
    }

    public String getRuleStatusById(String ruleIds) {
        JsonArray jsonArray = new JsonArray();
        // ruleIds is one string and matching uses String.contains, so a rule is included when its
        // id occurs anywhere in it; for example "a,b" selects rules "a" and "b".
        ruleMap.values().stream().filter(rule -> ruleIds.contains(rule.getRuleId())).forEach(rule -> {
            if (ruleIds.contains(rule.getRuleId())) {
                RuleStatus status = rule.getStatus();
                // While a stop is still pending, a clone carrying the saved stop-time status is
                // reported instead of STOP, leaving the live object unchanged; if cloning fails
                // the rule is left out.
                if (!status.isStopCompletion()) {
                    try {
                        RuleStatus clone = status.clone();
                        clone.setStatus(status.getStopStatus());
                        JsonElement jsonElement = STATUS_GSON.toJsonTree(clone);
                        jsonArray.add(jsonElement);
                    } catch (CloneNotSupportedException e) {
                        logger.error(e.getMessage(), e);
                    }
                } else {
                    JsonElement jsonElement = STATUS_GSON.toJsonTree(status);
                    jsonArray.add(jsonElement);
                }
            }
        });
        return STATUS_GSON.toJson(jsonArray);
    }

    public String getRuleStatusByIdFromEtcd(BaseRule rule) {
        JsonArray jsonArray = new JsonArray();
        // A single status is wrapped in an array so the output has the same shape as the other
        // status methods.
        jsonArray.add(STATUS_GSON.toJsonTree(rule.getStatus()));
        return STATUS_GSON.toJson(jsonArray);
    }

    public boolean getLocalRulesCount() {
        File syncHostFile = new File(Utils.getConfPath() + "dtoreg.conf");
        if (syncHostFile.exists()) {
            // 读取本机的synchost_uuid
            Properties pps = Utils.loadConf(Utils.getConfPath() + "dtoreg.conf");
            // The local host uuid comes from dtoreg.conf; the result is true only when some upload
            // SyncRule has this same non-blank synchost uuid, and false when the file is absent.
            String syncHostUuid = pps.getProperty("synchost_uuid").trim();
            Iterator<Map.Entry<String, BaseRule>> iterator = ruleMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, BaseRule> entry = iterator.next();
                BaseRule rule = entry.getValue();
                if (rule instanceof SyncRule && ((SyncRule) rule).getRuleType() == DtoConstant.RULE_TYPE_UPLOAD) {
                    if (StringUtils.isNotBlank(syncHostUuid) && syncHostUuid.equals(((SyncRule) rule).getSynchost_uuid())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

	private void scheduleRule(BaseRule rule) throws SchedulerException {
	    // Whether the id was present is recorded before the put, so the cluster counter is
	    // incremented only for rules new to the map.
	    boolean modify = false;
        if (ruleMap.containsKey(rule.getRuleId())) {
            modify = true;
        }
        // The rule is stored before the switch so delRuleFromCacheOnly can find and remove it.
        ruleMap.put(rule.getRuleId(), rule);
        switch (rule.getPolicyType()) {
            case DtoConstant.SCHEDULER_TYPE_MANUALLY:
                // Manual rules are never scheduled here; in cluster mode a non-running manual rule
                // is dropped from the cache right after being stored, and runs only through
                // startRule.
                if (Utils.isCluster() && !ruleIsRunning(rule)) {
                    delRuleFromCacheOnly(rule.getRuleId(), true);
                }
                break;
            case DtoConstant.SCHEDULER_TYPE_PERIODIC:
                // A periodic rule is scheduled only when idle; for example one restored from a
                // finished result becomes idle and is scheduled, while one restored from an
                // exception is not, and in cluster mode is dropped when not running.
                if (rule.getStatus().getStatus() == DtoConstant.RULE_STATUS_IDLE) {
                    if (Utils.isCluster()) {
                        if (!modify) {
                            EtcdUtils.getRuleCount().incrementAndGet();
                        }
                    }
                    TaskScheduler.getInstance().scheduleTask(rule);
                } else {
                    if (Utils.isCluster() && !ruleIsRunning(rule)) {
                        delRuleFromCacheOnly(rule.getRuleId(), true);
                    }
                }
                break;
            case DtoConstant.SCHEDULER_TYPE_CYCLE:
                // Same rules as the periodic case, using the cycle scheduler.
                if (rule.getStatus().getStatus() == DtoConstant.RULE_STATUS_IDLE) {
                    if (Utils.isCluster()) {
                        if (!modify) {
                            EtcdUtils.getRuleCount().incrementAndGet();
                        }
                    }
                    TaskScheduler.getInstance().scheduleCycleTask(rule);
                } else {
                    if (Utils.isCluster() && !ruleIsRunning(rule)) {
                        delRuleFromCacheOnly(rule.getRuleId(), true);
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown scheduler type: " + rule.getPolicyType());
        }
    }

    private boolean ruleIsRunning(BaseRule rule) {
        RuleStatus status = rule.getStatus();
        // Idle, finish and exception count as not running, and STOP only once stopCompletion is
        // true; every other status, including STOP during a pending stop, counts as running.
        return !(((status.getStatus() == DtoConstant.RULE_STATUS_STOP && status.isStopCompletion()))
                || status.getStatus() == DtoConstant.RULE_STATUS_FINISH
                || status.getStatus() == DtoConstant.RULE_STATUS_IDLE
                || status.getStatus() == DtoConstant.RULE_STATUS_EXCEPTION);
    }


    private void getLastResultByRuleId(BaseRule rule) {
        // With no result table, no last result or a null total count, the rule's status is left as
        // it was.
        ExecResultDao execResultDao = ExecResultSqlDao.getInstance();
        if (execResultDao.checkTableExists(rule.getRuleId())) {
            ExecResult execResult = execResultDao.getLastResultByRuleId(rule.getRuleId());
            if (execResult != null && execResult.getTotalCount() != null) {
                // Restore-type rules take only scan, to-restore, restore and total-byte counts;
                // others take the full set of transfer counters and times.
                if (rule.getRecoveryType() == DtoConstant.RECOVERY_TYPE_RESTORE) {
                    rule.getStatus().getScanFileCount().set(execResult.getTotalCount());
                    rule.getStatus().getToRestoreCount().set(execResult.getMissCount());
                    rule.getStatus().getRestoreCount().set(execResult.getSkipCount());
                    rule.getStatus().getTotalBytes().set(execResult.getTotalBytes());
                } else {
                    rule.getStatus().getDiffFileCount().set(execResult.getDiffCount());
                    rule.getStatus().getMissFileCount().set(execResult.getMissCount());
                    rule.getStatus().getSkipFileCount().set(execResult.getSkipCount());
                    rule.getStatus().getScanFileCount().set(execResult.getTotalCount());
                    rule.getStatus().getTranFileCount().set(execResult.getTranCount());
                    rule.getStatus().getTranBytes().set(execResult.getTranBytes());
                    rule.getStatus().getTotalBytes().set(execResult.getTotalBytes());
                    rule.getStatus().getSkipBytes().set(execResult.getSkipBytes());
                    // The stored start time is multiplied by 1000, so 5 becomes 5000.
                    rule.getStatus().setStartTime(execResult.getStartTime() * 1000L);
                    rule.getStatus().setLastStartTime(execResult.getLastStartTime());
                }
                rule.getStatus().setStopReason(execResult.getStopReason());
                // A finished result leaves manual rules FINISH but periodic and cycle rules idle
                // so they get rescheduled; not-started becomes idle, exception becomes EXCEPTION,
                // and any other reason becomes STOP.
                switch (execResult.getStopReason()) {
                    case DtoConstant.STOP_REASON_FINISH:
                        if (rule.getPolicyType() == DtoConstant.SCHEDULER_TYPE_MANUALLY) {
                            rule.getStatus().setStatus(DtoConstant.RULE_STATUS_FINISH);
                        } else {
                            rule.getStatus().setStatus(DtoConstant.RULE_STATUS_IDLE);
                        }
                        break;
                    case DtoConstant.STOP_REASON_NOT_START_RUNNING:
                        rule.getStatus().setStatus(DtoConstant.RULE_STATUS_IDLE);
                        break;
                    case DtoConstant.STOP_REASON_STOP_BECAUSE_OF_EXCEPTION:
                        rule.getStatus().setStatus(DtoConstant.RULE_STATUS_EXCEPTION);
                        break;
                    default:
                        rule.getStatus().setStatus(DtoConstant.RULE_STATUS_STOP);
                        break;
                }
            }
        }
    }

	public void modifyRulesByStorageUuid(StorageConfig storageConfig) throws SchedulerException {
		// Any running rule refuses the change before any rule or row is changed.
		for (BaseRule rule : ruleMap.values()) {
			if (ruleIsRunning(rule)) {
				throw new RuleStatusException(0);
			}
		}
		// Every rule is cancelled and rescheduled, whether or not it uses the changed storage; the
		// storage row is written once per matching source or target.
		Iterator<Map.Entry<String, BaseRule>> iterator = ruleMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, BaseRule> entry = iterator.next();
			BaseRule rule = entry.getValue();
			if (storageConfig.getStoUuid().equals(rule.getSrcStorage().getStoUuid())) {
				rule.setSrcStorage(storageConfig);
                StorageMessageDao.getInstance().updateStorage(storageConfig);
			}
			if (storageConfig.getStoUuid().equals(rule.getTargetStorage().getStoUuid())) {
				rule.setTargetStorage(storageConfig);
				StorageMessageDao.getInstance().updateStorage(storageConfig);
			}
            TaskScheduler.getInstance().cancelScheduler(rule.getRuleId());
			// The operator cached under each rule's target storage uuid is removed from the pool's
			// cache.
			StorageOperatorPool.getInstance().removeStorageOperatorFromCache(rule.getTargetStorage().getStoUuid());
            // The id is already mapped, so no cluster counter increment happens here.
            scheduleRule(rule);
            logger.info("modify rule: {}, id: {}", rule.getName(), rule.getRuleId());
		}
	}

    public void addRuleToCacheOnly(BaseRule rule, boolean needScheduleRule)
            throws SchedulerException, InterruptedException, ExecutionException, TimeoutException {
	    // The duplicate check comes before decoding, so a name already decoded is not decoded a
	    // second time.
	    if (ruleMap.containsKey(rule.getRuleId())) {
	        return;
        }
        // Names arrive Base64-encoded and are decoded with the platform default charset before the
        // rule is cached.
        byte[] decodedName = Base64.getDecoder().decode(rule.getName());
        rule.setName(new String(decodedName));
        // With no /synchost_info/ entry for the id, an idle rule takes the lock and is scheduled;
        // with an entry, it is scheduled only when the entry names this host.
        if (needScheduleRule && (rule.getPolicyType() == DtoConstant.SCHEDULER_TYPE_PERIODIC || rule.getPolicyType() == DtoConstant.SCHEDULER_TYPE_CYCLE)) {
            List<KeyValue> keyValues = EtcdUtils.getKVByPrefix("/synchost_info/" + rule.getRuleId());
            if (keyValues.size() == 0) {
                if (rule.getStatus().getStatus() == DtoConstant.RULE_STATUS_IDLE) {
                    EtcdUtils.lockRule(rule.getRuleId());
                }
                scheduleRule(rule);
            } else if (keyValues.get(0).getValue().toString().equals(EtcdUtils.getEtcdConfig().getSynchostId())) {
                scheduleRule(rule);
            }
        }
        // The final put keeps the rule cached even when scheduleRule removed it, or when no
        // scheduling was asked for.
        ruleMap.put(rule.getRuleId(), rule);
    }

    public void delRuleFromCacheOnly(String ruleId, boolean stop) throws SchedulerException {
	    // Only manual rules are removed unless stop is true; an unknown id is a no-op.
	    if (ruleMap.containsKey(ruleId) && (ruleMap.get(ruleId).getPolicyType() == DtoConstant.SCHEDULER_TYPE_MANUALLY || stop)) {
            TaskScheduler.getInstance().cancelScheduler(ruleId);
            ruleMap.remove(ruleId);
            logger.info("delete cache {}", ruleId);
        }
    }

    public void loadRuleFromEtcd() throws InterruptedException, ExecutionException, TimeoutException {
	    List<KeyValue> keyValues = EtcdUtils.getKVByPrefix("/synchost_info/");
	    keyValues.forEach(keyValue -> {
	        if (keyValue.getValue().toString().equals(EtcdUtils.getEtcdConfig().getSynchostId())) {
	            String key = keyValue.getKey().toString();
                // The rule id is the last path segment of the key; for example "/synchost_info/r1"
                // gives "r1".
                String ruleId = key.substring(key.lastIndexOf("/") + 1);
                try {
                    loadRuleFromEtcdById(ruleId);
                } catch (Exception e) {
                    // A failure for one rule is only logged so the other rules still load.
                    logger.error(e.getMessage(), e);
                }
            }
        });
    }

    public void loadRuleFromEtcdById(String ruleId) throws ExecutionException, InterruptedException, SchedulerException, TimeoutException {
        List<KeyValue> keyValues = EtcdUtils.getKVByPrefix("/rule/" + ruleId);
        if (keyValues.size() == 0) {
            throw new RuleNotExistsException("The rule id {" + ruleId + " } not exists");
        }
        JSONObject jObject = JSONObject.parseObject(keyValues.get(0).getValue().toString());
        BaseRule rule;
        // An archiveFlag key selects SyncRule, otherwise DownloadRule; the rule is cached without
        // scheduling.
        if (jObject.containsKey("archiveFlag")) {
            rule = jObject.toJavaObject(SyncRule.class);
        } else {
            rule = jObject.toJavaObject(DownloadRule.class);
        }
        addRuleToCacheOnly(rule, false);
    }

    public SyncRule getRuleFromEtcdById(String ruleId) throws ExecutionException, InterruptedException, TimeoutException {
        List<KeyValue> keyValues = EtcdUtils.getKVByPrefix("/rule/" + ruleId);
        if (keyValues.size() == 0) {
            throw new RuleNotExistsException("The rule id {" + ruleId + " } not exists");
        }
        JSONObject jObject = JSONObject.parseObject(keyValues.get(0).getValue().toString());
        SyncRule rule = jObject.toJavaObject(SyncRule.class);
        // This path does not go through addRuleToCacheOnly, so the Base64 name is decoded here;
        // the rule is not added to the map.
        byte[] decodedName = Base64.getDecoder().decode(rule.getName().getBytes());
        String s = new String(decodedName);
        rule.setName(s);
        return rule;
    }

    private void deleteCheckpointFile(String ruleId) throws IOException {
	    //删除rule对应的checkpoint文件
        String checkpointPath = Utils.getCheckpointPath() + ruleId;
        File file = new File(checkpointPath);
        // A missing checkpoint file is skipped without error.
        if (file.exists()) {
            FileUtil.deleteFile(checkpointPath);
        }
    }
}
