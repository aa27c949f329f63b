/*
 * Gathers the phone's build facts into a fresh string map. collectInto merges them into a caller's
 * map and adds the app's package name when a context is given.
 */
package com.ws.utils;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Facts about the phone the app runs on, for reports and the phone's own device record.
 */
public class DeviceInfo {

    /**
     * Each call builds a new HashMap from android.os.Build fields. The SDK level is turned into
     * text so every value is a String.
     */
    public static Map<String, String> collect() {
        Map<String, String> info = new HashMap<>();
        info.put("brand", Build.BRAND);
        info.put("model", Build.MODEL);
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("device", Build.DEVICE);
        info.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        info.put("release", Build.VERSION.RELEASE);
        return info;
    }

    public static void collectInto(Map<String, String> into, Context context) {
        // Keys already in the caller's map with the same names are overwritten. With a null
        // context there is no "package" key.
        into.putAll(collect());
        if (context != null)
            into.put("package", context.getPackageName());
    }
}
