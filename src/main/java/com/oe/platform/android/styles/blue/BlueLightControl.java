/*
 * Shows the control screen for one light or group identified by the "shortId" argument. It has a
 * name and icon header, on and off buttons, a connection-state label, and a ViewPager of child
 * control pages whose tabs depend on whether the device type is a microwave type.
 * createContentView reads the arguments, works out the device type and calls setupTabs, which
 * builds the pager and wires the power buttons. Network events arrive two ways: onNetworkUpdated
 * feeds connectionWatcher, which posts stateRefresher to update the label, and networkListener
 * either reloads the name or triggers refreshTimer to re-read the power state.
 */
package com.oe.platform.android.styles.blue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.effects.EffectController;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.widget.TintImageView;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.NetworkDispatcher.NetworkListenerAdapter;
import com.ws.utils.Util;

public class BlueLightControl extends BaseFragment {
	private static final String TAG = BlueLightControl.class.getSimpleName();
	@BindView(R.id.iv_icon)
	ImageView		ivIcon;
	@BindView(R.id.tv_name)
	TextView		tvName;
	@BindView(R.id.iv_more)
	TintImageView	ivMore;
	@BindView(R.id.tv_off)
	TextView		tvOff;
	@BindView(R.id.tv_on)
	TextView		tvOn;
	@BindView(R.id.vp_control)
	ViewPager		vpControl;
	@BindView(R.id.iv_back)
	TintImageView	ivBack;
	@BindView(R.id.tv_color)
	TextView		tvColor;
	@BindView(R.id.tv_scene)
	TextView		tvScene;
	@BindView(R.id.tv_music)
	TextView		tvMusic;
	@BindView(R.id.tv_state)
	TextView		tvState;
	/**
	 * Short id of the device or group, read from the arguments; it is the key for the network
	 * lookups, the power commands and the child pages' arguments.
	 */
	private int									shortId;
	private DeviceTimers.Device				deviceInfo		= null;
	private String								deviceName;
	private boolean								isGroup;
	private int									devType;
	/**
	 * One-based page to open, taken from the "toPage" argument; setupTabs subtracts one to get the
	 * ViewPager index.
	 */
	private int									initialPage;
	private TextView[]							tabViews;
	/**
	 * Each send from onNetworkUpdated makes this sender tick, and each tick posts stateRefresher
	 * to the UI thread; the tick hands 500L back to the sender.
	 */
	Util.DelayedSender<Boolean>					connectionWatcher	= new Util.DelayedSender<>(new Util.TickCallback<Boolean>() {
		@Override
		public long onTick(long count, Boolean param) {
			runOnUi(stateRefresher);
			return 500L;
		}
	});
	/**
	 * Throttled re-read of the on and off buttons from the device's ready flag. Device-change
	 * events trigger it, and updateButtons schedules it 2000 ms after a power tap. It does nothing
	 * when shortId has no device object.
	 */
	Util.Throttle								refreshTimer		= new Util.Throttle(0L, -1L, 500L, 500L, () -> {
		BaseDevice device = NetworkDialogs.getDeviceObject(shortId);
		if (device != null) runOnUi(() -> updateButtons(device.isReady(), true));
	});
	private NetworkListenerAdapter	networkListener		= new NetworkListenerAdapter() {
		@Override
		public void onDeviceChanged(GlobalNetwork network, DeviceTimers.Device device, int index) {
			// Events for other devices, or with no device, are ignored; any index other than 19
			// only refreshes the buttons.
			if (device != null && shortId == device.shortId) {
				// index 19 reloads the displayed name
				if (index == 19) {
					runOnUi(() -> loadDeviceName());
				} else refreshTimer.trigger();
			}
		}
	};

	@Override
	public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container,
									 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_blue_light_control, container, false);
		unbinder = bindViews(this, view);
		ivBack.setOnClickListener(v -> goBack());
		initialPage = -1;
		Bundle bundle = getArguments();
		if (bundle != null) {
			shortId = bundle.getInt("shortId");
			deviceName = bundle.getString("name", "");
			isGroup = bundle.getBoolean("isGroup", false);
			initialPage = bundle.getInt("toPage", -1);
		}
		// A missing bundle or "toPage" leaves -1, which becomes page 1, the first tab; for
		// example, toPage 2 opens ViewPager item 1.
		initialPage = initialPage == -1 ? 1 : initialPage;
		// A success result from the device menu closes this screen; a failure leaves it open.
		ivMore.setOnClickListener(v -> NetworkDialogs.showDeviceMenu(this, shortId, BlueTopBarFragment.class, null, new NetworkDialogs.ResultCallback() {
			@Override
			public void onSuccess() {
				goBack();
			}

			@Override
			public void onFailure() {
			}
		}));
		if (isGroup) {
			loadGroupIcon(network.findGroup(shortId), ivIcon);
			// For a group, devType is read in a posted UI task and setupTabs is posted once more
			// from inside it, so the tabs are built only after devType is set; for a single
			// device, both happen at once below.
			runOnUi(()-> {
				devType=NetworkDialogs.getTypeByShortId(shortId);
				runOnUi(() ->setupTabs(initialPage) );
			});

		} else {
			deviceInfo = network.findDevice(shortId);
			// A shortId with no device keeps the default type and icon.
			if (deviceInfo != null) {
				devType = deviceInfo.getNetworkIndex();
				loadDeviceIcon(deviceInfo, ivIcon);
			}
			setupTabs(initialPage);
		}

		CoreData.getInstance().networkEventListeners.add(networkListener);
		return (LinearLayout) view;
	}

	@Override
	protected void onNetworkUpdated(GlobalNetwork network, boolean bleConnected, boolean linkChanged, boolean refresh) {
		// Only updates from this fragment's own network start a refresh of the connection label.
		if (network == this.network) connectionWatcher.send(true);
	}

	/**
	 * Marks the off or on button and the icon as selected to match state. The null check drops
	 * calls that arrive after the views are unbound. When immediate is false, as after a power
	 * tap, the buttons are re-read from the device 2000 ms later.
	 */
	void updateButtons(boolean state, boolean immediate) {
		if (tvOff == null || tvOn == null) return;
		tvOff.setSelected(!state);
		tvOn.setSelected(state);
		ivIcon.setSelected(state);
		if (!immediate) refreshTimer.schedule(2000L);
	}

	@Override
	public void onFragmentPause() {
		super.onFragmentPause();
		// Stops a pending state refresh; onFragmentResume posts it again after 100 ms.
		removeCallbacks(stateRefresher);
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		setNetworkWatch(true);
		// Re-adds the listener removed in onFragmentStop; add skips a listener already held.
		CoreData.getInstance().networkEventListeners.add(networkListener);
		// 200 ms after resume, the buttons take the result of refreshState(true); with no device
		// object they stay as they are.
		runOnUiDelayed(() -> {
			BaseDevice device = NetworkDialogs.getDeviceObject(shortId);
			if (device != null) updateButtons(device.refreshState(true), true);
		}, 200L);
		runOnUiDelayed(stateRefresher, 100L);
		runOnUi(this::loadDeviceName);
	}

	@Override
	public void onFragmentStop() {
		CoreData.getInstance().networkEventListeners.remove(networkListener);
		super.onFragmentStop();
	}

	/**
	 * A missing group or device throws inside the try; the trace is printed and the name already
	 * held (at first the "name" argument) is shown instead.
	 */
	void loadDeviceName() {
		try {
			if(isGroup){
				deviceName = network.findGroup(shortId).name;
			} else {
				deviceName = network.findDevice(shortId).name;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		tvName.setText(deviceName);
	}
	/**
	 * Microwave types get two tabs, settings and colors, and the third tab view is hidden; other
	 * types get colors, scene and music. Every tab view, hidden or not, gets a click listener that
	 * selects its own index.
	 */
	private void setupTabs(int page){
		int[] names;
		boolean isWave=DeviceTimers.DeviceCatalog.MicrowaveType.isMicrowave(devType);
		if(isWave){
			names = new int[]{R.string.settings, R.string.colors};
		}else{
			names = new int[]{R.string.colors, R.string.scene,R.string.music};
		}
		tabViews =new TextView[]{tvColor, tvScene,tvMusic};
		for (int i=0; i<tabViews.length; i++){
			if(i>=names.length){
				tabViews[i].setVisibility(View.GONE);
			}else {
				tabViews[i].setText(names[i]);
			}
			int which=i;
			tabViews[i].setOnClickListener(v -> selectTab(which));
		}
		// A limit of 2 keeps every page of a pager with at most three pages alive while swiping.
		vpControl.setOffscreenPageLimit(2);
		vpControl.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				final BaseFragment fragment;
				// Microwave types map 0 to the microwave light control and 1 to colors. Other
				// types map 0 to colors, 1 to scene and 2 to background. Position 2 only comes up
				// when getCount is 3.
				switch (position) {
					case 1:
						if(isWave){
							fragment= new BlueColorControl();
						}else{
							fragment = new BlueScene();
						}
						break;
					case 2:
						fragment = new BlueBackgroundFragment();
						break;
					default:
						if(isWave){
							fragment= new BlueMicrowaveLightControl();
						}else{
							fragment = new BlueColorControl();
						}
				}
				// Every child page gets the same shortId, devType and isGroup arguments.
				Bundle bundle = new Bundle();
				bundle.putInt("shortId", shortId);
				bundle.putInt("devType", devType);
				bundle.putBoolean("isGroup", isGroup);
				fragment.setArguments(bundle);
				return fragment;
			}

			@Override
			public int getCount() {
				return isWave? 2:3;
			}
		});
		vpControl.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});

		// The page is one-based, so page 1 shows item 0. ViewPager clamps an out-of-range item,
		// and selectTab then uses the item it actually chose.
		vpControl.setCurrentItem(page-1);
		selectTab(vpControl.getCurrentItem());
		// Power off also stops all effects through EffectController; power on does not start them
		// again.
		tvOff.setOnClickListener(v -> {
			NetworkDialogs.setPower(shortId, false);
			updateButtons(false, false);
			EffectController.stopAll();
		});

		tvOn.setOnClickListener(v -> {
			NetworkDialogs.setPower(shortId, true);
			updateButtons(true, false);
		});

		BaseDevice device = NetworkDialogs.getDeviceObject(shortId);
		// A missing device object counts as ready, so the on button is shown selected 120 ms
		// later.
		runOnUiDelayed(() -> updateButtons(device == null || device.isReady(),true),120L);
	}
	/**
	 * Clears every tab's selection, marks the chosen one and moves the pager; both tab clicks and
	 * onPageSelected call it.
	 */
	private void selectTab(int which) {
		for (TextView x : tabViews) x.setSelected(false);
		tabViews[which].setSelected(true);
		vpControl.setCurrentItem(which);
	}

	/**
	 * Updates the connection label. The first run shows the device's connected flag at once. Each
	 * run also calls checkOnline and shows its result, posting itself again after 8000 ms while
	 * the code is non-zero. With no device object, the label shows whether the network has any
	 * online link.
	 */
	private Runnable stateRefresher = new Runnable() {
		boolean firstRun=true;
		@Override
		public void run() {
			if(tvState==null) return;
			// Drops queued runs so repeated posts do not pile up behind this one.
			removeCallbacks(stateRefresher);
			final boolean cs=firstRun;
			firstRun=false;
			BaseDevice device = NetworkDialogs.getDeviceObject(shortId);
			if(device==null) {
				boolean online=network.listOnlineLinks().size()>0;
				showConnectionState(online);
			}else{
				device.checkOnline((code, msg) -> {
					runOnUi(()->{
						// The reply may arrive after the views are unbound or the fragment is
						// detached; in that case it is dropped.
						if(tvState==null|| getActivity()==null) return;
						if(code!=0)runOnUiDelayed(this,8_000L);
						showConnectionState(code==0);
					});
				});
				if(cs) showConnectionState(device.isConnected());
			}
		}
	};
	/**
	 * True shows the connected text in the complete color; false shows the disconnected text in
	 * the warning color.
	 */
	private void showConnectionState(boolean on){
		tvState.setText(on ? R.string.connected : R.string.disconnected);
		tvState.setTextColor(getResources().getColor(on ? R.color.complete : R.color.warning));
	}

}
