package mobi.ixlarel.library.core.utils;

import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Utility class to handle DateTime to string conversion and other dateTime
 * related functions.
 *
 */
public class DateTime {
    /**
     * Universal date format pattern
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Convert date to string with universal date format pattern
     *
     * @param date date object
     * @return string presentation of date.
     */
    public static String toString(Date date) {
        // Formats in the default time zone with a 24-hour clock, giving a fixed 19-character
        // string that toDate(String) parses back.
        return DateFormat.format(DATE_TIME_FORMAT, date).toString();
    }

    /**
     * Convert date to string with provided date format pattern
     *
     * @param date   date object
     * @param format date format pattern
     * @return string presentation of date.
     */
    public static String toString(Date date, String format) {
        return DateFormat.format(format, date).toString();
    }

    /**
     * Convert string of date to Date object with universal date format pattern
     *
     * @param value string represent of Date object
     * @return Date object
     */
    public static Date toDate(String value) {
        return toDate(value, DATE_TIME_FORMAT);
    }

    /**
     * @param value  string represent of Date object
     * @param format date format pattern
     * @return Date object
     */
    public static Date toDate(String value, String format) {
        return toDate(value, format, null);
    }

    /**
     * This function parse value using format of provided locale
     *
     * @param value  string represent of Date object
     * @param format date format pattern
     * @param locale culture region
     * @return Date object
     */
    public static Date toDate(String value, String format, Locale locale) {
        // Without a locale, the default locale's date-time formatter is used; with one, that
        // locale's FULL date formatter. applyPattern then replaces the pattern, so the locale only
        // decides symbols such as month and weekday names.
        SimpleDateFormat dateFormat = (SimpleDateFormat) java.text.DateFormat.getDateTimeInstance();
        if (locale != null) {
            dateFormat = (SimpleDateFormat) java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL, locale);
        }
        dateFormat.applyPattern(format);
        Date date = null;
        // Returns null when the text does not match the pattern; the exception is only printed.
        // parse(String) ignores any text left after a match.
        try {
            date = dateFormat.parse(value);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Calculate difference between start date and current date in second.
     *
     * @param start start date
     * @return difference between start date and current date in second
     */
    public static long getElapsedTotalInSecond(Date start) {
        // A start in the future yields 0, never a negative value. Integer division truncates, so
        // 1999 ms elapsed gives 1 second.
        if (new Date().getTime() > start.getTime())
            return (new Date().getTime() - start.getTime()) / 1000;
        else return 0;
    }

    /**
     * Splits the elapsed seconds into days, hours, minutes and seconds; days are not capped at any
     * unit. Example: 90061 s gives 1 d, 1 h, 1 m, 1 s.
     */
    public static TimeSpan getElapsedTime(Date start) {
        long seconds = getElapsedTotalInSecond(start);
        int s = (int) (seconds % 60);
        int m = (int) ((seconds / 60) % 60);
        int h = (int) ((seconds / 60 / 60) % 24);
        int d = (int) (seconds / 60 / 60 / 24);
        return new TimeSpan(d, h, m, s);
    }

    /**
     * Add specific length of time to date time
     *
     * @param source date time
     * @param unit   tim unit
     * @param amount amount of time to add
     * @return the new date time
     */
    public static Date dateAdd(Date source, PERIOD_TYPES unit, int amount) {
        // Works in the default time zone, and a negative amount subtracts. A month step clamps the
        // day, so the 31st plus one month lands on the last day of a shorter month.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(source);
        switch (unit) {
            case YEAR:
                calendar.add(Calendar.YEAR, amount);
                break;
            case MONTH:
                calendar.add(Calendar.MONTH, amount);
                break;
            case DAY:
                calendar.add(Calendar.DAY_OF_MONTH, amount);
                break;
            case HOUR:
                calendar.add(Calendar.HOUR, amount);
                break;
            case MINUTE:
                calendar.add(Calendar.MINUTE, amount);
                break;
            case SECOND:
                calendar.add(Calendar.SECOND, amount);
                break;
        }
        return calendar.getTime();
    }

    /**
     * Enum describe time unit types
     */
    public enum PERIOD_TYPES {
        YEAR,
        MONTH,
        DAY,
        HOUR,
        MINUTE,
        SECOND
    }

    /**
     * Class keeping time span
     */
    public static class TimeSpan {
        public int day;
        public int hour;
        public int minute;
        public int second;

        public TimeSpan(int day, int hour, int minute, int second) {
            this.day = day;
            this.hour = hour;
            this.minute = minute;
            this.second = second;
        }
    }


}
