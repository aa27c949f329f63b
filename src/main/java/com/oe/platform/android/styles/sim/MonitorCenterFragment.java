/*
 * Shows a list of monitor values, with one row for each TLV field of a
 * DeviceTimers.ProtocolMessage. requestMonitorData builds a message holding fields 17 and 81, both
 * set to 0, and passes it to TagAdapter, which swaps in the data on the UI thread and redraws. The
 * same message is rebuilt whenever the network listener reports onCAddedAt with sid 0x13. That
 * listener is registered when the view is created and removed in onDestroy. Each row is rendered
 * through TagInfo; rows with the lightning or temperature icon open GroupMonitorFragment with type
 * 81 or 17.
 */
package com.oe.platform.android.styles.sim;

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
import com.oe.platform.android.fragment.GroupMonitorFragment;
import com.oe.platform.android.widget.DividerDecoration;
import android.support.v7.widget.LinearLayoutManager;
import com.ws.up.base.protocol.Message2;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkDispatcher;
import com.ws.up.frame.network.DeviceTimers;

import java.util.ArrayList;
import java.util.List;

public class MonitorCenterFragment extends BaseFragment2 {
    private static final String TAG = MonitorCenterFragment.class.getSimpleName();

    private TagAdapter tagAdapter = new TagAdapter(null);
    private RelativeLayout titleBar;
    private TextView titleText;
    /**
     * Never reassigned in this class, so every row click passes 0 as "shortId".
     */
    private int shortId = 0;

    private void requestMonitorData() {
        DeviceTimers.ProtocolMessage msg = new DeviceTimers.ProtocolMessage();
        // The map key matches the TLV's own tag, which getItemId returns as the row's stable id.
        msg.frame.fields.put(17, new Message2.LongTlv(17, 0));
        msg.frame.fields.put(81, new Message2.LongTlv(81, 0));
        tagAdapter.setData(msg);
    }

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.frag_sim_monitor_center, container, false);

        View backButton = rootView.findViewById(R.id.iv_back);
        backButton.setOnClickListener((view) -> this.goBack());

        titleBar = (RelativeLayout) rootView.findViewById(R.id.rl_title);
        titleText = (TextView) rootView.findViewById(R.id.tv_title);

        RecyclerView tagList = (RecyclerView) rootView.findViewById(R.id.tagList);
        tagList.setLayoutManager(new LinearLayoutManager(getActivity()));
        tagList.addItemDecoration(new DividerDecoration());
        tagList.setAdapter(tagAdapter);

        requestMonitorData();
        CoreData.getInstance().networkEventListeners.addListener(dataListener);
        return rootView;
    }

    private NetworkDispatcher.NetworkListenerAdapter dataListener = new NetworkDispatcher.NetworkListenerAdapter() {
        @Override
        public void onCAddedAt(GlobalNetwork network, DeviceTimers.Device device, int sid) {
            // Only sid 0x13 triggers a rebuild; every other sid is ignored.
            if (sid == 0x13) {
                requestMonitorData();
            }
        }
    };

    /**
     * Removes the listener, so the dispatcher no longer holds this fragment after destroy.
     */
    @Override
    public void onDestroy() {
        CoreData.getInstance().networkEventListeners.removeListener(dataListener);
        super.onDestroy();
    }

    @Override
    protected ViewGroup createContentView() {
        titleBar.setTag(true);
        return titleBar;
    }

    public class TagAdapter extends RecyclerView.Adapter {
        DeviceTimers.ProtocolMessage data;
        List<Integer> keys;

        public TagAdapter(DeviceTimers.ProtocolMessage data) {
            // Stable ids come from getItemId, which returns the tag of each row's TLV.
            setHasStableIds(true);
            // keys and data start empty so the adapter has something to read until setData runs; a
            // null argument, as the field initializer passes, leaves these defaults in place.
            this.keys = new ArrayList();
            this.data = new DeviceTimers.ProtocolMessage();
            setData(data);
        }

        @Override
        public int getItemCount() {
            return data.frame.size();
        }

        @Override
        public long getItemId(int position) {
            Message2.TlvBase tlv = getItemAt(position);
            // For positions beyond keys, it falls back to the superclass's default id.
            return tlv != null ? tlv.tag : super.getItemId(position);
        }

        public TagViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_tag_info_center, parent, false);
            return new TagViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((TagViewHolder) holder, position);
        }

        public void bindViewHolder(TagViewHolder holder, int position) {
            // The label, icons, value and units of the row all come from the TagInfo derived for
            // this TLV.
            TagInfo tagInfo = TagInfo.Companion.getTagInfo(getItemAt(position));

            holder.label.setText(tagInfo.getLabel());
            holder.icon.setImageResource(tagInfo.getIcon());
            holder.iconBackground.setImageResource(tagInfo.getIcon());
            // INVISIBLE keeps the container's space in the row layout, even though the texts
            // filled below are not shown.
            holder.valuesLayout.setVisibility(View.INVISIBLE);

            holder.value.setText(Double.toString(tagInfo.getUiValue()));
            holder.unitName.setText(tagInfo.getUnitName());
            holder.unitToken.setText(tagInfo.getUnitToken());

            // Example: a lightning row opens GroupMonitorFragment with type 81, and a temperature
            // row opens it with type 17.
            if (tagInfo.getIcon() == R.drawable.token_lightning || tagInfo.getIcon() == R.drawable.token_temperature) {
                holder.itemView.setOnClickListener(view -> {
                    Bundle bundle = new Bundle();
                    bundle.putInt("shortId", shortId);
                    bundle.putInt("type", tagInfo.getIcon() == R.drawable.token_lightning ? 81 : 17);
                    startFragment(GroupMonitorFragment.class, bundle);
                });
            }
        }

        public void setData(DeviceTimers.ProtocolMessage msg) {
            if (msg != null) {
                // The swap of data and keys and the notify run together in one block posted
                // through runOnUi.
                runOnUi(() -> {
                    this.data = msg;
                    // The row order follows the iteration order of the fields map's key set.
                    keys = new ArrayList(msg.frame.fields.keySet());
                    notifyDataSetChanged();
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public Message2.TlvBase getItemAt(int position) {
            // Returns null for positions at or past keys.size() instead of indexing out of range.
            return position < keys.size() ? data.frame.fields.get(keys.get(position)) : null;
        }

        public class TagViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public ImageView iconBackground;
            public TextView label;
            public TextView value;
            public TextView unitToken;
            public TextView unitName;
            public LinearLayout valuesLayout;

            public TagViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.icon);
                iconBackground = (ImageView) itemView.findViewById(R.id.icon_bg);
                label = (TextView) itemView.findViewById(R.id.label);
                value = (TextView) itemView.findViewById(R.id.value);
                unitToken = (TextView) itemView.findViewById(R.id.unit_token);
                unitName = (TextView) itemView.findViewById(R.id.unit_name);
                valuesLayout = (LinearLayout) itemView.findViewById(R.id.lay_values);
            }
        }
    }
}
