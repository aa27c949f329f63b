/*
 * Wraps the AttentionState entries of one reply; state is null until set, so check it before
 * iterating.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * A mesh device's reply to one model message: the list of AttentionState entries.
 */
public class AttentionStateResponse {
    private List<AttentionState> state;

    public List<AttentionState> getState() {
        return state;
    }

    public void setState(List<AttentionState> state) {
        this.state = state;
    }
}
