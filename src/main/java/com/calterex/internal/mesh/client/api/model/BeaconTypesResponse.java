/*
 * Wraps BeaconTypes entries under types; the list is null until set, and each entry's beaconType
 * is a raw int.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * A mesh device's reply to one model message: the list of BeaconTypes entries.
 */
public class BeaconTypesResponse {
    private List<BeaconTypes> types;

    public List<BeaconTypes> getTypes() {
        return types;
    }

    public void setTypes(List<BeaconTypes> types) {
        this.types = types;
    }
}
