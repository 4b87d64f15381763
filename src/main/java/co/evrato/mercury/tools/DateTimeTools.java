/*
 * Converts epoch seconds and durations into display strings. The date methods multiply seconds by
 * 1000 for Date and use formatters created once and shared by every call. Most fix the UK locale
 * so month and day names stay in English, while the promo-tile format follows the device locale.
 * The duration methods split a count of seconds into days, hours, minutes and seconds, each
 * printed as two digits.
 */
package co.evrato.mercury.tools;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateTimeTools {
    /**
     * Two-digit day and abbreviated month name; the next field has the same pattern and is used by
     * a different method.
     */
    private static final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd MMM", Locale.UK);
    private static final SimpleDateFormat dayMonthXfDrFormat = new SimpleDateFormat("dd MMM", Locale.UK);
    private static final SimpleDateFormat promoTileFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    private static final SimpleDateFormat debugFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
    private static final SimpleDateFormat eventFormat = new SimpleDateFormat("d MMMM", Locale.UK);
    private static final SimpleDateFormat performanceFormat = new SimpleDateFormat("EEEE, d MMMM yyyy", Locale.UK);

    /**
     * Input is in seconds, not milliseconds; passing milliseconds would give a date far in the
     * future.
     */
    public static String getFormattedDate(long secondsSinceEpoch) {
        return dayMonthFormat.format(new Date(secondsSinceEpoch * 1000));
    }

    /**
     * Builds a new UK-locale formatter on each call; an invalid pattern throws
     * IllegalArgumentException.
     */
    public static String getFormattedDate(long secondsSinceEpoch, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.UK);
        return dateFormat.format(new Date(secondsSinceEpoch * 1000));
    }

    public static String getFormattedDateXF_DR(long secondsSinceEpoch) {
        return dayMonthXfDrFormat.format(new Date(secondsSinceEpoch * 1000));
    }

    public static String getDebugFormattedDate(long secondsSinceEpoch) {
        return debugFormat.format(new Date(secondsSinceEpoch * 1000));
    }

    /**
     * Formats the current moment as day/month/year using the device's default locale.
     */
    public static String getPromoTileDate() {
        return promoTileFormat.format(new Date());
    }

    public static String getEventFormattedDate(long secondsSinceEpoch) {
        return eventFormat.format(new Date(secondsSinceEpoch * 1000));
    }

    public static String getPerformanceFormattedDate(long secondsSinceEpoch) {
        return performanceFormat.format(new Date(secondsSinceEpoch * 1000));
    }

    /**
     * Hours do not wrap into days: 3725 gives "01:02:05" and 90000 gives "25:00:00".
     */
    public static String convertSecondsToHMmSs(long seconds) {
        long s = seconds % 60;
        long m = (seconds / 60) % 60;
        long h = seconds / (60 * 60);

        return String.format("%02d:%02d:%02d", h, m, s);
    }

    /**
     * Seconds are not printed. 90061 seconds gives 1 day, 25 - 24 = 1 hour and 1501 - 1500 = 1
     * minute, so "01 01:01".
     */
    public static String convertSecondsToDHM(long seconds){
        int day = (int)TimeUnit.SECONDS.toDays(seconds);
        long hours = TimeUnit.SECONDS.toHours(seconds)  - day*24;
        long minute = TimeUnit.SECONDS.toMinutes(seconds) - TimeUnit.SECONDS.toHours(seconds)*60;
        long second = TimeUnit.SECONDS.toSeconds(seconds) - TimeUnit.SECONDS.toMinutes(seconds)*60;
        return String.format("%02d %02d:%02d", day, hours, minute);
    }

    /**
     * The first field is hours within the day, and whole days are dropped: 90061 seconds gives 1
     * hour, 1 minute and 1 second, printed as "01 01:01".
     */
    public static String convertSecondsToHMS(long seconds){
        int day = (int)TimeUnit.SECONDS.toDays(seconds);
        long hours = TimeUnit.SECONDS.toHours(seconds) - (day *24);
        long minute = TimeUnit.SECONDS.toMinutes(seconds) - (TimeUnit.SECONDS.toHours(seconds)* 60);
        long second = TimeUnit.SECONDS.toSeconds(seconds) - (TimeUnit.SECONDS.toMinutes(seconds) *60);
        return String.format("%02d %02d:%02d", hours, minute, second);
    }

    /**
     * Takes milliseconds. True for any moment on today's date in the device time zone, including
     * earlier today, and for any later moment.
     */
    public static boolean isTodayOrAfter(long timeInMillis) {
        return DateUtils.isToday(timeInMillis) || timeInMillis > System.currentTimeMillis();
    }
}
