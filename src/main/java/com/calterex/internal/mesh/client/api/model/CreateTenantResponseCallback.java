package com.calterex.internal.mesh.client.api.model;

/**
 * Fixes ResponseCallback's reply type to CreateTenantResponse for onAckReceived.
 */
public interface CreateTenantResponseCallback extends ResponseCallback<CreateTenantResponse> {
}
