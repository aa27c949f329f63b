/*
 * Wraps BeaconProxyDevices entries under devices. Each entry has its own devices field, a list of
 * Integer addresses, so the same name appears at two levels.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * A mesh device's reply to one model message: the list of BeaconProxyDevices entries.
 */
public class BeaconProxyDevicesResponse {
    private List<BeaconProxyDevices> devices;

    public List<BeaconProxyDevices> getDevices() {
        return devices;
    }

    public void setDevices(List<BeaconProxyDevices> devices) {
        this.devices = devices;
    }
}
