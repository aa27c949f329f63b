/*
 * Extends CSRModelMessage with a colorTemperature and a tempDuration, both plain ints without
 * range checks.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class LightSetColorTempRequest extends CSRModelMessage {
    private int colorTemperature;
    /**
     * Defaults to 0 when unset; LightState reports colorTemperature under the same name but has no
     * duration field.
     */
    private int tempDuration;

    public int getColorTemperature() {
        return colorTemperature;
    }

    public void setColorTemperature(int colorTemperature) {
        this.colorTemperature = colorTemperature;
    }

    public int getTempDuration() {
        return tempDuration;
    }

    public void setTempDuration(int tempDuration) {
        this.tempDuration = tempDuration;
    }
}
