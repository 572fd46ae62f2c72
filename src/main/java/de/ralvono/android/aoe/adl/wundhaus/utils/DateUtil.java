package de.ralvono.android.aoe.adl.wundhaus.utils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Date helpers working on timestamps in milliseconds.
 */
public final class DateUtil {

    private DateUtil() {
    }

    /**
     * Returns the start of the day that contains the timestamp, 00:00:00.000 in the time zone.
     *
     * @param millis   The timestamp
     * @param timeZone The time zone, or null for the default time zone
     * @return The start of the day in milliseconds
     */
    public static Long getDateEarliestTimeOfDayInMillisWithTimeZone(Long millis, TimeZone timeZone) {
        Calendar calendar = getCalendar(millis, timeZone);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Returns the end of the day that contains the timestamp, 23:59:59.999 in the time zone.
     *
     * @param millis   The timestamp
     * @param timeZone The time zone, or null for the default time zone
     * @return The end of the day in milliseconds
     */
    public static Long getDateLatestTimeOfDayInMillisWithTimeZone(Long millis, TimeZone timeZone) {
        Calendar calendar = getCalendar(millis, timeZone);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    private static Calendar getCalendar(Long millis, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone != null ? timeZone : TimeZone.getDefault());
        calendar.setTimeInMillis(millis);
        return calendar;
    }

}
