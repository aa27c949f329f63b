/*
 * Sets a sensor type and a repeatInterval on top of CSRModelMessage; TypeEnum is reached through
 * SensorTypeEnums.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class SensorSetStateRequest extends CSRModelMessage implements SensorTypeEnums {
    private TypeEnum type;
    /**
     * Defaults to 0 when unset; SensorState carries a field of the same name back for each device.
     */
    private int repeatInterval;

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
