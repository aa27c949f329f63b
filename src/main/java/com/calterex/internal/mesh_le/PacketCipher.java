/*
 * Encrypts or decrypts a packet by XORing every byte after a 5-byte header with a keystream. The
 * keystream is a block built from the header and the current session key, AES-encrypted under the
 * auth key. The header passes through unchanged.
 */
package com.calterex.internal.mesh_le;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class PacketCipher {

    static byte[] encrypt(byte[] packet, byte[] auth) throws MeshException {
        return transform(packet, auth, true);
    }

    private static byte[] transform(byte[] packet, byte[] auth, boolean encrypt)
            throws MeshException {
        byte[] temp = null;
        byte[] crypto = null;
        byte[] hash;
        byte[] iv;
        byte[] sessionKey;

        if (packet.length < 8)
            throw new MeshException("MCP header invalid.");

        // create populated hash block.
        sessionKey = SessionKeys.getInstance().getSessionKey();
        // Block layout: header bytes 0-2, a zero byte, header bytes 3-4, the session key from
        // offset 6, then two trailing zero bytes.
        hash = new byte[6 + 2 + sessionKey.length];

        System.arraycopy(packet, 0, hash, 0, 3);
        System.arraycopy(packet, 3, hash, 4, 2);

        System.arraycopy(sessionKey, 0, hash, 6, sessionKey.length);

        // the bytes after the first 5 header bytes are transformed; the header is copied unchanged.
        temp = new byte[(packet.length - 5)];
        System.arraycopy(packet, 5, temp, 0, temp.length);

        crypto = new byte[packet.length];
        System.arraycopy(packet, 0, crypto, 0, crypto.length);

        // Both directions use the same keystream, because XORing with the same block twice
        // restores the data.
        if (encrypt)
            iv = aesEcbEncrypt(temp, auth, hash);
        else
            iv = aesEcbEncrypt(temp, auth, hash);

        // NoPadding needs a block length that is a multiple of 16 and a valid AES key size,
        // otherwise null comes back. The block must also be at least as long as the packet body
        // for the XOR loop below.
        if (iv == null)
            throw new MeshException("AES ECB encryption step failed.");

        // xor the data with the AES encrypted hash block.
        for (int i = 0; i < temp.length; i++)
            temp[i] ^= iv[i];

        System.arraycopy(temp, 0, crypto, 5, crypto.length-5);

        return crypto;
    }

    private static byte[] aesEcbEncrypt(byte[] toEncrypt, byte[] key, byte[] iv) {
        byte[] token = null;
        Cipher cipher;

        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey);
            token = cipher.doFinal(iv);
        } catch (Exception e) {
            token = null;
        }
        return token;
    }

    static byte[] decrypt(byte[] packet, byte[] auth) throws MeshException {
        return transform(packet, auth, false);
    }
}
