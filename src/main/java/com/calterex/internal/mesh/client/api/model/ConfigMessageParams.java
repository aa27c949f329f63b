/*
 * Reports one device's message parameters by deviceId: its transmit queue size and its relay and
 * device repeat counts. All four are ints, so an absent value reads 0, and a caller cannot tell it
 * from a reported 0.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * One entry of a mesh device's reply (JSON).
 */
public class ConfigMessageParams {
    private int deviceId;
    private int txQueueSize;
    private int relayRepeatCount;
    private int deviceRepeatCount;

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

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
