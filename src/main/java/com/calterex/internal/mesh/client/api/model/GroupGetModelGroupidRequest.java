/*
 * Picks one model and one groupIndex on top of CSRModelMessage's fields; GroupModelGroupid entries
 * carry the same two fields back, together with a groupId.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class GroupGetModelGroupidRequest extends CSRModelMessage {
    private int model;
    private int groupIndex;

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }
}
