/*
 * Shows the current network's recently used targets (devices, groups, scenes and tags) in a
 * RecyclerView, as a grid or a list depending on AppConfig.getHomeStyle(). createContentView
 * builds the list, registers a CoreData network listener and a TargetRepository listener, and
 * calls reloadData. reloadData reads targets off the UI thread and swaps them into the shared
 * targets list on the UI thread. Listener callbacks change that list only inside runOnUi, then
 * notify the adapter directly or through the refresher. The hasGateways and hasUnprocessed flags
 * add a leading message row that shifts adapter positions by one. The started, visible, dataLoaded
 * and scrolled flags gate a delayed scrollToTop.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment2;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.data.TargetRepository;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.status.ConnStatusUpdater;
import com.oe.platform.android.app.Global;
import com.oe.platform.android.ui.icon.DeviceIconBinder;
import com.oe.platform.android.styles.sim.adapters.DeviceHolder;
import com.oe.platform.android.styles.sim.adapters.TargetBinder;
import com.oe.platform.android.styles.sim.adapters.TargetHolder;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.GridSpacingDecoration;
import com.oe.platform.android.widget.TintImageView;
import android.support.v7.widget.GridLayoutManager;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkDispatcher;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecentFragment extends BaseFragment2 {
    private static final String TAG = RecentFragment.class.getSimpleName();

    /**
     * Backs both adapters and the ConnStatusUpdater scroll listener; this class changes it only
     * inside runOnUi blocks.
     */
    private List<Target> targets = new ArrayList<>();
    private RecyclerView.OnScrollListener scrollListener;
    private RecyclerView recyclerView;
    /**
     * When this or hasUnprocessed is true, both adapters put a message row at position 0 and shift
     * every target down by one.
     */
    private boolean hasGateways = false;
    private boolean hasUnprocessed = false;
    private RecyclerView.Adapter adapter;
    /**
     * Callers send 0 to ask for a full adapter refresh; the handler built in createContentView
     * calls notifyDataSetChanged on the UI thread.
     */
    private Util.DelayedSender<Integer> refresher;
    private ConnStatusUpdater cardHelper;
    /**
     * Set in onFragmentResume and cleared in onFragmentPause.
     */
    private boolean visible = false;
    private boolean started = false;
    /**
     * Becomes true after the first reloadData result has been copied into targets, and gates the
     * delayed scroll in start and resume.
     */
    private boolean dataLoaded = false;
    /**
     * Set by scrollToTop and cleared on pause, so each resume triggers one delayed scroll.
     */
    private boolean scrolled = false;

    private RelativeLayout titleLayout;
    private TextView bleStateLabel;
    private TintImageView bleStateIcon;
    private TargetRepository.TargetListener targetListener = new TargetRepository.TargetListener() {
        @Override
        public void onTargetAdded(Target target) {
            // contains and indexOf use Target equality, so a target that is already listed keeps
            // its stored instance and only has its timestamp updated.
            runOnUi(() -> {
                if (targets.contains(target)) {
                    targets.get(targets.indexOf(target)).updateOpTs();
                } else {
                    targets.add(target);
                }
                // Re-sorts in Target's natural order so an added or updated entry moves to its
                // place.
                Collections.sort(targets);
                if (adapter != null) adapter.notifyDataSetChanged();
            });
        }

        @Override
        public void onTargetRemoved(Target target) {
            runOnUi(() -> {
                if (targets.contains(target)) {
                    targets.remove(target);
                    Collections.sort(targets);
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            });
        }
    };
    private NetworkDispatcher.NetworkListenerAdapter networkListener = new NetworkDispatcher.NetworkListenerAdapter() {
        @Override
        public void onOpened(GlobalNetwork network) {
            // The parameter shadows the field, so the field is reached through
            // RecentFragment.this; it is refreshed from getNetwork() before the comparison.
            RecentFragment.this.network = getNetwork();
            // Reloads only when the opened network has the same self id as the one this fragment
            // shows.
            if (network != null && network.getSelfId().equals(RecentFragment.this.network.getSelfId())) {
                RecentFragment.this.reloadData();
            }
        }

        @Override
        public void onSceneUpdated(GlobalNetwork network, DeviceTimers.Scene scene, int op) {
            if (network != null && RecentFragment.this.network.getSelfId().equals(network.getSelfId())) {
                // Built only as an equality key to find the stored entry; the stored instance is
                // the one renamed or removed.
                Target target = new Target(scene);
                runOnUi(() -> {
                    if (targets.contains(target)) {
                        // An op of 1 removes the scene; any other op value renames it.
                        if (1 == op) {
                            targets.remove(target);
                        } else {
                            targets.get(targets.indexOf(target)).rename(scene.name);
                        }
                        // The list size may have changed, so the refresher triggers a full refresh
                        // instead of an item-level update.
                        refresher.send(0);
                    }
                });
            }
        }

        @Override
        public void onTagUpdated(GlobalNetwork network, DeviceTimers.Tag label, int op) {
            if (network != null && RecentFragment.this.network.getSelfId().equals(network.getSelfId())) {
                Target target = new Target(label);
                runOnUi(() -> {
                    if (targets.contains(target)) {
                        if (1 == op) {
                            targets.remove(target);
                        } else {
                            targets.get(targets.indexOf(target)).rename(label.name);
                        }
                        refresher.send(0);
                    }
                });
            }
        }

        // Only the rename runs on the UI thread; the gateway and pending checks below run on the
        // calling thread.
        @Override
        public void onDeviceUpdated(GlobalNetwork network, DeviceTimers.Device device, int op) {
            if (RecentFragment.this.network != null && network != null && RecentFragment.this.network.getSelfId().equals(network.getSelfId())) {
                Target target = new Target(device);
                runOnUi(() -> {
                    if (targets.contains(target)) {
                        Target tg = targets.get(targets.indexOf(target));
                        tg.rename(device.name);
                        ((DeviceTimers.Device) tg.getSubject()).custIcon = device.custIcon;
                    }
                });
                boolean gateways = RecentFragment.this.hasDevices();
                DeviceTimers.ExtCache nwSpec = RecentFragment.this.network.getNetworkSpec();
                boolean unprocessed = nwSpec != null && nwSpec.getPendingCount() > 0;
                // A flag change adds or removes the message row and so changes the item count.
                // Example: with 4 targets, hasGateways going from false to true makes getItemCount
                // go from 4 to 5, so the adapter is notified at once; otherwise the throttled
                // refresher is used.
                if (gateways != hasGateways || unprocessed != hasUnprocessed) {
                    runOnUi(() -> {
                        hasGateways = gateways;
                        hasUnprocessed = unprocessed;
                        adapter.notifyDataSetChanged();
                    });
                } else {
                    refresher.send(0);
                }
            }
        }

        @Override
        public void onGroupDeleted(GlobalNetwork network, DeviceTimers.Group group) {
            if (network != null && RecentFragment.this.network.getSelfId().equals(network.getSelfId())) {
                Target target = new Target(group);
                runOnUi(() -> {
                    // remove returns false when the group is not listed, so the repository is only
                    // changed for groups that were shown.
                    if (targets.remove(target)) {
                        // Also drops the group from the stored recent targets; the second argument
                        // is passed as null.
                        TargetRepository.removeTarget(target, null);
                        if (refresher != null) refresher.send(0);
                    }
                });
            }
        }

        @Override
        public void onGroupUpdated(GlobalNetwork network, DeviceTimers.Group group, int op) {
            if (network != null && RecentFragment.this.network.getSelfId().equals(network.getSelfId())) {
                Target target = new Target(group);
                runOnUi(() -> {
                    if (targets.contains(target)) {
                        Target tg = targets.get(targets.indexOf(target));
                        tg.rename(group.name);
                        if (refresher != null) refresher.send(0);
                    }
                });
            }
        }

        @Override
        public void onDeviceDeleted(GlobalNetwork network, DeviceTimers.Device device) {
            if (RecentFragment.this.network != null && network != null && RecentFragment.this.network.getSelfId().equals(network.getSelfId())) {
                Target target = new Target(device);
                runOnUi(() -> {
                    // Unlike onDeviceUpdated, the flag check here runs on the UI thread, after the
                    // device is removed from both the list and the repository.
                    if (targets.remove(target)) {
                        TargetRepository.removeTarget(target, null);
                        boolean gateways = RecentFragment.this.hasDevices();
                        DeviceTimers.ExtCache nwSpec = RecentFragment.this.network.getNetworkSpec();
                        boolean unprocessed = nwSpec != null && nwSpec.getPendingCount() > 0;
                        if (gateways != hasGateways || unprocessed != hasUnprocessed) {
                            hasGateways = gateways;
                            hasUnprocessed = unprocessed;
                            adapter.notifyDataSetChanged();
                        }
                        if (refresher != null) refresher.send(0);
                    }
                });
            }
        }
    };

    private void reloadData() {
        // Repository reads and the gateway check run off the UI thread; only the list swap and
        // adapter notify run on it.
        runInBackground(() -> {
            List<Target> targetList = TargetRepository.getTargets(network);
            DeviceTimers.ExtCache nwSpec = network.getNetworkSpec();
            boolean unprocessed = nwSpec != null && nwSpec.getPendingCount() > 0;
            boolean gateways = hasDevices();
            // Start with a default target (group 0, all devices) when the list is empty
            if (targetList.isEmpty()) {
                // The seeded target is also saved to the repository, so later loads find it there.
                Target target = new Target(network.findGroup(0));
                TargetRepository.add(target, null);
                targetList.add(target);
            }
            // Replaces the list contents in place instead of assigning a new list, because the
            // scroll listener holds a reference to this same list object.
            runOnUi(() -> {
                hasGateways = gateways;
                hasUnprocessed = unprocessed;
                targets.clear();
                targets.addAll(targetList);
                dataLoaded = true;
                if (adapter != null) adapter.notifyDataSetChanged();
                // The scroll is scheduled only if the fragment is already started and visible;
                // otherwise onFragmentStart or onFragmentResume schedules it after the load.
                if (started && visible)
                    runOnUiDelayed(() -> scrollToTop(), 500L);
            });
        });
    }

    /**
     * Despite the name, checks network.getGateways(): true only when that list is non-null and
     * non-empty.
     */
    private boolean hasDevices() {
        List<DeviceTimers.Device> devices = network.getGateways();
        return devices != null && !devices.isEmpty();
    }

    private void scrollToTop() {
        // Nothing scrolls the RecyclerView; setting the flag keeps start and resume from
        // scheduling another call until the next pause.
        scrolled = true;
        // Report an idle scroll state to the listener
        if (scrollListener != null) scrollListener.onScrollStateChanged(recyclerView, 0);
    }

    private void bindTarget(DeviceHolder holder, Target target) {
        // The stick-top marker shows only for a positive weight; zero or negative hides it.
        holder.stickTopIcon.setVisibility(target.getWeight() <= 0 ? View.GONE : View.VISIBLE);
        holder.itemView.setOnLongClickListener(view -> {
            // The menu's icon callback stores the chosen custom icon on the device or group and
            // redraws the icon view. The last argument picks the detail page: AboutDeviceFragment
            // for devices, SimEditGroupFragment for groups, and null for scenes and tags.
            NetworkDialogs.showTargetMenu(this, target, holder.iconView.isSelected(), icon -> {
                if (target.isDevice()) {
                    DeviceTimers.Device device = (DeviceTimers.Device) target.getSubject();
                    device.custIcon = icon;
                    loadDeviceIcon(device, holder.iconView);
                } else if (target.isGroup()) {
                    DeviceTimers.Group group = (DeviceTimers.Group) target.getSubject();
                    group.custIcon = icon;
                    DeviceIconBinder.bindIcon(group, holder.iconView);
                }
            }, value -> {}, null, target.isDevice() ? AboutDeviceFragment.class : target.isGroup() ? SimEditGroupFragment.class : null);
            // Consumes the long press so no click fires afterwards.
            return true;
        });
    }

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.frag_sim_recent, container, false);
        titleLayout = layout.findViewById(R.id.rl_title);
        bleStateLabel = titleLayout.findViewById(R.id.tv_ble_state);
        TextView title = titleLayout.findViewById(R.id.tv_title);
        bleStateIcon = titleLayout.findViewById(R.id.iv_ble_state);
        title.setText(R.string.recent);
        if (network == null) network = getNetwork();
        // Without a network, only the title is set up: no adapter, listeners or data load.
        // onFragmentStart checks adapter and network for the same reason.
        if (network != null) {
            recyclerView = layout.findViewById(R.id.rv_recent);
            LinearLayoutManager manager;
            // Home style 1 uses a grid whose span count comes from AppConfig; any other value uses
            // a single-column list with the list adapter.
            if (AppConfig.getHomeStyle() == 1) {
                adapter = new RecentMixedAdapter();
                int spanCount = AppConfig.getGridColumns();
                manager = new GridLayoutManager(getContext(), spanCount);
                recyclerView.addItemDecoration(new GridSpacingDecoration(2, spanCount));
            } else {
                adapter = new RecentListAdapter();
                manager = new android.support.v7.widget.LinearLayoutManager(getContext());
            }
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(manager);
            cardHelper = new ConnStatusUpdater();
            // The listener gets the same targets list and cardHelper instance that reloadData
            // fills and the lifecycle methods stop.
            scrollListener = ConnStatusUpdater.createScrollListener(recyclerView, targets, cardHelper);
            recyclerView.addOnScrollListener(scrollListener);
            recyclerView.addItemDecoration(UiUtils.createItemDecoration(getContext()));
            // Made only once, so a view rebuilt later keeps the same sender; its handler always
            // reads the current adapter field.
            if (refresher == null)
                refresher = new Util.DelayedSender<>((sender, msg) -> {
                    runOnUi(() -> {
                        if (adapter != null) adapter.notifyDataSetChanged();
                    });
                    return 500L;
                });
            CoreData.getInstance().networkEventListeners.register(networkListener);
            TargetRepository.addListener(targetListener);
            reloadData();
        }
        return layout;
    }

    @Override
    protected void onNetworkUpdated(GlobalNetwork network, boolean bleConnected, boolean linkChanged, boolean refresh) {
        super.onNetworkUpdated(network, bleConnected, linkChanged, refresh);
        // Any BLE, link or refresh change schedules no delay: scrollToTop runs at once, but only
        // while the fragment is visible.
        if ((bleConnected || linkChanged || refresh) && visible) scrollToTop();
        if (bleStateLabel != null && bleStateIcon != null) {
            bleStateLabel.setVisibility(bleConnected ? View.GONE : View.VISIBLE);
            // Tinting is turned off so the white or colored icon resources show as drawn.
            bleStateIcon.setTint(false);
            if (useWhiteIcons())
                bleStateIcon.setImageResource(bleConnected ?
                        R.drawable.ble_connected_white : R.drawable.ble_disconnected_white);
            else
                bleStateIcon.setImageResource(bleConnected ? R.drawable.ble_connected : R.drawable.ble_disconnected);
        }
    }

    @Override
    public void onFragmentStart() {
        super.onFragmentStart();
        started = true;
        // Listeners are re-added only if createContentView found a network and built the adapter.
        // The target listener is removed before it is added so it is never held twice;
        // createContentView has already added it before the first start.
        if (adapter != null && network != null) {
            CoreData.getInstance().networkEventListeners.register(networkListener);
            TargetRepository.removeListener(targetListener);
            TargetRepository.addListener(targetListener);
        }
        // Covers the case where data loaded and resume happened before start; each later start
        // after a pause schedules the scroll again.
        if (visible && dataLoaded && !scrolled)
            runOnUiDelayed(() -> scrollToTop(), 500L);
    }

    @Override
    public void onFragmentStop() {
        super.onFragmentStop();
        if (cardHelper != null) cardHelper.stop();
        // Both listeners are dropped on stop, so list updates that arrive while stopped are picked
        // up only by a later reloadData.
        CoreData.getInstance().networkEventListeners.unregister(networkListener);
        TargetRepository.removeListener(targetListener);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        visible = true;
        // Schedules the scroll 500 ms after resume once data is loaded and the fragment has
        // started.
        if (dataLoaded && started && !scrolled)
            runOnUiDelayed(() -> scrollToTop(), 500L);
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        // Clearing scrolled lets the next resume or start schedule the scroll again.
        scrolled = false;
        visible = false;
        if (cardHelper != null) cardHelper.stop();
    }

    @Override
    protected ViewGroup createContentView() {
        // Returns the layout found in the inflating createContentView, so that method must run
        // before this one.
        titleLayout.setTag(true);
        return titleLayout;
    }

    /**
     * List-style adapter. Its message row also appears when Global.resetDevices is non-empty,
     * which the grid adapter ignores.
     */
    private class RecentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // Example: 3 targets with hasUnprocessed true gives 4 items; position 0 is the message
            // row and position 2 binds targets.get(1).
            return Global.resetDevices.size() > 0 || hasGateways || hasUnprocessed ? targets.size() + 1 : targets.size();
        }

        @Override
        public long getItemId(int position) {
            // The message row gets Long.MAX_VALUE as its id. Targets pass the adapter position,
            // not the list index, to longHashCode.
            return Global.resetDevices.size() <= 0 && !hasGateways && !hasUnprocessed ? targets.get(position).longHashCode(position) : position == 0 ? Long.MAX_VALUE : targets.get(position - 1).longHashCode(position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                MessageSubtitleHolder msgHolder = (MessageSubtitleHolder) holder;
                msgHolder.title.setText(R.string.message_assistant);
                // The subtitle follows a fixed order: gateways not ready first, then devices
                // waiting, and otherwise reset devices.
                msgHolder.subTitle.setText(hasGateways ? R.string.gateways_not_ready_npw : hasUnprocessed ? R.string.devices_waiting_to_be_processed : R.string.has_reseted_devices);
                holder.itemView.setOnClickListener(view -> startFragment(SimPendingFragment.class));
                // Returns true so a long press on the message row does nothing, instead of falling
                // through to a click.
                holder.itemView.setOnLongClickListener(view -> true);
            } else {
                // Uses the same header condition as getItemCount, so the index is shifted back by
                // one whenever the message row is shown.
                Target target = targets.get(Global.resetDevices.size() > 0 || hasGateways || hasUnprocessed ? position - 1 : position);
                TargetBinder.bindCommon(RecentFragment.this, network, target, (TargetHolder) holder);
                // Unlike the grid adapter, the list adapter also calls bindTarget, passing false
                // as its last argument.
                TargetBinder.bindTarget(RecentFragment.this, network, target, (TargetHolder) holder, false);
                bindTarget((DeviceHolder) holder, target);
            }
        }

        @Override
        public int getItemViewType(int position) {
            return (Global.resetDevices.size() > 0 || hasGateways || hasUnprocessed) && position == 0 ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return viewType == 0 ?
                    new MessageSubtitleHolder(getLayoutInflater().inflate(R.layout.item_msg_l, parent, false)) :
                    new TargetHolder(getLayoutInflater().inflate(R.layout.item_common_target_l, parent, false));
        }
    }

    /**
     * Grid-style adapter. Only hasGateways and hasUnprocessed add its message row, and it shows a
     * fixed pending-events title without a subtitle.
     */
    private class RecentMixedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return hasGateways || hasUnprocessed ? targets.size() + 1 : targets.size();
        }

        @Override
        public long getItemId(int position) {
            // Same id scheme as the list adapter: Long.MAX_VALUE for the message row, and
            // longHashCode of the adapter position for targets.
            return hasGateways || hasUnprocessed ? position == 0 ? Long.MAX_VALUE : targets.get(position - 1).longHashCode(position) : targets.get(position).longHashCode(position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                ((MessageHolder) holder).title.setText(R.string.pending_events);
                holder.itemView.setOnClickListener(view -> startFragment(SimPendingFragment.class));
                holder.itemView.setOnLongClickListener(view -> true);
            } else {
                Target target = targets.get(hasGateways || hasUnprocessed ? position - 1 : position);
                // Grid cells get only the common bind plus this fragment's long-press menu and
                // stick-top marker.
                TargetBinder.bindCommon(RecentFragment.this, network, target, (DeviceHolder) holder);
                bindTarget((DeviceHolder) holder, target);
            }
        }

        @Override
        public int getItemViewType(int position) {
            return hasGateways || hasUnprocessed ? position == 0 ? 0 : 1 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return viewType == 0 ?
                    new MessageHolder(getLayoutInflater().inflate(R.layout.item_msg_g, parent, false)) :
                    new DeviceHolder(getLayoutInflater().inflate(R.layout.item_common_target_g, parent, false));
        }
    }

    /**
     * Views of the grid message row, looked up by id in item_msg_g.
     */
    class MessageHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;

        public MessageHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_icon);
            title = itemView.findViewById(R.id.tv_title);
        }
    }

    /**
     * Views of the list message row from item_msg_l, which adds a subtitle line.
     */
    class MessageSubtitleHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;
        TextView subTitle;

        public MessageSubtitleHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_icon);
            title = itemView.findViewById(R.id.tv_title);
            subTitle = itemView.findViewById(R.id.tv_sub_title);
        }
    }
}
