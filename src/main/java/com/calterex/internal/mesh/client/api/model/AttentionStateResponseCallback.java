/*
 * Fixes ResponseCallback's type parameter to AttentionStateResponse and adds nothing else.
 */
package com.calterex.internal.mesh.client.api.model;

public interface AttentionStateResponseCallback extends ResponseCallback<AttentionStateResponse> {
}
