/*
 * Small date computations on the JVM's default time zone and clock, used for yearly table names,
 * age checks and archive suffixes.
 */
package com.i2.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * Date helpers for yearly tables, archive ages and archive name suffixes. Local time zone.
 */
public class TimeUtil {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private TimeUtil() {
    }

    /**
     * @return the current year as four digits, like "2025"
     */
    public static String getSysYear() {
        return String.valueOf(LocalDate.now().getYear());
    }

    /**
     * Start of January 1 of the year n years before the current one, in epoch ms. 0 gives the
     * start of this year, -1 the start of next year (the end of this one).
     */
    public static long getPastYear(int n) {
        // With current year Y, n=2 gives midnight of 1 January of year Y-2 in the default zone,
        // converted to epoch milliseconds.
        return LocalDate.of(LocalDate.now().getYear() - n, 1, 1)
                .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * @param time epoch ms
     * @param days age limit in days
     * @return true when time lies more than days days in the past
     */
    public static boolean timeOutLimitDate(long time, int days) {
        // DAY_MILLIS is a long, so days is widened before the multiplication and large day counts
        // do not overflow int; a time exactly days old does not count as past the limit.
        return time < System.currentTimeMillis() - days * DAY_MILLIS;
    }

    /**
     * @return the current time as yyyyMMddHHmmss, used as the suffix of archived names
     */
    public static String getCurrentDate() {
        // SimpleDateFormat keeps mutable state, so a new one is built on each call instead of
        // being shared.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }
}
