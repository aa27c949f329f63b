/*
 * Reports one device's asset settings, identified by deviceId. Apart from deviceId, its fields
 * carry the same names and int types as AssetSetStateRequest's six settings. It is the only reply
 * entry here that implements Serializable, and it declares no serialVersionUID, so the JVM
 * computes one from the class shape and any field change breaks reading objects serialized before.
 */
package com.calterex.internal.mesh.client.api.model;

import java.io.Serializable;

/**
 * One entry of a mesh device's reply (JSON).
 */
public class AssetState implements Serializable {
    /**
     * The one field absent from the request; it tells which device a list entry belongs to.
     */
    private int deviceId;
    private int txPower;
    private int interval;
    private int sideEffects;
    private int announceInterval;
    private int numAnnounces;
    private int toDestinationId;

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getTxPower() {
        return txPower;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getSideEffects() {
        return sideEffects;
    }

    public void setSideEffects(int sideEffects) {
        this.sideEffects = sideEffects;
    }

    public int getAnnounceInterval() {
        return announceInterval;
    }

    public void setAnnounceInterval(int announceInterval) {
        this.announceInterval = announceInterval;
    }

    public int getNumAnnounces() {
        return numAnnounces;
    }

    public void setNumAnnounces(int numAnnounces) {
        this.numAnnounces = numAnnounces;
    }

    public int getToDestinationId() {
        return toDestinationId;
    }

    public void setToDestinationId(int toDestinationId) {
        this.toDestinationId = toDestinationId;
    }
}
