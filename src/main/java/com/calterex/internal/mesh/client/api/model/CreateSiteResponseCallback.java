/*
 * Fixes ResponseCallback's reply type to CreateSiteResponse for onAckReceived.
 */
package com.calterex.internal.mesh.client.api.model;

public interface CreateSiteResponseCallback extends ResponseCallback<CreateSiteResponse> {
}
