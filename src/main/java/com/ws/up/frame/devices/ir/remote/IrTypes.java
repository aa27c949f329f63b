/*
 * Validity follows the brand check, so only types 1 to 3 pass; the raw-code type 0 does not.
 */
package com.ws.up.frame.devices.ir.remote;

import com.ws.up.frame.devices.ir.IrCodes;

/**
 * Remote types: 0 air conditioner (raw codes), 1 TV, 2 set-top box, 3 audio (key codes).
 */
public class IrTypes {
    public static boolean isValidType(int type) {
        return IrCodes.Brands.isSupported(type);
    }
}
