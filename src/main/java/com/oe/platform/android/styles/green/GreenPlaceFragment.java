/*
 * Green variant of the place screen that gives the base class its green layout and
 * GreenLoginFragment as its target class.
 */
package com.oe.platform.android.styles.green;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.fragment.Place;

public class GreenPlaceFragment extends Place {
    private static final String TAG = GreenPlaceFragment.class.getSimpleName();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_green_place;
    }

    @Override
    protected Class<? extends BaseFragment> getTargetClass() {
        return GreenLoginFragment.class;
    }
}
