/*
 * One-method listener; onResult carries only a success flag and nothing about the cause.
 */
package com.oe.platform.android.callback;

/** Told whether an action on a target succeeded. */
public interface ActionCallback {
    void onResult(boolean success);
}
