/*
 * Reports one device's beacon type, battery level and time since its last message, all as plain
 * ints. Here beaconType is an int, not the enum the other beacon classes use, so this class gives
 * its values no names, and an absent value reads 0.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * One entry of a mesh device's reply (JSON).
 */
public class BeaconTypes {
    private int deviceId;
    private int beaconType;
    private int batteryLevel;
    private int timeSinceLastMessage;

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getBeaconType() {
        return beaconType;
    }

    public void setBeaconType(int beaconType) {
        this.beaconType = beaconType;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public int getTimeSinceLastMessage() {
        return timeSinceLastMessage;
    }

    public void setTimeSinceLastMessage(int timeSinceLastMessage) {
        this.timeSinceLastMessage = timeSinceLastMessage;
    }
}
