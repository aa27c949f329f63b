/*
 * Holds the pairing keys in fields fixed at construction; only counter changes, and it starts at
 * 0.
 */
package com.calterex.internal.mesh_le;

/**
 * The keys handed to the bridge when pairing: the authentication (network) key and an optional
 * communication key, with a counter of the times they were sent.
 */
public class AuthKeys {
    public final byte[] auth;
    public final byte[] comm;
    public int counter;

    AuthKeys(byte[] auth, byte[] comm) {
        this.auth = auth;
        this.comm = comm;
    }
}
