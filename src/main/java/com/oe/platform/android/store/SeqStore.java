/*
 * Rooms are read with getSeq and written with save, each by a preference key in the store's file.
 * save numbers the rooms by their place in the list, so three rooms saved in order get 0, 1 and 2.
 */
package com.oe.platform.android.store;

import com.oe.platform.android.styles.sim.SimRoomFragment;
import com.oe.platform.android.util.UiUtils;
import com.ws.up.frame.UniId;

import java.util.List;

/**
 * The display order the user gave a list of rooms, kept on the phone in the preferences file
 * named by the store: one position per network and room, 0 for rooms never saved.
 */
public class SeqStore {

    private final String file;

    public SeqStore(String file) {
        this.file = file;
    }

    private static String key(UniId networkId, UniId id) {
        // The key joins both ids' string forms, so the same room id in two networks keeps two
        // separate positions.
        return networkId + "/" + id;
    }

    public int getSeq(UniId networkId, UniId id) {
        return UiUtils.getIntPref(file, key(networkId, id), 0);
    }

    /** Saves each item's position in items as its sequence. */
    public void save(List<SimRoomFragment.SeqItem> items) {
        for (int i = 0; i < items.size(); i++) {
            SimRoomFragment.SeqItem item = items.get(i);
            UiUtils.putIntPref(file, key(item.room.networkId, item.room.tagId), i);
        }
    }
}
