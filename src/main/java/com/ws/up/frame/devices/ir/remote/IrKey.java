/*
 * Declaration order matters. IrCodes key maps and rows index keys by ordinal, so inserting a key
 * shifts the code of every key after it.
 */
package com.ws.up.frame.devices.ir.remote;

/**
 * Keys of an IR remote; a key's code is found in the tables of {@link com.ws.up.frame.devices.ir.IrCodes}
 * by its ordinal.
 */
public enum IrKey {
    KEY_0, KEY_1, KEY_2, KEY_3, KEY_4, KEY_5, KEY_6, KEY_7, KEY_8, KEY_9, KEY__,
    AV_TV, SILENCE, POWER, BACK, UP, DOWN, LEFT, RIGHT, CH_MIN, CH_PLUS, VOL_MIN, VOL_PLUS, MENU, OK
}
