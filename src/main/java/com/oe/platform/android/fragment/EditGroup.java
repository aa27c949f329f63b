/*
 * Renames a device group and, for an existing group, lets the user choose which devices belong to
 * it. createContentView reads the group's short id, edit flag and name from the arguments and
 * resolves the group's UniId through the network. It shows the device list only when that lookup
 * succeeds and the short id is nonzero. Confirming submits a group-modify transaction when the
 * trimmed name differs from the starting name, and otherwise just goes back. Each device row in
 * the nested adapter sends an add or delete transaction for its device, and the transaction
 * callbacks update the row's progress and added state on the UI thread.
 */
package com.oe.platform.android.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.UiUtils;
import android.support.v7.widget.LinearLayoutManager;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.NetTrans;

import java.util.List;

public abstract class EditGroup extends BaseFragment {

    private static final String TAG = EditGroup.class.getSimpleName();
    @BindView(R.id.name)
    public EditText mName;

    @BindView(R.id.rl_top)
    public RelativeLayout mRlTop;

    @BindView(R.id.rv_device)
    public RecyclerView mRvDevice;

    @BindView(R.id.back)
    public ImageView mBack;

    @BindView(R.id.title)
    public TextView mTitle;

    @BindView(R.id.confirm)
    public ImageView mConfirm;
    @BindView(R.id.add_group_tip)
    public View mAddGroupTip;
    /**
     * Resolved from the "shortId" argument and stays null when there are no arguments or the
     * lookup finds nothing, which hides the device list. The rename and the per-device add and
     * delete transactions all share it.
     */
    private UniId groupId;
    /**
     * A new dialog is created for each rename submission; the transaction callback dismisses it,
     * and onPause dismisses it too if it is still showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Defaults to true when the argument is absent. When false, the title and name keep their
     * layout values, every row starts as not added, and any tap sends an add.
     */
    private boolean isEdit;
    /**
     * The name the fragment started with; on confirm it is compared with the trimmed input to
     * decide whether a rename is needed.
     */
    private String groupName;

    /**
     * Supplies the adapter's backing list; the adapter later removes hidden device types from
     * whatever list this returns.
     */
    private List<DeviceTimers.Device> getDeviceList() {
        return network.getDevices();
    }

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_green_edit_group, container, false);
        unbinder = bindViews(this, view);
        // Stays -1 only when there are no arguments, in which case the lookup is skipped and
        // groupId stays null.
        int shortId = -1;
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Bundle.getInt returns 0 for a missing key, and the shortId != 0 check below treats 0
            // as no group.
            shortId = arguments.getInt("shortId");
            isEdit = arguments.getBoolean("isEdit", true);
            // When no "name" argument is given, falls back to the name NetworkDialogs derives from
            // the short id.
            groupName = arguments.getString("name", NetworkDialogs.getNameOf(shortId));
            if (isEdit) {
                mTitle.setText(R.string.edit_group);
                mName.setText(groupName);
            }
            groupId = network.getUniIdByShortId(shortId);
        }
        mBack.setOnClickListener(v -> goBack());

        // Each row's add and delete needs groupId, so the list is offered only for a resolved
        // group.
        if (groupId != null && shortId != 0) {
            mRvDevice.setVisibility(View.VISIBLE);
            mAddGroupTip.setVisibility(View.VISIBLE);
            mRvDevice.setAdapter(new DeviceAdapter(getDeviceList()));
            mRvDevice.setLayoutManager(new LinearLayoutManager(getActivity()));
        } else {
            mRvDevice.setVisibility(View.GONE);
            mAddGroupTip.setVisibility(View.GONE);
        }
        mConfirm.setOnClickListener(v -> {
            // Trimmed, so input made only of spaces counts as empty and shows the input-name
            // toast.
            String newName = mName.getText().toString().trim();
            if (TextUtils.isEmpty(newName)) {
                UiUtils.showToast(R.string.input_group_name, 0);
            } else {
                // An unchanged name skips the network round trip. Example: starting name "Hall"
                // with input " Hall " trims to "Hall", so goBack runs and no transaction is sent.
                if (!newName.equals(groupName)) {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage(isEdit ? getString(R.string.saving) : getString(R.string.creating));
                    progressDialog.show();
                    NetTrans transaction = new NetTrans.TransGroupModify(groupId, newName);
                    // The dialog is dismissed through runOnUi whatever the result. Code 0 goes
                    // back; any nonzero code keeps the fragment open and shows the rename-failed
                    // text followed by the returned message.
                    transaction.setCallback((sender, code, message) -> {
                        UiUtils.runOnUi(() -> {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        });
                        if (code != 0) {
                            UiUtils.runOnUi(() -> {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            });
                            UiUtils.showToast(getString(R.string.rename_field) + ":" + message, 0);
                        } else {
                            goBack();
                        }
                    });
                    // Submitted only after the callback is set.
                    network.transProcessor.submit(transaction);
                } else {
                    goBack();
                }
            }
        });

        return (LinearLayout) view;
    }

    /**
     * Called last when a visible row is bound, after its name, icon, added state and click handler
     * are set, so an override can replace any of them. Hidden rows never reach it.
     */
    protected void onBindItem(DeviceViewHolder holder, int position) {
        /* override in subclasses to customize items */
    }

    @Override
    public void onPause() {
        // Closes a pending rename's dialog when the fragment pauses; the transaction itself is not
        // cancelled here.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onPause();
    }

    /**
     * Holds one device row. inflateViewHolder fills the child view fields, not this constructor,
     * so they are null until it does.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public ImageView ivIcon;
        public TextView tvName;
        public RelativeLayout rlSwitch;
        public ProgressBar progress;
        public ImageView ivAdd;
        public TextView tvAdded;

        public DeviceViewHolder(View rootView) {
            super(rootView);

            this.rootView = rootView;
        }
    }

    /**
     * Shows the devices from the list it is given and removes hidden device types from that same
     * list.
     */
    protected class DeviceAdapter extends RecyclerView.Adapter {

        private final List<DeviceTimers.Device> devices;

        public DeviceAdapter(List<DeviceTimers.Device> devices) {
            // Stable ids let RecyclerView match rows by device key across the full refreshes that
            // follow each removal.
            setHasStableIds(true);
            this.devices = devices;
        }


        @Override
        public long getItemId(int position) {
            // The bounds check covers a position past the end after a removal; for such a position
            // it falls back to the base adapter's id.
            return devices.size() > position ? devices.get(position).getUniqueKey() : super.getItemId(position);
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        /**
         * Looks up each child view once per inflated row, so later binds reuse the references.
         */
        public DeviceViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_green_add_device, parent, false);
            DeviceViewHolder holder = new DeviceViewHolder(view);
            holder.ivIcon = (ImageView) view.findViewById(R.id.iv_icon);
            holder.ivAdd = (ImageView) view.findViewById(R.id.iv_add);
            holder.tvName = (TextView) view.findViewById(R.id.tv_name);
            holder.rlSwitch = (RelativeLayout) view.findViewById(R.id.rl_switch);
            holder.tvAdded = (TextView) view.findViewById(R.id.tv_added);
            holder.progress = (ProgressBar) view.findViewById(R.id.progress);
            return holder;
        }

        /**
         * Exactly one of the add icon and the added label is visible. INVISIBLE keeps both taking
         * space, so the row layout does not shift when the state flips.
         */
        private void setAddedState(DeviceViewHolder holder, boolean added) {
            if (added) {
                holder.ivAdd.setVisibility(View.INVISIBLE);
                holder.tvAdded.setVisibility(View.VISIBLE);
            } else {
                holder.ivAdd.setVisibility(View.VISIBLE);
                holder.tvAdded.setVisibility(View.INVISIBLE);
            }
        }

        // Returns false for devices of the excluded types, which are then removed from the list
        private boolean shouldShow(final int position) {
            // Out-of-range positions return true without touching the list.
            if (position >= devices.size()) {
                return true;
            }

            DeviceTimers.Device device = devices.get(position);
            int type = device.getNetworkIndex();
            // Sensors, remotes or panels, and gateways are hidden. Every other type is shown.
            if (!DeviceTimers.DeviceCatalog.SensorType.isSensor(type)  // sensor
                    && !DeviceTimers.DeviceCatalog.RemoteType.isRemoteOrPanel(type)   // remote
                    && DeviceTimers.DeviceCatalog.DeviceTypeIds.gateway != type) {
                return true;
            }

            // The removal is posted rather than done inline, because RecyclerView does not allow
            // the adapter to change while it is binding a row. The captured key guards the posted
            // task. Example: a sensor sits at position 2 with key 42; if item 1 is removed before
            // the task runs, position 2 now holds a different key and nothing is removed.
            final long key = device.getUniqueKey();
            runOnUiDelayed(() -> {
                if (position < devices.size()
                        && key == devices.get(position).getUniqueKey()) {
                    devices.remove(position);
                    // A full refresh rebinds every row, so any remaining hidden device is found
                    // and removed in a later pass.
                    notifyDataSetChanged();
                }
            }, 0L);
            // The caller hides this row until the posted removal runs.
            return false;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            bindDevice((DeviceViewHolder) holder, position);
        }

        /**
         * Visible rows get their content and a click handler. Hidden rows lose the handler, so a
         * recycled view cannot act on a stale device.
         */
        public void bindDevice(final DeviceViewHolder holder, final int position) {
            if (shouldShow(position)) {
                holder.itemView.setVisibility(View.VISIBLE);
                final DeviceTimers.Device device = devices.get(position);
                holder.tvName.setText(device.name);
                loadDeviceIcon(device, holder.ivIcon);
                // In create mode every row starts as not added without asking the network.
                setAddedState(holder, isEdit && network.findGroupMap(device.devId, groupId) != null);
                holder.rlSwitch.setOnClickListener(v -> {
                    // Taps do nothing unless NetworkDialogs.ensureAdmin(true) returns true.
                    if (NetworkDialogs.ensureAdmin(true)) {
                        // Both state markers are hidden while the progress bar shows, until the
                        // callback restores one of them.
                        holder.ivAdd.setVisibility(View.INVISIBLE);
                        holder.tvAdded.setVisibility(View.INVISIBLE);
                        holder.progress.setVisibility(View.VISIBLE);
                        // Membership is checked again at tap time instead of trusting the bound
                        // state, so the choice between delete and add follows the current group
                        // map.
                        if (isEdit && network.findGroupMap(device.devId, groupId) != null) {
                            NetTrans del = new NetTrans.TransGroupItemDel(groupId, device.devId);
                            del.setCallback((sender, code, message) -> {
                                runOnUi(() -> holder.progress.setVisibility(View.INVISIBLE));
                                if (code == 0) {
                                    runOnUi(() -> setAddedState(holder, false));
                                } else {
                                    // When a delete fails, the row goes back to showing added and
                                    // a generic failure toast appears.
                                    runOnUi(() -> setAddedState(holder, true));
                                    UiUtils.showToast(R.string.operate_failed, 0);
                                }
                            });
                            sendTrans(del);
                        } else {
                            NetTrans add = new NetTrans.TransGroupItemAdd(groupId, device.devId);
                            add.setCallback((sender, code, message) -> {
                                runOnUi(() -> holder.progress.setVisibility(View.INVISIBLE));
                                if (code == 0) {
                                    runOnUi(() -> setAddedState(holder, true));
                                } else {
                                    runOnUi(() -> setAddedState(holder, false));

                                    // The failure code picks the toast: 6 shows group_full, 7 and
                                    // 11 show group_not_support, and any other nonzero code shows
                                    // operate_failed.
                                    switch (code) {
                                        case 6:
                                            UiUtils.showToast(R.string.group_full, 0);
                                            break;

                                        case 7:
                                            UiUtils.showToast(R.string.group_not_support, 0);
                                            break;

                                        case 11:
                                            UiUtils.showToast(R.string.group_not_support, 0);
                                            break;

                                        default:
                                            UiUtils.showToast(R.string.operate_failed, 0);
                                            break;
                                    }
                                }
                            });
                            sendTrans(add);
                        }
                    }
                });
                onBindItem(holder, position);
            } else {
                holder.rlSwitch.setOnClickListener(null);
                holder.itemView.setVisibility(View.GONE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            return inflateViewHolder(parent, type);
        }
    }
}
