/*
 * Wraps ConfigDeviceIdentifier entries under deviceIdentifier; the list is null until set, so
 * check it before iterating.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * A mesh device's reply to one model message: the list of ConfigDeviceIdentifier entries.
 */
public class ConfigDeviceIdentifierResponse {
    private List<ConfigDeviceIdentifier> deviceIdentifier;

    public List<ConfigDeviceIdentifier> getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public void setDeviceIdentifier(List<ConfigDeviceIdentifier> deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }
}
