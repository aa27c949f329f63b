/*
 * Gives each remote type a single generic brand and a single generic model when its code table has
 * at least one row, and empty arrays otherwise. Types outside 0 to 3 therefore get no names.
 */
package com.ws.up.frame.devices.ir;

/**
 * Brand and model names of each remote type; the n-th name goes with code row n of
 * {@link IrCodes.Tables}.
 */
public class IrBrandCodes {
    public static String[] getBrandNames(int type) {
        return IrCodes.Tables.getCodes(type).length > 0 ? new String[]{"Generic"} : new String[0];
    }

    public static String[] getModelNames(int type) {
        return IrCodes.Tables.getCodes(type).length > 0 ? new String[]{"Generic 1"} : new String[0];
    }
}
