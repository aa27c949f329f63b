/*
 * Hosts the control screen for one device or group: a title bar with name, power switch and
 * more-menu, and a tab pager whose pages depend on the device type. The type comes from the
 * arguments, or for groups from the group record fetched in the background; tabs are built only
 * once it is known. Each tab fragment is created by reflection and receives `shortId`, `isGroup`
 * and the type under `devType`. For single devices, the power switch and a connection label are
 * refreshed by `pollTask` and `stateRefresher`. These are started on resume and by network events,
 * and `pollTask` is stopped on pause.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.base.BaseFragment2;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.data.MusicPlayer;
import com.oe.platform.android.fragment.MusicPlayerFragment;
import com.oe.platform.android.styles.blue.BlueMicrowaveLightControl;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.TintImageView;
import android.support.v4.app.FragmentPagerAdapter;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkDispatcher;
import com.ws.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class CommonControlFragment extends BaseFragment2 {
    public static final String TAG = CommonControlFragment.class.getSimpleName();
    private int shortId = 0;
    private int deviceType = -1;
    private RelativeLayout titleBar;
    private ImageView switchButton;
    /**
     * Replaced by the real tab count in `setupTabs`; the adapter's `getCount` reads this field.
     */
    private int tabCount = 4;

    private ViewPager viewPager;

    private TabLayout tabLayout;
    private boolean isColorDevice = false;
    private boolean isGroup;
    private boolean connected;
    /**
     * Replaced only when the `uniId` argument is non-empty; it is used to resolve the group or
     * device for the menu and a group's type.
     */
    private UniId uniId = new UniId(0L, 0L);
    private TextView titleView;

    private void setupTabs() {
        // Recomputed each time tabs are rebuilt, since a group's type can change after its record
        // is loaded.
        isColorDevice = DeviceTimers.DeviceCatalog.MicrowaveType.isMicrowave(deviceType);
        final List<TabEntry> tabs = buildTabs(deviceType);
        tabCount = tabs.size();
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public BaseFragment getItem(int position) {
                // The tab class must have a public no-argument constructor; if instantiation
                // fails, a `ColorControlFragment` is shown instead.
                Class<? extends BaseFragment> aClass = tabs.get(position).fragmentClass;
                BaseFragment display;
                try {
                    display = aClass.newInstance();
                } catch (Exception e) {
                    display = new ColorControlFragment();
                    e.printStackTrace();
                }
                Bundle bundle = new Bundle();
                bundle.putBoolean("isGroup", isGroup);
                bundle.putInt("shortId", shortId);
                // The type read from the `type` argument is forwarded under the key `devType`,
                // which is the key the child fragments read.
                bundle.putInt("devType", deviceType);
                display.setArguments(bundle);
                return display;
            }

            @Override
            public int getCount() {
                return tabCount;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(tabs.get(position).titleRes);
            }
        });
        // The tab strip's first child holds the tab views; adding middle dividers to it draws a
        // line between tabs.
        View firstChild = tabLayout.getChildAt(0);
        //for line color
        if (firstChild != null && firstChild instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout) firstChild;
            linearLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            linearLayout.setDividerDrawable(ContextCompat.getDrawable(getContext(), R.drawable.tab_divider));
        }
        int color = ThemeColors.getThemeColor();
        tabLayout.setSelectedTabIndicatorColor(color);
        // Unselected tab text is opaque black and the selected tab uses the theme colour.
        tabLayout.setTabTextColors(0xff000000, color);
        // Must come after the adapter is set so tab titles are taken from `getPageTitle`.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Picks tabs by type in this order: socket, microwave, curtain, pollution detector, door or
     * motion sensor, then lights as the fallback. Groups never get the clock tab, and every list
     * ends with the info tab. For example, a single socket gets on/off, clock and info (three
     * tabs), while a light group gets colours, scenes, music and info.
     */
    private List<TabEntry> buildTabs(int deviceType) {
        List<TabEntry> tabs = new ArrayList<>();
        TabEntry onOffEntry = new TabEntry(R.string.onoff, SimPlugFragment.class);
        TabEntry timerEntry = new TabEntry(R.string.clock, SimTimerFragment.class);
        TabEntry curtainEntry = new TabEntry(R.string.curtain, CurtainFragment.class);
        TabEntry ovenParamsEntry = new TabEntry(R.string.set_params, BlueMicrowaveLightControl.class);
        TabEntry colorEntry = new TabEntry(R.string.colors, ColorControlFragment.class);
        TabEntry sceneEntry = new TabEntry(R.string.scene_, SceneListFragment.class);
        TabEntry musicEntry = new TabEntry(R.string.music, MusicPlayerFragment.class);
        TabEntry pollutionEntry = new TabEntry(R.string.data, SimPollutionFragment.class);
        TabEntry doorEntry = new TabEntry(R.string.set_params, SimDoorSensorFragment.class);

        if (DeviceTimers.DeviceCatalog.PowerSocketType.isSocket(deviceType)) {//socket
            tabs.add(onOffEntry);
            if (!isGroup)
                tabs.add(timerEntry);
        } else if (DeviceTimers.DeviceCatalog.MicrowaveType.isMicrowave(deviceType)) {
            tabs.add(colorEntry);
            tabs.add(ovenParamsEntry);
            if(!isGroup)
                tabs.add(timerEntry);
        } else if (DeviceTimers.DeviceCatalog.SmartHomeType.curtain == deviceType) {
            tabs.add(curtainEntry);
            if(!isGroup)
                tabs.add(timerEntry);
        } else if (DeviceTimers.DeviceCatalog.SensorType.pollutionDetector == deviceType) {
            tabs.add(pollutionEntry);
        } else if (deviceType == DeviceTimers.DeviceCatalog.SensorType.doorSensor || deviceType == DeviceTimers.DeviceCatalog.SensorType.motionDetector) {
            tabs.add(doorEntry);
        } else {//lights
            tabs.add(colorEntry);
            tabs.add(sceneEntry);
            if(!isGroup)
                tabs.add(timerEntry);
            tabs.add(musicEntry);
        }
        tabs.add(new TabEntry(R.string.info, SimCommonInfoFragment.class));
        return tabs;
    }


    private TextView stateView;

    private TintImageView moreButton;

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout contentView = (LinearLayout) inflater.inflate(R.layout.frag_sim_common_control, container, false);
        Bundle arguments = getArguments();
        if( arguments != null ) {
            shortId = arguments.getInt("shortId", 0);
            isGroup = arguments.getBoolean("isGroup", false);
            String id = arguments.getString("uniId", "");
            deviceType = arguments.getInt("type", 0);
            if( !TextUtils.isEmpty(id) ) {
                uniId = new UniId(id);
            }
        }

        titleBar = (RelativeLayout) contentView.findViewById(R.id.rl_title);
        viewPager = (ViewPager) contentView.findViewById(R.id.vp_content);
        titleView = (TextView) contentView.findViewById(R.id.tv_title);
        switchButton = (ImageView) titleBar.findViewById(R.id.iv_switch);
        stateView = (TextView) contentView.findViewById(R.id.tv_device_state);
        moreButton = (TintImageView)contentView.findViewById(R.id.iv_more);
        tabLayout = (TabLayout) contentView.findViewById(R.id.tabs);

        // A group's type is not known from the arguments. It is taken from the group record, or
        // from `getTypeOf(uniId)` when the stored type is zero or negative. If no network or group
        // is found, the tabs are never set up.
        if( isGroup ) {
            runInBackground(() -> {
                if( network == null )
                    network = getNetwork();
                if( network != null ) {
                    DeviceTimers.Group group = network.findGroup(shortId);
                    if( group != null ) {
                        if( group.type <= 0 ) {
                            deviceType = NetworkDialogs.getTypeOf(uniId);
                        } else {
                            deviceType = group.type;
                        }
                        runOnUi(() -> {
                            setupTabs();
                        });
                    }
                }
            });
        } else {
            setupTabs();
        }

        // Resolves the network first and skips the menu when none is available. The menu listener
        // is attached only after the target is resolved.
        runInBackground(()->{
            if( network == null )
                network = getNetwork();
            if( network == null )
                return;
            // A group target is looked up by `uniId`; a device target uses `getDeviceOrSelf`.
            Target target = isGroup ?
                new Target(network.getGroup(uniId)) :
                new Target(network.getDeviceOrSelf(uniId));

            runOnUi(()-> moreButton.setOnClickListener(v -> {
                // The first callback ignores its result; a non-null new name updates the title,
                // and a deletion closes this screen.
                NetworkDialogs.showTargetMenu(this, target, switchButton.isSelected(), deleted -> {

                }, (newName) -> {
                    if( newName != null )
                        runOnUi(() -> titleView.setText(newName));
                }, deleted -> {
                    if( deleted )
                        goBack();
                }, isGroup ? SimEditGroupFragment.class : AboutDeviceFragment.class);

            }));
        });
        // Registered for the fragment's whole life and removed in `onRelease`.
        CoreData.getInstance().networkEventListeners.add(networkListener);
        return contentView;
    }

    /**
     * Each send schedules `pollTask` on the UI thread through the sender's delay handling; the
     * callback returns 2000.
     */
    Util.DelayedSender<Boolean> delayedRefresh = new Util.DelayedSender<>(new Util.DelayCallback<Boolean>() {
        @Override
        public long onDelayed(long id, Boolean obj) {
            runOnUi(pollTask);
            return 2000L;
        }
    });

    @Override
    protected void onNetworkUpdated(GlobalNetwork network, boolean bleConnected, boolean linkChanged, boolean refresh) {
        // Only updates for the network this screen uses trigger a refresh, and groups never poll.
        if( network == this.network && !isGroup ) {
            delayedRefresh.send(true);
        }
    }

    /**
     * Reads the device's on state and passes `isWiredWork` true, so this refresh does not schedule
     * another one.
     */
    Util.PollTask stateRefresher = new Util.PollTask(0L, -1L, 500L, 500L, ()->{
        BaseDevice device = NetworkDialogs.getDeviceObject(shortId);
        if( device != null ) {
            updateSwitch(device.isOn(), true);
        }
    });

    private NetworkDispatcher.NetworkListenerAdapter networkListener = new NetworkDispatcher.NetworkListenerAdapter() {

        @Override
        public void onCAddedAt(GlobalNetwork network, DeviceTimers.Device device, int index) {
            // Fires a state refresh when the device with this `shortId` is added to the network.
            if( device != null && shortId == device.shortId ) {
                stateRefresher.trigger();
            }
        }
    };

    /**
     * With `isWiredWork` false, a further state read is scheduled 2000 ms later. Every call shown
     * here passes true.
     */
    void updateSwitch(boolean state, boolean isWiredWork) {
        runOnUi(()->{
            if( switchButton != null )
                switchButton.setSelected(state);
        });
        if( !isWiredWork)
            stateRefresher.triggerDelayed(2000L);
    }

    private Runnable pollTask = new Runnable() {
        boolean first = true;
        @Override
        public void run() {
            // Removes any pending copy first, so at most one run stays scheduled after this one.
            removeCallbacks(this);
            if( stateView != null ) {
                boolean first = this.first;
                this.first = false;
                BaseDevice device = network.getDeviceByShortId(shortId);
                // With no device object, the label shows whether the network has any link and
                // polling stops. Otherwise, status is fetched in the background and the task
                // reschedules itself every 16 seconds.
                if( device == null ) {
                    boolean linked = network.hasAnyLink();
                    updateConnectionState(linked);
                } else {
                    runInBackground(()-> device.fetchStatus(true));
                    runOnUiDelayed(this, 16000L);
                    updateConnectionState(device.isConnected());
                }
            }
        }
    };

    private void updateConnectionState(boolean connected) {
        this.connected = connected;
        stateView.setText(connected ? R.string.connected : R.string.disconnected);
        // The text colour is changed only when white icons are not in use; in that case the
        // default colour is kept.
        if( !useWhiteIcons() )
            stateView.setTextColor(getResources().getColor(connected ? R.color.complete : R.color.warning));
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        // Stops the 16-second polling loop; resume restarts it.
        removeCallbacks(pollTask);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        setNetworkWatch(true);
        // Groups skip state polling. A device's switch is refreshed 200 ms after resume, and
        // polling starts 682 ms after that; nothing starts if the device is not found.
        if( !isGroup ) {
            runOnUiDelayed(() -> {
                BaseDevice device = network == null ? null : network.getDeviceByShortId(shortId);
                if( device != null ) {
                    updateSwitch(device.refreshState(true), true);
                    runOnUiDelayed(pollTask, 682L);
                }
            }, 200L);
        }
    }

    @Override
    public void onRelease() {
        CoreData.getInstance().networkEventListeners.remove(networkListener);
        super.onRelease();
    }

    @Override
    protected ViewGroup createContentView() {
        // Called to build the header; until `createContentView` has inflated the title bar, an
        // empty layout is returned.
        if( titleBar == null )
            return new LinearLayout(getContext());
        titleBar.findViewById(R.id.iv_back).setOnClickListener(v -> goBack());

        if( network == null )
            network = getNetwork();
        if( network == null ) {
            // Without a network the header is returned with only the back button working: no name,
            // state or switch handler is set.
            UiUtils.showToast(UiUtils.getString(R.string.error_code) + "1004");
            return titleBar;
        }
        runInBackground(()-> {
            String nameOf = NetworkDialogs.getNameOf(shortId);
            runOnUi(()-> titleView.setText(nameOf));
            DeviceTimers.Device device = network.findDevice(shortId);
            if( device != null ) {
                // The network index overwrites `deviceType` and is passed to `MusicPlayer` for the
                // music tab.
                deviceType = device.getNetworkIndex();
                MusicPlayer.setDevice(shortId, deviceType);
            }
            BaseDevice ds = network.getDeviceByShortId(shortId);
            if( ds != null ) {
                boolean state = ds.refreshState(true);
                runOnUi(()-> switchButton.setSelected(state));
            }
        });

        // The switch flips locally first, then sends the new power state, without waiting for
        // confirmation.
        switchButton.setOnClickListener(v -> {
            boolean selected = switchButton.isSelected();
            switchButton.setSelected( !selected );
            NetworkDialogs.setPower(shortId, !selected );
        });

        titleBar.setTag(true);
        return titleBar;
    }

    /**
     * Pairs a tab title resource with the fragment class instantiated for that page.
     */
    private class TabEntry {
        int titleRes;
        Class<? extends BaseFragment> fragmentClass;

        public TabEntry(int titleRes, Class<? extends BaseFragment> fragmentClass) {
            this.titleRes = titleRes;
            this.fragmentClass = fragmentClass;
        }
    }
}
