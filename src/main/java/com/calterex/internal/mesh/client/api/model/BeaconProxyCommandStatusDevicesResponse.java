/*
 * Returns a bare list of integer device addresses. It is not a CSRModelMessage, and the list is
 * null until set.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * JSON body of the mesh cloud's REST routes.
 */
public class BeaconProxyCommandStatusDevicesResponse {
    private List<Integer> deviceAddresses;

    public List<Integer> getDeviceAddresses() {
        return deviceAddresses;
    }

    public void setDeviceAddresses(List<Integer> deviceAddresses) {
        this.deviceAddresses = deviceAddresses;
    }
}
