/*
 * Supplies the blue register layout to the shared Register screen and names BlueLoginFragment as
 * the screen it leads to.
 */
package com.oe.platform.android.styles.blue;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.fragment.Register;

public class BlueRegisterFragment extends Register {
    @Override protected Class<? extends BaseFragment> getTargetClass() {
        return BlueLoginFragment.class;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_blue_register;
    }
}
