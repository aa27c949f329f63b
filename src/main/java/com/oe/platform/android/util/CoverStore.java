/*
 * Saves, reads and deletes a room's cover path in a private preferences file, under a key built
 * from user, place and room.
 */
package com.oe.platform.android.util;

import android.content.Context;

import com.ws.up.frame.UniId;

/**
 * The cover picture (a file path) the user chose for a room, kept on the phone per user, place and
 * room (preferences "room_covers").
 */
public final class CoverStore {

    private static final String PREFS = "room_covers";

    private CoverStore() {
    }

    private static String key(String userName, Object placeKey, UniId roomId) {
        // Both ids go in through toString, so user "a" and place 3 give "a/3/" followed by the
        // room id's text; a null part becomes "null".
        return userName + "/" + placeKey + "/" + roomId;
    }

    public static void saveCover(Context context, String userName, Object placeKey, UniId roomId, String path) {
        // apply writes to disk in the background, and getCover sees the new value at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key(userName, placeKey, roomId), path).apply();
    }

    /** The saved path, or null when the room has its default cover. */
    public static String getCover(Context context, String userName, Object placeKey, UniId roomId) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key(userName, placeKey, roomId), null);
    }

    public static void deleteCover(Context context, String userName, Object placeKey, UniId roomId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(key(userName, placeKey, roomId)).apply();
    }
}
