/*
 * Fixes ResponseCallback's type parameter to BeaconProxyProxyStatusResponse and adds nothing else.
 */
package com.calterex.internal.mesh.client.api.model;

public interface BeaconProxyProxyStatusResponseCallback extends ResponseCallback<BeaconProxyProxyStatusResponse> {
}
