/*
 * Pairs a deviceId with a deviceHash list on top of CSRModelMessage's fields.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class ConfigSetDeviceIdentifierRequest extends CSRModelMessage {
    /**
     * Primitive, so an id that was never set reads as 0.
     */
    private int deviceId;
    /**
     * Null until set; the setter keeps the caller's list object itself, so later changes to that
     * list show here.
     */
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
