/*
 * Static helpers that widen signed bytes, shorts and ints to their unsigned values by masking,
 * print values as hex, choose between old and new values, and join byte arrays. The nested classes
 * are the Refs holders under local names.
 */
package com.ws.utils;

/**
 * Unsigned reads of bytes, shorts and ints, small byte helpers, and value holders.
 */
public class ByteReader {

    public static class IntRef extends Refs.IntRef {
        public IntRef(int value) {
            super(value);
        }
    }

    public static class BoolRef extends Refs.BoolRef {
        public BoolRef(boolean value) {
            super(value);
        }
    }

    public static class StringRef<T> extends Refs.StringRef<T> {
        public StringRef(T value) {
            super(value);
        }
    }

    public static class Counter extends Refs.IntRef {
        public Counter(int value) {
            super(value);
        }
    }

    public static int toUnsigned(byte b) {
        // Masking removes sign extension: byte -1 (0xFF) gives 255.
        return b & 0xFF;
    }

    public static int toUnsigned(short s) {
        return s & 0xFFFF;
    }

    public static long toUnsigned(int i) {
        // The long mask keeps the top bit: int -1 gives 4294967295.
        return i & 0xFFFFFFFFL;
    }

    public static short unsigned(byte b) {
        // Fits in a short because the result is at most 255.
        return (short) (b & 0xFF);
    }

    public static int unsigned(short s) {
        return s & 0xFFFF;
    }

    public static long unsigned(int i) {
        return i & 0xFFFFFFFFL;
    }

    public static int toUnsignedByte(byte b) {
        return b & 0xFF;
    }

    public static int toUnsignedShort(short s) {
        return s & 0xFFFF;
    }

    public static String toHex(int v) {
        return Integer.toHexString(v);
    }

    public static String toHex(byte v) {
        // Masked first so a negative byte stays two digits: -1 gives "ff", not "ffffffff". There
        // is no zero padding, so 5 gives "5".
        return Integer.toHexString(v & 0xFF);
    }

    /**
     * a short id slot takes the given id when it is valid (not negative), else keeps its value
     */
    public static short merge(short slot, int id) {
        // The cast keeps only the low 16 bits: id 70000 gives 4464.
        return id < 0 ? slot : (short) id;
    }

    /**
     * the new value, or the old one when there is none
     */
    public static <T> T assign(T old, T value) {
        return value != null ? value : old;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        // When one side is null the other is copied, so the result never shares an array with an
        // input; both null gives null.
        if (a == null)
            return BaseSaveable.copyBytes(b);
        if (b == null)
            return a.clone();
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
