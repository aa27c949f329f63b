/*
 * Fixes ResponseCallback's type parameter to ConfigInfoResponse and adds nothing else.
 */
package com.calterex.internal.mesh.client.api.model;

public interface ConfigInfoResponseCallback extends ResponseCallback<ConfigInfoResponse> {
}
