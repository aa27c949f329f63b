package com.oe.platform.android.activity;

import static com.oe.platform.android.activity.AppDriver.addDevice;
import static com.oe.platform.android.activity.AppDriver.confirmDialog;
import static com.oe.platform.android.activity.AppDriver.firstRow;
import static com.oe.platform.android.activity.AppDriver.inDialog;
import static com.oe.platform.android.activity.AppDriver.rowNamed;
import static com.oe.platform.android.activity.AppDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.oe.platform.android.App;
import com.oe.platform.android.R;
import com.oe.platform.android.data.MusicPlayer;
import com.oe.platform.android.data.RecentStore;
import com.oe.platform.android.styles.blue.BlueLoginFragment;
import com.oe.platform.android.styles.blue.BlueMain;
import com.oe.platform.android.styles.blue.BlueMicrowaveLightControl;
import com.ws.api.Account;
import com.oe.platform.android.entity.RecentItem;
import com.oe.platform.android.styles.blue.BlueAboutUs;
import com.oe.platform.android.styles.blue.BlueAddDeviceFragment;
import com.oe.platform.android.styles.blue.BlueEditGroupFragment;
import com.oe.platform.android.styles.blue.BlueTopBarFragment;
import com.oe.platform.android.styles.blue.BlueLightControl;
import com.oe.platform.android.styles.blue.BluePlaceFragment;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.utils.TaskScheduler;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowToast;
import standin.LanGateway;


/** The blue style's jobs (style setting 2), each from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w360dp-h640dp")
public class BlueStyleTest {
    /**
     * Runs once before any test; the argument is the style setting that the class doc gives as
     * blue.
     */
    @BeforeClass public static void standIns() throws Exception {
        AppDriver.up(2);
    }

    /**
     * Runs once after the last test, pairing with the up call above.
     */
    @AfterClass public static void stop() {
        AppDriver.down();
    }



    private final AppDriver d = new AppDriver();

    @After public void close() {
        d.close();
    }



    /** The blue main page after a local login (the account may still be in from an earlier test). */
    private View main() throws InterruptedException {
        // Passes the login page class, the temporary-login button and the main page class. The
        // same call is used whether or not the login page shows first.
        return d.home(BlueLoginFragment.class, R.id.btn_login_temp, BlueMain.class);
    }




    @Test public void localLoginOpensMainWithTabs() throws Exception {
        d.start();
        View v = main();
        // Selecting the group tab must show the add button. Selecting the recent tab must hide it
        // again, as INVISIBLE rather than GONE.
        v.findViewById(R.id.ll_group).performClick();
        assertTrue(v.findViewById(R.id.ll_group).isSelected());
        assertEquals(View.VISIBLE, v.findViewById(R.id.iv_add).getVisibility());
        v.findViewById(R.id.ll_recent).performClick();
        assertEquals(View.INVISIBLE, v.findViewById(R.id.iv_add).getVisibility());
    }

    @Test public void drawerOpensAboutPlacesAndAccount() throws Exception {
        // start returns the activity, kept so back presses can be sent to it between drawer pages.
        MainActivity a = d.start();
        main();
        // Each drawer entry is opened from the main page and left with back, which must return to
        // BlueMain before the next entry is clicked.
        d.click(R.id.ll_about);
        View about = d.await(BlueAboutUs.class).getView();
        assertEquals("V1.5.6", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        a.onBackPressed();
        d.await(BlueMain.class);
        d.click(R.id.ll_net);
        View places = d.await(BluePlaceFragment.class).getView();
        RecyclerView.Adapter list = ((RecyclerView) places.findViewById(R.id.rv_place)).getAdapter();
        // The place list fills asynchronously, so the assertion runs only after until has seen the
        // adapter hold an item.
        until(() -> list.getItemCount() > 0);
        assertTrue(list.getItemCount() >= 1);
        a.onBackPressed();
        d.await(BlueMain.class);
        // The account entry is expected to land on the login page.
        d.click(R.id.ll_account);
        d.await(BlueLoginFragment.class);
    }

    @Test public void logoutReturnsToLogin() throws Exception {
        d.start();
        main();
        // Logout asks for confirmation. After confirmDialog answers it, the login page must show
        // and the account must report logged out.
        d.click(R.id.tv_logout);
        confirmDialog();
        d.await(BlueLoginFragment.class);
        assertFalse(Account.getInstance().isLoggedIn());
    }


    /** From the recent tab (the light was used before) to its control page. */
    private View control(MainActivity a, int type) throws InterruptedException {
        // Adds a new device of the given type, named Lamp, before the recent tab opens. Later
        // tests read RecentStore.items.get(0) as this device.
        View main = main();
        RecentStore.add(addDevice(type, "Lamp"));
        main.findViewById(R.id.ll_recent).performClick();
        View row = firstRow(main, R.id.rv_recent);
        // The row's own on button is tapped first and must show as selected before the row itself
        // is clicked to open the control page.
        row.findViewById(R.id.tv_on).performClick();
        assertTrue(row.findViewById(R.id.tv_on).isSelected());
        row.performClick();
        d.await(BlueLightControl.class);
        // Lets one second of the page's delayed main-looper work run before the view is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Once await has seen the control page, its view is the activity's top fragment. The
        // microwave test looks for a BlueMicrowaveLightControl among that fragment's children.
        return a.getTopFragment().getView();
    }

    @Test public void lightColourPresetsEffectsAndMusic() throws Exception {
        MainActivity a = d.start();
        View page = control(a, DeviceTimers.DeviceCatalog.LightType.lightRgbcw);
        // Off is selected first, so the red tap that follows can be seen to switch the light back
        // on.
        page.findViewById(R.id.tv_off).performClick();
        assertTrue(page.findViewById(R.id.tv_off).isSelected());
        page.findViewById(R.id.iv_red).performClick();
        assertTrue(page.findViewById(R.id.tv_on).isSelected());
        assertNotNull(((ImageView) page.findViewById(R.id.iv_red)).getDrawable());
        // After iv_switch, a second red tap must leave the sk_rgb seek bar visible.
        page.findViewById(R.id.iv_switch).performClick();
        page.findViewById(R.id.iv_red).performClick();
        assertTrue(page.findViewById(R.id.sk_rgb).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.tv_scene).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        page.findViewById(R.id.iv_rainbow_flash).performClick();
        assertNotNull(((ImageView) page.findViewById(R.id.iv_rainbow_flash)).getDrawable());
        page.findViewById(R.id.tv_music).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(page.findViewById(R.id.tv_music).isSelected());
        // Music mode must target the device that control added, which is the first recent item.
        assertEquals(RecentStore.items.get(0).getId(), MusicPlayer.getTargetShortId());
    }

    @Test public void microwaveModesAndCustomSettings() throws Exception {
        MainActivity a = d.start();
        View page = control(a, DeviceTimers.DeviceCatalog.MicrowaveType.rgbcw);
        // For a microwave device the colour tab reads as the settings string and the music tab is
        // gone.
        assertEquals(a.getString(R.string.settings), ((TextView) page.findViewById(R.id.tv_color)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.tv_music).getVisibility());
        // getChildAt counts laid-out child views, not adapter positions, so indexes 3 and 4 below
        // are the fourth and fifth rows on screen.
        View parking = firstRow(page, R.id.rv_scene);
        parking.performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.disable_cover).getVisibility());
        RecyclerView modes = (RecyclerView) page.findViewById(R.id.rv_scene);
        modes.getChildAt(4).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.sv).getVisibility());
        modes.getChildAt(3).performClick();   // custom: polled every second while the page is open
        assertEquals(View.GONE, page.findViewById(R.id.disable_cover).getVisibility());
        // pollRunnable is private, so it is read by reflection from the microwave child of the top
        // fragment. If several children matched, the last one would win.
        Field poll = BlueMicrowaveLightControl.class.getDeclaredField("pollRunnable");
        poll.setAccessible(true);
        Runnable polling = null;
        for (Fragment f : a.getTopFragment().getChildFragmentManager().getFragments()) {
            if (f instanceof BlueMicrowaveLightControl) polling = (Runnable) poll.get(f);
        }
        assertNotNull(polling);
        // After back and an idle looper, the scheduler's remove must return false, which the
        // message ties to the closed page's poll no longer being scheduled.
        a.onBackPressed();
        d.await(BlueMain.class);
        ShadowLooper.idleMainLooper();
        assertFalse("the closed page's poll is still scheduled", TaskScheduler.timer().remove(polling));
    }


    @Test public void groupIsCreatedEditedAndDeleted() throws Exception {
        MainActivity a = d.start();
        View v = main();
        v.findViewById(R.id.ll_group).performClick();
        // With the group tab selected, the add button opens a name dialog; confirming it opens the
        // edit page for the new group.
        d.click(R.id.iv_add);
        ((EditText) inDialog(R.id.et_dialog_input)).setText("Hall");
        inDialog(R.id.btn_dialog_confirm).performClick();
        d.await(BlueEditGroupFragment.class);
        GlobalNetwork net = CoreData.getInstance().networks.getCurrent();
        // The edit page's shortId argument identifies the new group in the current network and is
        // used for every later lookup.
        int hall = a.getTopFragment().getArguments().getInt("shortId");
        assertEquals("Hall", net.findGroup(hall).name);
        ((EditText) a.getTopFragment().getView().findViewById(R.id.name)).setText("Hall 2");
        d.click(R.id.confirm);
        d.await(BlueMain.class);
        assertEquals("Hall 2", net.findGroup(hall).name);
        // below the place's "All" group
        RecyclerView groups = (RecyclerView) d.find(R.id.rv_group);
        // Waiting for more than one row makes the last child the new group, not the All row.
        until(() -> groups.getChildCount() > 1);
        groups.getChildAt(groups.getChildCount() - 1).performLongClick();
        inDialog(R.id.rl_delete).performClick();
        ShadowDialog.getLatestDialog().cancel();   // a cancelled delete leaves none pending
        // A second long-press and delete is confirmed this time. The group then leaves the network
        // asynchronously, so until waits for findGroup to return null.
        groups.getChildAt(groups.getChildCount() - 1).performLongClick();
        inDialog(R.id.rl_delete).performClick();
        confirmDialog();
        until(() -> net.findGroup(hall) == null);
        assertNull(net.findGroup(hall));
    }

    @Test public void deviceIsRenamed() throws Exception {
        MainActivity a = d.start();
        control(a, DeviceTimers.DeviceCatalog.LightType.lightRgbcw);
        // control added this item first, so index 0 is the lamp. Its id is the int that findDevice
        // is given below.
        int lamp = ((RecentItem) RecentStore.items.get(0)).getId();
        // The more menu's rename entry opens a top-bar page with a name field. The new name is
        // read back by polling the network's device record.
        d.click(R.id.iv_more);
        inDialog(R.id.rl_modify_name).performClick();
        d.await(BlueTopBarFragment.class);
        ((EditText) a.getTopFragment().getView().findViewById(R.id.et_new_name)).setText("Desk");
        d.click(R.id.iv_confirm);
        GlobalNetwork net = CoreData.getInstance().networks.getCurrent();
        until(() -> "Desk".equals(net.findDevice(lamp).name));
        assertEquals("Desk", net.findDevice(lamp).name);
    }

    @Test public void addDevicePageAddsADeviceItsScanFinds() throws Exception {
        MainActivity a = d.start();
        View v = main();
        d.lan();
        v.findViewById(R.id.ll_device).performClick();
        d.click(R.id.iv_add);
        View page = d.await(BlueAddDeviceFragment.class).getView();
        // the page's scan finds the stand-in's light, not yet in the place; added, it joins the place
        LanGateway.Device light = d.standIn(LanGateway.Kind.LIGHT);
        String name = DeviceTimers.DeviceCatalog.nameOf(light.devType);
        rowNamed((RecyclerView) page.findViewById(R.id.rv_add_device), R.id.title, name).findViewById(R.id.add).performClick();
        String added = a.getString(R.string.add_device_success);
        // Success shows as a toast. The test waits for its text, then checks that the device is in
        // the current network.
        until(() -> added.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(added, ShadowToast.getTextOfLatestToast());
        assertNotNull(AppDriver.net().getDeviceOrSelf(light.id));
        // once it has told its state it is listed on the devices tab, and its page switches it on
        AppDriver.online(light.id);
        a.onBackPressed();
        View main = d.await(BlueMain.class).getView();
        main.findViewById(R.id.ll_device).performClick();
        rowNamed((RecyclerView) main.findViewById(R.id.rv_device), R.id.tv_name, name).performClick();
        d.await(BlueLightControl.class);
        d.click(R.id.tv_on);
        until(() -> light.on);
        assertTrue(light.on);
    }
}
