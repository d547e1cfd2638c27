/*
 * Decides whether a scheduled job is due at the moment it is polled, and records the last firing
 * in prevRunTime so that repeated polls do not fire again for the same slot. Type 0 never fires.
 * Type 1 parses weekly or monthly day lists with hour:minute times. Type 2 fires every N seconds
 * once a start date has passed. Any parse error is logged and counts as not due.
 */
package com.i2.dto;

import com.i2.util.I2ExceptionUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SchedulePolicy {

    private static final Logger logger = LogManager.getLogger(SchedulePolicy.class.getName());

    private int policyType = 0;
    private String policyStr = "";

    /**
     * Epoch milliseconds of the last firing; 0 means never, so the first eligible poll fires.
     */
    private long prevRunTime = 0l;

    public SchedulePolicy() {

    }

    public SchedulePolicy(int policyType, String policyStr) {
        this.policyType = policyType;
        this.policyStr = policyStr;
    }

    public int getPolicyType() {
        return policyType;
    }

    public void setPolicyType(int policyType) {
        this.policyType = policyType;
    }

    public String getPolicyStr() {
        return policyStr;
    }

    public void setPolicyStr(String policyStr) {
        this.policyStr = policyStr;
    }

    public boolean shouldStart() {
        if (getPolicyType() == 0) {
            return false;
        }
        try {
            //support schedules like "w::1,3=1:20,14:10||d::1,15=2:00" (days=hour:min,...)
            //week days are given one below Calendar.DAY_OF_WEEK (0=sun,1=mon,...,6=sat)
            if (getPolicyType() == 1) {
                // Items are separated by "||" and checked one after another; the first matching
                // slot returns true.
                String[] policyList = getPolicyStr().split("\\|\\|");

                for (String item : policyList) {
                    item = item.trim().toLowerCase();

                    Calendar cal = Calendar.getInstance();
                    // The current time is captured per item, and this exact instant is what gets
                    // stored as prevRunTime on a firing.
                    long current = cal.getTime().getTime();

                    int day = 0;
                    if (item.startsWith("w::")) {
                        day = cal.get(Calendar.DAY_OF_WEEK);  //1=sun,2=mon,3=tus,......,7=sat
                    } else if (item.startsWith("d::")) {
                        day = cal.get(Calendar.DAY_OF_MONTH);
                    } else {
                        logger.error("Wrong scheduled time string:" + item);
                        continue;
                    }

                    // The three-character prefix is dropped; an item without '=' is skipped
                    // without logging.
                    String str = item.substring(3).trim();
                    int pos = str.indexOf('=');
                    if (pos < 0) {
                        continue;
                    }

                    String dayStr = str.substring(0, pos).trim();
                    String timeStr = str.substring(pos + 1).trim();

                    String[] dayList = dayStr.split(",");
                    String[] timeList = timeStr.split(",");

                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    int minute = cal.get(Calendar.MINUTE);

                    for (String dayTemp : dayList) {

                        // A non-numeric day throws here; the exception is caught at the bottom and
                        // ends the whole check with false, not just this item.
                        int daySpecified = Integer.parseInt(dayTemp.trim());

                        if (item.startsWith("w::")) {
                            // Shifts the configured weekday to Calendar numbering, e.g. "w::1"
                            // becomes 2, which is Monday.
                            daySpecified = daySpecified + 1;
                        }


                        if (day != daySpecified) {
                            continue;
                        }

                        for (String timeTemp : timeList) {
                            String[] temp1 = timeTemp.split(":");

                            int hourSpecified = Integer.parseInt(temp1[0].trim());
                            // A time without ':' throws ArrayIndexOutOfBoundsException here, which
                            // is also caught and gives false.
                            int minuteSpecified = Integer.parseInt(temp1[1].trim());

                            if (hour != hourSpecified) {
                                continue;
                            }

                            // Fires only in the same hour and at or after the set minute. For
                            // 1:20 it fires from 1:20 through 1:59.
                            if (minute - minuteSpecified >= 0) {
                                // The calendar is moved to the slot start for the comparison.
                                // Example: the slot is 1:20 and the last firing was at 1:25 today;
                                // 1:20 minus 1:25 is negative, so a poll at 1:40 does not fire
                                // again, but tomorrow's 1:20 is later and fires.
                                cal.set(Calendar.HOUR_OF_DAY, hourSpecified);
                                cal.set(Calendar.MINUTE, minuteSpecified);
                                cal.set(Calendar.SECOND, 0);
                                cal.set(Calendar.MILLISECOND, 0);

                                if (cal.getTime().getTime() - prevRunTime > 0) {
                                    // The actual poll time is stored, not the slot start; this is
                                    // what makes later polls in the same hour fall before
                                    // prevRunTime.
                                    prevRunTime = current;
                                    return true;
                                }
                            }
                        }
                    }
                }

                return false;
            } else if (getPolicyType() == 2) {
                //it's maybe like "i::2019-09-26 10:55:00=30"
                String inputStr = getPolicyStr().trim().toLowerCase();
                if (!inputStr.startsWith("i::")) {
                    return false;
                }
                inputStr = inputStr.substring(3).trim();

                int pos = inputStr.indexOf('=');
                if (pos < 0) {
                    return false;
                }

                String startDateStr = inputStr.substring(0, pos).trim();
                String intervalStr = inputStr.substring(pos + 1).trim();

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // An unparsable date throws ParseException, which is caught below and gives false.
                Date date = sdf.parse(startDateStr);

                Date nowDate = new Date();
                long current = nowDate.getTime();
                if (current < date.getTime()) {
                    return false;
                }

                // Seconds since the last firing. With prevRunTime at 0 this is huge, so the first
                // poll after the start date fires; with "=30" later polls fire once at least 30
                // seconds have passed.
                long runInterval = (current - prevRunTime) / 1000;
                long interval = Long.parseLong(intervalStr);

                if (runInterval < interval) {
                    return false;
                }

                prevRunTime = current;
                return true;
            }


        } catch (Exception e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SchedulePolicy.class.getName()));
        }

        // Reached for unknown policy types and after any caught exception.
        return false;
    }

}
