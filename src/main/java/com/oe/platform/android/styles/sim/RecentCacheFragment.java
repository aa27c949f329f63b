/*
 * Adds a map field to the recent-targets list and empties it each time the view is destroyed.
 */
package com.oe.platform.android.styles.sim;

import java.util.HashMap;

public final class RecentCacheFragment extends RecentFragment {
    private HashMap cache;

    public void clearCache() {
        if (cache != null) cache.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearCache();
    }
}
