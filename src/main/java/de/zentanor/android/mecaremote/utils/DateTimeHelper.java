/*
 * Converts between epoch timestamps and text and compares calendar days, all in the device's
 * default time zone and locale.
 */
package de.zentanor.android.mecaremote.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class DateTimeHelper {
    /**
     * timeStamp is in milliseconds, and the pattern is applied with the default locale.
     */
    public static String getFormattedDate(long timeStamp, String dateFormat) {
        Locale locale = Locale.getDefault();
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(timeStamp);
        SimpleDateFormat format = new SimpleDateFormat(dateFormat, locale);
        format.setCalendar(date);
        return format.format(date.getTime());
    }

    /**
     * Takes seconds, not milliseconds. Fields are not zero-padded and the seconds are always
     * written as 00, so five minutes past nine comes out as "9:5:00".
     */
    public static String getPostgresTimeFormat(long timeStampSeconds) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(timeStampSeconds * 1000);
        // Calendar.MONTH is zero-based
        return date.get(Calendar.YEAR) + "-" + (date.get(Calendar.MONTH) + 1) + "-" + date.get(Calendar.DAY_OF_MONTH) + " " + date.get(Calendar.HOUR_OF_DAY) + ":" + date.get(Calendar.MINUTE) + ":00";
    }

    public static long getTimeOffset() {
        // Returns the current offset of the default zone from UTC in milliseconds, including any
        // daylight saving now in effect.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    public static long getTimeStamp(String timestampAsString) {
        long milliseconds = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // The string is read in the default zone. Dividing and then multiplying by 1000 drops
            // any sub-second part, and on a ParseException the result stays 0.
            milliseconds = sdf.parse(timestampAsString).getTime() / 1000 * 1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return milliseconds;
    }

    /**
     * Compares local year, month and day, so two instants an hour apart on either side of local
     * midnight give false.
     */
    public static boolean hasSameDay(long timeStampMilliseconds1, long timeStampMilliseconds2) {
        Calendar date1 = Calendar.getInstance();
        date1.setTimeInMillis(timeStampMilliseconds1);
        int year1 = date1.get(Calendar.YEAR);
        int month1 = date1.get(Calendar.MONTH);
        int day1 = date1.get(Calendar.DAY_OF_MONTH);

        Calendar date2 = Calendar.getInstance();
        date2.setTimeInMillis(timeStampMilliseconds2);
        return (date2.get(Calendar.YEAR) == year1) && (date2.get(Calendar.MONTH) == month1) && (date2.get(Calendar.DAY_OF_MONTH) == day1);
    }

    public static boolean isDateToday(long timeStampMillis) {
        return hasSameDay(System.currentTimeMillis(), timeStampMillis);
    }
}
