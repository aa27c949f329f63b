/*
 * Holds how long the app waits for the cloud as constants; the private constructor keeps the class
 * from being instantiated.
 */
package com.oe.platform.android.common.constant;

/** How long the app waits for the cloud. */
public final class Timeouts {

    /** A logout that gets no answer by then ends locally (ms). */
    public static final long LOGOUT_TIMEOUT = 10000L;

    private Timeouts() {
    }
}
