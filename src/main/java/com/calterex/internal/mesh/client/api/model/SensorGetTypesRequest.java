package com.calterex.internal.mesh.client.api.model;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class SensorGetTypesRequest extends CSRModelMessage implements SensorTypeEnums {
    private FirstTypeEnum firstType;

    public FirstTypeEnum getFirstType() {
        return firstType;
    }

    public void setFirstType(FirstTypeEnum firstType) {
        this.firstType = firstType;
    }
}
