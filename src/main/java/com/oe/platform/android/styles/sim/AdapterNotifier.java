/*
 * Wraps a RecyclerView adapter in a Runnable whose run call tells the adapter its whole data set
 * changed; the static factory is the only way to build one.
 */
package com.oe.platform.android.styles.sim;

import android.support.v7.widget.RecyclerView;

final class AdapterNotifier implements Runnable {

    public static Runnable of(RecyclerView.Adapter adapter) {
        return new AdapterNotifier(adapter);
    }

    private final RecyclerView.Adapter adapter;

    private AdapterNotifier(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        adapter.notifyDataSetChanged();
    }
}
