/*
 * A screen hooks it to a list with setRecyclerView or createScrollListener, so each scroll stop
 * calls update with the visible range; the screen calls stop when leaving. update takes a copy of
 * the device targets into visible and reschedules pollOnce on the TaskScheduler worker every 5000
 * ms. pollOnce copies that list under its lock and calls refreshAndGetInfo(false, false) on each
 * target the current network knows. running gates refresh and also any poll already queued when
 * stop is called.
 */
package com.oe.platform.android.status;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.oe.platform.android.entity.Target;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.utils.TaskScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the connection state of the targets on screen fresh: the device rows a list shows
 * (positions first..last of its items) are polled every few seconds until stop(). Items that are
 * not device targets (headers, groups, scenes) are skipped.
 */
public class ConnStatusUpdater {

    private static final long PERIOD = 5000;

    private final List<Target> visible = new ArrayList<>();
    private final Runnable poll = this::pollOnce;
    private volatile boolean running;

    /** Takes the items at positions first..last as the ones on screen and (re)starts polling. */
    public void update(List<?> items, int first, int last) {
        synchronized (visible) {
            visible.clear();
            // A first position of -1 (no rows shown) just empties the list. With first 2 and last
            // 5 over 4 items, positions 2 and 3 are taken.
            if (items != null && first >= 0) {
                for (int i = first; i <= last && i < items.size(); i++) {
                    Object o = items.get(i);
                    if (o instanceof Target && ((Target) o).isDevice())
                        visible.add((Target) o);
                }
            }
        }
        // The old schedule is cancelled first so only one periodic poll runs, and the new one
        // polls at once (delay 0).
        TaskScheduler.worker().cancel(poll);
        running = true;
        TaskScheduler.worker().schedule(poll, 0, PERIOD);
    }

    /** Polls the targets on screen once more now, if polling is running. */
    public void refresh() {
        if (running)
            TaskScheduler.worker().execute(poll);
    }

    public void stop() {
        running = false;
        TaskScheduler.worker().cancel(poll);
    }

    private void pollOnce() {
        if (!running) return;
        GlobalNetwork network = CoreData.getInstance().getNetwork();
        if (network == null) return;
        List<Target> targets;
        synchronized (visible) {
            // Works on a copy so device calls run without holding the lock while update replaces
            // the list.
            targets = new ArrayList<>(visible);
        }
        for (Target t : targets) {
            // A target the network does not know is skipped.
            BaseDevice device = network.getDeviceActorById(t.uniId());
            if (device != null)
                device.refreshAndGetInfo(false, false);
        }
    }

    /** A listener that, when the list comes to rest, hands the visible positions of items to updater. */
    public static RecyclerView.OnScrollListener createScrollListener(RecyclerView rv, final List<?> items,
                                                                     final ConnStatusUpdater updater) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Only a scroll that has come to rest updates the range; positions are read only
                // from a LinearLayoutManager or a subclass of it.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return;
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                if (lm instanceof LinearLayoutManager) {
                    LinearLayoutManager llm = (LinearLayoutManager) lm;
                    updater.update(items, llm.findFirstVisibleItemPosition(), llm.findLastVisibleItemPosition());
                }
            }
        };
    }

    /** Same as createScrollListener, and adds the listener to rv. */
    public static RecyclerView.OnScrollListener setRecyclerView(RecyclerView rv, List<?> items,
                                                                ConnStatusUpdater updater) {
        RecyclerView.OnScrollListener listener = createScrollListener(rv, items, updater);
        rv.addOnScrollListener(listener);
        return listener;
    }
}
