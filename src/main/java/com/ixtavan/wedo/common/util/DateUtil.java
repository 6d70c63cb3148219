package com.ixtavan.wedo.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    private static final long MINUTE_MILLIS = 60 * 1000L;
    private static final long DAY_MILLIS = 24 * 60 * MINUTE_MILLIS;
    private static final String[] CHINESE_WEEK_DAYS = { "日", "一", "二", "三", "四", "五", "六" };

    /**
     * 00:00:00.000 of the day of date.
     */
    public static Date getStartOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * 23:59:59.999 of the day of date.
     */
    public static Date getEndOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }

    /**
     * Today's date, at 00:00:00.
     */
    public static Date getCurrentDate() {
        return getStartOfDay(new Date());
    }

    /**
     * First day of the month of date, at 00:00:00.
     */
    public static Date getFirstDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(getStartOfDay(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /**
     * Whole days from start to end, e.g. 47 hours give 1.
     */
    public static int getDateDiff(Date start, Date end) {
        return (int) ((end.getTime() - start.getTime()) / DAY_MILLIS);
    }

    /**
     * Whole minutes from start to end; negative when start is after end.
     */
    public static int getMinuteDiff(Date start, Date end) {
        return (int) ((end.getTime() - start.getTime()) / MINUTE_MILLIS);
    }

    /**
     * Current month, 1 to 12.
     */
    public static int getThisMonth() {
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    public static int getThisYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * January 1st of year, at 00:00:00.
     */
    public static Date getYearFirst(int year) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, Calendar.JANUARY, 1);
        return c.getTime();
    }

    /**
     * December 31st of year, at 00:00:00.
     */
    public static Date getYearLast(int year) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, Calendar.DECEMBER, 31);
        return c.getTime();
    }

    /**
     * Weekday as the character after "星期": 一 to 六, and 日 for Sunday.
     */
    public static String getChineseWeekDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return CHINESE_WEEK_DAYS[c.get(Calendar.DAY_OF_WEEK) - 1];
    }

    public static String getStrByDateFormate(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Formats as "yyyy-MM-dd HH:mm".
     */
    public static String getYYMMDDHHMMStrByDate(Date date) {
        return getStrByDateFormate(date, "yyyy-MM-dd HH:mm");
    }
}
