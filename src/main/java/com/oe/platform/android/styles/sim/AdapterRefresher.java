/*
 * Wraps the outer row adapter in a Runnable whose run() calls notifyDataSetChanged, so a full list
 * refresh can be handed to runOnUi as one task.
 */
package com.oe.platform.android.styles.sim;

final class AdapterRefresher implements Runnable {

    private final RepeatedTimerFragment.TimerAdapter adapter;

    private AdapterRefresher(RepeatedTimerFragment.TimerAdapter adapter) {
        this.adapter = adapter;
    }

    static Runnable of(RepeatedTimerFragment.TimerAdapter adapter) {
        return new AdapterRefresher(adapter);
    }

    @Override
    public void run() {
        adapter.notifyDataSetChanged();
    }

}
