/*
 * Pairs a deviceId with a deviceHash held as a list of Integers; the list is null when absent, and
 * its length is not checked here.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * One entry of a mesh device's reply (JSON).
 */
public class ConfigDeviceIdentifier {
    private int deviceId;
    private List<Integer> deviceHash;

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public List<Integer> getDeviceHash() {
        return deviceHash;
    }

    public void setDeviceHash(List<Integer> deviceHash) {
        this.deviceHash = deviceHash;
    }
}
