/*
 * Checks that a BLE scan through the mesh channel finds a simulated bridge advertising a known
 * mesh network. The radio is switched on and the static BleManager instance is cleared before a
 * new CommManager creates a mesh LAN from a config with lanType 1. The bridge starts advertising
 * before scan, and the test advances the main looper until the first onDeviceFound arrives. The
 * found device's global id must equal the config's lanId.
 */
package com.ws.up.base.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.NetSyncOp;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.BleMeshBridge;

/** A BLE scan through the app's mesh channel finds the bridge of a known mesh network. */
@RunWith(RobolectricTestRunner.class)
public class MeshScanTest {
    private static final long MESH = 0x0100000000000a51L;

    @Test public void scanFindsTheMeshBridge() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CoreData.application = app;
        BleMeshBridge.radioOn(app);
        // the app holds one BleManager for its life; an earlier test's (radio off) must not serve here
        Field instance = BleManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The static "instance" field is set to null through reflection, since it is private.
        instance.set(null, null);
        CommManager manager = new CommManager(new CommManager.StateListener(), new UniId(0L, 0L));
        DeviceTimers.RouteConfig config = DeviceTimers.RouteConfig.createGlobalLan();
        config.lanId = new UniId.ShrunkUniId(MESH).toUniId();
        config.lanType = 1;
        // lanType is set both on the field and in the ext info JSON that loadExtInfo reads.
        config.loadExtInfo(new NetSyncOp.JsonDataStore(new JSONObject().put("lanType", 1)));
        // createLan must return a channel for this config before a scan can use it.
        assertNotNull(manager.createLan(config));

        AtomicReference<CommNetworkDetectors.DeviceLowInfo> found = new AtomicReference<>();
        CountDownLatch seen = new CountDownLatch(1);
        manager.connListeners.add(new CommNetworkDetectors.DetectorListener() {
            @Override public void onDeviceFound(CommNetworkDetectors.DeviceLowInfo info) {
                // Only the first device found is kept; later reports do not overwrite it.
                found.compareAndSet(null, info);
                seen.countDown();
            }
        });
        // The bridge is given a fixed address and the same MESH id that went into lanId.
        new BleMeshBridge("00:11:22:33:44:55", MESH).advertise(app);
        manager.scan(8000L);
        // Up to 100 rounds, each advancing the looper 100 ms and then waiting up to 50 ms in real
        // time; a device never found leaves found empty and the cast below fails.
        for (int i = 0; i < 100 && seen.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            seen.await(50, TimeUnit.MILLISECONDS);
        }
        assertEquals(config.lanId, ((CommNetworkDetectors.GlobalDeviceInfo) found.get()).globalId);
    }
}
