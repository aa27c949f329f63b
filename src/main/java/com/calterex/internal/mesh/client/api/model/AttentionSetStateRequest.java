/*
 * Carries an attract-attention flag and an int duration. As a CSRModelMessage subclass, its model
 * and message names follow from this class's simple name.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class AttentionSetStateRequest extends CSRModelMessage {
    /**
     * A separate type from AttentionState's enum; convert between the two by name().
     */
    public enum AttractAttentionEnum {
        True, False
    }

    private AttractAttentionEnum attractAttention;
    private int duration;

    public AttractAttentionEnum getAttractAttention() {
        return attractAttention;
    }

    public void setAttractAttention(AttractAttentionEnum attractAttention) {
        this.attractAttention = attractAttention;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
