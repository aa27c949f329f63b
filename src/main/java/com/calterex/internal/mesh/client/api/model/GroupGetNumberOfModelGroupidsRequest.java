/*
 * Names only the model; GroupNumberOfModelGroupids carries model back next to numGroups and a
 * deviceId.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class GroupGetNumberOfModelGroupidsRequest extends CSRModelMessage {
    private int model;

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }
}
