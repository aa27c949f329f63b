/*
 * Maps the integer beacon-type codes 0 to 6 to enum constants and display strings, and treats
 * every code outside 0 to 5 as RESERVED.
 */
package com.calterex.csrmesh2;

/**
 * Provides BeaconType return enumeration to report an advertised beacon type.
 */
public enum BeaconType {

    /**
     * BEACON TYPE : CSR
     */
    CSR(0),

    /**
     * BEACON TYPE : IBEACON
     */
    I_BEACON(1),

    /**
     * BEACON TYPE : EDDY STONE (URL)
     */
    EDDY_STONE_URL(2),

    /**
     * BEACON TYPE: EDDY STONE (UID)
     */
    EDDY_STONE_UID(3),

    /**
     * BEACON TYPE : LTE
     */
    LTE(4),

    /**
     * BEACON TYPE : LUMICAST
     */
    LUMICAST(5),

    /**
     * BEACON TYPE : RESERVED
     */
    RESERVED(6);


    /**
     * The numeric code given in each constant's declaration, read back with getValue.
     */
    private int value;

    private BeaconType(int value) {
        this.value = value;
    }

    /**
     * Lookup by code: 0 to 5 map to their own constants, while negative values, 6 and anything
     * larger give RESERVED; for example, fromValue(9) returns RESERVED.
     */
    public static BeaconType fromValue(int value) {
        BeaconType retval = CSR;
        switch (value) {

            case 0:
                retval = CSR;
                break;
            case 1:
                retval = I_BEACON;
                break;
            case 2:
                retval = EDDY_STONE_URL;
                break;
            case 3:
                retval = EDDY_STONE_UID;
                break;
            case 4:
                retval = LTE;
                break;
            case 5:
                retval = LUMICAST;
                break;
            default:
                retval = RESERVED;
                break;
        }

        return retval;
    }

    /**
     * The label depends only on the argument, not on the constant it is called on; for example,
     * CSR.getString(1) returns "iBEACON", and out-of-range codes give "RESERVED".
     */
    public String getString(int value) {
        String retval = "CSR";
        switch (value) {

            case 0:
                retval = "CSR";
                break;
            case 1:
                retval = "iBEACON";
                break;
            case 2:
                retval = "EDDYSTONE URL";
                break;
            case 3:
                retval = "EDDYSTONE UID";
                break;
            case 4:
                retval = "LTE";
                break;
            case 5:
                retval = "LUMICAST";
                break;
            default:
                retval = "RESERVED";
                break;
        }

        return retval;
    }

    public int getValue() {
        return this.value;
    }
}
