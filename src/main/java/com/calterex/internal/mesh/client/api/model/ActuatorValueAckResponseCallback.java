/*
 * Fixes ResponseCallback's type parameter to ActuatorValueAckResponse for the onAckReceived reply
 * argument.
 */
package com.calterex.internal.mesh.client.api.model;

public interface ActuatorValueAckResponseCallback extends ResponseCallback<ActuatorValueAckResponse> {
}
