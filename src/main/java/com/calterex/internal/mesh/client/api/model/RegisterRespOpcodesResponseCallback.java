package com.calterex.internal.mesh.client.api.model;

/**
 * Fixes ResponseCallback's reply type to RegisterRespOpcodesResponse for onAckReceived.
 */
public interface RegisterRespOpcodesResponseCallback extends ResponseCallback<RegisterRespOpcodesResponse> {
}
