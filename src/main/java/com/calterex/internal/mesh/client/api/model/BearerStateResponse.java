/*
 * Wraps BearerState entries under state; the list is null until set.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * A mesh device's reply to one model message: the list of BearerState entries.
 */
public class BearerStateResponse {
    private List<BearerState> state;

    public List<BearerState> getState() {
        return state;
    }

    public void setState(List<BearerState> state) {
        this.state = state;
    }
}
