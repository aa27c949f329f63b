/*
 * Has a single method, so a lambda can implement it; its arguments come in the same order as
 * RequestSentCallback's.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Told once a request is done: 0 or the HTTP status, the request id, the server's error if any.
 */
public interface RequestCompleteCallback {
    void onRequestCompleted(int status, int requestId, ErrorResponse error);
}
