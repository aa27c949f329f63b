/*
 * One-method listener that receives a single String; the caller decides where the value came from.
 */
package com.oe.platform.android.callback;

/** Told the text the user entered or picked. */
public interface StringValueListener {
    void onValue(String value);
}
