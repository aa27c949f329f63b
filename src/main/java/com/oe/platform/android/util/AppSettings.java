/*
 * Holds the app-wide mode number in a static field that setMode and getMode share.
 */
package com.oe.platform.android.util;

/**
 * The app's mode: the UI style used when no style is set (see AppConfig.getStyle()).
 */
public final class AppSettings {

    /** The sim style. */
    public static final int DEFAULT_MODE = 0;

    /**
     * Kept only in memory, so each new process starts at DEFAULT_MODE.
     */
    private static int mode = DEFAULT_MODE;

    private AppSettings() {
    }

    public static void setMode(int newMode) {
        mode = newMode;
    }

    public static int getMode() {
        return mode;
    }
}
