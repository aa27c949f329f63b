/*
 * Fixes ResponseCallback's type parameter to AssetStateResponse and declares nothing else.
 */
package com.calterex.internal.mesh.client.api.model;

public interface AssetStateResponseCallback extends ResponseCallback<AssetStateResponse> {
}
