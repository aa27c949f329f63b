/*
 * Binds ResponseCallback to SiteInfoResponse so that site answers arrive already typed.
 */
package com.calterex.internal.mesh.client.api.model;

public interface SiteInfoResponseCallback extends ResponseCallback<SiteInfoResponse> {
}
