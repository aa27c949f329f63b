/*
 * Reports a blacklist entry: deviceId, action and validity. Here deviceId is a String, unlike the
 * int deviceId of the reply entries. Validity is a nullable Integer, and no unit for it is given
 * here.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * JSON body of the mesh cloud's REST routes.
 */
public class BlacklistDeviceStateResponse {
    private String deviceId;
    private String action;
    private Integer validity;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Integer getValidity() {
        return validity;
    }

    public void setValidity(Integer validity) {
        this.validity = validity;
    }
}
