/*
 * Turns dates, times, numbers and durations into display strings. Dates and times use the fixed
 * dd.MM.yyyy and HH:mm patterns, either through shared formatters behind synchronized methods or
 * through a fresh formatter set to a given time zone. For durations, the format string is scanned
 * for %W, %D, %H and %M placeholders, and the minutes are split from weeks down to minutes on an
 * eight-hour day and five-day week, each present unit taking what the larger units left. Each
 * placeholder is then replaced by its value and unit.
 */
package de.ralvono.android.aoe.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Formatting {
    /**
     * Work-time units in minutes: an hour is 60, a day 480 and a week 2400, so a week means five
     * eight-hour days, not calendar time.
     */
    private static final long WORK_DAY_MINUTES = (8 * 60);
    private static final long WORK_HOUR_MINUTES = 60;
    private static final long WORK_WEEK_MINUTES = (5 * WORK_DAY_MINUTES);

    /**
     * These formatters keep mutable state, so the methods below use them only inside synchronized
     * static methods, which lock on the class.
     */
    public static final SimpleDateFormat FORMAT_DATE = new SimpleDateFormat("dd.MM.yyyy");
    public static final SimpleDateFormat FORMAT_TIME = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat FORMAT_DATE_TIME = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    public static final DecimalFormat FORMAT_NUMBER = new DecimalFormat("0.###");

    /**
     * A new formatter is built on each call, so the time zone set here never reaches the shared
     * FORMAT_DATE and no lock is needed.
     */
    public static String date (Date date,TimeZone tz) {
        SimpleDateFormat t = new SimpleDateFormat("dd.MM.yyyy");
        t.setTimeZone(tz);
        return t.format(date);
    }

    public static String date (long time,TimeZone tz) {
        SimpleDateFormat t = new SimpleDateFormat("dd.MM.yyyy");
        t.setTimeZone(tz);
        return t.format(time);
    }

    public static String time (Date date,TimeZone tz) {
        SimpleDateFormat t = new SimpleDateFormat("HH:mm");
        t.setTimeZone(tz);
        return t.format(date);
    }

    public static String time (long time,TimeZone tz) {
        SimpleDateFormat t = new SimpleDateFormat("HH:mm");
        t.setTimeZone(tz);
        return t.format(time);
    }

    public synchronized static String time (Date date) {
        return FORMAT_TIME.format(date);
    }

    public synchronized static String time (long time) {
        return FORMAT_TIME.format(time);
    }

    public synchronized static String date (Date date) {
        return FORMAT_DATE.format(date);
    }

    public synchronized static String date (long time) {
        return FORMAT_DATE.format(time);
    }

    public synchronized static String dateTime (Date date) {
        return FORMAT_DATE_TIME.format(date);
    }
    public synchronized static String dateTime (long time) {
        return FORMAT_DATE_TIME.format(time);
    }

    public synchronized static String number (double number) {
        return FORMAT_NUMBER.format(number);
    }

    public synchronized static String length(Date date) {
        return Formatting.length(date.getTime());
    }

    /**
     * Builds a label such as "1w 2d 3h 5m" and skips each zero part. Minutes are also written when
     * nothing else was, so a zero length gives "0m", and trim drops the trailing space.
     */
    public synchronized static String length(long time) {
        Time.WorkTimeHelperObject data = Time.workTimeHelperByLength(time);

        StringBuffer tmp = new StringBuffer();

        if(data.weeks > 0) {
            tmp.append(data.weeks).append("w ");
        }
        if(data.days > 0) {
            tmp.append(data.days).append("d ");
        }
        if(data.hours > 0) {
            tmp.append(data.hours).append("h ");
        }
        if(data.minutes > 0 || tmp.length() == 0) {
            tmp.append(data.minutes).append("m");
        }
        return tmp.toString().trim();
    }

    /**
     * The defaults stand for a placeholder that is absent from the format: has is false, with no
     * unit and no decimals.
     */
    private static class GetFormattedRegexDataHelperDataResult {
        boolean has = false;
        String unit = "";
        boolean showZero = false;
        boolean showZeroDecimal = false;
        int decimalPlace = 0;
    }
    /**
     * Parses only the first match, where group 1 is decimalPoint, group 2 showZeroDecimal, group 3
     * showZero and group 4 unit. A true hasNoDecimalPlaces means a smaller unit is also present,
     * so this unit is forced to whole numbers and only the smallest present unit can show a
     * fraction.
     */
    private static GetFormattedRegexDataHelperDataResult getFormattedRegexDataHelperData (String format, String regex, boolean hasNoDecimalPlaces) {
        GetFormattedRegexDataHelperDataResult result = new GetFormattedRegexDataHelperDataResult();

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(format);

        if (matcher.find()) {
            result.has = true;
            result.decimalPlace = hasNoDecimalPlaces ? 0 : Integer.valueOf(matcher.group(1)).intValue();
            result.showZeroDecimal = Integer.valueOf(matcher.group(2)).intValue() == 1;
            result.showZero= Integer.valueOf(matcher.group(3)).intValue() == 1;
            result.unit = matcher.group(4).toString();
        }
        return result;
    }

    private static class CalculateFormatValueHelperResult {
        long leftOver;
        float value;
    }
    /**
     * With no decimals, the long division yields whole units and leftOver keeps the remainder,
     * e.g. 3000 minutes over a 2400-minute week gives 1 and 600. With decimals, all of leftOver
     * becomes a fraction and nothing is passed on. An absent placeholder gives 0 and passes
     * leftOver through.
     */
    private static CalculateFormatValueHelperResult calculateFormatValueHelper(long leftOver, GetFormattedRegexDataHelperDataResult regexData, long unitWorkMinutes) {
        float value = 0;
        if(regexData.has) {
            if(regexData.decimalPlace == 0) {
                value = leftOver / unitWorkMinutes;
                leftOver = (long)(leftOver - (value * unitWorkMinutes));
            } else {
                value = leftOver / (float)unitWorkMinutes;
                leftOver = 0;
            }
        }
        CalculateFormatValueHelperResult result = new CalculateFormatValueHelperResult();
        result.leftOver = leftOver;
        result.value = value;
        return result;
    }

    public static String formattedTimeStringFromMilliseconds(Long ms, String format) {
        // Integer division drops any partial minute, and unboxing means ms must not be null.
        Long minutes = ms / 1000 / 60;
        return Formatting.formattedTimeStringFromMinutes(minutes, format);
    }

    public static String formattedTimeStringFromMinutes (Long minutes, String format) {
        if (minutes == null) {
            return "";
        }
        // The sign is kept apart and every unit is computed from the absolute value.
        boolean negativ = minutes < 0 ? true : false;

        String minutesRegex = "\\%M\\[\\s*decimalPoint\\s*:\\s*\\'(\\d+)\\'\\s*,\\s*showZeroDecimal\\s*:\\s*\\'([01])\\'\\s*,\\s*showZero\\s*:\\s*\\'([01])\\'\\s*,\\s*unit\\s*:\\s*\\'([^\\']*)\\'\\s*\\]\\%";
        GetFormattedRegexDataHelperDataResult minutesData = getFormattedRegexDataHelperData (format, minutesRegex, true);

        String hoursRegex = "\\%H\\[\\s*decimalPoint\\s*:\\s*\\'(\\d+)\\'\\s*,\\s*showZeroDecimal\\s*:\\s*\\'([01])\\'\\s*,\\s*showZero\\s*:\\s*\\'([01])\\'\\s*,\\s*unit\\s*:\\s*\\'([^\\']*)\\'\\s*\\]\\%";
        GetFormattedRegexDataHelperDataResult hoursData = getFormattedRegexDataHelperData (format, hoursRegex, minutesData.has);

        String daysRegex = "\\%D\\[\\s*decimalPoint\\s*:\\s*\\'(\\d+)\\'\\s*,\\s*showZeroDecimal\\s*:\\s*\\'([01])\\'\\s*,\\s*showZero\\s*:\\s*\\'([01])\\'\\s*,\\s*unit\\s*:\\s*\\'([^\\']*)\\'\\s*\\]\\%";
        GetFormattedRegexDataHelperDataResult daysData = getFormattedRegexDataHelperData (format, daysRegex,  minutesData.has || hoursData.has);

        String weekRegex = "\\%W\\[\\s*decimalPoint\\s*:\\s*\\'(\\d+)\\'\\s*,\\s*showZeroDecimal\\s*:\\s*\\'([01])\\'\\s*,\\s*showZero\\s*:\\s*\\'([01])\\'\\s*,\\s*unit\\s*:\\s*\\'([^\\']*)\\'\\s*\\]\\%";
        GetFormattedRegexDataHelperDataResult weeksData = getFormattedRegexDataHelperData (format, weekRegex,  minutesData.has || hoursData.has || daysData.has);

        long minutesAbs = Math.abs(minutes);

        // go with left over until work day minutes
        CalculateFormatValueHelperResult weeksResult = calculateFormatValueHelper (minutesAbs, weeksData, WORK_WEEK_MINUTES);
        // Order matters, because each unit takes what the previous one left. Example: with 3000
        // minutes and only %W plus %H with decimalPoint '1', weeks gives 1, days gives 0 and
        // passes on 600, and hours gives 10.0.
        CalculateFormatValueHelperResult daysResult = calculateFormatValueHelper (weeksResult.leftOver, daysData, WORK_DAY_MINUTES);
        CalculateFormatValueHelperResult hoursResult = calculateFormatValueHelper (daysResult.leftOver, hoursData,  WORK_HOUR_MINUTES);
        CalculateFormatValueHelperResult minutesResult = calculateFormatValueHelper (hoursResult.leftOver,  minutesData, 1);
        // replace all placeholders with their values
        String result = replaceRegexWithFloat (format, minutesRegex, minutesResult.value, minutesData);
        result = replaceRegexWithFloat (result, hoursRegex, hoursResult.value, hoursData);
        result = replaceRegexWithFloat (result, daysRegex, daysResult.value, daysData);
        result = replaceRegexWithFloat (result, weekRegex, weeksResult.value, weeksData);

        // A negative result gets a "- " prefix and is not trimmed, while a positive one loses the
        // edge spaces left where placeholders were removed.
        return negativ ? "- " + result : result.trim();
    }

    /**
     * Whole values are cast to long and dropped when zero unless showZero is set. With decimals,
     * showZeroDecimal pads to exactly decimalPlace digits in the default locale, so 10 with one
     * place gives 10.0. Without it, trailing zeros are dropped and the same value gives 10. Every
     * occurrence is replaced using the first match's settings.
     */
    private static String replaceRegexWithFloat(String src, String regex, float value, GetFormattedRegexDataHelperDataResult data) {
        if(data.decimalPlace == 0) {
            long lValue = (long)value;
            return lValue == 0 && !data.showZero ? src.replaceAll(regex, "") : src.replaceAll(regex,  String.format("%d%s", lValue ,data.unit));
        } else {
            if(value == 0 && !data.showZero) {
                return src.replaceAll(regex, "");
            } else {
                if(data.showZeroDecimal) {
                    return src.replaceAll(regex,  String.format("%." + data.decimalPlace + "f%s", value, data.unit));
                } else {
                    // For two places this builds "#.##", whose optional digits print 1.50 as 1.5
                    // and 2.00 as 2.
                    String formatString = "#.";
                    for (int i = 0; i < data.decimalPlace; i++) {
                        formatString += "#";
                    }
                    DecimalFormat df = new DecimalFormat(formatString);
                    return src.replaceAll(regex,  String.format("%s%s", df.format(value) , data.unit));
                }
            }
        }
    }
}
