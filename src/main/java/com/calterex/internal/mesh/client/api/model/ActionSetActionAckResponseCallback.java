/*
 * Fixes ResponseCallback's type parameter to ActionSetActionAckResponse for the onAckReceived
 * reply argument.
 */
package com.calterex.internal.mesh.client.api.model;

public interface ActionSetActionAckResponseCallback extends ResponseCallback<ActionSetActionAckResponse> {
}
