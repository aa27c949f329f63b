/*
 * Sets three bearer flags: relay active, enabled and promiscuous. Each is a raw int rather than a
 * boolean, so nothing here limits them to 0 and 1, and any left unset is 0.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class BearerSetStateRequest extends CSRModelMessage {
    private int bearerRelayActive;
    private int bearerEnabled;
    private int bearerPromiscuous;

    public int getBearerRelayActive() {
        return bearerRelayActive;
    }

    public void setBearerRelayActive(int bearerRelayActive) {
        this.bearerRelayActive = bearerRelayActive;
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
}
