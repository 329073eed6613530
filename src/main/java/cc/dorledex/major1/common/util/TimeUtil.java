/*
 * Supplies the current time in milliseconds for requests and formats times as text for screens and
 * file names. Each format call builds its own SimpleDateFormat in the device's default locale, so
 * no formatter instance is shared between threads. formatRemainTime splits a duration into days,
 * hours and minutes and passes them, with their localized unit labels, to a caller-supplied
 * listener.
 */
package cc.dorledex.major1.common.util;

import android.content.Context;

import cc.dorledex.major1.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time values for requests and time texts for screens. Must not use AppLogger: AppLogger calls
 * getDateString while its class loads.
 */
public class TimeUtil {

    /**
     * Receives a remaining time as three value/unit pairs: days, hours, minutes.
     */
    public interface OnTimeFormatListener {
        void onFormat(String valueA, String unitA, String valueB, String unitB, String valueC, String unitC);
    }

    /**
     * The "time" of a request: now, ms.
     */
    public static long getTime() {
        return System.currentTimeMillis();
    }

    /**
     * Returns the same value as getTime.
     */
    public static long getTimestamp() {
        return getTime();
    }

    /**
     * Returns the same value as getTime.
     */
    public static long currentTime() {
        return getTime();
    }

    /**
     * A new SimpleDateFormat is made on every call because one instance must not be used from
     * several threads at once. The default locale decides the digits, and the time is read in the
     * device's time zone.
     */
    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * The local day of time, e.g. "2024-05-01".
     */
    public static String formatDay(long time) {
        return format("yyyy-MM-dd", time);
    }

    /**
     * Gives exactly the same text as formatDay.
     */
    public static String formatDate(long time) {
        return format("yyyy-MM-dd", time);
    }

    public static String formatTime(long time) {
        return format("yyyy-MM-dd HH:mm", time);
    }

    /**
     * Today for a file name, e.g. "20240501".
     */
    public static String getDateString() {
        return format("yyyyMMdd", System.currentTimeMillis());
    }

    /**
     * Splits ms into days, hours and minutes; a time already past counts as 0.
     */
    public static void formatRemainTime(Context context, long ms, OnTimeFormatListener listener) {
        // Negative input is clamped to 0, so a past time shows "0" in all three fields. Seconds
        // are dropped by integer division. Example: 90061000 ms is 1501 minutes, which gives
        // 1501/1440 = 1 day, 1501/60 % 24 = 1 hour and 1501 % 60 = 1 minute.
        long minutes = Math.max(ms, 0L) / 60000L;
        listener.onFormat(String.valueOf(minutes / (24 * 60)), context.getString(R.string.util_unit_day),
                String.valueOf(minutes / 60 % 24), context.getString(R.string.util_unit_hour),
                String.valueOf(minutes % 60), context.getString(R.string.util_unit_minute));
    }
}
