/*
 * Shows one room's devices and groups in a pull-down list and keeps that list in step with network
 * events. The caller builds it with the constructor and calls bind with a network and a room. It
 * calls show and hide as the page enters and leaves the screen, and detach when done. bind loads
 * the room's tag relations on a background thread and builds the adapter on the main thread. A
 * network listener, added in bind and removed in detach, edits the shared targets list only
 * through tasks posted to the main-thread handler. The active flag and the room key kept as the
 * RecyclerView tag keep late tasks away from a detached or rebound view.
 */
package com.oe.platform.android.styles.sim.room;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oe.platform.android.R;
import com.oe.platform.android.app.Global;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.callback.ActionCallback;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.status.ConnStatusUpdater;
import com.oe.platform.android.styles.sim.adapters.RoomTargetAdapter;
import com.oe.platform.android.util.UiUtils;
import android.support.v7.widget.LinearLayoutManager;
import com.peldebex.widget.refreshlayout.BGARefreshLayout;
import com.peldebex.widget.refreshlayout.BGANormalRefreshViewHolder;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkListenerAdapter;
import com.ws.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 单个房间页面
 */
public class RoomView implements BGARefreshLayout.BGARefreshLayoutDelegate {

    /**
     * Used for inflating the layout and for reading the refresh header's prompt strings.
     */
    private final Context context;

    /**
     * Room set by bind; the listener compares incoming tagIds against its tagId.
     */
    private DeviceTimers.Tag roomInfo; //房间信息

    private RecyclerView recyclerView;

    private BGARefreshLayout refreshLayout;

    private RoomTargetAdapter adapter;

    private GlobalNetwork network; //设备所处的网络

    /**
     * Relations of the bound room. It is replaced by the background result once loading finishes,
     * is afterwards edited only by tasks posted to handler, and also feeds the exposure list.
     */
    private List<DeviceTimers.TagRelation> targets = new ArrayList<>(); //绑定数据

    private RecyclerView.OnScrollListener scrollListener; //滚动监听器

    /**
     * Bound to the main looper, so every adapter change and every edit of targets runs on the UI
     * thread; detach empties its queue.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * True from bind until detach; each task posted to handler checks it before touching targets
     * or the adapter.
     */
    private boolean active = false;

    /**
     * Created on the first completed load and reused by later binds, so the header holder is
     * installed on refreshLayout only once.
     */
    private BGANormalRefreshViewHolder refreshViewHolder;

    /**
     * 视图的可见性，即当前是否在屏
     */
    public boolean visible = false;

    /**
     * Given the visible range when scrolling stops, refreshed on network changes while visible,
     * and stopped by hide.
     */
    private ConnStatusUpdater exposureTracker = new ConnStatusUpdater();

    /**
     * Scratch list that is rebuilt on every idle scroll event.
     */
    private List<Object> exposedItems = new ArrayList<>();

    private Util.DelayedSender<Integer> refreshDebouncer;

    public RoomView(Context context, ViewGroup parent) {
        this.context = context;
        // Each send to refreshDebouncer runs this lambda. The lambda posts notifyDataSetChanged to
        // the main thread, so a send works from any thread; the 500L it returns is handed back to
        // Util.DelayedSender.
        refreshDebouncer = new Util.DelayedSender<>(
                (sender, content) -> {
                    handler.post(() -> {
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    });
                    return 500L;
                });
        // Inflated with attachToRoot false, so the caller has to add getView() to a parent itself.
        refreshLayout = (BGARefreshLayout) LayoutInflater.from(context).inflate(
                R.layout.view_room, parent, false);
        // This object receives the pull-down and load-more callbacks below.
        refreshLayout.setDelegate(this);
        recyclerView = (RecyclerView) refreshLayout.findViewById(R.id.rv_content);
        recyclerView.addItemDecoration(UiUtils.createItemDecoration(context));
    }

    /**
     * 获取该房间视图
     *
     * @return 视图
     */
    public View getView() {
        return refreshLayout;
    }

    /**
     * 绑定设备数据
     *
     * @param fragment     父Fragment
     * @param network      设备所处的网络
     * @param roomInfo     房间信息
     * @param actionCallback 未使用
     */
    public void bind(BaseFragment fragment, GlobalNetwork network, final DeviceTimers.Tag roomInfo,
                     ActionCallback actionCallback) {
        // With no network, a toast is shown and the view keeps whatever it held from an earlier
        // bind.
        if (network == null) {
            UiUtils.showToast(R.string.internal_error, false);
            return;
        }
        // The room key is stored as the RecyclerView tag so the background load can check, when it
        // finishes, that no later bind has switched rooms; roomInfo must not be null here.
        final long key = roomInfo.getKey();
        recyclerView.setTag(key);
        this.network = network;
        this.roomInfo = roomInfo;
        active = true;
        // The old relations and adapter are dropped at once, so the list shows empty rather than
        // the previous room while the new data loads.
        targets.clear(); //移除已有数据
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(new LinearLayoutManager(fragment.getActivity()));
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Only the idle state counts, so the tracker is fed once per settled scroll and
                // not on every scroll frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    RecyclerView.LayoutManager layoutManager = recyclerView.
                            getLayoutManager();
                    if (layoutManager != null && layoutManager instanceof LinearLayoutManager) {
                        int firstPosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                        int lastPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                        /**
                         * 先加入一个占位对象，对应列表头部
                         */
                        exposedItems.clear();
                        exposedItems.add(new Object());
                        exposedItems.addAll(targets);
                        // Example: with firstPosition 0 and lastPosition 3, the range covers the
                        // placeholder and the first three relations, so exposedItems index i is
                        // targets index i-1.
                        exposureTracker.update(exposedItems, firstPosition, lastPosition);
                    }
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        // The relation lookups and the Target building run off the UI thread; only the result is
        // posted back.
        UiUtils.runInBackground(() -> {
            final List<DeviceTimers.TagRelation> targets = network.
                    getTagRelations(roomInfo.tagId);
            List<Target> data = new ArrayList<>();
            // A relation may match a device, a group, both or neither, and each match adds one
            // Target, so data can hold more or fewer entries than targets.
            for (DeviceTimers.TagRelation bg : targets) {
                DeviceTimers.Device device = network.
                        getDeviceOrSelf(bg.targetId);
                DeviceTimers.Group group = network.
                        getGroup(bg.targetId);
                if (device != null) {
                    Target target = new Target(device);
                    data.add(target);
                }
                if (group != null) {
                    Target target = new Target(group);
                    data.add(target);
                }
            }
            handler.post(() -> {
                if (active) {
                    Object tag = recyclerView.getTag();
                    // Stale results are dropped here: after detach, active is false, and after a
                    // bind for another room the tag holds a different key.
                    if (tag != null && tag instanceof Long && (Long)tag == key) {
                        this.targets = targets;
                        adapter = new RoomTargetAdapter(fragment, network, data, roomInfo);
                        recyclerView.setAdapter(adapter);
                        // Each fresh adapter starts in target mode, which matches the room-detail
                        // prompts set just below.
                        adapter.setTargetMode(true);
                        if (refreshViewHolder == null) {
                            refreshViewHolder = new BGANormalRefreshViewHolder(context, false);
                            refreshLayout.setRefreshViewHolder(refreshViewHolder);
                        }
                        refreshViewHolder.setPullDownRefreshText(context.getString(R.string.pull_to_see_room_detail));
                        refreshViewHolder.setReleaseRefreshText(context.getString(R.string.release_to_see_room_detail));
                    }
                }
            });
        });
        // Added on every call that gets past the null-network check; detach removes it.
        CoreData.getInstance().networkEventListeners.add(networkListener);
    }

    /**
     * Load-more is declined by returning false.
     */
    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        return false;
    }

    /**
     * Toggles the adapter's mode and then sets the header's two prompts from the new mode. When
     * isTargetMode() is true they offer room detail, otherwise the list. Without an adapter only
     * refreshLayout.endRefreshing() runs.
     */
    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // The refresh ends at once; the pull only switches the adapter mode and loads nothing.
        refreshLayout.endRefreshing();
        if (adapter != null) {
            adapter.toggleMode();
            BGANormalRefreshViewHolder holder = this.refreshLayout
                    .getRefreshViewHolder();
            boolean flag = adapter.isTargetMode();
            holder.setPullDownRefreshText(context.getString(
                    flag ? R.string.pull_to_see_room_detail : R.string.pull_to_list));
            holder.setReleaseRefreshText(context.getString(
                    flag ? R.string.release_to_see_room_detail : R.string.release_to_list));
        }
    }

    /**
     * The tracker is refreshed only when at least one change flag is set and the view is on
     * screen; otherwise the call does nothing.
     */
    public void onNetworkUpdated(GlobalNetwork network, boolean deviceChange,
                                 boolean deviceStatusChange, boolean groupChange) {

        if ((deviceChange || deviceStatusChange || groupChange) && visible)
            exposureTracker.refresh();
    }

    /**
     * 脱离视图窗口
     */
    public void detach() {
        // Cleared first so that any task still queued or running skips its work.
        active = false;
        if (adapter != null)
            adapter.unregisterListener();
        // A null token removes every pending callback and message, including queued refreshes and
        // load results.
        handler.removeCallbacksAndMessages(null);
        CoreData.getInstance().networkEventListeners.remove(networkListener);
    }

    /** 进入屏幕 */
    public void show() {
        visible = true;
        if (scrollListener != null) {
            // 0 equals RecyclerView.SCROLL_STATE_IDLE, so this reruns the idle branch and feeds
            // the tracker the current visible range without any scroll. Before the first bind,
            // scrollListener is null and nothing runs.
            if (Global.enabled)
                scrollListener.onScrollStateChanged(recyclerView, 0);
        }
    }

    /** 离开屏幕 */
    public void hide() {
        visible = false;
        // Visible turns false first, so onNetworkUpdated stops refreshing the tracker.
        exposureTracker.stop();
    }

    /**
     * The callbacks scan targets in place but post every change to targets and the adapter to
     * handler.
     */
    private NetworkListenerAdapter networkListener = new NetworkListenerAdapter() {

        @Override
        public void onDeviceAdded(GlobalNetwork network, DeviceTimers.Device device, int offlineReset) {
            // Any added device triggers a redraw through refreshDebouncer, with no check of
            // network or room; the list contents are not changed.
            if (active)
                refreshDebouncer.send(0);
        }

        /** 从一个网络移除设备 */
        @Override
        public void onDeviceRemoved(GlobalNetwork network, DeviceTimers.Device deviceId) {
            if (network == null)
                return;
            // Events from another network are ignored, found by comparing the getSelfId of the
            // event's network with that of the bound one.
            if (!RoomView.this.network.getSelfId().equals(network.getSelfId()))
                return;
            // Only the first relation whose targetId matches the device id is removed; the loop
            // stops there.
            for (int i = 0; i < targets.size(); i++) {
                final DeviceTimers.TagRelation target = targets.get(i);
                if (target.targetId.equals(deviceId.devId)) {
                    final int position = i;
                    handler.post(() -> {
                        if (active) {
                            targets.remove(target);
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    });
                    break;
                }
            }
        }

        /** 从一个网络移除组 */
        @Override
        public void onGroupRemoved(GlobalNetwork network, DeviceTimers.Group group) {
            if (network == null)
                return;
            if (!RoomView.this.network.getSelfId().equals(network.getSelfId()))
                return;
            // Same scan as for devices, matched against the group id; only the first match is
            // removed.
            for (int i = 0; i < targets.size(); i++) {
                final DeviceTimers.TagRelation target = targets.get(i);
                if (target.targetId.equals(group.groupId)) {
                    final int position = i;
                    handler.post(() -> {
                        if (active) {
                            targets.remove(target);
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    });
                    break;
                }
            }
        }

        /**
         * 房间信息更新
         */
        @Override
        public void onTagChanged(GlobalNetwork network, DeviceTimers.Tag roomInfo, int targetChanged) {
            if (network == null)
                return;
            if (!RoomView.this.network.getSelfId().equals(network.getSelfId()))
                return;
            // Only changes to the bound room matter; other tags return here.
            boolean contain = roomInfo.tagId.equals(RoomView.this.roomInfo.tagId);
            if (!contain)
                return;

            // The adapter gets the new room object; the stored roomInfo field is left as it was.
            handler.post(() -> {
                if (active)
                    if (adapter != null)
                        adapter.setRoom(roomInfo);
            });
        }

        @Override
        public void onTagRelationChanged(GlobalNetwork network, DeviceTimers.TagRelation targetId, int targetChanged) {
            if (network == null)
                return;
            if (!RoomView.this.network.getSelfId().equals(network.getSelfId()))
                return;
            // Relations belonging to other rooms are ignored.
            boolean contain = targetId.tagId.equals(roomInfo.tagId);
            if (!contain)
                return;
            // Values of targetChanged other than 0 and 1 change nothing.
            if (targetChanged == 1) { // 1: 删除
                /**
                 * 若要删除的设备在列表中则删除
                 */
                int position = -1;
                // If no listed relation has that targetId, nothing is posted.
                for (int i = 0; i < targets.size(); i++) {
                    DeviceTimers.TagRelation deviceId2 = targets.get(i);
                    if (deviceId2.targetId.equals(targetId.targetId)) {
                        position = i;
                        final int finalPosition = position;
                        handler.post(() -> {
                            if (active) {
                                targets.remove(deviceId2);
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        });
                        break;
                    }
                }
            } else if (targetChanged == 0) { // 0: 添加
                int position = -1;
                // Duplicate check: a relation whose targetId is already listed is not added again.
                // A new one goes at the end, and the adapter is refreshed.
                for (int i = 0; i < targets.size(); i++) {
                    if (targets.get(i).targetId.equals(targetId.targetId)) {
                        position = i;
                        break;
                    }
                }
                // The duplicate check sees the list as it is now; the add itself runs later on the
                // main thread.
                boolean contained = position != -1;
                if (!contained)
                    handler.post(() -> {
                        if (active) {
                            targets.add(targetId);
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    });
            }
        }
    };
}
