/*
 * Restyles the parent login screen with the current theme color and tells the parent which page
 * opens for a forgotten password, which opens after login, and which layout to inflate.
 * onViewCreated runs the parent's setup first, so the colors set here are applied over the
 * parent's views.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.fragment.Login;
import com.oe.platform.android.util.ThemeColors;
import com.ws.utils.ColorUtils;

/**
 * 登录页面
 */
public class SimLoginFragment extends Login {

    private final static String TAG = SimLoginFragment.class.getSimpleName();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //变更主色调
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later the login button gets a RippleDrawable. Its ripple color is
            // the theme color, its content layer is the same red, green and blue with a fixed
            // alpha of 0xCC, and it has no mask.
            int rippleColor = ColorUtils.argb(0xCC,
                    ColorUtils.red(ThemeColors.getThemeColor()),
                    ColorUtils.green(ThemeColors.getThemeColor()),
                    ColorUtils.blue(ThemeColors.getThemeColor()));
            RippleDrawable rippleBg = new RippleDrawable(
                    ColorStateList.valueOf(ThemeColors.getThemeColor()),
                    new ColorDrawable(rippleColor),
                    null);

            mBtnLogin.setBackground(rippleBg);
        } else {
            // RippleDrawable does not exist below Lollipop, so only a flat theme-colored
            // background is set there.
            mBtnLogin.setBackgroundColor(ThemeColors.getThemeColor());
        }

        // The forget and register links use the theme color on every API level.
        mTvForget.setTextColor(ThemeColors.getThemeColor());
        mTvRegister.setTextColor(ThemeColors.getThemeColor());
    }

    @Override
    protected Class<? extends BaseFragment> getForgetTargetClass() {
        return RegisterStyleFragment.class;
    }

    @Override
    protected Class<? extends BaseFragment> getHomeClass() {
        return SimMain.class;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }
}
