/*
 * Wraps the deleteAck entries of a device reply; the list is null until setDeleteAck runs.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * A mesh device's reply to one model message: the list of ActionDeleteAck entries.
 */
public class ActionDeleteAckResponse {
    private List<ActionDeleteAck> deleteAck;

    public List<ActionDeleteAck> getDeleteAck() {
        return deleteAck;
    }

    public void setDeleteAck(List<ActionDeleteAck> deleteAck) {
        this.deleteAck = deleteAck;
    }
}
