/*
 * Unchecked, so callers need not declare it; the two-argument constructor keeps the underlying
 * failure as the cause.
 */
package com.calterex.internal.mesh.client.api;

/**
 * Thrown when a request can't be built or an answer can't be read.
 */
public class ApiException extends RuntimeException {

    public ApiException(String message) {
        super(message);
    }

    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
