/*
 * Fixes ResponseCallback's type parameter to ActuatorTypesResponse for the onAckReceived reply
 * argument.
 */
package com.calterex.internal.mesh.client.api.model;

public interface ActuatorTypesResponseCallback extends ResponseCallback<ActuatorTypesResponse> {
}
