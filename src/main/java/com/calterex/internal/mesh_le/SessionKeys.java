/*
 * Holds one set of 8 random bytes for the life of the process, created when the class loads and
 * handed out as a copy.
 */
package com.calterex.internal.mesh_le;

import java.security.SecureRandom;

/**
 * The key of the current mesh session: 8 random bytes that PacketCipher mixes into the hash block
 * of every packet, so that the same packet encrypts differently in each session.
 */
final class SessionKeys {
    private static final SessionKeys INSTANCE = new SessionKeys();

    private final byte[] sessionKey = new byte[8];

    private SessionKeys() {
        // The key is drawn once, when the class loads, and stays the same until the process ends.
        new SecureRandom().nextBytes(sessionKey);
    }

    static SessionKeys getInstance() {
        return INSTANCE;
    }

    byte[] getSessionKey() {
        // A copy is returned, so callers cannot change the session key.
        return sessionKey.clone();
    }
}
