/*
 * Maps a kind index to its default name; indices outside 0 to 1 give an empty string.
 */
package com.ws.up.ui.config;

/**
 * Default names of new items, by kind: 0 device, 1 group.
 */
public class NameConfig {
    private static final String[] names = {"Device", "Group"};

    public static String getDefaultName(int kind) {
        return kind >= 0 && kind < names.length ? names[kind] : "";
    }
}
