/*
 * Shares mutable static state between pages. The lists and flags are plain fields without locking,
 * so they are meant to be used from the main thread.
 */
package com.oe.platform.android.app;

import com.oe.platform.android.entity.Target;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide state the pages share.
 */
public final class Global {

    /** Devices found reset (back to factory state), waiting to be added again. */
    public static final List<Target> resetDevices = new ArrayList<>();

    /** Whether the bluetooth trouble banner may show; closing it turns it off. */
    public static boolean bluetoothTipEnabled = true;

    /** Whether the current network has groups reachable online (NetworkDialogs sets it). */
    public static boolean hasOnlineLinks = false;

    /** Whether a room view counts the items already on screen when it is shown. */
    public static boolean enabled = true;

    /** The timer a page hands to the timer setting page that it opens. */
    private static Object pendingObject;

    /**
     * The timer is stored in pendingObject and returned by getPendingObject until the next call
     * replaces it; nothing here clears it.
     */
    public static void setCurrentTimer(Object timer) {
        pendingObject = timer;
    }

    public static Object getPendingObject() {
        return pendingObject;
    }

    private Global() {
    }
}
