/*
 * Keeps an 8-bit running CRC seeded from the low byte of the seed. update folds each byte in, most
 * significant bit first, and may be called repeatedly; getValue reads the value at any point.
 */
package com.ws.utils.digest;

/**
 * A one-byte digest (CRC-8, polynomial 0x07) starting from a seed.
 */
public class ByteDigest {
    private int crc;

    public ByteDigest(int seed) {
        crc = seed & 0xFF;
    }

    public void update(byte[] data, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
        }
    }

    public long getValue() {
        return crc;
    }
}
