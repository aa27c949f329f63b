/*
 * Carries just one level int on top of CSRModelMessage; unset, it is 0.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class LightSetLevelRequest extends CSRModelMessage {
    private int level;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
