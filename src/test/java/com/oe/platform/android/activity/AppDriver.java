package com.oe.platform.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.oe.platform.android.config.AppConfig;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.GlobalNetwork;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.ws.up.base.comm.CommNetworkDetectors;
import com.ws.up.base.comm.LanComm;
import com.ws.up.frame.UniId;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import standin.LanGateway;
import standin.LoopbackWifi;
import java.util.function.BooleanSupplier;

/** Drives the app from its launcher for the style tests: StartTest's stand-ins, a style, and the user's taps. */
public class AppDriver {
    private ActivityController<MainActivity> app;
    public MainActivity activity;

    /** StartTest's stand-ins, and the style (0 sim, 1 green, 2 blue, 3 simplicity). */
    public static void up(int style) throws Exception {
        StartTest.standIns();
        // the local place's UAK (a setting; the home LAN needs it): 16 test bytes
        System.setProperty("ws.local.uak1.key", "AAECAwQFBgcICQoLDA0ODw==");
        System.setProperty(AppConfig.STYLE_PROPERTY, String.valueOf(style));
    }

    public static void down() {
        StartTest.stop();
        System.clearProperty(AppConfig.STYLE_PROPERTY);
        System.clearProperty("ws.local.uak1.key");
    }

    /** The launcher activity, once App has brought the core to state 3. */
    public MainActivity start() throws InterruptedException {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        until(() -> CoreData.getInstance().getState() == 3);
        return activity;
    }

    /** The app sent to the background and brought back, its pages kept. */
    public void leaveAndReturn() {
        app.pause().stop().restart().start().resume();
    }

    /** The pages of one test leave with its activity (they hold app-wide listeners). */
    public void close() {
        if (app != null) app.pause().stop().destroy();
        app = null;
        if (detector != null) CoreData.getInstance().commLink.connListeners.remove(detector);
        if (lan != null) lan.close();
        if (gateway != null) {   // its devices leave the place, whose next test's stand-in gives them the same short ids
            GlobalNetwork net = net();
            if (net != null) for (DeviceTimers.Device x : net.getDevices())
                if (x.devId.equals(gatewayId) || gateway.device(x.devId) != null) net.removeDevice(x.devId);
            gateway.close();
        }
        detector = null;
        lan = null;
        gateway = null;
    }

    // The home LAN, with the place UAK that up() sets: one of its own for each driver (each test), with
    // new LAN and gateway ids and so new ids for the stand-in's devices, since the core keeps the LANs
    // it opened, and a device's actor its route, for a while after a test.
    private static int homes;
    private final UniId lanId = new UniId.ShrunkUniId(0x0100000000000779L + (++homes << 12)).toUniId();
    private final UniId gatewayId = new UniId.ShrunkUniId(0x0100000000000903L + (homes << 12)).toUniId();
    private final Map<UniId, CommNetworkDetectors.DeviceLowInfo> found = new ConcurrentHashMap<>();
    private CommNetworkDetectors.DetectorListener detector;
    private LanComm lan;
    public LanGateway gateway;

    /** The gateway stand-in and its devices on the home LAN, found, and the gateway joined to the current place. */
    public void lan() throws Exception {
        CoreData core = CoreData.getInstance();
        GlobalNetwork net = net();
        System.setProperty("ws.lan.peer.port", "" + LoopbackWifi.freePort());
        gateway = new LanGateway(gatewayId, net.getSelfId()).withDefaultDevices().start();
        lan = LoopbackWifi.openHome(core.commLink, net, lanId);
        AtomicReference<Boolean> joined = new AtomicReference<>();
        detector = new CommNetworkDetectors.DetectorListener() {
            @Override public void onDeviceFound(CommNetworkDetectors.DeviceLowInfo info) {
                found.put(info.devId, info);
            }
            @Override public void onDetectInfo(CommNetworkDetectors.DetectInfo info, boolean matched) {
                joined.compareAndSet(null, matched);
            }
        };
        core.commLink.connListeners.add(detector);
        assertTrue(core.commLink.scan(8000L));
        until(() -> found.size() == 1 + gateway.devices().size());
        assertTrue(LoopbackWifi.join(core.commLink, net, found.get(gatewayId)));
        until(() -> Boolean.TRUE.equals(joined.get()));
        lan.stopScan();   // done, so that a page's own scan starts afresh (a running scan is not restarted)
    }

    public LanGateway.Device standIn(LanGateway.Kind kind) {
        for (LanGateway.Device s : gateway.devices()) if (s.kind == kind) return s;
        throw new AssertionError(kind);
    }

    /** The found stand-in of that kind joined to the place as a device of this type. */
    public DeviceTimers.Device join(LanGateway.Kind kind, int type, String name) {
        CommNetworkDetectors.PeerDeviceLowInfo info = (CommNetworkDetectors.PeerDeviceLowInfo) found.get(standIn(kind).id);
        DeviceTimers.Device conf = net().newDevice(type, name, null, null);
        conf.devId = info.devId;
        conf.shortId = info.reqRole.shortId;
        conf.role = info.getRole();
        assertTrue(net().joinDevice(conf, info, true));
        return conf;
    }

    /** Runs the main looper until done, or 20 s pass (a loaded CI machine needed more than 10). */
    public static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    /** The top page once it is of this class. */
    public Fragment await(Class<?> page) throws InterruptedException {
        until(() -> page.isInstance(activity.getTopFragment()));
        assertEquals(page, activity.getTopFragment().getClass());
        return activity.getTopFragment();
    }

    /** The style's main page, once the app shows it or its login page (skipped with the tap on skip). */
    public View home(Class<?> login, int skip, Class<?> main) throws InterruptedException {
        until(() -> login.isInstance(activity.getTopFragment()) || main.isInstance(activity.getTopFragment()));
        if (login.isInstance(activity.getTopFragment())) click(skip);
        return await(main).getView();
    }

    /** The top page's view with this id. */
    public View find(int id) {
        return activity.getTopFragment().getView().findViewById(id);
    }

    public void click(int id) {
        find(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The latest dialog's view with this id. */
    public static View inDialog(int id) {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** The first row of a list on the page once it has one. */
    public static View firstRow(View page, int listId) throws InterruptedException {
        RecyclerView list = (RecyclerView) page.findViewById(listId);
        until(() -> list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    /** The row of a list showing this name (in the view with that id), once it does. */
    public static View rowNamed(RecyclerView list, int nameId, String name) throws InterruptedException {
        View[] row = new View[1];
        until(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(nameId);
                if (t != null && name.equals(t.getText().toString())) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });
        assertNotNull(name, row[0]);
        return row[0];
    }

    /** The account server stand-in (its captchas and sent codes). */
    public static standin.AccountServer account() {
        return StartTest.account;
    }

    public static GlobalNetwork net() {
        return CoreData.getInstance().networks.getCurrent();
    }

    /** The place's device asked for its state until it has answered (it is online then, as the device lists want it). */
    public static void online(UniId id) throws InterruptedException {
        BooleanSupplier answered = () -> net().listOnlineDevices().stream().anyMatch(x -> x.devId.equals(id));
        for (int i = 0; i < 2; i++) until(() -> {
            ((BaseDevice) net().getDeviceActor(id)).fetchStatus(true);
            return answered.getAsBoolean();
        });
        assertTrue(answered.getAsBoolean());
    }

    /** A device record in the current place: its short id. */
    public static int addDevice(int type, String name) {
        DeviceTimers.Device d = net().newDevice(type, name, null, null);
        assertTrue(net().joinDevice(d, null, true));
        return d.shortId;
    }
}
