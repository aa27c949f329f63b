/*
 * Wraps the entries of a get-action reply; the list sits in a field named setAction, so its
 * accessors are getSetAction and setSetAction.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * A mesh device's reply to one model message: the list of ActionGetActionAck entries.
 */
public class ActionGetActionAckResponse {
    private List<ActionGetActionAck> setAction;

    public List<ActionGetActionAck> getSetAction() {
        return setAction;
    }

    public void setSetAction(List<ActionGetActionAck> setAction) {
        this.setAction = setAction;
    }
}
