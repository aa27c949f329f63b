/*
 * Fixes ResponseCallback's reply type to CreateFileResponse for onAckReceived.
 */
package com.calterex.internal.mesh.client.api.model;

public interface CreateFileResponseCallback extends ResponseCallback<CreateFileResponse> {
}
