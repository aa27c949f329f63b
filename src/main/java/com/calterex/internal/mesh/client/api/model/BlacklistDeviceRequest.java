/*
 * Carries only a free-text reason string, which is null when unset; nothing here checks its
 * length.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * JSON body of the mesh cloud's REST routes.
 */
public class BlacklistDeviceRequest {
    private String reason;

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
