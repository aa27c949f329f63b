/*
 * Binds ResponseCallback to TimeStateResponse so that time answers arrive already typed.
 */
package com.calterex.internal.mesh.client.api.model;

public interface TimeStateResponseCallback extends ResponseCallback<TimeStateResponse> {
}
