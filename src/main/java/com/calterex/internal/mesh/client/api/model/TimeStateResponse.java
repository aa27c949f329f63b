/*
 * Gathers the TimeState entries of one reply, one per device, in a list that stays null until set.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * A mesh device's reply to one model message: the list of TimeState entries.
 */
public class TimeStateResponse {
    private List<TimeState> state;

    public List<TimeState> getState() {
        return state;
    }

    public void setState(List<TimeState> state) {
        this.state = state;
    }
}
