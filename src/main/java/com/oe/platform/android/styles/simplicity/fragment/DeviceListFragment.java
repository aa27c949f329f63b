/*
 * Shows the current network's online devices in a RecyclerView, as either a vertical list or a
 * grid chosen from AppConfig's home style. From each row the user can switch a device on or off,
 * open it, rename it, view its details or delete it. On resume the fragment registers a network
 * listener and loads the device list in the background, and the list swap and adapter refresh run
 * together on the main thread. A device-change event redraws one row, but only when
 * lastOperate.notifyUi agrees for that short id; the list's on/off buttons are what update
 * lastOperate. With no online devices, both adapters show a single sample entry that opens
 * SimLightControl with short id Integer.MAX_VALUE.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.data.RecentStore;
import com.oe.platform.android.entity.LastOperate;
import com.oe.platform.android.styles.LightControlResolver;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.UiUtils;
import com.peldebex.widget.RoundImageView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import com.ws.up.frame.AsyncTaskQueue;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.NetworkDispatcher;
import com.ws.up.frame.network.DeviceTimers.Device;

import java.util.ArrayList;
import java.util.List;

public class DeviceListFragment extends BaseFragment {

    private static final String TAG = DeviceListFragment.class.getSimpleName();
    /**
     * refreshDevices replaces this list as a whole on the main thread, and nothing here edits it
     * in place. Adapter positions index straight into it, and an empty list makes each adapter
     * show one sample cell.
     */
    private List<Device> devices = new ArrayList<>();
    private RecyclerView deviceList;
    private RecyclerView.Adapter adapter;
    /**
     * Label for the sample cell. Only refreshDevices sets it, so the sample cell has no text until
     * the first refresh has posted.
     */
    private String sampleName;
    /**
     * Shared between two places. The on/off buttons record the short id they acted on, and
     * onDeviceChanged asks it whether a change for a short id should redraw a row.
     */
    private LastOperate lastOperate = new LastOperate();

    /**
     * The device is taken when the menu opens, so a list refresh before the delete buttons are
     * pressed cannot select a different device.
     */
    private void showDeviceMenu(final int position) {
        UiUtils.showDialog(getActivity(), R.layout.dialog_control_more, true, (dialog, view) -> {
            // shortId drives the power, rename, about and long-press calls, while both delete
            // transactions use menuDevice.devId instead.
            final int shortId = devices.get(position).shortId;
            final Device menuDevice = devices.get(position);
            view.findViewById(R.id.off).setOnClickListener(v ->
                    NetworkDialogs.sendAction(shortId, new ActContext.PowerAction(false)));
            view.findViewById(R.id.on).setOnClickListener(v ->
                    NetworkDialogs.sendAction(shortId, new ActContext.PowerAction(true)));

            view.findViewById(R.id.rl_delete).setOnClickListener(v -> {
                dialog.dismiss();
                // One listener serves both delete buttons. Codes 0, 1, 2 and 5 each pick a string
                // resource. Any other code leaves msgId at -1, so the callback's own message text
                // is shown instead.
                AsyncTaskQueue.ErrorListener<NetTrans> listener = (transSource, errorCode, message) -> {
                    int msgId = -1;
                    switch (errorCode) {
                        case 0:
                            msgId = R.string.delete_success;
                            // On success the device is also dropped from the recent items (on the main
                            // thread, where the recent list reads them), and the list is reloaded in the background.
                            runOnUi(() -> RecentStore.deleteItem(shortId));
                            UiUtils.runInBackground(this::refreshDevices);
                            break;
                        case 1:
                            msgId = R.string.delete_timeout;
                            break;
                        case 2:
                            msgId = R.string.delete_error;
                            break;
                        case 5:
                            msgId = R.string.delete_failed;
                            break;
                    }
                    if (msgId == -1) {
                        UiUtils.showToast(message, 0);
                    } else {
                        UiUtils.showToast(msgId, 0);
                    }
                };
                // Confirmation dialog. The negative button, labelled force delete, builds
                // TransDeviceDel with the extra true argument, and the positive button builds the
                // plain one. Both submit to network.transProcessor and report through the same
                // listener.
                new AlertDialog.Builder(getActivity()).setMessage(R.string.mes_delete_device)
                        .setNegativeButton(R.string.force_delete, (d, which) -> {
                            d.dismiss();
                            NetTrans delTrans =
                                    new NetTrans.TransDeviceDel(menuDevice.devId, true);
                            delTrans.setCallback(listener);
                            network.transProcessor.submit(delTrans);
                            dialog.dismiss();
                            UiUtils.showToast(R.string.deleting, 0);
                        }).setPositiveButton(R.string.delete, (d, which) -> {
                    d.dismiss();
                    NetTrans delTrans =
                            new NetTrans.TransDeviceDel(menuDevice.devId);
                    delTrans.setCallback(listener);
                    network.transProcessor.submit(delTrans);
                    UiUtils.showToast(R.string.deleting, 0);
                    dialog.dismiss();
                }).show();
            });

            ((TextView) view.findViewById(R.id.tv_modify)).setText(R.string.modify_device_name);
            ((TextView) view.findViewById(R.id.tv_delete)).setText(R.string.delete_device);
            // Rename opens SimConfirmFragment, passing isGroup false and the device's short id.
            view.findViewById(R.id.rl_modify_name).setOnClickListener(v -> {
                dialog.dismiss();
                Bundle bundle = new Bundle();
                bundle.putBoolean("isGroup", false);
                bundle.putInt("shortId", shortId);
                startFragment(SimConfirmFragment.class, bundle);
            });

            RelativeLayout areaAboutLayout = (RelativeLayout) view.findViewById(R.id.rl_about);
            // A plain tap on the about row opens SimAboutDevice. A long press opens
            // SendMessageFragment, which sends typed hex bytes to the same short id.
            areaAboutLayout.setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                bundle.putInt("shortId", shortId);
                startFragment(SimAboutDevice.class, bundle);
                dialog.dismiss();
            });
            areaAboutLayout.setOnLongClickListener(v -> {
                Bundle bundle = new Bundle();
                bundle.putInt("shortId", shortId);
                startFragment(SendMessageFragment.class, bundle);
                dialog.dismiss();
                return true;
            });
            areaAboutLayout.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_device, container, false);
        deviceList = (RecyclerView) inflate.findViewById(R.id.rv_device);
        // 布局模式 0 为列表样式
        if (AppConfig.getHomeStyle() == 0) {
            adapter = new DeviceLinearAdapter();
            deviceList.setAdapter(adapter);
            // Orientation 1 is LinearLayoutManager.VERTICAL, and the layout is not reversed.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), 1, false);
            deviceList.setLayoutManager(linearLayoutManager);
        } else {
            // Any home style other than 0 uses the grid, with AppConfig.getGridColumns() columns.
            // Each branch fills the shared adapter field, which is the one refreshDevices and
            // onDeviceChanged notify.
            adapter = new DeviceGridAdapter();
            deviceList.setAdapter(adapter);
            GridLayoutManager lm = new GridLayoutManager(getActivity(), AppConfig.getGridColumns());
            deviceList.setLayoutManager(lm);
        }
        // The root of fragment_device must be a LinearLayout, or this cast throws
        // ClassCastException.
        return (LinearLayout) inflate;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }

    @Override
    public boolean hasBackButton() {
        return false;
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        // The listener is removed on pause and added again on resume. Device events therefore
        // reach this fragment only between a resume and the next pause.
        CoreData.getInstance().networkEventListeners.remove(networkListener);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // The device list is reloaded off the main thread on every resume, and the load is started
        // before the listener is added.
        UiUtils.runInBackground(this::refreshDevices);
        CoreData.getInstance().networkEventListeners.add(networkListener);
    }

    private NetworkDispatcher.NetworkListenerAdapter networkListener = new NetworkDispatcher.NetworkListenerAdapter() {
        @Override
        public void onDeviceChanged(GlobalNetwork network, Device obj, int idx) {
            // Events are ignored while no devices are listed, because the sample cell has no
            // device to redraw.
            if (obj == null || devices.isEmpty()) return;
            if (lastOperate.notifyUi(obj.shortId)) {
                int update = -1;
                // The loop runs to the end, so if a short id appears twice the last matching index
                // is kept. Example: short ids 7, 9, 12 with an event for 9 give update 1. With no
                // match, update stays -1 and nothing is redrawn.
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).shortId == obj.shortId) {
                        update = i;
                    }
                }
                final int finalUpdate = update;
                // RecyclerView notifications must run on the main thread, so the index found here
                // is handed to runOnUi.
                runOnUi(() -> {
                    boolean global = finalUpdate != -1;
                    boolean trigger = global & (adapter != null);
                    if (trigger) {
                        adapter.notifyItemChanged(finalUpdate);
                    }
                });
            }
        }
    };


    void refreshDevices() {
        // Without a network nothing is loaded and the current list is kept.
        if (network == null) return;
        // The list is fetched on the calling thread, which is a background thread both on resume
        // and after a delete. The field swap and notifyDataSetChanged are then posted together to
        // the main looper, so the adapter sees the new list and its change notice in one
        // main-thread step.
        List<Device> tDevices = network.listOnlineDevices();
        new Handler(Looper.getMainLooper()).post(() -> {
            devices = tDevices;
            sampleName = UiUtils.getString(R.string.sample_device);
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * Grid cell views. createGridHolder fills rootView in, not the constructor.
     */
    private class DeviceGridHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public TextView nameView;
        public RoundImageView iconView;
        public ImageView markView;

        public DeviceGridHolder(View itemView) {
            super(itemView);
        }
    }

    private class DeviceGridAdapter extends RecyclerView.Adapter<DeviceGridHolder> {
        {
            // Stable ids let RecyclerView keep cells matched to devices across
            // notifyDataSetChanged; getItemId supplies them.
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            // The count is never 0, since an empty list still shows one sample cell. For example,
            // 3 devices give 3 and none gives 1.
            return devices.size() != 0 ? devices.size() : 1;
        }

        public DeviceGridHolder createGridHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getActivity())
                    .inflate(R.layout.item_recent_grid, parent, false);
            DeviceGridHolder holder = new DeviceGridHolder(v);
            holder.rootView = v;
            holder.nameView = (TextView) v.findViewById(R.id.title);
            holder.iconView = (RoundImageView) v.findViewById(R.id.icon);
            holder.markView = (ImageView) v.findViewById(R.id.iv_mark);
            return holder;
        }

        @Override
        public DeviceGridHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createGridHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(DeviceGridHolder v, int position) {
            bindGridHolder(v, position);
        }

        @Override
        public long getItemId(int position) {
            // Real devices use getUniqueKey(). The sample cell's position lies past the empty
            // list, so it falls back to the default id, RecyclerView.NO_ID.
            return position < devices.size() ? devices.get(position).getUniqueKey() : super.getItemId(position);
        }

        public void bindGridHolder(DeviceGridHolder holder, final int position) {
            // The sample cell is position 0 of an empty device list.
            boolean sample = devices.size() == 0 && position == 0;
            holder.nameView.setText(sample ? sampleName : devices.get(position).name);
            // The mark is hidden on each bind and shown again below only for devices whose
            // isTFlagSet() is false.
            holder.markView.setVisibility(View.GONE);
            if (sample) {
                holder.iconView.setImageResource(R.drawable.product_default_icon);
            } else {
                final Device device = devices.get(position);
                // 按图标样式选择形状
                int iconType = "normal".equalsIgnoreCase(AppConfig.getIconStyle(device.devId))
                        ? 0 : 1;
                // Icon shape comes from the style string. "normal" gives 0. "roundCorner" gives 2,
                // because this second test overrides the 1 from the first. Any other value,
                // including null, gives 1.
                iconType = "roundCorner".equalsIgnoreCase(AppConfig.getIconStyle(device.devId))
                        ? 2 : iconType;
                holder.iconView.setType(iconType);
                // Loads the device's configured icon path, falling back to product_default_icon.
                loadImage(holder.iconView, AppConfig.getIconPath(device.devId), R.drawable.product_default_icon);
                if (!device.isTFlagSet()) {
                    holder.markView.setVisibility(View.VISIBLE);
                }
            }
            // position and sampleFlag are captured at bind time, so the click handlers act on the
            // index this cell had when it was last bound.
            final boolean sampleFlag = sample;
            holder.rootView.setOnClickListener(v -> {
                // The sample cell is not added to the recent store. It opens SimLightControl with
                // short id Integer.MAX_VALUE and the sample name as its title.
                if (devices.size() != 0) {
                    RecentStore.add(devices.get(position).shortId);
                }
                Bundle bundle = new Bundle();
                bundle.putBoolean("isGroup", false);// 区分是否组
                bundle.putString("name", holder.nameView.getText().toString());
                bundle.putInt("shortId", sampleFlag ? Integer.MAX_VALUE : devices.get(position).shortId);
                startFragment(SimLightControl.class, bundle);
            });
            // A long press opens the device menu for real devices. On the sample cell it only
            // shows the tip_delete_sample toast.
            holder.rootView.setOnLongClickListener(v -> {
                if (sampleFlag) {
                    UiUtils.showToast(getString(R.string.tip_delete_sample), 0);
                } else {
                    showDeviceMenu(position);
                }
                return true;
            });
        }
    }

    /**
     * List row views. Unlike the grid holder, the constructor sets rootView.
     */
    private class DeviceLinearHolder extends RecyclerView.ViewHolder {

        View rootView;
        TextView nameView;
        TextView onView;
        TextView offView;
        RoundImageView iconView;
        ImageView markView;

        public DeviceLinearHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
        }
    }

    private class DeviceLinearAdapter extends RecyclerView.Adapter<DeviceLinearHolder> {
        {
            setHasStableIds(true);
        }

        /**
         * Paints the active label in the theme colour and the other in simIconDefaultColor. For
         * example, on = true themes the on label and greys out the off label with that resource
         * colour.
         */
        private void applyTextColor(DeviceLinearHolder v, boolean on) {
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
            return devices.size() != 0 ? devices.size() : 1;
        }

        @Override
        public long getItemId(int position) {
            return position < devices.size() ? devices.get(position).getUniqueKey() : super.getItemId(position);
        }

        public DeviceLinearHolder createLinearHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getActivity())
                    .inflate(R.layout.item_recent_linear, parent, false);
            DeviceLinearHolder linearHolder = new DeviceLinearHolder(v);
            linearHolder.nameView = (TextView) v.findViewById(R.id.tv_device_name);
            linearHolder.onView = (TextView) v.findViewById(R.id.on);
            linearHolder.offView = (TextView) v.findViewById(R.id.off);
            linearHolder.iconView = (RoundImageView) v.findViewById(R.id.iv_icon);
            linearHolder.markView = (ImageView) v.findViewById(R.id.iv_mark);
            return linearHolder;
        }

        @Override
        public DeviceLinearHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createLinearHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(DeviceLinearHolder v, int position) {
            bindLinearHolder(v, position);
        }

        public void bindLinearHolder(DeviceLinearHolder holder, final int position) {
            holder.markView.setVisibility(View.GONE);
            if (devices.size() == 0 && position == 0) {
                holder.nameView.setText(sampleName);
                loadGroupIcon(null, holder.iconView);
            } else {
                final Device device = devices.get(position);
                final int shortId = device.shortId;
                holder.nameView.setText(device.name);
                // The actor's isReady() value decides whether on or off is highlighted. When no
                // actor is found, the colours are left as they are.
                BaseDevice deviceState = network.getDeviceActorById(device.devId);
                if (deviceState != null) {
                    applyTextColor(holder, deviceState.isReady());
                }
                holder.offView.setOnClickListener(v -> {
                    // Each power button first records the short id in lastOperate, which
                    // onDeviceChanged checks before redrawing a row. It then recolours the row at
                    // once, sends the power action and adds the device to the recent store.
                    lastOperate.update(shortId);
                    clickFeedback(v);
                    applyTextColor(holder, false);
                    NetworkDialogs.sendAction(shortId, new ActContext.PowerAction(false));
                    RecentStore.add(shortId);
                });

                holder.onView.setOnClickListener(v -> {
                    lastOperate.update(shortId);
                    clickFeedback(v);
                    applyTextColor(holder, true);
                    NetworkDialogs.sendAction(shortId, new ActContext.PowerAction(true));
                    RecentStore.add(shortId);
                });

                // 图标获取
                loadDeviceIcon(shortId, holder.iconView);
                if (!device.isTFlagSet()) {
                    holder.markView.setVisibility(View.VISIBLE);
                }
            }

            holder.rootView.setOnClickListener(v -> {
                if (devices.size() != 0) {
                    RecentStore.add(devices.get(position).shortId);
                }
                Bundle bundle = new Bundle();
                bundle.putBoolean("isGroup", false);// 区分是否组
                bundle.putString("name", holder.nameView.getText().toString());

                // The sample cell maps to Integer.MAX_VALUE, which also selects SimLightControl
                // below. Real devices get their control fragment from LightControlResolver by
                // network index.
                int shortId = devices.size() == 0 && position == 0
                        ? Integer.MAX_VALUE : devices.get(position).shortId;
                bundle.putInt("shortId", shortId);

                Class controlClass = shortId == Integer.MAX_VALUE
                        ? SimLightControl.class
                        : LightControlResolver.getControlClass(devices.get(position).getNetworkIndex());

                // A network index with no control fragment shows device_not_support and opens
                // nothing.
                if (controlClass == null) {
                    UiUtils.showToast(R.string.device_not_support, false);
                    return;
                }
                startFragment(controlClass, bundle);
            });

            holder.rootView.setOnLongClickListener(v -> {
                if (devices.size() == 0 && position == 0) {
                    UiUtils.showToast(getString(R.string.tip_delete_sample), 0);
                } else {
                    showDeviceMenu(position);
                }
                return true;
            });
        }
    }
}
