/*
 * Lists the TypeEnum values that one device reports, keyed by deviceId; the setter keeps the
 * caller's list object, and types is null until set.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * One entry of a mesh device's reply (JSON).
 */
public class SensorTypes implements SensorTypeEnums {
    private int deviceId;
    private List<TypeEnum> types;

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public List<TypeEnum> getTypes() {
        return types;
    }

    public void setTypes(List<TypeEnum> types) {
        this.types = types;
    }
}
