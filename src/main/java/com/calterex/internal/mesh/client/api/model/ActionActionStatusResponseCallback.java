/*
 * Fixes ResponseCallback's type parameter to ActionActionStatusResponse for the onAckReceived
 * reply argument.
 */
package com.calterex.internal.mesh.client.api.model;

public interface ActionActionStatusResponseCallback extends ResponseCallback<ActionActionStatusResponse> {
}
