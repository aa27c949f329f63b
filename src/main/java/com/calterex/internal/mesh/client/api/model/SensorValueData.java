/*
 * Carries one device's sensor reading: the device id plus up to two readings, each a TypeEnum from
 * SensorTypeEnums paired with its value list (type with value, type2 with value2). Every accessor
 * stores or returns the given reference as is. Unset fields stay null, and deviceId defaults to 0.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * One entry of a mesh device's reply (JSON).
 */
public class SensorValueData implements SensorTypeEnums {
    private int deviceId;
    private TypeEnum type;
    private TypeEnum type2;
    private List<Integer> value;
    private List<Integer> value2;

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

    public TypeEnum getType2() {
        return type2;
    }

    public void setType2(TypeEnum type2) {
        this.type2 = type2;
    }

    public List<Integer> getValue() {
        return value;
    }

    public void setValue(List<Integer> value) {
        this.value = value;
    }

    public List<Integer> getValue2() {
        return value2;
    }

    public void setValue2(List<Integer> value2) {
        this.value2 = value2;
    }
}
