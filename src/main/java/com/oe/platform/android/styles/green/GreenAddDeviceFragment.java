/*
 * Restyles the inherited add-device screen in green once the base view is built: a theme-colored
 * header, a green back image, a white title and a white refresh icon.
 */
package com.oe.platform.android.styles.green;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.oe.platform.android.R;
import com.oe.platform.android.fragment.AddDevice;
import com.oe.platform.android.util.ThemeColors;

public class GreenAddDeviceFragment extends AddDevice {

    private static String TAG = GreenAddDeviceFragment.class.getSimpleName();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRlTop.setBackgroundColor(ThemeColors.getThemeColor());
        // Tint is switched off before the green back image is set, while the refresh icon keeps
        // tinting and is tinted white.
        mIvBack.setTint(false);
        mIvBack.setImageResource(R.drawable.green_back);
        mTvTitle.setTextColor(Color.WHITE);
        mIvRefresh.setTintColor(Color.WHITE);
    }
}
