package com.oe.platform.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.oe.platform.android.App;
import com.oe.platform.android.R;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.data.RecentStore;
import com.oe.platform.android.styles.simplicity.fragment.RegisterStyleFragment;
import com.oe.platform.android.styles.simplicity.fragment.SendMessageFragment;
import com.oe.platform.android.styles.simplicity.fragment.SimAboutDevice;
import com.oe.platform.android.styles.simplicity.fragment.SimAccDetail;
import com.oe.platform.android.styles.simplicity.fragment.SimConfirmFragment;
import com.oe.platform.android.styles.simplicity.fragment.SimGroupEditFragment;
import com.oe.platform.android.styles.simplicity.fragment.SimHomeStyle;
import com.oe.platform.android.styles.simplicity.fragment.SimLightControl;
import com.oe.platform.android.styles.simplicity.fragment.SimLoginFragment;
import com.oe.platform.android.styles.simplicity.fragment.SimMain;
import com.oe.platform.android.styles.simplicity.fragment.SimPlaceFragment;
import com.oe.platform.android.styles.simplicity.fragment.SimStyle;
import com.oe.platform.android.styles.simplicity.fragment.SimThemeColorPic;
import com.oe.platform.android.styles.simplicity.fragment.SimpleAddDeviceFragment;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.widget.PickerView;
import com.ws.api.Account;
import com.ws.up.frame.network.DeviceTimers;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import standin.LanGateway;

/** The simplicity style's jobs (style setting 3), each from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w360dp-h640dp")
public class SimplicityStyleTest {
    private static final int LIGHT = DeviceTimers.DeviceCatalog.LightType.lightRgbcw;
    /**
     * One driver per test instance; JUnit makes a new instance for each test, and close() releases
     * it afterwards.
     */
    private final AppDriver d = new AppDriver();

    @BeforeClass public static void up() throws Exception {
        AppDriver.up(3);
    }

    @AfterClass public static void down() {
        AppDriver.down();
    }

    @After public void close() {
        // Ends the app after every test, so the next main() starts it from the launcher again.
        d.close();
    }

    /** The main page after a local login (the account may still be in from an earlier test). */
    private View main() throws InterruptedException {
        d.start();
        // Logs in with the temporary local-login button and waits for the main page. An earlier
        // test can leave the account logged in, which is why the call names both the login page
        // and the main page.
        return d.home(SimLoginFragment.class, R.id.btn_login_temp, SimMain.class);
    }

    /** A main tab (ll_recent, ll_device, ll_group, ll_setting) once its page is shown. */
    private View tab(int tab) throws InterruptedException {
        View main = d.await(SimMain.class).getView();
        // Clicks the tab on the main page's own view, not through the driver, so the returned view
        // is the one whose lists the caller then searches.
        main.findViewById(tab).performClick();
        // One second of main-looper time lets the tab's page load its list before the caller reads
        // rows.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return main;
    }

    /** The top bar's "+" (its right button). */
    private void plus() {
        ((ViewGroup) d.find(R.id.topbar)).getChildAt(2).performClick();
        // Running the looper once opens the "+" dialog, so a following inDialog lookup finds its
        // entries.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The main page with the LAN gateway stand-in's light joined to the place and answering (the
     * device list shows online devices, read when the main page's tabs load).
     */
    private View withLamp(String name) throws Exception {
        // Every lamp test starts from a logged-in main page.
        main();
        d.lan();
        // The short id of the newly joined light is kept in the lamp field; the lambdas and
        // assertions of the calling test read it later.
        lamp = d.join(LanGateway.Kind.LIGHT, LIGHT, name).shortId;
        light = d.standIn(LanGateway.Kind.LIGHT);
        // The light is marked on first so the off command below can be seen arriving; the wait
        // then proves both that it answers and that it is listed online.
        light.on = true;
        NetworkDialogs.setPower(lamp, false);
        AppDriver.until(() -> !light.on && AppDriver.net().listOnlineDevices().contains(AppDriver.net().findDevice(lamp)));
        // Adding the lamp to the recent store puts it in the recent tab once the tabs reload.
        RecentStore.add(lamp);
        // a page opened over the main page and left again: the main page's tabs load again
        d.find(R.id.ll_recent).performLongClick();
        d.await(SimStyle.class);
        d.activity.onBackPressed();
        return d.await(SimMain.class).getView();
    }

    /**
     * Set by withLamp and read by the lambdas of the lamp tests; a test that never calls withLamp
     * must not touch it.
     */
    private LanGateway.Device light;
    private int lamp;

    /** The row of a list whose name view shows this text. */
    private static View row(View page, int listId, int nameId, String name) throws InterruptedException {
        // The row is matched on the text of its name view inside the given list, so renamed items
        // are looked up by their new name.
        return AppDriver.rowNamed((RecyclerView) page.findViewById(listId), nameId, name);
    }

    @Test public void registerLogInAccountAndLogout() throws Exception {
        main();
        tab(R.id.ll_setting);
        d.click(R.id.ll_account);
        d.await(SimLoginFragment.class);
        d.click(R.id.tv_register);
        d.await(RegisterStyleFragment.class);
        d.click(R.id.btn_captcha);
        AppDriver.until(() -> AppDriver.account().captcha(Account.getTermId()) != null);
        String phone = "13800000001";
        ((EditText) d.find(R.id.et_account)).setText(phone);
        ((EditText) d.find(R.id.et_password)).setText("secret1");
        ((EditText) d.find(R.id.et_confirm_password)).setText("secret1");
        ((EditText) d.find(R.id.et_captcha)).setText(AppDriver.account().captcha(Account.getTermId()));
        d.click(R.id.btn_register);
        // The account stores the phone with the country-code prefix, so "13800000001" becomes
        // "+86-13800000001"; both the sent code and the later asserts use this form.
        String user = "+86-" + phone;
        // Registering sends a code to that user and opens a dialog with a code field; both must
        // exist before the code can be typed.
        AppDriver.until(() -> AppDriver.account().sentCode(user) != null && AppDriver.inDialog(R.id.et_code) != null);
        ((EditText) AppDriver.inDialog(R.id.et_code)).setText(AppDriver.account().sentCode(user));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.await(SimLoginFragment.class);

        ((EditText) d.find(R.id.et_account)).setText(phone);
        ((EditText) d.find(R.id.et_password)).setText("secret1");
        d.click(R.id.btn_login);
        d.await(SimMain.class);
        // Logging in again with the new password sets the prefixed name on the account singleton.
        assertEquals(user, Account.getInstance().userName);
        tab(R.id.ll_setting);
        d.click(R.id.ll_account);
        d.await(SimAccDetail.class);
        assertEquals(user, ((TextView) d.find(R.id.tv_account)).getText().toString());
        d.click(R.id.tv_logout);
        // Logging out asks for confirmation; the login page only returns once the dialog is
        // accepted.
        AppDriver.confirmDialog();
        d.await(SimLoginFragment.class);
        assertFalse(Account.getInstance().isLoggedIn());
    }

    @Test public void placeIsCreatedAndUsed() throws Exception {
        main();
        tab(R.id.ll_setting);
        d.click(R.id.ll_place);
        View page = d.await(SimPlaceFragment.class).getView();
        // The add button opens a name dialog; its confirm creates the place, which then appears as
        // a row of the place list.
        d.click(R.id.add);
        ((EditText) AppDriver.inDialog(R.id.edit)).setText("Cabin");
        AppDriver.inDialog(R.id.confirm).performClick();
        row(page, R.id.rv_place, R.id.name, "Cabin").performClick();
        // Clicking the place row opens a dialog whose "use" entry makes it the current network, so
        // the network name turns to "Cabin".
        AppDriver.inDialog(R.id.use).performClick();
        assertEquals("Cabin", AppDriver.net().getNetworkName());
    }

    @Test public void themeColourIsPicked() throws Exception {
        main();
        tab(R.id.ll_setting);
        d.click(R.id.ll_theme_color);
        View page = d.await(SimThemeColorPic.class).getView();
        RecyclerView colours = (RecyclerView) page.findViewById(R.id.rv_theme_color);
        // The colour list fills asynchronously; the wait needs at least two children because the
        // second colour is clicked.
        AppDriver.until(() -> colours.getChildCount() > 1);
        colours.getChildAt(1).performClick();
        d.await(SimMain.class);
        // The second entry of the colour list is expected to be cyan, and picking it stores that
        // colour as the theme colour and returns to the main page.
        assertEquals(d.activity.getResources().getColor(R.color.cyan), AppConfig.getThemeColor());
    }

    @Test public void homeStyleAndViewModeSwitchListAndGrid() throws Exception {
        main();
        tab(R.id.ll_setting);
        d.click(R.id.ll_style);
        d.await(SimHomeStyle.class);
        // Picking the block style returns to the main page; closing and restarting the app then
        // checks that the choice is kept.
        d.click(R.id.ll_block);
        d.await(SimMain.class);
        d.close();
        main();
        View main = tab(R.id.ll_device);
        // In block style the device list uses a grid layout, and its rows carry a title view.
        assertTrue(((RecyclerView) main.findViewById(R.id.rv_device)).getLayoutManager() instanceof GridLayoutManager);
        assertNotNull(AppDriver.firstRow(main, R.id.rv_device).findViewById(R.id.title));
        tab(R.id.ll_recent);
        // A long click on the recent tab is the second way into the style page; the list choice
        // there sets home style 0.
        main.findViewById(R.id.ll_recent).performLongClick();
        ShadowLooper.idleMainLooper();
        d.await(SimStyle.class);
        d.click(R.id.ll_list);
        d.await(SimMain.class);
        assertEquals(0, AppConfig.getHomeStyle());
    }

    @Test public void plusAddsNetworkGroupOrDevice() throws Exception {
        main();
        // Each round opens the "+" dialog again, because picking an entry closes it.
        plus();
        AppDriver.inDialog(R.id.add_network).performClick();
        d.await(SimPlaceFragment.class);
        // The place and add-device pages are only checked for opening; back returns to the main
        // page before the next round.
        d.activity.onBackPressed();
        d.await(SimMain.class);
        plus();
        AppDriver.inDialog(R.id.add_device).performClick();
        d.await(SimpleAddDeviceFragment.class);
        d.activity.onBackPressed();
        d.await(SimMain.class);
        plus();
        AppDriver.inDialog(R.id.add_group).performClick();
        ((EditText) AppDriver.inDialog(R.id.et_dialog_input)).setText("Porch");
        AppDriver.inDialog(R.id.btn_dialog_confirm).performClick();
        d.await(SimGroupEditFragment.class);
        // The group edit page receives the new group's short id in its arguments; the group found
        // under that id carries the typed name.
        assertEquals("Porch", AppDriver.net().findGroup(d.activity.getTopFragment().getArguments().getInt("shortId")).name);
    }

    @Test public void recentAndDeviceListOnOffRenameAboutHexAndDelete() throws Exception {
        View main = withLamp("Hall lamp");
        View recent = row(main, R.id.rv_recent, R.id.tv_device_name, "Hall lamp");
        // Clicking "on" in the recent row colours that button with the theme colour straight away;
        // the light's state is then awaited separately.
        recent.findViewById(R.id.on).performClick();
        assertEquals(AppConfig.getThemeColor(), ((TextView) recent.findViewById(R.id.on)).getCurrentTextColor());
        AppDriver.until(() -> light.on);
        assertTrue(light.on);

        tab(R.id.ll_device);
        View device = row(main, R.id.rv_device, R.id.tv_device_name, "Hall lamp");
        // The same lamp in the device tab switches it off again, with the "off" button now in the
        // theme colour.
        device.findViewById(R.id.off).performClick();
        assertEquals(AppConfig.getThemeColor(), ((TextView) device.findViewById(R.id.off)).getCurrentTextColor());
        AppDriver.until(() -> !light.on);
        assertFalse(light.on);

        // A long click on a device row opens its menu dialog; every later step reopens it on the
        // row found by the current name.
        device.performLongClick();
        AppDriver.inDialog(R.id.rl_modify_name).performClick();
        d.await(SimConfirmFragment.class);
        ((EditText) d.find(R.id.et_new_name)).setText("Desk");
        d.click(R.id.iv_confirm);
        // The rename reaches the network model asynchronously, so the test waits for the model's
        // name to change before asserting.
        AppDriver.until(() -> "Desk".equals(AppDriver.net().findDevice(lamp).name));
        assertEquals("Desk", AppDriver.net().findDevice(lamp).name);
        d.await(SimMain.class);

        // The row is looked up again by its new name; older row views may have been rebound.
        row(d.await(SimMain.class).getView(), R.id.rv_device, R.id.tv_device_name, "Desk").performLongClick();
        AppDriver.inDialog(R.id.rl_about).performClick();
        d.await(SimAboutDevice.class);
        assertEquals("Desk", ((TextView) d.find(R.id.tv_product_name)).getText().toString());
        d.activity.onBackPressed();
        d.await(SimMain.class);

        row(d.await(SimMain.class).getView(), R.id.rv_device, R.id.tv_device_name, "Desk").performLongClick();
        // A long click on the about entry, instead of a click, opens the send-message page.
        AppDriver.inDialog(R.id.rl_about).performLongClick();
        d.await(SendMessageFragment.class);
        d.click(R.id.btn_send_fast);
        // Sending fast with an empty message field raises this toast; then a text is typed and
        // sent normally before going back.
        assertEquals("输入为空!", ShadowToast.getTextOfLatestToast());
        ((EditText) d.find(R.id.et_message)).setText("a5f");
        d.click(R.id.btn_send_normal);
        d.activity.onBackPressed();
        d.await(SimMain.class);

        row(d.await(SimMain.class).getView(), R.id.rv_device, R.id.tv_device_name, "Desk").performLongClick();
        AppDriver.inDialog(R.id.rl_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.until(() -> AppDriver.net().findDevice(lamp) == null);
        assertNull(AppDriver.net().findDevice(lamp));
    }

    @Test public void groupIsEditedAndDeleted() throws Exception {
        withLamp("Group lamp");
        // With the group tab shown, "+" opens the group name dialog directly, with no entry to
        // pick first.
        tab(R.id.ll_group);
        plus();
        ((EditText) AppDriver.inDialog(R.id.et_dialog_input)).setText("Hall");
        AppDriver.inDialog(R.id.btn_dialog_confirm).performClick();
        d.await(SimGroupEditFragment.class);
        // The new group's short id comes from the edit page's arguments; the later lookups use
        // this id because the name changes.
        int hall = d.activity.getTopFragment().getArguments().getInt("shortId");
        d.activity.onBackPressed();
        d.await(SimMain.class);

        row(d.await(SimMain.class).getView(), R.id.rv_group, R.id.tv_device_name, "Hall").performLongClick();
        AppDriver.inDialog(R.id.edit).performClick();
        View page = d.await(SimGroupEditFragment.class).getView();
        // The lamp joined by withLamp is listed on the group's edit page.
        assertNotNull(row(page, R.id.rv_device, R.id.tv_name, "Group lamp"));
        ((EditText) d.find(R.id.name)).setText("Hall 2");
        d.click(R.id.confirm);
        d.await(SimMain.class);
        // The rename reaches the model asynchronously, so the test waits before asserting.
        AppDriver.until(() -> "Hall 2".equals(AppDriver.net().findGroup(hall).name));
        assertEquals("Hall 2", AppDriver.net().findGroup(hall).name);

        row(d.await(SimMain.class).getView(), R.id.rv_group, R.id.tv_device_name, "Hall 2").performLongClick();
        // The force-delete entry of the group menu removes the group without a further dialog in
        // this test.
        AppDriver.inDialog(R.id.force_del).performClick();
        AppDriver.until(() -> AppDriver.net().findGroup(hall) == null);
        assertNull(AppDriver.net().findGroup(hall));
    }

    /** The light's control page, opened from its recent row. */
    private View control(String name) throws Exception {
        View main = withLamp(name);
        // Clicking the lamp's recent row opens its control page; one second of looper time then
        // lets the page set itself up before its views are read.
        row(main, R.id.rv_recent, R.id.tv_device_name, name).performClick();
        View page = d.await(SimLightControl.class).getView();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return page;
    }

    @Test public void lightColourModeScenesAndMusicTarget() throws Exception {
        View page = control("Colour lamp");
        assertEquals("Colour lamp", ((TextView) page.findViewById(R.id.title)).getText().toString());
        // Opening the control page makes this lamp the music player's target.
        assertEquals(lamp, com.oe.platform.android.data.MusicPlayer.getTargetShortId());
        View mode = page.findViewById(R.id.switch_mode);
        assertEquals(View.VISIBLE, mode.getVisibility());
        mode.performClick();
        assertTrue(mode.isSelected());
        // After the mode switch is clicked it is selected and the lighting picker reports mode 3.
        assertEquals(3, ((com.oe.platform.android.widget.LightingPicker) page.findViewById(R.id.lighting_picker)).getMode());
        page.findViewById(R.id.scene).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, page.findViewById(R.id.select_scene).getVisibility());
        // All channel values are zeroed first, so any nonzero value at index 4 or 5 can only come
        // from the scene command.
        java.util.Arrays.fill(light.rgbcw, (byte) 0);
        AppDriver.firstRow(page, R.id.rv_scene).performClick();   // "read": warm white
        AppDriver.until(() -> light.rgbcw[4] != 0 || light.rgbcw[5] != 0);
        assertTrue(light.rgbcw[4] != 0 || light.rgbcw[5] != 0);
    }

    @Test public void delayTimerIsSet() throws Exception {
        View page = control("Timer lamp");
        // The clock button shows the timer part of the page; the looper runs so its views are laid
        // out before the clicks.
        page.findViewById(R.id.clock).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        page.findViewById(R.id.ll_time).performClick();
        ((PickerView) AppDriver.inDialog(R.id.minute)).setSelected(2);
        AppDriver.inDialog(R.id.tv_confirm).performClick();
        assertEquals("0:01:00", ((TextView) page.findViewById(R.id.tv_time)).getText().toString());
        // The action dialog sets the timer to switch the light on, which the page reports with the
        // "on" string.
        page.findViewById(R.id.ll_implement).performClick();
        AppDriver.inDialog(R.id.ll_on).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(d.activity.getString(R.string.on), ((TextView) page.findViewById(R.id.tv_implement)).getText().toString());
        // the light's answer: the add succeeded and the timer is kept
        AppDriver.until(() -> d.activity.getString(R.string.operate_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(d.activity.getString(R.string.operate_success), ShadowToast.getTextOfLatestToast());
        // The stored timer's delay is the picked minute in milliseconds: 0:01:00 = 60 s = 60000
        // ms.
        DeviceTimers.TimerItem timer = (DeviceTimers.TimerItem) AppDriver.net().findTimers(lamp).enabledItems().get(0);
        assertEquals(60000L, timer.getDelay());
    }
}
