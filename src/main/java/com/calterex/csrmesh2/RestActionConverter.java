/*
 * Wraps a device id and a model message read over the cloud in a new MeshAction, whose constructor
 * builds the parameter map.
 */
package com.calterex.csrmesh2;

import com.calterex.internal.mesh.client.api.model.CSRModelMessage;

/**
 * Turns an action read back over the cloud bearer into a MeshAction.
 */
public class RestActionConverter {

    public static MeshAction toMeshAction(int deviceId, CSRModelMessage message) {
        return new MeshAction(deviceId, message);
    }
}
