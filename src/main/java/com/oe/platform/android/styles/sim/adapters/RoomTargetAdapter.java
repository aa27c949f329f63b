/*
 * Feeds a RecyclerView for one room. Position 0 is a header with the room's name, member count,
 * icon, on/off buttons and menu; the other rows show either the room's targets or sensor tags,
 * switched by targetMode. Tags come from the first target whose raw type is a pollution detector:
 * its status fields when its actor exists, otherwise four fixed-value tags. The constructor
 * registers a network listener that reloads the tags when that detector is added, and owners must
 * call unregisterListener. getItemViewType and onCreateViewHolder share view types 0, 1 and 2, and
 * item position p maps to list index p minus one.
 */
package com.oe.platform.android.styles.sim.adapters;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oe.platform.android.App;
import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.app.Global;
import com.oe.platform.android.ui.icon.DeviceIconBinder;
import com.oe.platform.android.entity.TagInfo;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.data.TargetRepository;
import com.oe.platform.android.styles.sim.EditRoomFragment;
import com.oe.platform.android.styles.sim.RoomMemberFragment;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.UiUtils;
import com.ws.up.base.protocol.Message2;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.NetworkListenerAdapter;
import com.ws.up.ui.config.ToastHelper;
import com.ws.utils.TaskScheduler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RoomTargetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = RoomTargetAdapter.class.getSimpleName();

    /**
     * postToHost and postToHostDelayed go through this reference, so delayed work is dropped once
     * the fragment is collected. Binding and the menus use the strong host field.
     */
    private WeakReference<BaseFragment> hostRef;
    private BaseFragment host;
    /**
     * setRoom replaces this, and only the header is rebound.
     */
    private DeviceTimers.Tag room;
    private List<Target> targets = new ArrayList<>();
    private final GlobalNetwork network;
    private long lastUpdate = 0;
    private boolean targetMode = true; //显示指令或者显示传感器标签
    private ArrayList<TagInfo> tags = new ArrayList<>();
    /**
     * Null when the room has no pollution detector. Tag mode then shows the fixed tags, and
     * toggleMode warns the user.
     */
    private Target envTarget = null;

    public RoomTargetAdapter(BaseFragment host, GlobalNetwork network, List<Target> targets, DeviceTimers.Tag room) {
        this.targets = targets;
        hostRef = new WeakReference<>(host);
        this.host = host;
        this.network = network;
        this.room = room;
        // Only the first matching target is kept; any later detector is ignored.
        for (Target target : this.targets)
            if (target.rawType() == DeviceTimers.DeviceCatalog.SensorType.pollutionDetector) {
                envTarget = target;
                break;
            }
        reloadTags();
        // Paired with unregisterListener. The listener lets the tags be reloaded once the detector
        // appears on the network.
        UiUtils.runOnUi(() -> CoreData.getInstance().networkEventListeners.register(networkListener));
    }

    private void postToHost(Runnable r) {
        BaseFragment frag = hostRef.get();
        // If the fragment is gone, the runnable is dropped without running.
        if (frag != null)
            frag.runOnUi(r);
    }

    private void postToHostDelayed(Runnable r, long delayMillis) {
        BaseFragment frag = hostRef.get();
        if (frag != null)
            frag.runOnUiDelayed(r, delayMillis);
    }

    private void reloadTags() {
        // The list is rebuilt from scratch on each call, so a reload after the detector appears
        // replaces the fixed tags.
        tags.clear();

        BaseDevice envActor = null;
        if (envTarget != null) {
            envActor = network.getDeviceActorById(envTarget.uniId());
            if (envActor == null) {
                // envTarget is kept, so the sample branch below runs and the network listener can
                // still reload the tags once the detector is added.
            } else {
                // One TagInfo is built for each entry in the field map of the status that
                // fetchStatus(true) returns.
                DeviceTimers.ProtocolMessage sample = envActor.fetchStatus(true);
                for (Integer key : sample.frame.fields.keySet()) {
                    TagInfo tag = TagInfo.Companion.getTagInfo(sample.frame.fields.get(key));
                    tags.add(tag);
                }
            }
        }

        //显示示例数据
        if (envActor == null) {
            // The four fixed tags are added whenever no detector actor is available: either no
            // detector target exists, or its actor lookup returned null.
            tags.add(new TagInfo(new Message2.LongTlv(35, 25), R.drawable.token_temperature, R.string.tag_n_temp_in, R.string.tag_u_temp_centigrade, R.string.tag_un_temp_centigrade, 25, 25.0));
            tags.add(new TagInfo(new Message2.LongTlv(36, 33), R.drawable.token_humidity, R.string.tag_humidity, R.string.tag_u_humidity, R.string.tag_un_humidity, 33, 33.0));
            tags.add(new TagInfo(new Message2.LongTlv(80, 225), R.drawable.token_light, R.string.tag_light, R.string.tag_u_light, R.string.tag_un_light, 225, 225.0));
            tags.add(new TagInfo(new Message2.LongTlv(41, 1), R.drawable.token_air, R.string.tag_air, android.R.string.ok, android.R.string.ok, 1, 1.0));
        }

        // Sorts ascending by the numeric tag of each TagInfo's TLV, so the fixed tags 35, 36, 80
        // and 41 end up as 35, 36, 41, 80. If either TLV is null the pair compares equal, and
        // Collections.sort, being stable, keeps their order.
        Collections.sort(tags, (o1, o2) -> {
            if (o1.getTag() != null && o2.getTag() != null) {
                return o1.getTag().tag - o2.getTag().tag;
            } else {
                return 0;
            }
        });
    }

    @Override
    public long getItemId(int i) {
        // The header id is the room key, so it stays the same across refreshes.
        if (i == 0) {
            return room.getKey();
        } else if (targetMode && i > 0) {
            // Position i holds target i - 1. Its id comes from longHashCode(i) and falls back to
            // the position when that returns -1. In tag mode the ids are just positions.
            Target target = targets.get(i - 1);
            long targetKey = target.longHashCode(i);
            if (targetKey == -1)
                targetKey = i;
            return targetKey;
        } else {
            return i;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder v, int i) {
        int type = getItemViewType(i);

        if (type == 0) {    //Room header
            final HeaderHolder holder = (HeaderHolder) v;
            holder.nameView.setText(room.name);
            final Long key = room.getKey();
            holder.itemView.setTag(key);
            // The label is the resource string with the member count appended directly.
            holder.countView.setText(host.getString(R.string.room_member_count) + targets.size());
            DeviceIconBinder.bindIcon(room.tagId, holder.coverImage);

            // Both buttons are enabled on every bind, because a recycled header may still be
            // disabled from an earlier click.
            holder.offButton.setEnabled(true);
            holder.onButton.setEnabled(true);
            View.OnClickListener listener = view -> {
                TargetRepository.recordUse(new Target(room), null);

                ToastHelper.ClickAnimator.create(view,
                        new ToastHelper.ClickAnimator.Config()
                                .setScale(1.00005f)
                                .setRatio(0.382f)
                ).start();

                // Power commands run on TaskScheduler, so the per-member perform calls stay off
                // the UI thread. The action turns power on when the tapped view is the on button
                // and off otherwise.
                TaskScheduler.getInstance().execute(() -> {
                    // power on/off: a room (tag) has no actor of its own, its members are told
                    for (Target t : targets) network.getDeviceActor(t.uniId()).perform(new ActContext.PowerAction(view == holder.onButton));
                });
                // Both buttons stay disabled for 380 ms plus 120 ms per list item, header
                // included. With 3 targets in target mode getItemCount is 4, so the wait is 380 +
                // 480 = 860 ms; in tag mode the count follows the tag list instead.
                holder.offButton.setEnabled(false);
                holder.onButton.setEnabled(false);
                postToHostDelayed(() -> {
                    if (holder.offButton != null) {
                        holder.offButton.setEnabled(true);
                        holder.onButton.setEnabled(true);
                    }
                }, 380 + 120 * (getItemCount()));   //至少等待380
            };
            holder.onButton.setOnClickListener(listener);
            holder.offButton.setOnClickListener(listener);
            // Tapping the summary opens the room editor with the room's tag id and name, the same
            // arguments the menu's edit entry passes.
            holder.summaryLayout.setOnClickListener(v12 -> {
                //进入编辑房间
                Bundle args = new Bundle();
                args.putString("uniId", room.tagId.toString());
                args.putString("name", room.name);
                host.startFragment(EditRoomFragment.class, args);
            });
            holder.moreButton.setOnClickListener(v1 -> {
                // The menu dialog copies the name and count from the header. It offers edit,
                // member edit, share, delete through NetworkDialogs.confirmDeleteRoom, and cancel,
                // and every option dismisses the dialog first.
                UiUtils.showDialog(host.getActivity(), R.layout.dialog_room_menu, (dialog, window) -> {
                    TextView nameView = (TextView) window.findViewById(R.id.tv_name);
                    TextView countView = (TextView) window.findViewById(R.id.tv_count);
                    TextView editView = (TextView) window.findViewById(R.id.tv_edit);
                    TextView editMemberView = (TextView) window.findViewById(R.id.tv_edit_member);
                    TextView shareView = (TextView) window.findViewById(R.id.tv_share);
                    TextView deleteView = (TextView) window.findViewById(R.id.tv_delete);
                    TextView cancelView = (TextView) window.findViewById(R.id.tv_cancel);

                    nameView.setText(holder.nameView.getText());
                    countView.setText(holder.countView.getText());

                    editView.setOnClickListener(v11 -> {
                        dialog.dismiss();

                        Bundle args = new Bundle();
                        args.putString("uniId", room.tagId.toString());
                        args.putString("name", room.name);
                        host.startFragment(EditRoomFragment.class, args);
                    });
                    editMemberView.setOnClickListener(v11 -> {
                        dialog.dismiss();

                        Bundle args = new Bundle();
                        args.putString("uniId", room.tagId.toString());
                        args.putString("name", room.name);
                        host.startFragment(RoomMemberFragment.class, args);
                    });
                    shareView.setOnClickListener(v11 -> {
                        dialog.dismiss();
                        NetworkDialogs.shareTarget(network, new Target(room));
                    });
                    deleteView.setOnClickListener(v11 -> {
                        dialog.dismiss();
                        NetworkDialogs.confirmDeleteRoom(host.getContext(), network, room, null);
                    });
                    cancelView.setOnClickListener(v11 -> {
                        dialog.dismiss();
                    });
                });
            });
            // A long press on the summary opens the same menu as the more button by triggering its
            // click.
            holder.summaryLayout.setOnLongClickListener(v3 -> {
                holder.moreButton.callOnClick();
                return true;
            });
        } else if (type == 1) {
            TagInfoHolder holder = (TagInfoHolder) v;
            // Tag rows and target rows both subtract one for the header.
            TagInfo tagInfo = tags.get(i - 1);
            TargetBinder.bindTagInfo(holder, tagInfo);
        } else if (type == 2) {
            TargetHolder holder = (TargetHolder) v;
            Target target = targets.get(i - 1);

            // bindCommon runs before bindTarget for each target row.
            TargetBinder.bindCommon(host, network, target, holder);

            TargetBinder.bindTarget(host, network, target, holder, true);
        }
    }

    @Override
    public int getItemCount() {

        // One extra item is counted for the header: 3 targets give 4 items in target mode. In tag
        // mode the count follows the tags, so an empty list still shows the header.
        return targetMode ? targets.size() + 1 : tags.size() + 1;
    }

    public void setRoom(DeviceTimers.Tag room) {
        this.room = room;
        // Only the header depends on the room, so only position 0 is rebound.
        notifyItemChanged(0);
    }

    public void setTargetMode(boolean targetMode) {
        this.targetMode = targetMode;
        // Every row below the header changes type, so the whole list is refreshed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int i) {
        // These codes must match the cases in onCreateViewHolder; any other value there leaves the
        // holder null.
        if (i == 0) {
            return 0;
        } else {
            if (!targetMode) {
                return 1;
            } else {
                return 2;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(host.getActivity());
        switch (i) {
            case 0:
                holder = new HeaderHolder(inflater.inflate(R.layout.header_room, viewGroup, false));
                break;
            case 1:
                holder = new TagInfoHolder(inflater.inflate(TagInfoHolder.layoutRes(), viewGroup, false));
                break;
            case 2:
                holder = new TargetHolder(inflater.inflate(R.layout.item_common_target_l, viewGroup, false));
                break;
        }
        return holder;
    }

    public boolean isTargetMode() {
        return targetMode;
    }

    /**
     * Flips the mode and returns the new value. Entering tag mode without a detector shows a tips
     * dialog on App.activity before the full refresh.
     */
    public boolean toggleMode() {
        targetMode = !targetMode;
        if (!targetMode && envTarget == null) {
            new com.peldebex.widget.dialog.TipsDialog(App.activity)
                    .setTitle("温馨提示")
                    .setMessage("房间内没有空气质量仪，现在展示的是示例数。如果想要体验完整功能，请先购买空气质量仪并加入房间。")
                    .setOnConfirmClickListener((dialog, which) -> dialog.dismiss())
                    .show();
        }

        notifyDataSetChanged();
        return targetMode;
    }

    /**
     * Please ensure to invoke this method on pause or destroy
     */
    public void unregisterListener() {
        // Removes the listener registered in the constructor. Until this runs, the global listener
        // list keeps a reference to this adapter.
        CoreData.getInstance().networkEventListeners.unregister(networkListener);
    }

    private NetworkListenerAdapter networkListener = new NetworkListenerAdapter() {

        @Override
        public void onCAddedAt(GlobalNetwork network, DeviceTimers.Device device, int position) {
            super.onCAddedAt(network, device, position);
            // The event is ignored when either network is missing or the room has no detector
            // target.
            if (network == null || RoomTargetAdapter.this.network == null || envTarget == null)
                return;
            // Only an event from the same network, compared by self id, and for the detector's own
            // device triggers a reload.
            if (network.getSelfId().equals(RoomTargetAdapter.this.network.getSelfId())) {
                if (device != null && device.equals(envTarget.getSubject())) {
                    // The reload and refresh run through the host fragment's UI posting, and are
                    // dropped if the fragment is gone.
                    postToHost(() -> {
                        reloadTags();
                        notifyDataSetChanged();
                    });
                }
            }
        }

    };

    /**
     * Looks up the header's child views once per holder, so binding only sets values.
     */
    private class HeaderHolder extends RecyclerView.ViewHolder {
        ImageView coverImage;
        TextView nameView;
        TextView countView;
        TextView offButton;
        TextView onButton;
        LinearLayout summaryLayout;
        ImageView moreButton;

        public HeaderHolder(View v) {
            super(v);
            summaryLayout = (LinearLayout) v.findViewById(R.id.ll_summary);
            coverImage = (ImageView) v.findViewById(R.id.iv_cover);
            nameView = (TextView) v.findViewById(R.id.tv_name);
            countView = (TextView) v.findViewById(R.id.tv_count);
            offButton = (TextView) v.findViewById(R.id.tv_off);
            onButton = (TextView) v.findViewById(R.id.tv_on);
            moreButton = (ImageView) v.findViewById(R.id.iv_more);
        }
    }

}
