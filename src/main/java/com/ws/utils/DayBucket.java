/*
 * Works out, once at construction, which local calendar day a UTC instant falls on in a zone and
 * that day's weekday, and keeps both as fixed values. A null zone means the device default.
 */
package com.ws.utils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The local calendar day that a time falls on.
 */
public class DayBucket {
    private final long index;
    private final int dayOfWeek;

    public DayBucket() {
        this(System.currentTimeMillis());
    }

    public DayBucket(long utcMs) {
        this(utcMs, null);
    }

    public DayBucket(long utcMs, String tz) {
        TimeZone zone = tz == null ? TimeZone.getDefault() : TimeZone.getTimeZone(tz);
        // Adding the zone's offset at that instant turns UTC ms into local clock ms. floorDiv
        // keeps times before 1970 on the right day: -1 ms gives day -1, not 0.
        index = Math.floorDiv(utcMs + zone.getOffset(utcMs), 86400000L);
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(utcMs);
        // Calendar numbers Sunday as 1, so subtracting it gives 0..6.
        dayOfWeek = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    /** days since 1970-01-01 in the time zone */
    public long index() {
        return index;
    }

    /** 0 = Sunday .. 6 = Saturday */
    public int dayOfWeek() {
        return dayOfWeek;
    }
}
