/*
 * Request body asking for an actuator's value by TypeEnum; type is null until setType is called.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class ActuatorGetValueAckRequest extends CSRModelMessage implements SensorTypeEnums {
    private TypeEnum type;

    public TypeEnum getType() {
        return type;
    }

    public void setType(TypeEnum type) {
        this.type = type;
    }
}
