/*
 * Asks a device for one kind of information, chosen by the info enum. info stays null unless set,
 * and the class name yields the model and message names.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class ConfigGetInfoRequest extends CSRModelMessage {
    public enum InfoEnum {
        UUID_LOW, UUID_HIGH, MODEL_LOW, MODEL_HIGH, VID_PID_VERSION, APPEARANCE, LAST_ETAG, CONFORMANCE,
        STACK_VERSION
    }

    private InfoEnum info;

    public InfoEnum getInfo() {
        return info;
    }

    public void setInfo(InfoEnum info) {
        this.info = info;
    }
}
