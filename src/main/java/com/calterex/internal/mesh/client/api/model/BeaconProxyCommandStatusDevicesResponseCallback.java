/*
 * Fixes ResponseCallback's type parameter to BeaconProxyCommandStatusDevicesResponse and adds
 * nothing.
 */
package com.calterex.internal.mesh.client.api.model;

public interface BeaconProxyCommandStatusDevicesResponseCallback extends ResponseCallback<BeaconProxyCommandStatusDevicesResponse> {
}
