/*
 * Fixes ResponseCallback's type parameter to BeaconPayloadAckResponse and declares nothing else.
 */
package com.calterex.internal.mesh.client.api.model;

public interface BeaconPayloadAckResponseCallback extends ResponseCallback<BeaconPayloadAckResponse> {
}
