/*
 * Turns a rule into a Quartz job plus its triggers and keeps one started scheduler for the whole
 * process. Callers get it through getInstance, call one of the three schedule methods according to
 * the rule's policy, and call cancelScheduler to drop a rule's jobs. Each schedule method builds
 * the job with buildJob, which picks the job class from the rule type, then builds triggers from
 * the policy string and stores both through scheduleJob with replace on, so scheduling the same
 * rule again overwrites the job and any trigger with the same name.
 */
package com.i2.dtov2.scheduler;

import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.dtov2.mode.rule.DownloadRule;
import com.i2.dtov2.mode.rule.SyncRule;
import com.i2.dtov2.task.DownloadTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Runs the v2 rules on Quartz. Each rule has at most two jobs: "oneTimeJob_<ruleId>" for a manual
 * start (policy 0) and "job_<ruleId>" for a timed (policy 1) or cycle (policy 2) schedule. Every
 * job carries the rule id and the start flag in its JobDataMap; the job reads the rule itself from
 * RuleManager.
 */
public class TaskScheduler {

    private static final Logger logger = LogManager.getLogger(TaskScheduler.class.getName());

    /**
     * volatile is required for the double-checked locking in getInstance.
     */
    private static volatile TaskScheduler instance = null;

    private final Scheduler scheduler;

    /**
     * The first getInstance call is what creates and starts Quartz; if this throws, instance stays
     * null and the next call tries again.
     */
    private TaskScheduler() throws SchedulerException {
        scheduler = new StdSchedulerFactory().getScheduler();
        scheduler.start();
    }

    public static TaskScheduler getInstance() throws SchedulerException {
        if (instance == null) {
            synchronized (TaskScheduler.class) {
                if (instance == null) {
                    instance = new TaskScheduler();
                }
            }
        }
        return instance;
    }

    /**
     * 立即运行一次 (policy 0)
     * @param startFlag 1 start, 2 continue, 3 retry (DtoConstant.START_FLAG_*)
     */
    public void scheduleOneTimeTask(BaseRule rule, Integer startFlag) throws SchedulerException {
        JobDetail jobDetail = buildJob(rule, DtoConstant.ONE_TIME_JOB_PREFIX + rule.getRuleId(), startFlag);
        // The trigger has no repeat schedule, so it fires once; the job is not durable, so Quartz
        // drops it after that run and the next manual start builds it again.
        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity(DtoConstant.TRIGGER_PREFIX + DtoConstant.ONE_TIME_JOB_PREFIX + rule.getRuleId())
                .startNow()
                .build();
        Set<Trigger> triggers = new HashSet<>();
        triggers.add(trigger);
        // Replace on lets a second manual start overwrite the job of the same name instead of
        // failing because it already exists.
        scheduler.scheduleJob(jobDetail, triggers, true);
        logger.info("schedule one time task, rule id: " + rule.getRuleId() + ", start flag: " + startFlag);
    }

    /**
     * 定时运行 (policy 1). The policy string has the v1 form "w::1,3=1:20,14:10||d::1,15=2:00":
     * items split on "||", "w::" week days (0=sun ... 6=sat) or "d::" month days, then "=" and the
     * times hour:minute. Every time of an item becomes one cron trigger of the rule's job.
     */
    public void scheduleTask(BaseRule rule) throws SchedulerException {
        JobDetail jobDetail = buildJob(rule, DtoConstant.JOB_PREFIX + rule.getRuleId(), DtoConstant.START_FLAG_START);
        List<String> cronList = parseTimedPolicy(rule.getPolicyStr());
        // The list is empty when the string is null or every item was skipped for a bad prefix or
        // a missing "=", and such a rule is rejected here rather than stored as a job with no
        // trigger.
        if (cronList.isEmpty()) {
            throw new SchedulerException("Wrong scheduled time string: " + rule.getPolicyStr());
        }
        Set<Trigger> triggers = new HashSet<>();
        // Several cron lines share one job, so the index suffix keeps each trigger name unique.
        for (int i = 0; i < cronList.size(); i++) {
            // A slot missed while the previous run is still busy is skipped, not run late.
            Trigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity(DtoConstant.TRIGGER_PREFIX + rule.getRuleId() + "_" + i)
                    .withSchedule(CronScheduleBuilder.cronSchedule(cronList.get(i))
                            .withMisfireHandlingInstructionDoNothing())
                    .build();
            triggers.add(trigger);
        }
        scheduler.scheduleJob(jobDetail, triggers, true);
        logger.info("schedule task, rule id: " + rule.getRuleId() + ", cron: " + cronList);
    }

    /**
     * 周期运行 (policy 2). The policy string has the v1 form "i::2019-09-26 10:55:00=30": the first
     * run at that time, then every 30 seconds. A start time already past gives the next run on
     * that grid after now.
     */
    public void scheduleCycleTask(BaseRule rule) throws SchedulerException {
        JobDetail jobDetail = buildJob(rule, DtoConstant.JOB_PREFIX + rule.getRuleId(), DtoConstant.START_FLAG_START);
        // Null becomes the empty string, which fails the prefix check below; lower-casing lets
        // "I::" pass as well.
        String inputStr = rule.getPolicyStr() == null ? "" : rule.getPolicyStr().trim().toLowerCase();
        int pos = inputStr.indexOf('=');
        // When "=" is found, pos is at least 3 because "i::" contains no "=", so substring(3, pos)
        // is always valid here.
        if (!inputStr.startsWith("i::") || pos < 0) {
            throw new SchedulerException("Wrong cycle time string: " + rule.getPolicyStr());
        }
        String startDateStr = inputStr.substring(3, pos).trim();
        String intervalStr = inputStr.substring(pos + 1).trim();
        Date startDate;
        long interval;
        try {
            // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe;
            // the text is read in the JVM's default timezone.
            startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(startDateStr);
            interval = Long.parseLong(intervalStr);
        } catch (ParseException | NumberFormatException e) {
            throw new SchedulerException("Wrong cycle time string: " + rule.getPolicyStr(), e);
        }
        // The interval is given in seconds and converted to milliseconds: "30" gives 30 * 1000L =
        // 30,000 ms, and the long arithmetic keeps a large value from overflowing int.
        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity(DtoConstant.TRIGGER_PREFIX + rule.getRuleId())
                .startAt(startDate)
                .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                        .withIntervalInMilliseconds(interval * 1000L)
                        .repeatForever()
                        .withMisfireHandlingInstructionNextWithRemainingCount())
                .build();
        Set<Trigger> triggers = new HashSet<>();
        triggers.add(trigger);
        scheduler.scheduleJob(jobDetail, triggers, true);
        logger.info("schedule cycle task, rule id: " + rule.getRuleId() + ", start: " + startDateStr
                + ", interval: " + interval + "s");
    }

    /**
     * 取消规则的全部调度. Deleting a job also removes its triggers; a run already going on is not
     * stopped by this.
     */
    public void cancelScheduler(String ruleId) throws SchedulerException {
        // Both keys are always deleted, whatever the policy, because a rule can hold a manual job
        // and a scheduled job at the same time.
        List<JobKey> jobKeys = new ArrayList<>();
        jobKeys.add(JobKey.jobKey(DtoConstant.ONE_TIME_JOB_PREFIX + ruleId));
        jobKeys.add(JobKey.jobKey(DtoConstant.JOB_PREFIX + ruleId));
        // deleteJobs reports false when a key is absent, and that result is ignored, so cancelling
        // a rule that has one job or none does not fail.
        scheduler.deleteJobs(jobKeys);
        logger.info("cancel scheduler, rule id: " + ruleId);
    }

    /**
     * Only the rule id (a String) and the start flag (an int) travel with the job; timed and cycle
     * jobs always pass START, a manual job passes the caller's flag.
     */
    private JobDetail buildJob(BaseRule rule, String jobName, int startFlag) throws SchedulerException {
        return JobBuilder.newJob(getJobClass(rule))
                .withIdentity(jobName)
                .usingJobData("ruleId", rule.getRuleId())
                .usingJobData("startFlag", startFlag)
                .build();
    }

    /**
     * Download and sync rules both run as DownloadTask: a scan of the source, compare and transfer
     * to the target (for a sync rule the target is the storage, for a download rule the local side).
     */
    private Class<? extends Job> getJobClass(BaseRule rule) throws SchedulerException {
        // Any other rule type fails here, before any job or trigger has been stored.
        if (rule instanceof DownloadRule || rule instanceof SyncRule) {
            return DownloadTask.class;
        }
        throw new SchedulerException("No job for rule type " + rule.getClass().getSimpleName()
                + ", rule id: " + rule.getRuleId());
    }

    /**
     * Turns a timed policy string into cron expressions, one for each time of each item. Items
     * without a "w::"/"d::" prefix or without "=" are logged and skipped, as the v1 SchedulePolicy
     * does. Week days are given one below the cron day of week (0=sun), so 1 (monday) becomes 2.
     */
    private List<String> parseTimedPolicy(String policyStr) throws SchedulerException {
        List<String> cronList = new ArrayList<>();
        // Null gives an empty list, which scheduleTask then rejects.
        if (policyStr == null) {
            return cronList;
        }
        // Example: "w::0,6=8:30||d::1=23:05" splits into two items; the first gives "0 30 8 ? *
        // 1,7" and the second "0 5 23 1 * ?", because parseInt("05") is 5.
        for (String item : policyStr.split("\\|\\|")) {
            item = item.trim().toLowerCase();
            boolean week;
            if (item.startsWith("w::")) {
                week = true;
            } else if (item.startsWith("d::")) {
                week = false;
            } else {
                logger.error("Wrong scheduled time string:" + item);
                continue;
            }
            String str = item.substring(3).trim();
            int pos = str.indexOf('=');
            // A bad item is only logged and skipped, but a bad number inside a well-formed item
            // throws for the whole string.
            if (pos < 0) {
                logger.error("Wrong scheduled time string:" + item);
                continue;
            }
            String dayStr = str.substring(0, pos).trim();
            String timeStr = str.substring(pos + 1).trim();
            try {
                StringBuilder days = new StringBuilder();
                // An empty day list such as "w::=8:30" yields one empty token, so parseInt throws
                // and the whole policy is rejected.
                for (String dayTemp : dayStr.split(",")) {
                    int day = Integer.parseInt(dayTemp.trim());
                    if (week) {
                        day = day + 1;
                    }
                    if (days.length() > 0) {
                        days.append(',');
                    }
                    days.append(day);
                }
                for (String timeTemp : timeStr.split(",")) {
                    // A time without ":" has no temp[1] and throws ArrayIndexOutOfBoundsException,
                    // which is caught below; "8:30:15" keeps only the hour and the minute.
                    String[] temp = timeTemp.split(":");
                    // Ranges are not checked here: an hour such as 25 goes into the cron string,
                    // and only the cron parsing in scheduleTask sees it.
                    int hour = Integer.parseInt(temp[0].trim());
                    int minute = Integer.parseInt(temp[1].trim());
                    // second minute hour day-of-month month day-of-week
                    String cron;
                    // Quartz does not allow both day fields to be set, so the unused one is "?":
                    // week items fill day of week, month items fill day of month.
                    if (week) {
                        cron = "0 " + minute + " " + hour + " ? * " + days;
                    } else {
                        cron = "0 " + minute + " " + hour + " " + days + " * ?";
                    }
                    cronList.add(cron);
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                // Both parse failures become the method's one checked exception, and the message
                // names the item that failed.
                throw new SchedulerException("Wrong scheduled time string: " + item, e);
            }
        }
        return cronList;
    }
}
