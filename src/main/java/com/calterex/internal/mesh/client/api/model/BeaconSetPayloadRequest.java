/*
 * Carries a beacon payload list with its payloadId, payloadOffset and beaconType. The model and
 * message names come from this class's simple name.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class BeaconSetPayloadRequest extends CSRModelMessage {
    public enum BeaconTypeEnum {
        CSR, I_BEACON, EDDY_STONE_URL, EDDY_STONE_UID, LTE, LUMICAST, RESERVED
    }

    private int payloadId;
    /**
     * An int, so an unset offset is 0.
     */
    private int payloadOffset;
    private BeaconTypeEnum beaconType;
    /**
     * Same Integer-list form as BeaconSetPayload's payload. Nothing here checks element ranges or
     * list length, and it stays null unless set.
     */
    private List<Integer> payload;

    public int getPayloadId() {
        return payloadId;
    }

    public void setPayloadId(int payloadId) {
        this.payloadId = payloadId;
    }

    public int getPayloadOffset() {
        return payloadOffset;
    }

    public void setPayloadOffset(int payloadOffset) {
        this.payloadOffset = payloadOffset;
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
