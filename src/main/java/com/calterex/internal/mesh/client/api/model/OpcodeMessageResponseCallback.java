package com.calterex.internal.mesh.client.api.model;

/**
 * Fixes ResponseCallback's reply type to OpcodeMessageResponse for onAckReceived.
 */
public interface OpcodeMessageResponseCallback extends ResponseCallback<OpcodeMessageResponse> {
}
