/*
 * Wraps one open connection handle, fixed at construction, for the tasks that use it.
 */
package com.calterex.internal.mesh_le;

/**
 * Identifies the link a task talks over; {@code handle} is the open connection.
 */
public class ConnectionInfo {
    public final Object handle;

    ConnectionInfo(Object handle) {
        this.handle = handle;
    }
}
