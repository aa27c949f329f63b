/*
 * Asks for a beacon payload of one payloadType. That enum lists the same seven constants as the
 * beacon-type enums but is a distinct type, and it stays null unless set.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class BeaconGetPayloadRequest extends CSRModelMessage {
    public enum PayloadTypeEnum {
        CSR, I_BEACON, EDDY_STONE_URL, EDDY_STONE_UID, LTE, LUMICAST, RESERVED
    }

    private PayloadTypeEnum payloadType;

    public PayloadTypeEnum getPayloadType() {
        return payloadType;
    }

    public void setPayloadType(PayloadTypeEnum payloadType) {
        this.payloadType = payloadType;
    }
}
