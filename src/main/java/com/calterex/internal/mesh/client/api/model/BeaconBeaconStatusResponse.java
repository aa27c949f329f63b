/*
 * Wraps the BeaconBeaconStatus entries of one reply under beaconStatus rather than state; the list
 * is null until set.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * A mesh device's reply to one model message: the list of BeaconBeaconStatus entries.
 */
public class BeaconBeaconStatusResponse {
    private List<BeaconBeaconStatus> beaconStatus;

    public List<BeaconBeaconStatus> getBeaconStatus() {
        return beaconStatus;
    }

    public void setBeaconStatus(List<BeaconBeaconStatus> beaconStatus) {
        this.beaconStatus = beaconStatus;
    }
}
