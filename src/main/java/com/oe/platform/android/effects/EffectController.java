/*
 * Stops both phone-driven light effects in one call: MusicPlayer.stop releases the player and its
 * visualizer and tells its listeners, and MusicService.release is called for the microphone mode.
 */
package com.oe.platform.android.effects;

import com.oe.platform.android.data.MusicPlayer;
import com.oe.platform.android.service.MusicService;

/**
 * The light effects the phone itself drives: the music player's and the microphone's lighting.
 * Turning a light off stops them, so they do not switch it on again.
 */
public final class EffectController {
    private EffectController() {
    }

    public static void stopAll() {
        MusicPlayer.stop();
        MusicService.release();
    }
}
