/*
 * Shows a live list of one device's status fields, each row holding a label, icon, value and unit
 * that TagInfo builds from one TLV entry. createContentView reads the "shortId" argument, looks
 * the device up through the network and attaches the shared TagAdapter. refreshDevice copies the
 * device actor's stored status into that adapter. While the fragment is resumed, refreshTask asks
 * the actor to fetch a new status, and a listener registered in createContentView and removed in
 * onRelease refreshes the list when a matching device-change event arrives. The device field is
 * shared by these paths and may be replaced by the listener.
 */
package com.oe.platform.android.fragment;

import android.content.Context;
import android.os.Bundle;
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
import com.oe.platform.android.entity.TagInfo;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.DividerDecoration;
import android.support.v7.widget.LinearLayoutManager;
import com.ws.up.base.protocol.Message2;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkDispatcher;
import com.ws.up.ui.config.ToastHelper;
import com.ws.utils.TaskScheduler;

import java.util.ArrayList;
import java.util.List;

public class DeviceMonitorFragment extends BaseFragment2 {
    private static final String TAG = DeviceMonitorFragment.class.getSimpleName();

    private RelativeLayout titleLayout;

    private DeviceTimers.Device device = null;

    /**
     * Created with null, so the constructor's updateData returns early and the list starts from an
     * empty ProtocolMessage; noDataView is still null then, and the early return keeps it from
     * being touched.
     */
    private TagAdapter adapter = new TagAdapter(null);
    private View noDataView = null;

    /**
     * Holds the keep-alive state read in onAttach so that onDetach can restore it through
     * setKeepState.
     */
    private boolean keepState = true;

    /**
     * Only requests a new status with fetchStatus(true); the rows themselves are redrawn by
     * refreshDevice or the listener, which read the actor's stored status.
     */
    private Runnable refreshTask = () -> {
        if (network != null && device != null) {
            // Skips the fetch when the network lookup in onCreateContent found no device.
            BaseDevice device1 = network.getDeviceActorById(device.devId);
            if (device1 != null) {
                device1.fetchStatus(true);
            }
        }
    };
    @Override
    protected LinearLayout createContentView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_device_monitor, container, false);
        root.findViewById(R.id.iv_back).setOnClickListener(v -> goBack());

        noDataView = root.findViewById(R.id.no_data);

        titleLayout = (RelativeLayout) root.findViewById(R.id.rl_title);
        /*
         *提取参数
         */
        Bundle bundle = getArguments();
        // Stays -1 when there are no arguments or no "shortId" key, and any negative id closes the
        // screen with a not-supported toast.
        int shortId = -1;
        if (bundle != null) {
            shortId = bundle.getInt("shortId", -1);
        }

        if (shortId < 0) {
            ToastHelper.show(R.string.device_not_support, true);
            goBack();
            return root;
        }
        if (network == null) {
            network = getNetwork();
        }
        // Without a network the bare view is returned: device stays null, the list has no adapter
        // and no listener is registered, so later refresh calls do nothing.
        if (network == null) {
            UiUtils.showToast(UiUtils.getString(R.string.error_code) + "1004");
            return root;
        }

        // May be null for an unknown id; refreshDevice, refreshTask and the listener each check
        // for null before use.
        device = network.findDevice(shortId);

        RecyclerView tagList = root.findViewById(R.id.tagList);
        tagList.setLayoutManager(new LinearLayoutManager(getActivity(), 1, false));
        tagList.addItemDecoration(new DividerDecoration());

        tagList.setAdapter(adapter);

        // Paired with the remove in onRelease; until then the anonymous listener keeps a reference
        // to this fragment.
        CoreData.getInstance().networkEventListeners.add(networkListener);

        return root;
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        // Cancels the same Runnable instance scheduled in onFragmentResume, so fetching only runs
        // while the fragment is resumed.
        TaskScheduler.getMain().cancel(refreshTask);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();

        // Shows the stored status at once, before the scheduler first runs refreshTask.
        refreshDevice();

        // Passes the values 6000 and 1000 to the main-thread scheduler; refreshTask must stay one
        // field object for the cancel in onFragmentPause to match it.
        TaskScheduler.getMain().schedule(refreshTask, 6000L, 1000L);
    }

    @Override
    public void onRelease() {
        CoreData.getInstance().networkEventListeners.remove(networkListener);
        super.onRelease();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        keepState = keepAlive();
    }

    @Override
    public void onDetach() {
        setKeepState(keepState);
        super.onDetach();
    }

    @Override
    protected ViewGroup createContentView() {
        titleLayout.setTag(true);
        return titleLayout;
    }

    /**
     * Reads the status the actor already holds, sending no request, and passes it to the adapter;
     * a null status leaves the rows as they are.
     */
    void refreshDevice() {
        if (network != null && device != null) {
            BaseDevice device1 = network.getDeviceActorById(device.devId);
            if (device1 != null) {
                DeviceTimers.ProtocolMessage msg = device1.getStatus();
                adapter.updateData(msg);
            }
        }
    }

    private NetworkDispatcher.NetworkListenerAdapter networkListener = new NetworkDispatcher.NetworkListenerAdapter() {
        @Override
        public void onDeviceChanged(GlobalNetwork network, DeviceTimers.Device device1, int category) {
            // Only events for the same devId with category 19 are handled; the incoming Device
            // object replaces the stored one for later lookups.
            if ((device1 != null) && (device != null) && device1.devId.equals(device.devId) && (category == 19)) {
                //更新设备信息
                device = device1;

                refreshDevice();
            }
        }
    };
    /**
     * TAG列表
     */
    public class TagAdapter extends RecyclerView.Adapter {
        /**
         * The message currently shown; updateData replaces it whole rather than editing it.
         */
        DeviceTimers.ProtocolMessage status;
        /**
         * Keys of status.frame.fields in keySet order, taken in updateData; row i shows the field
         * whose key is shortIds.get(i).
         */
        List<Integer> shortIds;

        public TagAdapter(DeviceTimers.ProtocolMessage status) {
            setHasStableIds(true);
            shortIds = new ArrayList<>();
            this.status = new DeviceTimers.ProtocolMessage();
            updateData(status);
        }

        public Message2.TlvBase getTagData(int position) {
            // Positions past the key list give null, e.g. position 3 when only two keys exist.
            return position < shortIds.size() ? status.frame.fields.get(shortIds.get(position)) : null;
        }

        @Override
        public int getItemCount() {
            return status.frame.size();
        }

        @Override
        public long getItemId(int position) {
            Message2.TlvBase tlv = getTagData(position);
            // With stable ids on, the TLV tag is the row id, so RecyclerView can keep a row's view
            // when field order changes; rows without data fall back to the default id.
            return tlv != null ? (long)tlv.tag : super.getItemId(position);
        }


        public class TagViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public ImageView iconBg;
            public TextView label;
            public TextView value;
            public TextView unitToken;
            public TextView unitName;

            public TagViewHolder(View itemView) {
                super(itemView);
                this.icon = itemView.findViewById(R.id.icon);
                this.iconBg = itemView.findViewById(R.id.icon_bg);
                this.label = itemView.findViewById(R.id.label);
                this.value = itemView.findViewById(R.id.value);
                this.unitToken = itemView.findViewById(R.id.unit_token);
                this.unitName = itemView.findViewById(R.id.unit_name);
            }

        }

        public TagViewHolder createTagHolder(ViewGroup parent, int viewType) {
            View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.item_tag_info, parent, false);
            TagViewHolder holder = new TagViewHolder(rootView);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindTagHolder((TagViewHolder)holder, position);
        }

        public void bindTagHolder(final TagViewHolder holder, final int position) {
            Message2.TlvBase message = getTagData(position);
            TagInfo info = TagInfo.Companion.getTagInfo(message);

            holder.label.setText(info.getLabel());
            holder.icon.setImageResource(info.getIcon());
            holder.iconBg.setImageResource(info.getIcon());
            // Concatenating with an empty string yields a String whatever type getUiValue returns,
            // so setText(CharSequence) is called instead of setText(int), which would treat a
            // number as a resource id.
            holder.value.setText("" + info.getUiValue());
            holder.unitName.setText(info.getUnitName());
            holder.unitToken.setText(info.getUnitToken());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createTagHolder(parent, viewType);
        }

        public void updateData(final DeviceTimers.ProtocolMessage status) {
            // A null status is ignored and the rows already shown stay; this is also how the
            // constructor's null argument ends.
            if (status == null) {
                return;
            }
            runOnUi(()-> {
                    // status and shortIds are swapped together on the UI thread before
                    // notifyDataSetChanged, so a bind never pairs keys from one message with
                    // values from another.
                    this.status = status;
                    shortIds = new ArrayList<>(status.frame.fields.keySet());

                    // A frame of size 0 makes the no-data view VISIBLE; any other size hides it
                    // with GONE.
                    runOnUi(() -> noDataView.setVisibility(status.frame.size() == 0 ? View.VISIBLE : View.GONE));
                    notifyDataSetChanged();
            });
        }
    }
}
