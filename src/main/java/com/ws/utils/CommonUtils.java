/*
 * Forwards byte array copying to BaseSaveable.copyBytes; null gives null.
 */
package com.ws.utils;

public class CommonUtils {

    public static byte[] copyBytes(byte[] src) {
        return BaseSaveable.copyBytes(src);
    }
}
