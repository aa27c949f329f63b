/*
 * Keeps an in-memory list of targets per network id, all guarded by the class lock, with one
 * weight counter shared across networks. add and removeTarget change the current network's list
 * and then tell listeners outside the lock; refresh and recordUse only change entries. Every
 * operation ends by reporting to an optional ActionCallback. Nothing is persisted, so lists and
 * weights start empty in each process.
 */
package com.oe.platform.android.data;

import com.oe.platform.android.callback.ActionCallback;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.entity.Target;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.GlobalNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The targets (devices, groups, scenes, rooms) the pages list for each network, ordered by use:
 * a use raises the target's weight above all others. Listeners hear targets come and go.
 */
public final class TargetRepository {

    public interface TargetListener {
        void onTargetAdded(Target target);

        void onTargetRemoved(Target target);
    }

    private static final Map<UniId, List<Target>> targets = new HashMap<>();
    private static final List<TargetListener> listeners = new ArrayList<>();
    /**
     * Shared by all networks and never persisted, so weights only compare meaningfully within one
     * run.
     */
    private static int topWeight = 0;

    private TargetRepository() {
    }

    /** The targets of the network, most used first. */
    public static synchronized List<Target> getTargets(GlobalNetwork network) {
        // Sorts a copy, so callers can keep or change the returned list without touching the
        // stored one. Uses the given network, while the other methods use
        // AppConfig.currentNetworkId.
        List<Target> list = new ArrayList<>(of(network.getNetId()));
        Collections.sort(list);
        return list;
    }

    public static void add(Target target, ActionCallback callback) {
        boolean added;
        synchronized (TargetRepository.class) {
            List<Target> list = of(AppConfig.currentNetworkId);
            // Duplicates by equals are not added and fire no listener, yet the callback below
            // still reports true.
            added = !list.contains(target) && list.add(target);
        }
        // Listeners run after the lock is released, so they may call back into the repository.
        if (added) {
            for (TargetListener l : new ArrayList<>(listeners)) {
                l.onTargetAdded(target);
            }
        }
        done(callback, true);
    }

    public static void removeTarget(Target target, ActionCallback callback) {
        boolean removed;
        synchronized (TargetRepository.class) {
            removed = of(AppConfig.currentNetworkId).remove(target);
        }
        if (removed) {
            for (TargetListener l : new ArrayList<>(listeners)) {
                l.onTargetRemoved(target);
            }
        }
        done(callback, removed);
    }

    /** Puts the target's new state in place of the one kept, with the same weight and last use. */
    public static synchronized void refresh(Target target, ActionCallback callback) {
        List<Target> list = of(AppConfig.currentNetworkId);
        int i = list.indexOf(target);
        if (i >= 0) {
            // Carries the kept weight and last-use time over, so replacing the object does not
            // move it in the order.
            target.setWeight(list.get(i).getWeight());
            target.setLastOpTs(list.get(i).getLastOpTs());
            list.set(i, target);
        }
        // Reports false when the target was not kept, and in that case nothing is stored.
        done(callback, i >= 0);
    }

    /** Records a use of the target. */
    public static synchronized void recordUse(Target target, ActionCallback callback) {
        List<Target> list = of(AppConfig.currentNetworkId);
        int i = list.indexOf(target);
        Target kept = i >= 0 ? list.get(i) : target;
        // A target not yet kept is added here without telling the listeners.
        if (i < 0) {
            list.add(target);
        }
        // Example: with topWeight 4 the target gets weight 5, ahead of every other target in any
        // network.
        kept.setWeight(++topWeight);
        kept.updateOpTs();
        done(callback, true);
    }

    public static synchronized void addListener(TargetListener listener) {
        listeners.add(listener);
    }

    public static synchronized void removeListener(TargetListener listener) {
        listeners.remove(listener);
    }

    /**
     * Creates and stores an empty list the first time a network is seen, so callers always get a
     * list they can change.
     */
    private static List<Target> of(UniId networkId) {
        List<Target> list = targets.get(networkId);
        if (list == null) {
            list = new ArrayList<>();
            targets.put(networkId, list);
        }
        return list;
    }

    private static void done(ActionCallback callback, boolean success) {
        // A null callback is allowed and skipped.
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
