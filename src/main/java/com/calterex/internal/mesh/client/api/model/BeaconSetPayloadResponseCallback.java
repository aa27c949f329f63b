/*
 * Fixes ResponseCallback's type parameter to BeaconSetPayloadResponse and declares nothing else.
 */
package com.calterex.internal.mesh.client.api.model;

public interface BeaconSetPayloadResponseCallback extends ResponseCallback<BeaconSetPayloadResponse> {
}
