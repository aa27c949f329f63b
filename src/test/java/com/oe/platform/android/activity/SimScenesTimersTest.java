/*
 * Drives the sim-style app under Robolectric, starting from launch each time. It creates and runs
 * a scene and runs the default scene, then creates a weekly timer on a LAN light, switches it off
 * and on, and deletes it. It also checks the monitor centre's two tags and the message for a
 * gateway that is not ready. Each test gets its own AppDriver, closed after it, while
 * AppDriver.up(0) and down() bracket the whole class, so the core's state carries from one test to
 * the next. main() and more() bring the UI to the main page or the More tab. row() and timer()
 * poll until a RecyclerView has laid out enough children, then assert, so a timeout reports the
 * counts.
 */
package com.oe.platform.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.oe.platform.android.App;
import com.oe.platform.android.R;
import com.oe.platform.android.fragment.GroupMonitorFragment;
import com.oe.platform.android.styles.sim.MonitorCenterFragment;
import com.oe.platform.android.styles.sim.RepeatedTimerFragment;
import com.oe.platform.android.styles.sim.SceneEditFragment;
import com.oe.platform.android.styles.sim.SceneListFragment;
import com.oe.platform.android.styles.sim.SimLoginFragment;
import com.oe.platform.android.styles.sim.SimMainFragment;
import com.oe.platform.android.styles.sim.SimPendingFragment;
import com.oe.platform.android.styles.sim.TimerSettingFragment;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.devices.control.DeviceApi;
import com.ws.up.frame.devices.control.callback.ProtocolCallback;
import com.ws.up.frame.network.DeviceTimers;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.LanGateway;

/** The sim style's scenes, timers, pending devices and monitor centre, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w360dp-h640dp")
public class SimScenesTimersTest {
    /**
     * JUnit makes a new instance for every test, so each test has its own driver, while the
     * class-level setup below is shared.
     */
    private final AppDriver d = new AppDriver();

    /**
     * Runs once for the class with setting 0; every test then reuses this environment, which is
     * why main() must cope with an account left in by an earlier test.
     */
    @BeforeClass public static void up() throws Exception {
        AppDriver.up(0);
    }

    @AfterClass public static void down() {
        AppDriver.down();
    }

    /**
     * Runs after every test, pass or fail, so each test tears down what its own start() opened.
     */
    @After public void close() {
        d.close();
    }

    /** The light behind the LAN gateway stand-in (AppDriver.lan) in the place; switched off once, so it is online. */
    private LanGateway.Device lanLight() throws Exception {
        // Opens the LAN first; join then adds a LIGHT of type lightRgbcw named "Lamp" and returns
        // its config, whose devId picks the actor used below.
        d.lan();
        DeviceTimers.Device conf = d.join(LanGateway.Kind.LIGHT, DeviceTimers.DeviceCatalog.LightType.lightRgbcw, "Lamp");
        // -1 means no answer yet; the callback stores the protocol result code, until() polls for
        // any value >= 0, and 0 is then asserted as success.
        AtomicInteger result = new AtomicInteger(-1);
        ((DeviceApi) AppDriver.net().getDeviceActor(conf.devId)).sendDefault(new ActContext.PowerAction(false), new ProtocolCallback() {
            @Override public void onResult(int code) {
                result.set(code);
            }
        });
        AppDriver.until(() -> result.get() >= 0);
        assertEquals(0, result.get());
        // Returns the LanGateway's own record of the light; the timer test reads its timers map to
        // see what the app wrote.
        return d.standIn(LanGateway.Kind.LIGHT);
    }

    /** The main page after a guest login (the account may still be in from an earlier test). */
    private View main() throws InterruptedException {
        // Launches the activity, then gives home() the login fragment class, its "not now" button
        // id and the main fragment class, and gets back the main page's view.
        d.start();
        return d.home(SimLoginFragment.class, R.id.tv_not_now, SimMainFragment.class);
    }

    /** The More tab (the fifth of the default modules) and its list of the other modules. */
    private View more() throws InterruptedException {
        View main = main();
        // ll4 is the fifth tab. firstRow waits until the module list rv_fun shows a row, so
        // callers can pick modules by row index at once.
        main.findViewById(R.id.ll4).performClick();
        AppDriver.firstRow(main, R.id.rv_fun);
        return main;
    }

    private static String text(View row, int id) {
        // Fails the test by exception if the id is missing or is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A row of a list once the list has that many. */
    private static View row(View page, int listId, int index) throws InterruptedException {
        RecyclerView list = (RecyclerView) page.findViewById(listId);
        // For index 1 this waits for at least 2 laid-out children. The assert repeats the check so
        // that a timeout reports the laid-out children against the adapter's item count (-1 when
        // there is no adapter).
        AppDriver.until(() -> list.getChildCount() > index);
        assertTrue("rows " + list.getChildCount() + " of " + (list.getAdapter() == null ? -1 : list.getAdapter().getItemCount()),
                list.getChildCount() > index);
        // getChildAt counts laid-out children, not adapter positions; after a scroll, child 0 need
        // not be item 0, which is why the scene test uses findViewHolderForAdapterPosition.
        return list.getChildAt(index);
    }

    @Test public void sceneIsCreatedAndRunAndAnAutoSceneRuns() throws Exception {
        View more = more();
        // Row 0 of the module list opens the scene list.
        row(more, R.id.rv_fun, 0).performClick();   // scene
        d.await(SceneListFragment.class);
        d.click(R.id.iv_add);
        ((EditText) AppDriver.inDialog(R.id.et_name)).setText("Evening");
        AppDriver.inDialog(R.id.tv_confirm).performClick();
        View edit = d.await(SceneEditFragment.class).getView();
        // The editor's arguments carry the new scene's UniId as a string, so the network's copy of
        // the scene can be checked by id.
        UniId scene = new UniId(d.activity.getTopFragment().getArguments().getString("uniId"));
        assertEquals("Evening", AppDriver.net().getScene(scene).name);
        // Row 1 of the scene items is the All group, whose name must equal group 0's. Choosing
        // "on" for it adds exactly one item to the scene, written asynchronously, hence the wait.
        View all = row(edit, R.id.rv_scene_item, 1);   // the groups: All
        assertEquals(AppDriver.net().findGroup(0).name, text(all, R.id.tv_target_name));
        all.performClick();
        AppDriver.inDialog(R.id.ll_on).performClick();   // all on
        AppDriver.until(() -> AppDriver.net().listSceneItems(scene).size() == 1);
        assertEquals(1, AppDriver.net().listSceneItems(scene).size());
        d.click(R.id.iv_back);

        View list = d.await(SceneListFragment.class).getView();
        // In the scene list, row 0 is the custom header and row 1 is the new scene.
        View custom = row(list, R.id.rv_scene, 1);
        assertEquals("Evening", text(custom, R.id.tv_device_name));
        String execute = d.activity.getString(R.string.execute);
        // The button reads "executing" right after the click and goes back to "execute" when the
        // run ends; the until waits for that return.
        custom.findViewById(R.id.tv_execute).performClick();
        assertEquals(d.activity.getString(R.string.executing), text(custom, R.id.tv_execute));
        AppDriver.until(() -> execute.equals(text(custom, R.id.tv_execute)));
        assertEquals(execute, text(custom, R.id.tv_execute));

        RecyclerView scenes = (RecyclerView) list.findViewById(R.id.rv_scene);
        // Adapter position 3 is the default scene, after the custom header, Evening and the auto
        // header. Scrolling and then polling for its view holder is needed because it may not be
        // laid out on a 640dp screen.
        scenes.scrollToPosition(3);   // custom header, scene, auto header, default scene
        AppDriver.until(() -> scenes.findViewHolderForAdapterPosition(3) != null);
        View auto = scenes.findViewHolderForAdapterPosition(3).itemView;
        assertEquals(d.activity.getString(R.string.default_scene), text(auto, R.id.tv_device_name));
        auto.findViewById(R.id.tv_execute).performClick();
        assertEquals(d.activity.getString(R.string.executing), text(auto, R.id.tv_execute));
        AppDriver.until(() -> execute.equals(text(auto, R.id.tv_execute)));
        assertEquals(execute, text(auto, R.id.tv_execute));
    }

    @Test public void weeklyTimerIsCreatedSwitchedAndDeleted() throws Exception {
        View more = more();
        LanGateway.Device lamp = lanLight();
        // Row 2 of the module list opens the repeated timer page. The lamp is device row 0 there,
        // and lanLight() has already made it answer.
        row(more, R.id.rv_fun, 2).performClick();   // timer
        View page = d.await(RepeatedTimerFragment.class).getView();
        View device = row(page, R.id.rv_timer, 0);
        assertEquals("Lamp", text(device, R.id.tv_name));
        device.performClick();   // opens and reads the lamp's timers: none
        // The add control is taken from row 1 of the lamp's nested timer list.
        timer(page, 1).findViewById(R.id.ll_add).performClick();

        d.await(TimerSettingFragment.class);
        d.click(R.id.ll_date);
        // Switches to weekly mode. Each day is clicked only when its selected state differs from
        // the wanted one (Monday on, the rest off), so the loop works whatever days the dialog
        // preselects.
        AppDriver.inDialog(R.id.tv_weekly).performClick();
        int[] days = {R.id.tv_mon, R.id.tv_tue, R.id.tv_wed, R.id.tv_thu, R.id.tv_fri, R.id.tv_sat, R.id.tv_sun};
        for (int day : days) {   // Monday only
            if (AppDriver.inDialog(day).isSelected() != (day == R.id.tv_mon)) AppDriver.inDialog(day).performClick();
        }
        // Saves the days dialog and then the timer page; the timer reaches the lamp
        // asynchronously, hence the wait on lamp.timers.
        AppDriver.inDialog(R.id.tv_save).performClick();
        d.click(R.id.tv_save);
        AppDriver.until(() -> !lamp.timers.isEmpty());
        assertEquals(1, lamp.timers.size());
        // With a single entry, the first value is the new timer's byte slot.
        byte[] slot = lamp.timers.values().iterator().next();
        assertEquals(0x80, slot[0] & 0x80);   // enabled
        // 0x80 | 1 is 0x81. Masking with 0xFF reads the signed byte as 0..255, so a stored 0x81
        // (Java value -127) compares as 129.
        assertEquals(0x80 | 1, slot[1] & 0xFF);   // weekly, Monday

        View back = d.await(RepeatedTimerFragment.class).getView();
        // Back on the timer page, the new timer is row 0 of the nested list.
        Switch enabled = (Switch) timer(back, 0).findViewById(R.id.switch_timer);
        assertTrue(enabled.isChecked());
        // Unchecking writes the timer with bit 0x80 of byte 0 cleared; the test waits until the
        // lamp's copy shows that.
        enabled.setChecked(false);
        AppDriver.until(() -> (lamp.timers.values().iterator().next()[0] & 0x80) == 0);
        assertEquals(0, lamp.timers.values().iterator().next()[0] & 0x80);
        // The switch is changed again only once it is enabled. Each step fetches the row afresh
        // through timer() instead of reusing the earlier view.
        AppDriver.until(() -> timer(back, 0).findViewById(R.id.switch_timer).isEnabled());
        ((Switch) timer(back, 0).findViewById(R.id.switch_timer)).setChecked(true);
        AppDriver.until(() -> (lamp.timers.values().iterator().next()[0] & 0x80) != 0);
        assertEquals(0x80, lamp.timers.values().iterator().next()[0] & 0x80);

        AppDriver.until(() -> timer(back, 0).findViewById(R.id.switch_timer).isEnabled());
        // A long click on the timer row asks to delete it; once confirmed, the lamp's map empties.
        timer(back, 0).performLongClick();
        AppDriver.confirmDialog();
        AppDriver.until(() -> lamp.timers.isEmpty());
        assertTrue(lamp.timers.isEmpty());
    }

    /** A row of the first device's timer list (the timers, then the add/refresh footer), once shown. */
    private static View timer(View page, int index) {
        try {
            // Waits for both levels in one poll: the first device row and enough rows in its
            // nested rv_timer_item list. After that, the two row() calls below find their rows at
            // once.
            AppDriver.until(() -> {
                View device = ((RecyclerView) page.findViewById(R.id.rv_timer)).getChildAt(0);
                return device != null && ((RecyclerView) device.findViewById(R.id.rv_timer_item)).getChildCount() > index;
            });
            return row(row(page, R.id.rv_timer, 0), R.id.rv_timer_item, index);
        } catch (InterruptedException e) {
            // Turns the checked InterruptedException into an AssertionError, so that lambdas
            // passed to until(), as in the switch waits, can call timer().
            throw new AssertionError(e);
        }
    }

    @Test public void monitorCentreShowsEnergyAndTemperature() throws Exception {
        View more = more();
        // ll_monitor on the More page opens the monitor centre.
        more.findViewById(R.id.ll_monitor).performClick();
        View page = d.await(MonitorCenterFragment.class).getView();
        // Waits for row 1 and then expects exactly two tags. Their labels are joined with "|" so
        // the checks don't depend on whether temperature or total power comes first.
        View first = row(page, R.id.tagList, 1);
        assertEquals(2, ((RecyclerView) page.findViewById(R.id.tagList)).getAdapter().getItemCount());
        RecyclerView tags = (RecyclerView) page.findViewById(R.id.tagList);
        String labels = text(tags.getChildAt(0), R.id.label) + "|" + text(tags.getChildAt(1), R.id.label);
        assertTrue(labels, labels.contains(d.activity.getString(R.string.tag_n_temp_in)));
        assertTrue(labels, labels.contains(d.activity.getString(R.string.tag_n_power_total)));
        // Clicking a tag row opens its group monitor page.
        first.performClick();
        d.await(GroupMonitorFragment.class);
    }

    @Test public void pendingGatewayIsListed() throws Exception {
        // The app runs before the gateway is added; closing and starting again builds a new main
        // page that already has the gateway.
        main();
        AppDriver.addDevice(DeviceTimers.DeviceCatalog.DeviceTypeIds.gateway, "Hub");
        d.close();
        View main = main();   // the recent tab, with the message row on top
        View message = AppDriver.firstRow(main, R.id.rv_recent);
        assertEquals(d.activity.getString(R.string.gateways_not_ready_npw), text(message, R.id.tv_sub_title));
        message.performClick();
        View page = d.await(SimPendingFragment.class).getView();
        // Row 0 of the pending list is itself the header TextView, so its text is read directly;
        // row 1 is the gateway.
        assertEquals(d.activity.getString(R.string.gateways_not_ready), ((TextView) row(page, R.id.recycler, 0)).getText().toString());
        assertEquals("Hub", text(row(page, R.id.recycler, 1), R.id.tv_device_name));
    }
}
