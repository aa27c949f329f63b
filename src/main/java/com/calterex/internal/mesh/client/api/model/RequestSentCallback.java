/*
 * Takes the same arguments in the same order as RequestCompleteCallback; having one method, it
 * fits a lambda.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Told once a request is sent: 0 or the HTTP status, the request id, the server's error if any.
 */
public interface RequestSentCallback {
    void onRequestSent(int status, int requestId, ErrorResponse error);
}
