/*
 * Reports a device's payload setting: deviceId, payloadId, beaconType, and the payload itself as a
 * list of Integers.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * One entry of a mesh device's reply (JSON).
 */
public class BeaconSetPayload {
    public enum BeaconTypeEnum {
        CSR, I_BEACON, EDDY_STONE_URL, EDDY_STONE_UID, LTE, LUMICAST, RESERVED
    }

    private int deviceId;
    private int payloadId;
    private BeaconTypeEnum beaconType;
    /**
     * Each element is a full Integer with no range check here, so values outside a byte's range
     * pass through unchanged; the list is null when absent.
     */
    private List<Integer> payload;

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getPayloadId() {
        return payloadId;
    }

    public void setPayloadId(int payloadId) {
        this.payloadId = payloadId;
    }

    public BeaconTypeEnum getBeaconType() {
        return beaconType;
    }

    public void setBeaconType(BeaconTypeEnum beaconType) {
        this.beaconType = beaconType;
    }

    public List<Integer> getPayload() {
        return payload;
    }

    public void setPayload(List<Integer> payload) {
        this.payload = payload;
    }
}
