/*
 * Provides millisecond constants and static helpers for rounding timestamps, splitting them into
 * date and time of day on UTC day boundaries, shifting them by a time zone offset, and converting
 * work durations (8-hour days, 5-day weeks) to and from milliseconds.
 */
package de.ralvono.android.aoe.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Time
{
    /**
     * MIN_60 equals HOUR, which is 3,600,000 ms.
     */
    public static final long MIN_15 = 15 * 60 * 1000;
    public static final long MIN_30 = 2 * MIN_15;
    public static final long MIN_45 = 3 * MIN_15;
    public static final long MIN_60 = 60 * 60 * 1000;
    public static final long SECOND = 1000;
    public static final long MINUTE = 60 * SECOND;
    public static final long HOUR = 60 * MINUTE;
    public static final long DAY = 24 * HOUR;
    public static final long WEEK = 7 * DAY;
    
    public static final long MINUTES_PER_WORK_HOUR = 60;
    public static final long HOURS_PER_WORK_DAY    = 8;
    public static final long DAYS_PER_WORK_WEEK    = 5;
    
    /**
     * WORK_DAY is 28,800,000 ms and WORK_WEEK is 144,000,000 ms.
     */
    public static final long WORK_MINUTE =          1 * MINUTE;
    public static final long WORK_HOUR =   MINUTES_PER_WORK_HOUR * WORK_MINUTE;
    public static final long WORK_DAY =    HOURS_PER_WORK_DAY    * WORK_HOUR;
    public static final long WORK_WEEK =   DAYS_PER_WORK_WEEK    * WORK_DAY;

    
    /**
     * The default zone is read once, when the class loads. offset(long) instead reads the zone on
     * every call.
     */
    public static final TimeZone TIME_ZONE_DEFAULT = TimeZone.getDefault();
    public static final TimeZone TIME_ZONE_UTC = TimeZone.getTimeZone("UTC");
    
    /**
     * Rounds a timestamp down to value
     * @param timestamp
     * @param value
     */
    public static long roundDown (long timestamp, long value)
    {
        // Java's % keeps the sign of the dividend, so a negative timestamp is rounded toward zero:
        // roundDown(-5, 15) gives 0. A value of 0 throws ArithmeticException.
        long remainder = timestamp % value;
        return (timestamp - remainder);
    }
    
    /**
     * Rounds a timestamp up to value
     * @param timestamp
     * @param value
     */
    public static long roundUp (long timestamp, long value)
    {
        // A full value is added before rounding down, so an already aligned timestamp still moves
        // up: roundUp(30, 15) and roundUp(31, 15) both give 45.
        return roundDown(timestamp + value, value);
    }
    
    /**
     * Returns the current timestamp.
     */
    public static long current()
    {
        long now = currentWithMilliseconds();
        return now - (now % 1000);
    }
    
    /**
     * Returns the current timestamp including milliseconds.
     */
    public static long currentWithMilliseconds()
    {
        Date now = new Date();
        return now.getTime ();
    }
    
    public static long timePart(long timestamp)
    {
        // Dividing by DAY splits at UTC midnight, so the result is the time of day in UTC, not
        // local time.
        return timestamp % DAY;
    }
    
    public static long datePart(long timestamp)
    {
        long timePart = timePart(timestamp);
        return timestamp - timePart;
    }
    
    public static long today()
    {
        long now = Time.current ();
        return datePart(now);
    }
    
    public static long offset(long timestamp, TimeZone timeZone)
    {
        // getOffset is evaluated at this instant, so daylight saving time is included. With an
        // offset of 3,600,000 the result is the timestamp minus one hour.
        long offset = timeZone.getOffset(timestamp);
        return (timestamp - offset);
    }
    
    public static long offset(long timestamp)
    {
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        return offset(timestamp, timeZone);
    }
    
    /**
     * Removes seconds and milliseconds of the given millisecond timestamp.
     * 
     * @param timestamp
     * @return the new timestamp
     */
    public static long timestampRemoveSecondsAndMilliseconds(long timestamp)
    {
        long rest = timestamp % MINUTE;
        return timestamp - rest;
    }

    public static long workLength (int weeks, int days, int hours, int minutes)
    {
        // Each int is promoted to long before multiplying, so large counts do not overflow as int.
        // For example, workLength(1, 2, 3, 4) = 144,000,000 + 57,600,000 + 10,800,000 + 240,000 =
        // 212,640,000.
        return weeks * WORK_WEEK + days * WORK_DAY + hours * WORK_HOUR + minutes * WORK_MINUTE;
    }
    
    public static class WorkTimeHelperObject
    {
        public int weeks   = 0;
        public int days    = 0;
        public int hours   = 0;
        public int minutes = 0;
    }

    public static long workLength (WorkTimeHelperObject o)
    {
        return workLength(o.weeks, o.days, o.hours, o.minutes);
    }

    /**
     * Reverses workLength by taking each unit modulo the next larger one, so 212,640,000 gives
     * back 1, 2, 3, 4. Leftover seconds are dropped, and 7 work days normalize to 1 week and 2
     * days.
     */
    public static WorkTimeHelperObject workTimeHelperByLength(long length)
    {
        WorkTimeHelperObject o = new WorkTimeHelperObject();
        o.weeks = (int)(length / WORK_WEEK);
        o.days = (int)((length / WORK_DAY) % DAYS_PER_WORK_WEEK);
        o.hours = (int)((length / WORK_HOUR) % HOURS_PER_WORK_DAY);
        o.minutes = (int)((length / WORK_MINUTE) % MINUTES_PER_WORK_HOUR);
        
        return o;
    }
}
