/*
 * Lets the user choose between a list and a block home layout. createContentView inflates the
 * screen, binds its views, tints both check marks with the theme color and wires the rows. Tapping
 * a row records the choice through applyBackgroundColor and returns to the previous screen. On
 * opening, the stored style is shown by the same method, so the visible check mark matches the
 * stored value.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment2;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.widget.TintImageView;

public class SimHomeStyle extends BaseFragment2 {

    @BindView(R.id.iv_back)
    TintImageView mIvBack;
    @BindView(R.id.rl_title)
    RelativeLayout mRlTitle;
    @BindView(R.id.iv_list_checked)
    TintImageView mIvListChecked;

    @BindView(R.id.ll_block)
    LinearLayout mLlBlock;
    @BindView(R.id.iv_block_checked)
    TintImageView mIvBlockChecked;
    @BindView(R.id.ll_list)
    LinearLayout mLlList;

    // 0 = list style, anything else = block style; marks the choice and stores it
    private void applyBackgroundColor(int homeStyle) {
        mIvListChecked.setVisibility(homeStyle == 0 ? View.VISIBLE : View.GONE);
        mIvBlockChecked.setVisibility(homeStyle != 0 ? View.VISIBLE : View.GONE);
        AppConfig.setHomeStyle(homeStyle);
    }

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout mRootView = (LinearLayout) inflater.inflate(R.layout.fragment_home_style, container, false);
        unbinder = bindViews(this, mRootView);
        mIvBack.setOnClickListener(v -> goBack());
        mIvListChecked.setTintColor(ThemeColors.getThemeColor());
        mIvBlockChecked.setTintColor(ThemeColors.getThemeColor());
        mLlList.setOnClickListener(v -> {applyBackgroundColor(0);goBack();});
        mLlBlock.setOnClickListener(v -> {applyBackgroundColor(1);goBack();});
        // Any stored value other than 0 is shown as block and written back as 1, so a stored 2
        // becomes 1 just by opening this screen.
        if (AppConfig.getHomeStyle() == 0){
            applyBackgroundColor(0);
        }else {
            applyBackgroundColor(1);
        }
        return mRootView;
    }

    @Override
    public void onRelease() {
        super.onRelease();
    }

    @Override
    protected ViewGroup createContentView() {
        // Returns the bound title bar as this fragment's other content view, tagged with Boolean
        // true. mRlTitle is only set once bindViews has run in the inflating overload.
        mRlTitle.setTag(true);
        return mRlTitle;
    }
}
