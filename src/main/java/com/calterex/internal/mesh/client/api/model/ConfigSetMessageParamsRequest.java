/*
 * Extends CSRModelMessage with three plain int counts for a device's message handling; nothing in
 * the class checks their ranges.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class ConfigSetMessageParamsRequest extends CSRModelMessage {
    /**
     * Setters store any int as given, negatives included, and each field is 0 until set, so a
     * request built without a setter call carries 0.
     */
    private int txQueueSize;
    private int relayRepeatCount;
    private int deviceRepeatCount;

    public int getTxQueueSize() {
        return txQueueSize;
    }

    public void setTxQueueSize(int txQueueSize) {
        this.txQueueSize = txQueueSize;
    }

    public int getRelayRepeatCount() {
        return relayRepeatCount;
    }

    public void setRelayRepeatCount(int relayRepeatCount) {
        this.relayRepeatCount = relayRepeatCount;
    }

    public int getDeviceRepeatCount() {
        return deviceRepeatCount;
    }

    public void setDeviceRepeatCount(int deviceRepeatCount) {
        this.deviceRepeatCount = deviceRepeatCount;
    }
}
