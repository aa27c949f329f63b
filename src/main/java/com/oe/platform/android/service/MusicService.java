/*
 * start spawns a thread that runs listen, and stop clears running and interrupts that thread. Both
 * notify listeners, and each does nothing when the service is already in that state. listen
 * samples the microphone at 8000 Hz, mono, 16-bit, and turns each block of 800 samples into a
 * colour with MusicPlayer.colorOf. It sends that colour to shortId with MusicPlayer.sendColor and
 * reports it to listeners. shortId is read for every block, so setTarget takes effect from the
 * next block.
 */
package com.oe.platform.android.service;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.oe.platform.android.data.MusicPlayer;
import com.ws.utils.CallbackHolder;
import com.ws.utils.Util;

/**
 * The microphone mode of music lighting: while it runs, what the microphone hears becomes the
 * colour of the target light (the colours of MusicPlayer's visual mode).
 */
public final class MusicService {

    private static final String TAG = MusicService.class.getSimpleName();
    private static final int RATE = 8000;

    public interface ServiceListener {
        void onStarted();

        void onStopped();

        void onColorChanged(Util.UIColor color);
    }

    private static MusicService instance;

    public final CallbackHolder<ServiceListener> listeners = new CallbackHolder<>();

    private volatile boolean running = false;
    /**
     * Stays -1 until setTarget is called.
     */
    private int shortId = -1;
    private volatile Thread thread;

    private MusicService() {
    }

    public static synchronized MusicService getInstance() {
        if (instance == null) {
            instance = new MusicService();
        }
        return instance;
    }

    /** Stops the microphone and drops the instance. */
    public static synchronized void release() {
        if (instance != null) {
            instance.stop();
            instance = null;
        }
    }

    public void setTarget(int shortId, int devType) {
        this.shortId = shortId;
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(this::listen, TAG);
        thread.start();
        listeners.dispatch(ServiceListener::onStarted);
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        // Once running is false, the loop in listen ends after its current read and releases the
        // recorder.
        thread.interrupt();
        listeners.dispatch(ServiceListener::onStopped);
    }

    /** Reads the microphone; each tenth of a second's loudness and pitch (zero crossings) make a colour. */
    private void listen() {
        // The recorder's buffer is at least one 800-sample block.
        int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), RATE / 10);
        AudioRecord recorder;
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            recorder.startRecording();
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot record: " + e);
            // stop is called on the listen thread, so listeners get onStopped right after the
            // onStarted sent by start.
            stop();
            return;
        }
        short[] buffer = new short[RATE / 10];
        // After stop followed by start, the old loop sees another thread in thread and ends, so
        // only the newest thread keeps recording.
        while (running && thread == Thread.currentThread()) {
            int n = recorder.read(buffer, 0, buffer.length);
            if (n <= 0) {
                continue;
            }
            double sum = 0;
            int crossings = 0;
            for (int i = 0; i < n; i++) {
                sum += (double) buffer[i] * buffer[i];
                if (i > 0 && (buffer[i - 1] < 0) != (buffer[i] < 0)) {
                    crossings++;
                }
            }
            // Loudness is the RMS over 8192, and pitch is crossings per sample. An RMS of 4096
            // gives 0.5, and 80 crossings in 800 samples give 0.1.
            Util.UIColor color = MusicPlayer.colorOf(Math.sqrt(sum / n) / 8192, (double) crossings / n);
            MusicPlayer.sendColor(shortId, color);
            listeners.dispatch(l -> l.onColorChanged(color));
        }
        recorder.stop();
        recorder.release();
    }
}
