package kd.sit.sitbp.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for the salary-tax base module's date helper.
 */
public class SitDateUtil {

    /**
     * The same day at 23:59:59.
     */
    public static Date toLastSecond(Date date) {
        Calendar calendar = startOfDay(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return calendar.getTime();
    }

    /**
     * The first day of the date's month, 00:00.
     */
    public static Date toYearMonth(Date date) {
        Calendar calendar = startOfDay(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * The end of the date's day.
     */
    public static Date ceil(Date date) {
        Calendar calendar = startOfDay(date);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    /**
     * The last day of the date's month, 00:00.
     */
    public static Date lastDateOfMonth(Date date) {
        Calendar calendar = startOfDay(date);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    static Calendar startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
