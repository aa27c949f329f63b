package com.ws.up.frame.network;

/**
 * The name the screens import for {@link NetworkDispatcher.NetworkListenerAdapter}.
 */
public class NetworkListenerAdapter extends NetworkDispatcher.NetworkListenerAdapter {
}
