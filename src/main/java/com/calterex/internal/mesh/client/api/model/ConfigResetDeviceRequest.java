/*
 * Adds only a signature, a list of Integer values, to the fields CSRModelMessage already carries;
 * the list is null until set.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class ConfigResetDeviceRequest extends CSRModelMessage {
    private List<Integer> signature;

    public List<Integer> getSignature() {
        return signature;
    }

    public void setSignature(List<Integer> signature) {
        this.signature = signature;
    }
}
