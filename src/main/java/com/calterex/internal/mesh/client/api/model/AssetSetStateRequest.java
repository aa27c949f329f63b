/*
 * Holds the six integer settings of one asset set-state message. Because it extends
 * CSRModelMessage, its model and message names come from ModelMetaInfo keyed by this class's
 * simple name, so renaming the class changes those names.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class AssetSetStateRequest extends CSRModelMessage {
    /**
     * All six fields are primitive ints, so a field left unset or absent from the read JSON stays
     * 0 rather than null, and an omitted value cannot be told apart from an explicit 0.
     */
    private int interval;
    private int sideEffects;
    private int toDestinationId;
    private int txPower;
    private int numAnnounces;
    private int announceInterval;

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

    public int getToDestinationId() {
        return toDestinationId;
    }

    public void setToDestinationId(int toDestinationId) {
        this.toDestinationId = toDestinationId;
    }

    public int getTxPower() {
        return txPower;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public int getNumAnnounces() {
        return numAnnounces;
    }

    public void setNumAnnounces(int numAnnounces) {
        this.numAnnounces = numAnnounces;
    }

    public int getAnnounceInterval() {
        return announceInterval;
    }

    public void setAnnounceInterval(int announceInterval) {
        this.announceInterval = announceInterval;
    }
}
