/*
 * Shows recently used groups and devices from the shared RecentStore.items list in a RecyclerView,
 * plus a strip for the music player when it is playing. createContentView binds the views, lets
 * the subclass build its views through initViews, starts a first prune-and-sort pass, and
 * registers a store listener and a network listener. onRelease removes both listeners and posts a
 * save of the store. Resume and pause add and remove a music state listener keyed by TAG.
 * Subclasses supply initViews and the fragment class the music strip opens.
 */
package com.oe.platform.android.fragment;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.oe.platform.android.App;
import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.entity.LastOperate;
import com.oe.platform.android.entity.RecentItem;
import com.oe.platform.android.data.MusicPlayer;
import com.oe.platform.android.data.RecentStore;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkDispatcher;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.utils.TaskScheduler;

import java.util.Collections;

public abstract class Recent extends BaseFragment {
    private static final String TAG = Recent.class.getSimpleName();

    @BindView(R.id.rv_recent)
    public RecyclerView mRvRecent;
    @BindView(R.id.ll_music)
    public LinearLayout mLlMusic;
    @BindView(R.id.play_stat)
    public TextView mTvMusicStat;
    @BindView(R.id.tv_music_name)
    public TextView mTvMusicName;
    @BindView(R.id.tv_dev_name)
    public TextView mTvDevName;
    /**
     * Kept in a field so onRelease can remove the same instance that createContentView added to
     * RecentStore.listeners.
     */
    protected RecentStore.OnChangeListener refreshListener;
    protected RecyclerView.Adapter adapter;
    /**
     * Its notifyUi result decides whether a device change redraws that device's rows.
     */
    protected LastOperate lastOperate = new LastOperate();
    private MusicPlayer.PlayerStateListener musicListener;

    protected abstract Class<? extends BaseFragment> getTargetClass();

    protected abstract void initViews();

    /**
     * Drops entries whose id matches neither a group nor a device in the current network, then
     * sorts the rest. The work is posted to the UI thread so runs never overlap and the adapter
     * never reads the list while it changes.
     */
    private void refreshItems() {
        runOnUi(() -> {
            for (int i = 0; i < RecentStore.items.size(); i++) {
                RecentItem item = RecentStore.items.get(i);
                // With no current network nothing can be matched, so the pass stops before
                // removing, sorting or notifying the adapter.
                if (network == null) return;
                DeviceTimers.Device device = network.findDevice(item.getId());
                // An entry stays if its id matches either a group or a device; it is removed from
                // both the in-memory list and the store only when both lookups return null.
                if (network.findGroup(item.getId()) == null && device == null) {
                    RecentStore.items.remove(i);
                    RecentStore.deleteItem(item.getId());
                    // Stepping back makes the loop check the element that shifted into slot i:
                    // with [A, B], removing A at i = 0 moves B to 0, and i-- followed by i++ tests
                    // index 0 again.
                    i--;
                }
            }
            // Uses RecentItem's natural ordering, so RecentItem must be Comparable.
            Collections.sort(RecentStore.items);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_recent, container, false);
        unbinder = bindViews(this, linearLayout);
        initViews();
        // The first pass is started from a background task, but refreshItems itself posts the work
        // to the UI thread.
        UiUtils.runInBackground(() -> {
            refreshItems();
        });
        // Every change to the store leads to a full prune, sort and adapter refresh, not a
        // single-row update.
        refreshListener = () -> UiUtils.runInBackground(() -> refreshItems());
        RecentStore.listeners.add(refreshListener);
        // networkListener is a field initializer further down, and field initializers run before
        // this method can be called, so it is non-null here.
        CoreData.getInstance().networkEventListeners.addListener(networkListener);
        return linearLayout;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }

    @Override
    public boolean showsTitle() {
        return false;
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        // Removal is by the TAG key rather than by the listener instance.
        if (musicListener != null) {
            MusicPlayer.removeStateListener(TAG);
        }
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // The strip is shown only while the player is playing; otherwise it is hidden.
        if (MusicPlayer.isPlaying()) {
            mLlMusic.setVisibility(View.VISIBLE);
            mLlMusic.setBackgroundColor(ThemeColors.getThemeColor());
            // Integer.MAX_VALUE is treated as the sample device, which gets a fixed string instead
            // of a name lookup.
            final int shortId = MusicPlayer.getTargetShortId();
            UiUtils.runInBackground(() -> {
                // The name is resolved in the background and then applied to the views on the UI
                // thread.
                String name = shortId == Integer.MAX_VALUE ? getResources().getString(R.string.sample_device) : NetworkDialogs.getNameOf(shortId);
                runOnUi(() -> {
                    mTvDevName.setText(name);
                    mTvMusicName.setText(MusicPlayer.getTracks().get(MusicPlayer.getCurrentIndex()).name);
                    mLlMusic.setOnClickListener((View v) -> {
                        Bundle args = new Bundle();
                        // The target is treated as a group when no device has this shortId.
                        args.putBoolean("isGroup", !NetworkDialogs.hasDevice(shortId));
                        args.putString("name", name);
                        args.putInt("shortId", shortId);
                        // Together with shortId, name and isGroup, this tells the target fragment
                        // which page to open.
                        args.putInt("toPage", 3);
                        startFragment(getTargetClass(), args);
                    });
                });
            });
            // A new listener is built on each resume with its own warned flag, so the
            // unsupported-mode dialog appears at most once per resume.
            musicListener = new MusicPlayer.PlayerStateListener() {
                private boolean warned = false;

                @Override
                public void onStopped() {
                }

                @Override
                public void onPlaying(int index, int count) {
                    // Repeats the same name rule as the resume path, so each playing update
                    // relabels the device and track.
                    String name = shortId == Integer.MAX_VALUE ? getResources().getString(R.string.sample_device) : NetworkDialogs.getNameOf(shortId);
                    mTvDevName.setText(name);
                    mTvMusicName.setText(MusicPlayer.getTracks().get(MusicPlayer.getCurrentIndex()).name);
                    mTvMusicStat.setText(R.string.now_playing);
                }

                @Override
                public void onModeSupported(boolean available) {
                    if (!available) {
                        if (!warned) {
                            warned = true;
                            new AlertDialog.Builder(App.activity).setMessage(R.string.not_support_music_mode)
                                    .setPositiveButton(R.string.confirm, (dialog, which) -> dialog.dismiss())
                                    .show();
                        }
                    }
                }
            };
            MusicPlayer.addStateListener(TAG, musicListener);
        } else {
            mLlMusic.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRelease() {
        super.onRelease();
        RecentStore.listeners.remove(refreshListener);
        // The save runs on TaskScheduler and not on the thread that releases the fragment.
        TaskScheduler.getInstance().post(RecentStore::save);
        CoreData.getInstance().networkEventListeners.removeListener(networkListener);
    }

    // 群组或设备变化事件
    private NetworkDispatcher.NetworkListenerAdapter networkListener = new NetworkDispatcher.NetworkListenerAdapter() {
        @Override
        public void onDeviceChanged(GlobalNetwork network, DeviceTimers.Device device, int addedAt) {
            if (RecentStore.items != null && !RecentStore.items.isEmpty()) {
                // Only devices for which lastOperate.notifyUi returns true redraw their rows.
                if (lastOperate.notifyUi(device.shortId)) {
                    for (int i = 0; i < RecentStore.items.size(); i++) {
                        // Every row whose id equals the device's shortId is redrawn, and each gets
                        // its own captured index.
                        if (RecentStore.items.get(i).getId() == device.shortId) {
                            final int row = i;
                            runOnUi(() -> {
                                if (adapter != null) {
                                    adapter.notifyItemChanged(row);
                                }
                            });
                        }
                    }
                }
            }
        }

        @Override
        public void onGroupChanged(GlobalNetwork network, DeviceTimers.Group group, int addedAt) {
            // A group change triggers the full refresh, so a group that no longer exists is pruned
            // from the list.
            if (group != null) {
                UiUtils.runInBackground(() -> refreshItems());
            }
        }
    };
}
