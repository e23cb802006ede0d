package kd.sit.sitbp.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for the salary-tax base module's day comparisons.
 */
public class SITDateTimeUtils {

    public static boolean dayEquals(Date a, Date b) {
        return SitDateUtil.startOfDay(a).equals(SitDateUtil.startOfDay(b));
    }

    /**
     * True when a's day is strictly before b's day.
     */
    public static boolean dayBefore(Date a, Date b) {
        return SitDateUtil.startOfDay(a).before(SitDateUtil.startOfDay(b));
    }

    public static Date addDay(Date date, long days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, (int) days);
        return calendar.getTime();
    }
}
