/*
 * Lists the devices and groups a proxy reports, each with its own count. The counts are ints set
 * independently of the lists, so numberOfDevices need not equal devices.size(). When iterating, go
 * by the list itself and check it for null first.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * One entry of a mesh device's reply (JSON).
 */
public class BeaconProxyDevices {
    private int numberOfDevices;
    private int numberOfGroups;
    private List<Integer> devices;
    private List<Integer> groups;

    public int getNumberOfDevices() {
        return numberOfDevices;
    }

    public void setNumberOfDevices(int numberOfDevices) {
        this.numberOfDevices = numberOfDevices;
    }

    public int getNumberOfGroups() {
        return numberOfGroups;
    }

    public void setNumberOfGroups(int numberOfGroups) {
        this.numberOfGroups = numberOfGroups;
    }

    public List<Integer> getDevices() {
        return devices;
    }

    public void setDevices(List<Integer> devices) {
        this.devices = devices;
    }

    public List<Integer> getGroups() {
        return groups;
    }

    public void setGroups(List<Integer> groups) {
        this.groups = groups;
    }
}
