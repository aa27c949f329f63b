/*
 * Fixes ResponseCallback's type parameter to BeaconProxyDevicesResponse and declares nothing else.
 */
package com.calterex.internal.mesh.client.api.model;

public interface BeaconProxyDevicesResponseCallback extends ResponseCallback<BeaconProxyDevicesResponse> {
}
