/*
 * Looks labels up in a fixed array of 24; get checks bounds, so -1 or 24 returns an empty string
 * instead of throwing.
 */
package com.ws.up.ui.config;

/**
 * Labels of timer and scene items, by index: 4/5 power on/off, 19 colour, 20/21 day/night
 * colour, 22 level, 23 level change. Indices with no label give "".
 */
public class UiStrings {
    private static final String[] texts = {
            "", "", "", "", "On", "Off", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "Color", "Day color", "Night color", "Level", "Level change"
    };

    public static String get(int index) {
        return index >= 0 && index < texts.length ? texts[index] : "";
    }
}
