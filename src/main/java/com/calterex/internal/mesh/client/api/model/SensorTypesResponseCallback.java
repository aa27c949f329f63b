/*
 * Binds ResponseCallback to SensorTypesResponse so that sensor-type answers arrive already typed.
 */
package com.calterex.internal.mesh.client.api.model;

public interface SensorTypesResponseCallback extends ResponseCallback<SensorTypesResponse> {
}
