/*
 * Request body carrying the actionIDs of the delete message; the int stays 0 unless setActionIDs
 * is called.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class ActionDeleteRequest extends CSRModelMessage {
    private int actionIDs;

    public int getActionIDs() {
        return actionIDs;
    }

    public void setActionIDs(int actionIDs) {
        this.actionIDs = actionIDs;
    }
}
