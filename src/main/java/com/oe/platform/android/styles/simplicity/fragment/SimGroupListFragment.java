/*
 * Shows the current network's groups as a grid or a list, chosen by the home-style setting, and
 * lets the user open, switch, edit or delete a group. loadGroups fetches the groups on a
 * background thread, then on the UI thread stores them in the groups field and installs a fresh
 * adapter and layout manager. Both adapters read that shared field by position. A long press opens
 * an edit dialog whose delete actions submit a group-delete transaction, and deleteCallback
 * reports the result and calls loadGroups again so the list follows the change.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.data.RecentStore;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.UiUtils;
import com.peldebex.widget.RoundImageView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import com.ws.up.frame.AsyncTaskQueue;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.DeviceTimers;

import java.util.List;

public class SimGroupListFragment extends BaseFragment {

    private final static String TAG = SimGroupListFragment.class.getSimpleName();

    /**
     * Assigned only on the UI thread inside loadGroups, before any adapter exists, so the adapters
     * never see it unset; they index it directly by adapter position.
     */
    private List<DeviceTimers.Group> groups;

    private RecyclerView recyclerView;

    /**
     * Replaced by a new instance on every load instead of being updated in place.
     */
    private RecyclerView.Adapter adapter;

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_group);
        // The load starts before the view is returned; recyclerView must already be assigned
        // because the UI-thread step sets its adapter.
        loadGroups();
        return (LinearLayout) view;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }

    @Override
    public boolean hasBackButton() {
        return false;
    }

    public void loadGroups() {
        // The fetch runs off the UI thread; the field and the RecyclerView are changed only inside
        // runOnUi, since views must be touched on the UI thread.
        UiUtils.runInBackground(() -> {
            final List<DeviceTimers.Group> groups = NetworkDialogs.getAllGroups();
            runOnUi(() -> {
                this.groups = groups;
                // 1: 宫格, 其他: 列表
                if (AppConfig.getHomeStyle() == 1) {
                    adapter = new GridAdapter();
                    recyclerView.setAdapter(adapter);
                    // The column count is read from AppConfig on each load, so a changed setting
                    // takes effect on the next reload.
                    recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), AppConfig.getGridColumns()));
                } else {
                    adapter = new LinearAdapter();
                    recyclerView.setAdapter(adapter);
                    // Orientation 1 is LinearLayoutManager.VERTICAL, not reversed.
                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), 1, false));
                }
            });
        });
    }

    /**
     * Reports a group delete result: codes 0, 1, 2 and 5 each map to their own string resource.
     * Any other code leaves resourceId at -1, so the transaction's infoMessage is shown instead.
     * Either way the groups are reloaded afterwards.
     */
    private AsyncTaskQueue.ErrorListener<NetTrans> deleteCallback = (trans, error, infoMessage) -> {
        int resourceId = -1;
        switch (error) {

            case 0:
                resourceId = R.string.delete_success;
                break;

            case 1:
                resourceId = R.string.delete_timeout;
                break;

            case 2:
                resourceId = R.string.delete_error;
                break;

            case 5:
                resourceId = R.string.delete_failed;
                break;
        }

        if (resourceId == -1) {
            UiUtils.showToast(infoMessage, Toast.LENGTH_SHORT);
        } else {
            UiUtils.showToast(resourceId, Toast.LENGTH_SHORT);
        }
        loadGroups();
    };

    /**
     * Returns true only for a group with short id 0, which gets a cannot-edit toast instead of a
     * dialog; otherwise it opens the edit dialog and returns false. Each click handler reads
     * groups by position again when pressed, so it sees whatever list is current at that moment.
     */
    private boolean showEditDialog(final int position) {
        if (groups.get(position).shortId == 0) {
            UiUtils.showToast(R.string.cannot_edit_all, Toast.LENGTH_SHORT);
            return true;
        } else {
            UiUtils.showDialog(getActivity(), R.layout.dialog_group_edit, (dialog, view) -> {
                view.findViewById(R.id.close).setOnClickListener(v -> dialog.dismiss());
                // 如果组非空显示强制删除

                View forceDelText = view.findViewById(R.id.force_del);
                // The member count is read once, when the dialog is built. Both the force-delete
                // row and the plain delete check use it; for example, a count of 3 shows force
                // delete, and plain delete then only toasts group_not_empty.
                int count = NetworkDialogs.getNetwork().getGroupMemberCount(groups.get(position).groupId);
                int isVisible = count == 0 ? View.GONE : View.VISIBLE;
                forceDelText.setVisibility(isVisible);
                view.findViewById(R.id.force_del_line).setVisibility(count == 0 ? View.GONE : View.VISIBLE);
                // 强制删除
                forceDelText.setOnClickListener(v -> {
                    // Force delete submits the same TransGroupDel as plain delete but skips the
                    // empty-group check.
                    NetTrans trans = new NetTrans.TransGroupDel(groups.get(position).groupId);
                    trans.setCallback(deleteCallback);
                    CoreData.getInstance().networkManager.getCurrentNetwork().transQueue.submit(trans);
                    UiUtils.showToast(R.string.deleting, Toast.LENGTH_SHORT);
                    dialog.dismiss();
                });

                // 删除
                view.findViewById(R.id.del).setOnClickListener(v -> {
                    // 如果空组
                    if (count == 0) {
                        NetTrans trans = new NetTrans.TransGroupDel(groups.get(position).groupId);
                        trans.setCallback(deleteCallback);
                        CoreData.getInstance().networkManager.getCurrentNetwork().transQueue.submit(trans);
                        UiUtils.showToast(R.string.deleting, Toast.LENGTH_SHORT);
                    } else {
                        UiUtils.showToast(R.string.group_not_empty, Toast.LENGTH_SHORT);
                    }

                    // The dialog closes whether or not a delete was submitted.
                    dialog.dismiss();
                });

                // 修改
                view.findViewById(R.id.edit).setOnClickListener(v -> {
                    // Opens SimGroupEditFragment in edit mode, passing the group's short id and
                    // name.
                    Bundle data = new Bundle();
                    data.putBoolean("isEdit", true);
                    data.putInt("shortId", groups.get(position).shortId);
                    data.putString("name", groups.get(position).name);
                    startFragment(SimGroupEditFragment.class, data);
                    dialog.dismiss();
                });
            });
        }
        return false;
    }

    /**
     * The fields are filled in by GridAdapter.createHolder, not by this constructor.
     */
    private class GridHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public TextView titleView;
        public RoundImageView iconView;

        public GridHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Grid cells show the group name and a default icon. A tap opens SimLightControl for the
     * group, and a long press opens the edit dialog.
     */
    private class GridAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return groups.size();
        }

        public GridHolder createHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.item_recent_grid, parent, false);
            GridHolder holder = new GridHolder(itemView);
            holder.rootView = itemView;
            holder.titleView = (TextView) itemView.findViewById(R.id.title);
            holder.iconView = (RoundImageView) itemView.findViewById(R.id.icon);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((GridHolder) holder, position);
        }

        public void bindHolder(GridHolder holder, final int position) {
            holder.titleView.setText(groups.get(position).name);
            holder.iconView.setType(1);
            loadImage(holder.iconView, R.drawable.product_default_icon);
            holder.rootView.setOnClickListener(v -> {
                // 进入其他页
                if (groups.size() != 0) {
                    RecentStore.add(groups.get(position).shortId);
                }
                Bundle data = new Bundle();
                data.putBoolean("isGroup", true);
                // The name passed on is read back from the title view, which bindHolder set to
                // this group's name above.
                data.putString("name", holder.titleView.getText().toString());
                data.putInt("shortId", groups.get(position).shortId);
                startFragment(SimLightControl.class, data);
            });

            // Returning true consumes the long press, so the tap listener does not also fire.
            holder.rootView.setOnLongClickListener((v) -> {
                showEditDialog(position);
                return true;

            });
        }

        @Override

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    /**
     * Unlike GridHolder, rootView is set here; the other fields are filled in by
     * LinearAdapter.createHolder.
     */
    private class LinearHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView onView;
        public TextView offView;
        public RoundImageView iconView;
        public View rootView;

        public LinearHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
        }
    }

    /**
     * List rows show the group name, an icon and on/off buttons that send a power action to the
     * whole group without leaving the page.
     */
    private class LinearAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return groups.size();
        }

        public LinearHolder createHolder(ViewGroup parent, int viewType) {
            View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.item_recent_linear, parent, false);
            LinearHolder holder = new LinearHolder(contentView);
            holder.nameView = (TextView) contentView.findViewById(R.id.tv_device_name);
            holder.onView = (TextView) contentView.findViewById(R.id.on);
            holder.offView = (TextView) contentView.findViewById(R.id.off);
            holder.iconView = (RoundImageView) contentView.findViewById(R.id.iv_icon);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((LinearHolder) holder, position);
        }

        public void bindHolder(LinearHolder holder, final int position) {
            // shortId is captured at bind time for all handlers, while the name passed on when the
            // row is opened is read from groups at tap time.
            final int shortId = groups.get(position).shortId;
            holder.nameView.setText(groups.get(position).name);

            holder.rootView.setOnClickListener((View v) -> {
                {
                    // 进入其他页
                    RecentStore.add(shortId);
                    Bundle data = new Bundle();
                    data.putBoolean("isGroup", true);
                    data.putString("name", groups.get(position).name);
                    data.putInt("shortId", shortId);
                    startFragment(SimLightControl.class, data);
                }
            });
            // Off and on both give click feedback, send a PowerAction addressed by short id (false
            // for off, true for on) and then record the group as recent.
            holder.offView.setOnClickListener((v) -> {
                SimGroupListFragment.this.clickFeedback(v);
                NetworkDialogs.sendAction(shortId, new ActContext.PowerAction(false));
                RecentStore.add(shortId);
            });
            holder.onView.setOnClickListener((v) -> {
                SimGroupListFragment.this.clickFeedback(v);
                NetworkDialogs.sendAction(shortId, new ActContext.PowerAction(true));
                RecentStore.add(shortId);
            });
            // The icon is loaded with null as the first argument, so every row makes the same call
            // whatever its group.
            SimGroupListFragment.this.loadGroupIcon(null, holder.iconView);
            holder.rootView.setOnLongClickListener((v) -> {
                // The result of showEditDialog is not used; the long press is consumed in every
                // case.
                if (showEditDialog(position)) {
                }
                return true;
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

}
