/*
 * Static helpers used across the package: an integer-string check, a Windows/other flag, and
 * sleeps that log instead of throwing.
 */
package com.i2.util;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Utility {
    private static int EvtNo = 1;
    private static int CallNo = 1;
    private static final Logger logger = LogManager.getLogger(Utility.class.getName());

    //Determine if it is an integer string
    public static boolean IsInteger(String src) {
        if (src == null || "".equals(src)) {
            return false;
        }
        try {
            // Only values in int range pass, so "2147483648" and " 5" fail while "-7" and "+7" are
            // accepted.
            Integer.parseInt(src);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }


    //Get the current operating system type
    public static int OsType() {
        int tp = 0;
        // Returns 1 when os.name contains windows in any letter case and 0 otherwise. Callers
        // compare against 0 to choose Unix-style paths.
        if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            tp = 1;
        }
        return tp;
    }


    //Thread sleep in seconds
    public static void Sleep(int i) {
        // The product is computed as an int before widening, so i must stay at or below 2147483 to
        // remain positive.
        SleepMs(i * 1000);
    }


    //Thread sleep in milliseconds
    public static void SleepMs(long staterefreshintervalms) {
        try {
            TimeUnit.MILLISECONDS.sleep(staterefreshintervalms);
        } catch (Exception e) {
            logger.error("Thread sleep failed.");
        }
    }
}
