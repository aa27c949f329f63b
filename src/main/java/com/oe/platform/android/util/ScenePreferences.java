/*
 * Reads and saves a scene's icon index in a private preferences file, keyed by user, place and
 * scene.
 */
package com.oe.platform.android.util;

import android.content.Context;

import com.ws.up.frame.UniId;

/**
 * The icon the user picked for a scene (an index into the scene icons), kept on the phone per
 * user, place and scene (preferences "scene_icons").
 */
public final class ScenePreferences {

    private static final String PREFS = "scene_icons";

    private ScenePreferences() {
    }

    private static String key(String userName, Object placeKey, UniId sceneId) {
        // Same key shape as CoverStore, but a separate file keeps the two apart.
        return userName + "/" + placeKey + "/" + sceneId;
    }

    /** The saved index, or -1 when none was picked. */
    public static int getIconIndex(Context context, String userName, Object placeKey, UniId sceneId) {
        // Callers must treat -1 as no choice before indexing the scene icons.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(key(userName, placeKey, sceneId), -1);
    }

    public static void saveIconIndex(Context context, String userName, Object placeKey, UniId sceneId, int index) {
        // apply writes in the background, and getIconIndex sees the value at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(key(userName, placeKey, sceneId), index).apply();
    }
}
