/*
 * Parses a comma-separated schedule of bandwidth limits and picks the limit that applies at the
 * current local day and time. The constructor splits the text and hands each piece to the nested
 * item class, which parses a day set, a start and end time and a rate in bytes. getBandwidth walks
 * the items in their given order and returns the first match, or -1 when no schedule was given or
 * nothing matches.
 */
package com.i2.dtov2.mode;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class Bandwidth {
    private final List<BandwidthItem> items;

    /**
     * A blank or null string leaves items null, which makes getBandwidth return -1 rather than
     * throw; each non-blank piece must be well formed or the constructor throws.
     */
    public Bandwidth(String bandwidthStr) {
        if (StringUtils.isNotBlank(bandwidthStr)) {
            final String[] split = bandwidthStr.split(",");
            items = new ArrayList<>(split.length);
            for (String s : split) {
                items.add(new BandwidthItem(s));
            }
        } else {
            items = null;
        }
    }

    /**
     * Items are checked in list order, so when two windows overlap the earlier one in the string
     * wins.
     */
    public long getBandwidth() {
        if (null != items) {
            final LocalDateTime now = LocalDateTime.now();
            final int value = now.getDayOfWeek().getValue();
            // 周日记为 0
            final String dayOfWeek = String.valueOf(value == 7 ? 0 : value);
            final LocalTime localTime = now.toLocalTime();
            for (BandwidthItem item : items) {
                if (item.check(dayOfWeek, localTime)) {
                    return item.getBandwidth();
                }
            }
        }
        return -1;
    }
    // 格式: 星期*开始时间-结束时间*带宽(k/m)
    private static class BandwidthItem {
        private final String dayOfWeek;
        private final LocalTime startTime;
        private final LocalTime endTime;

        private final long bandwidth;


        /**
         * Example: 12345*08:00-18:00*100m gives days 12345 and the window 08:00 to 18:00, and 100
         * << 20 = 104857600 bits becomes 13107200 bytes after the shift right by 3.
         */
        public BandwidthItem(String timeAndBandwidth) {
            final String[] tmp = timeAndBandwidth.split("\\*");
            dayOfWeek = tmp[0];
            startTime = LocalTime.parse(tmp[1].substring(0, tmp[1].indexOf("-")));
            endTime = LocalTime.parse(tmp[1].substring(tmp[1].indexOf("-")+1));

            // The first non-digit character is taken as the unit; its position splits the number
            // from the unit text.
            final Pattern pattern = Pattern.compile("\\D");
            Matcher matcher = pattern.matcher(tmp[2]);
            String group = "";
            if (matcher.find()) {
                group = matcher.group(0);
            }
            int index = -1;
            if (StringUtils.isNotBlank(group)) {
                index = tmp[2].indexOf(group);
            }

            long bandwidthTmp;
            // If the amount starts with a non-digit, index is 0 and the whole text is parsed,
            // which throws NumberFormatException; with no unit at all the number parses, but
            // charAt on the empty group then throws.
            if (index > 0) {
                bandwidthTmp = Long.parseLong(tmp[2].substring(0, index));
            } else {
                bandwidthTmp = Long.parseLong(tmp[2]);
            }
            // Only k and m are accepted, in either case; shifting by 10 or 20 multiplies by 1024
            // or 1048576.
            char unit = group.toLowerCase().charAt(0);
            switch (unit) {
                case 'k':
                    bandwidthTmp = bandwidthTmp << 10;
                    break;
                case 'm':
                    bandwidthTmp = bandwidthTmp << 20;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown bandwidth unit: " + unit);
            }
            // 位转换为字节
            bandwidth = bandwidthTmp >> 3;
        }


        /**
         * The day test is substring containment of one digit, and the time test excludes both
         * ends, so 08:00 exactly does not match a window starting at 08:00, and a window whose end
         * is before its start never matches.
         */
        public boolean check(String dayOfWeek, LocalTime now) {
            if (!this.dayOfWeek.contains(dayOfWeek)) {
                return false;
            }
            return now.isAfter(startTime) && now.isBefore(endTime);
        }


        public long getBandwidth() {
            return bandwidth;
        }
    }

}
