package com.calterex.internal.mesh.client.api.model;

/**
 * Fixes ResponseCallback's reply type to GroupNumberOfModelGroupidsResponse for onAckReceived.
 */
public interface GroupNumberOfModelGroupidsResponseCallback extends ResponseCallback<GroupNumberOfModelGroupidsResponse> {
}
