/*
 * Fixes ResponseCallback's reply type to ConfigParametersResponse for onAckReceived.
 */
package com.calterex.internal.mesh.client.api.model;

public interface ConfigParametersResponseCallback extends ResponseCallback<ConfigParametersResponse> {
}
