/*
 * Asks for beacon status filtered by a single beaconType enum, which stays null unless set. Its
 * model and message names come from this class's simple name.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class BeaconGetBeaconStatusRequest extends CSRModelMessage {
    public enum BeaconTypeEnum {
        CSR, I_BEACON, EDDY_STONE_URL, EDDY_STONE_UID, LTE, LUMICAST, RESERVED
    }

    private BeaconTypeEnum beaconType;

    public BeaconTypeEnum getBeaconType() {
        return beaconType;
    }

    public void setBeaconType(BeaconTypeEnum beaconType) {
        this.beaconType = beaconType;
    }
}
