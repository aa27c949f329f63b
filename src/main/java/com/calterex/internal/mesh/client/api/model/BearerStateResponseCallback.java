/*
 * Fixes ResponseCallback's type parameter to BearerStateResponse and declares nothing else.
 */
package com.calterex.internal.mesh.client.api.model;

public interface BearerStateResponseCallback extends ResponseCallback<BearerStateResponse> {
}
