/*
 * Binds ResponseCallback to TenantInfoResponse so that tenant answers arrive already typed.
 */
package com.calterex.internal.mesh.client.api.model;

public interface TenantInfoResponseCallback extends ResponseCallback<TenantInfoResponse> {
}
