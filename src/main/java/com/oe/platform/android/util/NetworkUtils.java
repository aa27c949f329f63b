/*
 * Static checks of the active connection and of granted permissions, plus two actions.
 * runWithPermission asks for fine location before running a task. reconnect starts a device scan
 * of RECONNECT_SCAN_MS and reports whether it began. Both connectivity checks share activeNetwork,
 * which yields null when there is no connectivity service or no active network.
 */
package com.oe.platform.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.oe.platform.android.App;
import com.ws.up.frame.CoreData;

/**
 * Connectivity and permission checks, and the request to find the links to the devices again.
 */
public final class NetworkUtils {

    /** How long a reconnect looks for links (ms). */
    private static final long RECONNECT_SCAN_MS = 6000;

    /** Told whether a step may go on. */
    public interface Callback {
        void onConfirm();

        void onCancel();
    }

    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A connection over any other transport, such as mobile data, gives false here even though
        // isNetworkAvailable is true.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean hasPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs r, first asking the user (through the shown activity) for the location permission that
     * Bluetooth LE needs when the app does not hold it yet; commands over the network go out either way.
     */
    public static void runWithPermission(Runnable r) {
        Activity activity = App.activity;
        if (activity != null && !hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The request is asynchronous and uses request code 0, so r runs at once below without
            // waiting for the user's answer. With no shown activity, nothing is asked.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
        r.run();
    }

    /** Looks for the links to the devices again; the callback, if any, hears whether the search started. */
    public static void reconnect(Callback callback) {
        // scan reports whether the search started, and the callback hears that right away, not
        // when the six seconds end.
        boolean started = CoreData.getInstance().commLink.scan(RECONNECT_SCAN_MS);
        if (callback == null) return;
        if (started) callback.onConfirm();
        else callback.onCancel();
    }
}
