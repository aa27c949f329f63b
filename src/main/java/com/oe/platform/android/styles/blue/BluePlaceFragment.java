/*
 * Gives the shared place screen a blue layout and names BlueLoginFragment as the screen it moves
 * on to.
 */
package com.oe.platform.android.styles.blue;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.fragment.Place;

public class BluePlaceFragment extends Place {

    @Override protected int getLayoutId() {
        return R.layout.fragment_blue_place;
    }

    @Override protected Class<? extends BaseFragment> getTargetClass() {
        return BlueLoginFragment.class;
    }
}
