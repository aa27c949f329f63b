package com.oe.platform.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.oe.platform.android.App;
import com.oe.platform.android.R;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.data.TargetRepository;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.styles.sim.AccountDetailFragment;
import com.oe.platform.android.styles.sim.AddDeviceFragment;
import com.oe.platform.android.styles.sim.CommonControlFragment;
import com.oe.platform.android.styles.sim.DeviceListFragment;
import com.oe.platform.android.styles.sim.EditRoomFragment;
import com.oe.platform.android.styles.sim.GroupAddFragment;
import com.oe.platform.android.styles.sim.MoreFragment;
import com.oe.platform.android.styles.sim.NetUserFragment;
import com.oe.platform.android.styles.sim.NetlistFragment;
import com.oe.platform.android.styles.sim.PermPickFragment;
import com.oe.platform.android.styles.sim.RegisterFragment;
import com.oe.platform.android.styles.sim.RoomMemberFragment;
import com.oe.platform.android.styles.sim.SimEditGroupFragment;
import com.oe.platform.android.styles.sim.SimLoadUserDataFragment;
import com.oe.platform.android.styles.sim.SimLoginFragment;
import com.oe.platform.android.styles.sim.SimMainFragment;
import com.oe.platform.android.styles.sim.SimRoomFragment;
import com.oe.platform.android.util.CoverStore;
import com.peldebex.widget.recycler.SideBar;
import com.ws.api.Account;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.DeviceTimers.DeviceCatalog;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetSyncTrans;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import standin.LanGateway;

/**
 * The sim style's account, device, group, room and network jobs (style setting 0, the default),
 * each from the app's start. Devices are the LAN gateway stand-in's, which keep what they were told.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w360dp-h640dp")
public class SimStyleTest {
    /**
     * Tab buttons of the main page by position; tab(index, ...) indexes this array, and the tests
     * use 1 for the device list, 2 for groups and 4 for the "more" page.
     */
    private static final int[] TABS = {R.id.ll0, R.id.ll1, R.id.ll2, R.id.ll3, R.id.ll4};

    /** Each test's home LAN and gateway are new ones (the core keeps the LANs it opened). */
    private final AppDriver d = new AppDriver();

    @BeforeClass public static void standIns() throws Exception {
        AppDriver.up(0);
    }

    @AfterClass public static void stop() {
        AppDriver.down();
    }

    /**
     * Runs after every test so the next one starts with a fresh driver, home LAN and gateway, as
     * the field's comment requires.
     */
    @After public void close() {
        d.close();
    }

    /** The main page after "not now" on the login page (the local account may still be in). */
    private View main() throws InterruptedException {
        d.start();
        // Either page can come first, depending on whether an account from an earlier test is
        // still logged in.
        AppDriver.until(() -> d.activity.getTopFragment() instanceof SimLoginFragment || d.activity.getTopFragment() instanceof SimMainFragment);
        if (d.activity.getTopFragment() instanceof SimLoginFragment) {
            // Clearing the account before "not now" leaves the main page to the local user,
            // whatever an earlier test did to the shared Account singleton.
            if (Account.getInstance().isLoggedIn()) Account.getInstance().clear();
            d.click(R.id.tv_not_now);
        }
        return d.await(SimMainFragment.class).getView();
    }

    /** The main page after logging in on the login page (e-mail tab) as a user registered with the account server. */
    private View loggedIn(String email) throws InterruptedException {
        // Cleared first so the app opens on the login page rather than going straight to a
        // logged-in main page.
        Account.getInstance().clear();
        d.start();
        d.await(SimLoginFragment.class);
        Account.getInstance().getHelper().requestCaptcha();
        AppDriver.until(() -> AppDriver.account().captcha(Account.getTermId()) != null);
        Account.getInstance().getHelper().register(AppDriver.account().captcha(Account.getTermId()), "pass-2", email, null);
        AppDriver.until(() -> AppDriver.account().sentCode(email) != null);
        Account.getInstance().getHelper().activate(AppDriver.account().sentCode(email), email);
        AppDriver.until(() -> AppDriver.account().sentCode(email) == null);
        // Switches the login page to its e-mail tab before the fields are filled.
        d.click(R.id.ll_email_login);
        text(d.find(R.id.et_account), email);
        text(d.find(R.id.et_password), "pass-2");
        d.click(R.id.tv_login);
        return d.await(SimMainFragment.class).getView();
    }

    /**
     * Idling after setText lets any work the page posted in response to the new text run before
     * the next click reads it.
     */
    private static void text(View edit, String s) {
        ((EditText) edit).setText(s);
        ShadowLooper.idleMainLooper();
    }

    /** The page of the main page's tab, once it is there. */
    private View tab(int index, Class<?> page) throws InterruptedException {
        // Read before the click, so main stays the main fragment even if the tab switch changes
        // the top fragment.
        Fragment main = d.activity.getTopFragment();
        main.getView().findViewById(TABS[index]).performClick();
        AtomicReference<View> view = new AtomicReference<>();
        // Child fragments are scanned afresh on each poll, and a fragment counts only once its
        // view exists, because a tab's page is added and laid out after the click.
        AppDriver.until(() -> {
            for (Fragment f : main.getChildFragmentManager().getFragments()) {
                if (page.isInstance(f) && f.getView() != null) view.set(f.getView());
            }
            return view.get() != null;
        });
        // If the wait ends without the page, the failure message names the page class.
        assertNotNull(page.getSimpleName(), view.get());
        return view.get();
    }

    /** The row of a list under root whose text view (textId) starts with this text, once it is there. */
    private static View row(View root, int textId, String text) throws InterruptedException {
        // Rows are looked up by prefix, and the last matching row found wins, since every match
        // overwrites the reference.
        AtomicReference<View> row = new AtomicReference<>();
        List<String> seen = new ArrayList<>();
        AppDriver.until(() -> {
            // Cleared on each pass so that, on failure, the message lists only the texts seen in
            // the final pass.
            seen.clear();
            // The lists are collected again on every pass, because RecyclerViews may appear under
            // root after the wait begins. Only laid-out children are seen, not every adapter item.
            for (RecyclerView rv : lists(root, new ArrayList<>())) {
                for (int i = 0; i < rv.getChildCount(); i++) {
                    TextView t = (TextView) rv.getChildAt(i).findViewById(textId);
                    if (t != null) seen.add(t.getText().toString());
                    if (t != null && t.getText().toString().startsWith(text)) row.set(rv.getChildAt(i));
                }
            }
            return row.get() != null;
        });
        assertNotNull(text + " not in " + seen, row.get());
        return row.get();
    }

    /** The lists under a view. */
    private static List<RecyclerView> lists(View v, List<RecyclerView> found) {
        // Depth-first walk that includes v itself, so passing a RecyclerView directly yields it,
        // and lists nested inside other lists are found too.
        if (v instanceof RecyclerView) found.add((RecyclerView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), found);
        }
        return found;
    }

    /** The texts (textId) of the rows of the lists under root. */
    private static List<String> names(View root, int textId) {
        // A single snapshot with no waiting, so callers idle or wait first; rows without a textId
        // view are skipped.
        List<String> names = new ArrayList<>();
        for (RecyclerView list : lists(root, new ArrayList<>())) {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = (TextView) list.getChildAt(i).findViewById(textId);
                if (t != null) names.add(t.getText().toString());
            }
        }
        return names;
    }

    /** The found stand-in of that kind joined to the place, used lately (a recent row). */
    private DeviceTimers.Device join(LanGateway.Kind kind, int type, String name) {
        // The Target added to TargetRepository is what makes the device show on the recent list,
        // where lampOn and the tests click it.
        DeviceTimers.Device conf = d.join(kind, type, name);
        TargetRepository.add(new Target(conf), null);
        return conf;
    }

    /** The lamp switched on from its recent row (it answers, so it is online). */
    private LanGateway.Device lampOn(View main) throws Exception {
        d.lan();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);   // the recent page's reload as the place opens
        join(LanGateway.Kind.LIGHT, DeviceCatalog.LightType.lightRgbcw, "Lamp");
        LanGateway.Device lamp = d.standIn(LanGateway.Kind.LIGHT);
        row(main.findViewById(R.id.rv_recent), R.id.tv_device_name, "Lamp").findViewById(R.id.tv_on).performClick();
        AppDriver.until(() -> lamp.on);
        assertTrue(lamp.on);
        return lamp;
    }

    /**
     * Registers a phone-number account through the register page, logs in, logs out from the
     * account page, and logs in again. The second login must reuse the same place and add no new
     * one.
     */
    @Test public void registerLoginLoadDataAccountLogoutAndLoginAgain() throws Exception {
        Account.getInstance().clear();
        d.start();
        d.await(SimLoginFragment.class);
        d.click(R.id.tv_register);
        d.await(RegisterFragment.class);
        AppDriver.until(() -> AppDriver.account().captcha(Account.getTermId()) != null);
        // The register form is the first page of the pager.
        View form = ((ViewGroup) d.find(R.id.pager)).getChildAt(0);
        text(form.findViewById(R.id.etNumber), "13800000001");
        text(form.findViewById(R.id.etPassword), "pass-1");
        text(form.findViewById(R.id.etRepeat), "pass-1");
        text(form.findViewById(R.id.etCaptcha), AppDriver.account().captcha(Account.getTermId()));
        ((CheckBox) form.findViewById(R.id.checkbox)).setChecked(true);
        form.findViewById(R.id.tvRegister).performClick();
        AppDriver.until(() -> AppDriver.account().sentCode("+86-13800000001") != null
                && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((EditText) AppDriver.inDialog(R.id.et_code)).setText(AppDriver.account().sentCode("+86-13800000001"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View login = d.await(SimLoginFragment.class).getView();

        text(login.findViewById(R.id.et_account), "13800000001");
        text(login.findViewById(R.id.et_password), "pass-1");
        d.click(R.id.tv_login);
        // The load-data page must come between login and the main page.
        d.await(SimLoadUserDataFragment.class);
        d.await(SimMainFragment.class);
        assertTrue(Account.getInstance().isLoggedIn());
        // The current place and the place count are recorded here so they can be compared after
        // logging in again.
        UniId used = AppConfig.getCurrentNetwork().getSelfId();
        int places = CoreData.getInstance().networkManager.getUserNetworks().size();

        tab(4, MoreFragment.class).findViewById(R.id.rl_account).performClick();
        d.await(AccountDetailFragment.class);
        assertEquals("+86-13800000001", ((TextView) d.find(R.id.tv_account)).getText().toString());
        d.click(R.id.tv_logout);
        // Confirms the logout prompt.
        AppDriver.confirmDialog();
        login = d.await(SimLoginFragment.class).getView();
        assertFalse(Account.getInstance().isLoggedIn());

        // in again: the place used before is in use, and no place was added
        text(login.findViewById(R.id.et_account), "13800000001");
        text(login.findViewById(R.id.et_password), "pass-1");
        d.click(R.id.tv_login);
        d.await(SimLoadUserDataFragment.class);
        d.await(SimMainFragment.class);
        assertEquals(used, AppConfig.getCurrentNetwork().getSelfId());
        assertEquals(places, CoreData.getInstance().networkManager.getUserNetworks().size());
    }

    /**
     * On one place this test covers several things in turn. It switches recent devices on and off,
     * then searches and uses the letter bar on the device list. It creates a group and adds and
     * removes its member, then creates a room with a cover and a member and switches the room on.
     * Finally it checks that the room pager drops a deleted room.
     */
    @Test public void recentOnOffDeviceListSearchAndLettersGroupMembersEditedAndRoomWithCoverAndMemberSwitchedOn() throws Exception {
        View main = main();
        LanGateway.Device lamp = lampOn(main);
        row(main.findViewById(R.id.rv_recent), R.id.tv_device_name, "Lamp").findViewById(R.id.tv_off).performClick();
        AppDriver.until(() -> !lamp.on);
        assertFalse(lamp.on);
        join(LanGateway.Kind.SOCKET, DeviceCatalog.PowerSocketType.powerStrip4, "Strip");
        LanGateway.Device strip = d.standIn(LanGateway.Kind.SOCKET);
        row(main.findViewById(R.id.rv_recent), R.id.tv_device_name, "Strip").findViewById(R.id.tv_on).performClick();
        AppDriver.until(() -> strip.on);
        assertTrue(strip.on);

        View devices = tab(1, DeviceListFragment.class);
        RecyclerView list = (RecyclerView) devices.findViewById(R.id.rvDevice);
        row(list, R.id.tv_device_name, "Lamp");
        row(list, R.id.tv_device_name, "Strip");
        // "str" is expected to leave only "Strip", so the search matches regardless of case. The
        // half-second idle lets the filter's posted work finish before the rows are read.
        text(devices.findViewById(R.id.etWord), "str");
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(Collections.singletonList("Strip"), names(list, R.id.tv_device_name));
        // An empty search word brings the full list back.
        text(devices.findViewById(R.id.etWord), "");
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(names(list, R.id.tv_device_name).containsAll(Arrays.asList("Lamp", "Strip")));   // and the others the place holds

        SideBar side = (SideBar) devices.findViewById(R.id.side);
        // Touching "L" must show the letter overlay with that letter. Touching "X" instead gives
        // the toast for a keyword with no match, since no device name here starts with X.
        touch(side, "L");
        assertEquals(View.VISIBLE, devices.findViewById(R.id.tvLetter).getVisibility());
        assertEquals("L", ((TextView) devices.findViewById(R.id.tvLetter)).getText().toString());
        touch(side, "X");
        assertEquals(d.activity.getString(R.string.not_result_for_keyword, "X"), ShadowToast.getTextOfLatestToast());

        tab(2, GroupAddFragment.class).findViewById(R.id.ivAdd).performClick();
        ((EditText) AppDriver.inDialog(R.id.et_dialog_input)).setText("Hall");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirm).performClick();
        d.await(SimEditGroupFragment.class);
        GlobalNetwork net = AppDriver.net();
        // The group page receives the new group's short id as its "shortId" argument, which is how
        // the test finds the created group on the network.
        DeviceTimers.Group hall = net.findGroup(d.activity.getTopFragment().getArguments().getInt("shortId"));
        assertEquals("Hall", hall.name);
        View group = d.activity.getTopFragment().getView();
        d.click(R.id.rlCandidate);
        row(group.findViewById(R.id.rvTarget), R.id.tv_name, "Lamp").findViewById(R.id.iv_add).performClick();
        // The member count label reads "(1)" once the lamp is a member, and the group map then
        // holds the lamp's id.
        AppDriver.until(() -> "(1)".equals(((TextView) d.find(R.id.tvMemberCount)).getText().toString()));
        assertEquals(lamp.id, net.getGroupMaps(hall.groupId).get(0).devId);
        d.click(R.id.iv_delete);   // a group with a member is kept, and its delete can be asked again
        Dialog confirm = ShadowDialog.getLatestDialog();
        AppDriver.confirmDialog();
        // Waits for a dialog other than the confirm prompt to be shown after confirming, and
        // dismisses it. The group still exists afterwards, as the later steps show.
        AppDriver.until(() -> ShadowDialog.getLatestDialog() != confirm);
        ShadowDialog.getLatestDialog().dismiss();
        d.click(R.id.iv_delete);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().cancel();
        d.click(R.id.rlMember);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);   // the list lays out its member rows
        // Removes the lamp from the member list. The group map emptying shows the removal reached
        // the network.
        row(group.findViewById(R.id.rvTarget), R.id.tv_name, "Lamp").findViewById(R.id.iv_delete).performClick();
        AppDriver.until(() -> net.getGroupMaps(hall.groupId).isEmpty());
        assertTrue(net.getGroupMaps(hall.groupId).isEmpty());

        d.activity.onBackPressed();
        d.await(SimMainFragment.class);
        row(tab(2, GroupAddFragment.class), R.id.tv_device_name, "Hall");
        // Editing the group's members must not have switched the lamp back on.
        assertFalse(lamp.on);

        // The room page is reached from the "more" page's function list, by the row whose text
        // starts with the room string.
        row(tab(4, MoreFragment.class).findViewById(R.id.rv_fun), R.id.tv_fun, d.activity.getString(R.string.room)).performClick();
        d.await(SimRoomFragment.class);
        d.click(R.id.iv_center_add);
        View edit = d.await(EditRoomFragment.class).getView();
        text(edit.findViewById(R.id.et_name), "Hall");
        d.click(R.id.ll_cover);
        ((RecyclerView) AppDriver.inDialog(R.id.rv_cover)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        d.click(R.id.ll_count);
        View members = d.await(RoomMemberFragment.class).getView();
        // The member page receives the new room's id as its "uniId" argument; the room is already
        // saved as a tag named "Hall" at this point.
        UniId roomId = new UniId(d.activity.getTopFragment().getArguments().getString("uniId"));
        assertEquals("Hall", net.getTag(roomId).name);
        members.findViewById(R.id.rlCandidate).performClick();
        row(members.findViewById(R.id.rvTarget), R.id.tv_name, "Lamp").findViewById(R.id.iv_add).performClick();
        AppDriver.until(() -> net.getTagRelations(roomId).size() == 1);
        assertEquals(lamp.id, net.getTagRelations(roomId).get(0).targetId);
        d.activity.onBackPressed();
        d.await(EditRoomFragment.class);
        d.click(R.id.tv_save);
        d.await(SimRoomFragment.class);
        AppDriver.until(() -> net.getTag(roomId).custIcon == 0);
        assertEquals(0, net.getTag(roomId).custIcon);
        assertEquals("0", CoverStore.getCover(d.activity, Account.getInstance().userName, net.getNetId(), roomId));

        // Switching the room on must switch its member lamp on.
        row(d.find(R.id.vp_content), R.id.tv_name, "Hall").findViewById(R.id.tv_on).performClick();
        AppDriver.until(() -> lamp.on);
        assertTrue(lamp.on);

        // a second room, the app left and back, then "Hall" deleted: one page is left, the other room's
        net.saveTag(new DeviceTimers.Tag(net.getNetId(), UniId.newRandom(), "Den", 0), null);
        // Waits for the pager to show the second room, leaves the app and returns, then deletes
        // "Hall" from the network. The pager must then be left with exactly one page, titled
        // "Den".
        ViewPager pages = (ViewPager) d.find(R.id.vp_content);
        AppDriver.until(() -> pages.getAdapter().getCount() == 2);
        ShadowLooper.idleMainLooper();
        d.leaveAndReturn();
        net.deleteTag(roomId, true);
        AppDriver.until(() -> pages.getAdapter().getCount() == 1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, pages.getChildCount());
        assertEquals("Den", pages.getAdapter().getPageTitle(0));
    }

    /** A finger on the side bar's letter. */
    private static void touch(SideBar side, String letter) {
        // Aims at the middle of the letter's band on the bar. For example, with 26 letters on a
        // 520-pixel bar, "L" at index 11 gives (11 + 0.5) × 20 = 230. Only a down event is sent,
        // and the looper is idled so the bar's response runs.
        float y = (side.getLetters().indexOf(letter) + 0.5f) * side.getHeight() / side.getLetters().size();
        long t = SystemClock.uptimeMillis();
        side.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, side.getWidth() / 2f, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Opens the add page from the main page's popup and adds the curtain its scan finds. The test
     * then checks the curtain joined the place, opens it from the device list, and opens the
     * curtain fully.
     */
    @Test public void addPageListsAFoundDeviceAndAddsIt() throws Exception {
        View main = main();
        d.lan();
        main.findViewById(R.id.iv_add).performClick();
        // The add button opens a popup window, not a page; its "add device" entry is reached
        // through Robolectric's latest popup.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_add_device).performClick();
        ShadowLooper.idleMainLooper();
        View page = d.await(AddDeviceFragment.class).getView();
        // the page's scan finds the stand-in's curtain, not yet in the place
        LanGateway.Device curtain = d.standIn(LanGateway.Kind.CURTAIN);
        View row = row(page, R.id.title, DeviceCatalog.nameOf(curtain.devType));
        // Confirms the curtain is not yet in the place before its add button is pressed.
        assertNull(AppDriver.net().getDeviceOrSelf(curtain.id));
        row.findViewById(R.id.add).performClick();
        // it joins the place over its LAN, and the page says so when the join is answered
        String added = d.activity.getString(R.string.add_device_success);
        AppDriver.until(() -> added.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(added, ShadowToast.getTextOfLatestToast());
        assertNotNull(AppDriver.net().getDeviceOrSelf(curtain.id));
        // once it has told its state it is on the devices tab, and its page opens it
        AppDriver.online(curtain.id);
        d.activity.onBackPressed();
        d.await(SimMainFragment.class);
        row(tab(1, DeviceListFragment.class), R.id.tv_device_name, DeviceCatalog.nameOf(curtain.devType)).performClick();
        d.await(CommonControlFragment.class);
        d.click(R.id.iv_open);
        AppDriver.until(() -> curtain.position == 100);
        assertEquals(100, curtain.position);
    }

    /**
     * Works on a logged-in user's place list. It creates "Office" and switches to it, renames it,
     * opens its share code, and then deletes it. After the delete the first place must be current
     * again, and "Office" must be gone from the list.
     */
    @Test public void networksAreCreatedSwitchedRenamedSharedAndDeleted() throws Exception {
        loggedIn("places@mail.example");
        GlobalNetwork home = AppDriver.net();
        tab(4, MoreFragment.class).findViewById(R.id.ll_net).performClick();
        View page = d.await(NetlistFragment.class).getView();
        row(page, R.id.tvName, home.getName());

        d.click(R.id.ivAdd);
        text(AppDriver.inDialog(R.id.etName), "Office");
        AppDriver.inDialog(R.id.tvOk).performClick();
        row(page, R.id.tvName, "Office").performClick();
        // Choosing "use" in the row's dialog is what makes the new place the current network.
        AppDriver.inDialog(R.id.use).performClick();
        AppDriver.until(() -> "Office".equals(AppDriver.net().getName()));
        assertEquals("Office", AppDriver.net().getName());

        row(page, R.id.tvName, "Office").performClick();
        AppDriver.inDialog(R.id.rl_modify_name).performClick();
        text(AppDriver.inDialog(R.id.etName), "Office 2");
        AppDriver.inDialog(R.id.tvOk).performClick();
        AppDriver.until(() -> "Office 2".equals(AppDriver.net().getName()));
        assertEquals("Office 2", AppDriver.net().getName());
        assertEquals(0, AppDriver.net().labels().length);   // the pre-filled "All" is no location, as on create

        row(page, R.id.tvName, "Office 2").performClick();
        AppDriver.inDialog(R.id.rl_share).performClick();
        // Choosing the soft share option shows the code image once it is ready.
        AppDriver.inDialog(R.id.tv_soft).performClick();
        View code = AppDriver.inDialog(R.id.iv_code);
        AppDriver.until(() -> code.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, code.getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        UniId office = AppDriver.net().getSelfId();
        row(page, R.id.tvName, "Office 2").performClick();
        AppDriver.inDialog(R.id.rl_delete).performClick();
        // The delete only goes ahead once the confirm phrase from the app's strings is typed.
        text(AppDriver.inDialog(R.id.et_confirm), d.activity.getString(R.string.i_confirm_delete));
        AppDriver.inDialog(R.id.tv_reopen).performClick();
        AppDriver.until(() -> CoreData.getInstance().networkManager.getNetwork(office) == null);
        assertNull(CoreData.getInstance().networkManager.getNetwork(office));
        assertEquals(home.getSelfId(), AppDriver.net().getSelfId());
        AppDriver.until(() -> !names(page, R.id.tvName).toString().contains("Office"));
        assertFalse(names(page, R.id.tvName).toString().contains("Office"));
    }

    /**
     * A newly logged-in user's place must list exactly one user row, which carries the owner role.
     */
    @Test public void networkUsersListTheLoggedInUserAsOwner() throws Exception {
        loggedIn("users@mail.example");
        tab(4, MoreFragment.class).findViewById(R.id.ll_user).performClick();
        View page = d.await(NetUserFragment.class).getView();
        // the sync stand-in knows no contacts (the account line stays blank): the user is the owner's row
        row(page, R.id.tv_role, d.activity.getString(R.string.user_role_owner));
        assertEquals(1, names(page, R.id.tv_role).size());
    }

    /**
     * An invitation arriving for the owner's place opens the permission page. Ticking the "Porch"
     * device and going back must grant the joiner a permission on that device.
     */
    @Test public void joinRequestIsToldAndTheTickedDeviceGranted() throws Exception {
        loggedIn("owner@mail.example");
        GlobalNetwork net = AppDriver.net();
        UniId porch = net.findDevice(AppDriver.addDevice(DeviceCatalog.LightType.lightRgbcw, "Porch")).devId;
        // the push tells the App of this test only (each test's App adds its own listener to the one core: the newest)
        List<CoreData.CoreDataListener> apps = new ArrayList<>();
        // Collects every listener the core holds. All but the last one added are then removed, so
        // only the newest, this test's App, reacts to the push.
        CoreData.getInstance().appListeners.dispatch(apps::add);
        apps.subList(0, apps.size() - 1).forEach(CoreData.getInstance().appListeners::remove);
        // the joiner's phone sends what its scan of the owner's code sends; its token, new to the sync
        // stand-in, stands for the user of that id
        UniId joiner = UniId.newRandom();
        NetSyncTrans.ShareOps.NetworkInvitation ask = new NetSyncTrans.ShareOps.NetworkInvitation(net.getSelfId(),
                CoreData.getInstance().accountInfo.getUserId(), null, null, "user") {
            @Override public String getAccessToken() {
                return joiner.toString();
            }
        };
        ask.setJoiner("Guest", joiner.toString(), "let me in");
        ask.execute(null);
        View page = d.await(PermPickFragment.class).getView();
        assertTrue(((TextView) page.findViewById(R.id.tv_net)).getText().toString().contains(net.getName()));
        d.click(R.id.rl_device);
        row(page, R.id.tv_name, "Porch").findViewById(R.id.checkbox).performClick();
        // The device count shows "(1)" after ticking one device.
        assertEquals("(1)", ((TextView) page.findViewById(R.id.tv_device_count)).getText().toString());
        // Going back from the permission page is what sends the answer.
        d.activity.onBackPressed();
        d.await(SimMainFragment.class);
        // the answer went out: the stand-in lists the joiner as a member with the device (the owner's syncs of the place read it)
        for (int i = 0; i < 3 && AppDriver.net().listPermissions(joiner).isEmpty(); i++) {
            CoreData.getInstance().accountServer.syncNetwork(net.getSelfId(), net.getName(), false);
            AppDriver.until(() -> !AppDriver.net().listPermissions(joiner).isEmpty());
        }
        assertEquals(porch, AppDriver.net().listPermissions(joiner).get(0).authId);
    }

}
