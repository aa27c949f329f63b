package com.calterex.internal.mesh.client.api.model;

/**
 * Fixes ResponseCallback's reply type to ObjectTransferedResponse for onAckReceived.
 */
public interface ObjectTransferedResponseCallback extends ResponseCallback<ObjectTransferedResponse> {
}
