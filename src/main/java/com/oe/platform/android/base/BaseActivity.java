package com.oe.platform.android.base;

import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;

/**
 * The app's activities: AppCompat with a cache for the views they look up.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private final SparseArray<View> viewCache = new SparseArray<>();

    /** findViewById, kept after the first look-up. */
    public View findCachedView(int id) {
        View v = viewCache.get(id);
        if (v == null) {
            v = findViewById(id);
            viewCache.put(id, v);
        }
        return v;
    }
}
