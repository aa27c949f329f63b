/*
 * Walks the app's sim-style pages under Robolectric as a user would, and checks what the
 * LanGateway devices recorded or what the views show. Each test starts from the login page's "not
 * now" and ends on a control, settings or web page. The AppDriver is brought up once for the
 * class, while each test's own driver d is started by main() and closed after the test. main()
 * reaches the main page, opened() joins a LAN device and makes it a recent Target, open() scrolls
 * the recent list to its row and taps it, and onTab() and tab() switch tabs. Almost every check
 * first waits with AppDriver.until, because commands reach the devices asynchronously.
 */
package com.oe.platform.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.oe.platform.android.App;
import com.oe.platform.android.R;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.data.TargetRepository;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.fragment.BindTargetFragment;
import com.oe.platform.android.language.LanguageManager;
import com.oe.platform.android.styles.sim.AboutDeviceFragment;
import com.oe.platform.android.styles.sim.AirConditionerFragment;
import com.oe.platform.android.styles.sim.AboutFragment;
import com.oe.platform.android.styles.sim.CommonControlFragment;
import com.oe.platform.android.styles.sim.GatewayBindFragment;
import com.oe.platform.android.styles.sim.IrConfirmFragment;
import com.oe.platform.android.styles.sim.LanguageFragment;
import com.oe.platform.android.styles.sim.ModuleSettingFragment;
import com.oe.platform.android.styles.sim.RemoteConfigFragment;
import com.oe.platform.android.styles.sim.RemoteTypeFragment;
import com.oe.platform.android.styles.sim.ShopBrowserFragment;
import com.oe.platform.android.styles.sim.SimCommonInfoFragment;
import com.oe.platform.android.styles.sim.SimCurtainCorrectFragment;
import com.oe.platform.android.styles.sim.SimHomeStyle;
import com.oe.platform.android.styles.sim.SimInformationFragment;
import com.oe.platform.android.styles.sim.SimIrConfirmFragment;
import com.oe.platform.android.styles.sim.SimLoginFragment;
import com.oe.platform.android.styles.sim.SimMainFragment;
import com.oe.platform.android.styles.sim.SimPowerTestFragment;
import com.oe.platform.android.styles.sim.SimSystemMsgFragment;
import com.oe.platform.android.styles.sim.ThemeColorFragment;
import com.oe.platform.android.styles.sim.TvControlFragment;
import com.oe.platform.android.styles.sim.UniversalRemoteFragment;
import com.peldebex.widget.recycler.ItemDragCallback;
import com.ws.up.base.comm.CommNetworkDetectors;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.DeviceTimers.DeviceCatalog;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import standin.LanGateway;

/**
 * The sim style's device-control and settings jobs, each from the app's start: "not now"
 * on the login page, the main page, a target row (TargetBinder -> LightControlResolver) or a tab.
 * Commands go to the LAN gateway stand-in's devices, which keep what they were told.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w360dp-h640dp")
public class SimControlTest {
    /**
     * JUnit builds a new instance for every test method, so this driver holds only the running
     * test's activity.
     */
    private final AppDriver d = new AppDriver();

    /**
     * Runs once before any test of the class, with the argument 0 passed as is.
     */
    @BeforeClass public static void up() throws Exception {
        AppDriver.up(0);
    }

    /**
     * Runs once after the last test, pairing with up().
     */
    @AfterClass public static void down() {
        AppDriver.down();
    }

    /**
     * Runs after every test, passing or failing, so each test's driver is released before the next
     * one starts.
     */
    @After public void close() {
        d.close();
    }

    /** The sim main page after "not now" on the login page (the local account may still be in). */
    private View main() throws InterruptedException {
        // start() must come before home(), which needs the activity it opens.
        d.start();
        // Waits for the login page, taps its "not now" view, then waits for SimMainFragment and
        // returns that page's view.
        View main = d.home(SimLoginFragment.class, R.id.tv_not_now, SimMainFragment.class);
        // Callers such as open() cast the recent list without a null check, so this waits until
        // the page has inflated it.
        AppDriver.until(() -> main.findViewById(R.id.rv_recent) != null);
        // A simulated second of main-looper time runs the page's posted work, such as its list
        // loads, before any row is looked for.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return main;
    }

    /**
     * The home LAN's stand-in of that kind, joined to the place as a device of this type and used lately (a recent row),
     * opened from the main page on the page its row leads to.
     */
    private LanGateway.Device opened(LanGateway.Kind kind, int type, String name, Class<?> page) throws Exception {
        View main = main();
        // The LAN must be up before join(), so that the joined device has a LanGateway counterpart
        // for standIn() to return.
        d.lan();
        DeviceTimers.Device conf = d.join(kind, type, name);
        // Adding a Target is what puts the device among the recent rows that open() searches.
        TargetRepository.add(new Target(conf), null);
        AppDriver.online(conf.devId);              // it answers: its link is up
        open(main, name, page);
        // The returned device's fields (on, rgbcw, outlets, position, irSent) keep every command
        // the app sent, and tests read them directly.
        return d.standIn(kind);
    }

    /** A device record without a stand-in, used lately. */
    private static DeviceTimers.Device record(int type, String name) {
        // The device is never joined on the LAN and never marked online, so tests use it only for
        // names, lists and slot links.
        DeviceTimers.Device conf = AppDriver.net().findDevice(AppDriver.addDevice(type, name));
        TargetRepository.add(new Target(conf), null);
        return conf;
    }

    /** Taps the recent row of this name: the page LightControlResolver picks for it. */
    private void open(View main, String name, Class<?> page) throws InterruptedException {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rv_recent);
        // The adapter must exist and hold more than one item before the search starts.
        AppDriver.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        View row = null;
        // Only attached rows have child views, so the list is scrolled one position at a time and
        // searched after each step. The loop stops at the first match, and if no position shows
        // the name, the assertion fails with that name.
        for (int p = 0; row == null && p < list.getAdapter().getItemCount(); p++) {
            list.scrollToPosition(p);
            // The scroll takes effect only after a main-looper pass lays out the new children.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            row = rowOf(list, R.id.tv_device_name, name);
        }
        assertNotNull(name, row);
        row.performClick();
        d.await(page);
        // The extra second lets the opened page load its state before the caller clicks on it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Searches only the currently attached children, not adapter positions. It returns the first
     * child whose text view matches the name exactly; contentEquals compares the CharSequence
     * content, so styled text also matches, and rows lacking that view are skipped.
     */
    private static View rowOf(RecyclerView list, int textId, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(textId);
            if (t != null && name.contentEquals(t.getText())) return list.getChildAt(i);
        }
        return null;
    }

    /** The main page again, on this tab: the view with this id there. */
    private View onTab(int tab, int id) throws InterruptedException {
        View main = d.await(SimMainFragment.class).getView();
        // A tap made before the tab has a click listener would do nothing, so the wait comes
        // first.
        AppDriver.until(() -> main.findViewById(tab).hasOnClickListeners());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);   // the tab pages' lists load
        main.findViewById(tab).performClick();
        // isShown needs the view and all its ancestors to be visible, so the returned view is on
        // the tab now displayed, not on a hidden one.
        AppDriver.until(() -> main.findViewById(id) != null && main.findViewById(id).isShown());
        return main.findViewById(id);
    }

    /**
     * Moves the control page's ViewPager directly rather than tapping a tab title; half a second
     * of idling lets the pager settle on the page.
     */
    private void tab(int index) {
        ((ViewPager) d.find(R.id.vp_content)).setCurrentItem(index);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    @Test public void lightIsSwitchedColouredWhitenedDimmedAndPreset() throws Exception {
        LanGateway.Device lamp = opened(LanGateway.Kind.LIGHT, DeviceCatalog.LightType.lightRgbcw, "Lamp", CommonControlFragment.class);
        d.click(R.id.tv_on);
        AppDriver.until(() -> lamp.on);
        // Each assertion repeats the condition just waited for, so the test fails at this step if
        // the wait ended without it.
        assertTrue(lamp.on);
        d.click(R.id.tv_off);
        AppDriver.until(() -> !lamp.on);
        assertFalse(lamp.on);
        d.click(R.id.ll_switch_0);                 // the "dream" preset
        // The preset only has to light one of indices 1 to 3; the wheel check below shows that red
        // lights index 1 alone.
        AppDriver.until(() -> lamp.rgbcw[1] != 0 || lamp.rgbcw[2] != 0 || lamp.rgbcw[3] != 0);
        assertTrue(lamp.rgbcw[1] != 0 || lamp.rgbcw[2] != 0 || lamp.rgbcw[3] != 0);
        View wheel = d.find(R.id.lighting_picker);   // a drag on the colour wheel, lifted at its right edge: red
        // x is the wheel's full width and y its vertical middle. On a 300 by 300 wheel, the
        // gesture goes down at (150, 0), moves to (300, 75) and lifts at (300, 150).
        float x = wheel.getWidth(), y = wheel.getHeight() / 2f;
        // The arguments are downTime, eventTime, action, x, y and meta state; event times 0, 50
        // and 100 keep the gesture in order.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x / 2, 0, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x, y / 2, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.until(() -> lamp.rgbcw[1] != 0 && lamp.rgbcw[2] == 0 && lamp.rgbcw[3] == 0);
        assertTrue(lamp.rgbcw[1] != 0 && lamp.rgbcw[2] == 0 && lamp.rgbcw[3] == 0);
        d.click(R.id.ll_switch_2);                 // to cool/warm white
        assertTrue(d.find(R.id.ll_dimming).isShown());
        // Clearing every channel means the wait below cannot pass on the earlier red, so only the
        // warm value sent by the next lift can set index 5.
        java.util.Arrays.fill(lamp.rgbcw, (byte) 0);
        // A lone ACTION_UP with a later event time is enough here; the test expects the cool/warm
        // wheel to act on the lift.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 150, MotionEvent.ACTION_UP, x, y, 0));   // the cool/warm wheel's right edge: warm
        AppDriver.until(() -> lamp.rgbcw[5] != 0);
        // Warm lights index 5 and leaves the cool index 4 at zero.
        assertTrue(lamp.rgbcw[4] == 0 && lamp.rgbcw[5] != 0);
        d.click(R.id.ll_switch_0);                 // the night light preset
        AppDriver.until(() -> lamp.rgbcw[4] != 0 || lamp.rgbcw[5] != 0);
        assertTrue(lamp.rgbcw[4] != 0 || lamp.rgbcw[5] != 0);
        d.click(R.id.iv_minus);
        // The label is the brightness string followed by ": 99%", so one tap on minus lowers the
        // shown value by one percent from full. No wait is needed because the label is updated on
        // the page itself.
        assertEquals(d.activity.getString(R.string.brightness) + ": 99%", ((TextView) d.find(R.id.tv_brt)).getText().toString());
        // The lamp was last switched off by tv_off, and this test expects the title bar switch to
        // turn it back on.
        d.click(R.id.iv_switch);                   // the title bar's switch
        AppDriver.until(() -> lamp.on);
        assertTrue(lamp.on);
    }

    @Test public void socketSlotsAreSwitchedOneByOneAndAll() throws Exception {
        LanGateway.Device strip = opened(LanGateway.Kind.SOCKET, DeviceCatalog.PowerSocketType.powerStrip4, "Strip", CommonControlFragment.class);
        // The "all" row is visible for the four-outlet strip type.
        assertEquals(View.VISIBLE, d.find(R.id.llAll).getVisibility());
        d.click(R.id.slot_3);
        // Each slot maps to one bit of outlets, slot_n to bit n-1: slot_3 gives 1 << 2 = 4, with
        // the other outlets off.
        AppDriver.until(() -> strip.outlets == 4);
        assertEquals(4, strip.outlets);
        d.click(R.id.ivOn);
        // 0xf is the four low bits, so all four outlets are on; the assertion masks to those bits.
        AppDriver.until(() -> strip.outlets == 0xf);
        assertEquals(0xf, strip.outlets & 0xf);
        d.click(R.id.ivOff);
        AppDriver.until(() -> strip.outlets == 0);
        assertEquals(0, strip.outlets);
    }

    @Test public void plugOutletShowsTheStateATapLeaves() throws Exception {
        LanGateway.Device plug = opened(LanGateway.Kind.SOCKET, DeviceCatalog.PowerSocketType.plug, "Plug", CommonControlFragment.class);
        View outlet = d.find(R.id.slot_1);
        // The loop runs twice so that both directions, on to off and off to on, are checked
        // whatever the plug's starting state.
        for (int i = 0; i < 2; i++) {   // a tap asks for the opposite of what the outlet shows, and the outlet follows the plug
            // The expected state is read before the click, and the lambda captures it as an
            // effectively final local.
            boolean on = !outlet.isSelected();
            d.click(R.id.slot_1);
            AppDriver.until(() -> plug.on == on && outlet.isSelected() == on);
            assertTrue(plug.on == on && outlet.isSelected() == on);
        }
    }

    @Test public void curtainOpensClosesGoesToAPercentageAndIsCalibrated() throws Exception {
        LanGateway.Device curtain = opened(LanGateway.Kind.CURTAIN, DeviceCatalog.SmartHomeType.curtain, "Curtain", CommonControlFragment.class);
        d.click(R.id.iv_open);
        // Position 100 is fully open and 0 fully closed, as iv_open and iv_close drive it.
        AppDriver.until(() -> curtain.position == 100);
        assertEquals(100, curtain.position);
        d.click(R.id.tv_50);
        AppDriver.until(() -> curtain.position == 50);
        assertEquals(50, curtain.position);
        // The chosen percentage button stays selected after the move.
        assertTrue(d.find(R.id.tv_50).isSelected());
        d.click(R.id.iv_close);
        AppDriver.until(() -> curtain.position == 0);
        assertEquals(0, curtain.position);
        d.click(R.id.tv_correct);
        d.await(SimCurtainCorrectFragment.class);
        // The calibration page's open button drives the same device as the control page.
        d.click(R.id.ivOpen);
        AppDriver.until(() -> curtain.position == 100);
        assertEquals(100, curtain.position);
        // Finishing the calibration returns to the control page.
        d.click(R.id.tvFinish);
        d.await(CommonControlFragment.class);
    }

    @Test public void airQualityReadingsShow() throws Exception {
        LanGateway.Device air = opened(LanGateway.Kind.DOOR_SENSOR, DeviceCatalog.SensorType.pollutionDetector, "Air", CommonControlFragment.class);
        View page = d.activity.getTopFragment().getView();
        RecyclerView readings = (RecyclerView) page.findViewById(R.id.recycler);
        // The tag is set again on each check until a reading row appears, rather than only once
        // before the page may be reading.
        AppDriver.until(() -> {
            d.gateway.setTag(air, 0x29, 2);            // the pollution level: good
            return readings.getChildCount() > 0;
        });
        TextView level = (TextView) readings.getChildAt(0).findViewById(R.id.tvLevel);
        assertEquals(d.activity.getString(R.string.good), level.getText().toString());
        // A hidden error view shows the reading was loaded without failure.
        assertEquals(View.GONE, page.findViewById(R.id.tvError).getVisibility());
    }

    @Test public void doorSensorTriggerTargetsAreShownAndPicked() throws Exception {
        View main = main();
        d.lan();
        DeviceTimers.Device door = d.join(LanGateway.Kind.DOOR_SENSOR, DeviceCatalog.SensorType.doorSensor, "Door");
        TargetRepository.add(new Target(door), null);
        DeviceTimers.Device lamp = record(DeviceCatalog.LightType.lightRgbcw, "Hall light");
        // Slot key 1 is the sensor's second slot, which now holds the light's short id.
        d.standIn(LanGateway.Kind.DOOR_SENSOR).groups.put(1, lamp.shortId);   // the sensor's second slot drives the light
        AppDriver.online(door.devId);              // it answers; its slots are read then
        // The app reads the sensor's slots once the device is online, and the page is opened only
        // after slot 1's group map has arrived.
        AppDriver.until(() -> AppDriver.net().getGroupMap(door.devId, 1) != null);
        open(main, "Door", CommonControlFragment.class);
        // the light in the second slot; the empty first stays empty (not "All")
        AppDriver.until(() -> "Hall light".contentEquals(((TextView) d.find(R.id.tv_target1_name)).getText()));
        assertEquals("Hall light", ((TextView) d.find(R.id.tv_target1_name)).getText().toString());
        // An empty slot shows the not_bind text.
        assertEquals(d.activity.getString(R.string.not_bind), ((TextView) d.find(R.id.tv_target0_name)).getText().toString());
        d.click(R.id.rl_item0);
        d.await(BindTargetFragment.class);
        // Tapping the first slot opens the binding page with slot position 0 and the sensor's
        // short id as arguments.
        assertEquals(0, d.activity.getTopFragment().getArguments().getInt("position"));
        assertEquals(door.shortId, d.activity.getTopFragment().getArguments().getInt("shortId"));
    }

    @Test public void targetInfoAndAboutTheDevice() throws Exception {
        View main = main();
        DeviceTimers.Device desk = record(DeviceCatalog.LightType.lightRgbcw, "Desk");
        DeviceTimers.Device door = record(DeviceCatalog.SensorType.doorSensor, "Porch");
        // Links the Porch sensor's slot 0 to the Desk light, so Desk's info page lists Porch as a
        // device that drives it.
        AppDriver.net().updateGroupSlot(door.devId, 0, desk.shortId, 0);   // a sensor linked to the light
        open(main, "Desk", CommonControlFragment.class);
        ViewPager pager = (ViewPager) d.find(R.id.vp_content);
        // The pager's last page is the info page, as the next line checks by its title.
        tab(pager.getAdapter().getCount() - 1);
        assertEquals(d.activity.getString(R.string.info), pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString());
        View info = null;
        // The info list lives in a child fragment of the control page, so it is found among that
        // page's child fragments.
        for (android.support.v4.app.Fragment f : d.activity.getTopFragment().getChildFragmentManager().getFragments())
            if (f instanceof SimCommonInfoFragment) info = f.getView();
        RecyclerView rows = (RecyclerView) info.findViewById(R.id.recycler);
        // The row is not used: waiting for it to appear is the check itself.
        AppDriver.rowNamed(rows, R.id.tv_device_name, "Porch");
        d.click(R.id.iv_more);
        // The about entry sits in the dialog that the title bar's more button opens.
        AppDriver.inDialog(R.id.tv_about).performClick();
        View about = d.await(AboutDeviceFragment.class).getView();
        assertEquals("Desk", ((TextView) about.findViewById(R.id.tv_product_name)).getText().toString());
        // The type shown is DeviceCatalog.nameOf for the light's type id.
        assertEquals(DeviceCatalog.nameOf(DeviceCatalog.LightType.lightRgbcw),
                ((TextView) about.findViewById(R.id.tv_product_type)).getText().toString());
    }

    @Test public void gatewayIsBoundToThePhonesWifi() throws Exception {
        // Wi-Fi is enabled and given the SSID "Home" through Robolectric shadows before the app
        // starts, so the bind page can read it.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("Home");
        shadowOf(wifi).setConnectionInfo(home);
        View main = main();
        // the gateway stand-in, as found on the home LAN, joined to the place as its gateway
        AtomicReference<CommNetworkDetectors.PeerDeviceLowInfo> found = new AtomicReference<>();
        // The listener keeps the last peer whose reported type is the gateway type; the peer info
        // is needed later for its role and for joining.
        CommNetworkDetectors.DetectorListener seen = new CommNetworkDetectors.DetectorListener() {
            @Override public void onDeviceFound(CommNetworkDetectors.DeviceLowInfo info) {
                if (info instanceof CommNetworkDetectors.PeerDeviceLowInfo && ((CommNetworkDetectors.PeerDeviceLowInfo) info)
                        .repInfo.devType == DeviceCatalog.DeviceTypeIds.gateway) found.set((CommNetworkDetectors.PeerDeviceLowInfo) info);
            }
        };
        // The listener is attached only while d.lan() runs, so it sees the discovery made then,
        // and is removed before the test goes on.
        CoreData.getInstance().commLink.connListeners.add(seen);
        d.lan();
        CoreData.getInstance().commLink.connListeners.remove(seen);
        DeviceTimers.Device gateway = AppDriver.net().newDevice(DeviceCatalog.DeviceTypeIds.gateway, "Gateway", null, null);
        gateway.devId = found.get().devId;
        // Joined without peer info, the gateway has no role, so sends to it cannot go through yet.
        assertTrue(AppDriver.net().joinDevice(gateway, null, true));   // in the place, not reached yet (no role: nothing to send through)
        TargetRepository.add(new Target(gateway), null);
        open(main, "Gateway", GatewayBindFragment.class);
        // The current Wi-Fi label ends with ":" and the phone's SSID.
        assertTrue(((TextView) d.find(R.id.tv_phone_curr_wifi)).getText().toString().endsWith(":Home"));
        // no router yet: the password of the phone's Wi-Fi is asked; an empty one must be confirmed (no send)
        assertTrue(d.find(R.id.ll_password).isShown());
        d.click(R.id.tv_bind);
        assertNotNull(AppDriver.inDialog(android.R.id.message));
        assertEquals(d.activity.getString(R.string.confirm_empty_password),
                ((TextView) AppDriver.inDialog(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        // Running the main looper lets the dialog close before the password is typed.
        ShadowLooper.idleMainLooper();
        // with the password the phone's SSID and it are sent to the gateway: not reached, the send fails;
        // joined as found on the LAN, a new tap sends them and the gateway acks; the page polls for the link
        ((EditText) d.find(R.id.et_password)).setText("secret");
        d.click(R.id.tv_bind);
        AppDriver.until(() -> AppDriver.inDialog(R.id.tv_confirm) != null);   // "Sending to the gateway failed"
        assertNotNull(AppDriver.inDialog(R.id.tv_confirm));
        // Dismisses the failure dialog so that the next tap of bind reaches the page.
        AppDriver.inDialog(R.id.tv_confirm).performClick();
        // The role and the peer info from discovery are what let the gateway be reached.
        gateway.role = found.get().getRole();
        assertTrue(AppDriver.net().joinDevice(gateway, found.get(), true));
        // The wait holds until the device actor has a LAN address; only then is the next tap sent
        // to the gateway.
        AppDriver.until(() -> ((BaseDevice) AppDriver.net().getDeviceActor(gateway.devId)).getAddr() != null);   // reached on the LAN
        d.click(R.id.tv_bind);
        // The test waits for the password and then checks that both it and the SSID arrived.
        AppDriver.until(() -> d.gateway.wifiPassword != null);
        assertEquals("Home", d.gateway.wifiSsid);
        assertEquals("secret", d.gateway.wifiPassword);
        TextView message = (TextView) d.find(R.id.tv_message);
        // the gateway then reports that Wi-Fi in its device info: bound (and the delayed waiting text doesn't cover it);
        // the page polls every 5 s and each poll reads what the previous one's refresh brought, so a few polls are waited for
        for (int i = 0; i < 3; i++) AppDriver.until(() -> d.activity.getString(R.string.bind_success).contentEquals(message.getText()));
        // Three more simulated seconds run any delayed text update, and the assertion checks that
        // the page still reads bind_success afterwards.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(d.activity.getString(R.string.bind_success), message.getText().toString());
        // renamed from its menu: the page's title follows
        d.click(R.id.iv_more);
        // Renaming starts from the same more menu's edit-name entry.
        AppDriver.inDialog(R.id.tv_edit_name).performClick();
        ((EditText) AppDriver.inDialog(R.id.et_name)).setText("Hub");
        AppDriver.inDialog(R.id.tv_confirm).performClick();
        TextView title = (TextView) d.find(R.id.tv_title);
        AppDriver.until(() -> "Hub".contentEquals(title.getText()));
        // Running the main looper lets the layout pass that the new title requested finish before
        // isLayoutRequested is checked.
        ShadowLooper.idleMainLooper();
        assertEquals("Hub", title.getText().toString());
        assertFalse(title.isLayoutRequested());   // set on the main thread, it was laid out
    }

    @Test public void irRemoteIsAddedAsATvAndAnAirConditioner() throws Exception {
        LanGateway.Device blaster = opened(LanGateway.Kind.IR_BLASTER, DeviceCatalog.DeviceTypeIds.irRemote, "Blaster", UniversalRemoteFragment.class);
        addRemote(blaster, 0, IrConfirmFragment.class, "TV");            // the TV cell of the type grid
        View tv = d.await(TvControlFragment.class).getView();
        // The send count is taken before the tap, so only sends caused by the tap count.
        int sent = blaster.irSent.size();
        tv.findViewById(R.id.tvPower).performClick();
        AppDriver.until(() -> blaster.irSent.size() > sent);
        assertTrue(blaster.irSent.size() > sent);
        // Back from the TV page returns to the remote list, where the next remote is added.
        d.activity.onBackPressed();
        d.await(UniversalRemoteFragment.class);
        addRemote(blaster, 5, SimIrConfirmFragment.class, "Cooler");     // the air-conditioner cell
        View ac = d.await(AirConditionerFragment.class).getView();
        int before = blaster.irSent.size();
        ac.findViewById(R.id.ivPlus).performClick();
        AppDriver.until(() -> blaster.irSent.size() > before);
        assertTrue(blaster.irSent.size() > before);
    }

    /** Type, brand, code test and confirm on the remote pages; back on the remote list, the new remote's row. */
    private void addRemote(LanGateway.Device blaster, int typeCell, Class<?> confirm, String name) throws Exception {
        d.click(R.id.ivAdd);
        View types = d.await(RemoteTypeFragment.class).getView();
        // firstRow waits until the type grid has rows; the cell is then taken by child index, so
        // it must be among the attached children.
        AppDriver.firstRow(types, R.id.recycler);
        ((RecyclerView) types.findViewById(R.id.recycler)).getChildAt(typeCell).performClick();
        // Picking a type opens a dialog whose brand entry leads to the brand list.
        AppDriver.inDialog(R.id.tvBrand).performClick();
        View brands = d.await(RemoteConfigFragment.class).getView();
        RecyclerView list = (RecyclerView) brands.findViewById(R.id.recycler);
        AppDriver.rowNamed(list, android.R.id.text1, "Generic").performClick();
        d.await(SimPowerTestFragment.class);
        int sent = blaster.irSent.size();
        // The power button on the test page sends a code through the blaster, which the growth of
        // irSent shows.
        d.click(R.id.iv_power);                                            // the code test
        AppDriver.until(() -> blaster.irSent.size() > sent);
        assertTrue(blaster.irSent.size() > sent);
        d.click(R.id.tv_next);
        // The confirm page depends on the type, so the caller passes the page it expects.
        d.await(confirm);
        // Finishing asks for a name in a dialog, and confirming it saves the remote.
        d.click(R.id.tvFinish);
        ((EditText) AppDriver.inDialog(R.id.et_dialog_input)).setText(name);
        AppDriver.inDialog(R.id.btn_dialog_confirm).performClick();
        AppDriver.until(() -> d.activity.getTopFragment() instanceof UniversalRemoteFragment);
        View remotes = d.await(UniversalRemoteFragment.class).getView();
        RecyclerView rv = (RecyclerView) remotes.findViewById(R.id.rvRemote);
        // Tapping the new remote's row opens its control page, which the caller waits for.
        AppDriver.rowNamed(rv, R.id.tvName, name).performClick();
    }

    @Test public void settingsLanguageThemeHomeStyleModulesAndAbout() throws Exception {
        main();
        onTab(R.id.ll3, R.id.ll_language).performClick();   // the settings tab
        View lang = d.await(LanguageFragment.class).getView();
        // The current language index is saved, and the first row with a different name is then
        // tapped.
        int before = LanguageManager.getCurrentLanguage();
        RecyclerView langs = (RecyclerView) lang.findViewById(R.id.rv_lang);
        AppDriver.firstRow(lang, R.id.rv_lang);
        for (int i = 0; i < langs.getChildCount(); i++) {
            if (((TextView) langs.getChildAt(i).findViewById(R.id.tv_lang)).getText().toString()
                    .equals(LanguageManager.languages.get(before).name)) continue;
            langs.getChildAt(i).performClick();
            break;
        }
        d.click(R.id.iv_back);
        // Leaving the page asks for confirmation, and confirming applies the new language.
        AppDriver.confirmDialog();
        assertFalse(before == LanguageManager.getCurrentLanguage());
        d.await(SimMainFragment.class);

        onTab(R.id.ll3, R.id.ll_theme_color).performClick();
        View theme = d.await(ThemeColorFragment.class).getView();
        theme.findViewById(R.id.ll_black).performClick();
        // The choice of white must survive the tap on black before it, which is checked after
        // reopening the page.
        theme.findViewById(R.id.ll_white).performClick();   // white after black: shown again below
        // Waits until the colour list has rows; the row returned is not used.
        View colour = AppDriver.firstRow(theme, R.id.rv_theme_color);
        int old = AppConfig.getThemeColor();
        ((RecyclerView) theme.findViewById(R.id.rv_theme_color)).getChildAt(1).performClick();
        d.await(SimMainFragment.class);
        // The second swatch was tapped, which returns to the main page and changes the saved theme
        // colour.
        assertFalse(old == AppConfig.getThemeColor());
        onTab(R.id.ll3, R.id.ll_theme_color).performClick();
        assertEquals(View.VISIBLE, d.await(ThemeColorFragment.class).getView().findViewById(R.id.iv_select_white).getVisibility());
        d.click(R.id.iv_back);
        d.await(SimMainFragment.class);

        onTab(R.id.ll3, R.id.ll_style).performClick();
        d.await(SimHomeStyle.class);
        d.click(R.id.ll_block);
        d.await(SimMainFragment.class);
        // Tapping the block layout stores home style 1 and goes back to the main page.
        assertEquals(1, AppConfig.getHomeStyle());

        onTab(R.id.ll3, R.id.ll_module).performClick();
        View modules = d.await(ModuleSettingFragment.class).getView();
        AppDriver.firstRow(modules, R.id.rv_modules);
        ((ItemDragCallback.ItemMoveListener) ((RecyclerView) modules.findViewById(R.id.rv_modules)).getAdapter()).onItemMove(3, 0);
        ((ItemDragCallback.OnDragListener) d.activity.getTopFragment()).saveConfig();   // the drop
        assertEquals("setting", AppConfig.getModules().get(0));
        d.click(R.id.iv_back);
        View again = d.await(SimMainFragment.class).getView();
        // The main page's first tab label follows the saved module order, so it now reads
        // settings.
        AppDriver.until(() -> d.activity.getString(R.string.settings).contentEquals(((TextView) again.findViewById(R.id.tv0)).getText()));
        assertEquals(d.activity.getString(R.string.settings), ((TextView) again.findViewById(R.id.tv0)).getText().toString());

        // With settings moved to the front, the first tab ll0 now leads to the settings content,
        // where ll_about is found.
        onTab(R.id.ll0, R.id.ll_about).performClick();
        d.await(AboutFragment.class);
    }

    /** The page a web job opens: the URL its WebView was asked to load. */
    private String loadedUrl() throws InterruptedException {
        d.await(ShopBrowserFragment.class);
        AppDriver.until(() -> findWeb(d.activity.getTopFragment().getView()) != null);
        // The shadow WebView reports the last URL passed to loadUrl.
        return shadowOf(findWeb(d.activity.getTopFragment().getView())).getLastLoadedUrl();
    }

    /**
     * Searches depth first in child order and returns the first WebView found, or null if there is
     * none.
     */
    private static WebView findWeb(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWeb(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    @Test public void systemMessagesInformationAndStoreOpenTheirPages() throws Exception {
        main();
        onTab(R.id.ll4, R.id.ll_system_news).performClick();   // more
        View news = d.await(SimSystemMsgFragment.class).getView();
        // The first system message row opens the forum page in the web view.
        AppDriver.firstRow(news, R.id.rv_user).performClick();
        assertEquals("http://bbs.homeforum.example/forum.php?forumlist=1", loadedUrl());
        d.activity.onBackPressed();
        d.await(SimSystemMsgFragment.class);
        // A second back leaves the message list for the main page, where the next onTab call waits
        // for it.
        d.activity.onBackPressed();

        rowNamed((RecyclerView) onTab(R.id.ll4, R.id.rv_fun), R.id.tv_fun, d.activity.getString(R.string.information)).performClick();
        View info = d.await(SimInformationFragment.class).getView();
        // Waits until the site list has rows; the row returned is not used.
        View site = AppDriver.firstRow(info, R.id.recycler);
        RecyclerView sites = (RecyclerView) info.findViewById(R.id.recycler);
        View first = null;
        // Rows without an icon view are skipped, and the first row that has one is tapped.
        for (int i = 0; i < sites.getChildCount() && first == null; i++)
            if (sites.getChildAt(i).findViewById(R.id.iv_icon) != null) first = sites.getChildAt(i);
        first.performClick();
        // Only the scheme of the site's address is checked.
        assertTrue(loadedUrl().startsWith("http"));
        d.activity.onBackPressed();
        d.await(SimInformationFragment.class);
        d.activity.onBackPressed();

        rowNamed((RecyclerView) onTab(R.id.ll4, R.id.rv_fun), R.id.tv_fun, d.activity.getString(R.string.store)).performClick();
        // The store entry opens the shop page in the same web view.
        assertEquals("http://shop.m.taobao.com/shop/shop_index.htm?shop_id=000000000", loadedUrl());
    }

    /** The row of a list showing this name, once it does, the list scrolled to its end meanwhile. */
    private static View rowNamed(RecyclerView list, int textId, String name) throws InterruptedException {
        // The adapter may still be growing, so every check scrolls to its current last item before
        // searching the attached rows again.
        AppDriver.until(() -> {
            if (list.getAdapter() != null) list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return rowOf(list, textId, name) != null;
        });
        View row = rowOf(list, textId, name);
        assertNotNull(name, row);
        return row;
    }
}
