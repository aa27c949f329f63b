/*
 * Wraps the LightState entries of one reply; state is null, not empty, until setState is called.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * A mesh device's reply to one model message: the list of LightState entries.
 */
public class LightStateResponse {
    private List<LightState> state;

    public List<LightState> getState() {
        return state;
    }

    public void setState(List<LightState> state) {
        this.state = state;
    }
}
