/*
 * Singleton registry that indexes each task twice, by rule id and by rule name. Every command
 * method and the polling pass synchronize on the instance, so they never interleave. run() loops
 * while SyncMain reports running. About every 5 s it walks the tasks, clears and then removes
 * deleted ones, and starts idle tasks whose schedule says so. Commands return 0 or a Constants
 * error code.
 */
package com.i2.dto.sync;

import com.i2.dto.Constants;
import com.i2.dto.model.SyncRule;
import com.i2.util.I2ExceptionUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SyncTaskManager implements Runnable {
    private static final Logger logger = LogManager.getLogger(SyncTaskManager.class.getName());

    /**
     * Volatile for double-checked locking in getInstance.
     */
    private static volatile SyncTaskManager instance;

    private final Map<String, SyncTask> taskMap = new HashMap<String, SyncTask>();
    private final Map<String, SyncTask> ruleMap = new HashMap<String, SyncTask>();
    private SyncTaskManager() {
    }

    public static SyncTaskManager getInstance() {
        if (instance == null) {
            synchronized (SyncTaskManager.class) {
                if (instance == null)
                    instance = new SyncTaskManager();
            }
        }
        return instance;
    }

    /**
     * The task is built before the duplicate check, so a rejected rule still runs the full task
     * constructor. Both the id and the name must be unused; otherwise ERROR_TASK_EXIST is returned
     * and neither map changes.
     */
    public synchronized int addTask(SyncRule rule) {
        int ret = 0;
        SyncTask task = null;
        if (rule.isDynamicRule()) {
            task = new SyncTaskForChanged(rule);
        } else {
            task = new SyncTask(rule);
        }
        if ((null == taskMap.get(rule.getRuleId())) &&
            (null == ruleMap.get(rule.getRuleName()))) {
            taskMap.put(rule.getRuleId(), task);
            ruleMap.put(rule.getRuleName(), task);
        } else {
            logger.error("addTask, task exist: {}", rule);
            ret = Constants.ERROR_TASK_EXIST;
        }

        return ret;
    }

    public synchronized SyncTask getTask(String ruleId) {
        return taskMap.get(ruleId);
    }
    public synchronized SyncTask getTaskByRuleName(String ruleName) {
        return ruleMap.get(ruleName);
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock.
     */
    public synchronized List<SyncTask> getTasks() {
        return new LinkedList<SyncTask>(taskMap.values());
    }
    public synchronized List<SyncTask> getTasksByRuleName() {
        return new LinkedList<SyncTask>(ruleMap.values());
    }

    public synchronized int modifyTask(SyncRule rule) {
        logger.trace("modifyTask, SyncRule= {}", rule);
        // An unknown id still returns 0. A running task is refused with 3012. Otherwise the rule
        // is swapped, and the task is filed under its new name.
        SyncTask oldTask = taskMap.get(rule.getRuleId());
        if (null == oldTask) {
            logger.info("modifyTask, task inexist: {}", rule.getRuleId());
        } else if (!oldTask.isStopped()) {
            logger.error("modifyTask, task is running: {}", rule.getRuleId());
            return Constants.ERROR_TASK_RUNNING;
        } else {
            // The name entry is re-filed because the new rule may carry a different name.
            ruleMap.remove(oldTask.getRule().getRuleName());
            oldTask.setRule(rule);
            ruleMap.put(rule.getRuleName(), oldTask);
        }
        return 0;
    }


    /**
     * The task is removed from the name map at once but stays in the id map until the polling loop
     * sees it stopped. Until then getTask still returns it.
     */
    public synchronized int delTask(String ruleId) {
        int ret = 0;
        logger.trace("delTask, ruleId= {}", ruleId);
        SyncTask task = taskMap.get(ruleId);
        if (null == task) {
            logger.error("delTask, task inexist: {}", ruleId);
            ret = Constants.ERROR_TASK_NOEXIST;
        } else {
            task.stop();
            task.setToDelete(true);
            ruleMap.remove(task.getRule().getRuleName());
        }
        return ret;
    }

    /**
     * Requires the status to equal STATUS_STOPPED exactly, not merely to have no running bits.
     */
    public synchronized int startTask(String ruleId) {
        int ret = 0;
        logger.trace("startTask, ruleId= {}", ruleId);
        SyncTask task = taskMap.get(ruleId);
        if (null == task) {
            logger.error("startTask, task inexist: {}", ruleId);
            ret = Constants.ERROR_TASK_NOEXIST;
        } else if (task.getStatus().getStatus() != SyncTaskStatus.STATUS_STOPPED) {
            logger.error("startTask, task is running: {}", ruleId);
            ret = Constants.ERROR_TASK_RUNNING;
        } else {
            task.setToDelete(false);
            // Only a run stopped by the user resumes; any other starts anew, as on the schedule.
            if (task.getStatus().getStopReason() != SyncTaskStatus.STOP_REASON_STOPBYUSER) {
                task.getStatus().setStage(SyncTaskStatus.STAGE_INIT);
            }
            task.start();
        }
        return ret;
    }

    public synchronized int stopTask(String ruleId) {
        int ret = 0;
        logger.trace("stopTask, ruleId= {}", ruleId);
        SyncTask task = taskMap.get(ruleId);
        if (null == task) {
            logger.error("stopTask, task inexist: {}", ruleId);
            ret = Constants.ERROR_TASK_NOEXIST;
        } else if (task.getStatus().getStatus() == SyncTaskStatus.STATUS_STOPPED) {
            logger.error("startTask, task is stopped: {}", ruleId);
            ret = Constants.ERROR_TASK_STOPPED;
        } else {
            task.stop();
        }
        return ret;
    }

    @Override
    public void run() {
        // Counts passes; every 120th pass logs the task count, roughly ten minutes of 5 s sleeps.
        int loopNum = 0;
        while (SyncMain.isRunning()) {
            loopNum ++;
            try {
                synchronized (this) {
                Iterator<Map.Entry<String, SyncTask>> iter = taskMap.entrySet().iterator();
                while (iter.hasNext()) {
                    SyncTask task = iter.next().getValue();
                    // Resources are cleared on every pass until the task reaches STATUS_STOPPED.
                    // The task is then removed through the iterator, which HashMap allows during
                    // the walk.
                    if (task.isToDelete()) {
                        task.clearResource();
                        if (task.getStatus().getStatus() == SyncTaskStatus.STATUS_STOPPED) {
                            iter.remove();
                        }
                    } else if ((task.getStatus().getStatus() == 0)
                            && task.shouldStart()) {
                        // On false the task is skipped for this pass and checked again on the next
                        // one.
                        if (!task.tranBytesUpdate(0)) {
                            logger.error("!!!LicenseCheckFail, hack is forbidden!!!");
                            continue;
                        }
                        // The stage is reset to 0 before start(), so a scheduled start does not
                        // take the resume path.
                        task.getStatus().setStage(0);
                        task.start();
                    }
                }
                }
                // The sleep is outside the synchronized block, so commands can run between passes.
                TimeUnit.SECONDS.sleep(5);
            } catch (Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e , SyncTaskManager.class.getName()));
                try {
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException ie) {
                    logger.error(I2ExceptionUtils.filterExceptionMsg(ie , SyncTaskManager.class.getName()));
                }
            }
            
            if (loopNum == 120) {
                loopNum = 0;
                logger.info("***To check sync task should start, task num= {}", taskMap.size());
            }
        }
    }
}
