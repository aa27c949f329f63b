/*
 * Reports how many group entries one device has for one model, keyed by deviceId and model.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * One entry of a mesh device's reply (JSON).
 */
public class GroupNumberOfModelGroupids {
    private int deviceId;
    private int model;
    /**
     * Defaults to 0, so an entry whose numGroups was never set looks like a model with no groups.
     */
    private int numGroups;

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public int getNumGroups() {
        return numGroups;
    }

    public void setNumGroups(int numGroups) {
        this.numGroups = numGroups;
    }
}
