package com.calterex.internal.mesh.client.api.model;

/**
 * Fixes ResponseCallback's reply type to GetFileResponse for onAckReceived.
 */
public interface GetFileResponseCallback extends ResponseCallback<GetFileResponse> {
}
