/*
 * Static helpers convert, round, compare and format epoch-millisecond times. Day, week and month
 * boundaries and the year, month and day getters work in the JVM default time zone through
 * Calendar or SimpleDateFormat, while the format methods render in Asia/Shanghai, so the two can
 * disagree about the calendar day of one instant. getMonthStart and getWeekStart first move the
 * date with Calendar and then hand it to getDayStart, which rebuilds midnight from getYear,
 * getMonth and getDayOfMonth. Each call builds its own Calendar or SimpleDateFormat, so calls
 * share no state.
 */
package com.tordevio.core.util;


import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    public static final String YEAR_PATTERN       = "yyyy";
    public static final String YEAR_MONTH_PATTERN = "yyyy-MM";
    public static final String DATE_PATTERN       = "yyyy-MM-dd";
    public static final String MINUTE_PATTERN     = "yyyy-MM-dd HH:mm";
    public static final String SECOND_PATTERN     = "yyyy-MM-dd HH:mm:ss";
    /**
     * Underscores replace the spaces, dashes and colons of the other patterns, so the result
     * contains no space or colon.
     */
    public static final String MILLIS_PATTERN     = "yyyy_MM_dd_HH_mm_ss_SSS";

    public static final String FILE_MINUTE_PATTERN = "yyyy-MM-dd_HH_mm";

    public static final String TIME_PATTERN       = "HH:mm";
    public static final String MONTH_DAY_PATTERN  = "MM-dd";

    /**
     * This is 86,400,000, which fits in an int; the divisions by it below treat every day as
     * exactly 24 hours.
     */
    public static final int    MILLIS_PER_DAY     = 1000 * 60 * 60 * 24;

    private DateUtils() {
        // Throwing here blocks instantiation even through reflection, since the class only holds
        // static members.
        throw new AssertionError();
    }

    /**
     * Moves the time to 23:59:59 of the same local day in the default time zone; the millisecond
     * field is not changed.
     */
    public static long endOfDay(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MINUTE, 59);
        return calendar.getTimeInMillis();
    }

    public static long millisToSeconds(long millis) {
        // Divides as a double and rounds half up, so 1499 ms gives 1 and 1500 ms gives 2.
        return Math.round(millis / 1000.0);
    }

    /**
     * Compares year, month and day of month as seen in the default time zone, so 00:01 and 23:59
     * of one day match.
     */
    public static boolean isSameDay(Date one, Date other) {
        Calendar calendarOne = Calendar.getInstance();
        calendarOne.setTime(one);
        Calendar calendarOther = Calendar.getInstance();
        calendarOther.setTime(other);
        return calendarOne.get(Calendar.YEAR) == calendarOther.get(Calendar.YEAR) && calendarOne.get(Calendar.MONTH) == calendarOther.get(Calendar.MONTH) && calendarOne.get(Calendar.DAY_OF_MONTH) == calendarOther.get(Calendar.DAY_OF_MONTH);
    }

    public static long convertTimeZone(String timeZoneId, long timeMillis) {
        TimeZone defaultTimeZone = TimeZone.getDefault();
        TimeZone otherTimeZone = TimeZone.getTimeZone(timeZoneId);
        // Raw offsets exclude daylight saving. Example: a UTC default zone and "Asia/Shanghai"
        // give a diff of 28,800,000, so the result is eight hours before timeMillis.
        // TimeZone.getTimeZone returns GMT for an unknown id.
        int diff = otherTimeZone.getRawOffset() - defaultTimeZone.getRawOffset();
        return new Date(timeMillis - diff).getTime();
    }

    public static Calendar getCalendar(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        return calendar;
    }

    public static long getMonthStart(long timeMillis) {
        Date date = new Date(timeMillis);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar months are 0-based while getMonth returns 1 to 12, hence the minus one; the
        // time of day kept here is cleared by getDayStart.
        cal.set(getYear(timeMillis), getMonth(timeMillis) - 1, 1);
        return getDayStart(cal.getTimeInMillis());
    }

    public static long getDayStart(long timeMillis) {
        Calendar todayStartCalendar = Calendar.getInstance();
        // The fresh calendar starts at the current time, so every field below the day must be
        // cleared; year, month and day come from the default-zone getters.
        todayStartCalendar.set(getYear(timeMillis), getMonth(timeMillis) - 1, getDayOfMonth(timeMillis));
        todayStartCalendar.set(Calendar.HOUR_OF_DAY, 0);
        todayStartCalendar.set(Calendar.MINUTE, 0);
        todayStartCalendar.set(Calendar.SECOND, 0);
        todayStartCalendar.set(Calendar.MILLISECOND, 0);
        return todayStartCalendar.getTimeInMillis();
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static String getTodayDate() {
        return formatDate(now());
    }

    public static String getNowFormatted(String format) {
        return formatMillis(now(), format);
    }

    public static String getTimeZoneName() {
        // Gives the short standard name of the default zone, not its daylight-saving variant.
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
    }

    public static long getWeekStart(long timeMillis) {
        Date date = new Date(timeMillis);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int day_of_week = cal.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7; counting Sunday as 8 makes weeks
        // start on Monday. Wednesday (4) moves 2 - 4 = -2 days and Sunday moves -6 days, both
        // landing on Monday.
        if (day_of_week == 1) day_of_week += 7;
        cal.add(Calendar.DATE, 2 - day_of_week);
        return getDayStart(cal.getTimeInMillis());
    }

    public static int getDayOfMonth(long time) {
        // Formats in the default time zone and parses the two digits back, giving 1 to 31.
        return Integer.parseInt(new SimpleDateFormat("dd").format(time));
    }

    public static long daysBetween(Date dateFrom, Date dateTo) {
        Calendar calendarFrom = Calendar.getInstance();
        calendarFrom.setTime(dateFrom);
        calendarFrom.set(Calendar.HOUR_OF_DAY, 0);
        calendarFrom.set(Calendar.MINUTE, 0);
        calendarFrom.set(Calendar.SECOND, 0);
        calendarFrom.set(Calendar.MILLISECOND, 0);

        Calendar calendarTo = Calendar.getInstance();
        calendarTo.setTime(dateTo);
        calendarTo.set(Calendar.HOUR_OF_DAY, 0);
        calendarTo.set(Calendar.MINUTE, 0);
        calendarTo.set(Calendar.SECOND, 0);
        calendarTo.set(Calendar.MILLISECOND, 0);

        // Both sides are local midnights, so the result is whole days, and it is negative when
        // dateTo is earlier. The quotient is rounded so a daylight-saving hour does not change it.
        return Math.round((double) (calendarTo.getTime().getTime() - calendarFrom.getTime().getTime()) / MILLIS_PER_DAY);
    }

    public static int getMonth(long time) {
        // Returns 1 to 12, not Calendar's 0-based month.
        return Integer.parseInt(new SimpleDateFormat("MM").format(time));
    }

    public static int countDaysInclusive(long start, long end) {
        // Returns -1 when end is not after start, including when the two are equal.
        if (end > start) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(start);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long startTimeInMillis = calendar.getTimeInMillis();
            calendar.setTimeInMillis(end);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long endTimeInMillis = calendar.getTimeInMillis();

            // Both instants are cut to local midnight, so the count is whole calendar days plus
            // one: start Monday 22:00 and end Wednesday 01:00 are two midnights apart and return
            // 3.
            return new Long((endTimeInMillis - startTimeInMillis) / MILLIS_PER_DAY).intValue() + 1;
        }
        return -1;
    }

    public static long parseTime(String s, String pattern) {
        DateFormat format = new SimpleDateFormat(pattern);
        try {
            // Parses in the default time zone; on ParseException the trace is printed and 0 is
            // returned, so callers see 0 as failure.
            return format.parse(s).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String formatDate(long time) {
        return formatMillis(time, DATE_PATTERN);
    }

    // Accepts 10-digit second timestamps as well as 13-digit millisecond ones.
    public static String formatMillis(long time, String pattern) {
        // Zero, and any value that is not 13 digits after the seconds check, negatives included,
        // gives an empty string. Example: 1234567890 has 10 digits and becomes 1234567890000.
        if (time == 0) return "";
        if (String.valueOf(time).length() == 10) {
            time = time * 1000;
        }
        if (String.valueOf(time).length() != 13) {
            return "";
        }
        Date date = new Date(time);
        return formatInShanghai(date, pattern);
    }

    public static String formatDateOf(Date date) {
        return formatInShanghai(date, DATE_PATTERN);
    }

    public static String formatInShanghai(Date date, String pattern) {
        // SimpleDateFormat is not thread-safe, so each call builds its own. Output is in
        // Asia/Shanghai whatever the default zone is.
        DateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return format.format(date);
    }

    public static String formatHourMinute(long time) {
        return formatMillis(time, TIME_PATTERN);
    }

    public static String formatMinute(long time) {
        return formatMillis(time, MINUTE_PATTERN);
    }

    public static String formatMonthDay(long time) {
        return formatMillis(time, MONTH_DAY_PATTERN);
    }

    public static String formatSecond(long time) {
        return formatMillis(time, SECOND_PATTERN);
    }

    public static String formatYear(long time) {
        return formatMillis(time, YEAR_PATTERN);
    }

    public static int getYear(long time) {
        // Uses the default time zone, so near New Year's midnight it can differ from formatYear,
        // which formats in Shanghai.
        return Integer.parseInt(new SimpleDateFormat(YEAR_PATTERN).format(time));
    }

    /**
     * Gives the same midnight as getDayStart but clears the fields of the given instant directly
     * instead of rebuilding the date from formatted parts.
     */
    public static long trimToDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
