/*
 * Lets the user choose between two home page styles, where 0 means list and 1 means block. It
 * keeps the choice in AppConfig and marks the chosen row with an accent-tinted check icon.
 * createContentView binds the views, wires the back button and both rows, then shows the stored
 * style. Tapping a row stores the new style and returns at once to the previous page.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.BindView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.widget.TintImageView;

/**
 * 首页样式界面
 */

public class SimHomeStyle extends BaseFragment {

  @BindView(R.id.iv_back)
  TintImageView mIvBack;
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
    View v = inflater.inflate(R.layout.fragment_home_style, container, false);
    unbinder = bindViews(this, v);
    mIvBack.setOnClickListener(view -> goBack());
    mIvListChecked.setTintColor(ThemeColors.getAccentColor());
    mIvBlockChecked.setTintColor(ThemeColors.getAccentColor());
    mLlList.setOnClickListener(view -> {
      updateCheckedState(0);
      goBack();
    });
    mLlBlock.setOnClickListener(view -> {
      updateCheckedState(1);
      goBack();
    });
    // Any stored value other than 0 is treated as block. Because updateCheckedState also writes
    // the style, a stored value such as 2 is saved back as 1 as soon as the page opens.
    if (AppConfig.getHomeStyle() == 0) {
      updateCheckedState(0);
    } else {
      updateCheckedState(1);
    }
    return (LinearLayout) v;
  }

  /**
   * Only 0 shows the list check, and every other value shows the block check. Exactly one of the
   * two icons is visible, and the value is saved to AppConfig as passed.
   */
  private void updateCheckedState(int style) {
    mIvListChecked.setVisibility(style == 0 ? View.VISIBLE : View.GONE);
    mIvBlockChecked.setVisibility(style == 0 ? View.GONE : View.VISIBLE);
    AppConfig.setHomeStyle(style);
  }

  @Override
  public void onRelease() {
    super.onRelease();
  }
}
