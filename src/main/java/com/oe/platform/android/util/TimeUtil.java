/*
 * Formats a millisecond span as hours, minutes and seconds, and an epoch time as a local date and
 * minute.
 */
package com.oe.platform.android.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times as pages show them: a span as h:mm:ss (a timer's remaining time) and a moment as a date.
 */
public final class TimeUtil {

    private TimeUtil() {
    }

    /** A span in milliseconds as "h:mm:ss" (negative spans count as zero). */
    public static String formatDuration(long millis) {
        long s = Math.max(0, millis) / 1000;
        // Hours do not wrap: 3725000 ms gives "1:02:05" and 90000000 ms gives "25:00:00".
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** A moment (ms since the epoch) as "yyyy-MM-dd HH:mm". */
    public static String formatTime(long millis) {
        // A new formatter is made on each call, in the default time zone and locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(millis));
    }
}
