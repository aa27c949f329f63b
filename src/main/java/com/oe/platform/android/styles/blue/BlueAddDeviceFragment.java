/*
 * Restyles the shared add-device screen once the base class has run its view setup: the top bar
 * takes the current theme color, and the back, title and refresh controls turn white.
 */
package com.oe.platform.android.styles.blue;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.oe.platform.android.R;
import com.oe.platform.android.fragment.AddDevice;
import com.oe.platform.android.util.ThemeColors;

public class BlueAddDeviceFragment extends AddDevice {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRlTop.setBackgroundColor(ThemeColors.getThemeColor());

        // The tint is set before the image is swapped to the blue back arrow, and it stays white
        // after the swap.
        mIvBack.setTintColor(Color.WHITE);
        mIvBack.setImageResource(R.drawable.blue_back);
        mTvTitle.setTextColor(Color.WHITE);
        mIvRefresh.setTintColor(Color.WHITE);
    }

}
