/*
 * Extends CSRModelMessage with a level and a duration, both ints that default to 0.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class LightSetWhiteRequest extends CSRModelMessage {
    private int level;
    /**
     * Named plainly duration here, while the sibling requests use tempDuration and colorDuration.
     */
    private int duration;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
