/*
 * Holds a device's SensorTypes entries; the accessors store and return the same list reference,
 * which stays null until set.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * A mesh device's reply to one model message: the list of SensorTypes entries.
 */
public class SensorTypesResponse {
    private List<SensorTypes> types;

    public List<SensorTypes> getTypes() {
        return types;
    }

    public void setTypes(List<SensorTypes> types) {
        this.types = types;
    }
}
