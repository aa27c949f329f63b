/*
 * Scans for nearby devices, lists them by signal strength and lets the user add each one to the
 * current network. createContentView registers scanCallback, arms a 66 s timeout and sends message
 * 0. The handler then restarts a 6 s scan every 7 s, for ten rounds in all. Each new device found
 * is put into deviceMap and the devices list on the UI thread. Later reports for a known device
 * update its entry and go through a debounced re-sort. Tapping add submits a device-add
 * transaction whose callback marks the entry and refreshes its row. onDestroyView unregisters the
 * callback, stops the scanner and drops all pending handler work.
 */
package com.oe.platform.android.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.data.TargetRepository;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.peldebex.widget.RoundImageView;
import com.peldebex.widget.SignalView;
import com.oe.platform.android.widget.TImageView;
import com.oe.platform.android.widget.TintImageView;
import android.support.v7.widget.LinearLayoutManager;
import com.wang.avi.AVLoadingIndicatorView;
import com.ws.up.base.comm.CommNetworkDetectors;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.NetworkCallback;
import com.ws.up.ui.config.ToastHelper;
import com.ws.utils.ColorUtils;
import com.ws.utils.TaskScheduler;
import com.ws.utils.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public abstract class AddDevice extends BaseFragment {

    private static String TAG = AddDevice.class.getSimpleName();

    @BindView(R.id.iv_back)
    public TintImageView mIvBack;
    @BindView(R.id.iv_refresh)
    public TintImageView mIvRefresh;
    @BindView(R.id.rl_top)
    public RelativeLayout mRlTop;
    @BindView(R.id.tv_title)
    public TextView mTvTitle;
    @BindView(R.id.rv_add_device)
    public RecyclerView mRvAddDevice;
    @BindView(R.id.iv_scanning)
    public AVLoadingIndicatorView mIvScanning;
    @BindView(R.id.ll_scanning)
    public LinearLayout mLlScanning;
    @BindView(R.id.iv_not_found)
    public ImageView mIvNotFound;
    @BindView(R.id.tv_scan_message)
    public TextView mTvScanMessage;
    @BindView(R.id.iv_ble_state)
    public TImageView ivBleState;
    @BindView(R.id.tv_add_dev_tip)
    public TextView tvAddDevTip;
    @BindView(R.id.tv_add_dev_total)
    public TextView tvAddDevTotal;
    @BindView(R.id.ll_tip)
    public LinearLayout llTip;

    private DeviceAdapter adapter;
    /**
     * Counts periodic rounds; message 0 stops rescheduling itself once this reaches 10.
     */
    private int scanRound = 0;
    /**
     * True while a scan is running, so the refresh button cannot start a second one; cleared by
     * message 2 or by scanTimeout.
     */
    private boolean scanning;
    private Animation refreshAnimation;

    /**
     * Subclasses may return a custom row layout; 0 makes inflateHolder use item_add_device.
     */
    protected int getItemLayoutId() {
        return 0;
    }

    /**
     * Keyed by devId.toString() and holds the same entries as devices. It lets repeat reports and
     * add callbacks find an entry without searching the list.
     */
    private HashMap<String, DeviceEntry> deviceMap = new HashMap<>();

    // Devices found during scanning
    protected List<DeviceEntry> devices = new ArrayList<>();

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_add_device, container, false);
        unbinder = bindViews(this, layout);

        mIvBack.setOnClickListener((v) -> {
            goBack();
        });

        // Cleared so a re-created view does not keep entries from an earlier scan whose rows no
        // longer match deviceMap.
        devices.clear();
        deviceMap.clear();

        // Registered here and unregistered in onDestroyView, so scan results are only delivered
        // while the view exists.
        CoreData.getInstance().dispatcher.register(scanCallback);
        // At 66 s, the last periodic round (the tenth, at 63 s) has had most of its 6 s scan.
        handler.postDelayed(scanTimeout, 66000);

        adapter = new DeviceAdapter();
        mRvAddDevice.setAdapter(adapter);
        mRvAddDevice.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Starts the first periodic round at once; later rounds follow every 7 s.
        handler.sendEmptyMessage(0);
        mIvRefresh.setOnClickListener(v -> {
            if (!scanning) handler.sendEmptyMessage(1);
        });
        llTip.setOnClickListener(v -> showSearchTip());
        return (LinearLayout) layout;
    }

    @Override
    protected void onNetworkUpdated(GlobalNetwork network, boolean bleConnected, boolean linkChanged, boolean refresh) {
        TImageView bleState = ivBleState;
        if (bleState != null) {
            // Theme color at full alpha when Bluetooth is connected, otherwise grey at 0.618
            // alpha.
            bleState.setTintColor(bleConnected ? ThemeColors.getThemeColor() : ColorUtils.parseColor("#999999"));
            bleState.setAlpha(bleConnected ? 1f : 0.618f);
        }
    }

    private void updateFoundTotal() {
        // Counts entries not yet added; the total label shows every found device, including added
        // ones.
        int no_add_total = 0;
        for (int index = 0; index < devices.size(); index++) {
            DeviceEntry entry = devices.get(index);
            if (entry == null || entry.added) {
                continue;
            }
            no_add_total++;
        }
        int finalNo_add_total = no_add_total;
        runOnUi(() -> {
            tvAddDevTotal.setText(ToastHelper.getString(R.string.found_all_dev_total) + devices.size());
            // For example, 12 found with 3 added gives 9, and the tip stays hidden; it appears at
            // 10 or more.
            tvAddDevTip.setVisibility(finalNo_add_total >= 10 ? View.VISIBLE : View.GONE);
        });
    }

    private void showSearchTip() {
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(R.layout.dialog_search_device_tip)
                .create();
        // The views inside the custom dialog exist only once it is shown, so the button is wired
        // up in the show listener.
        dialog.setOnShowListener(_dialog -> {
            Window window = dialog.getWindow();
            ImageView headView = window.findViewById(R.id.iv_head);
            TextView copy = window.findViewById(R.id.tv_copy);
            copy.setOnClickListener((v) -> _dialog.dismiss());
            // Mutated so tinting this background does not change the shared drawable used
            // elsewhere.
            Drawable background = copy.getBackground().mutate();
            DrawableCompat.setTint(background, ThemeColors.getThemeColor());
            copy.setBackground(background);
        });
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        mIvScanning.setIndicatorColor(ThemeColors.getThemeColor());
        // Set on each resume; the base class presumably reacts to Bluetooth and network changes
        // through onNetworkUpdated.
        setBluetoothRequired(true);
        setNetworkWatch(true);
        updateFoundTotal();
    }

    @Override
    public void onDestroyView() {
        CoreData.getInstance().dispatcher.unregister(scanCallback);
        TaskScheduler.getInstance().execute(() -> CoreData.getInstance().networkManager.scanner.stop());
        // A null token removes every pending message and runnable, including scanTimeout and the
        // queued scan rounds.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    // 0: periodic scan round, 1: manual refresh, 2: stop the refresh animation and the scan
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // First call makes this 1. Rounds 1 to 9 each schedule the next one, so there
                    // are ten rounds, 7 s apart.
                    scanRound++;
                    if (scanRound < 10) {
                        sendEmptyMessageDelayed(0, 7000);
                    }
                // Case 0 falls through to here, so every periodic round also spins the icon and
                // restarts the scanner.
                case 1:
                    scanning = true;
                    if (refreshAnimation == null) {
                        // Ten turns over 6000 ms, matching the 6 s scan.
                        refreshAnimation = new RotateAnimation(
                                0,
                                360 * 10,
                                Animation.RELATIVE_TO_SELF, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f);
                        refreshAnimation.setDuration(6000);
                        refreshAnimation.setFillAfter(false);
                    }
                    mIvRefresh.clearAnimation();
                    mIvRefresh.startAnimation(refreshAnimation);
                    // Only a manual refresh schedules the stop; periodic rounds leave scanning
                    // true until scanTimeout fires.
                    if (msg.what == 1) {
                        sendEmptyMessageDelayed(2, 7000);
                    }

                    // Scanner calls run on TaskScheduler rather than the UI thread. Stopping first
                    // means any scan still running is ended before the new 6 s one starts.
                    TaskScheduler.getInstance().execute(() -> {
                        CoreData.getInstance().networkManager.scanner.stop();
                        CoreData.getInstance().networkManager.scanner.start(6000);
                    });
                    break;
                case 2:
                    scanning = false;
                    mIvRefresh.clearAnimation();
                    TaskScheduler.getInstance().execute(() -> CoreData.getInstance().networkManager.scanner.stop());
                    break;
                default:
            }
        }
    };

    /**
     * Re-sorts and refreshes the list for repeat reports of known devices, instead of sorting on
     * every report.
     */
    private Util.DelayedSender<Boolean> sortDebouncer = new Util.DelayedSender<>(new Util.SendHandler<Boolean>() {
        @Override
        public long handle(long count, Boolean v) {
            runOnUi(() -> {
                if (mLlScanning == null) return;   // the page's view is gone (unbound)
                // Sorts by rssi, strongest first: an entry at -40 goes before one at -70.
                Collections.sort(devices, (o1, o2) -> (int) (o2.info.rssi - o1.info.rssi));
                adapter.notifyDataSetChanged();
                mLlScanning.setVisibility(View.GONE);
                updateFoundTotal();
            });
            return 2382L;
        }
    });

    private NetworkCallback scanCallback = new NetworkCallback() {
        @Override
        public synchronized void onItemInit(DeviceTimers.Device dev, CommNetworkDetectors.DeviceLowInfo info) {
            if (!deviceMap.containsKey(dev.devId.toString())) {
                // Non-negative readings are treated as the weakest signal, -127, which shows as 0
                // on the signal bar.
                if (info.rssi >= 0) info.rssi = -127;
                DeviceEntry de = new DeviceEntry(dev, info);
                deviceMap.put(dev.devId.toString(), de);
                runOnUi(() -> {
                    if (mLlScanning == null) return;   // the page's view is gone (unbound)
                    Collections.sort(devices, (o1, o2) -> (int) (o2.info.rssi - o1.info.rssi));
                    // The list is sorted before the new entry is appended, so the newcomer sits at
                    // the end until a later sort.
                    devices.add(de);
                    adapter.notifyDataSetChanged();
                    mLlScanning.setVisibility(View.GONE);
                    updateFoundTotal();
                });
            } else {
                DeviceEntry de = deviceMap.get(dev.devId.toString());
                // Repeat reports replace the device and info only when rssi is negative; other
                // readings are ignored for known devices.
                if (info.rssi < 0) {
                    de.device = dev;
                    de.info = info;
                    sortDebouncer.send(true);
                }
            }
        }
    };

    /**
     * Runs on the handler's thread 66 s after the view is created, or 12 s after a retry tap.
     */
    private Runnable scanTimeout = () -> {
        scanning = false;
        // Only an empty list switches to the "no device found" state; otherwise the timeout just
        // clears the scanning flag.
        if (adapter.getItemCount() == 0) {
            mIvScanning.setVisibility(View.INVISIBLE);
            mIvNotFound.setVisibility(View.VISIBLE);
            mTvScanMessage.setText(R.string.no_device_found);
            // Tapping the message area starts one more 6 s scan and re-arms this timeout for 12 s
            // later.
            mLlScanning.setOnClickListener((v) -> {
                TaskScheduler.getInstance().execute(() -> {
                    CoreData.getInstance().networkManager.scanner.stop();
                    CoreData.getInstance().networkManager.scanner.start(6000);
                    handler.postDelayed(this.scanTimeout, 12000);
                });
                mIvScanning.setVisibility(View.VISIBLE);
                mIvNotFound.setVisibility(View.INVISIBLE);
                mTvScanMessage.setText(R.string.scanning_device);
                // Removed after the first tap so repeated taps cannot start overlapping scans and
                // timeouts.
                mLlScanning.setOnClickListener(null);
            });
        }
    };


    /**
     * Item views are looked up by id in inflateHolder; the fields stay null if a custom layout
     * lacks an id.
     */
    protected class DeviceHolder extends RecyclerView.ViewHolder {
        public View                       itemView;
        public RoundImageView             icon;
        public TintImageView              addButton;
        public TextView                   titleView;
        public TextView                   descView;
        public ProgressBar                progressBar;
        public SignalView                 signalView;

        public DeviceHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }


    private class DeviceAdapter extends RecyclerView.Adapter {
        {
            // Stable ids from getItemId let the RecyclerView keep track of rows when the list is
            // re-sorted.
            setHasStableIds(true);
        }

        public DeviceHolder inflateHolder(ViewGroup parent, int viewType) {
            int layouId = getItemLayoutId();
            if (layouId == 0) {
                layouId = R.layout.item_add_device;
            }
            View view = LayoutInflater.from(getActivity()).inflate(layouId, parent, false);
            DeviceHolder holder = new DeviceHolder(view);
            holder.icon = view.findViewById(R.id.icon);
            holder.addButton = view.findViewById(R.id.add);
            holder.titleView = view.findViewById(R.id.title);
            holder.descView = view.findViewById(R.id.desc);
            holder.progressBar = view.findViewById(R.id.progress);
            holder.signalView = view.findViewById(R.id.signal);
            return holder;
        }

        public void bindDevice(DeviceHolder holder, int position) {
            DeviceTimers.Device dev = devices.get(position).device;
            GlobalNetwork client = CoreData.getInstance().networkManager.getCurrentNetwork();
            // The current network's lookup for this devId. It is also passed to the add
            // transaction, and is null when there is no current network.
            DeviceTimers.Device targetDev = (client != null) ? client.getDeviceOrSelf(dev.devId) : null;
            Boolean added = deviceMap.get(dev.devId.toString()).added;
            Boolean adding = deviceMap.get(dev.devId.toString()).adding;

            int desc = 0;
            // The "exists, add again" note appears only for a device the network already knows
            // that has not been added on this page.
            if (targetDev != null && !added) {
                desc = R.string.device_exist_and_add_again;
                holder.descView.setText(desc);
                holder.descView.setVisibility(View.VISIBLE);
            } else {
                holder.descView.setVisibility(View.GONE);
            }

            loadDeviceIcon(dev, holder.icon);

            holder.icon.setSelected(true);
            holder.titleView.setText(dev.name);
            // While an add is in progress the button is hidden and the progress bar shown; the
            // callback clears adding.
            holder.addButton.setVisibility(!adding ? View.VISIBLE : View.GONE);
            holder.addButton.setImageResource(!added ? R.drawable.add : R.drawable.simplicity_confirm);
            holder.addButton.setTintColor(!added ? ThemeColors.getThemeColor() : getResources().getColor(R.color.simplicityIcColor));
            holder.progressBar.setVisibility(!adding ? View.GONE : View.VISIBLE);
            holder.signalView.setMax(127);
            holder.signalView.setSignalColor(ThemeColors.getThemeColor());
            // rssi is shifted by 127 onto the 0 to 127 bar: -60 becomes 67, and -127 becomes 0.
            holder.signalView.setSignal((int) (127 + devices.get(position).info.rssi));
            DeviceTimers.Device finalTargetDev = targetDev;

            // Added devices get no listener, so their confirm icon does nothing when tapped.
            View.OnClickListener listener = !added ? (v) -> {
                // Nothing changes unless the admin check passes.
                if (!NetworkDialogs.ensureAdmin(true)) return;
                deviceMap.get(dev.devId.toString()).adding = true;
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.addButton.setVisibility(View.GONE);
                NetTrans.TransDeviceAdd dAddTrans = new NetTrans.TransDeviceAdd(dev, devices.get(position).info, finalTargetDev);
                // The adapter is held weakly so the pending transaction does not keep it reachable
                // after the page is gone.
                WeakReference<DeviceAdapter> weakRefA = new WeakReference<>(this);
                dAddTrans.setCallback((trans, errCode, errDesc) -> {
                    int tip;
                    DeviceEntry st = deviceMap.get(dev.devId.toString());
                    if (st != null) {
                        st.adding = false;
                    }

                    // 0 stores the device and marks it added. 1 and 2 show their own messages, and
                    // any other code shows a generic failure.
                    switch (errCode) {
                        case 0:
                            tip = R.string.add_device_success;
                            Target target = new Target(dAddTrans.devConf);
                            // Saved with weight 0 through TargetRepository, with a null second
                            // argument.
                            target.setWeight(0);
                            TargetRepository.add(target, null);
                            if (st != null) {
                                st.added = true;
                            }
                            runOnUi(() -> {
                                if (weakRefA.get() != null) weakRefA.get().notifyItemChanged(position);
                            });
                            break;
                        case 1:
                            tip = R.string.add_device_timeout;
                            break;
                        case 2:
                            tip = R.string.add_device_error;
                            break;
                        default:
                            tip = R.string.add_device_failed;
                            break;
                    }
                    UiUtils.showToast(tip, Toast.LENGTH_SHORT);
                });
                // Sent to the current network's transaction queue; the callback above runs when it
                // finishes.
                CoreData.getInstance().networkManager.getCurrentNetwork().transQueue.submit(dAddTrans);
            } : null;
            holder.addButton.setOnClickListener(listener);
        }

        @Override
        public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder _holder, int position) {
            bindDevice((DeviceHolder) _holder, position);
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        @Override
        public long getItemId(int position) {
            // The stable id is the device's key (its id and short id). Positions past the end of
            // the list fall back to super.
            return devices.size() <= position ? super.getItemId(position) : devices.get(position).device.getUniqueKey();
        }
    }

    /**
     * One scanned device: the latest device and signal info, plus this page's add state.
     */
    public class DeviceEntry {
        public DeviceTimers.Device device;
        public CommNetworkDetectors.DeviceLowInfo info;
        public boolean added, adding;
        DeviceEntry(DeviceTimers.Device dev, CommNetworkDetectors.DeviceLowInfo _info) {
            device = dev;
            info = _info;
            added = false;
            adding = false;
        }
    }

}
