/*
 * Reports the groupId that one device holds at a given model and groupIndex.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * One entry of a mesh device's reply (JSON).
 */
public class GroupModelGroupid {
    /**
     * Each entry carries its own deviceId, so the entries of one reply list can be told apart by
     * device.
     */
    private int deviceId;
    private int model;
    /**
     * groupIndex and groupId are separate ints; GroupGetModelGroupidRequest sends only groupIndex,
     * so match replies on model and groupIndex, not on groupId.
     */
    private int groupIndex;
    private int groupId;

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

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

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }
}
