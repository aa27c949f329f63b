/*
 * Request body of the actuator set-value message: a TypeEnum plus the value as a list of Integers.
 * Both fields stay null unless they are set.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class ActuatorSetValueRequest extends CSRModelMessage implements SensorTypeEnums {
    private TypeEnum type;
    /**
     * Keeps the list it is given rather than a copy, so later changes to that list show up here.
     */
    private List<Integer> value;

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
