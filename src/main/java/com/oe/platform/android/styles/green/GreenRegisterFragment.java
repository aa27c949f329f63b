/*
 * Green registration screen that gives the base class its layout and GreenLoginFragment as its
 * target, and clears the captcha button's background after the base view setup.
 */
package com.oe.platform.android.styles.green;

import android.os.Bundle;
import android.view.View;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.fragment.Register;

public class GreenRegisterFragment extends Register {
    private static final String TAG = GreenRegisterFragment.class.getSimpleName();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Zero is a fully transparent color, so the button shows no visible background fill.
        mBtnCaptcha.setBackgroundColor(0);
    }

    @Override
    protected Class<? extends BaseFragment> getTargetClass() {
        return GreenLoginFragment.class;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_green_register;
    }
}
