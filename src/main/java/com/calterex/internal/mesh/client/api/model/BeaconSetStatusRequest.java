/*
 * Sets a beacon configuration: type, beacon and mesh intervals, mesh time and transmit power.
 * Every number here is a primitive int, so none can be null and any left unset is 0, whereas
 * BeaconBeaconStatus holds several of the same values as nullable Integers.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class BeaconSetStatusRequest extends CSRModelMessage {
    public enum BeaconTypeEnum {
        CSR, I_BEACON, EDDY_STONE_URL, EDDY_STONE_UID, LTE, LUMICAST, RESERVED
    }

    private BeaconTypeEnum beaconType;
    private int beaconInterval;
    private int meshInterval;
    private int meshTime;
    /**
     * Spelled tXPower, as in BeaconBeaconStatus, while the asset classes spell it txPower with
     * getTxPower; the two spellings are not interchangeable.
     */
    private int tXPower;

    public BeaconTypeEnum getBeaconType() {
        return beaconType;
    }

    public void setBeaconType(BeaconTypeEnum beaconType) {
        this.beaconType = beaconType;
    }

    public int getBeaconInterval() {
        return beaconInterval;
    }

    public void setBeaconInterval(int beaconInterval) {
        this.beaconInterval = beaconInterval;
    }

    public int getMeshInterval() {
        return meshInterval;
    }

    public void setMeshInterval(int meshInterval) {
        this.meshInterval = meshInterval;
    }

    public int getMeshTime() {
        return meshTime;
    }

    public void setMeshTime(int meshTime) {
        this.meshTime = meshTime;
    }

    public int getTXPower() {
        return tXPower;
    }

    public void setTXPower(int tXPower) {
        this.tXPower = tXPower;
    }
}
