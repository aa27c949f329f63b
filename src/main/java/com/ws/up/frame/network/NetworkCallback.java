package com.ws.up.frame.network;

/**
 * The name the screens import for {@link NetworkDispatcher.NetworkCallback}.
 */
public class NetworkCallback extends NetworkDispatcher.NetworkCallback {
}
