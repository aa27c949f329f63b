/*
 * Wraps the ActuatorTypes entries of a types reply; the list is null until setTypes runs.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * A mesh device's reply to one model message: the list of ActuatorTypes entries.
 */
public class ActuatorTypesResponse {
    private List<ActuatorTypes> types;

    public List<ActuatorTypes> getTypes() {
        return types;
    }

    public void setTypes(List<ActuatorTypes> types) {
        this.types = types;
    }
}
