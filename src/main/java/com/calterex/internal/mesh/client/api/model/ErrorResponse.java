/*
 * Pairs a server's numeric status with its message text.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * JSON body of the mesh cloud's REST routes.
 */
public class ErrorResponse {
    /**
     * A boxed Integer rather than an int, so a missing status stays null; unboxing it to int
     * without a null check throws NullPointerException.
     */
    private Integer statusCode;
    private String message;

    public Integer getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
