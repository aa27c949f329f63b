/*
 * Runs a timed scan. start() records a deadline, calls onStart() and schedules pollTask on the
 * worker, which calls onPoll with the time left, or stop() once the deadline has passed.
 * Subclasses supply results by overriding onStart/onPoll and reporting through the listener field,
 * which forwards each LanInfo to the entries in listeners. WifiScanner reads the currently
 * connected Wi-Fi network on each poll and reports at most one BssidInfo, with a broadcast address
 * only when a local interface address matches the Wi-Fi IP.
 */
package com.ws.up.base.comm;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.utils.CallbackHolder;
import com.ws.utils.HexCodec;
import com.ws.utils.TaskScheduler;
import com.ws.utils.Util;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class NetScanner {

    public static class WifiScanner extends NetScanner {
        /**
         * Returns an empty list when Wi-Fi is off, the SSID or BSSID check fails, or any exception
         * is thrown; otherwise it holds one WifiConfig, and proto goes into both IpAddr values.
         */
        public static List<CommLan.BssidInfo> scanWifi(int proto) {
            List<CommLan.BssidInfo> scanned = new LinkedList<>();
            try {
                WifiManager wifiManager = (WifiManager)CoreData.application.getSystemService("wifi");
                if (wifiManager.isWifiEnabled()) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    String str = "";
                    // 得到Wifi的全部信息包
                    str = (str + "\n获取BSSID属性（所连接的WIFI设备的MAC地址）：" + wifiInfo.getBSSID()
                            + "\ngetDetailedStateOf()  获取客户端的连通性："
                            + "\n获取SSID 是否被隐藏："
                            + wifiInfo.getHiddenSSID()
                            + "\n获取wifi IP 地址："
                            + HexCodec.encodeHex(Util.ipToBytes(wifiInfo.getIpAddress()))
                            + "\n获取连接的速度："
                            + wifiInfo.getLinkSpeed()
                            + "\n获取Mac 地址（手机本身网卡的MAC地址）："
                            + wifiInfo.getMacAddress()
                            + "\n获取802.11n 网络的信号："
                            + wifiInfo.getRssi()
                            + "\n获取SSID（所连接的WIFI的网络名称）："
                            + wifiInfo.getSSID()
                            + "\n获取具体客户端状态的信息："
                            + wifiInfo.getSupplicantState());
                    // Check AP SSID & MAC address
                    Pattern macAddrPattern = Pattern.compile("([0-9a-f]{2}:){5}[0-9a-f]{2}");
                    // The BSSID is lowercased before matching, so upper-case hex also passes, but
                    // it must be exactly six colon-separated hex pairs.
                    if (wifiInfo.getSSID() != null
                            && !wifiInfo.getSSID().equals("<unknown ssid>")
                            && wifiInfo.getBSSID() != null
                            && macAddrPattern.matcher(wifiInfo.getBSSID().toLowerCase()).matches()) {
                        // Generate BSSID info.
                        CommLan.WifiConfig bssid = new CommLan.WifiConfig();
                        bssid.ssid = wifiInfo.getSSID();
                        bssid.bssid = new CommAddr.MacAddr(wifiInfo.getBSSID());
                        // This id, derived from the BSSID bytes, is passed to init for both the
                        // broadcast and the host address.
                        bssid.uniId = new UniId.ShrunkUniId(bssid.bssid.toBytes()).toUniId();
                        // Create IP host address.
                        byte[] ifaddr = Util.ipToBytes(wifiInfo.getIpAddress());
                        // Errors while walking the interfaces are only printed, so the host
                        // address below is still built and the entry still reported, just without
                        // broadcastAddr.
                        try {
                            // Create broadcast address.
                            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
                            while (ifaces.hasMoreElements()) {
                                NetworkInterface iface = ifaces.nextElement();
                                // Interfaces that report no hardware address are skipped.
                                if (null == iface.getHardwareAddress()) { continue; }
                                for (InterfaceAddress ifAddr : iface.getInterfaceAddresses()) {
                                    InetAddress addr = ifAddr.getAddress();
                                    // Only the interface address whose raw bytes equal the Wi-Fi
                                    // IP is used.
                                    if (null == addr || null == addr.getAddress() || !Arrays.equals(addr.getAddress(), ifaddr)) {
                                        continue;
                                    }
                                    byte[] bcaddr = ifAddr.getBroadcast().getAddress();
                                    CommAddr.IpAddr bcast = new CommAddr.IpAddr(proto, bcaddr);
                                    // If several interface addresses match, each overwrites
                                    // broadcastAddr, so the last one found is kept.
                                    bssid.broadcastAddr = new CommAddr(bcast, 2);
                                    bssid.broadcastAddr.init(UniId.IMEI_ID, bssid.uniId);
                                }
                            }
                        } catch (Throwable tr) { tr.printStackTrace(); }
                        // Create WLAN AP IP & ID.
                        CommAddr.IpAddr host = new CommAddr.IpAddr(proto, ifaddr);
                        bssid.hostAddr = new CommAddr(host, 2);
                        bssid.hostAddr.init(UniId.IMEI_ID, bssid.uniId);
                        bssid.type = 3;
                        // Add new WLAN discovered.
                        scanned.add(bssid);
                    }
                }
            } catch (Exception any) { any.printStackTrace(); }
            return scanned;
        }

        @Override
        public void onPoll(final long remain) {
            // remain is not used; the current network is read again on every tick, so the same
            // network is reported once per poll.
            for (CommLan.BssidInfo bssid : scanWifi(28168)) { listener.onStateChanged(bssid); }
        }
    }

    private static final String TAG = NetScanner.class.getSimpleName();

    public final CallbackHolder<CommNetworkDetectors.DetectorListener> listeners = new CallbackHolder<>();

    /**
     * Subclasses report through this single listener, which forwards each LanInfo to the entries
     * in listeners.
     */
    protected final CommNetworkDetectors.DetectorListener listener = new CommNetworkDetectors.DetectorListener() {
        @Override
        public void onStateChanged(CommLan.LanInfo lan) {
            listeners.forEach(entry -> entry.onStateChanged(lan));
        }
    };

    /**
     * Written by start() and read by pollTask on the worker; while it is still 0, any run of
     * pollTask just calls stop().
     */
    private long deadline = 0;
    /**
     * On the first tick at or after the deadline, onPoll is not called and the task cancels
     * itself.
     */
    private final Runnable pollTask = () -> {
        long remain = deadline - System.currentTimeMillis();
        if (remain > 0) { onPoll(remain); } else { stop(); }
    };

    /** Scans for the given time: onStart, then onPoll once a second with the time left. */
    public void start(long timeout) {
        // The same pollTask instance is rescheduled, so the previous schedule is cancelled first;
        // calling start again restarts the scan with a new deadline.
        stop();
        // With a timeout of zero or less, onStart still runs, but the first tick stops the scan
        // without any onPoll.
        deadline = System.currentTimeMillis() + timeout;
        onStart();
        TaskScheduler.worker().schedule(pollTask, 0L, 1000L);
    }

    public void stop() {
        // Cancelling works by the identity of pollTask, the same instance that start() schedules.
        TaskScheduler.worker().cancel(pollTask);
    }

    public void onStart() { }

    public void onPoll(final long remain) { }
}
