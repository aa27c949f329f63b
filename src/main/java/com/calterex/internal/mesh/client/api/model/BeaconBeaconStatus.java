/*
 * Describes one device's beacon setup by deviceId: beacon type, beacon and mesh timing, payload
 * id, transmit power and battery. Its fields mirror those of BeaconSetStatusRequest, except that
 * here several of them are nullable Integers.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * One entry of a mesh device's reply (JSON).
 */
public class BeaconBeaconStatus {
    /**
     * Its own copy of the seven beacon types. Each beacon request and reply class declares an
     * identical but distinct enum, so values move between them by name().
     */
    public enum BeaconTypeEnum {
        CSR, I_BEACON, EDDY_STONE_URL, EDDY_STONE_UID, LTE, LUMICAST, RESERVED
    }

    private int deviceId;
    private BeaconTypeEnum beaconType;
    /**
     * beaconInterval, meshTime, tXPower and batteryLevel are Integers that can be null, while
     * meshInterval and payloadId are ints that read 0 when absent.
     */
    private Integer beaconInterval;
    private int meshInterval;
    private Integer meshTime;
    private int payloadId;
    private Integer tXPower;
    private Integer batteryLevel;

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public BeaconTypeEnum getBeaconType() {
        return beaconType;
    }

    public void setBeaconType(BeaconTypeEnum beaconType) {
        this.beaconType = beaconType;
    }

    public Integer getBeaconInterval() {
        return beaconInterval;
    }

    public void setBeaconInterval(Integer beaconInterval) {
        this.beaconInterval = beaconInterval;
    }

    public int getMeshInterval() {
        return meshInterval;
    }

    public void setMeshInterval(int meshInterval) {
        this.meshInterval = meshInterval;
    }

    public Integer getMeshTime() {
        return meshTime;
    }

    public void setMeshTime(Integer meshTime) {
        this.meshTime = meshTime;
    }

    public int getPayloadId() {
        return payloadId;
    }

    public void setPayloadId(int payloadId) {
        this.payloadId = payloadId;
    }

    public Integer getTXPower() {
        return tXPower;
    }

    public void setTXPower(Integer tXPower) {
        this.tXPower = tXPower;
    }

    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
    }
}
