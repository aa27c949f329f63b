/*
 * Wraps the GroupModelGroupid entries of one reply; modelGroupid is null, not an empty list, until
 * setModelGroupid is called.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * A mesh device's reply to one model message: the list of GroupModelGroupid entries.
 */
public class GroupModelGroupidResponse {
    private List<GroupModelGroupid> modelGroupid;

    public List<GroupModelGroupid> getModelGroupid() {
        return modelGroupid;
    }

    public void setModelGroupid(List<GroupModelGroupid> modelGroupid) {
        this.modelGroupid = modelGroupid;
    }
}
