/*
 * state is a plain String with no fixed set of values in this class, and it is null until set.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * JSON body of the mesh cloud's REST routes.
 */
public class NewDeviceBroadCastStatusResponse {
    private String state;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
