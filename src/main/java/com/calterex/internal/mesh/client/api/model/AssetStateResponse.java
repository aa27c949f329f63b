/*
 * Wraps the AssetState entries of one reply together with a statusUrl string, the only extra field
 * among these response wrappers.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * A mesh device's reply to one model message: the list of AssetState entries.
 */
public class AssetStateResponse {
    /**
     * Null when never set, so check it before iterating.
     */
    private List<AssetState> state;
    private String statusUrl;

    public List<AssetState> getState() {
        return state;
    }

    public void setState(List<AssetState> state) {
        this.state = state;
    }

    public String getStatusUrl() {
        return statusUrl;
    }

    public void setStatusUrl(String statusUrl) {
        this.statusUrl = statusUrl;
    }
}
