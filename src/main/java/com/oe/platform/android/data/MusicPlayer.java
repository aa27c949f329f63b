/*
 * Keeps one process-wide music player in static state and turns its sound into light colours.
 * loadTracks fills the shared track list, and playAt, togglePlay, next and stop drive a lazily
 * created MediaPlayer over that list. Each start hooks a Visualizer to the player's audio session,
 * and its FFT callbacks go through onSpectrum into colorOf and sendColor, which target the short
 * id given to setDevice. Every transport change is reported to the keyed state listeners through
 * dispatch, and every computed colour goes to the colour listeners.
 */
package com.oe.platform.android.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.provider.MediaStore;
import android.util.Log;

import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.ws.up.frame.network.DeviceTimers.DeviceCatalog;
import com.ws.utils.TaskScheduler;
import com.ws.utils.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Plays the phone's music and makes a light follow it: while a track plays, the sound's loudness
 * and pitch become a colour (by the visual mode) that is sent to the light or group picked with
 * {@link #setDevice}. The microphone mode (MusicService) uses the same colours.
 */
public final class MusicPlayer {

    private static final String TAG = MusicPlayer.class.getSimpleName();

    /**
     * One row of the MediaStore query in loadTracks; path is the file handed to
     * MediaPlayer.setDataSource.
     */
    public static class Track {
        public String name;
        public String artist;
        public String path;
        /** Length in ms. */
        public long duration;
    }

    public interface LoadCallback {
        void onLoaded(List<Track> tracks);
    }

    /** Events of the player; a listener overrides the ones it wants. */
    public abstract static class PlayerStateListener {
        /** Playing started or stopped. */
        public void onStateChanged() {
        }

        public void onTrackChanged(int oldIndex, int newIndex) {
        }

        /** Whether the chosen light can show the music's colours. */
        public void onSupportChanged(boolean supported) {
        }

        public void onStopped() {
        }

        public void onPlaying(int index, int count) {
        }

        /** Whether the chosen light can show the music's colours. */
        public void onModeSupported(boolean supported) {
        }
    }

    public interface ColorChangeListener {
        void onColorChanged(Util.UIColor color);
    }

    /** Play modes: repeat one track, play the list in order, pick at random. */
    public static final int MODE_SINGLE = 0, MODE_LIST = 1, MODE_RANDOM = 2;

    /**
     * The list that currentIndex points into; loadTracks replaces its contents under its own lock,
     * so a load during playback can leave currentIndex pointing at a different track.
     */
    private static final List<Track> tracks = new ArrayList<>();
    /**
     * Keyed so the same key replaces its earlier listener instead of adding a second one, and a
     * LinkedHashMap so events reach listeners in the order they were first added.
     */
    private static final Map<String, PlayerStateListener> stateListeners = new LinkedHashMap<>();
    private static final List<ColorChangeListener> colorListeners = new ArrayList<>();
    private static final Random random = new Random();
    /**
     * The throttle that sendColor drops colours against; a colour refused inside the window is
     * skipped, not queued.
     */
    private static final Util.Throttle sendThrottle = new Util.Throttle(100);

    /**
     * Created on the first playAt and set back to null by stop, so the next playAt builds a new
     * one.
     */
    private static MediaPlayer player;
    private static Visualizer visualizer;
    /**
     * False between reset and a finished prepare, so isPlaying, getProgress, seekTo and togglePlay
     * do not touch a player that is not ready.
     */
    private static boolean prepared = false;
    /**
     * -1 until the first playAt, which togglePlay turns into track 0.
     */
    private static int currentIndex = -1;
    private static int playMode = MODE_LIST;
    /**
     * -1 means no light was chosen; sendColor sends nothing for a negative id.
     */
    private static int shortId = -1;
    private static int devType = -1;
    /** Hue that the normal and dreamy modes drift along. */
    private static double hue = 0;

    private MusicPlayer() {
    }

    //region tracks
    public static List<Track> getTracks() {
        return tracks;
    }

    /** Reads the phone's music in the background; the callback gets the list (or null on failure). */
    public static void loadTracks(LoadCallback callback) {
        // Runs the MediaStore query off the calling thread, so the callback also runs on the
        // scheduler's thread, not the UI thread.
        TaskScheduler.getInstance().execute(() -> {
            List<Track> found = new ArrayList<>();
            ContentResolver resolver = UiUtils.getAppContext().getContentResolver();
            String[] columns = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION};
            // Only rows with IS_MUSIC non-zero, sorted by title; try-with-resources closes the
            // cursor, and a null cursor just ends the loop.
            try (Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Audio.Media.IS_MUSIC + "!=0", null, MediaStore.Audio.Media.TITLE)) {
                // A null cursor yields an empty list, which still clears the tracks and reaches
                // the callback as an empty list, not as null.
                while (c != null && c.moveToNext()) {
                    Track t = new Track();
                    t.name = c.getString(0);
                    t.artist = c.getString(1);
                    t.path = c.getString(2);
                    t.duration = c.getLong(3);
                    found.add(t);
                }
            } catch (RuntimeException e) {
                // On a failed query the old track list is kept as it was.
                Log.e(TAG, "Cannot read the music: " + e);
                callback.onLoaded(null);
                return;
            }
            // Swaps the contents rather than the list object, so callers holding getTracks() see
            // the new tracks.
            synchronized (tracks) {
                tracks.clear();
                tracks.addAll(found);
            }
            // The callback gets the shared list itself, not a copy.
            callback.onLoaded(tracks);
        });
    }
    //endregion

    //region transport
    public static int getCurrentIndex() {
        return currentIndex;
    }

    public static boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    /** Position in the current track, in ms. */
    public static int getProgress() {
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    public static void seekTo(int ms) {
        if (player != null && prepared) {
            player.seekTo(ms);
        }
    }

    public static int getPlayMode() {
        return playMode;
    }

    public static void setPlayMode(int mode) {
        playMode = mode;
    }

    /**
     * Wraps the index, resets the player onto that track's file, prepares it synchronously and
     * starts it, then reattaches the visualizer and tells listeners. IOException from
     * setDataSource or prepare reaches the caller with currentIndex already moved and prepared
     * left false.
     */
    public static void playAt(int index) throws IOException {
        if (tracks.isEmpty()) {
            return;
        }
        int old = currentIndex;
        // floorMod wraps both ways: with 5 tracks, -1 becomes 4 and 5 becomes 0, so previous on
        // the first track plays the last.
        currentIndex = Math.floorMod(index, tracks.size());
        if (player == null) {
            player = new MediaPlayer();
            // Set only once per player; at the end of a track it asks next for step 0 in single
            // mode and 1 otherwise.
            player.setOnCompletionListener(mp -> next(playMode == MODE_SINGLE ? 0 : 1));
        }
        // Cleared before reset so a failed prepare leaves the player marked as not ready.
        prepared = false;
        player.reset();
        player.setDataSource(tracks.get(currentIndex).path);
        player.prepare();
        prepared = true;
        player.start();
        // The visualizer is tied to the audio session, so it is reattached after every start.
        listenToPlayer();
        // A final copy for the lambda; old was taken before currentIndex changed so listeners get
        // both ends of the move.
        int now = currentIndex;
        dispatch(l -> {
            l.onTrackChanged(old, now);
            l.onStateChanged();
            l.onPlaying(now, tracks.size());
        });
    }

    /**
     * Three cases: pause a playing track and stop the colours, resume a prepared paused track, or,
     * with no ready player, start from scratch.
     */
    public static void togglePlay() throws IOException {
        if (isPlaying()) {
            player.pause();
            stopListening();
            dispatch(l -> {
                l.onStateChanged();
                l.onStopped();
            });
        } else if (player != null && prepared) {
            // Resumes from the paused position rather than restarting the track.
            player.start();
            listenToPlayer();
            dispatch(l -> {
                l.onStateChanged();
                l.onPlaying(currentIndex, tracks.size());
            });
        } else {
            // Before any track was picked currentIndex is -1, so playback starts at track 0.
            playAt(Math.max(currentIndex, 0));
        }
    }

    public static void next() {
        next(1);
    }

    public static void previous() {
        next(-1);
    }

    /** Moves by step in list mode (0 repeats the track), to a random track in random mode. */
    private static void next(int step) {
        if (tracks.isEmpty()) {
            return;
        }
        // Random mode ignores step and may pick the current track again; single mode ignores step,
        // so next and previous replay the same track. Example: list mode, index 3, step -1 gives 3
        // + -1 = 2.
        int index = playMode == MODE_RANDOM ? random.nextInt(tracks.size()) : currentIndex + (playMode == MODE_SINGLE ? 0 : step);
        try {
            playAt(index);
        } catch (IOException e) {
            // A track that cannot be opened is only logged; playback does not move on to the one
            // after.
            e.printStackTrace();
        }
    }

    public static void stop() {
        // Nothing happens, and no listener is told, when no player exists.
        if (player != null) {
            stopListening();
            player.release();
            // Released players cannot be reused, so the field is dropped and playAt makes a new
            // one.
            player = null;
            prepared = false;
            dispatch(l -> {
                l.onStateChanged();
                l.onStopped();
            });
        }
    }

    /** The microphone mode takes over the light: the music pauses. */
    public static void onRecordStart() {
        // Pauses only a playing track, through togglePlay, so listeners hear onStopped as for a
        // user pause.
        if (isPlaying()) {
            try {
                togglePlay();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void onRecordStop() {
        // Playback is not resumed here; listeners only get a state change so they can redraw.
        dispatch(PlayerStateListener::onStateChanged);
    }
    //endregion

    //region the light
    /** The light or group (short id) the music's colours go to, and its device type. */
    public static void setDevice(int shortId, int devType) {
        MusicPlayer.shortId = shortId;
        MusicPlayer.devType = devType;
        // Computed once so both events carry the same answer for the new device type.
        boolean supported = isSupported();
        dispatch(l -> {
            l.onSupportChanged(supported);
            l.onModeSupported(supported);
        });
    }

    public static int getTargetShortId() {
        return shortId;
    }

    /** Only colour lights can follow the music. */
    public static boolean isSupported() {
        return DeviceCatalog.LightType.isRgbLight(devType);
    }

    /** The visual mode: 0 normal, 1 rock, 2 colourful, 3 dreamy, 4 one colour. */
    public static int getVisualMode() {
        return UiUtils.getIntPref("music", "visualMode", 0);
    }

    public static void setVisualMode(int mode) {
        UiUtils.putIntPref("music", "visualMode", mode);
    }

    /**
     * The colour for a moment of sound: level is the loudness and pitch the dominant frequency
     * (both 0..1), shown by the visual mode.
     */
    public static Util.UIColor colorOf(double level, double pitch) {
        // Only level is clamped; pitch goes into the hue unchanged in colourful mode.
        level = Math.max(0, Math.min(1, level));
        switch (getVisualMode()) {
            case 1: // rock: the colour jumps on every beat, dark between beats
                // Example: level 0.8 picks a new random hue at full brightness, while level 0.4
                // keeps the last hue at 0.4 / 2 = 0.2.
                if (level > 0.6) {
                    hue = random.nextDouble();
                }
                return new Util.UIColor(hue, 1, level > 0.6 ? 1 : level / 2);
            case 2: // colourful: the pitch picks the colour
                return new Util.UIColor(pitch, 1, level);
            case 3: // dreamy: soft colours that drift slowly
                // The hue field is shared by normal, dreamy and rock modes, so switching mode
                // continues from the last hue. At 0.002 per call a full turn of the colour wheel
                // takes 500 colours; brightness runs 0.3 at silence to 1.0 at full level.
                hue = (hue + 0.002) % 1;
                return new Util.UIColor(hue, 0.5, 0.3 + level * 0.7);
            case 4: // one colour: the theme colour, as bright as the sound
                Util.UIColor theme = new Util.UIColor(ThemeColors.getThemeColor());
                return new Util.UIColor(theme.getHue(), theme.getSaturation(), level);
            default: // normal: the colour drifts, the brightness follows the sound
                // 0.005 per call gives a full turn every 200 colours; the modulo keeps the hue
                // inside 0..1.
                hue = (hue + 0.005) % 1;
                return new Util.UIColor(hue, 1, level);
        }
    }

    /** Sends the colour to the light, at most ten times a second. */
    public static void sendColor(int targetShortId, Util.UIColor color) {
        // A negative id, as before setDevice, means no light, so nothing is sent.
        if (targetShortId >= 0 && sendThrottle.tryPass()) {
            NetworkDialogs.sendColor(targetShortId, color, false, true);
        }
    }

    /**
     * Replaces any earlier visualizer with one bound to the current player session; only FFT data
     * is requested, and onSpectrum turns it into colours.
     */
    private static void listenToPlayer() {
        stopListening();
        try {
            // Needs a non-null player, which playAt and togglePlay have always set up before
            // calling here.
            visualizer = new Visualizer(player.getAudioSessionId());
            // The smallest capture size of the supported range gives the fewest bands to sum per
            // callback.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
            // The arguments after the listener ask for half the maximum capture rate, no waveform
            // and FFT data only.
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
                }

                @Override
                public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
                    onSpectrum(fft);
                }
            }, Visualizer.getMaxCaptureRate() / 2, false, true);
            visualizer.setEnabled(true);
        } catch (RuntimeException e) {
            // When no visualizer can be made the music still plays, just without light colours.
            Log.w(TAG, "No visualizer on this player: " + e);
            visualizer = null;
        }
    }

    /** fft holds the real and imaginary parts of each frequency band, after the DC and Nyquist terms. */
    private static void onSpectrum(byte[] fft) {
        // Sums every band's magnitude for loudness and remembers the strongest band for pitch.
        double total = 0, loudest = 0;
        // Bands start after the two DC and Nyquist bytes: a 128-byte capture gives (128 - 2) / 2 =
        // 63 bands, k = 1..63, read from bytes 2..127.
        int loudestBand = 0, bands = (fft.length - 2) / 2;
        for (int k = 1; k <= bands; k++) {
            // Signed byte parts give magnitudes up to about 181.
            double magnitude = Math.hypot(fft[2 * k], fft[2 * k + 1]);
            total += magnitude;
            if (magnitude > loudest) {
                loudest = magnitude;
                loudestBand = k;
            }
        }
        if (bands > 0) {
            // Average magnitude / 64 is the level, clamped by colorOf: an average of 32 gives 0.5.
            // Pitch is the loudest band's share of the range: band 21 of 63 gives 0.33, and
            // silence keeps band 0, so pitch 0.
            Util.UIColor color = colorOf(total / bands / 64, (double) loudestBand / bands);
            sendColor(shortId, color);
            // Iterates a copy so a listener may add or remove colour listeners from inside its
            // callback.
            for (ColorChangeListener l : new ArrayList<>(colorListeners)) {
                l.onColorChanged(color);
            }
        }
    }

    private static void stopListening() {
        // Disabled then released, so the dropped visualizer delivers no further data and frees its
        // native resources.
        if (visualizer != null) {
            visualizer.setEnabled(false);
            visualizer.release();
            visualizer = null;
        }
    }
    //endregion

    //region listeners
    public static void addStateListener(String key, PlayerStateListener listener) {
        // Guarded by the same lock that dispatch uses to take its snapshot.
        synchronized (stateListeners) {
            stateListeners.put(key, listener);
        }
    }

    public static void removeStateListener(String key) {
        synchronized (stateListeners) {
            stateListeners.remove(key);
        }
    }

    public static void addColorListener(ColorChangeListener listener) {
        colorListeners.add(listener);
    }

    public static void removeColorListener(ColorChangeListener listener) {
        colorListeners.remove(listener);
    }

    private interface Event {
        void send(PlayerStateListener l);
    }

    /**
     * Takes a snapshot under the lock, then calls listeners outside it, so a listener may add or
     * remove state listeners while an event is delivered.
     */
    private static void dispatch(Event event) {
        List<PlayerStateListener> all;
        synchronized (stateListeners) {
            all = new ArrayList<>(stateListeners.values());
        }
        for (PlayerStateListener l : all) {
            event.send(l);
        }
    }
    //endregion
}
