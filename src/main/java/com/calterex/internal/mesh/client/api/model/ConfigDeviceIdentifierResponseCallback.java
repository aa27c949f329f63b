/*
 * Fixes ResponseCallback's type parameter to ConfigDeviceIdentifierResponse and declares nothing
 * else.
 */
package com.calterex.internal.mesh.client.api.model;

public interface ConfigDeviceIdentifierResponseCallback extends ResponseCallback<ConfigDeviceIdentifierResponse> {
}
