/*
 * Carries model and groupIndex as GroupGetModelGroupidRequest does, plus instance and groupId; it
 * extends CSRModelMessage directly, not that class.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class GroupSetModelGroupidRequest extends CSRModelMessage {
    private int model;
    private int groupIndex;
    /**
     * GroupModelGroupid replies have no instance field, so this value can't be checked afterwards
     * by reading the group back.
     */
    private int instance;
    private int groupId;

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

    public int getInstance() {
        return instance;
    }

    public void setInstance(int instance) {
        this.instance = instance;
    }

    public int getGroupId() {
        return groupId;
    }

    /**
     * An unset groupId goes into the request as 0, like every other int field here.
     */
    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }
}
