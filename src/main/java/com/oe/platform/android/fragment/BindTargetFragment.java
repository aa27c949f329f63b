/*
 * Lets the user choose a device or a group as the binding target for one slot of the device given
 * by the "shortId" argument, then sends network transactions to bind, rebind or unbind it.
 * loadData reads the arguments into shortId, position, bound and boundId, then resolves deviceId
 * and fills the device and group lists in the background. TargetAdapter shows one of the two lists
 * according to showingDevices, and selectedIndex and selectedId track the chosen row. onClick
 * checks the state, shows a waiting dialog and starts a transaction loop that retries until it
 * succeeds or cancelled is set; its callbacks update bound, boundId and the dialog text.
 */
package com.oe.platform.android.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment2;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.TintImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.NetTrans;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BindTargetFragment extends BaseFragment2 implements View.OnClickListener
{
    private static final String TAG = BindTargetFragment.class.getSimpleName();
    private TextView titleText;
    private TextView deviceCountText;
    private TextView groupCountText;
    private Button confirmButton;
    private Button cancelButton;
    private View deviceTab;
    private View groupTab;
    private TintImageView backButton;
    private RelativeLayout deviceTabLayout;
    private RelativeLayout groupTabLayout;
    private RecyclerView targetList;
    private RelativeLayout titleBar;
    private List<DeviceTimers.Device> devices = new ArrayList<>();
    private List<DeviceTimers.Group> groups = new ArrayList<>();
    /**
     * Picks which list the adapter shows. onClick also reads it to check that the visible tab has
     * entries.
     */
    private boolean showingDevices = true;
    private android.support.v7.widget.RecyclerView.Adapter adapter;
    /**
     * Position of the row that shows the choose mark in the visible list. Each tab switch resets
     * it to 0.
     */
    private int selectedIndex = 0;
    /**
     * Id of the chosen device or group. It stays null until a loaded list has an entry, and
     * onClick does nothing while it is null.
     */
    private UniId selectedId;
    /**
     * Stops the retry loops in the transaction callbacks. The back button, onBackPressed and the
     * dialog's cancel button set it, and onClick clears it after the dialog is shown.
     */
    private boolean cancelled = false;
    /**
     * Whether the slot currently has a target. It starts from the "isModify" argument and decides
     * whether onClick adds directly or deletes first.
     */
    private boolean bound = false;
    private UniId deviceId;
    /**
     * Current target of the slot, taken from the "old" argument. A bind to this same id is
     * rejected, and a successful delete clears it.
     */
    private UniId boundId;
    /**
     * Slot index, passed to both the add and the delete transactions.
     */
    private int position;
    private String name;
    private int shortId;

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // initViews must run before loadData, because loadData's UI callback uses the views and
        // the adapter created there.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.frag_bind_target, container, false);
        initViews(view);
        loadData();
        return view;
    }

    private void initViews(LinearLayout fragContent)
    {
        backButton = (TintImageView) fragContent.findViewById(R.id.iv_back);
        titleBar = (RelativeLayout) fragContent.findViewById(R.id.rl_title);
        deviceTabLayout = (RelativeLayout) fragContent.findViewById(R.id.rl_device);
        groupTabLayout = (RelativeLayout) fragContent.findViewById(R.id.rl_group);
        titleText = (TextView) fragContent.findViewById(R.id.tv_title);
        deviceCountText = (TextView) fragContent.findViewById(R.id.tv_device_count);
        deviceTab = fragContent.findViewById(R.id.v_device);
        groupCountText = (TextView) fragContent.findViewById(R.id.tv_group_count);
        groupTab = fragContent.findViewById(R.id.v_group);
        targetList = (RecyclerView) fragContent.findViewById(R.id.rv_target);
        confirmButton = (Button) fragContent.findViewById(R.id.btn_confirm);
        cancelButton = (Button) fragContent.findViewById(R.id.btn_cancel);

        backButton.setOnClickListener((v) ->
        {
            cancelled = true;
            goBack();
        });

        // mutate() gives this drawable its own state, so the tint does not change other users of
        // the same resource. Both buttons share this one tinted instance.
        Drawable bgDrawable = getResources().getDrawable(R.drawable.round_rect_white).mutate();
        android.support.v4.graphics.drawable.DrawableCompat.setTint(bgDrawable, ThemeColors.getThemeColor());
        confirmButton.setBackground(bgDrawable);
        cancelButton.setBackground(bgDrawable);

        // 设备标签的点击事件
        deviceTabLayout.setOnClickListener((view) ->
        {
            // The flag changes before the notify call, so the adapter counts and binds from the
            // device list.
            showingDevices = true;
            if (adapter != null) adapter.notifyDataSetChanged();
            deviceTab.setVisibility(View.VISIBLE);
            groupTab.setVisibility(View.GONE);
            selectedIndex = 0;
            // If the list is empty, selectedId keeps the value it had from the other tab.
            if (!devices.isEmpty()) selectedId = devices.get(0).devId;
        });

        // 组合标签的点击事件
        groupTabLayout.setOnClickListener((view) ->
        {
            showingDevices = false;
            if (adapter != null) adapter.notifyDataSetChanged();
            groupTab.setVisibility(View.VISIBLE);
            deviceTab.setVisibility(View.GONE);
            selectedIndex = 0;
            // Same as the device tab: an empty group list leaves selectedId as it was.
            if (!groups.isEmpty()) selectedId = groups.get(0).groupId;
        });

        // 目标列表
        if (adapter == null) adapter = new TargetAdapter();
        targetList.setAdapter(adapter);
        targetList.setLayoutManager(new LinearLayoutManager(getContext()));
        ((SimpleItemAnimator) targetList.getItemAnimator()).setSupportsChangeAnimations(false);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public boolean onBackPressed()
    {
        // Stops any transaction loop that is still retrying when the user leaves the page.
        if (!cancelled) cancelled = true;
        return super.onBackPressed();
    }

    private void loadData()
    {
        Bundle arguments = getArguments();
        if (arguments != null)
        {
            // Missing keys give 0, "" and false. boundId is set only when "old" is not empty.
            shortId = arguments.getInt("shortId", 0);
            position = arguments.getInt("position", 0);
            name = arguments.getString("name", "");
            bound = arguments.getBoolean("isModify", false);
            String oldId = arguments.getString("old", "");
            if (!TextUtils.isEmpty(oldId)) boundId = new UniId(oldId);
        }

        // The network lookups run off the UI thread, and the results reach the views through
        // runOnUi.
        runInBackground(() ->
        {
            if (network == null)
            {
                network = getNetwork();
            }

            if (network != null)
            {
                deviceId = network.getUniIdByShortId(shortId);
                List<DeviceTimers.Device> onlineDevices = network.listOnlineDevices();
                List<DeviceTimers.Group> groupList = network.listGroupsSorted();

                runOnUi(() ->
                {
                    // groups is assigned before the empty-devices check, so the callOnClick below
                    // already sees the loaded groups when it picks the first group.
                    if (groupList != null && !groupList.isEmpty()) this.groups = groupList;
                    if (onlineDevices == null || onlineDevices.isEmpty())
                    {
                        // callOnClick runs the group tab listener: it sets showingDevices to
                        // false, shows the group tab and selects the first group.
                        groupTabLayout.callOnClick();
                    }
                    else
                    {
                        for (int i = 0; i < onlineDevices.size(); i++)
                        {
                            DeviceTimers.Device device = onlineDevices.get(i);
                            // Leaves out the device being configured (same shortId), devices that
                            // are already paired, and types that are not controllable. Matching
                            // devices are appended to the existing list.
                            if (device.shortId != shortId && !device.isPaired()
                                    && NetworkDialogs.isControllableType(device.getNetworkIndex())) devices.add(device);
                        }

                        if (!devices.isEmpty()) selectedId = devices.get(0).devId;
                    }

                    if (adapter != null) adapter.notifyDataSetChanged();

                    // The counts are shown in brackets, for example "(3)".
                    deviceCountText.setText("(" + devices.size() + ")");
                    groupCountText.setText("(" + groups.size() + ")");
                });
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        boolean isCancel = v == cancelButton;
        // Unbinding while nothing is bound only shows a toast.
        if (isCancel && boundId == null)
        {
            UiUtils.showToast(getString(R.string.no_device_bound_yet));
            return;
        }

        // A non-null deviceId means loadData obtained network, which the admin check below uses.
        if (deviceId == null || selectedId == null) return;
        // Only a bind is rejected when it targets the current target; an unbind goes on.
        if (!isCancel && selectedId.equals(boundId))
        {
            UiUtils.showToast(getString(R.string.same_target), false);
            return;
        }

        if (devices.isEmpty() && groups.isEmpty())
        {
            UiUtils.showToast(R.string.no_target, false);
            return;
        }

        // A bind needs entries in the visible tab. For example, the device tab with no devices but
        // with groups present shows the toast.
        if (!isCancel && ((devices.isEmpty() && showingDevices) || (!showingDevices && groups.isEmpty())))
        {
            UiUtils.showToast(getString(R.string.please_choose_target_to_bind), false);
            return;
        }

        if (!network.isAdminUser())
        {
            UiUtils.showToast(R.string.not_admin, false);
            return;
        }

        android.support.v7.app.AlertDialog alertDialog = (new android.support.v7.app.AlertDialog.Builder(getActivity()))
                .setView(R.layout.dialog_low_power_tip).create();
        // Holds the dialog's text and button weakly so that the callbacks do not keep a dismissed
        // dialog alive. The show listener fills both slots.
        final WeakReference[] refs = new WeakReference[2];
        alertDialog.setOnShowListener((dialog) ->
        {
            Window window = alertDialog.getWindow();
            if (window == null) alertDialog.dismiss();

            TextView waitingText = (TextView) window.findViewById(R.id.tv_waiting);
            Button cancelButton = (Button) window.findViewById(R.id.btn_cancel);
            refs[0] = new WeakReference<>(waitingText);
            refs[1] = new WeakReference<>(cancelButton);

            waitingText.setTextColor(ThemeColors.getThemeColor());

            // This is the dialog's own cancel button, which shadows the field. It stops the
            // retries and closes the dialog.
            cancelButton.setOnClickListener((view) ->
            {
                cancelled = true;
                alertDialog.dismiss();
            });
        });
        alertDialog.show();
        // Cleared after the dialog is shown, so an earlier back press or cancel does not stop this
        // new run.
        cancelled = false;

        // An anonymous Runnable is used here, so the callbacks can call run() to repeat this step.
        runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                NetTrans request;

                // 未绑定且不是取消操作时直接绑定，否则先解除原有绑定
                if (!bound && !isCancel)
                {
                    request = new NetTrans.TransGroupItemAdd(selectedId, deviceId, position);
                    request.setCallback((req, errCode, errMsg) ->
                    {
                        // errCode 0 means success. The new target is recorded and the dialog
                        // switches to the success text and an OK button.
                        if (errCode == 0)
                        {
                            bound = true;
                            boundId = selectedId;

                            runOnUi(() ->
                            {
                                if (refs[0].get() != null) ((android.widget.TextView) refs[0].get())
                                        .setText(R.string.operate_success);
                                if (refs[1].get() != null) ((Button) refs[1].get()).setText(R.string.button_ok);
                            });
                        }
                        else if (!cancelled) run(); // 如果链接不成功则反复重试
                    });
                }
                else
                {
                    // Nothing is sent when bound is true but no "old" id was given.
                    if (boundId == null) return; // 没有绑定对象则直接返回
                    request = new NetTrans.TransGroupItemDel(deviceId, position, isCancel);
                    request.setCallback((req, errCode, errMsg) ->
                    {
                        // A successful delete leaves the slot unbound. Any error keeps it marked
                        // as bound.
                        bound = errCode != 0;
                        if (errCode == 0) boundId = null;

                        // 未被取消时：失败则重试，修改绑定时接着绑定新目标
                        if (!cancelled && (!isCancel || errCode != 0)) run();
                        else if (isCancel)
                        {
                            runOnUi(() ->
                            {
                                if (refs[0].get() != null) ((android.widget.TextView) refs[0].get())
                                        .setText(R.string.operate_success);
                                if (refs[1].get() != null) ((Button) refs[1].get()).setText(R.string.button_ok);
                            });
                        }
                    });
                }

                sendTrans(request);
            }
        });
    }

    /**
     * Reads the fragment's lists directly, so every notify must follow a change to showingDevices
     * or the lists.
     */
    private class TargetAdapter extends android.support.v7.widget.RecyclerView.Adapter
    {
        {
            setHasStableIds(true);
        }

        @Override
        public int getItemCount()
        {
            return showingDevices ? devices.size() : groups.size();
        }

        @Override
        public long getItemId(int position)
        {
            // A position outside the current list falls back to the position itself as its id.
            if ((showingDevices ? devices.size() : groups.size()) <= position) return position;
            return showingDevices ? devices.get(position).getUniqueKey() : groups.get(position).getKey();
        }

        @Override
        public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return createTargetHolder(parent, viewType);
        }

        public TargetViewHolder createTargetHolder(ViewGroup parent, int viewType)
        {
            Context context = getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.item_choose_target, parent, false);
            return new TargetViewHolder(view);
        }

        @Override
        public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder holder, int position)
        {
            bindTargetHolder((TargetViewHolder) holder, position);
        }

        public void bindTargetHolder(TargetViewHolder holder, int position)
        {
            DeviceTimers.Device device = null;
            DeviceTimers.Group group = null;
            int shortId = 0;

            if (showingDevices)
            {
                device = devices.get(position);
                shortId = device.shortId;
                holder.nameText.setText(device.name);
                loadDeviceIcon(device.devId, holder.icon);
            }
            else
            {
                group = groups.get(position);
                shortId = group.shortId;
                holder.nameText.setText(group.name);
                loadGroupIcon(group.groupId, holder.icon);
            }

            // Setting the mark on every bind clears stale marks on reused holders.
            holder.chooseMark.setSelected(selectedIndex == position);
            DeviceTimers.Device finalDevice = device;
            DeviceTimers.Group finalGroup = group;
            int finalShortId = shortId;
            // The old row is refreshed before selectedIndex moves, so its rebind draws it
            // unmarked. The position is captured at bind time.
            holder.itemView.setOnClickListener((view) ->
            {
                holder.chooseMark.setSelected(true);
                selectedId = showingDevices ? finalDevice.devId : finalGroup.groupId;
                notifyItemChanged(selectedIndex);
                selectedIndex = position;
            });

            // 开、关、再开，用于定位设备
            holder.locateButton.setOnClickListener((view) ->
            {
                NetworkDialogs.setPower(finalShortId, true);
                runOnUiDelayed(() -> NetworkDialogs.setPower(finalShortId, false), 500);
                runOnUiDelayed(() -> NetworkDialogs.setPower(finalShortId, true), 1000);
            });
        }
    }

    private class TargetViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder
    {
        TextView nameText;
        ImageView icon;
        ImageView locateButton;
        ImageView chooseMark;

        public TargetViewHolder(View itemView)
        {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            nameText = (TextView) itemView.findViewById(R.id.tv_device_name);
            locateButton = (ImageView) itemView.findViewById(R.id.iv_locate);
            chooseMark = (ImageView) itemView.findViewById(R.id.iv_choose);
        }
    }

    /**
     * titleBar is assigned in initViews, so it is null until the inflating createContentView has
     * run.
     */
    @Override
    protected ViewGroup createContentView()
    {
        titleBar.setTag(true);
        return titleBar;
    }
}
