package com.calterex.internal.mesh.client.api.model;

/**
 * Fixes ResponseCallback's reply type to GetSitesResponse for onAckReceived.
 */
public interface GetSitesResponseCallback extends ResponseCallback<GetSitesResponse> {
}
