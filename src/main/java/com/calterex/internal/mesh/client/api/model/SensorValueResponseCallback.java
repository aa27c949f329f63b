/*
 * Binds ResponseCallback to SensorValueResponse so that sensor-value answers arrive already typed.
 */
package com.calterex.internal.mesh.client.api.model;

public interface SensorValueResponseCallback extends ResponseCallback<SensorValueResponse> {
}
