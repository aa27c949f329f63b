/*
 * Abstract base for pages that list online devices with on and off switches. Subclasses supply the
 * item layout, the adapter setup and the fragment classes to open. createContentView lets the
 * subclass set up the list, loads the devices in the background and registers a network listener,
 * which onRelease removes. loadDevices replaces the whole list on the UI thread. The listener
 * refreshes one row after a device change when lastOperate allows it, and reloads the list after
 * any group change. DeviceAdapter shows one sample row when the list is empty; a tap opens a
 * device page and a long press opens the device menu.
 */
package com.oe.platform.android.fragment;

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
import com.oe.platform.android.entity.LastOperate;
import com.oe.platform.android.data.RecentStore;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.UiUtils;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkDispatcher;

import java.util.ArrayList;
import java.util.List;

public abstract class DeviceListFragment extends BaseFragment
{
    private static final String TAG = DeviceListFragment.class.getSimpleName();
    protected RecyclerView deviceList;
    /**
     * Set on every loadDevices call and shown only on the sample row.
     */
    protected String sampleName;
    /**
     * Not assigned in this class; every notify call checks it for null first.
     */
    protected RecyclerView.Adapter adapter;
    /**
     * Replaced as a whole by loadDevices rather than changed in place.
     */
    protected List<DeviceTimers.Device> devices = new ArrayList<>();
    /**
     * Switch taps record their shortId here, and onDeviceChanged asks it whether that device's row
     * should be redrawn.
     */
    protected LastOperate lastOperate = new LastOperate();

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // 加载布局
        View view = inflater.inflate(R.layout.fragment_device, container, false);

        deviceList = (RecyclerView) view.findViewById(R.id.rv_device);
        initRecycler();
        // Loads the devices off the UI thread; loadDevices passes the result back through runOnUi.
        UiUtils.runInBackground(this::loadDevices);

        // 注册设备控制器状态改变事件
        CoreData.getInstance().networkEventListeners.add(networkListener);
        return (LinearLayout) view;
    }

    @Override
    public boolean isRefreshEnabled()
    {
        return true;
    }

    @Override
    public boolean isLoadMoreEnabled()
    {
        return false;
    }

    @Override
    public void onRelease()
    {
        CoreData.getInstance().networkEventListeners.remove(networkListener);
        super.onRelease();
    }

    /**
     * 设备网络监听器，监听当前页设备状态的改变
     */
    private NetworkDispatcher.NetworkListenerAdapter networkListener =
            new NetworkDispatcher.NetworkListenerAdapter()
            {
                @Override
                public void onDeviceChanged(GlobalNetwork the, DeviceTimers.Device device, int ok)
                {
                    // Only devices that lastOperate.notifyUi accepts cause a redraw, and only
                    // while the list has entries.
                    if (device != null && !devices.isEmpty() && lastOperate.notifyUi(device.shortId))
                    {
                        // pos ends at the last matching index, or stays -1 when the device is not
                        // in the list.
                        int pos = -1;
                        for (int i = 0; i < devices.size(); i++)
                            if (devices.get(i).shortId == device.shortId) pos = i;
                        int finalPos = pos;
                        runOnUi(() -> { if (finalPos != -1 & adapter != null) adapter.notifyItemChanged(finalPos); });
                    }
                }

                @Override
                public void onGroupChanged(GlobalNetwork the, DeviceTimers.Group group, int ok)
                {
                    // Any group change reloads the whole device list.
                    if (group != null) UiUtils.runInBackground(() -> loadDevices());
                }
            };

    void loadDevices()
    {
        sampleName = getString(R.string.sample_device);
        if (network != null)
        {
            // When network is null, nothing is loaded and the current list stays.
            List<DeviceTimers.Device> devices = network.listOnlineDevices();
            runOnUi(() ->
            {
                // The list is assigned and notified together on the UI thread, so the adapter's
                // count and data agree.
                this.devices = devices;
                if (adapter != null) adapter.notifyDataSetChanged();
            });
        }
    }

    protected abstract void initRecycler();

    protected abstract Class<? extends BaseFragment> getSampleClass();

    protected abstract Class<? extends BaseFragment> getDeviceClass(DeviceTimers.Device device);

    protected abstract Class<? extends BaseFragment> getGroupClass();

    protected abstract int getItemLayout();

    public class DeviceAdapter extends RecyclerView.Adapter
    {
        {
            setHasStableIds(true);
        }

        @Override
        public int getItemCount()
        {
            // With zero devices the count is 1, and that one row is the sample.
            return devices.size() != 0 ? devices.size() : 1; // 设备数量为0，需要显示样板数据
        }

        @Override
        public long getItemId(int position)
        {
            // The sample row falls back to super.getItemId, which in RecyclerView returns NO_ID.
            if (position < devices.size()) return devices.get(position).getUniqueKey();
            return super.getItemId(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return createDeviceHolder(parent, viewType);
        }

        public DeviceViewHolder createDeviceHolder(ViewGroup parent, int viewType)
        {
            int layoutId = getItemLayout();
            // 0 from getItemLayout selects the default linear item layout.
            if (layoutId == 0) // 默认为线性布局
            {
                layoutId = R.layout.item_recent_linear;
            }
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(layoutId, parent, false);

            DeviceViewHolder viewHolder = new DeviceViewHolder(view);
            viewHolder.nameText = (TextView) view.findViewById(R.id.tv_name);
            viewHolder.onText = (TextView) view.findViewById(R.id.tv_on);
            viewHolder.offText = (TextView) view.findViewById(R.id.tv_off);
            viewHolder.icon = (ImageView) view.findViewById(R.id.iv_icon);
            // markIcon is null when the item layout has no iv_mark view; binding checks for this.
            viewHolder.markIcon = (ImageView) view.findViewById(R.id.iv_mark);
            viewHolder.switchLayout = (LinearLayout) view.findViewById(R.id.ll_switch);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            bindDeviceHolder((DeviceViewHolder) holder, position);
        }

        public void bindDeviceHolder(DeviceViewHolder holder, int position)
        {
            boolean isSample = false;
            // The sample row's switches only change the visual state and send no command.
            if (devices.size() == 0 && position == 0)
            {
                isSample = true;
                holder.nameText.setText(sampleName);
                holder.icon.setImageResource(R.drawable.icon_light);

                // 开关点击事件
                holder.offText.setOnClickListener((v) ->
                {
                    clickFeedback(v);
                    setSwitchState(holder, false, false);
                });

                holder.onText.setOnClickListener((view) ->
                {
                    clickFeedback(view);
                    setSwitchState(holder, true, false);
                });
            }
            else
            {
                DeviceTimers.Device device = devices.get(position);
                int shortId = device.shortId;

                int netId = device.getNetworkIndex();

                // The switch is hidden for network types that are not controllable.
                holder.switchLayout.setVisibility(NetworkDialogs.isControllableType(netId) ? View.VISIBLE : View.GONE);
                holder.nameText.setText(device.name);
                BaseDevice baseDevice = network.getDeviceActorById(device.devId);
                // Without a device actor, the switch keeps whatever state the reused holder had.
                if (baseDevice != null) setSwitchState(holder, baseDevice.isReady(), true);

                holder.offText.setOnClickListener((view) ->
                {
                    // Marks this shortId as the last one operated, so the next matching onDeviceChanged
                    // refresh goes through lastOperate.
                    lastOperate.update(shortId);
                    DeviceListFragment.this.clickFeedback(view);
                    setSwitchState(holder, false, false);

                    // 发送关闭指令
                    NetworkDialogs.sendAction(shortId, new ActContext.PowerAction(false));
                    RecentStore.add(shortId); // 记录操作
                });

                holder.onText.setOnClickListener((view) ->
                {
                    lastOperate.update(shortId);
                    DeviceListFragment.this.clickFeedback(view);
                    setSwitchState(holder, true, false);

                    // 发送开启指令
                    NetworkDialogs.sendAction(shortId, new ActContext.PowerAction(true));
                    RecentStore.add(shortId);
                });

                // The mark is shown only when the flag is unset and the layout has the view. It is
                // hidden otherwise, so reused holders do not keep it.
                if (!device.isTFlagSet() && holder.markIcon != null)
                {
                    holder.markIcon.setVisibility(View.VISIBLE);
                    setMarkIcon(holder.markIcon, R.drawable.test_mark);
                }
                else if (holder.markIcon != null) holder.markIcon.setVisibility(View.GONE);

                loadDeviceIcon(device, holder.icon);
            }

            // device is null for the sample row, which the click handlers test.
            DeviceTimers.Device device = isSample ? null : devices.get(position);
            boolean finalIsSample = isSample;
            holder.itemView.setOnClickListener((view) ->
            {
                Class<? extends BaseFragment> fragCls = null;
                if (finalIsSample)
                {
                    // The sample opens the page for a synthetic RGBCW light built from the user's
                    // own id, so the subclass chooses its class in the usual way.
                    DeviceTimers.Device sampleDevice = new DeviceTimers.Device(network.getSelfId());
                    sampleDevice.setType(DeviceTimers.DeviceCatalog.LightType.lightRgbcw);
                    fragCls = getDeviceClass(sampleDevice);
                }
                else fragCls = device == null ? null : getDeviceClass(device);
                if (fragCls == null)
                    UiUtils.showToast(getString(R.string.device_not_support), false);
                else
                {
                    if (!finalIsSample) RecentStore.add(device.shortId);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isGroup", false);
                    bundle.putString("name", holder.nameText.getText().toString());
                    // The sample row passes Integer.MAX_VALUE instead of a real short id.
                    bundle.putInt("shortId", finalIsSample ? Integer.MAX_VALUE : device.shortId);
                    startFragment(fragCls, bundle);
                }
            });

            holder.itemView.setOnLongClickListener((view) ->
            {
                if ((devices.size() == 0 && position == 0) || device == null)
                    UiUtils.showToast(getString(R.string.tip_delete_sample), 0);
                else
                    NetworkDialogs.showDeviceMenu(DeviceListFragment.this, device.shortId, getSampleClass(),
                            getGroupClass(), new NetworkDialogs.ResultCallback()
                            {
                                @Override
                                public void onSuccess()
                                {
                                    // A successful menu action reloads the list in the background.
                                    UiUtils.runInBackground(DeviceListFragment.this::loadDevices);
                                }

                                @Override
                                public void onFailure()
                                {

                                }
                            });
                // Returning true consumes the long press.
                return true;
            });
        }

        /**
         * Only toggles the selected state of the labels and the icon; it sends nothing to the
         * device.
         */
        private void setSwitchState(DeviceViewHolder holder, boolean isOn, boolean isInit)
        {
            holder.onText.setSelected(isOn);
            holder.offText.setSelected(!isOn);
            holder.icon.setSelected(isOn);
        }
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder
    {
        TextView nameText;
        TextView onText;
        TextView offText;
        ImageView icon;
        ImageView markIcon;
        LinearLayout switchLayout;
        /**
         * Shadows ViewHolder's itemView and holds the same view.
         */
        View itemView;

        public DeviceViewHolder(View itemView)
        {
            super(itemView);
            this.itemView = itemView;
        }
    }
}
