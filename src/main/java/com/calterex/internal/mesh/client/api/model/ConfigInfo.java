/*
 * Pairs a device's info kind with the values it returned, held as a list of Integers that is null
 * when absent.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * One entry of a mesh device's reply (JSON).
 */
public class ConfigInfo {
    /**
     * Same constants as ConfigGetInfoRequest's InfoEnum but a distinct type; convert with
     * valueOf(name()) to match a reply entry to its request.
     */
    public enum InfoEnum {
        UUID_LOW, UUID_HIGH, MODEL_LOW, MODEL_HIGH, VID_PID_VERSION, APPEARANCE, LAST_ETAG, CONFORMANCE,
        STACK_VERSION
    }

    private int deviceId;
    private InfoEnum info;
    private List<Integer> information;

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public InfoEnum getInfo() {
        return info;
    }

    public void setInfo(InfoEnum info) {
        this.info = info;
    }

    public List<Integer> getInformation() {
        return information;
    }

    public void setInformation(List<Integer> information) {
        this.information = information;
    }
}
