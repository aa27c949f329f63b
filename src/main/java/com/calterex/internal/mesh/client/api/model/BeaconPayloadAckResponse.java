/*
 * Wraps the BeaconPayloadAck entries of one reply under payloadAck; the list is null until set, so
 * check it before iterating.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * A mesh device's reply to one model message: the list of BeaconPayloadAck entries.
 */
public class BeaconPayloadAckResponse {
    private List<BeaconPayloadAck> payloadAck;

    public List<BeaconPayloadAck> getPayloadAck() {
        return payloadAck;
    }

    public void setPayloadAck(List<BeaconPayloadAck> payloadAck) {
        this.payloadAck = payloadAck;
    }
}
