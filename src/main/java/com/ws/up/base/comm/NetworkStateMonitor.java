/*
 * Watches Wi-Fi and general connectivity broadcasts on the application context and keeps three
 * flags: Wi-Fi connected, any network connected, and usable, which here means the active network
 * is not a mobile type. Each receiver updates its flags and notifies listeners only when a value
 * changes. While Wi-Fi is connected the Wi-Fi receiver also holds a multicast lock.
 * registerReceivers runs from the constructor and may run again, unregistering the previous pair
 * before registering new ones.
 */
package com.ws.up.base.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ws.up.frame.CoreData;
import com.ws.utils.CallbackHolder;

/**
 * 网络状态管理
 * <p>
 */
public class NetworkStateMonitor {
    private static final String TAG = NetworkStateMonitor.class.getSimpleName();

    public static class NetworkListener {
        public void onWifiStateChanged(boolean connected) {
        }
        public void onNetworkChanged(boolean connected, boolean usable) {
        }
    }
    public final CallbackHolder<NetworkListener> listeners;

    ///
    /// 实例方法
    ///
    public NetworkStateMonitor(){
        listeners = new CallbackHolder<>();
        registerReceivers();
    }

    ///
    /// 实例成员
    ///
    private boolean wifiConnected = false;
    private boolean networkConnected = false;
    private boolean networkUsable = false;

    ///
    /// 实例方法
    ///
    private static boolean isMobileNetworkType(int networkType) {
        // True only for the five mobile variants; Wi-Fi, WiMAX, VPN and any unknown type fall to
        // false, which connectivityReceiver reads as usable.
        switch (networkType) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return true;
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
            case ConnectivityManager.TYPE_VPN:
            default: return false;
        }
    }

    // 是否Wifi状态
    public boolean isWifiConnected(){ return wifiConnected; }

    // 是否网络连接状态
    public boolean isNetworkConnected(){ return networkConnected; }

    // 是否网络可用状态
    public boolean isNetworkUsable(){ return networkUsable; }

    // 侦测Wifi和网络状态变化
    private BroadcastReceiver wifiReceiver;
    private BroadcastReceiver connectivityReceiver;
    /**
     * Synchronized so two calls cannot interleave their unregister and register steps.
     */
    public synchronized void registerReceivers() {
        if(null != wifiReceiver) { // 注销Wifi广播
            CoreData.application.unregisterReceiver(wifiReceiver);
        }
        if(null != connectivityReceiver) { // 注销连接广播
            CoreData.application.unregisterReceiver(connectivityReceiver);
        }

        wifiReceiver = new BroadcastReceiver() {
            // Belongs to this receiver instance; a receiver created by a later registerReceivers
            // call starts with no lock.
            WifiManager.MulticastLock multicastLock = null;
            @Override
            public void onReceive(Context context, Intent intent) {
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                    String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
                    boolean stateChanged = false;

                    { // Wifi状态变化通知
                        // netInfo is read without a null check, so the broadcast must carry
                        // EXTRA_NETWORK_INFO.
                        boolean newState = NetworkInfo.State.CONNECTED == netInfo.getState();
                        WifiManager wifiManager = (WifiManager) CoreData.application.getSystemService(Context.WIFI_SERVICE);
                        if (null != wifiManager) {
                            // A lock that is no longer held is forgotten so a fresh one can be
                            // made; acquiring only when none exists and releasing on disconnect
                            // keeps at most one lock held.
                            if (null != multicastLock && !multicastLock.isHeld()) multicastLock = null;
                            if (newState && null == multicastLock) {
                                multicastLock = wifiManager.createMulticastLock(TAG);
                                multicastLock.acquire();
                            } else if (!newState && null != multicastLock) {
                                multicastLock.release();
                                multicastLock = null;
                            }
                        }
                        stateChanged = wifiConnected != newState;
                        if (stateChanged) {
                            wifiConnected = newState;
                        }
                    }
                    if (stateChanged) {
                        listeners.dispatch(l -> l.onWifiStateChanged(wifiConnected));
                    }
                }
            }
        };
        CoreData.application.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    // A missing extra counts as connected; a connected report is then confirmed
                    // against the active network.
                    boolean newState = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                    // Usability keeps its previous value while disconnected: after mobile data
                    // drops, connected becomes false and usable stays false, while after Wi-Fi
                    // drops usable stays true.
                    boolean newUsableState = networkUsable;
                    if (newState) {
                        ConnectivityManager connectivityManager =
                                (ConnectivityManager) CoreData.application.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                        newState = null != netInfo && netInfo.isConnected();
                        if (newState) {
                            newUsableState = !isMobileNetworkType(netInfo.getType());
                        }
                    }
                    boolean connectivityChanged = newState != networkConnected;
                    boolean usableChanged = newUsableState != networkUsable;
                    // Listeners receive both flags together whenever either one changes.
                    if (connectivityChanged || usableChanged) {
                        networkConnected = newState;
                        networkUsable = newUsableState;
                        listeners.dispatch(l -> l.onNetworkChanged(networkConnected, networkUsable));
                    }
                }
            }
        };
        CoreData.application.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
