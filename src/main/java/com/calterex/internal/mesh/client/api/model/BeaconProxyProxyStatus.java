/*
 * Reports a proxy's load: how many nodes and groups it manages, how many received and outgoing
 * messages are queued, and its maximum queue size. Unlike the other reply entries, it has no
 * deviceId, so by itself it identifies no device.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * One entry of a mesh device's reply (JSON).
 */
public class BeaconProxyProxyStatus {
    private int numManagedNodes;
    /**
     * The only nullable count here; the other four are ints that read 0 when absent.
     */
    private Integer numManagedGroups;
    private int numQueuedRxMsgs;
    private int numQueuedTxMsgs;
    private int maxQueueSize;

    public int getNumManagedNodes() {
        return numManagedNodes;
    }

    public void setNumManagedNodes(int numManagedNodes) {
        this.numManagedNodes = numManagedNodes;
    }

    public Integer getNumManagedGroups() {
        return numManagedGroups;
    }

    public void setNumManagedGroups(Integer numManagedGroups) {
        this.numManagedGroups = numManagedGroups;
    }

    public int getNumQueuedRxMsgs() {
        return numQueuedRxMsgs;
    }

    public void setNumQueuedRxMsgs(int numQueuedRxMsgs) {
        this.numQueuedRxMsgs = numQueuedRxMsgs;
    }

    public int getNumQueuedTxMsgs() {
        return numQueuedTxMsgs;
    }

    public void setNumQueuedTxMsgs(int numQueuedTxMsgs) {
        this.numQueuedTxMsgs = numQueuedTxMsgs;
    }

    public int getMaxQueueSize() {
        return maxQueueSize;
    }

    public void setMaxQueueSize(int maxQueueSize) {
        this.maxQueueSize = maxQueueSize;
    }
}
