/*
 * Holds one actionIDs value from an action status reply; the int stays 0 unless the setter is
 * called.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * One entry of a mesh device's reply (JSON).
 */
public class ActionActionStatus {
    private int actionIDs;

    public int getActionIDs() {
        return actionIDs;
    }

    public void setActionIDs(int actionIDs) {
        this.actionIDs = actionIDs;
    }
}
