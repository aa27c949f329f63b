/*
 * Fixes ResponseCallback's type parameter to ActionDeleteAckResponse for the onAckReceived reply
 * argument.
 */
package com.calterex.internal.mesh.client.api.model;

public interface ActionDeleteAckResponseCallback extends ResponseCallback<ActionDeleteAckResponse> {
}
