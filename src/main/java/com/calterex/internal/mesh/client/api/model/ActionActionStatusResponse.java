/*
 * Wraps the actionStatus entries of a device reply; the list is null until setActionStatus runs,
 * so check it before iterating.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * A mesh device's reply to one model message: the list of ActionActionStatus entries.
 */
public class ActionActionStatusResponse {
    private List<ActionActionStatus> actionStatus;

    public List<ActionActionStatus> getActionStatus() {
        return actionStatus;
    }

    public void setActionStatus(List<ActionActionStatus> actionStatus) {
        this.actionStatus = actionStatus;
    }
}
