/*
 * Checks the protocol's AES cipher. Encrypting then decrypting with the same 16-byte key and IV
 * must return the input. Input that is not a whole number of blocks must be refused, both by the
 * cipher directly and by the in-place Codec built from a network key record.
 */
package com.ws.up.base.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers.KeyRecord;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesCipherTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes();
    private static final byte[] IV = "fedcba9876543210".getBytes();

    @Test public void encryptThenDecryptGivesThePlainBytesBack() {
        // 32 bytes long, which is exactly two 16-byte AES blocks.
        byte[] plain = "light on, level 80 percent......".getBytes();
        byte[] sealed = AesCipher.create(true, KEY, IV).process(plain, 0, plain.length);
        assertFalse(Arrays.equals(plain, sealed));
        assertArrayEquals(plain, AesCipher.create(false, KEY, IV).process(sealed, 0, sealed.length));
    }

    @Test public void aBlockThatIsNotWholeFailsWithNull() {
        // A 5-byte input is not a multiple of the 16-byte block size, so process gives null
        // instead of output.
        assertNull(AesCipher.create(true, KEY, IV).process(new byte[5], 0, 5));
        // and in place through a network's AES key, as Message2 encodes
        KeyRecord key = new KeyRecord(new UniId(0L, 0L));
        key.keyBytes = new byte[32];
        assertFalse(new Codec(key).encodeInPlace(new byte[5], 0, 5));
    }
}
