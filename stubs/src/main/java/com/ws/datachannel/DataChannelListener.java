package com.ws.datachannel;

import org.json.JSONObject;

/**
 * Stand-in for the listener of the outside push SDK (see {@link DataChannel}).
 */
public interface DataChannelListener {
    void onReadyStateChanged(boolean connected);

    void onMessage(JSONObject message);
}
