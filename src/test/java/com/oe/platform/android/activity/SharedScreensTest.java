/*
 * Walks the shared pages through the blue style's UI under Robolectric: registration, login and
 * logout; places created, switched, renamed, deleted and shared by QR code; and a lamp switched,
 * renamed, deleted and added to a group. The tests share the static environment started by up, and
 * each one first reaches a known page: login logs out any account an earlier test left logged in,
 * and home logs in as the local user when nobody is. Registration reads the captcha and activation
 * code back from AppDriver.account. Native graphics let ZXing decode the QR bitmap the share
 * dialog draws. The device tests join a LanGateway device, rebuild the main page with reopen, and
 * then check both the app's network and the gateway device object.
 */
package com.oe.platform.android.activity;

import static com.oe.platform.android.activity.AppDriver.confirmDialog;
import static com.oe.platform.android.activity.AppDriver.inDialog;
import static com.oe.platform.android.activity.AppDriver.net;
import static com.oe.platform.android.activity.AppDriver.rowNamed;
import static com.oe.platform.android.activity.AppDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.oe.platform.android.App;
import com.oe.platform.android.R;
import com.oe.platform.android.data.RecentStore;
import com.oe.platform.android.styles.blue.BlueAccDetailFragment;
import com.oe.platform.android.styles.blue.BlueEditGroupFragment;
import com.oe.platform.android.styles.blue.BlueTopBarFragment;
import com.oe.platform.android.styles.blue.BlueLoginFragment;
import com.oe.platform.android.styles.blue.BlueMain;
import com.oe.platform.android.styles.blue.BluePlaceFragment;
import com.oe.platform.android.styles.blue.BlueRegisterFragment;
import com.ws.api.Account;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.GlobalNetwork;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import standin.LanGateway;

/**
 * The shared pages (fragment/, place/PlaceList, util/NetworkDialogs), each job from the app's start and
 * reached as a user reaches it (through the blue style's pages where the shared page is a blue page's base).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // the QR codes drawn are read back
public class SharedScreensTest {
    /**
     * JUnit builds a new instance for each test, so the driver is per test and only the static
     * environment is shared.
     */
    private final AppDriver d = new AppDriver();

    @BeforeClass public static void standIns() throws Exception {
        AppDriver.up(2);
    }

    @AfterClass public static void stop() {
        AppDriver.down();
    }

    @After public void close() {
        d.close();
    }

    /** The login page (after the drawer's logout if an account is still in from an earlier test). */
    private void login() throws InterruptedException {
        // The app may open on either page, depending on whether an earlier test left an account
        // logged in.
        until(() -> d.activity.getTopFragment() instanceof BlueLoginFragment || d.activity.getTopFragment() instanceof BlueMain);
        if (d.activity.getTopFragment() instanceof BlueMain) {
            // Logs out from the drawer so every caller starts from the login page.
            d.click(R.id.tv_logout);
            confirmLogout();
        }
        d.await(BlueLoginFragment.class);
    }

    /** Confirms the logout; when the sync before it fails (another sync may hold its lock past 3 s under load), logs out anyway. */
    private void confirmLogout() throws InterruptedException {
        // The first confirm starts the sync that runs before logout. The wait ends either on the
        // login page or on the sync-failure message, and in the second case another confirm logs
        // out without the sync.
        confirmDialog();
        String syncFailed = d.activity.getString(R.string.logout_sync_failed_tip);
        until(() -> d.activity.getTopFragment() instanceof BlueLoginFragment || inDialog(android.R.id.message) instanceof TextView
                && syncFailed.contentEquals(((TextView) inDialog(android.R.id.message)).getText()));
        if (!(d.activity.getTopFragment() instanceof BlueLoginFragment)) confirmDialog();
    }

    /** The main page, logged in as the local user if no one is. */
    private View home() throws InterruptedException {
        // Passes the login page, its temporary-login button and the main page, so the driver can
        // log in as the local user when needed.
        return d.home(BlueLoginFragment.class, R.id.btn_login_temp, BlueMain.class);
    }

    /**
     * Sets the text directly on the current page's field instead of simulating key presses.
     */
    private void type(int id, String text) {
        ((EditText) d.find(id)).setText(text);
    }

    private static void toasted(int res) throws InterruptedException {
        // Waits for the exact resolved text and then asserts it, so a timeout reports which
        // message was missing.
        String text = RuntimeEnvironment.getApplication().getString(res);
        until(() -> ShadowToast.showedToast(text));
        assertTrue(text, ShadowToast.showedToast(text));
    }

    /** Registers a phone user through the register page the login page opens; back on the login page. */
    private void register(String phone, String password) throws Exception {
        d.click(R.id.tv_register);
        d.await(BlueRegisterFragment.class);
        // A captcha must be fetched first; the code typed in is then taken from AppDriver.account
        // for this terminal id, not read from the image.
        d.click(R.id.btn_captcha);
        until(() -> ((ImageView) d.find(R.id.iv_captcha)).getDrawable() != null);
        type(R.id.et_account, phone);
        type(R.id.et_password, password);
        type(R.id.et_confirm_password, password);
        type(R.id.et_captcha, AppDriver.account().captcha(Account.getTermId()));
        d.click(R.id.btn_register);
        // The activation dialog appears once the form is accepted, and the wait requires it to
        // both hold et_code and be showing, because an older dialog could otherwise be the latest.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.et_code) != null
                && ShadowDialog.getLatestDialog().isShowing());
        android.app.AlertDialog activate = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) activate.findViewById(R.id.et_code)).setText(AppDriver.account().sentCode("+86-" + phone));
        activate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.await(BlueLoginFragment.class);
    }

    /**
     * Does not wait for anything; callers check the outcome with toasted or loggedIn.
     */
    private void logIn(String phone, String password) {
        type(R.id.et_account, phone);
        type(R.id.et_password, password);
        d.click(R.id.btn_login);
    }

    /** Logged in: the main page once the account's data is in (a first login makes its place on the server first). */
    private void loggedIn() throws InterruptedException {
        // Polls the top fragment and then lets await wait for BlueMain itself, because a first
        // login creates the account's place on the server before the main page shows.
        until(() -> d.activity.getTopFragment() instanceof BlueMain);
        d.await(BlueMain.class);
    }

    @Test public void registerLogInWrongAndRightAccountPageAndLogout() throws Exception {
        d.start();
        login();
        register("13800001111", "secret1");
        // A wrong password must show the error toast and leave the account logged out.
        logIn("13800001111", "wrong");
        toasted(R.string.user_or_password_incorrect);
        assertFalse(Account.getInstance().isLoggedIn());
        logIn("13800001111", "secret1");
        loggedIn();
        assertTrue(Account.getInstance().isLoggedIn());
        assertNotNull(net());

        d.click(R.id.ll_account);
        d.await(BlueAccDetailFragment.class);
        // The account page shows the number with the "+86-" prefix.
        assertEquals("+86-13800001111", ((TextView) d.find(R.id.tv_account)).getText().toString());
        d.click(R.id.tv_logout);
        confirmLogout();
        d.await(BlueLoginFragment.class);
        assertFalse(Account.getInstance().isLoggedIn());
    }

    private View placeRow(String name) throws InterruptedException {
        return rowNamed((RecyclerView) d.find(R.id.rv_place), R.id.name, name);
    }

    /**
     * Fills the name dialog that creating and renaming a place both use; idling the main looper
     * runs the posted work, so the list is updated before the next row lookup.
     */
    private static void createNetDialog(String name) {
        ((EditText) inDialog(R.id.edit)).setText(name);
        inDialog(R.id.confirm).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test public void placesAreCreatedSwitchedRenamedAndDeleted() throws Exception {
        d.start();
        home();
        // The starting place's name is kept so the test can check, after the in-use place is
        // deleted, that this place is still listed.
        String first = net().getNetworkName();
        d.click(R.id.ll_net);
        d.await(BluePlaceFragment.class);
        d.click(R.id.add);
        createNetDialog("Office");
        placeRow("Office").performClick();
        // Choosing use switches the current network, and this is checked straight away by name.
        inDialog(R.id.use).performClick();
        assertEquals("Office", net().getNetworkName());

        placeRow("Office").performClick();
        inDialog(R.id.rl_modify_name).performClick();
        createNetDialog("Studio");
        // The rename is only seen after polling, so the network name is waited for.
        until(() -> "Studio".equals(net().getNetworkName()));
        assertEquals("Studio", net().getNetworkName());
        // Kept so deletion can be checked by self id after net() has moved to another place.
        GlobalNetwork studio = net();

        // the place in use goes, and a place beside it in the list becomes the one in use
        placeRow("Studio").performClick();
        inDialog(R.id.rl_delete).performClick();
        confirmDialog();
        // The deleted place must be gone from the network manager, and net() must then be a
        // different, non-null place.
        until(() -> CoreData.getInstance().networkManager.getNetwork(studio.getSelfId()) == null);
        assertEquals(null, CoreData.getInstance().networkManager.getNetwork(studio.getSelfId()));
        assertNotNull(net());
        assertFalse(studio.getSelfId().equals(net().getSelfId()));
        // Looked up only to require that the original place is still listed.
        placeRow(first);
    }

    /** The text of the QR code an image view shows. */
    private static String qrText(ImageView view) throws Exception {
        // Copies the bitmap's ARGB pixels (stride equal to width) into one array for ZXing's
        // luminance source; PURE_BARCODE tells the reader the image holds nothing but the code,
        // and decode throws if no code is found.
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    @Test public void placeIsSharedAsQrCodeAndJoinedFromTheScan() throws Exception {
        d.start();
        login();
        register("13800002222", "secret2");
        logIn("13800002222", "secret2");
        loggedIn();
        // The first account's current place is the one that gets shared.
        GlobalNetwork shared = net();
        d.click(R.id.ll_net);
        d.await(BluePlaceFragment.class);
        placeRow(shared.getNetworkName()).performClick();
        inDialog(R.id.rl_share).performClick();
        String synced = d.activity.getString(R.string.sync_net_succ);
        // The wait for sync_net_succ is run three times before the QR image is read, since the
        // share must exist on the server first.
        for (int i = 0; i < 3; i++) until(() -> synced.equals(((TextView) inDialog(R.id.tv_state)).getText().toString()));   // the share made on the server
        String code = qrText((ImageView) inDialog(R.id.iv_code));
        inDialog(R.id.tv_cancel).performClick();
        // Goes back to the main page so that login can log this account out.
        d.activity.onBackPressed();
        login();

        register("13800003333", "secret3");
        logIn("13800003333", "secret3");
        loggedIn();
        // The second account must not already hold the shared place, so finding it afterwards
        // shows that the scan joined it.
        assertEquals(null, CoreData.getInstance().networkManager.getNetwork(shared.getSelfId()));
        d.click(R.id.ll_net);
        d.await(BluePlaceFragment.class);
        d.click(R.id.scan);
        // The scan button starts an activity for a result; the test checks the request code and
        // answers with the decoded text as the scan extra, so no scanner runs.
        ShadowActivity.IntentForResult scan = shadowOf(d.activity).getNextStartedActivityForResult();
        assertEquals(0xC0DE, scan.requestCode);
        shadowOf(d.activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, code));
        toasted(R.string.operate_success);
        until(() -> CoreData.getInstance().networkManager.getNetwork(shared.getSelfId()) != null);   // the joiner holds the place
        assertNotNull(CoreData.getInstance().networkManager.getNetwork(shared.getSelfId()));
    }

    /** The main page made again (as on coming back from the places page): its lists show the devices joined. */
    private View reopen() throws InterruptedException {
        d.click(R.id.ll_net);
        d.await(BluePlaceFragment.class);
        d.activity.onBackPressed();
        return d.await(BlueMain.class).getView();
    }

    /** The row of the device list tab (online devices) showing this name, once it does. */
    private View deviceRow(View main, String name) throws InterruptedException {
        main.findViewById(R.id.ll_device).performClick();
        until(() -> main.findViewById(R.id.rv_device) != null);
        return rowNamed((RecyclerView) main.findViewById(R.id.rv_device), R.id.tv_name, name);
    }

    /** A lamp at home: the device list switches it (a recent device then), renames it and deletes it. */
    @Test public void deviceListSwitchesRenamesAndDeletesALamp() throws Exception {
        d.start();
        home();
        // lan must come after home, because online joins the device to the current place's
        // network.
        d.lan();
        LanGateway.Device lamp = online(LanGateway.Kind.LIGHT, DeviceTimers.DeviceCatalog.LightType.lightRgbcw, "Desk lamp");
        View main = reopen();
        View row = deviceRow(main, "Desk lamp");
        // The row's on and off buttons switch the gateway lamp, and its on field is polled because
        // the command reaches the lamp asynchronously.
        row.findViewById(R.id.tv_on).performClick();
        until(() -> lamp.on);
        assertTrue(lamp.on);
        row.findViewById(R.id.tv_off).performClick();
        until(() -> !lamp.on);
        assertFalse(lamp.on);
        // Switching a device adds it to RecentStore under its short id.
        int shortId = net().findDeviceByUniId(lamp.id).shortId;
        assertTrue(RecentStore.items.stream().anyMatch(i -> i.getId() == shortId));   // switched: a recent device

        // Rows are looked up again after each change, because the list may have rebuilt them.
        deviceRow(main, "Desk lamp").performLongClick();
        inDialog(R.id.rl_modify_name).performClick();
        // Rename opens a page with the top bar where the new name is typed, and confirming returns
        // to a rebuilt BlueMain.
        d.await(BlueTopBarFragment.class);
        type(R.id.et_new_name, "Reading lamp");
        d.click(R.id.iv_confirm);
        // main is reassigned because the earlier view has been replaced.
        main = d.await(BlueMain.class).getView();
        assertEquals("Reading lamp", net().findDeviceByUniId(lamp.id).name);

        deviceRow(main, "Reading lamp").performLongClick();
        inDialog(R.id.rl_delete).performClick();
        confirmDialog();
        toasted(R.string.delete_success);
        // Once the success toast is shown, the device must be gone from the network.
        assertEquals(null, net().findDeviceByUniId(lamp.id));
        reopen().findViewById(R.id.ll_recent).performClick();   // the recent list, loaded again, drops it
        // The recent list is only seen to change after polling, so its removal is waited for.
        until(() -> RecentStore.items.stream().noneMatch(i -> i.getId() == shortId));
        assertTrue(RecentStore.items.stream().noneMatch(i -> i.getId() == shortId));
    }

    /** A new group's editor page (fragment/EditGroup) adds the LAN lamp to the group, and takes it out again. */
    @Test public void groupMembersAreEdited() throws Exception {
        d.start();
        home();
        d.lan();
        LanGateway.Device lamp = online(LanGateway.Kind.LIGHT, DeviceTimers.DeviceCatalog.LightType.lightRgbcw, "Desk lamp");
        // The group tab's add button opens a name dialog, and confirming creates the group and
        // opens its editor with the group's short id in the arguments.
        reopen().findViewById(R.id.ll_group).performClick();
        d.click(R.id.iv_add);
        ((EditText) inDialog(R.id.et_dialog_input)).setText("Hall");
        inDialog(R.id.btn_dialog_confirm).performClick();
        d.await(BlueEditGroupFragment.class);
        int hall = d.activity.getTopFragment().getArguments().getInt("shortId");
        // Turns the short id into the UniId that getGroupMaps needs.
        UniId group = net().getUniIdByShortId(hall);
        View row = rowNamed((RecyclerView) d.find(R.id.rv_device), R.id.tv_name, "Desk lamp");
        // tv_added becomes visible once the lamp is a member of the group.
        View added = row.findViewById(R.id.tv_added);
        // rl_switch toggles membership: the first click adds the lamp and the second click removes
        // it.
        row.findViewById(R.id.rl_switch).performClick();
        until(() -> added.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, added.getVisibility());
        // Membership is checked on both sides: the app's group map lists the lamp, and the gateway
        // lamp's group table holds the group's short id.
        assertEquals(lamp.id, net().getGroupMaps(group).get(0).devId);
        assertTrue(lamp.groups.containsValue(hall));

        row.findViewById(R.id.rl_switch).performClick();
        // Removal is polled until the app's group map for the group is empty.
        until(() -> net().getGroupMaps(group).isEmpty());
        assertTrue(net().getGroupMaps(group).isEmpty());
        assertFalse(lamp.groups.containsValue(hall));
    }

    /** The LAN device of that kind joined to the place and online (it has answered a status query): its stand-in. */
    private LanGateway.Device online(LanGateway.Kind kind, int type, String name) throws InterruptedException {
        // AppDriver.online waits for the joined device to answer a status query, and then the
        // gateway device object of that kind is returned.
        AppDriver.online(d.join(kind, type, name).devId);
        return d.standIn(kind);
    }
}
