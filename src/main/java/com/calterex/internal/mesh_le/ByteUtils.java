/*
 * Static helpers that pack and unpack integers of 0 to 8 bytes in byte arrays, reverse, copy and
 * hex-format arrays, and convert between byte arrays and lists of unsigned values. A read and a
 * write given the same flag and length are inverses. For example, writeInt with true puts the low
 * byte first, and readInt with true treats the last byte as the highest. So a value that fits in
 * length bytes comes back unchanged when it is written and then read back.
 */
package com.calterex.internal.mesh_le;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for the package
 */
public final class ByteUtils {


    /**
     * Read a single int.
     *
     * @param src          The source buffer.
     * @param offset       The offset to read at.
     * @param length       The number of bytes to read (0 to 4).
     * @param bigEndian    The byte order flag.
     * @return The int.
     */
    public final static int readInt(byte[] src, int offset, int length, boolean bigEndian) {
        if ((length > 4) | (length < 0))
            throw new IndexOutOfBoundsException("Length must be between 0 and 4");

        int ret = 0;
        // shift starts at the highest requested byte. With length 0 it is -8, but neither loop
        // runs, so 0 is returned.
        int shift = (length - 1) * 8;

        if (bigEndian) {
            // With the flag set, the last byte lands in the highest position: bytes {0x01, 0x02}
            // read with length 2 give 0x0201, while the other branch gives 0x0102.
            for (int i = offset + length - 1; i >= offset; i--, shift -= 8)
                ret |= (src[i] & 0xFF) << shift;
        } else {
            for (int i = offset; i < offset + length; i++, shift -= 8)
                ret |= (src[i] & 0xFF) << shift;
        }

        return ret;
    }

    final static long packLongs(int most, int least) {
        // least is masked to 32 bits so its sign extension cannot overwrite most: packLongs(1, -1)
        // gives 0x00000001FFFFFFFF.
        return ((long)most << 32) | ((long)least & 0xFFFFFFFFL);
    }

    public final static void writeInt(int value, byte[] dest, int offset, int length, boolean bigEndian) {
        if ((length > 4) | (length < 0))
            throw new IndexOutOfBoundsException("Length must be between 0 and 4");

        int i, j;

        if (bigEndian) {
            // Writes the lowest byte first and moves upward: 0x0102 with length 2 becomes {0x02,
            // 0x01}. Bytes of value above length are dropped.
            for (i = 0, j = 0, length -= 1; length >= 0; i += 8) {
                dest[j + offset] = (byte) ((value & (0xFF << i)) >> i);
                length--;
                j++;
            }
        } else {
            // Writes the highest requested byte first: 0x0102 with length 2 becomes {0x01, 0x02}.
            // The byte cast keeps only the low 8 bits, so the sign spread by >> when i is 24 has
            // no effect.
            for (i = (length - 1) * 8, j = 0; j < length; i -= 8) {
                dest[j + offset] = (byte) ((value & (0xFF << i)) >> i);
                j++;
            }
        }
    }

    public final static void writeLong(long value, byte[] dest, int offset, int length, boolean bigEndian) {
        if ((length > 8) | (length < 0))
            throw new IndexOutOfBoundsException("Length must be between 0 and 8");

        int i, j;

        if (bigEndian) {
            for (i = 0, j = 0, length -= 1; length >= 0; i += 8) {
                dest[j + offset] = (byte) ((value & (0xFFL << i)) >> i);
                length--;
                j++;
            }
        } else {
            for (i = (length - 1) * 8, j = 0; j < length; i -= 8) {
                dest[j + offset] = (byte) ((value & (0xFFL << i)) >> i);
                j++;
            }
        }
    }

    // Read a long from an array.
    public final static long readLong(byte[] src, int offset, int length, boolean bigEndian) {
        if ((length > 8) | (length < 0))
            throw new IndexOutOfBoundsException("Length must be between 0 and 8");

        // 0xFFL widens each byte to long before the shift. An int shift of 32 or more would wrap
        // modulo 32 and mix bytes into the wrong positions.
        long ret = 0;
        int shift = (length - 1) * 8;

        if (bigEndian) {
            for (int i = offset + length - 1; i >= offset; i--, shift -= 8)
                ret |= (src[i] & 0xFFL) << shift;
        } else {
            for (int i = offset; i < offset + length; i++, shift -= 8)
                ret |= (src[i] & 0xFFL) << shift;
        }

        return ret;
    }

    public final static void reverseInPlace(byte[] array) {
        if (array != null) {
            byte temp;
            int start = 0;
            int end = array.length - 1;

            // The indices meet in the middle, so the centre byte of an odd-length array stays put.
            // Null is ignored and an empty array is unchanged.
            while (end > start) {
                temp = array[end];
                array[end] = array[start];
                array[start] = temp;
                start++;
                end--;
            }
        }
    }

    public final static String toHexString(byte[] array) {
        String toHex = "";

        if (array == null) {
            toHex += "null";
        } else {
            // Each byte becomes two lowercase hex digits plus a trailing space, with negative
            // bytes shown unsigned, e.g. -1 as "ff ". An empty array gives an empty string.
            for (byte x: array)
                toHex += String.format("%02x ", x);
        }

        return toHex;
    }

    public static void copyBytes(byte[] source, int offset, byte[] dest, int destOffset, int length, boolean reverse) {
        if (reverse) {
            int index = 0;
            // Reads the source range backwards while writing forwards: source {1, 2, 3} with
            // offset 0 and length 3 gives {3, 2, 1} at destOffset.
            for (int i = offset + length -1; i >= offset; i--, index++)
                dest[destOffset + index] = source[i];
        }
        else {
            System.arraycopy(source, offset, dest, destOffset, length);
        }
    }

    /**
     * Create a byte array object from a list of integer values.
     * @param values List of values.
     * @return The byte array.
     */
    public static byte[] toByteArray(List<Integer> values) {
        byte[] newDataType = new byte[values.size()];

        // Only the low 8 bits survive, so 255 becomes byte -1 and 256 becomes 0.
        for (int i = 0; i < values.size(); i++)
            newDataType[i] = (byte)(values.get(i) & 0xFF);

        return newDataType;
    }

    public static List<Integer> toIntegerList(byte[] bytes) {
        List<Integer> arrayList = new ArrayList<Integer>();
        // Masking gives values 0 to 255, so byte -1 becomes 255, and toByteArray turns the list
        // back into the same bytes.
        for (byte b : bytes)
            arrayList.add(b & 0xFF);

        return arrayList;
    }

    /**
     * Copy the specified range out of the array as a new array instance.
     *
     * @param src           The source data.
     * @param srcOffset     The offset to start at.
     * @param length        Number of bytes to copy.
     * @param reverse       True if the array contents are followed by reversal.
     * @return The new array.
     */
    public static byte[] copyOfRange(byte[] src, int srcOffset, int length, boolean reverse) {
        byte[] ret = new byte[length];

        // An out-of-range offset or length throws here rather than yielding a short array.
        // Reversal then applies to the copy only, leaving src untouched.
        System.arraycopy(src, srcOffset, ret, 0, length);
        if (reverse)
            reverseInPlace(ret);

        return ret;
    }
}
