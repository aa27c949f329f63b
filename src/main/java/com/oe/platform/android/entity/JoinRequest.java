/*
 * Bundles a pending join request (target network, requesting user, requested permissions) with a
 * creation time and a lifetime in ms, all public and mutable.
 */
package com.oe.platform.android.entity;

import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetSyncTrans;

public class JoinRequest {

    public GlobalNetwork network;
    public NetSyncTrans.ShareOps.UserInfo request;
    public NetSyncTrans.ShareOps.Permissions perms;
    public long createUtc;
    public long expiresInMs;

    public JoinRequest(GlobalNetwork network, NetSyncTrans.ShareOps.UserInfo request, NetSyncTrans.ShareOps.Permissions perms, long createUtc, long expiresInMs) {
        this.network = network;
        this.request = request;
        this.perms = perms;
        this.createUtc = createUtc;
        this.expiresInMs = expiresInMs;
    }

    /**
     * Drops only the three object references; createUtc and expiresInMs keep their values, and
     * being package-private, only this package can call it.
     */
    void clear() {
        this.network = null;
        this.request = null;
        this.perms = null;
    }
}
