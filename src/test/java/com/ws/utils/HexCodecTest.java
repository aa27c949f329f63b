/*
 * Checks HexCodec on bytes with and without the high bit: lowercase by default, uppercase with
 * false, a prefix limited by byte count, and decoding of mixed case.
 */
package com.ws.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HexCodecTest {

    @Test
    public void encodesAndDecodes() {
        byte[] data = {0x00, 0x1f, (byte) 0xa0, (byte) 0xff};
        assertEquals("001fa0ff", HexCodec.encodeHex(data));
        assertEquals("001FA0FF", HexCodec.encodeHexCase(data, false));
        // The length counts bytes, so 2 gives four hex digits.
        assertEquals("001F", HexCodec.encodeHexLength(data, 2));
        assertArrayEquals(data, HexCodec.decodeHex("001FA0ff".toCharArray()));
    }
}
