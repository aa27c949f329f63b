/*
 * Wraps the BatteryState entries of one reply in a list that is null until set.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * A mesh device's reply to one model message: the list of BatteryState entries.
 */
public class BatteryStateResponse {
    private List<BatteryState> state;

    public List<BatteryState> getState() {
        return state;
    }

    public void setState(List<BatteryState> state) {
        this.state = state;
    }
}
