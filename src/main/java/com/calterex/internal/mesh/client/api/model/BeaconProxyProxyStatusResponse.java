/*
 * Wraps BeaconProxyProxyStatus entries under proxyStatus; the list is null until set, so check it
 * before iterating.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * A mesh device's reply to one model message: the list of BeaconProxyProxyStatus entries.
 */
public class BeaconProxyProxyStatusResponse {
    private List<BeaconProxyProxyStatus> proxyStatus;

    public List<BeaconProxyProxyStatus> getProxyStatus() {
        return proxyStatus;
    }

    public void setProxyStatus(List<BeaconProxyProxyStatus> proxyStatus) {
        this.proxyStatus = proxyStatus;
    }
}
