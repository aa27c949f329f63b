package com.calterex.internal.mesh.client.api.model;

/**
 * Fixes ResponseCallback's reply type to SensorStateResponse for onAckReceived.
 */
public interface SensorStateResponseCallback extends ResponseCallback<SensorStateResponse> {
}
