/*
 * Exposes the IR tables to the remote screens through one shared CodeTable and through aliases for
 * the power and volume keys.
 */
package com.ws.up.frame.devices.ir;

import com.ws.up.frame.devices.ir.remote.IrKey;

/**
 * Remote code lookup for the remote screens: the code rows of a type and, per brand, the rows of
 * its models.
 */
public class IrRemote {
    public static class Key {
        public static final IrKey POWER = IrKey.POWER, VOL_MIN = IrKey.VOL_MIN, VOL_PLUS = IrKey.VOL_PLUS;
    }

    public static class CodeTable {
        public byte[][] codes(int type) {
            return IrCodes.Tables.getCodes(type);
        }

        /** For each brand of the type, the number of its models, then their code rows; way picks no other list yet. */
        public int[][] indexes(int type, int way) {
            // Each brand gets the pair {1, b}: one model, whose code row is row b. With one
            // generic brand per type, the result is {{1, 0}}, or an empty array for a type with no
            // rows.
            int[][] brands = new int[IrBrandCodes.getBrandNames(type).length][];
            for (int b = 0; b < brands.length; b++) brands[b] = new int[]{1, b};
            return brands;
        }
    }

    public static final CodeTable codeTable = new CodeTable();
}
