/*
 * Fixes ResponseCallback's type parameter to BlacklistDeviceStateResponse and adds nothing else.
 */
package com.calterex.internal.mesh.client.api.model;

public interface BlacklistDeviceStateResponseCallback extends ResponseCallback<BlacklistDeviceStateResponse> {
}
