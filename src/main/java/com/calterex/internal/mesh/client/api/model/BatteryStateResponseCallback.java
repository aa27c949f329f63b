/*
 * Fixes ResponseCallback's type parameter to BatteryStateResponse and declares nothing else.
 */
package com.calterex.internal.mesh.client.api.model;

public interface BatteryStateResponseCallback extends ResponseCallback<BatteryStateResponse> {
}
