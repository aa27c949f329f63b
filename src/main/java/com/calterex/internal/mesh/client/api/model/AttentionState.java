/*
 * Reports one device's attract-attention flag by deviceId. The flag is a nullable enum, while
 * deviceId defaults to 0.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * One entry of a mesh device's reply (JSON).
 */
public class AttentionState {
    /**
     * Matches AttentionSetStateRequest's enum by constant name only; the two are distinct types.
     */
    public enum AttractAttentionEnum {
        True, False
    }

    private int deviceId;
    private AttractAttentionEnum attractAttention;

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public AttractAttentionEnum getAttractAttention() {
        return attractAttention;
    }

    public void setAttractAttention(AttractAttentionEnum attractAttention) {
        this.attractAttention = attractAttention;
    }
}
