/*
 * Extends CSRModelMessage with a level, separate red, green and blue ints, and a colorDuration.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class LightSetRgbRequest extends CSRModelMessage {
    private int level;
    /**
     * No channel is clamped: any int is stored as given; LightState reports red, green, blue and
     * level under the same names.
     */
    private int red;
    private int green;
    private int blue;
    private int colorDuration;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getRed() {
        return red;
    }

    public void setRed(int red) {
        this.red = red;
    }

    public int getGreen() {
        return green;
    }

    public void setGreen(int green) {
        this.green = green;
    }

    public int getBlue() {
        return blue;
    }

    public void setBlue(int blue) {
        this.blue = blue;
    }

    public int getColorDuration() {
        return colorDuration;
    }

    public void setColorDuration(int colorDuration) {
        this.colorDuration = colorDuration;
    }
}
