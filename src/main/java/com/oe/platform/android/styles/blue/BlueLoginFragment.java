/*
 * Fills the shared login screen's hooks with blue parts: its layout, the register screen as the
 * forgotten-password target, and BlueMain as the home screen.
 */
package com.oe.platform.android.styles.blue;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.fragment.Login;

public class BlueLoginFragment extends  Login {

    @Override protected int getLayoutId() {
        return R.layout.fragment_blue_login;
    }

    @Override protected Class<? extends BaseFragment> getForgetTargetClass() {
        return BlueRegisterFragment.class;
    }

    @Override protected Class<? extends BaseFragment> getHomeClass() {
        return BlueMain.class;
    }
}
