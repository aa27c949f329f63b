package com.calterex.internal.mesh.client.api.model;

/**
 * Fixes ResponseCallback's reply type to GetGatewayProfileResponse for onAckReceived.
 */
public interface GetGatewayProfileResponseCallback extends ResponseCallback<GetGatewayProfileResponse> {
}
