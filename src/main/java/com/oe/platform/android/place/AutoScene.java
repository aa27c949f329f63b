/*
 * The owner calls resume and pause with its own lifecycle. resume registers scanCallback with the
 * core dispatcher and starts the scanRound loop on a main-thread handler; pause undoes both and
 * stops the scanner. scanCallback posts every sighting to that handler, so devices and deviceMap
 * are only changed on the main thread. The Adapter draws each Entry and, when add is tapped,
 * submits a NetTrans.TransDeviceAdd to the current network's transQueue, recording progress in the
 * entry's adding and added flags.
 */
package com.oe.platform.android.place;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.data.TargetRepository;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.TintImageView;
import com.peldebex.widget.RoundImageView;
import com.peldebex.widget.SignalView;
import com.ws.up.base.comm.CommNetworkDetectors;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.NetworkCallback;
import com.ws.utils.TaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The list of BLE devices found by scanning, placed in a host page's layout: while resumed it scans
 * in rounds (6 s every 7 s), lists what it finds strongest signal first, and adds a device to the
 * current network when its add button is tapped. The state callback is told SCANNING or IDLE.
 */
public class AutoScene {

    /**
     * The values passed to StateCallback.onStateChanged.
     */
    public static final int IDLE = 0, SCANNING = 1;

    public interface StateCallback {
        void onStateChanged(int state);
    }

    private final BaseFragment host;
    private final StateCallback stateCallback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The rows in display order, re-sorted by signal after every sighting.
     */
    private final List<Entry> devices = new ArrayList<>();
    /**
     * Finds an entry by its devId string, so a device seen again updates its row instead of adding
     * another.
     */
    private final Map<String, Entry> deviceMap = new HashMap<>();
    private final Adapter adapter = new Adapter();
    /**
     * Makes repeated resume or pause calls do nothing, and stops a delayed IDLE from being
     * reported after pause.
     */
    private boolean resumed;

    /**
     * Builds a full-size list with this class's adapter and appends it to root; nothing is scanned
     * until resume.
     */
    public AutoScene(BaseFragment host, LinearLayout root, Bundle args, StateCallback stateCallback) {
        this.host = host;
        this.stateCallback = stateCallback;
        RecyclerView list = new RecyclerView(root.getContext());
        list.setLayoutManager(new LinearLayoutManager(root.getContext()));
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void resume() {
        if (resumed) return;
        resumed = true;
        // The callback is registered before the first round so that round's sightings reach the
        // list.
        CoreData.getInstance().dispatcher.register(scanCallback);
        handler.post(scanRound);
    }

    public void pause() {
        if (!resumed) return;
        resumed = false;
        // Removes the next pending round. An IDLE post already queued may still run, but it checks
        // resumed first.
        handler.removeCallbacks(scanRound);
        CoreData.getInstance().dispatcher.unregister(scanCallback);
        // The scanner is stopped on the TaskScheduler thread, the same way scanRound starts it.
        TaskScheduler.getInstance().execute(() -> CoreData.getInstance().networkManager.scanner.stop());
        stateCallback.onStateChanged(IDLE);
    }

    /** Forgets what was found and starts a new scan round at once. */
    public void refresh() {
        // When paused, the list is only emptied and no scan starts.
        devices.clear();
        deviceMap.clear();
        adapter.notifyDataSetChanged();
        if (resumed) {
            // The pending round is removed first so that only one self-reposting loop runs.
            handler.removeCallbacks(scanRound);
            handler.post(scanRound);
        }
    }

    private final Runnable scanRound = new Runnable() {
        @Override
        public void run() {
            // Timeline of a round: at 0 ms SCANNING is reported and a 6000 ms scan starts, at 6000
            // ms IDLE is reported, and at 7000 ms the next round begins, leaving a 1 s pause.
            stateCallback.onStateChanged(SCANNING);
            TaskScheduler.getInstance().execute(() -> {
                // The scanner is stopped first so each round starts a fresh 6000 ms scan.
                CoreData.getInstance().networkManager.scanner.stop();
                CoreData.getInstance().networkManager.scanner.start(6000);
            });
            handler.postDelayed(() -> {
                if (resumed) stateCallback.onStateChanged(IDLE);
            }, 6000);
            handler.postDelayed(this, 7000);
        }
    };

    private final NetworkCallback scanCallback = new NetworkCallback() {
        @Override
        public synchronized void onItemInit(DeviceTimers.Device dev, CommNetworkDetectors.DeviceLowInfo info) {
            // A non-negative reading counts as the weakest signal.
            if (info.rssi >= 0) info.rssi = -127;
            // The lists are changed only inside this post, on the main thread.
            handler.post(() -> {
                Entry e = deviceMap.get(dev.devId.toString());
                if (e == null) {
                    e = new Entry(dev, info);
                    deviceMap.put(dev.devId.toString(), e);
                    devices.add(e);
                } else {
                    // A device seen again keeps its added and adding flags; only its data and
                    // signal are refreshed.
                    e.device = dev;
                    e.info = info;
                }
                // Strongest signal first. rssi is negative, so -40 sorts before -80.
                Collections.sort(devices, (o1, o2) -> (int) (o2.info.rssi - o1.info.rssi));
                adapter.notifyDataSetChanged();
            });
        }
    };

    /**
     * adding is true while the add transaction runs; added is true after it succeeded.
     */
    private static class Entry {
        DeviceTimers.Device device;
        CommNetworkDetectors.DeviceLowInfo info;
        boolean added, adding;

        Entry(DeviceTimers.Device device, CommNetworkDetectors.DeviceLowInfo info) {
            this.device = device;
            this.info = info;
        }
    }

    private static class Holder extends RecyclerView.ViewHolder {
        RoundImageView icon;
        TintImageView addButton;
        TextView titleView, descView;
        ProgressBar progressBar;
        SignalView signalView;

        Holder(View v) {
            super(v);
            icon = v.findViewById(R.id.icon);
            addButton = v.findViewById(R.id.add);
            titleView = v.findViewById(R.id.title);
            descView = v.findViewById(R.id.desc);
            progressBar = v.findViewById(R.id.progress);
            signalView = v.findViewById(R.id.signal);
        }
    }

    private class Adapter extends RecyclerView.Adapter<Holder> {

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_device, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            Entry entry = devices.get(position);
            DeviceTimers.Device dev = entry.device;
            GlobalNetwork network = CoreData.getInstance().networkManager.getCurrentNetwork();
            // known is also passed to the add transaction.
            DeviceTimers.Device known = network != null ? network.getDeviceOrSelf(dev.devId) : null;
            // A device the network already knows says so, and may still be added again.
            if (known != null && !entry.added) {
                holder.descView.setText(R.string.device_exist_and_add_again);
                holder.descView.setVisibility(View.VISIBLE);
            } else {
                holder.descView.setVisibility(View.GONE);
            }
            host.loadDeviceIcon(dev, holder.icon);
            holder.titleView.setText(dev.name);
            holder.addButton.setVisibility(entry.adding ? View.GONE : View.VISIBLE);
            // An added entry shows the confirm icon and loses its click listener (below), so it
            // cannot be added twice.
            holder.addButton.setImageResource(entry.added ? R.drawable.simplicity_confirm : R.drawable.add);
            holder.addButton.setTintColor(ThemeColors.getThemeColor());
            holder.progressBar.setVisibility(entry.adding ? View.VISIBLE : View.GONE);
            // rssi -127..0 maps to a bar of 0..127.
            holder.signalView.setMax(127);
            holder.signalView.setSignalColor(ThemeColors.getThemeColor());
            // -60 gives a bar of 67; the -127 set for non-negative readings gives 0.
            holder.signalView.setSignal((int) (127 + entry.info.rssi));
            // While adding is true the button is hidden, so a second tap cannot start another
            // transaction.
            holder.addButton.setOnClickListener(entry.added ? null : v -> {
                // Only an admin may add devices.
                if (network == null || !NetworkDialogs.ensureAdmin(true)) return;
                // The spinner is shown before the transaction is submitted.
                entry.adding = true;
                notifyDataSetChanged();
                NetTrans.TransDeviceAdd trans = new NetTrans.TransDeviceAdd(dev, entry.info, known);
                // Code 0 stores a Target built from trans.devConf, with weight 0, in
                // TargetRepository and marks the entry added. Codes 1 and 2 show the timeout and
                // error messages, and any other code shows the failed message.
                trans.setCallback((t, code, msg) -> {
                    int tip;
                    switch (code) {
                        case 0:
                            tip = R.string.add_device_success;
                            Target target = new Target(trans.devConf);
                            target.setWeight(0);
                            TargetRepository.add(target, null);
                            entry.added = true;
                            break;
                        case 1:
                            tip = R.string.add_device_timeout;
                            break;
                        case 2:
                            tip = R.string.add_device_error;
                            break;
                        default:
                            tip = R.string.add_device_failed;
                            break;
                    }
                    // adding is cleared on the main thread, where the list is redrawn.
                    handler.post(() -> {
                        entry.adding = false;
                        notifyDataSetChanged();
                    });
                    UiUtils.showToast(tip, Toast.LENGTH_SHORT);
                });
                network.transQueue.submit(trans);
            });
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }
    }
}
