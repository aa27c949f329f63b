/*
 * Keeps one process-wide Bluetooth LE manager that tracks adapter availability as a state from 0
 * to 3, runs timed scans and reports each advertisement to registered listeners as a parsed
 * BleScanResult. initAdapter sets the state from the platform, and a broadcast receiver re-runs it
 * whenever the system Bluetooth state changes, starting a 12000 ms scan when the radio comes on.
 * scanFor only acts in state 3; it starts the platform scan and arms scanCycle, a throttle whose
 * action is stopScan. Scan results pass through one lazily built callback per API level, which
 * must be the same object on start and stop, and scan failures lower the state and may rebuild the
 * adapter and receiver.
 */
package com.ws.up.base.comm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.frame.CoreData;
import com.ws.utils.CallbackHolder;
import com.ws.utils.HexCodec;
import com.ws.utils.TaskScheduler;
import com.ws.utils.Util;

import java.util.List;

/**
 * 蓝牙管理
 * <p>
 */
public class BleManager {
    private static final String TAG = BleManager.class.getSimpleName();

    // 单例模式
    private static BleManager instance = null;
    private static final Object LOCK = new Object();
    /**
     * Builds the single instance lazily, checking instance again under LOCK so concurrent first
     * calls construct only once; construction also registers the Bluetooth state receiver on the
     * application context.
     */
    public static BleManager getInstance() {
        if (null == instance) {
            synchronized (LOCK) {
                if (null == instance) {
                    instance = new BleManager();
                }
            }
        }
        return instance;
    }

    /**
     * Wraps a non-null BluetoothDevice; equality, hash and text all follow the wrapped device, so
     * two wrappers of the same device are interchangeable as map keys or set members.
     */
    public static class BleDevice {
        public BluetoothDevice device;
        public BleDevice(BluetoothDevice device) {
            if (null == device)
                throw new IllegalArgumentException("BleDevice must init with a valid dev, not null!");
            this.device = device;
        }

        public String getAddress() { return device.getAddress(); }
        public String getName() { return device.getName(); }

        @Override public boolean equals(Object obj) {
            if (null != obj) {
                if (obj == this) return true;
                if (obj instanceof BleDevice) {
                    return device.equals(((BleDevice) obj).device);
                }
            }
            return false;
        }
        @Override public int hashCode() {
            return device.hashCode();
        }
        @Override public String toString() {
            return device.toString();
        }
    }
    /**
     * Each start/length pair stays -1 when that AD structure is absent; a start points at the
     * structure's length byte, and a length counts the type byte plus payload, as in the
     * advertisement itself.
     */
    public static class BleScanResult {
        public BleDevice device;
        public byte[] advertData;
        public double rssi = -10000.0;
        public int uuid16Start = -1;
        public int uuid16Length = -1;
        public int uuid32Start = -1;
        public int uuid32Length = -1;
        public int mfgStart = -1;
        public int mfgLength = -1;

        public BleScanResult(BleDevice device, byte[] advData, double rssi) {
            this.device = device;
            this.advertData = advData;
            this.rssi = rssi;
            parseAdvertData();
        }
        /**
         * Walks the advertisement as a chain of AD structures, each a length byte followed by that
         * many bytes starting with the type; the increment after the body adds one so i also steps
         * past the length byte. A zero length ends the walk, a structure is recorded only when its
         * last byte (index i + length) lies inside the array, and a later structure of the same
         * type overwrites earlier offsets. Example: 02 01 06 03 03 AA FE skips the type 0x01 entry
         * at 0, then at i = 3 stores uuid32Start 3 and uuid32Length 3 for type 0x03.
         */
        public void parseAdvertData() {
            if (null == advertData) return;
            int bleLength, bleType;
            for(int i = 0; i < advertData.length; i += bleLength) {
                bleLength = advertData[i] & 0xFF;
                if (bleLength < 1) {
                    ++bleLength;
                    break;
                }
                if (i + bleLength < advertData.length) {
                    bleType = advertData[i + 1] & 0xFF;
                    if (0x02 == bleType) { // 16-bit UUID (不完整列表)
                        uuid16Start = i;
                        uuid16Length = bleLength;
                    } else if (0x03 == bleType) { // 16-bit UUID (完整列表)
                        uuid32Start = i;
                        uuid32Length = bleLength;
                    } else if (0xFF == bleType) { // manufacturer specific data
                        mfgStart = i;
                        mfgLength = bleLength;
                    }
                }
                ++bleLength;
            }
        }
        /**
         * Searches the recorded type 0x03 structure, then the type 0x02 one, taking pos in
         * start/length pairs. The payload begins two bytes after the start (past length and type),
         * and (len - 1) / 2 values fit because len includes the type byte: a length of 5 gives 2
         * UUIDs, with readShort called once per slot. Each value is masked to 0..65535 before
         * comparing, so uuid must lie in that range to match.
         */
        public boolean containsUuid(int uuid) {
            if (uuid32Start >= 0 || uuid16Start >= 0) {
                int[] pos = {uuid32Start, uuid32Length, uuid16Start, uuid16Length};
                for (int i = 0; i < pos.length - 1; i += 2) {
                    int start = pos[i];
                    int len = pos[i+1];
                    if (start >= 0) {
                        start += 2;
                        BufProcessor processor = new BufProcessor(advertData, start);
                        int uuidCount = (len - 1) / 2;
                        for (int uuidIndex = 0; uuidIndex < uuidCount; ++uuidIndex) {
                            int curUuid = (int) (processor.readShort((short)0) & 0xFFFF);
                            if (uuid == curUuid)
                                return true;
                        }
                    }
                }
            }
            return false;
        }
        @Override public String toString() {
            return "{ " +
                    "rssi: " + rssi +
                    ", name: " + device.getName() +
                    ", addr: " + device.getAddress() +
                    ", advt: " + HexCodec.encodeHex(advertData);
        }
    }
    /**
     * Listener base for scan events on top of CommLan.ListenerAdapter; onDeviceFound does nothing
     * until overridden and receives one BleScanResult per reported advertisement.
     */
    public static abstract class BleListener extends CommLan.ListenerAdapter<BleManager> {
        public void onDeviceFound(BleScanResult result) { }
    }

    ///
    /// 实例成员
    ///
    public final CallbackHolder<BleListener> listeners;
    /**
     * Returns one of the codes listed below; listeners also learn of changes through onChanged.
     */
    public int getState() { return state; }
    // 0: 不支持BLE, 1: 关闭/出错, 2: 未开启, 3: 就绪
    private int state = 0;
    /**
     * Cleared to null on every Bluetooth state broadcast and after some scan failures; while null,
     * setScanning starts nothing and getDevice returns null.
     */
    private BluetoothAdapter adapter;
    /**
     * Static, but assigned by the constructor; the scan-failure path unregisters and re-registers
     * this same receiver.
     */
    private static BroadcastReceiver stateReceiver;
    /**
     * Bounds how long initAdapter reuses a cached adapter: once this reports expiry, the next call
     * re-reads the adapter and state even if one is held.
     */
    private Util.Timeout enableTimer = new Util.Timeout(20 * 1000);

    ///
    /// 实例方法
    ///
    private BleManager() {
        listeners = new CallbackHolder<>();

        // Sets the initial state before the receiver exists, so a device that already has
        // Bluetooth on starts in state 3.
        this.initAdapter();

        // 初始化蓝牙系统状态广播接收器
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every state broadcast drops the adapter and cancels the current scan cycle
                // before handling the new state, so no scan cycle carries over an adapter change.
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    adapter = null;
                    cancelScanCycle();
                    switch (btState) {
                        case BluetoothAdapter.STATE_ON:
                            initAdapter();
                            // initAdapter has already set 3 when the adapter is enabled; this
                            // forces 3 again unless the device lacks BLE support (state 0).
                            if(state != 0) {
                                setState(3);
                            }
                            // Requests a 12000 ms scan; scanFor ignores it unless the state is 3.
                            scanFor(12 * 1000);
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            setState(1);
                            break;
                        // Turning off is treated as off at once, so listeners see state 1 before
                        // the radio finishes shutting down.
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            setState(1);
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            // No change here; the STATE_ON broadcast that follows re-initialises
                            // the adapter.
                            break;
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        CoreData.application.registerReceiver(stateReceiver, filter);
    }
    /**
     * Updates state only when it differs and posts onChanged(this, new, old) through
     * TaskScheduler, so listeners run later and never hear a repeated value.
     */
    private void setState(int newState) {
        if (newState != state) {
            int oldState = state;
            state = newState;
            TaskScheduler.getInstance().post(() -> listeners.dispatch(l -> l.onChanged(this, newState, oldState)));
        }
    }
    /**
     * Runs task on the main looper after delay ms, discarding anything it throws so a failing
     * retry cannot escape through the Handler.
     */
    private void postDelayed2(Runnable task, long delay) { // 在主线程延时执行
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {try {task.run(); } catch (Throwable te) {}}, delay);
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean setScanning(boolean state) {
        boolean result = false;
        BluetoothAdapter target = this.adapter;
        if (state) {
            if (null != target) {
                if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2))
                    return result;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                        && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { // Android 4.3 ~ 4.4
                    // Stopping with the same callback first means the start below always begins
                    // from a stopped legacy scan.
                    target.stopLeScan(getLeScanCallback());
                    if (target.startLeScan(null, getLeScanCallback())) {
                        result = true;
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Android 5.0+
                    ScanSettings.Builder builder = new ScanSettings.Builder();
                    builder.setReportDelay(0);
                    // Low latency with no report delay delivers each advertisement to onScanResult
                    // as soon as it is seen rather than in batches.
                    builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Android 6.0
                        // API 23+ also asks for every match, aggressive matching and the largest
                        // number of advertisements per filter.
                        builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                        builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
                        builder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
                    }
                    ScanSettings settings = builder.build();
                    BluetoothLeScanner scanner = target.getBluetoothLeScanner();
                    if (null != scanner) {
                        scanner.startScan(null, settings, getScanCallback()); // null: 扫描所有设备
                        result = true;
                    }
                } else {
                    new Throwable().printStackTrace();
                }
            }
        } else {
            if (null == target) {
                result = true;
            } else {
                if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2))
                    return result;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                        && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    target.stopLeScan(getLeScanCallback());
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    BluetoothLeScanner scanner = target.getBluetoothLeScanner();
                    if(null != scanner)
                        scanner.stopScan(getScanCallback());
                } else {
                    new Throwable().printStackTrace();
                    return result;
                }
                result = true;
            }
        }
        return result;
    }

    // BLE扫描状态管理和回调通知
    private BluetoothAdapter.LeScanCallback leScanCallback = null;
    /**
     * Gates the adapter and receiver rebuild after a scan failure: the rebuild runs only when this
     * reports expiry.
     */
    private Util.Timeout scanRetryTimer = new Util.Timeout(3 * 1000);
    /**
     * Creates the legacy callback once, locking on listeners, so the same object reaches
     * startLeScan and stopLeScan; the platform only stops a scan when handed the callback it
     * started with. Results are dispatched to listeners directly on the thread that delivers them.
     */
    private BluetoothAdapter.LeScanCallback getLeScanCallback() { // Android 4.4以下
        if(null == leScanCallback) {
            synchronized (listeners) {
                if (null == leScanCallback) {
                    leScanCallback = (BluetoothDevice device, int rssi, byte[] advt) ->
                        listeners.dispatch(l -> l.onDeviceFound(new BleScanResult(new BleDevice(device), advt, rssi)));
                }
            }
        }
        return leScanCallback;
    }
    private ScanCallback scanCallback = null;
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback getScanCallback() { // Android 5.0以上
        if(null == scanCallback) {
            synchronized (listeners) {
                if (null == scanCallback) {
                    scanCallback = new ScanCallback() {
                        @Override
                        public void onBatchScanResults(List<ScanResult> results) {
                            for (ScanResult result : results) {
                                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                            }
                        }
                        @Override
                        public void onScanFailed(int errorCode) {
                            // An already-started scan leaves the state alone; an unsupported
                            // feature drops to state 0 and every other code to state 1, each
                            // cancelling scanCycle first.
                            switch (errorCode) {
                                case SCAN_FAILED_ALREADY_STARTED:
                                    break;
                                case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                                case SCAN_FAILED_INTERNAL_ERROR:
                                    scanCycle.cancel();
                                    setState(1);
                                    break;
                                case SCAN_FAILED_FEATURE_UNSUPPORTED:
                                    scanCycle.cancel();
                                    setState(0);
                                    break;
                                default:
                                    scanCycle.cancel();
                                    setState(1);
                            }
                            // On the main thread: when scanRetryTimer has expired, drop the
                            // adapter and the receiver, then 618 ms later re-read the adapter and
                            // register the receiver again. Listeners are then asked isReady
                            // whether or not a rebuild happened.
                            postDelayed2(() -> {
                                if (scanRetryTimer.isExpired()) {
                                    adapter = null;
                                    CoreData.application.unregisterReceiver(stateReceiver);
                                    postDelayed2(() -> {
                                        initAdapter();
                                        CoreData.application.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                                        }, 618);
                                }
                                listeners.dispatch(CommLan.ListenerAdapter::isReady);
                            }, 0);
                        }
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            byte[] advData = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;
                            listeners.dispatch(l -> {
                                if (advData != null) {
                                    TaskScheduler.getInstance().post(() -> l.onDeviceFound(
                                            new BleScanResult(new BleDevice(result.getDevice()), advData, (double)result.getRssi())));
                                }
                            });
                        }
                    };
                }
            }
        }
        return scanCallback;
    }

    /**
     * Flips on each new scan cycle and picks how scanFor runs the start: inline when true, posted
     * to the main looper when false.
     */
    private boolean scanActive = false;
    /**
     * Throttle whose action is stopScan; scanFor starts it with the scan duration, and
     * cancelScanCycle and scan failures cancel it.
     */
    private Util.Throttle scanCycle = new Util.Throttle(0, -1, 6000, this::stopScan);
    /**
     * Scans for timeout ms when the state is 3, otherwise does nothing. Values of 0 or less and of
     * 60000 or more become 60000, so 0 gives 60000 and 12000 stays 12000. A call while a cycle is
     * running only passes the new duration to scanCycle.start; the platform scan and onStart are
     * issued only when no cycle was running.
     */
    public synchronized void scanFor(long timeout) {
        if (isReady()) {
            if (timeout <= 0 || timeout >= 60 * 1000) {
                timeout = 60 * 1000;
            }
            boolean needScan = !scanCycle.isRunning();
            scanCycle.start(timeout);
            if (needScan) {
                // 交替直接执行与投递到主线程执行
                Runnable scanRunner = () -> {
                    setScanning(true);
                    TaskScheduler.getInstance().post(() -> listeners.dispatch(CommLan.ListenerAdapter::onStart));
                };
                // First cycle: scanActive is false, so the start is posted to the main thread and
                // the flag becomes true; the next cycle runs inline, and the one after is posted
                // again.
                if (scanActive) {
                    scanRunner.run();
                } else {
                    new Handler(Looper.getMainLooper()).post(scanRunner);
                }
                scanActive = !scanActive;
            }
        }
    }
    /**
     * Returns null while no adapter is held; getRemoteDevice throws for a malformed address.
     */
    public BleDevice getDevice(String devAddress) {
        return this.adapter != null ? new BleDevice(this.adapter.getRemoteDevice(devAddress)) : null;
    }
    private boolean isReady() { return state == 3; } // 判断是否可用
    @SuppressLint("InlinedApi")
    final synchronized boolean initAdapter() {
        if(null != this.adapter && !enableTimer.isExpired()) {
            return true;
        }
        boolean result;
        Context context = CoreData.application;

        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && null != context.getSystemService(Context.BLUETOOTH_SERVICE)) { // 蓝牙硬件及系统服务准备OK
            this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (null != this.adapter && this.adapter.isEnabled()) { // 蓝牙适配器OK, 并且已开启
                setState(3);
                result = true;
            } else { // 蓝牙适配器未开启
                setState(2);
                result = false;
            }
        } else { // 蓝牙硬件或系统服务未准备好
            setState(0);
            result = false;
        }
        return result;
    }


    ///
    /// 对象接口实现
    ///
    public synchronized void cancelScanCycle() {
        if(this.scanCycle.isRunning()){
            this.scanCycle.cancel();
        }
    }
    /**
     * Runs as scanCycle's action. If the platform scan could not be stopped, scanCycle.restart()
     * schedules another attempt; onError is dispatched to listeners after every call, whether or
     * not the stop worked.
     */
    public synchronized void stopScan() {
        if (!setScanning(false)) { // 关闭侦测失败, 重新延时检查
            scanCycle.restart();
        }
        listeners.dispatch(CommLan.ListenerAdapter::onError);
    }
}
