/*
 * Carries one device's settings as plain int fields, with one entry per device in
 * ConfigParametersResponse; deviceId tells which device an entry describes.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * One entry of a mesh device's reply (JSON).
 */
public class ConfigParameters {
    /**
     * Every field is a primitive int, so a value never set reads as 0 and can't be told apart from
     * a real 0.
     */
    private int deviceId;
    private int txInterval;
    private int txDuration;
    private int rxDutyCycle;
    private int txPower;
    /**
     * ConfigSetParametersRequest has no field of this name (it has timeToLive), so copying values
     * between the two classes by matching names drops this one.
     */
    private int ttl;

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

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

    public int getttl() {
        return ttl;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }
}
