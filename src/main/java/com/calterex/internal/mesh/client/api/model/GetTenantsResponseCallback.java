package com.calterex.internal.mesh.client.api.model;

/**
 * Fixes ResponseCallback's reply type to GetTenantsResponse for onAckReceived.
 */
public interface GetTenantsResponseCallback extends ResponseCallback<GetTenantsResponse> {
}
