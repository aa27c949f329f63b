/*
 * Fixes ResponseCallback's type parameter to BeaconBeaconStatusResponse and adds nothing else.
 */
package com.calterex.internal.mesh.client.api.model;

public interface BeaconBeaconStatusResponseCallback extends ResponseCallback<BeaconBeaconStatusResponse> {
}
