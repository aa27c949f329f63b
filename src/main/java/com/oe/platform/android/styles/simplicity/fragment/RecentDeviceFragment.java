/*
 * Shows the recent items kept in RecentStore.items as a vertical list or a grid, chosen by
 * AppConfig's home style. initViews builds the adapters on the RecyclerView that the Recent base
 * class provides. Each entry's short id is resolved to a name and, where it resolves, to a device
 * whose icon, readiness and isTFlagSet() mark are shown; entries without a device get a
 * group-style icon. Tapping an entry opens a control fragment, and the list's on/off buttons send
 * power actions. A long press pins or unpins the entry by weight, then re-sorts the shared
 * RecentStore.items list in place.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.data.RecentStore;
import com.oe.platform.android.entity.RecentItem;
import com.oe.platform.android.fragment.Recent;
import com.oe.platform.android.fragment.SensorControlFragment;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.UiUtils;
import com.peldebex.widget.RoundImageView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.network.DeviceTimers;

import java.util.Collections;

public class RecentDeviceFragment extends Recent{
    private static final String TAG = RecentDeviceFragment.class.getSimpleName();

    @Override
    protected Class<? extends BaseFragment> getTargetClass() {
        // Target class handed to the Recent base; this style uses SimLightControl.
        return SimLightControl.class;
    }

    @Override
    protected void initViews() {
        // 布局模式 0 为列表样式
        if (AppConfig.getHomeStyle() == 0) {
            // adapter and mRvRecent are inherited, and orientation 1 is
            // LinearLayoutManager.VERTICAL.
            adapter = new LinearAdapter();
            mRvRecent.setAdapter(adapter);
            LinearLayoutManager lm = new LinearLayoutManager(getActivity(), 1, false);
            mRvRecent.setLayoutManager(lm);
        } else {
            adapter = new GridAdapter();
            mRvRecent.setAdapter(adapter);
            // Any home style other than 0 uses the grid, with AppConfig.getGridColumns() columns.
            GridLayoutManager lm = new GridLayoutManager(getActivity(), AppConfig.getGridColumns());
            mRvRecent.setLayoutManager(lm);
        }
    }

    private class GridHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        RoundImageView iconView;
        ImageView markView;
        View rootView;

        GridHolder(View v) {
            super(v);
        }
    }

    /**
     * Unlike LinearAdapter, this adapter does not enable stable ids and keeps the default
     * getItemId.
     */
    private class GridAdapter extends RecyclerView.Adapter<GridHolder>{

        @Override
        public int getItemCount() {
            // The count follows RecentStore.items directly, with no sample entry when the list is
            // empty.
            return RecentStore.items.size();
        }

        public GridHolder createGridHolder(ViewGroup parent, int type) {
            View v = LayoutInflater.from(getActivity())
                    .inflate(R.layout.item_recent_grid, parent, false);
            GridHolder holder = new GridHolder(v);
            holder.titleView = (TextView) v.findViewById(R.id.title);
            holder.iconView = (RoundImageView) v.findViewById(R.id.icon);
            holder.markView = (ImageView) v.findViewById(R.id.iv_mark);
            holder.rootView = v;
            return holder;
        }

        @Override
        public GridHolder onCreateViewHolder(ViewGroup parent, int type) {
            return createGridHolder(parent, type);
        }

        @Override
        public void onBindViewHolder(GridHolder v, int position) {
            bindGridHolder(v, position);
        }

        public void bindGridHolder(GridHolder holder, int position) {
            final RecentItem item = RecentStore.items.get(position);
            holder.titleView.setText(NetworkDialogs.getNameOf(item.getId()));
            holder.markView.setVisibility(View.GONE);
            // A null device means NetworkDialogs found no device for this short id. The cell then
            // falls back to icon type 1 and a group icon.
            final DeviceTimers.Device device = NetworkDialogs.getDeviceByShortId(item.getId());
            if (device != null) {
                loadDeviceIcon(device, holder.iconView);
                // The mark is hidden on every binding and shown here only for unflagged devices,
                // so a recycled cell does not keep the mark from an earlier binding.
                if (!device.isTFlagSet()) {
                    holder.markView.setVisibility(View.VISIBLE);
                    setMarkIcon(holder.markView, R.drawable.test_mark);
                }
            } else {
                holder.iconView.setType(1);
                loadGroupIcon(null, holder.iconView);
            }
            holder.rootView.setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                // isGroup is true only for item type 1. The grid opens SimLightControl whatever
                // the entry type is.
                bundle.putBoolean("isGroup", item.getType() == 1);
                bundle.putString("name", NetworkDialogs.getNameOf(item.getId()));
                bundle.putInt("shortId", item.getId());
                startFragment(SimLightControl.class, bundle);
            });
            holder.rootView.setOnLongClickListener(v -> {
                // A long press toggles pinning. Weight 0 becomes ++RecentStore.topWeight, so each
                // pin ranks above every weight handed out before it: topWeight 4 gives the item
                // weight 5 and leaves topWeight at 5. A pinned entry goes back to 0.
                if (item.getWeight() == 0) {
                    item.setWeight(++RecentStore.topWeight);
                    UiUtils.showToast(R.string.top_sucess, 0);
                } else {
                    item.setWeight(0);
                    UiUtils.showToast(R.string.cancel_top_success, 0);
                }
                // The shared list is sorted in place by RecentItem's own ordering, and every row
                // is rebound because positions may have moved.
                Collections.sort(RecentStore.items);
                notifyDataSetChanged();
                return true;
            });
        }
    }

    private class LinearHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView onView;
        TextView offView;
        View rootView;
        RoundImageView iconView;
        ImageView markView;

        LinearHolder(View v) {
            super(v);
        }
    }

    private class LinearAdapter extends RecyclerView.Adapter<LinearHolder> {
        {
            setHasStableIds(true);
        }

        private void applyTextColor(LinearHolder v, boolean on) {
            int offColor = getResources().getColor(R.color.simIconDefaultColor);
            if (on) {
                v.onView.setTextColor(AppConfig.getThemeColor());
                v.offView.setTextColor(offColor);
            } else {
                v.offView.setTextColor(AppConfig.getThemeColor());
                v.onView.setTextColor(offColor);
            }
        }

        @Override
        public int getItemCount() {
            return RecentStore.items.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids come from RecentStore.idAt, with the default id passed as the fallback.
            return RecentStore.idAt(position, super.getItemId(position));
        }

        public LinearHolder createLinearHolder(ViewGroup parent, int type) {
            View v = LayoutInflater.from(getActivity())
                    .inflate(R.layout.item_recent_linear, parent, false);
            LinearHolder holder = new LinearHolder(v);
            holder.nameView = (TextView) v.findViewById(R.id.tv_device_name);
            holder.onView = (TextView) v.findViewById(R.id.on);
            holder.offView = (TextView) v.findViewById(R.id.off);
            holder.iconView = (RoundImageView) v.findViewById(R.id.iv_icon);
            holder.markView = (ImageView) v.findViewById(R.id.iv_mark);
            holder.rootView = v;
            return holder;
        }

        @Override
        public LinearHolder onCreateViewHolder(ViewGroup parent, int type) {
            return createLinearHolder(parent, type);
        }

        @Override
        public void onBindViewHolder(LinearHolder v, int position) {
            bindLinearHolder(v, position);
        }

        public void bindLinearHolder(LinearHolder holder, int position) {
            final RecentItem item = RecentStore.items.get(position);
            // The device is looked up once per bind and captured by the handlers below, so they
            // act on the device seen at bind time.
            final DeviceTimers.Device device = NetworkDialogs.getDeviceByShortId(item.getId());
            if (device != null) {
                BaseDevice ac = network.getDeviceActorById(device.devId);
                if (ac != null) {
                    applyTextColor(holder, ac.isReady());
                }
            }
            holder.nameView.setText(NetworkDialogs.getNameOf(item.getId()));
            // For any entry, the power buttons record the id in lastOperate and send the action.
            // They recolour the row only when the entry resolved to a device.
            holder.onView.setOnClickListener(v -> {
                clickFeedback(v);
                lastOperate.update(item.getId());
                NetworkDialogs.sendAction(item.getId(), new ActContext.PowerAction(true));
                if (device != null) {
                    applyTextColor(holder, true);
                }
            });
            holder.offView.setOnClickListener(v -> {
                clickFeedback(v);
                lastOperate.update(item.getId());
                NetworkDialogs.sendAction(item.getId(), new ActContext.PowerAction(false));
                if (device != null) {
                    applyTextColor(holder, false);
                }
            });
            if (device != null) {
                loadDeviceIcon(device, holder.iconView);
                holder.markView.setVisibility(View.GONE);
                if (!device.isTFlagSet()) {
                    holder.markView.setVisibility(View.VISIBLE);
                    setMarkIcon(holder.markView, R.drawable.test_mark);
                }
            } else {
                // As in the grid view, the list view hides the mark for entries without a device,
                // so recycled rows do not carry a stale mark there.
                holder.markView.setVisibility(View.GONE);
                holder.iconView.setType(1);
                loadGroupIcon(null, holder.iconView);
            }

            holder.rootView.setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                bundle.putBoolean("isGroup", item.getType() == 1);// 区分是否组
                bundle.putString("name", NetworkDialogs.getNameOf(item.getId()));
                bundle.putInt("shortId", item.getId());
                // Entries without a device open SimLightControl. A device opens SimLightControl
                // when its network index is a light type, and SensorControlFragment otherwise.
                Class fragmentClass = device == null ?
                        SimLightControl.class:
                        DeviceTimers.DeviceCatalog.LightType.isLight(device.getNetworkIndex()) ?
                                SimLightControl.class: SensorControlFragment.class;
                startFragment(fragmentClass, bundle);
            });

            // Same pin toggle as the grid adapter, changing the shared RecentStore weight and
            // order.
            holder.rootView.setOnLongClickListener(v -> {
                if (item.getWeight() == 0) {
                    item.setWeight(++RecentStore.topWeight);
                    UiUtils.showToast(R.string.top_sucess, 0);
                } else {
                    item.setWeight(0);
                    UiUtils.showToast(R.string.cancel_top_success, 0);
                }
                Collections.sort(RecentStore.items);
                notifyDataSetChanged();
                return true;
            });
        }
    }
}
