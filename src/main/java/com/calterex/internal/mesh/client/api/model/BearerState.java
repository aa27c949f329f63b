/*
 * Reports one device's bearer flags by deviceId: the same three ints that BearerSetStateRequest
 * sets, declared in a different order. Each flag is an int with no 0-or-1 limit here. A missing
 * value reads 0, so an absent flag and a cleared flag look the same.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * One entry of a mesh device's reply (JSON).
 */
public class BearerState {
    private int deviceId;
    private int bearerEnabled;
    private int bearerPromiscuous;
    private int bearerRelayActive;

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getBearerEnabled() {
        return bearerEnabled;
    }

    public void setBearerEnabled(int bearerEnabled) {
        this.bearerEnabled = bearerEnabled;
    }

    public int getBearerPromiscuous() {
        return bearerPromiscuous;
    }

    public void setBearerPromiscuous(int bearerPromiscuous) {
        this.bearerPromiscuous = bearerPromiscuous;
    }

    public int getBearerRelayActive() {
        return bearerRelayActive;
    }

    public void setBearerRelayActive(int bearerRelayActive) {
        this.bearerRelayActive = bearerRelayActive;
    }
}
