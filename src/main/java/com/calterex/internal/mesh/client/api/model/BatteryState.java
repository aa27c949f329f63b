/*
 * Reports one device's battery by deviceId. The level and state are boxed Integers, so null marks
 * a value the reply left out, whereas the int deviceId falls back to 0.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * One entry of a mesh device's reply (JSON).
 */
public class BatteryState {
    private int deviceId;
    private Integer batteryLevel;
    private Integer batteryState;

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public Integer getBatteryState() {
        return batteryState;
    }

    public void setBatteryState(Integer batteryState) {
        this.batteryState = batteryState;
    }
}
