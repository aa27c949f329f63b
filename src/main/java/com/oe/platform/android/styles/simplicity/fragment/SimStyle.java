/*
 * Lets the user choose between the list and the grid home layout. The inflater-based
 * createContentView binds the views, tints both check marks, marks the current choice and wires
 * each option row to save its style and go back. The no-argument createContentView builds a title
 * bar with its own back button. updateCheckedState both shows the check mark and saves the style
 * to AppConfig.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.BindView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment2;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.widget.TintImageView;

/**
 * 界面设置
 */
public class SimStyle extends BaseFragment2 {

    @BindView(R.id.iv_list_checked)
    TintImageView mIvListChecked;
    @BindView(R.id.ll_block)
    LinearLayout mLlBlock;
    @BindView(R.id.iv_block_checked)
    TintImageView mIvBlockChecked;
    @BindView(R.id.ll_list)
    LinearLayout mLlList;

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sim_style, container, false);
        // Binding must happen first, because the tint and listener calls below use the bound
        // fields.
        unbinder = bindViews(this, view);
        mIvListChecked.setTintColor(ThemeColors.getThemeColor());
        mIvBlockChecked.setTintColor(ThemeColors.getThemeColor());
        mLlList.setOnClickListener(v -> {
            updateCheckedState(0);
            goBack();
        });

        mLlBlock.setOnClickListener(v -> {
            updateCheckedState(1);
            goBack();
        });

        // 0: 列表, 1: 宫格
        if (AppConfig.getHomeStyle() == 0) {
            // Marking the current style also writes it back, so any stored value other than 0,
            // such as 2, is saved as 1.
            updateCheckedState(0);
        } else {
            updateCheckedState(1);
        }
        setRefreshEnabled(false);
        return (LinearLayout) view;
    }

    /**
     * State 0 shows the list check mark and any other value shows the grid one; the value is saved
     * exactly as given, and callers here pass only 0 or 1.
     */
    private void updateCheckedState(int state) {
        mIvListChecked.setVisibility(
                state == 0 ? View.VISIBLE : View.GONE);
        mIvBlockChecked.setVisibility(
                state != 0 ? View.VISIBLE : View.GONE);
        AppConfig.setHomeStyle(state);
    }

    @Override
    protected ViewGroup createContentView() {
        // The title bar is inflated with no parent, and its back button leaves the page just as
        // choosing an option does.
        LinearLayout llTitle = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.title_sim_style, null, false);
        TintImageView ivBack = (TintImageView) llTitle.findViewById(R.id.iv_back);
        ivBack.setOnClickListener(v -> {
            goBack();
        });
        return llTitle;
    }
}
