/*
 * Request body of the get message, carrying the actionId to fetch; the int stays 0 unless it is
 * set.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class ActionGetRequest extends CSRModelMessage {
    private int actionId;

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }
}
