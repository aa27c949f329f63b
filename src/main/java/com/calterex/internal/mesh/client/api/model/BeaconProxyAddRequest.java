/*
 * Names devices by numDevices and a list of deviceAddresses. Nothing here links numDevices to the
 * list's size: the two are set independently, and either may be null.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class BeaconProxyAddRequest extends CSRModelMessage {
    private Integer numDevices;
    private List<Integer> deviceAddresses;

    public Integer getNumDevices() {
        return numDevices;
    }

    public void setNumDevices(Integer numDevices) {
        this.numDevices = numDevices;
    }

    public List<Integer> getDeviceAddresses() {
        return deviceAddresses;
    }

    public void setDeviceAddresses(List<Integer> deviceAddresses) {
        this.deviceAddresses = deviceAddresses;
    }
}
