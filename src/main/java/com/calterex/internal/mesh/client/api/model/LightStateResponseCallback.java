package com.calterex.internal.mesh.client.api.model;

/**
 * Fixes ResponseCallback's reply type to LightStateResponse for onAckReceived.
 */
public interface LightStateResponseCallback extends ResponseCallback<LightStateResponse> {
}
