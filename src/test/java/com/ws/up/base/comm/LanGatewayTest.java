/*
 * Covers discovery and join against a `LanGateway` on loopback through the app's LAN channel.
 * `setUp` matches `LanCommTest`, except that the gateway uses `NETWORK` instead of the LAN id and
 * the config carries an `InetRoute` with credentials. Because replies arrive on socket threads
 * while timers run on the Robolectric main looper, `await` alternates virtual time with short real
 * waits. The single test scans, checks that the gateway and each of its devices are reported with
 * their type and port, then joins the gateway while a join to a silent device runs beside it.
 */
package com.ws.up.base.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.utils.PortableOrm;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.LanGateway;
import standin.LoopbackWifi;

/** Discovery (the gateway and the devices behind it) and join of the LAN gateway stand-in on 127.0.0.1,
 *  through the app's LAN channel. */
@RunWith(RobolectricTestRunner.class)
public class LanGatewayTest {
    private static final UniId LAN = new UniId.ShrunkUniId(0x0100000000000777L).toUniId();
    private static final UniId GATEWAY = new UniId.ShrunkUniId(0x0100000000000901L).toUniId();
    private static final UniId NETWORK = new UniId.ShrunkUniId(0x0100000000000abcL).toUniId();

    private LanGateway gateway;
    private CommManager manager;
    private DeviceTimers.RouteConfig config;
    private LanComm lan;

    @Before public void setUp() throws Exception {
        CoreData.application = RuntimeEnvironment.getApplication();
        PortableOrm.appContext = CoreData.application;
        System.setProperty("ws.lan.peer.port", "" + LoopbackWifi.freePort());
        gateway = new LanGateway(GATEWAY, NETWORK).withDefaultDevices().start();
        manager = new CommManager(new CommManager.StateListener(), new UniId(0L, 0L));
        config = DeviceTimers.RouteConfig.createGlobalLan();
        config.lanId = LAN;
        config.lanType = 2;
        config.setExtInfo(new DeviceTimers.InetRoute(config, "ssid", "psw"));
        lan = LoopbackWifi.open(manager, config);
    }

    @After public void tearDown() {
        lan.close();
        gateway.close();
    }

    /**
     * Each of up to 400 rounds advances the looper 100 ms and waits at most 50 ms of real time, so
     * the wait gives up after 40 s of virtual time and then fails the assertion.
     */
    private static void await(CountDownLatch latch) throws Exception {
        for (int i = 0; i < 400 && latch.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            latch.await(50, TimeUnit.MILLISECONDS);
        }
        assertEquals(0, latch.getCount());
    }

    /**
     * Seeding with the id's hash gives the same 32 key bytes for the same id on every run.
     */
    private static DeviceTimers.KeyRecord key(String id) {
        DeviceTimers.KeyRecord key = new DeviceTimers.KeyRecord(NETWORK);
        key.keyId = id;
        key.keyBytes = new byte[32];
        new java.util.Random(id.hashCode()).nextBytes(key.keyBytes);
        return key;
    }

    @Test public void gatewayAndItsDevicesAreFoundAndTheGatewayJoins() throws Exception {
        Map<UniId, CommNetworkDetectors.DeviceLowInfo> found = new ConcurrentHashMap<>();
        List<Boolean> joined = new CopyOnWriteArrayList<>();
        // `seen` needs one report for the gateway plus one for each device behind it.
        CountDownLatch seen = new CountDownLatch(1 + gateway.devices().size()), answered = new CountDownLatch(1);
        manager.connListeners.add(new CommNetworkDetectors.DetectorListener() {
            @Override public void onDeviceFound(CommNetworkDetectors.DeviceLowInfo info) {
                // `put` returns null only for a new device id, so repeated discovery reports do
                // not count down twice.
                if (found.put(info.devId, info) == null) seen.countDown();
            }
            @Override public void onDetectInfo(CommNetworkDetectors.DetectInfo info, boolean matched) {
                joined.add(matched);
                answered.countDown();
            }
        });
        // The scan has to be accepted, otherwise no discovery reports would arrive.
        assertTrue(manager.scan(8000L));
        await(seen);
        assertEquals(DeviceTimers.DeviceCatalog.DeviceTypeIds.gateway,
                ((CommNetworkDetectors.PeerDeviceLowInfo) found.get(GATEWAY)).repInfo.devType);
        for (LanGateway.Device device : gateway.devices()) {
            CommNetworkDetectors.PeerDeviceLowInfo info = (CommNetworkDetectors.PeerDeviceLowInfo) found.get(device.id);
            assertEquals(device.devType, info.repInfo.devType);
            // Each device is reported at its own port, so it is addressed directly rather than
            // through the gateway's port.
            assertEquals(device.port(), info.addr.getIpAddr().port);
        }

        // a device that never answers is joined at the same time: the gateway's reply is not its own
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByAddress(LoopbackWifi.LOOPBACK))) {
            // The silent join is started first, under the same network, so the gateway's reply
            // must not be matched to it.
            assertTrue(manager.getConfig().isMatched(LanCommTest.silentJoin(manager, lan, config, NETWORK, silent)));

            DeviceTimers.Device role = new DeviceTimers.Device(NETWORK);
            role.devId = GATEWAY;
            CommNetworkDetectors.RoleDetectInfo detect = new CommNetworkDetectors.RoleDetectInfo(NETWORK, config,
                    (CommNetworkDetectors.PeerDeviceLowInfo) found.get(GATEWAY), role);
            // The gateway join carries two generated keys and null as the third role.
            detect.setRoles(key("GLK1"), key("UAK1"), null);
            assertTrue(manager.getConfig().isMatched(detect));
            await(answered);
            // the answered join is reported once: the probe's next run stops without a failure
            shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
            assertEquals(Collections.singletonList(true), joined);
            // 20 seconds later the silent join has run out of retries and appends false.
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.SECONDS);
            assertEquals(Arrays.asList(true, false), joined);
        }
    }
}
