/*
 * Static colour helpers: theme and state colours come from AppConfig or resources, and light
 * settings convert between colours and one-byte values.
 */
package com.oe.platform.android.util;

import com.oe.platform.android.R;
import com.oe.platform.android.config.AppConfig;
import com.ws.utils.Util;

/**
 * The colours pages tint themselves with: the theme colour the user picked, the accent for
 * selected items, the normal (unselected) colour, and the colour a page follows by default; and
 * the colour of a light's setting, with its one-byte form (a hue or a white tone on 0..255).
 */
public final class ThemeColors {

    private ThemeColors() {
    }

    public static int getThemeColor() {
        return AppConfig.getThemeColor();
    }

    public static int getAccentColor() {
        return UiUtils.getColor(R.color.accent_color);
    }

    public static int getNormalColor() {
        return UiUtils.getColor(R.color.normal_color);
    }

    /** The theme colour of the build, which "follow" in the theme picker goes back to. */
    public static int getFollowColor() {
        return UiUtils.getColor(R.color.theme_color);
    }

    /** @param hue 0..1 */
    public static int hueToColor(double hue) {
        return new Util.UIColor(hue, 1, 1).toArgb();
    }

    /** A swatch for a white tone: temp 0 (all warm, amber) .. 1 (all cool, icy blue). */
    public static int temperatureToColor(double temp) {
        double t = Math.max(0, Math.min(1, temp));
        // temp is clamped to 0..1 first, then each channel blends linearly. t 0 gives 0xFFFFB300,
        // t 1 gives 0xFFB3E5FC, and t 0.5 gives red 217, green 204 and blue 126.
        return 0xFF000000 | mix(0xFF, 0xB3, t) << 16 | mix(0xB3, 0xE5, t) << 8 | mix(0x00, 0xFC, t);
    }

    private static int mix(int warm, int cool, double t) {
        return (int) Math.round(warm + (cool - warm) * t);
    }

    public static byte encodeRgb(Util.UIColor color) {
        // Hue 0.5 rounds to 128, which as a byte is -128; decodeRgb reads it back unsigned as
        // 128/255, about 0.502.
        return (byte) Math.round(color.getHue() * 255);
    }

    public static Util.UIColor decodeRgb(byte hue) {
        return new Util.UIColor((hue & 0xFF) / 255.0, 1, 1);
    }

    public static byte encodeTemp(Util.ColorTemp tone) {
        return (byte) tone.getTemperature();
    }

    public static Util.ColorTemp decodeTemp(byte tone) {
        // The byte is read unsigned, so -1 becomes 255 and gives 1.0 as the tone.
        return new Util.ColorTemp((tone & 0xFF) / 255.0, 1);
    }
}
