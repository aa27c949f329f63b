/*
 * Fixes ResponseCallback's reply type to ConfigMessageParamsResponse for onAckReceived.
 */
package com.calterex.internal.mesh.client.api.model;

public interface ConfigMessageParamsResponseCallback extends ResponseCallback<ConfigMessageParamsResponse> {
}
