/*
 * Produces an 8-byte HMAC-SHA256 tag over a prefix of the data, such as the signature that
 * resetDevice sends.
 */
package com.calterex.internal.mesh_le;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signatures of mesh messages: HMAC-SHA256 of the first {@code len} bytes of the data under the
 * key, cut to its first 8 bytes.
 */
public final class Signatures {
    private Signatures() {
    }

    public static byte[] compute(byte[] data, byte[] key, int len) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        // len must not exceed data.length, or update throws; a len of 0 signs nothing and still
        // gives a tag.
        mac.update(data, 0, len);
        // Keeps the first 8 of the 32 MAC bytes.
        return Arrays.copyOf(mac.doFinal(), 8);
    }
}
