/*
 * Lists the recently used devices and groups held in RecentStore.items. Each row has on and off
 * labels, an icon and a name. Binding looks up the row's id as a device short id: when a device is
 * found, the switch is shown only for controllable types and reflects the device actor's
 * readiness; otherwise the row is handled as a group. Tapping on or off sends a power action and
 * records the id in lastOperate, tapping the row opens a control screen, and a long press pins or
 * unpins the row and re-sorts the shared list.
 */
package com.oe.platform.android.styles.blue;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.data.RecentStore;
import com.oe.platform.android.entity.RecentItem;
import com.oe.platform.android.fragment.Recent;
import com.oe.platform.android.styles.LightControlResolver;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.DividerDecoration;
import android.support.v7.widget.LinearLayoutManager;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.network.DeviceTimers;

import java.util.Collections;

public class BlueRecentFragment extends Recent {

    private static final String TAG = BlueRecentFragment.class.getSimpleName();

    /**
     * Attaches the divider, the adapter and a vertical linear layout to the recent list.
     */
    @Override protected void initViews() {
        adapter = new RecentAdapter();
        mRvRecent.addItemDecoration(new DividerDecoration());
        mRvRecent.setAdapter(adapter);
        mRvRecent.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override protected Class<? extends BaseFragment> getTargetClass() {
        return BlueLightControl.class;
    }

    /**
     * Reads straight from the static RecentStore.items list, so the count, items and ids reflect
     * that list at the time of each call. The long-press handler below sorts this list in place.
     */
    private class RecentAdapter extends RecyclerView.Adapter {

        RecentItem getItem(int position) {
            return RecentStore.items.get(position);
        }

        /**
         * Exactly one label is selected: with isOn true the on label and the icon are selected,
         * and with isOn false only the off label is.
         */
        private void setSwitchState(RecentViewHolder holder, boolean isOn, boolean hasAnimation) {
            holder.onText.setSelected(isOn);
            holder.offText.setSelected(!isOn);
            holder.iconView.setSelected(isOn);
        }

        @Override
        public int getItemCount() {
            return RecentStore.items.size();
        }

        @Override
        public long getItemId(int position) {
            // Passes the position as both arguments to RecentStore.idAt.
            return RecentStore.idAt(position, position);
        }

        /**
         * Inflates item_blue_recent and stores each child view on the holder, so binding needs no
         * further view lookups.
         */
        public RecentViewHolder onCreateItemView(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_blue_recent, parent, false);
            RecentViewHolder holder = new RecentViewHolder(view);
            holder.nameText = (TextView) view.findViewById(R.id.tv_name);
            holder.onText = (TextView) view.findViewById(R.id.tv_on);
            holder.offText = (TextView) view.findViewById(R.id.tv_off);
            holder.iconView = (ImageView) view.findViewById(R.id.iv_icon);
            holder.switchLayout = (LinearLayout) view.findViewById(R.id.ll_switch);
            // The holder declares its own itemView field, which hides the one in
            // RecyclerView.ViewHolder. It is set here to the same root view so the listeners in
            // bindItem can use it.
            holder.itemView = view;
            return holder;
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return onCreateItemView(parent, viewType);
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((RecentViewHolder) holder, position);
        }

        public void bindItem(RecentViewHolder holder, int position) {
            RecentItem item = getItem(position);
            // A null result means the id is not a known device; the row then gets cleared labels,
            // a group icon and BlueLightControl as its target.
            DeviceTimers.Device device = NetworkDialogs.getDeviceByShortId(item.getId());
            if (device != null) {
                // The whole switch is hidden for device types that NetworkDialogs does not report
                // as controllable.
                holder.switchLayout.setVisibility(NetworkDialogs.isControllableType(device.getNetworkIndex()) ? View.VISIBLE : View.GONE);
                BaseDevice baseDevice = network.getDeviceActorById(device.devId);
                if (baseDevice != null) {
                    // The on state comes from the actor's isReady(). When no actor is found for
                    // devId, the selection is left as it was.
                    setSwitchState(holder, baseDevice.isReady(), true);
                }
            } else {
                // Without a device, neither label is selected, so the switch shows no state.
                holder.offText.setSelected(false);
                holder.onText.setSelected(false);
            }
            holder.nameText.setText(NetworkDialogs.getNameOf(item.getId()));
            // The tap sends a PowerAction for the row's id and records that id in lastOperate. The
            // labels are flipped locally only when a device was found, without waiting for any
            // reply. The off listener below mirrors this with false.
            holder.onText.setOnClickListener(v -> {
                clickFeedback(v);
                lastOperate.update(item.getId());
                NetworkDialogs.sendAction(item.getId(), new ActContext.PowerAction(true));
                if (device != null) {
                    setSwitchState(holder, true, false);
                }
            });
            holder.offText.setOnClickListener(v -> {
                clickFeedback(v);
                lastOperate.update(item.getId());
                NetworkDialogs.sendAction(item.getId(), new ActContext.PowerAction(false));
                if (device != null) {
                    setSwitchState(holder, false, false);
                }
            });
            // Non-device rows get their icon from loadGroupIcon with a null group argument.
            if (device != null) {
                loadDeviceIcon(device, holder.iconView);
            } else {
                loadGroupIcon(null, holder.iconView);
            }
            // The bundle carries isGroup (true when the item type is 1), the display name and the
            // short id. For a device, the target comes from LightControlResolver by network index,
            // and a null result shows the device_not_support toast instead of navigating. Rows
            // with no device always open BlueLightControl.
            holder.itemView.setOnClickListener(v -> {
                Bundle extras = new Bundle();
                extras.putBoolean("isGroup", item.getType() == 1);
                extras.putString("name", NetworkDialogs.getNameOf(item.getId()));
                extras.putInt("shortId", item.getId());
                Class<? extends BaseFragment> target;
                if (device != null) {
                    target = LightControlResolver.getControlClass(device.getNetworkIndex());
                } else {
                    target = BlueLightControl.class;
                }
                if (target == null) {
                    UiUtils.showToast(R.string.device_not_support, false);
                } else {
                    startFragment(target, extras);
                }
            });
            // A weight of 0 means unpinned. Pinning sets the item's weight to the incremented
            // RecentStore.topWeight, and unpinning resets it to 0. Example: with topWeight 3, a
            // long press on an unpinned row raises topWeight to 4 and gives the row weight 4.
            holder.itemView.setOnLongClickListener(v -> {
                if (item.getWeight() == 0) {
                    item.setWeight(++RecentStore.topWeight);
                    UiUtils.showToast(R.string.top_sucess, 0);
                } else {
                    item.setWeight(0);
                    UiUtils.showToast(R.string.cancel_top_success, 0);
                }
                // Sorts the shared list in place using RecentItem's own ordering, then rebinds
                // every row because rows may have changed position.
                Collections.sort(RecentStore.items);
                notifyDataSetChanged();
                return true;
            });
        }
    }

    /**
     * Holds a row's child views, filled once in onCreateItemView.
     */
    private class RecentViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView onText;
        TextView offText;
        ImageView iconView;
        LinearLayout switchLayout;
        View itemView;

        RecentViewHolder(View itemView) {
            super(itemView);
        }
    }

}
