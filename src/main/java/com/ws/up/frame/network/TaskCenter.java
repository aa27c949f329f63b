/*
 * Declares only the empty Callback interface, a type with no methods to implement.
 */
package com.ws.up.frame.network;

/**
 * The task hub GlobalNetworkManager.taskCallback is typed by. The callback overrides nothing and
 * nothing in the app calls a member of it.
 */
public final class TaskCenter {
    public interface Callback {
    }
}
