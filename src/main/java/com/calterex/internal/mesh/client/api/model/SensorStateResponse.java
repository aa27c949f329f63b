/*
 * Wraps the SensorState entries of one reply; state is null, not an empty list, until setState is
 * called.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * A mesh device's reply to one model message: the list of SensorState entries.
 */
public class SensorStateResponse {
    private List<SensorState> state;

    public List<SensorState> getState() {
        return state;
    }

    public void setState(List<SensorState> state) {
        this.state = state;
    }
}
