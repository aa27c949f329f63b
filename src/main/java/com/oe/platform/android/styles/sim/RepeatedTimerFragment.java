/*
 * Shows one expandable row per online device whose network index passes isSimpleType, each row
 * listing that device's timer items. createContentView loads the devices in the background, merges
 * them into timers on the UI thread, and registers a TimerManager listener and a network event
 * listener. goBack removes the first listener and onRelease removes the second. Expanding a row
 * with no items asks TimerManager for that device's timers. Query results, item callbacks and
 * network events are applied on the UI thread to the stored Timer that equals one built fresh from
 * the device configuration, and then the adapter is notified.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment2;
import com.oe.platform.android.app.Global;
import com.oe.platform.android.ui.icon.DeviceIconBinder;
import com.oe.platform.android.entity.Timer;
import com.oe.platform.android.manager.TimerManager;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.TintImageView;
import android.support.v7.widget.LinearLayoutManager;
import com.wang.avi.AVLoadingIndicatorView;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkDispatcher;

import java.util.ArrayList;
import java.util.List;

public class RepeatedTimerFragment extends BaseFragment2 {

    private final static String TAG = RepeatedTimerFragment.class.getSimpleName();

    private RelativeLayout titleBar;
    private TintImageView backButton;
    private RecyclerView recyclerView;

    /**
     * Touched on the UI thread by the loader's posted update and by callbacks; lookups rely on Timer
     * equality, since every callback builds a fresh Timer from a device and finds the stored row
     * with contains/indexOf.
     */
    private ArrayList<Timer> timers = new ArrayList<>();
    /**
     * Created with the fragment but attached to the RecyclerView only when a network is available.
     */
    private TimerAdapter adapter = new TimerAdapter();
    private TimerManager manager = TimerManager.getInstance();

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is returned, while titleBar is kept for the no-argument
        // createContentView, which must not run before this method.
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.frag_sim_repeated_timer, container, false);

        titleBar = (RelativeLayout) rootView.findViewById(R.id.rl_title);
        backButton = (TintImageView) rootView.findViewById(R.id.iv_back);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_timer);

        backButton.setOnClickListener(view -> goBack());
        // If network is still null after getNetwork, nothing is bound or registered and the screen
        // stays empty.
        if (network == null) {
            network = getNetwork();
        }

        if (network != null) {
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // timers is a field, so rows merged during an earlier view creation are shown at once.
            adapter.notifyDataSetChanged();

            // Loads off the UI thread, then rows are only appended or have dbc replaced; a device
            // that is already listed keeps its items and state and just gets the newer
            // configuration.
            runInBackground(() -> {
                List<DeviceTimers.Device> devices = network.listOnlineDevices();
                // A null or empty device list leaves timers unchanged and posts nothing.
                if (devices != null && !devices.isEmpty()) {
                    runOnUi(() -> {
                    for (DeviceTimers.Device conf : devices) {
                        // Devices whose network index is not a simple type are skipped and never
                        // get a row.
                        if (NetworkDialogs.isSimpleType(conf.getNetworkIndex())) {
                            Timer t = new Timer(conf, network);
                            if (!timers.contains(t)) timers.add(t);
                            else timers.get(timers.indexOf(t)).dbc = conf;
                        }
                    }
                    });
                    // The refresh is a separate UI task issued after the merge task, so the whole
                    // list is rebound once the rows have been added.
                    runOnUi(AdapterRefresher.of(adapter));
                }
            });

            // Both listeners are registered only on this path, so callbacks reach the list only
            // when a network was found.
            manager.addListener(deviceListener);
            CoreData.getInstance().networkEventListeners.addListener(networkListener);
        }

        return rootView;
    }

    @Override
    public void goBack() {
        // Removed before leaving, so later query and item callbacks no longer change this list.
        manager.removeListener(deviceListener);
        super.goBack();
    }

    @Override
    public void onRelease() {
        CoreData.getInstance().networkEventListeners.removeListener(networkListener);
        super.onRelease();
    }

    @Override
    protected ViewGroup createContentView() {
        // Depends on titleBar having been set by the inflating createContentView; before that call
        // it is null.
        titleBar.setTag(true);
        return titleBar;
    }

    /**
     * Only starts the query; the outcome is applied to the row in onQueryResult.
     */
    private void refreshDevice(BaseDevice device) {
        manager.queryTimers(device);
    }

    private TimerManager.TimerListener deviceListener = new TimerManager.TimerListener() {
        @Override
        public void onQueryResult(TimerManager.TimerQueryResult result) {
            // Null and silent results are ignored.
            if (result != null && !result.silent) {
                // Both the immediate and the delayed path end in runOnUi, so the timers list is
                // changed only on the UI thread.
                Runnable runnable = () -> runOnUi(() -> {
                    DeviceTimers.Device conf = result.device.getConf();
                    Timer t = new Timer(conf, network);
                    // A device without a row (never listed or since removed) is ignored.
                    if (timers.contains(t)) {
                        t.support = result.support;
                        int idx = timers.indexOf(t);
                        Timer timer = timers.get(idx);
                        // On failure, the error text is stored and read is set, but the existing
                        // items stay, so earlier items remain visible under the error.
                        if (result.code != 0)  {
                            timer.error = result.error;
                            timer.read = true;
                        } else {
                            timer.error = null;
                            timer.support = result.support;
                            // The items are rebuilt in result order against the old list. For
                            // example, old [A being set, B] and result [A', C] give [old A, C]; B
                            // is dropped because the result no longer contains it.
                            List<Timer.Item> backups = timer.items;
                            timer.items = new ArrayList<>();
                            timer.read = true;
                            for (TimerManager.TimerItemInfo timerItem : result.items) {
                                Timer.Item item = new Timer.Item(timerItem);
                                int i = backups.indexOf(item);
                                if (i == -1) {
                                    timer.items.add(item);
                                } else {
                                    // an item still being set keeps its local state
                                    Timer.Item old = backups.get(i);
                                    timer.items.add(old.setting ? old : item);
                                }
                            }
                        }
                        // Rebinds only the changed row, keeping the other rows' expand state and
                        // animations undisturbed.
                        if (adapter != null) adapter.notifyItemChanged(idx);
                    }
                });
                // Delayed results are applied 1000 ms later; otherwise run() posts them straight
                // away.
                if (result.delayed) runOnUiDelayed(runnable, 1000);
                else runnable.run();
            }
        }

        // Shared by add and update. A failed add is ignored. A successful add of an unknown item
        // is appended and returns before any adapter notification. An update of an unknown item is
        // ignored. Otherwise the matching item stops being marked as setting, takes the new
        // timerItem and all rows rebind.
        private void updateItem(boolean added, BaseDevice device, TimerManager.TimerItemInfo timerItem, int code, String msg) {
            runOnUi(() -> {
                DeviceTimers.Device conf = device.getConf();
                Timer timer = new Timer(conf, network);
                if (timers.contains(timer)) {
                    int i = timers.indexOf(timer);
                    Timer t = timers.get(i);
                    Timer.Item item = new Timer.Item(timerItem);
                    int idx = t.items.indexOf(item);
                    if (added) {
                        // A failed add leaves the list untouched.
                        if (code != 0) return;
                        if (idx == -1) {
                            t.items.add(item);
                            return;
                        }
                    } else if (idx == -1) return;
                    Timer.Item old = t.items.get(idx);
                    old.setting = false;
                    old.timerItem = timerItem;
                    adapter.notifyDataSetChanged();
                    if (!added && code != 0) {
                        // Only a failed update shows the message; concatenating with "" turns a
                        // null msg into the text "null" rather than passing null.
                        UiUtils.showToast("" + msg, true);
                    }
                }
            });
        }

        @Override
        public void onItemAdded(BaseDevice device, TimerManager.TimerItemInfo timerItem, int code, String msg) {
            updateItem(true, device, timerItem, code, msg);
        }

        @Override
        public void onItemUpdated(boolean status, BaseDevice device, TimerManager.TimerItemInfo timerItem, int code, String msg) {
            updateItem(false, device, timerItem, code, msg);
        }

        @Override
        public void onItemRemoved(BaseDevice device, TimerManager.TimerItemInfo timerItem, int code, String msg) {
            runOnUi(() -> {
                // Without a device there is no row to match, so the callback does nothing.
                if (device != null) {
                    Timer timer = new Timer(device.getConf(), network);
                    int idx = timers.indexOf(timer);
                    if (idx != -1) {
                        timer = timers.get(idx);
                        Timer.Item item = new Timer.Item(timerItem);
                        int i = timer.items.indexOf(item);
                        if (i != -1) {
                            // Success drops the item. Failure keeps it but clears setting, so it
                            // shows as no longer in progress.
                            if (code == 0) timer.items.remove(i);
                            else timer.items.get(i).setting = false;
                            if (adapter != null) adapter.notifyItemChanged(idx);
                        }
                    }
                }
            });
        }
    };

    /**
     * Binds one row per entry in timers. Each row holds a nested list of that device's items,
     * revealed by expanding the row.
     */
    class TimerAdapter extends RecyclerView.Adapter {

        /**
         * Shared by every row: a 180-degree turn about the arrow's centre and its reverse.
         * fillAfter, set in the constructor, keeps the final angle after the 200 ms run.
         */
        private RotateAnimation showArrowAnim = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        private RotateAnimation hideArrowAnim = new RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        TimerAdapter() {
            super();
            hideArrowAnim.setDuration(200);
            hideArrowAnim.setFillAfter(true);
            showArrowAnim.setFillAfter(true);
            showArrowAnim.setDuration(200);
        }

        @Override
        public int getItemCount() {
            return timers.size();
        }

        /**
         * Inflates item_timer without attaching it; onCreateViewHolder delegates here.
         */
        public TimerViewHolder createItemView(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_timer, parent, false);
            return new TimerViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((TimerViewHolder) holder, position);
        }

        public void bindItem(TimerViewHolder holder, int position) {
            Timer timer = timers.get(position);
            DeviceIconBinder.bindIcon(timer.dbc, holder.icon);
            holder.nameView.setText(timer.dbc.name);
            // The arrow's selected state is changed only when it differs from the timer's stored
            // expand state.
            if (timer.isSelected != holder.arrowView.isSelected())
                holder.arrowView.setSelected(timer.isSelected);

            holder.pullLayout.setVisibility(timer.isSelected? View.VISIBLE : View.GONE);
            // Toggles from the arrow's current state, not from timer.isSelected, and serves both
            // the arrow and the whole row. The new state is saved on the Timer so it survives
            // rebinding.
            View.OnClickListener onClickListener = v -> {
                final boolean sel = !holder.arrowView.isSelected();
                holder.arrowView.setSelected(sel);
                timer.isSelected = sel;
                Animation anim = sel? showArrowAnim : hideArrowAnim;
                holder.arrowView.startAnimation(anim);
                holder.pullLayout.setVisibility(sel? View.VISIBLE : View.GONE);
                // Only expanding a row with no items starts a query. A row whose last query failed
                // has read set and no items, so it queries again on every expand.
                if (sel && timer.items.isEmpty()) {
                    refreshDevice(timer.boundDevice);
                }
            };
            holder.arrowView.setOnClickListener(onClickListener);

            String error = timer.error;
            holder.stateView.setVisibility(error == null? View.GONE : View.VISIBLE);
            holder.stateView.setText(error);
            com.oe.platform.android.styles.sim.adapters.TimerAdapter itemAdapter = holder.getItemAdapter();
            // Any change reported by the nested adapter rebinds every outer row.
            itemAdapter.setListener(timerAdapter -> notifyDataSetChanged());
            // The loading view shows only while there are no items and no result has arrived.
            // After a failure, read is true, so the empty list and the error text show instead.
            boolean loading = timer.items.isEmpty() && !timer.read;
            holder.itemList.setVisibility(loading? View.GONE : View.VISIBLE);
            holder.loadingLayout.setVisibility(loading? View.VISIBLE : View.GONE);
            itemAdapter.setTimer(timer);
            holder.itemList.setAdapter(itemAdapter);
            holder.itemList.setLayoutManager(new LinearLayoutManager(getContext()));
            holder.itemView.setOnClickListener(onClickListener);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

    }

    /**
     * Looks up each row's views once, when the row is inflated.
     */
    private class TimerViewHolder extends RecyclerView.ViewHolder {

        com.oe.platform.android.styles.sim.adapters.TimerAdapter itemAdapter;

        ImageView icon;
        TextView nameView;
        TextView stateView;
        ImageView arrowView;
        RecyclerView itemList;
        RelativeLayout pullLayout;
        LinearLayout loadingLayout;
        AVLoadingIndicatorView indicator;

        TimerViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            stateView = (TextView) itemView.findViewById(R.id.tv_state);
            arrowView = (ImageView) itemView.findViewById(R.id.iv_arrow);
            itemList = (RecyclerView) itemView.findViewById(R.id.rv_timer_item);
            pullLayout = (RelativeLayout) itemView.findViewById(R.id.rl_pull);
            loadingLayout = (LinearLayout) itemView.findViewById(R.id.ll_loading);
            indicator = (AVLoadingIndicatorView) itemView.findViewById(R.id.indicator);
        }

        /**
         * Created lazily once per holder and reused on rebinds; bindItem points it at the current
         * Timer with setTimer.
         */
        com.oe.platform.android.styles.sim.adapters.TimerAdapter getItemAdapter() {
            if (itemAdapter == null) {
                itemAdapter = new com.oe.platform.android.styles.sim.adapters.TimerAdapter(RepeatedTimerFragment.this);
            }
            return itemAdapter;
        }
    }

    /**
     * Keeps rows in step with device changes on the fragment's own network.
     */
    private NetworkDispatcher.NetworkListenerAdapter networkListener = new NetworkDispatcher.NetworkListenerAdapter() {
        private boolean isRelevant(GlobalNetwork n, DeviceTimers.Device device) {
            // Events for another network, or events with no device, are ignored.
            return n != null && n.equals(network) && device != null;
        }

        @Override
        public void onCAddedAt(GlobalNetwork n, DeviceTimers.Device device, int groupIndex) {
            if (isRelevant(n, device)) {
                // The probe Timer is built on the callback's thread, but the list is searched only
                // inside the UI task.
                Timer t = new Timer(device, network);
                runOnUi(() -> {
                    // Only replaces the configuration of a device that already has a row; a newly
                    // added device gets no row here.
                    if (timers.contains(t)) {
                        int idx = timers.indexOf(t);
                        timers.get(idx).dbc = device;
                        adapter.notifyItemChanged(idx);
                    }
                });
            }
        }

        @Override
        public void onCRemoved(GlobalNetwork n, DeviceTimers.Device device) {
            if (isRelevant(n, device)) {
                Timer t = new Timer(device, network);
                runOnUi(() -> {
                    if (timers.contains(t)) {
                        int idx = timers.indexOf(t);
                        // Removes the row and reports it by index, so the rows below shift up
                        // without rebinding the whole list.
                        timers.remove(idx);
                        adapter.notifyItemRemoved(idx);
                    }
                });
            }
        }
    };

}
