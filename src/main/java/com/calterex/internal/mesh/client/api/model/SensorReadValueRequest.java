/*
 * Names two sensor types, type and type2, both TypeEnum values reached through SensorTypeEnums;
 * either one stays null when its setter isn't called.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class SensorReadValueRequest extends CSRModelMessage implements SensorTypeEnums {
    private TypeEnum type;
    private TypeEnum type2;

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
}
