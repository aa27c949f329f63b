package com.calterex.internal.mesh.client.api.model;

/**
 * Fixes ResponseCallback's reply type to GroupModelGroupidResponse for onAckReceived.
 */
public interface GroupModelGroupidResponseCallback extends ResponseCallback<GroupModelGroupidResponse> {
}
