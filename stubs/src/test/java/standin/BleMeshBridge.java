/*
 * Stand-in for a BLE mesh bridge device, the radio peer that com.ws.up.base.comm.BleManager and
 * MeshManager scan for, on Robolectric's Bluetooth shadows (test scope). It turns the radio on
 * (BLE feature, adapter enabled) and advertises as the scanner looks for it: the 16-bit service
 * UUID 0xFEF1 (AD type 0x03, bytes F1 FE) and manufacturer data (AD type 0xFF) holding a version
 * byte (<= 1), a byte, the mesh network id (8 bytes, the first two 01 00) and a state byte whose top
 * two bits are the bit rate. advertise() puts the bridge in range: like a radio it sends its advert
 * every 100 ms (on the main looper, so as the test lets time pass) to every LE scan running, until
 * stop().
 * The app holds no GATT transport for the mesh (MeshNode.MeshLan has none, no service or
 * characteristic ids are in the tree), so this bridge answers nothing over GATT.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;

public class BleMeshBridge {
    public final String address;
    public final long meshId;
    public int rssi = -60;
    public int bitRate = 1;
    private final Handler air = new Handler(Looper.getMainLooper());
    private Runnable beacon;

    /** A bridge of the mesh network meshId (its 8 bytes; the first two are read as 01 00). */
    public BleMeshBridge(String address, long meshId) {
        this.address = address;
        this.meshId = meshId;
    }

    /** Bluetooth LE present and switched on, as BleManager.initAdapter checks. */
    public static BluetoothAdapter radioOn(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    public byte[] advert() {
        ByteBuffer adv = ByteBuffer.allocate(3 + 4 + 15);
        adv.put(new byte[]{2, 0x01, 0x06});                        // flags
        adv.put(new byte[]{3, 0x03, (byte) 0xF1, (byte) 0xFE});    // complete 16-bit UUIDs: 0xFEF1
        adv.put((byte) 14).put((byte) 0xFF);                       // manufacturer data
        adv.put((byte) 1).put((byte) 0);                           // version, reserved
        adv.putLong(meshId);                                       // mesh network id
        adv.put((byte) (bitRate << 6)).putShort((short) 0);        // state: bit rate
        return adv.array();
    }

    /** The bridge comes in range of the context's adapter and advertises until stop(). */
    public void advertise(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        stop();
        beacon = new Runnable() {
            @Override public void run() {
                ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(advert()),
                        rssi, SystemClock.elapsedRealtimeNanos());
                // Every running scan gets the advert, whatever its ScanFilter list or callback
                // type; Android's BluetoothLeScanner passes a result only to scans whose filters
                // it matches, and reports it as first-match or match-lost where the scan asked for
                // that.
                for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans())
                    if (scan.scanCallback() != null)
                        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                // The advert repeats at exactly 100 ms; a real advertiser adds a pseudo-random 0
                // to 10 ms delay to each advertising event, as the Bluetooth Core specification
                // requires.
                air.postDelayed(this, 100);
            }
        };
        air.post(beacon);
    }

    public void stop() {
        if (beacon != null) air.removeCallbacks(beacon);
    }
}
