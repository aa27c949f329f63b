package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * One entry of a mesh device's reply (JSON).
 */
public class ActuatorTypes implements SensorTypeEnums {
    private int deviceId;
    private List<TypesEnum> types;

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public List<TypesEnum> getTypes() {
        return types;
    }

    public void setTypes(List<TypesEnum> types) {
        this.types = types;
    }
}
