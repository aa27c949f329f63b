/*
 * Fixes ResponseCallback's type parameter to ActionGetActionAckResponse for the onAckReceived
 * reply argument.
 */
package com.calterex.internal.mesh.client.api.model;

public interface ActionGetActionAckResponseCallback extends ResponseCallback<ActionGetActionAckResponse> {
}
