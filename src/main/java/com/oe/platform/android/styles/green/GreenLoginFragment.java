/*
 * Supplies the base login screen with its green layout and the screens it opens:
 * GreenRegisterFragment as the forget target and GreenMain as the home class.
 */
package com.oe.platform.android.styles.green;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.fragment.Login;

public class GreenLoginFragment extends Login {
    private static final String TAG = GreenLoginFragment.class.getSimpleName();

    @Override
    protected Class<? extends BaseFragment> getForgetTargetClass() {
        return GreenRegisterFragment.class;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_green_login;
    }

    @Override
    protected Class<? extends BaseFragment> getHomeClass() {
        return GreenMain.class;
    }
}
