/*
 * Wraps the SensorValueData entries of one reply in a single list field, which stays null until
 * set.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * A mesh device's reply to one model message: the list of SensorValueData entries.
 */
public class SensorValueResponse {
    private List<SensorValueData> value;

    public List<SensorValueData> getValue() {
        return value;
    }

    public void setValue(List<SensorValueData> value) {
        this.value = value;
    }
}
