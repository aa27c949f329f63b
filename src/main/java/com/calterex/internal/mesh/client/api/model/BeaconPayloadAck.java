/*
 * Reports one device's response to a beacon payload. deviceId and payloadId identify it,
 * payloadType names its kind, and ackOrNack carries the outcome as a raw int.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * One entry of a mesh device's reply (JSON).
 */
public class BeaconPayloadAck {
    public enum PayloadTypeEnum {
        CSR, I_BEACON, EDDY_STONE_URL, EDDY_STONE_UID, LTE, LUMICAST, RESERVED
    }

    private int deviceId;
    private int payloadId;
    /**
     * An int rather than an enum or boolean, so this class gives its values no meaning; an absent
     * key leaves it 0, the same as a sent 0.
     */
    private int ackOrNack;
    private PayloadTypeEnum payloadType;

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

    public int getAckOrNack() {
        return ackOrNack;
    }

    public void setAckOrNack(int ackOrNack) {
        this.ackOrNack = ackOrNack;
    }

    public PayloadTypeEnum getPayloadType() {
        return payloadType;
    }

    public void setPayloadType(PayloadTypeEnum payloadType) {
        this.payloadType = payloadType;
    }
}
