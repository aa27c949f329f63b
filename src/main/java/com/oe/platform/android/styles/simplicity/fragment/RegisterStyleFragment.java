/*
 * Restyles the Register screen's button with the theme colour, and points the base class at
 * SimLoginFragment and the activity_register layout. From Lollipop on, the button gets a
 * RippleDrawable with no mask: its ripple is the theme colour, and its content is the same colour
 * at alpha 0xCC (204 of 255, about 80% opaque). Earlier versions get a flat theme-colour
 * background.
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
import com.oe.platform.android.fragment.Register;
import com.oe.platform.android.util.ThemeColors;
import com.ws.utils.ColorUtils;

public class RegisterStyleFragment extends Register{
    private static final String TAG = RegisterStyleFragment.class.getSimpleName();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 波纹效果
            int rangColor = ColorUtils.withAlpha(0xCC,
                    ColorUtils.red(ThemeColors.getThemeColor()), ColorUtils.green(ThemeColors.getThemeColor()),
                    ColorUtils.blue(ThemeColors.getThemeColor()));
            RippleDrawable drawable = new RippleDrawable(ColorStateList.valueOf(ThemeColors.getThemeColor()),
                    new ColorDrawable(rangColor), null);
            mBtnRegister.setBackground(drawable);
        } else {
            mBtnRegister.setBackgroundColor(ThemeColors.getThemeColor());
        }
    }

    @Override
    protected Class<? extends BaseFragment> getTargetClass() {
        // Target class handed to the Register base; this style uses SimLoginFragment.
        return SimLoginFragment.class;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }
}
