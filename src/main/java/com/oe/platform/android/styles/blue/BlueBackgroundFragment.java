/*
 * Reuses the shared music player screen and only paints its root view white, after the base class
 * has finished its view setup.
 */
package com.oe.platform.android.styles.blue;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.oe.platform.android.fragment.MusicPlayerFragment;

public class BlueBackgroundFragment extends MusicPlayerFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.WHITE);
    }
}
