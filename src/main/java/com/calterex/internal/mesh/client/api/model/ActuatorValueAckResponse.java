/*
 * Wraps the ActuatorValueAck entries of a device reply; the list is null until setValueAck runs.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * A mesh device's reply to one model message: the list of ActuatorValueAck entries.
 */
public class ActuatorValueAckResponse {
    private List<ActuatorValueAck> valueAck;

    public List<ActuatorValueAck> getValueAck() {
        return valueAck;
    }

    public void setValueAck(List<ActuatorValueAck> valueAck) {
        this.valueAck = valueAck;
    }
}
