package com.calterex.internal.mesh.client.api.model;

/**
 * Fixes ResponseCallback's reply type to NewDeviceBroadCastStatusResponse for onAckReceived.
 */
public interface NewDeviceBroadCastStatusResponseCallback extends ResponseCallback<NewDeviceBroadCastStatusResponse> {
}
