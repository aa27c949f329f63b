/*
 * Reports one device's sensor type and repeatInterval, keyed by deviceId, with the same type and
 * repeatInterval fields that SensorSetStateRequest sends.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * One entry of a mesh device's reply (JSON).
 */
public class SensorState implements SensorTypeEnums {
    private int deviceId;
    /**
     * Null until set, while deviceId and repeatInterval read 0 when unset.
     */
    private TypeEnum type;
    private int repeatInterval;

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public TypeEnum getType() {
        return type;
    }

    public void setType(TypeEnum type) {
        this.type = type;
    }

    public int getRepeatInterval() {
        return repeatInterval;
    }

    public void setRepeatInterval(int repeatInterval) {
        this.repeatInterval = repeatInterval;
    }
}
