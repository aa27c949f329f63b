/*
 * Wraps the GroupNumberOfModelGroupids entries of one reply, one per deviceId and model; the list
 * is null, not empty, until setNumberOfModelGroupids is called.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * A mesh device's reply to one model message: the list of GroupNumberOfModelGroupids entries.
 */
public class GroupNumberOfModelGroupidsResponse {
    private List<GroupNumberOfModelGroupids> numberOfModelGroupids;

    public List<GroupNumberOfModelGroupids> getNumberOfModelGroupids() {
        return numberOfModelGroupids;
    }

    public void setNumberOfModelGroupids(List<GroupNumberOfModelGroupids> numberOfModelGroupids) {
        this.numberOfModelGroupids = numberOfModelGroupids;
    }
}
