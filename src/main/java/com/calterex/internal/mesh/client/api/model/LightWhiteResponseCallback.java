package com.calterex.internal.mesh.client.api.model;

/**
 * Fixes ResponseCallback's reply type to LightWhiteResponse for onAckReceived.
 */
public interface LightWhiteResponseCallback extends ResponseCallback<LightWhiteResponse> {
}
