/*
 * Holds only the cap on how many main-page modules a saved list may hold; the class cannot be
 * instantiated.
 */
package com.oe.platform.android.config.module;

/** The modules the main page can show. */
public final class ModuleConfig {

    /** How many modules there are (AppConfig.getDefaultModules()); a saved list longer than this is stale. */
    public static final int MAX_COUNT = 10;

    private ModuleConfig() {
    }
}
