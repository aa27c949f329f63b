/*
 * Extends CSRModelMessage with five int settings that share names with ConfigParameters' fields,
 * except the last; setters store values unchecked.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class ConfigSetParametersRequest extends CSRModelMessage {
    /**
     * All five default to 0, so a request where only one setter was called still carries 0 for the
     * other four.
     */
    private int txInterval;
    private int txDuration;
    private int rxDutyCycle;
    private int txPower;
    /**
     * ConfigParameters has no field of this name (its accessor is getttl), so copying values by
     * matching names skips it.
     */
    private int timeToLive;

    public int getTxInterval() {
        return txInterval;
    }

    public void setTxInterval(int txInterval) {
        this.txInterval = txInterval;
    }

    public int getTxDuration() {
        return txDuration;
    }

    public void setTxDuration(int txDuration) {
        this.txDuration = txDuration;
    }

    public int getRxDutyCycle() {
        return rxDutyCycle;
    }

    public void setRxDutyCycle(int rxDutyCycle) {
        this.rxDutyCycle = rxDutyCycle;
    }

    public int getTxPower() {
        return txPower;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public int getTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(int timeToLive) {
        this.timeToLive = timeToLive;
    }
}
