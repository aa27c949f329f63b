/*
 * Holds the recent list in public static fields, read from and written to one string per network
 * in preferences, one RecentItem per line. load rebuilds the list and topWeight for the current
 * network; add and deleteItem change it and call save, which writes the whole list and notifies
 * listeners. Order comes from sorting with RecentItem's own comparison.
 */
package com.oe.platform.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.entity.RecentItem;
import com.oe.platform.android.util.UiUtils;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The devices and groups used lately in the current network, most used first. Each use raises
 * the item's weight above all others; the list is kept per network in the preferences file
 * "recent".
 */
public final class RecentStore {

    public interface OnChangeListener {
        void onChanged();
    }

    public static final List<RecentItem> items = new ArrayList<>();
    public static final List<OnChangeListener> listeners = new ArrayList<>();
    /** The highest weight given so far. */
    public static int topWeight = 0;

    private RecentStore() {
    }

    /** Reads the list of the current network. */
    public static void load() {
        // Starts from empty so a network switch drops the other network's items.
        items.clear();
        topWeight = 0;
        String saved = prefs().getString(key(), "");
        // Lines that RecentItem.fromString rejects with null, such as unreadable ones, are
        // skipped.
        for (String line : saved.split("\n")) {
            RecentItem item = RecentItem.fromString(line);
            if (item != null) {
                items.add(item);
                // Restores the highest saved weight so the next add still outranks everything
                // loaded.
                topWeight = Math.max(topWeight, item.getWeight());
            }
        }
        Collections.sort(items);
        notifyChanged();
    }

    public static void clear() {
        items.clear();
        topWeight = 0;
        save();
    }

    /** Records a use of the device or group with this short id. */
    public static void add(int shortId) {
        // Looks up a probe with weight 0 and type 0, so the match depends on how RecentItem.equals
        // compares.
        int i = items.indexOf(new RecentItem(shortId, 0, 0));
        RecentItem item;
        if (i >= 0) {
            item = items.get(i);
            item.updateLastOpTs();
        } else {
            GlobalNetwork network = CoreData.getInstance().networks.getCurrent();
            // With no current network the item is recorded as a device.
            boolean group = network != null && network.findGroup(shortId) != null;
            item = new RecentItem(shortId, 0, group ? RecentItem.TYPE_GROUP : RecentItem.TYPE_DEVICE);
            items.add(item);
        }
        // Example: with topWeight 7 the used item gets weight 8, and the sort then moves it ahead
        // of all others.
        item.setWeight(++topWeight);
        Collections.sort(items);
        save();
    }

    public static void deleteItem(int shortId) {
        if (items.remove(new RecentItem(shortId, 0, 0))) {
            save();
        }
    }

    /** A stable id for the item at pos (for list adapters). */
    public static long idAt(int pos, long def) {
        // A position past the end returns def rather than throwing.
        return pos < items.size() ? items.get(pos).longHashCode(def) : def;
    }

    public static void save() {
        StringBuilder sb = new StringBuilder();
        for (RecentItem item : items) {
            sb.append(item).append('\n');
        }
        // The key is the current network id at save time, so items must belong to the network that
        // load read.
        prefs().edit().putString(key(), sb.toString()).apply();
        notifyChanged();
    }

    private static void notifyChanged() {
        for (OnChangeListener l : new ArrayList<>(listeners)) {
            l.onChanged();
        }
    }

    private static String key() {
        return String.valueOf(AppConfig.currentNetworkId);
    }

    private static SharedPreferences prefs() {
        return UiUtils.getAppContext().getSharedPreferences("recent", Context.MODE_PRIVATE);
    }
}
