package com.oe.platform.android.util;

import com.oe.platform.android.R;
import com.oe.platform.android.config.AppConfig;

/**
 * The colours pages tint themselves with: the theme colour the user picked, the accent for
 * selected items, the normal (unselected) colour, and the colour a page follows by default.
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
}
