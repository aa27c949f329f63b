/*
 * Wraps BeaconSetPayload entries under setPayload, which is why the setter is named setSetPayload;
 * the list is null until set.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * A mesh device's reply to one model message: the list of BeaconSetPayload entries.
 */
public class BeaconSetPayloadResponse {
    private List<BeaconSetPayload> setPayload;

    public List<BeaconSetPayload> getSetPayload() {
        return setPayload;
    }

    public void setSetPayload(List<BeaconSetPayload> setPayload) {
        this.setPayload = setPayload;
    }
}
