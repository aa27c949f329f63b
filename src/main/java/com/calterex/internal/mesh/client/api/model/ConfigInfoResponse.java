/*
 * Wraps ConfigInfo entries under info; the list is null until set.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * A mesh device's reply to one model message: the list of ConfigInfo entries.
 */
public class ConfigInfoResponse {
    private List<ConfigInfo> info;

    public List<ConfigInfo> getInfo() {
        return info;
    }

    public void setInfo(List<ConfigInfo> info) {
        this.info = info;
    }
}
