package com.oe.platform.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.oe.platform.android.App;
import com.oe.platform.android.R;
import com.oe.platform.android.data.ProductStore;
import com.oe.platform.android.styles.green.GreenAboutDevice;
import com.oe.platform.android.styles.green.GreenAccDetailFragment;
import com.oe.platform.android.styles.green.GreenAddDeviceFragment;
import com.oe.platform.android.styles.green.GreenBackFragment;
import com.oe.platform.android.styles.green.GreenConfirmFragment;
import com.oe.platform.android.styles.green.GreenCreateScene;
import com.oe.platform.android.styles.green.GreenCreateTimer;
import com.oe.platform.android.styles.green.GreenDevice;
import com.oe.platform.android.styles.green.GreenEditGroupFragment;
import com.oe.platform.android.styles.green.GreenEditRoom;
import com.oe.platform.android.styles.green.GreenLightControl;
import com.oe.platform.android.styles.green.GreenLoginFragment;
import com.oe.platform.android.styles.green.GreenMain;
import com.oe.platform.android.styles.green.GreenPlaceFragment;
import com.oe.platform.android.styles.green.GreenRoom;
import com.oe.platform.android.styles.green.GreenScene;
import com.oe.platform.android.styles.green.GreenSceneIconPic;
import com.oe.platform.android.styles.green.GreenSetting;
import com.oe.platform.android.util.CoverStore;
import com.oe.platform.android.widget.PickerView;
import com.ws.api.Account;
import com.ws.api.AccountCallbacks;
import com.ws.api.callback.AccountListener;
import com.ws.api.callback.CaptchaListener;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.AccountServer;
import standin.LanGateway;

/** The green style's jobs (style setting 1), each from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = App.class, qualifiers = "w360dp-h640dp")
public class GreenStyleTest {
    /**
     * The type of every light these tests make, whether local or joined over the LAN.
     */
    private static final int LIGHT = DeviceTimers.DeviceCatalog.LightType.lightRgbcw;
    /**
     * Shared by all tests; newUser reads captcha answers and activation codes from it.
     */
    private static AccountServer accounts;
    private final AppDriver d = new AppDriver();

    /** The stand-ins and the green style; an account server of its own, to read the codes it sends. */
    @BeforeClass public static void up() throws Exception {
        AppDriver.up(1);
        // The URL is built from port(), so it matches whatever port the server reports.
        accounts = new AccountServer(0);
        // Sets the property named by AccountCallbacks.SERVER_PROPERTY to the local server's
        // address before any test runs.
        System.setProperty(AccountCallbacks.SERVER_PROPERTY, "http://127.0.0.1:" + accounts.port());
    }

    @AfterClass public static void down() {
        AppDriver.down();
        // Ends the class's own account server after AppDriver.down.
        accounts.stop();
    }

    @After public void close() {
        d.close();
    }

    /** A new active cloud user (password "secret1"), registered as the register page would. */
    private static String newUser() throws InterruptedException {
        // Drives the account helper directly. step records progress: 1 after a captcha image, 2
        // after registration, 3 after activation. Each until waits for the next value before the
        // next request is sent.
        AccountCallbacks helper = Account.getInstance().getHelper();
        AtomicInteger step = new AtomicInteger();
        CaptchaListener c = new CaptchaListener() {
            @Override public void onCaptchaImage(byte[] image) { step.set(1); }
        };
        AccountListener l = new AccountListener() {
            @Override public void onRegisterSuccess() { step.set(2); }
            @Override public void onActivateSuccess() { step.set(3); }
        };
        // Listeners are added before the first request so no callback is missed, and removed at
        // the end so later account calls leave this step alone.
        helper.captchaListeners.add(c);
        helper.accountListeners.add(l);
        // nanoTime makes each address differ, so the two users made in one test are distinct.
        String user = "u" + System.nanoTime() + "@mail.example";
        helper.requestCaptcha();
        AppDriver.until(() -> step.get() == 1);
        // The captcha answer comes straight from the server, keyed by terminal id, rather than
        // from the image.
        helper.register(accounts.captcha(Account.getTermId()), "secret1", user, null);
        AppDriver.until(() -> step.get() == 2);
        // The activation code is the one the server recorded as sent to this address.
        helper.activate(accounts.sentCode(user), user);
        AppDriver.until(() -> step.get() == 3);
        helper.captchaListeners.remove(c);
        helper.accountListeners.remove(l);
        assertEquals(3, step.get());
        return user;
    }

    /** On the login page: a cloud login, then the main page. */
    private void login(String user) throws InterruptedException {
        // The password matches the one newUser registers with.
        d.await(GreenLoginFragment.class);
        ((EditText) d.find(R.id.et_account)).setText(user);
        ((EditText) d.find(R.id.et_password)).setText("secret1");
        d.click(R.id.btn_login);
        d.await(GreenMain.class);
    }

    /** The main page from the start (a local login, or the account an earlier test left in). */
    private void main() throws InterruptedException {
        d.start();
        // Accepts either start page, since an earlier test's account may still be logged in.
        d.home(GreenLoginFragment.class, R.id.btn_login_temp, GreenMain.class);
    }

    /** The main page's tab page of this class, if it is there. */
    private Fragment child(Class<?> page) {
        // Searches the top fragment's child fragments. A match whose view is not created yet is
        // skipped, so null also means not ready.
        for (Fragment f : d.activity.getTopFragment().getChildFragmentManager().getFragments()) {
            if (page.isInstance(f) && f.getView() != null) return f;
        }
        return null;
    }

    private static boolean listed(Fragment page, int listId) {
        // A missing page counts as listed, so tab waits only on device and scene pages that are
        // present. A present page counts once its list has an adapter.
        return page == null || ((RecyclerView) page.getView().findViewById(listId)).getAdapter() != null;
    }

    /** Taps a tab of the main page; its page once the lists loading in the background are shown. */
    private View tab(int tabId, Class<?> page) throws InterruptedException {
        d.await(GreenMain.class);
        d.click(tabId);
        // Waits for the wanted page and for the device and scene lists, which load in the
        // background, so later row lookups find adapters.
        AppDriver.until(() -> child(page) != null && listed(child(GreenDevice.class), R.id.rv_device)
                && listed(child(GreenScene.class), R.id.rv_scene));
        return child(page).getView();
    }

    /** A row of a list on the page whose text view shows this text (scrolled to). */
    private static View row(View page, int listId, int textId, String text) throws InterruptedException {
        RecyclerView list = (RecyclerView) page.findViewById(listId);
        // The one-slot array lets the lambda record the match, since captured locals must be
        // effectively final.
        View[] found = new View[1];
        AppDriver.until(() -> {
            // Each position is scrolled to and the looper idled so its holder is bound. The loop
            // stops at the first match and starts again from position 0 on each until poll while
            // the adapter is null or the text is absent.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount() && found[0] == null; i++) {
                list.scrollToPosition(i);
                ShadowLooper.idleMainLooper();
                RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
                TextView t = h == null ? null : (TextView) h.itemView.findViewById(textId);
                if (t != null && text.equals(t.getText().toString())) found[0] = h.itemView;
            }
            return found[0] != null;
        });
        // If until returned without a match, this assertion fails with the sought text as its
        // message.
        assertNotNull(text, found[0]);
        return found[0];
    }

    /** A light of the current place (a mesh slave, role 3) that has reported in, so it is online. */
    private static DeviceTimers.Device light(String name) {
        GlobalNetwork net = AppDriver.net();
        // Creates the device in the current network with role 3 and joins it. It then marks its
        // run status online and saves that status, so pages list it as online.
        DeviceTimers.Device lamp = net.newDevice(LIGHT, name, null, null);
        lamp.role = 3;
        // joinDevice must return true, otherwise the test stops here.
        assertTrue(net.joinDevice(lamp, null, true));
        DeviceTimers.RunStatus state = net.getRunStatus(lamp.devId);
        state.isOnline = true;
        net.saveItems(Collections.singletonList(state));
        return lamp;
    }

    /** The activity's last request to another app, answered with this result. */
    private void answer(int requestCode, Intent result) {
        // Takes the next for-result request that Robolectric recorded and checks its request code.
        // It then feeds back RESULT_OK with the given intent and idles the looper so the activity
        // handles it before the test goes on.
        ShadowActivity.IntentForResult asked = shadowOf(d.activity).getNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        shadowOf(d.activity).receiveResult(asked.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
    }

    /** The text a QR code image holds, read as the scanner would. */
    private static String scan(ImageView qr) throws Exception {
        // The cast requires the view to hold a BitmapDrawable.
        Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // Pixels are copied row by row with a stride equal to the width, the layout that
        // RGBLuminanceSource takes.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // PURE_BARCODE tells the ZXing reader the image holds only the code, with nothing around
        // it.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    @Test public void loginAccountShareLogoutAndReceiveByScan() throws Exception {
        // Two cloud users: owner shares a place and friend receives it.
        String owner = newUser(), friend = newUser();
        d.start();
        // Accepts either start page, because an earlier test's account may still be logged in.
        AppDriver.until(() -> d.activity.getTopFragment() instanceof GreenLoginFragment || d.activity.getTopFragment() instanceof GreenMain);
        if (d.activity.getTopFragment() instanceof GreenMain) {
            // the local user an earlier test left in: its account row opens the login page
            tab(R.id.ll_about, GreenSetting.class).findViewById(R.id.ll_account).performClick();
        }
        login(owner);
        assertTrue(Account.getInstance().isLoggedIn());
        // Kept so its self id can be looked up after switching to the friend's account.
        GlobalNetwork shared = AppDriver.net();

        View mine = tab(R.id.ll_about, GreenSetting.class);
        mine.findViewById(R.id.ll_share).performClick();
        d.await(GreenBackFragment.class);
        d.click(R.id.confirm_share);
        ImageView qr = (ImageView) d.find(R.id.network_qr_code);
        Drawable blank = qr.getDrawable();
        // The share page first shows another drawable. Waiting for a different drawable object
        // means scan reads the generated code.
        AppDriver.until(() -> qr.getDrawable() != blank);
        String code = scan(qr);
        d.activity.onBackPressed();

        mine = tab(R.id.ll_about, GreenSetting.class);
        mine.findViewById(R.id.ll_account).performClick();
        d.await(GreenAccDetailFragment.class);
        assertEquals(owner, ((TextView) d.find(R.id.tv_account)).getText().toString());
        d.click(R.id.tv_logout);
        AppDriver.confirmDialog();
        d.await(GreenLoginFragment.class);
        assertFalse(Account.getInstance().isLoggedIn());

        login(friend);
        // Before receiving, the friend's network manager must not know the owner's place.
        assertNull(CoreData.getInstance().networkManager.getNetwork(shared.getSelfId()));
        mine = tab(R.id.ll_about, GreenSetting.class);
        mine.findViewById(R.id.ll_receive_net).performClick();
        // The receive entry asks for a scan result; answer returns the shared text under request
        // code 49374, which must equal the code the activity asked with.
        answer(49374, new Intent().putExtra(Intents.Scan.RESULT, code));
        AppDriver.until(() -> CoreData.getInstance().networkManager.getNetwork(shared.getSelfId()) != null);
        assertNotNull(CoreData.getInstance().networkManager.getNetwork(shared.getSelfId()));
    }

    @Test public void placeIsCreatedAndUsed() throws Exception {
        main();
        // The current-place entry on the settings tab opens the place list.
        tab(R.id.ll_about, GreenSetting.class).findViewById(R.id.ll_curr_net).performClick();
        View places = d.await(GreenPlaceFragment.class).getView();
        // Add shows a dialog with a name field, and its confirm button creates the place.
        d.click(R.id.add);
        ((EditText) AppDriver.inDialog(R.id.edit)).setText("Office");
        AppDriver.inDialog(R.id.confirm).performClick();
        // Tapping the new row opens a dialog whose use button makes it the current place, read
        // back as the network name.
        row(places, R.id.rv_place, R.id.name, "Office").performClick();
        AppDriver.inDialog(R.id.use).performClick();
        assertEquals("Office", AppDriver.net().getNetworkName());
    }

    @Test public void roomIsCreatedWithCoverAndMembersBrowsedAndEdited() throws Exception {
        main();
        // The light is made before the room tab opens, so it is among the room editor's choices.
        DeviceTimers.Device lamp = light("Lamp");
        View rooms = tab(R.id.ll_room, GreenRoom.class);
        ViewPager covers = (ViewPager) rooms.findViewById(R.id.vp_cover);
        AppDriver.until(() -> covers.getChildCount() > 0);
        // Jumps to the last cover page without animation, then clicks every LinearLayout child to
        // open the room editor. Later, an ImageView child opens an existing room instead.
        covers.setCurrentItem(covers.getAdapter().getCount() - 1, false);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < covers.getChildCount(); i++) {
            if (covers.getChildAt(i) instanceof LinearLayout) covers.getChildAt(i).performClick();
        }
        View edit = d.await(GreenEditRoom.class).getView();
        // The first row of the choose list is a header holding the room name field and the cover
        // picker.
        View header = AppDriver.firstRow(edit, R.id.rv_choose);
        ((EditText) header.findViewById(R.id.et_room_name)).setText("Bedroom");
        header.findViewById(R.id.ll_pick).performClick();
        // Picking a local image starts a request that is answered with a file URI. The stored
        // cover later has to equal that URI's path.
        AppDriver.inDialog(R.id.ll_use_local).performClick();
        answer(2000, new Intent().setData(Uri.parse("file:///sdcard/bedroom.jpg")));
        // The switch on the Lamp row adds it to the room being made.
        row(edit, R.id.rv_choose, R.id.tv_name, "Lamp").findViewById(R.id.rl_switch).performClick();
        d.click(R.id.iv_confirm);

        GlobalNetwork net = AppDriver.net();
        d.await(GreenMain.class);
        DeviceTimers.Tag bedroom = null;
        // The room is found by name among the network's tags, and its tagId is used from here on.
        for (DeviceTimers.Tag t : net.getTags()) if ("Bedroom".equals(t.name)) bedroom = t;
        assertNotNull(bedroom);
        UniId room = bedroom.tagId;
        // The member is added asynchronously, so until waits for its tag item.
        AppDriver.until(() -> net.findTagItem(room, lamp.devId) != null);
        assertNotNull(net.findTagItem(room, lamp.devId));
        // The cover is looked up by user name, network name and room id.
        assertEquals("/sdcard/bedroom.jpg", CoverStore.getCover(d.activity, Account.getInstance().userName, net.getNetworkName(), room));

        rooms = tab(R.id.ll_room, GreenRoom.class);
        LinearLayout tabs = (LinearLayout) rooms.findViewById(R.id.ll_indicator);
        // Clicks the indicator entry whose text reads Bedroom, selecting that room's page.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if ("Bedroom".equals(((TextView) tabs.getChildAt(i)).getText().toString())) tabs.getChildAt(i).performClick();
        }
        View member = row(rooms, R.id.rv_room, R.id.tv_name, "Lamp");
        // Each switch tap must flip the member's icon selection at once.
        member.findViewById(R.id.tv_on).performClick();
        assertTrue(member.findViewById(R.id.iv_icon).isSelected());
        member.findViewById(R.id.tv_off).performClick();
        assertFalse(member.findViewById(R.id.iv_icon).isSelected());

        ViewPager pager = (ViewPager) rooms.findViewById(R.id.vp_cover);
        // The first ImageView child of the pager is clicked to open the editor for an existing
        // room.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof ImageView) { pager.getChildAt(i).performClick(); break; }
        }
        edit = d.await(GreenEditRoom.class).getView();
        header = AppDriver.firstRow(edit, R.id.rv_choose);
        // tv_added shows that Lamp is already in the room; tapping its parent removes it.
        View added = row(edit, R.id.rv_choose, R.id.tv_name, "Lamp").findViewById(R.id.tv_added);
        assertEquals(View.VISIBLE, added.getVisibility());
        ((View) added.getParent()).performClick();
        // shown as not added once the network has dropped it from the room
        AppDriver.until(() -> added.getVisibility() != View.VISIBLE);
        // After removal the expected state is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, added.getVisibility());
        ((EditText) header.findViewById(R.id.et_room_name)).setText("Guest room");
        d.click(R.id.iv_back);
        d.await(GreenMain.class);
        assertEquals("Guest room", net.getTag(room).name);
    }

    @Test public void sceneIsCreatedWithIconAndItemsRunAndDeleted() throws Exception {
        // lanLight also reaches the main page and calls d.lan(), so the socket can join
        // afterwards.
        LanGateway.Device lamp = lanLight("Movie lamp");
        d.join(LanGateway.Kind.SOCKET, DeviceTimers.DeviceCatalog.PowerSocketType.powerStrip4, "Movie socket");
        LanGateway.Device socket = d.standIn(LanGateway.Kind.SOCKET);
        GlobalNetwork net = AppDriver.net();

        tab(R.id.ll_scene, GreenScene.class).findViewById(R.id.iv_add).performClick();
        View page = d.await(GreenCreateScene.class).getView();
        ((EditText) d.find(R.id.et_name)).setText("Movie");
        d.click(R.id.ll_select_icon);
        View icons = d.await(GreenSceneIconPic.class).getView();
        ((RecyclerView) icons.findViewById(R.id.rv_icon_pic)).getChildAt(2).performClick();
        page = d.await(GreenCreateScene.class).getView();
        // Robolectric's drawable shadow keeps the resource id, which shows the icon the page took.
        assertEquals(R.drawable.scene_icon_music, shadowOf(((ImageView) d.find(R.id.iv_icon)).getDrawable()).getCreatedFromResId());
        d.click(R.id.ll_device);   // the devices: each new item runs at delay 0
        // Each device row opens a dialog whose on entry adds an on item for that device.
        for (String name : new String[] {"Movie lamp", "Movie socket"}) {
            row(page, R.id.rv_create_scene, R.id.tv_target_name, name).performClick();
            AppDriver.inDialog(R.id.ll_on).performClick();
            ShadowLooper.idleMainLooper();
        }
        // The scene is looked up right after this tap, so iv_add is what saves it.
        d.click(R.id.iv_add);

        View scenes = tab(R.id.ll_scene, GreenScene.class);
        DeviceTimers.Scene movie = null;
        for (DeviceTimers.Scene s : net.getScenes()) if ("Movie".equals(s.name)) movie = s;
        assertNotNull(movie);
        UniId id = movie.sceneId;
        // Items are written asynchronously, so the test waits until the scene lists both.
        AppDriver.until(() -> net.listSceneItems(id).size() == 2);
        assertEquals(2, net.listSceneItems(id).size());
        scenes = tab(R.id.ll_scene, GreenScene.class);
        View row = row(scenes, R.id.rv_scene, R.id.tv_name, "Movie");
        assertEquals(R.drawable.scene_icon_music, shadowOf(((ImageView) row.findViewById(R.id.iv_icon)).getDrawable()).getCreatedFromResId());

        row.performClick();
        AppDriver.until(() -> lamp.on && socket.on);
        assertTrue(lamp.on);
        assertTrue(socket.on);

        // edited, the scene of devices still lists them once an icon is picked
        row.performLongClick();
        AppDriver.inDialog(R.id.rl_edit).performClick();
        page = d.await(GreenCreateScene.class).getView();
        // The lamp row is checked both before and after the icon pick.
        row(page, R.id.rv_create_scene, R.id.tv_target_name, "Movie lamp");
        d.click(R.id.ll_select_icon);
        icons = d.await(GreenSceneIconPic.class).getView();
        ((RecyclerView) icons.findViewById(R.id.rv_icon_pic)).getChildAt(1).performClick();
        page = d.await(GreenCreateScene.class).getView();
        row(page, R.id.rv_create_scene, R.id.tv_target_name, "Movie lamp");
        d.click(R.id.iv_back);
        row = row(tab(R.id.ll_scene, GreenScene.class), R.id.rv_scene, R.id.tv_name, "Movie");

        row.performLongClick();
        // No confirmation is answered here; the test waits for the scene to leave the network.
        AppDriver.inDialog(R.id.rl_delete).performClick();
        AppDriver.until(() -> net.getScene(id) == null);
        assertNull(net.getScene(id));
    }

    /** The device tab with a light listed on it: the light's row. */
    private View deviceRow(String name) throws InterruptedException {
        // main runs first, so light adds the device to the place the page shows.
        main();
        light(name);
        return row(tab(R.id.ll_device, GreenDevice.class), R.id.rv_device, R.id.tv_name, name);
    }

    /** The home LAN's light joined to the place as this light and online (it has answered a status query): its stand-in. */
    private LanGateway.Device lanLight(String name) throws Exception {
        main();
        d.lan();
        // join returns the joined device, whose devId goes to online. standIn then gives the LAN
        // light behind it.
        AppDriver.online(d.join(LanGateway.Kind.LIGHT, LIGHT, name).devId);
        return d.standIn(LanGateway.Kind.LIGHT);
    }

    /** A light at home: listed and switched, the add page, a new group it is added to, and a countdown set on it. */
    @Test public void devicesAreListedSwitchedAddedGroupedAndCountedDown() throws Exception {
        LanGateway.Device light = lanLight("Hall lamp");
        View lamp = row(tab(R.id.ll_device, GreenDevice.class), R.id.rv_device, R.id.tv_name, "Hall lamp");
        lamp.findViewById(R.id.tv_on).performClick();
        assertTrue(lamp.findViewById(R.id.iv_icon).isSelected());
        AppDriver.until(() -> light.on);
        assertTrue(light.on);
        lamp.findViewById(R.id.tv_off).performClick();
        assertFalse(lamp.findViewById(R.id.iv_icon).isSelected());
        AppDriver.until(() -> !light.on);
        assertFalse(light.on);

        View devices = child(GreenDevice.class).getView();
        // The add menu's add-device entry only has to open the add page, which is then left with
        // back.
        devices.findViewById(R.id.iv_add).performClick();
        AppDriver.inDialog(R.id.ll_add_device).performClick();
        d.await(GreenAddDeviceFragment.class);
        d.activity.onBackPressed();

        devices = tab(R.id.ll_device, GreenDevice.class);
        devices.findViewById(R.id.iv_add).performClick();
        // The same menu's group entry asks for a name, then opens the group editor.
        AppDriver.inDialog(R.id.ll_add_group).performClick();
        ((EditText) AppDriver.inDialog(R.id.edit)).setText("Hall");
        AppDriver.inDialog(R.id.confirm).performClick();
        View edit = d.await(GreenEditGroupFragment.class).getView();
        GlobalNetwork net = AppDriver.net();
        // The group is looked up by the shortId argument the editor was opened with.
        DeviceTimers.Group hall = net.findGroup(d.activity.getTopFragment().getArguments().getInt("shortId"));
        assertEquals("Hall", hall.name);
        View member = row(edit, R.id.rv_device, R.id.tv_name, "Hall lamp");
        View added = member.findViewById(R.id.tv_added);
        member.findViewById(R.id.rl_switch).performClick();
        AppDriver.until(() -> added.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, added.getVisibility());
        assertEquals(light.id, net.getGroupMaps(hall.groupId).get(0).devId);
        assertTrue(light.groups.containsValue(hall.shortId));
        ((EditText) d.find(R.id.name)).setText("Hallway");
        d.click(R.id.confirm);
        d.await(GreenMain.class);
        assertEquals("Hallway", net.findGroup(hall.shortId).name);
        View group = row(tab(R.id.ll_device, GreenDevice.class), R.id.rv_device, R.id.tv_name, "Hallway");
        // The count text is the total string, the number 1 and the devices string joined without
        // spaces.
        assertEquals(d.activity.getString(R.string.total) + 1 + d.activity.getString(R.string.classifer_devices),
                ((TextView) group.findViewById(R.id.tv_count)).getText().toString());

        row(tab(R.id.ll_device, GreenDevice.class), R.id.rv_device, R.id.tv_name, "Hall lamp").performClick();
        d.await(GreenLightControl.class);
        // From the light page, the about page must offer ll_create_new, which opens the timer
        // editor.
        d.click(R.id.switch_about);
        d.await(GreenAboutDevice.class);
        assertEquals(View.VISIBLE, d.find(R.id.ll_create_new).getVisibility());
        d.click(R.id.ll_create_new);
        d.await(GreenCreateTimer.class);
        d.click(R.id.ll_execute);
        // Choosing on in the task dialog must show the on string as the timer's task.
        AppDriver.inDialog(R.id.ll_on).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(d.activity.getString(R.string.on), ((TextView) d.find(R.id.tv_task)).getText().toString());
        ((PickerView) d.find(R.id.hour)).setSelected(0);
        ((PickerView) d.find(R.id.minute)).setSelected(0);
        PickerView seconds = (PickerView) d.find(R.id.second);
        seconds.setSelected(6);
        touch(seconds, MotionEvent.ACTION_DOWN, 0, 0);
        touch(seconds, MotionEvent.ACTION_UP, 0, 0);   // a tap on the seconds: 0:00:06
        d.click(R.id.iv_confirm);
        d.await(GreenAboutDevice.class);   // back once the light has taken it
        // The light's timer info must hold exactly one entry.
        assertEquals(1, net.getTimerInfo(light.id).allEntries().size());
        assertEquals(View.VISIBLE, d.find(R.id.ll_timer).getVisibility());
        assertEquals(d.activity.getString(R.string.on), ((TextView) d.find(R.id.tv_task)).getText().toString());
        String left = ((TextView) d.find(R.id.tv_time)).getText().toString();
        assertTrue(left, left.startsWith("0:00:0"));   // 0:00:06 from the save, less the time it took
        // Two seconds of looper time, one second of real sleep and one more second of looper time
        // let the countdown tick. Its text must then sort below the first reading, as 0:00:04
        // sorts below 0:00:05.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(((TextView) d.find(R.id.tv_time)).getText().toString().compareTo(left) < 0);
        AppDriver.until(() -> light.on);   // when it is due the light carries it out
        assertTrue(light.on);
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are both the current uptime, with meta state 0, and the event
        // goes straight to the view.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test public void lightIsSetWithTheTouchPickerAndADynamicScene() throws Exception {
        deviceRow("Desk lamp").performClick();
        View page = d.await(GreenLightControl.class).getView();
        View picker = page.findViewById(R.id.touch_picker);
        // A positive width shows that layout has run, which the coordinates below depend on.
        assertTrue(picker.getWidth() > 0);
        // The touch goes down at the centre, moves to a third across and a quarter down, and lifts
        // there. For a 300 by 400 view that is 150,200 then 100,100.
        touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() / 2f, picker.getHeight() / 2f);
        touch(picker, MotionEvent.ACTION_MOVE, picker.getWidth() / 3f, picker.getHeight() / 4f);
        touch(picker, MotionEvent.ACTION_UP, picker.getWidth() / 3f, picker.getHeight() / 4f);
        TextView brightness = (TextView) page.findViewById(R.id.tv_brightness);
        // After the drag, the brightness text must end with a percent sign.
        assertTrue(brightness.getText().toString(), brightness.getText().toString().endsWith("%"));

        // Switching to scenes shows rl_scene and hides the picker. The first scene row is then
        // run, and the scene panel must stay shown.
        d.click(R.id.switch_scene);
        assertEquals(View.VISIBLE, page.findViewById(R.id.rl_scene).getVisibility());
        assertEquals(View.GONE, picker.getVisibility());
        AppDriver.firstRow(page, R.id.rv_scene).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, page.findViewById(R.id.rl_scene).getVisibility());
    }

    @Test public void deviceIsRenamedAndRetyped() throws Exception {
        deviceRow("Bed lamp").performClick();
        d.await(GreenLightControl.class);
        d.click(R.id.switch_about);
        d.await(GreenAboutDevice.class);
        GlobalNetwork net = AppDriver.net();
        DeviceTimers.Device lamp = null;
        // The lamp that deviceRow made is found by name, giving its shortId and devId.
        for (DeviceTimers.Device dv : net.getDevices()) if ("Bed lamp".equals(dv.name)) lamp = dv;
        int shortId = lamp.shortId;
        UniId lampId = lamp.devId;

        // The name row opens a confirm page. The new name is read back by polling the network's
        // device record.
        d.click(R.id.ll_device_name);
        d.await(GreenConfirmFragment.class);
        ((EditText) d.find(R.id.et_new_name)).setText("Night lamp");
        d.click(R.id.iv_confirm);
        AppDriver.until(() -> "Night lamp".equals(net.findDevice(shortId).name));
        assertEquals("Night lamp", net.findDevice(shortId).name);

        View about = d.await(GreenAboutDevice.class).getView();
        // The test waits for the product type row to become visible before clicking it.
        AppDriver.until(() -> about.findViewById(R.id.lay_product_type).getVisibility() == View.VISIBLE);
        d.click(R.id.lay_product_type);
        // The cw entry must store a product config for this network and lamp whose type is
        // lightCw.
        AppDriver.inDialog(R.id.ll_cw).performClick();
        AppDriver.until(() -> ProductStore.getInstance().configs.getConfig(net.getNetId(), lampId) != null);
        assertEquals(DeviceTimers.DeviceCatalog.LightType.lightCw, ProductStore.getInstance().configs.getConfig(net.getNetId(), lampId).type);

        // Back on the light page, the colour switch must be gone for the retyped lamp.
        d.activity.onBackPressed();
        d.await(GreenLightControl.class);
        assertEquals(View.GONE, d.find(R.id.switch_color).getVisibility());
    }
}
