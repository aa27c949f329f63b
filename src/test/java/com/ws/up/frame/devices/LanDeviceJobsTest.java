/*
 * Runs devices end to end on a LoopbackWifi LAN where a LanGateway and its devices answer scans.
 * setUp starts the core as the app does, then creates and selects a local network and scans until
 * every gateway device is found. It then joins the gateway to the network and waits for a matched
 * detect report. In each test, add puts one found device into the network and returns its
 * DeviceApi actor, and send drives that actor. The test then checks the state recorded on the
 * LanGateway device and the run status the network keeps. await pumps the main looper so callbacks
 * posted there run while the LAN work goes on.
 */
package com.ws.up.frame.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import com.ws.up.base.comm.CommNetworkDetectors;
import com.ws.up.base.comm.LanComm;
import com.ws.up.base.protocol.Message2.Wrapper.RgbcwProgram;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.devices.control.DeviceApi;
import com.ws.up.frame.devices.control.callback.ProtocolCallback;
import com.ws.up.frame.devices.ir.IrCodes;
import com.ws.up.frame.devices.ir.remote.IrKey;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.utils.PortableOrm;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.LanGateway;
import standin.LoopbackWifi;

/** Devices behind the LAN gateway stand-in, found and commanded from CoreData's own network. */
@RunWith(RobolectricTestRunner.class)
public class LanDeviceJobsTest {
    /**
     * Fixed ids given in shrunk form and expanded. GATEWAY both builds the LanGateway and is the
     * key of its scan entry in found.
     */
    private static final UniId LAN = new UniId.ShrunkUniId(0x0100000000000777L).toUniId();
    private static final UniId GATEWAY = new UniId.ShrunkUniId(0x0100000000000901L).toUniId();

    /**
     * Filled by onDeviceFound, which may run off the test thread, hence a concurrent map. It is
     * keyed by device id, so a device reported twice counts once.
     */
    private final Map<UniId, CommNetworkDetectors.DeviceLowInfo> found = new ConcurrentHashMap<>();
    private LanGateway gateway;
    private GlobalNetwork net;
    private LanComm lan;

    /**
     * Polls done until it holds and fails after 15 seconds. Each round advances the paused main
     * looper by 50 ms so due callbacks run, then sleeps 20 ms of real time so background threads
     * can progress.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** The phone at home: a network of its own, on a LAN (LoopbackWifi stands in for the Wi-Fi) where
     *  the gateway and its devices answer the scan; the gateway joins the network. */
    @Before public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CoreData.application = app;
        PortableOrm.appContext = app;
        // Both properties are set before CoreData.getInstance, so the core reads them when it
        // starts.
        System.setProperty("ws.lan.peer.port", "" + LoopbackWifi.freePort());
        // the local network's UAK (withheld by the source; a setting): 16 test bytes
        System.setProperty("ws.local.uak1.key", "AAECAwQFBgcICQoLDA0ODw==");
        CoreData core = CoreData.getInstance();
        core.setState(3);   // as App starts it: callbacks and routers registered, tasks running
        core.networkManager.setLocalUser(UniId.MAC_ID);
        AtomicReference<GlobalNetwork> made = new AtomicReference<>();
        core.networkManager.createNetwork("Home", (code, reason, n) -> made.set(n));
        // createNetwork may call back later, so the test waits rather than reading made at once.
        await(() -> made.get() != null);
        net = made.get();
        assertTrue(core.networkManager.setCurrentNetwork(net));
        // The gateway is built with the network's id and started with its default device set
        // before the LAN is opened.
        gateway = new LanGateway(GATEWAY, net.getSelfId()).withDefaultDevices().start();

        lan = LoopbackWifi.openHome(core.commLink, net, LAN);

        // Only the first onDetectInfo report is kept: compareAndSet from null ignores later ones.
        // If that first report is unmatched, the wait below times out.
        AtomicReference<Boolean> joined = new AtomicReference<>();
        core.commLink.connListeners.add(new CommNetworkDetectors.DetectorListener() {
            @Override public void onDeviceFound(CommNetworkDetectors.DeviceLowInfo info) {
                found.put(info.devId, info);
            }
            @Override public void onDetectInfo(CommNetworkDetectors.DetectInfo info, boolean matched) {
                joined.compareAndSet(null, matched);
            }
        });
        // The scan runs for 8000 ms. The wait expects one entry for the gateway plus one per
        // device it carries; for example, three devices give four entries.
        assertTrue(core.commLink.scan(8000L));
        await(() -> found.size() == 1 + gateway.devices().size());
        // Joining uses the gateway's own scan entry, and setup ends only once a matched detect
        // report arrives.
        assertTrue(LoopbackWifi.join(core.commLink, net, found.get(GATEWAY)));
        await(() -> Boolean.TRUE.equals(joined.get()));
    }

    @After public void tearDown() {
        // Both are opened again by every setUp, so each test closes them here, LAN first.
        lan.close();
        gateway.close();
    }

    /**
     * Returns the first gateway device of that kind, or fails the test with an AssertionError
     * naming the kind.
     */
    private LanGateway.Device standIn(LanGateway.Kind kind) {
        for (LanGateway.Device d : gateway.devices()) if (d.kind == kind) return d;
        throw new AssertionError(kind);
    }

    /** The found device of that kind added to the network; its actor. */
    private DeviceApi add(LanGateway.Kind kind) {
        // A device behind the gateway is found as a PeerDeviceLowInfo. Its reported type, id,
        // short id and role are copied into the new config so the network addresses it as it was
        // found.
        CommNetworkDetectors.PeerDeviceLowInfo info = (CommNetworkDetectors.PeerDeviceLowInfo) found.get(standIn(kind).id);
        DeviceTimers.Device conf = net.newDevice(info.repInfo.devType, kind.name(), null, null);
        conf.devId = info.devId;
        conf.shortId = info.reqRole.shortId;
        conf.role = info.getRole();
        // The actor exists only after joinDevice succeeds. It is cast to DeviceApi so actions can
        // be sent to it.
        assertTrue(net.joinDevice(conf, info, true));
        DeviceApi actor = (DeviceApi) net.getDeviceActor(conf.devId);
        assertNotNull(actor);
        return actor;
    }

    /**
     * Sends through the device's default path and waits for the callback. -1 means no result yet,
     * so any code of 0 or more ends the wait, and that code is returned.
     */
    private static int send(DeviceApi device, ActContext.Action action) throws InterruptedException {
        AtomicInteger result = new AtomicInteger(-1);
        device.sendDefault(action, new ProtocolCallback() {
            @Override public void onResult(int code) {
                result.set(code);
            }
        });
        await(() -> result.get() >= 0);
        return result.get();
    }

    @Test public void lightIsSwitchedOnDimmedAndColouredAndItsStateComesBack() throws Exception {
        DeviceApi light = add(LanGateway.Kind.LIGHT);
        LanGateway.Device lamp = standIn(LanGateway.Kind.LIGHT);
        assertEquals(0, send(light, new ActContext.PowerAction(true)));
        assertEquals(0, send(light, new ActContext.LevelAction(60)));
        // Program 0 with one node at red 255. The lamp keeps six rgbcw bytes, and the check below
        // expects red at index 1.
        RgbcwProgram red = new RgbcwProgram(0);
        red.nodes.add(new RgbcwProgram.RgbcwNode().setRgb(255, 0, 0));
        assertEquals(0, send(light, new ActContext.RGBCWContext(red)));

        assertTrue(lamp.on);
        assertEquals(60, lamp.level);
        assertArrayEquals(new byte[]{0, (byte) 255, 0, 0, 0, 0}, lamp.rgbcw);
        // onOff is read from the network's run status for the lamp, not from the lamp itself.
        assertTrue(net.getRunStatus(lamp.id).onOff);
        // the colour it reports is kept in its stored state and read back from there
        await(() -> net.getRunStatus(lamp.id).getItem("rgbcw") != null);
        // The red value is a signed byte, and & 0xFF turns -1 back into 255 for the comparison.
        assertEquals(255, ((RgbcwProgram) net.getRunStatus(lamp.id).getItem("rgbcw").getAll()).nodes.get(0).red & 0xFF);
    }

    @Test public void socketAndCurtainAreCommanded() throws Exception {
        assertEquals(0, send(add(LanGateway.Kind.SOCKET), new ActContext.PowerAction(true)));
        assertTrue(standIn(LanGateway.Kind.SOCKET).on);

        DeviceApi curtain = add(LanGateway.Kind.CURTAIN);
        // The curtain value sits in the top byte: 40L << 24 is 671088640, which the curtain must
        // record as position 40.
        assertEquals(0, send(curtain, new ActContext.ValueAction(ActContext.Command.Type.CommValue, 40L << 24)));
        assertEquals(40, standIn(LanGateway.Kind.CURTAIN).position);
        // Power off, given as byte 0, must bring the curtain back to position 0.
        assertEquals(0, send(curtain, new ActContext.PowerAction((byte) 0)));
        assertEquals(0, standIn(LanGateway.Kind.CURTAIN).position);
    }

    @Test public void doorSensorChangeReachesTheApp() throws Exception {
        BaseDevice sensor = (BaseDevice) add(LanGateway.Kind.DOOR_SENSOR);
        LanGateway.Device door = standIn(LanGateway.Kind.DOOR_SENSOR);
        sensor.fetchStatus(true);   // as the monitor screen looks at it
        // Each round sets the tag again, so a report made before fetchStatus took hold is
        // repeated. readLong returns -1 while no value is stored, which keeps the loop going.
        await(() -> {   // the sensor reports until the app has its tag
            gateway.setTag(door, 0x22, 1);
            return net.getProtocolMessage(door.id).readLong(0x22, -1L) == 1L;
        });
    }

    @Test public void irRemoteStoresItsCodeAndSendsAKey() throws Exception {
        BaseDevice remote = (BaseDevice) add(LanGateway.Kind.IR_BLASTER);
        // The code index goes into the device's real config, and sendIrKey reads it back from
        // there as the app would.
        remote.getConf().prop.put("irCodeIndex", 0);
        remote.sendIrKey(1, remote.getConf().getProp("irCodeIndex", -1), IrKey.POWER);
        // The frame is sent over the LAN, so the test waits until the blaster has recorded it.
        await(() -> !standIn(LanGateway.Kind.IR_BLASTER).irSent.isEmpty());
        byte[] row = IrCodes.Tables.getCodes(1)[0];
        int n = IrKey.POWER.ordinal() + 1;
        // Same byte layout as in IrRemoteTest: the row's first byte, the pair for key n, then four
        // zero bytes.
        assertArrayEquals(new byte[]{row[0], row[2 * n - 1], row[2 * n], 0, 0, 0, 0},
                standIn(LanGateway.Kind.IR_BLASTER).irSent.get(0));
    }
}
