/*
 * Wraps the setActionAck entries of a device reply; the list is null until setSetActionAck runs,
 * so check it before iterating.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * A mesh device's reply to one model message: the list of ActionSetActionAck entries.
 */
public class ActionSetActionAckResponse {
    private List<ActionSetActionAck> setActionAck;

    public List<ActionSetActionAck> getSetActionAck() {
        return setActionAck;
    }

    public void setSetActionAck(List<ActionSetActionAck> setActionAck) {
        this.setActionAck = setActionAck;
    }
}
