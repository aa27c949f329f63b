/*
 * Base screen for a list of network groups: it loads every group in the background and then lets
 * the subclass show them through reloadGroups. Subclasses supply the adapter (GroupAdapter can
 * serve), the fragment opened on tap and the one used for editing. A row can open its group,
 * switch it on or off, or open an edit menu on long press, and opening or switching records the
 * group in RecentStore. The groups field is replaced whole after loading and after a successful
 * edit, and the adapter reads the field on every call, so it always sees the current list.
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
import com.oe.platform.android.data.RecentStore;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.UiUtils;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.network.DeviceTimers;

import java.util.ArrayList;
import java.util.List;

/**
 *  放Group列表的Fragment，主要处理Adapter
 *
 */
public abstract class GroupListFragment extends BaseFragment {
    private static final String TAG = GroupListFragment.class.getSimpleName();

    protected RecyclerView recyclerView;

    /**
     * Set by the subclass; the success callback in showEditDialog calls notifyDataSetChanged on
     * it.
     */
    protected RecyclerView.Adapter adapter;

    /**
     * Starts empty so an adapter shows no rows until the background load replaces the list.
     */
    protected List<DeviceTimers.Group> groups = new ArrayList<>();

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_group, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.rv_group);

        // The load runs off the UI thread, and reloadGroups is posted to the UI thread only after
        // groups has been assigned.
        UiUtils.runInBackground(() -> {
            groups = NetworkDialogs.getAllGroups();
            runOnUi(this::reloadGroups);
        });

        return (LinearLayout) root;
    }

    protected abstract void reloadGroups();
    protected abstract Class<? extends BaseFragment> getTargetClass(DeviceTimers.Group group);

    protected abstract Class<? extends BaseFragment> getEditTargetClass();

    /**
     * 长按组时，显示编辑设备或组的菜单
     */
    protected boolean showEditDialog(int position) {
        // Opens the edit menu for the group at the given position; on success the groups are
        // reloaded and redrawn on the UI thread, and on failure nothing changes.
        NetworkDialogs.showDeviceMenuNamed(this,
                groups.get(position).shortId, getEditTargetClass(),
                getString(R.string.edit_group), null,
            new NetworkDialogs.ResultCallback() {
                @Override
                public void onSuccess() {
                    runOnUi(() -> {
                        groups = NetworkDialogs.getAllGroups();
                        adapter.notifyDataSetChanged();
                    });
                }
                @Override
                public void onFailure() {}
            });
        // Always reports the long press as handled.
        return true;
    }


    public class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView on;
        public TextView off;
        public ImageView icon;
        public View itemView;

        public GroupViewHolder(View itemView) {
            super(itemView);
            // Keeps the row view in this class's own itemView field, which bindGroupHolder uses
            // for click listeners.
            this.itemView = itemView;
        }
    }

    public class GroupAdapter extends RecyclerView.Adapter{
        public GroupAdapter () {
            // Stable ids come from each group's key in getItemId.
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        @Override
        public long getItemId(int position) {
            // Positions past the end of the list fall back to the default id.
            return position < groups.size() ? groups.get(position).getKey() : super.getItemId(position);
        }


        public GroupViewHolder createGroupHolder(ViewGroup parent, int viewType) {
            View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.item_blue_recent, parent, false);
            GroupViewHolder holder = new GroupViewHolder(rootView);

            // Row views are looked up once here and kept on the holder for every later bind.
            holder.name = (TextView) rootView.findViewById(R.id.tv_name);
            holder.on = (TextView) rootView.findViewById(R.id.tv_on);
            holder.off = (TextView) rootView.findViewById(R.id.tv_off);
            holder.icon = (ImageView) rootView.findViewById(R.id.iv_icon);

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindGroupHolder((GroupViewHolder)holder, position);
        }

        public void bindGroupHolder(final GroupViewHolder holder, final int position) {
            final DeviceTimers.Group group = groups.get(position);
            final int groupId = group.shortId;

            holder.name.setText(group.name);

            // Tapping the row records the group as recent and opens the subclass's target fragment
            // with isGroup true, the group's name and its shortId.
            holder.itemView.setOnClickListener( (View v) -> {
                RecentStore.add(groupId);

                Bundle bundle = new Bundle();
                bundle.putBoolean("isGroup", true);
                bundle.putString("name", group.name);
                bundle.putInt("shortId", groupId);
                GroupListFragment.this.startFragment(getTargetClass(group), bundle);
            });

            // The off and on buttons give click feedback, send a PowerAction with false or true to
            // the group id, then record the group as recent.
            holder.off.setOnClickListener( (View v) -> {
                GroupListFragment.this.clickFeedback(v);
                NetworkDialogs.sendAction(groupId, new ActContext.PowerAction(false));
                RecentStore.add(groupId);
            });

            holder.on.setOnClickListener( (View v) -> {
                GroupListFragment.this.clickFeedback(v);
                NetworkDialogs.sendAction(groupId, new ActContext.PowerAction(true));
                RecentStore.add(groupId);
            });

            loadGroupIcon(null, holder.icon);//组没有图标

            // Long press opens the edit menu for the position this row was bound at and always
            // consumes the event.
            holder.itemView.setOnLongClickListener( (View v) -> {
                if (showEditDialog(position)) {
                }
                return true;
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createGroupHolder(parent, viewType);
        }
    }

    @Override
    public boolean isEmbedded() {
        // Both flags are false, so the screen is shown neither embedded nor with a back button.
        return false;
    }

    @Override
    public boolean hasBackButton() {
        return false;
    }
}
