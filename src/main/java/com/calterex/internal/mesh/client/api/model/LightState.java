/*
 * Describes one device's light as reported in a reply: power state, level, red, green and blue,
 * colorTemperature and a supports value, keyed by deviceId. LightStateResponse gathers these
 * entries into one list.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * One entry of a mesh device's reply (JSON).
 */
public class LightState {
    /**
     * A separate type from LightSetPowerLevelRequest.PowerEnum even though the constants match; a
     * value read here can't be passed to that request's setPower without converting by name.
     */
    public enum PowerEnum {
        OFF, ON, STANDBY, ON_FROM_STANDBY
    }

    /**
     * Tells which device the entry describes, since one reply's list can hold several entries.
     */
    private int deviceId;
    /**
     * The only field that stays null when unset; every int field reads 0 instead.
     */
    private PowerEnum power;
    private int level;
    private int red;
    private int green;
    private int blue;
    private int colorTemperature;
    /**
     * Kept as a raw int; nothing in the class defines or decodes its bits.
     */
    private int supports;

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public PowerEnum getPower() {
        return power;
    }

    public void setPower(PowerEnum power) {
        this.power = power;
    }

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

    public int getColorTemperature() {
        return colorTemperature;
    }

    public void setColorTemperature(int colorTemperature) {
        this.colorTemperature = colorTemperature;
    }

    public int getSupports() {
        return supports;
    }

    public void setSupports(int supports) {
        this.supports = supports;
    }
}
