/*
 * One page of the add-device screen that hands all its work to an AutoScene built over its layout,
 * with an empty Bundle and a state callback that ignores every update. Resume and pause are
 * forwarded to the scene, and refreshDevices forwards to its refresh.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.place.AutoScene;

public class BleAddFragment extends BaseFragment {
    private AutoScene autoScene;

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.frag_sim_add_ble, container, false);
        autoScene = new AutoScene(this, layout, new Bundle(), state -> {});
        return layout;
    }

    @Override
    public boolean showsTitle() {
        return true;
    }

    @Override
    public boolean keepAlive() {
        return false;
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        autoScene.resume();
    }

    @Override
    public void onFragmentPause() {
        // The scene pauses before the base pause, the reverse of the order in onFragmentResume.
        autoScene.pause();
        super.onFragmentPause();
    }

    /**
     * Called from AddDeviceFragment's refresh button; autoScene is null until createContentView
     * has run.
     */
    public void refreshDevices() {
        autoScene.refresh();
    }
}
