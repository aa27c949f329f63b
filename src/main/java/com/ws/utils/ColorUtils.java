/*
 * Thin wrappers over android.graphics.Color; withAlpha is the same as argb. parseColor throws
 * IllegalArgumentException on text it cannot read, and the channel getters return the 8-bit parts
 * of a packed colour.
 */
package com.ws.utils;

import android.graphics.Color;

public class ColorUtils {

    public static int parseColor(String color) {
        return Color.parseColor(color);
    }

    public static int argb(int a, int r, int g, int b) {
        return Color.argb(a, r, g, b);
    }

    public static int withAlpha(int a, int r, int g, int b) {
        return Color.argb(a, r, g, b);
    }

    public static int red(int color) {
        return Color.red(color);
    }

    public static int green(int color) {
        return Color.green(color);
    }

    public static int blue(int color) {
        return Color.blue(color);
    }
}
