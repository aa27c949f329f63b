/*
 * Request body of the actuator get-types message, holding one TypeEnum in firstType, which stays
 * null unless setFirstType is called.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class ActuatorGetTypesRequest extends CSRModelMessage implements SensorTypeEnums {
    private TypeEnum firstType;

    public TypeEnum getFirstType() {
        return firstType;
    }

    public void setFirstType(TypeEnum firstType) {
        this.firstType = firstType;
    }
}
