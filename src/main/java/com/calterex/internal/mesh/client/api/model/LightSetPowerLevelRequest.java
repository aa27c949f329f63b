/*
 * Extends CSRModelMessage with a power state plus level, levelDuration, sustain and decay ints,
 * all stored as given.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class LightSetPowerLevelRequest extends CSRModelMessage {
    /**
     * A nested type separate from LightState.PowerEnum despite identical constants; converting
     * between them needs valueOf(name()), which works only while both keep the same names.
     */
    public enum PowerEnum {
        OFF, ON, STANDBY, ON_FROM_STANDBY
    }

    /**
     * The only field here that can be null; the four ints default to 0.
     */
    private PowerEnum power;
    private int level;
    private int levelDuration;
    private int sustain;
    private int decay;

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

    public int getLevelDuration() {
        return levelDuration;
    }

    public void setLevelDuration(int levelDuration) {
        this.levelDuration = levelDuration;
    }

    public int getSustain() {
        return sustain;
    }

    public void setSustain(int sustain) {
        this.sustain = sustain;
    }

    public int getDecay() {
        return decay;
    }

    public void setDecay(int decay) {
        this.decay = decay;
    }
}
