/*
 * Holds only the Populator callback; the class itself cannot be instantiated, because its sole
 * constructor is private.
 */
package com.oe.platform.android.widget;

import android.widget.LinearLayout;

/**
 * Pieces for the banner a page shows under its title (e.g. the Bluetooth help line).
 */
public final class BannerWidgets {

    private BannerWidgets() {
    }

    /** Fills the emptied banner layout with the banner's views. */
    public interface Populator {
        void populate(LinearLayout bannerLayout);
    }
}
