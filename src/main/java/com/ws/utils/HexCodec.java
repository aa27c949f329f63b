/*
 * Converts bytes to and from hexadecimal text. Encoding maps each byte's high nibble and then its
 * low nibble through a sixteen-character digit table. Decoding reads pairs of characters back into
 * bytes and rejects odd lengths and non-hex characters.
 */
package com.ws.utils;

public class HexCodec {

    private static final char[] lowerDigits = "0123456789abcdef".toCharArray();
    private static final char[] upperDigits = "0123456789ABCDEF".toCharArray();

    protected static int hexDigit(char c, int index) {
        // Character.digit gives -1 for a non-hex character and accepts both cases; the index in
        // the message is the character's position in the input.
        int digit = Character.digit(c, 16);
        if (digit == -1) {
            throw new RuntimeException("Illegal hexadecimal character " + c + " at index " + index);
        }
        return digit;
    }

    public static String encodeHex(byte[] bytes) {
        // Defaults to lower-case digits.
        return encodeHexCase(bytes, true);
    }

    public static String encodeHexLength(byte[] data, int len) {
        if (data == null) {
            return null;
        }
        // Only the first len bytes are encoded; a len past the end is clamped, and a len of zero
        // or less yields null rather than an empty string.
        if (len > data.length) {
            len = data.length;
        }
        if (len <= 0) {
            return null;
        }
        int l = 0;
        char[] out = new char[len << 1];
        // two characters form the hex value.
        for (int i = 0; i < len; i++) {
            // Masking with 0xF0 before the unsigned shift keeps a negative byte from indexing out
            // of range; e.g. byte -1 (0xFF) gives "FF", always in upper case here.
            out[l++] = upperDigits[(0xF0 & data[i]) >>> 4];
            out[l++] = upperDigits[0x0F & data[i]];
        }

        return new String(out);
    }

    public static String encodeHexCase(byte[] bytes, boolean lowerCase) {
        char[] digits = lowerCase ? lowerDigits : upperDigits;
        return encodeHexString(bytes, digits);
    }

    public static byte[] decodeHex(final char[] data) {
        if (data == null)
            return null;

        final int len = data.length;
        if ((len & 0x01) != 0) {
            throw new RuntimeException("Odd number of characters.");
        }

        final byte[] out = new byte[len >> 1];

        // two characters form the hex value.
        for (int i = 0, j = 0; j < len; i++) {
            // The first character of each pair is the high nibble; e.g. "aB" decodes to 0xAB,
            // which is stored as the byte -85.
            int f = hexDigit(data[j], j) << 4;
            j++;
            f |= hexDigit(data[j], j);
            j++;
            out[i] = (byte) (f & 0xFF);
        }

        return out;
    }

    protected static char[] toHexChars(byte[] data, char[] digits) {
        if (data == null)
            return null;

        final int l = data.length;

        int i = 0;
        char[] out = new char[l << 1];
        for (int i1 = 0; i1 < l; i1++) {
            out[i++] = digits[(0xF0 & data[i1]) >>> 4];
            out[i++] = digits[0x0F & data[i1]];
        }

        return out;
    }

    protected static String encodeHexString(byte[] bytes, char[] digits) {
        return bytes == null ? null : new String(toHexChars(bytes, digits));
    }

}
