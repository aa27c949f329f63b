/*
 * Remembers one short id and the monotonic time it was tapped, so that, for a second after a tap,
 * reports about that one device are told not to redraw its row while every other device's reports
 * still redraw.
 */
package com.oe.platform.android.entity;

import android.os.SystemClock;

/**
 * The device the user switched last, and when. A list sets the row's switch at once when the user
 * taps it; the state the device reports back within a short while must not redraw that row again.
 */
public class LastOperate {

    /** How long after a tap the tapped device's reported state leaves its row alone (ms). */
    private static final long QUIET_MS = 1000;

    private int shortId = -1;
    private long time;

    public void update(int shortId) {
        this.shortId = shortId;
        // elapsedRealtime counts from boot and is not changed by wall-clock adjustments, so the
        // quiet window cannot be stretched or skipped by a clock change.
        this.time = SystemClock.elapsedRealtime();
    }

    /** True when a state change of this device should redraw its row. */
    public boolean notifyUi(int shortId) {
        // Example: a report 400 ms after tapping device 5 gives false for 5 but true for device 6;
        // after 1001 ms both give true. Before any update the id is -1, so every device with a
        // real id redraws.
        return shortId != this.shortId || SystemClock.elapsedRealtime() - time > QUIET_MS;
    }
}
