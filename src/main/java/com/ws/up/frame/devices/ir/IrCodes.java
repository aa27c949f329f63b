/*
 * Builds the IR code tables once, in a static initializer, and serves them by type. Key maps turn
 * a key's ordinal into its 1-based index within a row, and the brand check admits only types 1 to
 * 3.
 */
package com.ws.up.frame.devices.ir;

/**
 * IR code tables, one per remote type (see {@link com.ws.up.frame.devices.ir.remote.IrTypes}).
 * A row of a key table (types 1-3) is: a format byte, then two code bytes per key (key index n,
 * counted from 1, at bytes 2n-1 and 2n), then a 4-byte trailer. A row of the raw table (type 0)
 * is: its length, then the code bytes. The shipped tables hold one generic code per type: the
 * format byte 1 (NEC), the key pair (row address, key index) and a zero trailer.
 */
public class IrCodes {
    /**
     * Both the row length and the key map size follow the IrKey enum, so adding a key widens every
     * key row and every map.
     */
    static final int KEYS = com.ws.up.frame.devices.ir.remote.IrKey.values().length;

    public static class Brands {
        public static boolean isSupported(int type) {
            return type >= 1 && type <= 3;
        }
    }

    /** Key index (from 1) of each key by its ordinal, -1 for a key the type has not. */
    public static class KeyMap {
        private final int[] indexes;

        KeyMap(int count) {
            indexes = new int[KEYS];
            // When count equals KEYS, as all three brand maps use, ordinal i maps to index i + 1.
            // For example, POWER has ordinal 13 and gets index 14; with a smaller count, the
            // ordinals from count upward get -1.
            for (int i = 0; i < KEYS; i++) indexes[i] = i < count ? i + 1 : -1;
        }

        public int get(int ordinal) {
            return ordinal >= 0 && ordinal < indexes.length ? indexes[ordinal] : -1;
        }
    }

    public static final KeyMap brand1Keys = new KeyMap(KEYS), brand2Keys = new KeyMap(KEYS), brand3Keys = new KeyMap(KEYS);

    public static class Tables {
        private static final byte[][][] tables = new byte[4][][];

        static {
            tables[0] = new byte[][]{{4, 0, 0, 0, 0}};
            for (int type = 1; type <= 3; type++) {
                // KEYS is 25, so a row is 1 + 50 + 4 = 55 bytes. Key n lands at bytes 2n-1 and 2n;
                // for example, key 14 is at bytes 27 and 28. The four trailer bytes stay zero.
                byte[] row = new byte[1 + 2 * KEYS + 4];
                row[0] = 1;
                for (int n = 1; n <= KEYS; n++) {
                    row[2 * n - 1] = (byte) type;
                    row[2 * n] = (byte) n;
                }
                tables[type] = new byte[][]{row};
            }
        }

        public static byte[][] getCodes(int type) {
            // An out-of-range type gets an empty row array, never null, so callers can test its
            // length directly.
            return type >= 0 && type < tables.length ? tables[type] : new byte[0][];
        }
    }
}
