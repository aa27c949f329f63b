/*
 * Each typed ResponseCallback interface here extends this one and only fixes R; with a single
 * method, a lambda can implement it.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Gets the answer of one request: the parsed reply (null on failure), 0 or the HTTP status, the
 * request id, and the server's error if it sent one.
 */
public interface ResponseCallback<R> {
    void onAckReceived(R response, int status, int requestId, ErrorResponse error);
}
