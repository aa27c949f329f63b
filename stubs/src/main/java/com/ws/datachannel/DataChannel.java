package com.ws.datachannel;

import android.content.Context;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Stand-in for the outside push SDK behind com.ws.datachannel, which no registry serves. It runs
 * in process: init() makes the channel ready, the bound token, user and subscribed topics are
 * kept, and {@link #deliver(JSONObject)} hands a pushed message to the listener as the SDK does
 * when the server pushes one, e.g. {"uri":"/sync/networks/&lt;id&gt;/all","method":"PUT"}. The sync
 * server stand-in (standin.SyncServer) pushes through it in process: a join request to the owner
 * (PUT /share/networks/&lt;id&gt;/requests/&lt;request id&gt;), and the owner's yes to the joiner (PUT /share/networks/&lt;id&gt;).
 */
public class DataChannel {
    private static final DataChannel instance = new DataChannel();

    private DataChannelListener listener;
    private boolean ready = false;
    private String appId;
    private String token;
    private String user;
    private final Set<String> topics = new LinkedHashSet<>();

    public static DataChannel getInstance() {
        return instance;
    }

    public synchronized void init(String appId, String appKey, Context context) {
        this.appId = appId;
        if (!ready) {
            ready = true;
            if (listener != null) listener.onReadyStateChanged(true);
        }
    }

    public synchronized void setListener(DataChannelListener listener) {
        this.listener = listener;
    }

    public synchronized void bindToken(String token) {
        this.token = token;
    }

    public synchronized void unbindToken() {
        token = null;
    }

    public synchronized void bindUser(String user) {
        this.user = user;
    }

    public synchronized void unbindUser() {
        user = null;
    }

    public synchronized void subscribe(String[] topics) {
        this.topics.addAll(Arrays.asList(topics));
    }

    public synchronized void unsubscribe(String[] topics) {
        this.topics.removeAll(Arrays.asList(topics));
    }

    /** Hands a pushed message to the listener; false while the channel is not ready or has no listener. */
    public synchronized boolean deliver(JSONObject message) {
        if (!ready || listener == null) return false;
        listener.onMessage(message);
        return true;
    }
}
