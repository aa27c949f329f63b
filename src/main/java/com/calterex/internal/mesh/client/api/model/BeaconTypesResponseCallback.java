/*
 * Fixes ResponseCallback's type parameter to BeaconTypesResponse and adds nothing else.
 */
package com.calterex.internal.mesh.client.api.model;

public interface BeaconTypesResponseCallback extends ResponseCallback<BeaconTypesResponse> {
}
