/*
 * Extends CSRModelMessage with the one value a time set-state message carries, an integer interval
 * that defaults to 0.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class TimeSetStateRequest extends CSRModelMessage {
    private int interval;

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }
}
