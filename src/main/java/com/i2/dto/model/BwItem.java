/*
 * Parses one bandwidth schedule entry of the form days*HH:MM-HH:MM*amount-with-unit and reports
 * whether its limit applies at the current local time. The constructor does all of the parsing up
 * front. getBandwidth then only compares the clock against the stored day list and the
 * second-of-day window.
 */
package com.i2.dto.model;

import java.util.Calendar;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

class BwItem{
    private int startTime = 0;
    private int endTime = 0;
    private String weekStr = "";
    private int bw = 0;

    /**
     * Splits the entry on '*'. Each character of the first part becomes one day entry, so "135"
     * gives weekStr "1,3,5,". The two times become seconds since midnight, so "08:30" gives 30600.
     * Malformed input throws from array indexing or parseInt.
     */
    public BwItem(String itemStr) {
        String[] arr = itemStr.split("\\*");
        this.weekStr = "";
        for (int i = 0; i < arr[0].length(); i++) {
            this.weekStr+= arr[0].charAt(i)+",";
        }
        String[] timeArr = arr[1].split("-");
        String[] tempArr = timeArr[0].split(":");
        this.startTime = Integer.parseInt(tempArr[0]) * 3600 + Integer.parseInt(tempArr[1]) * 60;
        tempArr = timeArr[1].split(":");
        this.endTime = Integer.parseInt(tempArr[0]) * 3600 + Integer.parseInt(tempArr[1]) * 60 ;

        this.bw = translateBw(arr[2]);
    }
    /**
     * Returns Long.MAX_VALUE unless today's day number (Sunday 0 to Saturday 6) is in weekStr and
     * the current second of the day falls in [startTime, endTime).
     */
    public long getBandwidth(){
        long bw = Long.MAX_VALUE;
        Calendar cal = Calendar.getInstance();
        int wd = cal.get(Calendar.DAY_OF_WEEK)-1;
        int h = cal.get(Calendar.HOUR_OF_DAY) ;
        int mm = cal.get(Calendar.MINUTE);
        int ss = cal.get(Calendar.SECOND);
        int ds = h * 3600 + mm * 60 + ss;

        String ws = wd+",";
        // 在时段内
        if (this.weekStr.contains(ws)){
            if( ds >= this.startTime && ds < this.endTime){
                bw = this.bw;
            }
        }
        return bw;
    }
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
    /**
     * Treats the last character as the unit. k, m and g multiply by 1000, 10^6 and 10^9 and then
     * divide by 8, so "100m" gives 12500000. Any other last character is dropped and the remaining
     * digits are used unchanged.
     */
    private int translateBw(String bwStr){
        String theStr = bwStr.toLowerCase();
        int bw = Integer.parseInt(theStr.substring(0,theStr.length()-1));
        char unit = theStr.charAt(theStr.length()-1);
        if (unit=='k' ) bw = (int) (bw*1000L/8);
        else if ( unit=='m') bw = (int) (bw*1000000L/8);
        else if (unit=='g') bw = (int) (bw*1000000000L/8);
        return bw;
    }
}
