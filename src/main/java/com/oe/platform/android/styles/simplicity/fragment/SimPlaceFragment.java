/*
 * Supplies the parent place page with its layout and names SimLoginFragment as the page it moves
 * on to.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.fragment.Place;

public class SimPlaceFragment extends Place {


    private final static String TAG = SimPlaceFragment.class.getSimpleName();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_place;
    }

    @Override
    protected Class<? extends BaseFragment> getTargetClass() {
        return SimLoginFragment.class;
    }


}
