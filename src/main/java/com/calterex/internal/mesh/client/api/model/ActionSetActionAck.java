/*
 * Holds the actionId of one set-action acknowledgement; it stays 0 unless the setter runs.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * One entry of a mesh device's reply (JSON).
 */
public class ActionSetActionAck {
    private int actionId;

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }
}
