/*
 * Binds eleven view fields of SimSetting from its layout: logo, brand text, account, home style,
 * theme colour and place rows with their labels and icons. unbind releases them. SimSetting's
 * createContentView and onFragmentResume read these fields, so they must be bound first and not
 * used after unbind.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;
import com.oe.platform.android.widget.TintImageView;

public class SimSetting_ViewBinding implements Unbinder {
  private SimSetting target;

  /**
   * Fails with an exception as soon as any of the eleven ids is missing or holds a view of the
   * wrong class.
   */
  public SimSetting_ViewBinding(SimSetting target, View source) {
    this.target = target;

    target.mIvLogo = Utils.findRequiredViewAsType(source, R.id.iv_logo, "field 'mIvLogo'", ImageView.class);
    target.mTvBrandInfo = Utils.findRequiredViewAsType(source, R.id.tv_brand_info, "field 'mTvBrandInfo'", TextView.class);
    target.mTvAccount = Utils.findRequiredViewAsType(source, R.id.tv_account, "field 'mTvAccount'", TextView.class);
    target.mLlAccount = Utils.findRequiredViewAsType(source, R.id.ll_account, "field 'mLlAccount'", LinearLayout.class);
    target.mTvHomeStyle = Utils.findRequiredViewAsType(source, R.id.tv_home_style, "field 'mTvHomeStyle'", TextView.class);
    target.mLlStyle = Utils.findRequiredViewAsType(source, R.id.ll_style, "field 'mLlStyle'", LinearLayout.class);
    target.mIvStyle = Utils.findRequiredViewAsType(source, R.id.iv_style, "field 'mIvStyle'", TintImageView.class);
    target.mIvThemeColor = Utils.findRequiredViewAsType(source, R.id.iv_theme_color, "field 'mIvThemeColor'", TintImageView.class);
    target.mLlThemeColor = Utils.findRequiredViewAsType(source, R.id.ll_theme_color, "field 'mLlThemeColor'", LinearLayout.class);
    target.mTvPlace = Utils.findRequiredViewAsType(source, R.id.tv_place, "field 'mTvPlace'", TextView.class);
    target.mLlPlace = Utils.findRequiredViewAsType(source, R.id.ll_place, "field 'mLlPlace'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    // Because the target is cleared first, repeating unbind throws instead of nulling the fields
    // twice.
    SimSetting target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIvLogo = null;
    target.mTvBrandInfo = null;
    target.mTvAccount = null;
    target.mLlAccount = null;
    target.mTvHomeStyle = null;
    target.mLlStyle = null;
    target.mIvStyle = null;
    target.mIvThemeColor = null;
    target.mLlThemeColor = null;
    target.mTvPlace = null;
    target.mLlPlace = null;
  }
}
