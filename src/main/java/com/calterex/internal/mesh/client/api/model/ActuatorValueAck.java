/*
 * One value acknowledgement: the reporting deviceId, the TypeEnum of the value, and the value
 * itself as Integers, matching ActuatorSetValueRequest's type and value fields.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * One entry of a mesh device's reply (JSON).
 */
public class ActuatorValueAck implements SensorTypeEnums {
    private int deviceId;
    private TypeEnum type;
    /**
     * setValue stores the caller's list by reference rather than a copy.
     */
    private List<Integer> value;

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

    public List<Integer> getValue() {
        return value;
    }

    public void setValue(List<Integer> value) {
        this.value = value;
    }
}
