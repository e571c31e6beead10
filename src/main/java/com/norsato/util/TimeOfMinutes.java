/*
 * Represents a time of day as a count of minutes, where values can run past 1440 into following
 * days or below zero, and anything under MIN_MINUTE maps to one shared invalid value. valueOf
 * normalizes raw minutes, hour/minute pairs or H:M strings, and reuses cached instances for 0, 240
 * and 720. The static helpers convert between Date milliseconds and minutes using the default
 * zone's raw offset, captured once at class load. toString renders day-spanning values with a day
 * prefix and negative ones with a leading minus.
 */
package com.norsato.util;

import com.norsato.tern.util.Misc;

import java.util.Date;
import java.util.TimeZone;

public class TimeOfMinutes {

    /**
     * getRawOffset excludes daylight saving, so every local-day calculation here ignores DST
     * shifts, and the value is fixed when the class loads.
     */
    public static final int TIMEZONE_OFFSET = TimeZone.getDefault().getRawOffset();
    public static final int TIMEZONE_OFFSET_MINUTES = TimeOfMinutes.TIMEZONE_OFFSET / 60_000;

    public static final Date EVERYDAY = new Date(0L);
    public static final TimeZone TZ_GMT = TimeZone.getTimeZone("GMT");
    public static final TimeZone TZ_BEIJING = TimeZone.getTimeZone("GMT+8:00");

    public static final int MINUTE_MILLIS = 60_000;
    public static final int DAY_MINUTES = 1440;
    public static final int DAY_MILLIS = 24 * 60 * 60_000;

    /**
     * 合法时间的起始分钟值
     */
    public static final int MIN_MINUTE = -1440;

    public static final TimeOfMinutes _0000 = new TimeOfMinutes(0);
    public static final TimeOfMinutes _0400 = new TimeOfMinutes(240);
    public static final TimeOfMinutes _1200 = new TimeOfMinutes(720);

    /**
     * The sentinel sits below MIN_MINUTE; its getHour and getMinute return the raw value instead
     * of dividing it.
     */
    public static final TimeOfMinutes _invalid = new TimeOfMinutes(-4096) {
        public String toString() {
            return "-";
        }

        @Override
        public int getHour() {
            return minutes;
        }

        @Override
        public int getMinute() {
            return minutes;
        }
    };

    public final int minutes;

    private TimeOfMinutes(int v) {
        minutes = v;
    }

    public static TimeOfMinutes valueOf(int minutes) {
        // Example: 720 returns the shared _1200, -2000 returns _invalid, and 61 builds a new
        // instance.
        return (0 == minutes) ? _0000 : (240 == minutes ? _0400 : (720 == minutes ? _1200 : (isInvalid(minutes) ? _invalid : new TimeOfMinutes(minutes))));
    }

    public static TimeOfMinutes valueOf(int hour, int minute) {
        return valueOf(hour * 60 + minute);
    }

    /**
     * Splits at the first colon, so 8:05 gives 8*60+5 = 485; a string without a colon is invalid.
     */
    public static TimeOfMinutes valueOf(String raw) {
        int idx = raw.indexOf(':');
        if (-1 == idx) {
            return _invalid;
        }
        return valueOf(Misc.toInt(raw.substring(0, idx)), Misc.toInt(raw.substring(idx + 1)));
    }

    /**
     * @param day Date表示一天
     */
    public static TimeOfMinutes valueOf(Date day, String raw) {
        TimeOfMinutes re;
        int idx = raw.indexOf(':');
        if (-1 == idx) {
            re = _invalid;
        } else {
            int m = Misc.toInt(raw.substring(0, idx)) * 60 + Misc.toInt(raw.substring(idx + 1));
            re = TimeOfMinutes.valueOf(TimeOfMinutes.fixMinutes(day, m));
        }
        return re;
    }

    /**
     * Invalid minutes count as inside any range. When begin exceeds end, the range crosses
     * midnight: with 23:40-01:00 (1420 to 60), 1430 matches the first clause and 10 the second,
     * while 600 matches neither.
     */
    public static boolean inBetweenTime(int minutes, int beginMinutes, int endMinutes) {
        boolean re;
        if (isInvalid(minutes)) {
            re = true;
        } else if (beginMinutes <= endMinutes) {
            re = (minutes >= beginMinutes) && (minutes <= endMinutes);
        } else { // 跨天运行
            // 00:00-00:20
            // 23:40-01:00 >
            re = (minutes >= beginMinutes && minutes < DAY_MINUTES)
                    || ((minutes >= 0) && (minutes <= endMinutes));
        }
        return re;
    }

    public int getMinute() {
        return minutes % 60;
    }

    public int getHour() {
        return minutes / 60;
    }

    public int getMinutes() {
        return minutes;
    }

    /**
     * Subtracts the minutes already elapsed in the local day of day: 720 at 09:30 local (570
     * elapsed) gives 150, while the invalid value is returned unchanged.
     */
    public int getMinutes(Date day) {
        int minutes;
        if (_invalid.minutes == this.minutes) {
            minutes = this.minutes;
        } else {
            long t = day.getTime() - trimDay(day, TIMEZONE_OFFSET);
            minutes = this.minutes - (int) (t / MINUTE_MILLIS);
        }
        return minutes;
    }

    public boolean isInvalid() {
        return minutes < MIN_MINUTE;
    }

    public static boolean isInvalid(int minutes) {
        return minutes < MIN_MINUTE;
    }

    public static boolean isDayTime(int minutes) {
        return (minutes >= 6 * 60) && (minutes <= 18 * 60);
    }

    /**
     * 是否是日间时间，6:00~18:00之间。
     */
    public static boolean isDayTime(int time, TimeZone zone) {
        return isDayTime(fixMinutes(time, zone));
    }

    public String toString() {
        return toString(new StringBuilder(5), minutes).toString();
    }

    /**
     * @param day 日期
     * @param minutes 以当地分钟为单位的minutes
     */
    public static int fixMinutes(Date day, int minutes) {
        // trimDay gives local midnight in GMT milliseconds, and its remainder within a GMT day
        // becomes msDay: with an offset of +8 hours, midnight falls at 16:00 GMT, so msDay is 960
        // and 600 becomes 1560.
        int msDay = (int) ((trimDay(day, TIMEZONE_OFFSET) % DAY_MILLIS) / MINUTE_MILLIS);
        return minutes + msDay;
    }

    /**
     * Date相对当天的分钟数。
     */
    public static int fixMinutes(Date time) {
        // Adds the default offset before taking the remainder, so the result counts minutes into
        // the local day.
        return (int) (((time.getTime() + TIMEZONE_OFFSET) % DAY_MILLIS) / MINUTE_MILLIS);
    }

    public static int fixMinutes(int minutes, TimeZone timezone) {
        // Adds the zone's raw offset in minutes: with GMT+8:00, 600 becomes 1080.
        return timezone.getRawOffset() / MINUTE_MILLIS + minutes;
    }

    /**
     * 将大于一天的、或者小于0的minutes转化为一天内的。
     */
    public static int fixInDay(int minutes) {
        // Wraps by whole days: -100 becomes 1340 and 1500 becomes 60, while exactly 1440 stays
        // 1440 because only values above it are reduced.
        if (minutes < 0) {
            do {
                minutes += DAY_MINUTES;
            } while (minutes < 0);
        } else if (minutes > DAY_MINUTES) {
            do {
                minutes -= DAY_MINUTES;
            } while (minutes > DAY_MINUTES);
        }
        return minutes;
    }

    /**
     * 将Date转化为一天内的minutes。
     */
    public static int fixInDay(Date time) {
        // Unlike fixMinutes(Date), no offset is applied, so this counts minutes into the GMT day.
        return trimMinutes(time.getTime());
    }

    public static int trimMinutes(long time) {
        return (int) ((time % DAY_MILLIS) / MINUTE_MILLIS);
    }

    public static long trimDay(Date day, int offset) {
        // Shifting by offset before flooring to whole days, and back afterwards, yields local
        // midnight expressed in GMT milliseconds.
        return ((day.getTime() + offset) / DAY_MILLIS) * DAY_MILLIS - offset;
    }

    public static long trimDay(Date time) {
        return (time.getTime() / DAY_MILLIS) * DAY_MILLIS;
    }

    public static StringBuilder toString(StringBuilder sb, int minutes) {
        return toString(sb, minutes, false);
    }

    public static StringBuilder toString(StringBuilder sb, int minutes, boolean newline) {
        if (isInvalid(minutes)) {
            sb.append(_invalid.toString());
        } else {
            // 3000 gives 3000/1440+1 = 3, prints 第3日 and continues with 120, while 2340 drops to
            // 900 and prints 次日 followed by 15:00.
            if (minutes >= 2 * DAY_MINUTES) { // 跨两天
                sb.append("第");
                sb.append(minutes / DAY_MINUTES + 1);
                sb.append("日");
                minutes %= DAY_MINUTES;
            } else if (minutes > DAY_MINUTES) {
                minutes -= DAY_MINUTES;
                sb.append("次日");
            }
            // The newline goes in whenever the builder already holds text, which includes text the
            // caller appended before this call.
            if (newline && sb.length() > 0) {
                sb.append("\n");
            }
            // A negative time keeps its sign in front: -90 prints -01:30.
            if (minutes < 0) {
                sb.append('-');
                minutes = -minutes;
            }
            int v = minutes / 60;
            if ((v > -10) && (v < 10)) {
                sb.append('0');
            }
            sb.append(v);
            sb.append(':');
            v = Math.abs(minutes % 60);
            if ((v > -10) && (v < 10)) {
                sb.append('0');
            }
            sb.append(v);
        }
        return sb;
    }

    public static Date localTime(Date day, int minutes) {
        // Local midnight of day plus the given minutes, so minutes past 1440 land on later days.
        long t = trimDay(day, TIMEZONE_OFFSET) + MINUTE_MILLIS * minutes;
        return new Date(t);
    }

    /**
     * Prints sample conversions to standard output: the invalid marker, a next-day value, plain
     * hours and Date round trips.
     */
    public static void main(String[] args) {
        System.out.println(TimeOfMinutes.valueOf(-4000));
        System.out.println(TimeOfMinutes.valueOf(2340));
        System.out.println(TimeOfMinutes.valueOf(61));
        System.out.println(TimeOfMinutes.valueOf(60));
        System.out.println(TimeOfMinutes.valueOf(120));

        Date now = new Date();
        Date d = Misc.parseDate("08:50:00");
        System.out.println(TimeOfMinutes.trimMinutes(d.getTime()));
        d.setTime(0L);
        System.out.println(TimeOfMinutes.fixInDay(d));
        long dt = TimeOfMinutes.trimDay(d);
        d.setTime(dt + 360 * MINUTE_MILLIS);
        System.out.println(TimeOfMinutes.fixInDay(d));
        System.out.println(Misc.formatDateTime(d));
        System.out.println(TimeOfMinutes.valueOf(TimeOfMinutes.fixMinutes(d)));
    }
}
